/*
 * Parses and validates the JSON body of a request for the configuration revisions of several
 * filterable instances. The constructor requires version equal to "1.0" and a non-empty resources
 * array, then copies each element into a list. It throws on the first rule broken, tracing the
 * message before rethrowing, and the getters expose the stored values.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GetConfigRevForListOfFilterables {
	
	// Variable definitions
	private String strTraceKey = "ConfigRevisionWebServicesModeler";
	private String strVersion = null;
	/**
	 * Starts empty and is filled only by the constructor; getListOfInstances hands out this same
	 * list object.
	 */
	private List<String> listOfFilterables = new ArrayList<String>();
	
	
	public GetConfigRevForListOfFilterables (String strJson) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "GetConfigRevForListOfFilterables");
		
		try {
			
			JsonObject inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(strJson);
			
			ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson.toString());
			
			if (!inputJson.containsKey("version")) {
				throw new Exception("ERROR : Mandatory attribute version is not present in input.");
			}
		
			// A version value that is not a JSON string makes getString throw ClassCastException,
			// which the catch traces and rethrows like the explicit checks.
			strVersion = inputJson.getString("version");
			if (strVersion == null || strVersion.isEmpty()) {
				throw new Exception("ERROR : Mandatory attribute version is null or empty.");
			}
			else if (!strVersion.equals("1.0")) {
				throw new Exception("ERROR : Given version "+ strVersion +" is incorrect, expected version is \"1.0\"");
			}
			
			if (!inputJson.containsKey("resources")) {
				throw new Exception("ERROR : Mandatory attribute resources is not present in input.");
			}
			
			JsonArray jsonArray = inputJson.getJsonArray("resources");
			
			// Elements are not checked for emptiness, so a resources array of [""] yields a
			// one-element list, while an empty array is rejected.
			if (jsonArray != null && jsonArray.size() > 0) {
				
				for (int instIndx = 0; instIndx < jsonArray.size(); instIndx++) {
					String strFilterablePID =  jsonArray.getString(instIndx);
					listOfFilterables.add(strFilterablePID);
				}
			}
			else {
				throw new Exception("ERROR : Mandatory attribute resources is null or empty.");
			}
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
			
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	public String getVersion() {
		return strVersion;
	}

	public List<String> getListOfInstances() {
		return listOfFilterables;
	}
	
	
	public String toString () {
		return "Version : "+strVersion+" , List Of Instances  : "+listOfFilterables.toString();
	}
}
