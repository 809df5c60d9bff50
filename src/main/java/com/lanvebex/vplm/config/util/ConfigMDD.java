package com.lanvebex.vplm.config.util;

/**
 * Names of the configuration data model (semantic roles of the semantic relations).
 */
public class ConfigMDD {

	private ConfigMDD() {
	}

	/** Roles of the semantic relations held by configuration objects. */
	public enum ConfigSemanticRole {
		/** the instance an effectivity applies to */
		CFG_FilterableObjectReference7
	}
}
