package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/** Static mapping activation setting (database expression StaticMappingActivation). */
public interface IConfigStaticMappingActivation {

	public boolean isStaticMappingEnabled(Context context) throws Exception;

	/** Stores the setting; true when stored. */
	public boolean setStaticMappingEnabled(Context context, boolean enabled) throws Exception;
}
