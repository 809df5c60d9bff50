package com.lanvebex.plm.config.exposed.constants;

/**
 *
 *	Enumerator to input the specified view among the current, projected, or both (all).
 *
 */
public enum View {
	/** Enumerator to input the current configuration type.
	 */
	CURRENT,
	/** Enumerator to input the projected configuration type.
	 */
	PROJECTED,
	/** Enumerator to input both views.
	 */
	ALL,
	/** Enumerator to input the default view : ALL */
	Default
}
