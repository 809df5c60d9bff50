/*
 * Parses and checks the JSON body of the content-by-instances request in its constructor, storing
 * the instances to add and remove plus two Yes/No flags for the getters. Version selects the
 * layout: "1.0" reads one resources array of instances to add, while "1.1" reads separate
 * addResources and removeResources arrays. version and configRevision are mandatory and everything
 * else is optional. Any failed check throws an Exception, so no partly filled object reaches the
 * caller.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services.args;

import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/*
 * This file have the Argument class for DefineContentByInstances web service ,
 *To check the arguments of JSON and to validate it
 */
public class DefineContentByInstancesFacets {
	
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";
	private String sVersion 							= null;
	private String sConfigRevisionPID 					= null;
	private boolean bLocalInstances 					= false;
	private boolean bInheritedInstances 				= false;
	/**
	 * Both lists stay empty when their arrays are absent or empty; entries keep request order and
	 * duplicates are kept.
	 */
	private List<String> listOfInstancesToAdd 			= new ArrayList<>();
	private List<String> listOfInstancesToRemove 		= new ArrayList<>();
	
	
	//Constructor: creates a new object DefineContentByInstancesFacets pass the JSON
	public DefineContentByInstancesFacets(String sJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "DefineContentByInstancesFacets");

		try {
			JsonObject inputJson = ConfigRevisionWebServicesUtils.getJsonObjectFromJsonString(sJson);
			ConfigTrace.Trace(strTraceKey, "Input Json - "+inputJson.toString());

			if(! inputJson.containsKey("version")) {
				throw new Exception("ERROR : Mandatory attribute version is not present in input.");
			}
			sVersion = inputJson.getString("version");
			if(sVersion == null || sVersion.isEmpty()) {
				throw new Exception("ERROR : Mandatory attribute version is null or empty.");
			}
			// Accepting two versions here matters below, since the version string decides which
			// array keys are read.
			if(! (sVersion.equals("1.0") || sVersion.equals("1.1"))) {
				throw new Exception("ERROR : Given version "+sVersion+" is not correct.");
			}
			if(! inputJson.containsKey("configRevision")) {
				throw new Exception("ERROR : Mandatory attribute configRevision is not present in input.");
			}
			sConfigRevisionPID = inputJson.getString("configRevision");
			if(sConfigRevisionPID == null || sConfigRevisionPID.isEmpty()) {
				throw new Exception("ERROR : Mandatory attribute configRevision is null or empty.");
			}
			// Under 1.0 any removeResources key is ignored. Example:
			// {"version":"1.0","resources":["A"],"removeResources":["B"]} gives add [A] and an
			// empty remove list.
			if(sVersion.equals("1.0")) {
				if(inputJson.containsKey("resources")) {
					JsonArray jObjInstancesToAdd = inputJson.getJsonArray("resources");
					if(jObjInstancesToAdd != null && jObjInstancesToAdd.size() > 0) {
						for(int i = 0; i<jObjInstancesToAdd.size(); i++) {
							// Each element must be a JSON string, otherwise getString throws and
							// the whole request is rejected.
							String	strInstance = jObjInstancesToAdd.getString(i);
							listOfInstancesToAdd.add(strInstance);
						}
					}
				}
			} else {
				if(inputJson.containsKey("addResources")) {
					JsonArray jObjInstancesToAdd = inputJson.getJsonArray("addResources");
					if(jObjInstancesToAdd != null && jObjInstancesToAdd.size() > 0) {
						for(int i = 0; i<jObjInstancesToAdd.size(); i++) {
							String	strInstance = jObjInstancesToAdd.getString(i);
							listOfInstancesToAdd.add(strInstance);
						}
					}
				}
				if(inputJson.containsKey("removeResources")) {
					JsonArray jObjInstancesToRemove = inputJson.getJsonArray("removeResources");
					if(jObjInstancesToRemove != null && jObjInstancesToRemove.size() > 0) {
						for(int i = 0; i<jObjInstancesToRemove.size(); i++) {
							String	strInstance = jObjInstancesToRemove.getString(i);
							listOfInstancesToRemove.add(strInstance);
						}
					}
				}
			}
			if(inputJson.containsKey("contentByLocalInstances")) {
				String strContentByLocalInstances = inputJson.getString("contentByLocalInstances");
				// Only the exact, case-sensitive "Yes" or "No" pass; "Yes" sets the flag, while
				// "No" or a missing key leaves it false.
				if(! ("Yes".equals(strContentByLocalInstances) || "No".equals(strContentByLocalInstances))) {
					throw new Exception("ERROR : Given attribute contentByLocalInstances value is not correct.");
				}
				if(strContentByLocalInstances.equals("Yes")) {
					bLocalInstances = true;
				}
			}
			if(inputJson.containsKey("contentByInheritedInstances")) {
				String strContentByInheritedInstances = inputJson.getString("contentByInheritedInstances");
				if(! ("Yes".equals(strContentByInheritedInstances) || "No".equals(strContentByInheritedInstances))) {
					throw new Exception("ERROR : Given attribute contentByInheritedInstances value is not correct.");
				}
				if(strContentByInheritedInstances.equals("Yes")) {
					bInheritedInstances = true;
				}
			}
		}
		catch(Exception e) {
			// There is no finally block here, so the trace is closed on this path and again after
			// the try on success; the exception is rethrown untouched.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	public String getVersion() {
		return sVersion;
	}
	
	public String getConfigRevisionPID() {
		return sConfigRevisionPID;
	}

	/**
	 * Returns the field's own list, so changes made by the caller show up in this object.
	 */
	public List<String> getInstancesToAdd(){
		return listOfInstancesToAdd;
	}
	
	public List<String> getInstancesToRemove(){
		return listOfInstancesToRemove;
	}
	
	public boolean getContentByLocalInstances() {
		return bLocalInstances;
		
	}
	
	public boolean getContentByInheritedInstances() {
		return bInheritedInstances;
		
	}
	
	public String toString() {
		return "version - "+ sVersion +", "+
				"configRevision - "+ sConfigRevisionPID +", "+
				"Instances to add - "+ listOfInstancesToAdd.toString() +", "+
				"Instances to Remove - "+ listOfInstancesToRemove.toString() +", "+
				"contentByLocalInstances - "+ bLocalInstances + 
				"contentByInheritedInstances - "+ bInheritedInstances ;
	}
}
