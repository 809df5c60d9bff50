/*
 * Parses and checks the JSON body of the content-by-changes request in its constructor, leaving
 * the checked values in fields that the getters then return. Version must be exactly "1.0" and
 * configRevision a non-empty string; changeActions and the three Yes/No flags are optional. Any
 * failed check throws an Exception with an ERROR message after tracing it, so an instance only
 * exists when the whole body passed.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/*
 * This file have the Argument class for DefineConfigRevContentByChanges web service 
 *To check the arguments of JSON and to validate it
 */
public class DefineConfigRevContentByChanges {

	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";
	
	private String 			strVersion							= null;
	private String			strConfigRevisionPID				= null;
	/**
	 * Stays empty when changeActions is absent; entries keep request order, duplicates included.
	 */
	private List<String>	listChangeActionPIDs				= new ArrayList<>();
	/**
	 * The three flags default to false and become true only for the exact value "Yes"; an absent
	 * key and "No" both leave them false.
	 */
	private boolean			bContentByLocalChange				= false;
	private boolean			bContentByInheritedChange			= false;
	private boolean			bContentBySelectedInstances			= false;
	
	//Constructor: creates a new object DefineConfigRevContentByChanges pass the JSON
	public DefineConfigRevContentByChanges(String sJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "DefineConfigRevContentByChanges");
		try {
			JsonObject inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(sJson);
			ConfigTrace.Trace(strTraceKey, "Input Json Object - "+inputJson.toString());

			// containsKey is checked first because getString on a missing key throws a
			// NullPointerException instead of this readable message.
			if(! inputJson.containsKey("version")) {
				throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");
			}
			strVersion = inputJson.getString("version");
			if(strVersion == null || strVersion.isEmpty()) {
				throw new Exception("ERROR : Mandatory attribute version is empty or null.");
			}
			// Only "1.0" is accepted here, unlike DefineContentByInstancesFacets, which also takes
			// "1.1".
			if(! strVersion.equals("1.0")) {
				throw new Exception("ERROR : Given version "+strVersion+" is not correct. The expected version is 1.0.");
			}
			if(! inputJson.containsKey("configRevision")) {
				throw new Exception("ERROR : Mandatory attribute configRevision is not present in input JSON.");
			}
			strConfigRevisionPID = inputJson.getString("configRevision");
			if(strConfigRevisionPID == null || strConfigRevisionPID.isEmpty()) {
				throw new Exception("ERROR : Mandatory attribute configRevision is empty or null.");
			}
			if(inputJson.containsKey("changeActions")) {
				JsonArray jArray = inputJson.getJsonArray("changeActions");
				for(int i = 0; i<jArray.size(); i++) {
					// Each element must be a JSON string; a number or object makes getString
					// throw, which the catch below traces and rethrows. Example: ["A",""] adds A,
					// then fails on the empty second entry, so the whole request is rejected.
					String strChangeActionPID = jArray.getString(i);
					if(strChangeActionPID == null || strChangeActionPID.isEmpty()) {
						throw new Exception("ERROR : At least one of the physicalid in changeActions field is empty or null.");
					}
					listChangeActionPIDs.add(strChangeActionPID);
				}
			}
			if(inputJson.containsKey("contentByLocalChange")) {
				String strContentByLocalChange = inputJson.getString("contentByLocalChange");
				// The match is case sensitive: "yes" or "YES" fail this check. Example:
				// {"contentByLocalChange":"Yes"} with the mandatory fields sets only
				// bContentByLocalChange to true.
				if(! ("Yes".equals(strContentByLocalChange) || "No".equals(strContentByLocalChange))) {
					throw new Exception("ERROR : Given attribute contentByLocalChange value is not correct. The valid values are \"Yes\" or \"No\".");
				}
				if(strContentByLocalChange.equals("Yes")) {
					bContentByLocalChange = true;
				}
			}
			if(inputJson.containsKey("contentByInheritedChange")) {
				String strContentByInheritedChange = inputJson.getString("contentByInheritedChange");
				if(! ("Yes".equals(strContentByInheritedChange) || "No".equals(strContentByInheritedChange))) {
					throw new Exception("ERROR : Given attribute contentByInheritedChange value is not correct. The valid values are \"Yes\" or \"No\".");
				}
				if(strContentByInheritedChange.equals("Yes")) {
					bContentByInheritedChange = true;
				}
			}
			if(inputJson.containsKey("contentBySelectedInstances")) {
				String strContentBySelectedInstances = inputJson.getString("contentBySelectedInstances");
				if(! ("Yes".equals(strContentBySelectedInstances) || "No".equals(strContentBySelectedInstances))) {
					throw new Exception("ERROR : Given attribute contentBySelectedInstances value is not correct. The valid values are \"Yes\" or \"No\".");
				}
				if(strContentBySelectedInstances.equals("Yes")) {
					bContentBySelectedInstances = true;
				}
			}
		}
		catch(Exception e) {
			// Logs the message and stack before rethrowing the same exception, so callers see the
			// original message for their error JSON.
			ConfigTrace.Trace(strTraceKey, "ERROR - "+e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	
	}
	
	public String getVersion() {
		return strVersion;
	}

	public String getConfigRevisionPID() {
		return strConfigRevisionPID;
	}

	/**
	 * Returns the field's own list, so a caller that edits it changes this object's state.
	 */
	public List<String> getListChangeActionPIDs(){
		return listChangeActionPIDs;
	}
	
	public boolean getContentByLocalChange() {
		return bContentByLocalChange;
		
	}
	
	public boolean getContentByInheritedChange() {
		return bContentByInheritedChange;
		
	}
	
	public boolean getContentBySelectedInstances() {
		return bContentBySelectedInstances;
		
	}
	public String toString() {
		return "version - "+ strVersion +", "+
				"configRevision - "+ strConfigRevisionPID +", "+
				"changeActions - "+ listChangeActionPIDs.toString() +", "+
				"contentByLocalChange - "+ bContentByLocalChange + 
				"contentByInheritedChange - "+ bContentByInheritedChange + 
				"contentBySelectedInstances - "+ bContentBySelectedInstances;
	}
}
