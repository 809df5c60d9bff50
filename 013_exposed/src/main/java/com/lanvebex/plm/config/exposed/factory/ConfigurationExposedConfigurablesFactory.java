/*
 * Builds the configurables service by loading its implementation class by its fully qualified name
 * and calling that class's no-argument constructor, with trace entry and exit calls around the
 * creation. Each call returns a new instance, typed only as the interface.
 */
package com.lanvebex.plm.config.exposed.factory;

import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedConfigurables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

public class ConfigurationExposedConfigurablesFactory {

	// Initialize the Trace Key variable
	private static String strTraceKey = "ConfigModelerExposedAPI";

	// Package of the implementation
	public static final String CONFIGURATIONEXPOSEDCONFIGURABLESIMPL_PACKAGE = "com.lanvebex.plm.config.exposed.implementation."
			+ "ConfigurationExposedConfigurablesImpl";

	/**
	 * Getter for the Public Configuration Services (Public mode)
	 * 
	 * @return IConfigurationExposedConfigurables
	 * @throws Exception
	 */
	public IConfigurationExposedConfigurables getIPublicConfigurationConfigurablesServices() throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getIPublicConfigurationConfigurablesServices");

		// A missing class, an absent or failing constructor, or a class that does not implement
		// the interface throws here, and that exception propagates without reaching TraceOut.
		IConfigurationExposedConfigurables oJavaProxy = (IConfigurationExposedConfigurables) Class.forName(

				CONFIGURATIONEXPOSEDCONFIGURABLESIMPL_PACKAGE)

				.getDeclaredConstructor().newInstance();

		ConfigTrace.TraceOut(strTraceKey);

		return oJavaProxy;

	}
}
