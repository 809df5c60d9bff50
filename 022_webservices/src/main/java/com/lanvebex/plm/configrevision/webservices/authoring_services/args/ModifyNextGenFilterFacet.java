/*
 * Checks the JSON bodies of the attach and detach filter requests through two static entry points
 * and turns them into the collections the endpoints pass on. Both parse the string, then call
 * validateVersion and validateResources in that order, so a version fault is reported before a
 * missing resources key. Attach expects resources to hold objects and yields a map from identifier
 * to nextGenFilter; detach expects plain strings and yields a set.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no instance state.
 */
public class ModifyNextGenFilterFacet {
	
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";

	private static void validateVersion(JsonObject inputJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "validateVersion");
		try {
			String version = null;
			if(! inputJson.containsKey("version")) {
				throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");
			}
			version = inputJson.getString("version");
			if(version == null || version.isEmpty()) {	
				throw new Exception("ERROR : Mandatory attribute version is empty or null.");
			}
			// Only "1.0" passes; the finally block closes the trace whether this throws or not.
			if(! (version.equals("1.0"))) {
				throw new Exception("ERROR : Given version "+version+" is not correct. The expected version is 1.0.");
			}	
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	private static void validateResources(JsonObject inputJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey,"validateResources");
		// Only the key's presence is checked here; an empty or non-array value is left to the
		// callers. The trace is closed before throwing because there is no finally block.
		if((! inputJson.containsKey("resources"))) {
			ConfigTrace.TraceOut(strTraceKey);
			throw new Exception("ERROR : Mandatory attribute resources is not present in input JSON.");
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	/**
	 * Used to validate neccesary data to attach the filter is present in given json
	 */
	public static Map<String, String> validateAttachNextGenFilter(String sJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "validateAttachNextGenFilter");
		JsonObject inputJson = null;
		Map<String, String> mapOfObjectIdsNFilterBusinessIds = new HashMap<>();
		try {
			inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(sJson);
			ConfigTrace.Trace(strTraceKey, "Input Json Object - "+inputJson.toString());
			
			validateVersion(inputJson);
			validateResources(inputJson);
			
			JsonArray jObjInstancesResources = inputJson.getJsonArray("resources");
			if(jObjInstancesResources != null && jObjInstancesResources.size() > 0) {
				for(int i = 0; i<jObjInstancesResources.size(); i++) {
					// Each entry must be an object with identifier and nextGenFilter strings.
					// Example: [{"identifier":"I1","nextGenFilter":"F1"}] yields {I1=F1}; a
					// repeated identifier keeps the later filter because put overwrites.
					JsonObject jObjInstancesResource = jObjInstancesResources.getJsonObject(i);
					if(! jObjInstancesResource.containsKey("identifier")) {
						throw new Exception("ERROR : Mandatory attribute identifier is not present in input JSON.");
					}
					String identifier = jObjInstancesResource.getString("identifier");
					
					if(! jObjInstancesResource.containsKey("nextGenFilter")) {
						throw new Exception("ERROR : Mandatory attribute nextGenFilter is not present in input JSON.");
					}
					String nextGenFilterId = jObjInstancesResource.getString("nextGenFilter");
					mapOfObjectIdsNFilterBusinessIds.put(identifier, nextGenFilterId);
				}
			}else {
				// An empty resources array fails here, so a successful return always holds at
				// least one pair.
				throw new Exception("ERROR : Mandatory attribute resources is null or empty.");
			}	
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return mapOfObjectIdsNFilterBusinessIds;
	}
	
	/**
	 * Used to validate if all neccesary data is present in given json 
	 */
	public static Set<String> validateDetachNextGenFilter(String sJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "validateDetachNextGenFilter");

		JsonObject inputJson = null;
		Set<String> listOfObjectIds = new HashSet<>();
		try {
			inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(sJson);
			ConfigTrace.Trace(strTraceKey, "Input Json Object - "+inputJson.toString());
			
			validateVersion(inputJson);
			validateResources(inputJson);
			
			JsonArray jObjInstancesResource = inputJson.getJsonArray("resources");
			if(jObjInstancesResource != null && jObjInstancesResource.size() > 0) {
				for(int i = 0; i<jObjInstancesResource.size(); i++) {
					// Elements must be JSON strings; adding to a HashSet drops duplicates and
					// loses request order. Example: ["A","A","B"] yields {A, B}.
					listOfObjectIds.add(jObjInstancesResource.getString(i));
				}
			}else {
				throw new Exception("ERROR : Mandatory attribute resources is null or empty.");
			}	
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return listOfObjectIds;
    }
}
