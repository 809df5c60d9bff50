/*
 * Static factory that builds a flag manager for a given configuration flag.
 */
package com.lanvebex.vplm.config.factory;

import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager.ConfigFlagEnum;
import com.lanvebex.vplm.config.util.ConfigFlagManager;

/**
 * Hands out the common configuration services.
 */
public class ConfigCommonServicesFactory {

	/**
	 * The private constructor means the class is used only through its static method.
	 */
	private ConfigCommonServicesFactory() {
	}

	public static IConfigFlagManager getConfigFlagManager(ConfigFlagEnum flag) {
		// A new manager is built on each call, so callers never share one instance.
		return new ConfigFlagManager(flag);
	}
}
