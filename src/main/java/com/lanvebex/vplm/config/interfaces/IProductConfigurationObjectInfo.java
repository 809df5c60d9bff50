package com.lanvebex.vplm.config.interfaces;

import java.util.List;

import matrix.db.Context;

/**
 * Information on a product configuration.
 */
public interface IProductConfigurationObjectInfo {

	/** Physical ids of the objects around the options selected by the product configuration. */
	public List<String> getPhysicalIdsArroundSelectedOptions(Context context, String productConfigurationPID) throws Exception;
}
