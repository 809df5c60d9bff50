/*
 * Parses and validates the JSON body of a get-relevant-changes request. version must be "1.0",
 * configRevision must be a non-empty string, and the optional implicitChangesRequired must be
 * "Yes" or "No". Errors are traced with their stack and rethrown from the constructor, so callers
 * only receive an instance built from valid input.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;

public class GetRelevantChanges {
	
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";
	
	public GetRelevantChanges(String strJson) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "GetRelevantChanges");
		
		try {
			JsonObject inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(strJson);

			ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson.toString());
	    
			if (!inputJson.containsKey("version")) {
				throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");
			}
			
			// The containsKey check above runs first because getString on a missing key would
			// throw NullPointerException instead of the descriptive message.
			strVersion = inputJson.getString("version");
			if (strVersion == null || strVersion.isEmpty())
				throw new Exception("ERROR : Mandatory attribute version is empty or null.");
			else if (!strVersion.equals("1.0"))
				throw new Exception("ERROR : Given version "+strVersion+" is not correct. The expected version is 1.0.");
			
			if (!inputJson.containsKey("configRevision")) {
				throw new Exception("ERROR : Mandatory attribute configRevision is not present in input JSON.");
			}

			strConfigRevisionPID = inputJson.getString("configRevision");
			if (strConfigRevisionPID == null || strConfigRevisionPID.isEmpty())
				throw new Exception("ERROR : Mandatory attribute configRevision is empty or null.");
			
			// Absent means false; e.g. "Yes" sets true, while "No" or a missing key keeps false,
			// and "YES" throws because the comparison is case-sensitive.
			if (inputJson.containsKey("implicitChangesRequired")) {
				
				String strImplCat = inputJson.getString("implicitChangesRequired");
				
				if ("Yes".equals(strImplCat) || "No".equals(strImplCat)) {
					if (strImplCat.equals("Yes")) 
						bImplicitChangesRequired = true;
				}
				else {
					throw new Exception("ERROR : Given attribute implicitChangesRequired value is not correct. The valid values are \"Yes\" or \"No\".");
				}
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
	
	/**
	 * These initializers run before the constructor body even though they are declared after it,
	 * so they never overwrite the parsed values.
	 */
	private String strVersion = null;
	private String strConfigRevisionPID = null;
	private boolean bImplicitChangesRequired = false;
	
	
	public String getVersion() {
		return strVersion;
	}
	
	public String getConfigRevisionPID() {
		return strConfigRevisionPID;
	}
	
	public boolean getImplicitChangesRequired() {
		return bImplicitChangesRequired;
	}
	
	public String toString ()
	{
		return "version : "+strVersion+" , configRevision : "+strConfigRevisionPID+" , implicitChangesRequired : "+bImplicitChangesRequired;
	}
}
