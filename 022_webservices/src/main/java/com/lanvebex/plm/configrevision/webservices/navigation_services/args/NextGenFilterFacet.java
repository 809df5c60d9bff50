/*
 * Parses and validates the JSON argument string of the next-gen filter request and returns its
 * version and resource identifiers. validateGetNextGenFilter converts the string to a JsonObject,
 * then runs validateVersion and validateResources before it reads either field, so a missing or
 * wrong attribute ends the call with an Exception. Every exit path of each method closes the
 * ConfigTrace entry it opened.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.Pair;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class NextGenFilterFacet {

	/**
	 * Accepts only the exact string "1.0": a missing key, an empty value or other text such as
	 * "1.1" throws, and the finally block still closes the trace.
	 */
	private static void validateVersion(JsonObject input) throws Exception{
		
		ConfigTrace.TraceIn("ConfigRevisionWebServicesModeler" ,"validateVersion");
		
		try {
			
			String strVersion;
			
			if (!input.containsKey("version")) {
				
	            throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");  
			}
			
			strVersion = input.getString("version");

			if(strVersion == null || strVersion.isEmpty()) {
				
	            throw new Exception("ERROR : Mandatory attribute version is empty or null.");  
	            
			} else if(!strVersion.equals("1.0")) {
				
	            throw new Exception("ERROR : Given version "+strVersion+" is not correct. The expected version is 1.0.");  
			}
		} finally {
			
			ConfigTrace.TraceOut("ConfigRevisionWebServicesModeler");
		}
	}
	
	private static void validateResources(JsonObject input) throws Exception{
		
		ConfigTrace.TraceIn("ConfigRevisionWebServicesModeler" ,"validateResources");
		
		// Checks only that the key exists; the caller checks whether it holds a non-empty array.
		if (!input.containsKey("resources")) {
			
			// There is no try/finally here, so the trace is closed explicitly before the throw as
			// well as on the normal path.
			ConfigTrace.TraceOut("ConfigRevisionWebServicesModeler");
			
            throw new Exception("ERROR : Mandatory attribute resources is not present in input JSON.");  
		}
		
		ConfigTrace.TraceOut("ConfigRevisionWebServicesModeler");
	}

	public static Pair<String, Set<String>> validateGetNextGenFilter(String strArgs) throws Exception {

		ConfigTrace.TraceIn("ConfigRevisionWebServicesModeler" ,"validateGetNextGenFilter");
		
		JsonArray arrResources = null;
		
		String strVersion;
		
		Set<String> setResources = new HashSet<String>();
		
		try {
			
			JsonObject input = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(strArgs);
			
			ConfigTrace.Trace("ConfigRevisionWebServicesModeler" , "Input Json Object - " + input.toString());
			
			validateVersion(input);
			
			// Read again after validation, so on return the version is always "1.0".
			strVersion = input.getString("version");
			
			validateResources(input);
			
			arrResources = input.getJsonArray("resources");
				
			// A present but empty array, for example "resources": [], passes validateResources and
			// is rejected here.
			if(arrResources != null && arrResources.size() > 0) {
				
				for (int i = 0; i < arrResources.size(); i++) {
					
					String strPhysicalId = arrResources.getString(i);
					
					// Collected into a HashSet, so duplicates collapse and order is lost:
					// ["a","b","a"] yields {a, b}.
					setResources.add(strPhysicalId);
				}
			} else {
				
	            throw new Exception("ERROR : Mandatory attribute resources is null or empty.");
			}
		} finally {
			
			ConfigTrace.TraceOut("ConfigRevisionWebServicesModeler");
		}
		
		return new Pair<String, Set<String>>(strVersion, setResources);
	}
}
