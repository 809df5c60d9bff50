/*
 * Parses and validates the JSON body of a request asking whether instances belong to a frozen
 * configuration revision. It requires version "1.0" and a non-empty resources array of non-empty
 * strings, which it stores in an array in input order. Any violation aborts construction after the
 * error is traced.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Arrays;

public class InstancesBelongToFrozenConfigRev 
{
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";

	public InstancesBelongToFrozenConfigRev(String strJson) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "InstancesBelongToFrozenConfigRev");
		
		try {
			JsonObject inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(strJson);
			
			ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson.toString());
			
			if (!inputJson.containsKey("version")) {
				throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");
			}
			
			strVersion = inputJson.getString("version");
			if (strVersion == null || strVersion.isEmpty())
				throw new Exception("ERROR : Mandatory attribute version is empty or null.");
			else if (!strVersion.equals("1.0"))
				throw new Exception("ERROR : Given version "+strVersion+" is not correct. The expected version is 1.0.");
			
			if (!inputJson.containsKey("resources")) {
				throw new Exception("ERROR : Mandatory attribute resources is not present in input JSON.");
			}
			
			JsonArray jsonArray = inputJson.getJsonArray("resources");
			
			if (jsonArray != null && !jsonArray.isEmpty()) {
				
				// The array is sized to the JSON array, so indexes match one to one and the getter
				// returns exactly the requested ids in order.
				arrOfInstancePIDs = new String[jsonArray.size()];
				
				for (int instIndx = 0; instIndx < jsonArray.size(); instIndx++) {
					String strInstancePID =  jsonArray.getString(instIndx);
					// The first null or empty id aborts the whole request; e.g. ["r1", ""] throws
					// at index 1, and since the constructor fails, no object is produced.
					if (strInstancePID == null || strInstancePID.isEmpty())
						throw new Exception("ERROR : resources attribute contains null or empty relationship physical id.");
					
					arrOfInstancePIDs[instIndx] = strInstancePID;
				}
			}
			else {
				throw new Exception("ERROR : Mandatory attribute resources is empty or null.");
			}
						
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	private String strVersion = null;
	/**
	 * The constructor either assigns a non-empty array or throws, so every constructed instance
	 * holds a non-empty array here.
	 */
	private String arrOfInstancePIDs[] = null;
	
	public String getVersion() {
		return strVersion;
	}
	
	public String[] getArrayOfInstancePIDs() {
		// Returns the stored array itself, which NavigationServicesJsonUtilities passes both to
		// the database read and to the output builder.
		return arrOfInstancePIDs;
	}
	
	public String toString ()
	{
		return "Input to the web service are - version : "+ strVersion + ", " + "resources : "+Arrays.toString(arrOfInstancePIDs);
	}
}
