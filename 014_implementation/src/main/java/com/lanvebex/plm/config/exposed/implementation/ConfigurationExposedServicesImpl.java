/*
 * Wraps ConfigFilterBinaryServices to compile a filter JSON against a configuration into a filter
 * binary string. Entry, user details and exit are traced under one class-wide key, and any
 * exception is traced with its message and stack, then rethrown unchanged.
 */
package com.lanvebex.plm.config.exposed.implementation;

import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;

import matrix.db.Context;

/**
 * Contains exposed service implementation
 *
 */
public class ConfigurationExposedServicesImpl implements IConfigurationExposedServices {

	private static String strTraceKey = "ConfigExposedServicesModeler";

	/*
	 * API to get compiled filter binary
	 */
	public String getCompiledFilterBinary(Context context, String strFilterJson, String strConfig) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getCompiledFilterBinary");
		ConfigTrace.TraceUserDetails(strTraceKey, context);

		// A new service instance is created per call, so no state is shared between calls.
		ConfigFilterBinaryServices filterBinaryService = new ConfigFilterBinaryServices();

		String strCompiledFilterBinary = null;
		try
		{			
			strCompiledFilterBinary = filterBinaryService.getCompiledFilterBinary(context, strFilterJson, strConfig);
		}
		catch (Exception e)
		{
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;			
		}
		finally
		{
			// TraceOut runs in finally so it balances TraceIn on both success and failure.
			ConfigTrace.TraceOut(strTraceKey);
		}		
		return strCompiledFilterBinary;
	}
}
