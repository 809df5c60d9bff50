package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/** Composition matrix activation setting (database expression CompositionMatrixActivation). */
public interface IConfigCompositionMatrixActivation {

	public boolean isCompositionMatrixEnabled(Context context) throws Exception;

	/** Stores the setting; true when stored. */
	public boolean setCompositionMatrixEnabled(Context context, boolean enabled) throws Exception;
}
