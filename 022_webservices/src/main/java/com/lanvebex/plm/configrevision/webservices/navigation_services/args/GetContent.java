/*
 * Parses and validates the JSON body of a get-content request. version must be "1.0" and
 * configRevision a non-empty string. The four optional flags, contentByLocalChange,
 * contentByInheritedChange, contentByLocalInstances and contentByInheritedInstances, each accept
 * only "Yes" or "No" and default to false when absent. Any failure throws from the constructor
 * after the message and stack are traced, so an instance exists only for valid input.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;

public class GetContent 
{
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";
	
	/**
	 * Checks run in a fixed order (version, then configRevision, then the flags), so the reported
	 * error is the first rule broken; e.g. version "2.0" with no configRevision reports the
	 * version error.
	 */
	public GetContent(String strJson) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "GetContent");
		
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
			
			if (!inputJson.containsKey("configRevision")) {
				throw new Exception("ERROR : Mandatory attribute configRevision is not present in input JSON.");
			}

			// The id is stored as given and is resolved to a revision only later by
			// NavigationServicesJsonUtilities.
			strConfigRevisionPID = inputJson.getString("configRevision");
			if (strConfigRevisionPID == null || strConfigRevisionPID.isEmpty())
				throw new Exception("ERROR : Mandatory attribute configRevision is empty or null.");
			
			// A flag is set only by the exact string "Yes"; "No" keeps the default false, and any
			// other value, including "yes", throws.
			if (inputJson.containsKey("contentByLocalChange")) {
				
				String strChangeAction = inputJson.getString("contentByLocalChange");
				
				if ("Yes".equals(strChangeAction) || "No".equals(strChangeAction)) {
					if (strChangeAction.equals("Yes"))
						bContentByLocalChange = true;
				}
				else {
					throw new Exception("ERROR : Given attribute contentByLocalChange value is not correct. The valid values are \"Yes\" or \"No\".");	
				}
			}

			if (inputJson.containsKey("contentByInheritedChange")) {
				
				String strChangeAction = inputJson.getString("contentByInheritedChange");
				
				if ("Yes".equals(strChangeAction) || "No".equals(strChangeAction)) {
					if (strChangeAction.equals("Yes"))
						bContentByInheritedChange = true;
				}
				else {
					throw new Exception("ERROR : Given attribute contentByInheritedChange value is not correct. The valid values are \"Yes\" or \"No\".");	
				}
			}
			
			if (inputJson.containsKey("contentByLocalInstances")) {
				
				String strInstances = inputJson.getString("contentByLocalInstances");
				
				if ("Yes".equals(strInstances) || "No".equals(strInstances)) {
					if (strInstances.equals("Yes"))
						bContentByLocalInstances = true;
				}
				else {
					throw new Exception("ERROR : Given attribute contentByLocalInstances value is not correct.");
				}
			}
			
			if (inputJson.containsKey("contentByInheritedInstances")) {
				
				String strInstances = inputJson.getString("contentByInheritedInstances");

				// The instance flags follow the same Yes/No rule; only their error text differs.
				if ("Yes".equals(strInstances) || "No".equals(strInstances)) {
					if (strInstances.equals("Yes"))
						bContentByInheritedInstances = true;
				}
				else {
					throw new Exception("ERROR : Given attribute contentByInheritedInstances value is not correct.");
				}
			}
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			// Closes the trace on both paths, after the catch has already logged the error.
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

	
	/**
	 * Although these fields appear after the constructor, their initializers run before its body,
	 * so the defaults are in place before parsing assigns values.
	 */
	private String strVersion = null;
	private String strConfigRevisionPID = null;
	private boolean bContentByLocalChange = false;
	private boolean bContentByInheritedChange = false;
	private boolean bContentByLocalInstances = false;
	private boolean bContentByInheritedInstances = false;
	
	
	public String getVersion() {
		return strVersion;
	}
	
	public String getConfigRevisionPID() {
		return strConfigRevisionPID;
	}
	
	public boolean getContentByLocalChange() {
		return bContentByLocalChange;
	}
	
	public boolean getContentByInheritedChange() {
		return bContentByInheritedChange;
	}
	
	public boolean getContentByLocalInstances() {
		return bContentByLocalInstances;
	}
	
	public boolean getContentByInheritedInstances() {
		return bContentByInheritedInstances;
	}
	
	/**
	 * Renders every parsed field for the trace call in getContentAsJsonBuilder.
	 */
	public String toString ()
	{
		return "version - "+strVersion+", configRevision - "+strConfigRevisionPID+", changeActions - "+ 
		"contentByLocalChange - "+bContentByLocalChange+"contentByInheritedChange - "+bContentByInheritedChange+
		"contentByLocalInstances - "+bContentByLocalInstances+"contentByInheritedInstances - "+bContentByInheritedInstances;
	}
}
