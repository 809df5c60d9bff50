package com.lanvebex.vplm.config.services.tools;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

/**
 * Short trace helper of the configuration services: one line under the "ConfigTraceUtil" key.
 */
public class ConfigTraceUtil {

	private static final String TRACE_KEY = "ConfigTraceUtil";

	public static void TRACE(String iMessage) {
		ConfigTrace.Trace(TRACE_KEY, iMessage);
	}
}
