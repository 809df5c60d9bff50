/*
 * Turns a version string, a tree node's index data and a policy name into a JSON object builder
 * for a response. Entry and exit are traced under one shared trace key, and any error is traced
 * and then rethrown.
 */
package com.lanvebex.plm.config.webservices.native_services.output;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigTreeSeriesServices;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class NativeServicesOutputBuilder
{
	private static final String strTraceKey = "ConfigWebServicesModeler";

	/**
	 * Adds four keys to a new builder: "version", "nodeIndex" and "nodeAvailableIndex" taken from
	 * the indexation data, and "nodeIndexComputationPolicy"; the builder is returned unbuilt so
	 * the caller can still add to it.
	 */
	public static JsonObjectBuilder getComputedNodeInfo_OutputBuilder (String version, IConfigTreeSeriesServices.IndexationData indexationData, String policy) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey , "getComputedNodeInfo_OutputBuilder");

		try 
		{			
			JsonObjectBuilder oJSPObuilder = Json.createObjectBuilder();

			oJSPObuilder.add("version", version);
			
			oJSPObuilder.add("nodeIndex", indexationData.nodeIndex);
			
			oJSPObuilder.add("nodeAvailableIndex", indexationData.nodeAvailableIndex);
			
			oJSPObuilder.add("nodeIndexComputationPolicy", policy);
			
			return oJSPObuilder;
		}
		catch (Exception e) 
		{
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			throw e;
		}
		finally
		{
			// Runs on both success and failure, so every TraceIn is paired with a TraceOut.
			ConfigTrace.TraceOut(strTraceKey);
		}
	} 	


}
