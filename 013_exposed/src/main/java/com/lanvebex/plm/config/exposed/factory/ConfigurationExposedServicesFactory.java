package com.lanvebex.plm.config.exposed.factory;

import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

public class ConfigurationExposedServicesFactory {

  // Initialize the Trace Key variable
  private static String strTraceKey = "ConfigExposedServicesModeler";

	// Package of the implementation
	public static final String CONFIGURATIONEXPOSEDSERVICESIMPL_PACKAGE = "com.lanvebex.plm.config.exposed.implementation."
																				+ "ConfigurationExposedServicesImpl";

	/**
	* Getter for the Public Configuration Services (Internal mode)
	* @return IConfigurationExposedServices
	* @throws Exception
	*/
	public IConfigurationExposedServices getIPublicConfigurationExposedServices() throws Exception {

    ConfigTrace.TraceIn(strTraceKey, "getIPublicConfigurationExposedServices");

		// The class is looked up by name at run time. Moving it fails only here, with
		// ClassNotFoundException, or with ClassCastException if it drops the interface. No
		// instance is reused between calls.
		IConfigurationExposedServices oJavaProxy = (IConfigurationExposedServices) Class.forName(

			CONFIGURATIONEXPOSEDSERVICESIMPL_PACKAGE)

			.getDeclaredConstructor().newInstance();

    // Not reached when the reflective lookup throws.
    ConfigTrace.TraceOut(strTraceKey);

		return oJavaProxy;

	}
}
