package com.lanvebex.plm.config.exposed.factory;

import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

public class ConfigurationExposedFilterablesFactory {

	// Initialize the Trace Key variable
	private static String strTraceKey = "ConfigExposedFilterablesModeler";

	// Package of the implementation
	public static final String CONFIGURATIONEXPOSEDFILTERABLESIMPL_PACKAGE = "com.lanvebex.plm.config.exposed.implementation."
			+ "ConfigurationExposedFilterablesImpl";

	/**
	 * Getter for the Public Configuration Services (Public mode)
	 * 
	 * @return IConfigurationExposedFilterables
	 * @throws Exception
	 */
	public IConfigurationExposedFilterables getIPublicConfigurationFilterablesServices() throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getIPublicConfigurationFilterablesServices");

		// The implementation is found by name at run time. A rename fails only here, with
		// ClassNotFoundException, and ClassCastException follows if it stops implementing the
		// interface. Every call returns a new instance.
		IConfigurationExposedFilterables oJavaProxy = (IConfigurationExposedFilterables) Class.forName(

				CONFIGURATIONEXPOSEDFILTERABLESIMPL_PACKAGE)

				.getDeclaredConstructor().newInstance();

		// Not reached when the reflective lookup throws.
		ConfigTrace.TraceOut(strTraceKey);

		return oJavaProxy;

	}
}
