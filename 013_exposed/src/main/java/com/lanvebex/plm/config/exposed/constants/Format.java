package com.lanvebex.plm.config.exposed.constants;

/**
 *
 *	Enumerator to input the required format type for higher filtering.
 *
 */
public enum Format {
	/** Enumerator to input the required format type - TXT.
	 */
	TXT,
	/** Enumerator to input the required format type - XML.
	 */
	XML,
	/** Enumerator to input the required default format type - TXT.
	 */
	Default,
}
