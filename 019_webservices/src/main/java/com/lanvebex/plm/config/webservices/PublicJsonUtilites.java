/*
 * Offers one static entry point that hands the building of effectivity-info JSON for several
 * filterable objects to XInfraNavigationServicesJsonUtilities, and wraps that call in ConfigTrace
 * entry, exit and error tracing.
 */
package com.lanvebex.plm.config.webservices;

import com.lanvebex.plm.config.webservices.navigation_services.XInfraNavigationServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.navigation_services.args.PublicGetMultiFilterableObjEffectivityInfoReqFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public class PublicJsonUtilites {
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
	/**
	 * Returns the delegate's builder unchanged; a fresh delegate instance is created on each call,
	 * so nothing is shared between calls.
	 */
	public static JsonObjectBuilder getMultipleFilterableObjectEffectivityInfoAsJsonBuilder(Context context, PublicGetMultiFilterableObjEffectivityInfoReqFacets requiredFacets) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getMultipleFilterableObjectEffectivityInfoAsJsonBuilder");
		JsonObjectBuilder builder = null;
		
		try {
			builder = new XInfraNavigationServicesJsonUtilities().getMultipleFilterableObjectInfoAsJsonBuilder(context, requiredFacets);
			return builder;
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR : " +e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

}
