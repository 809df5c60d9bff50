/*
 * Reads a JSON request with version "1.0", an optional model id and model version id, and a
 * required non-empty "resources" array whose objects each carry an "identifier". The identifiers
 * are collected in order into a list. modelPID is read before modelVersionPID because the second
 * check depends on the first value. Failures are traced and rethrown unchanged.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GetFrozenEvolutionsForInstances {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	private String strVersion = null;
	private String strModelPID = null;
	private String strModelVersionPID = null;
	private List<String> listOfInstancePIDs = new ArrayList<>();	
	
	public GetFrozenEvolutionsForInstances( String json ) throws Exception{
		ConfigTrace.TraceIn(strTraceKey, "GetFrozenEvolutionsForInstances");
		try {
			
		ConfigWebServicesHelper configHelper = new ConfigWebServicesHelper();
		JsonObject jobjInputFromStr = configHelper.getJsonObjectFromJsonString(json);
		
		if(jobjInputFromStr.containsKey("version") == false){
			throw new Exception("Mandatory attribute version is not present in input json.");
		}else {
			strVersion = jobjInputFromStr.getString("version");
			// Exact, case-sensitive match; getString also throws if "version" is not a string.
			if(!strVersion.equals("1.0")) {
				throw new Exception("Given value of the attribute version" +
						" is not valid. The expected value of the version" +
						" is 1.0.");
			}
		}
		
		if(jobjInputFromStr.containsKey("modelPID")) {
			strModelPID = jobjInputFromStr.getString("modelPID");			
		}
		
		if(jobjInputFromStr.containsKey("modelVersionPID")) {
			strModelVersionPID = jobjInputFromStr.getString("modelVersionPID");
			// For example, {"modelVersionPID":"v1"} without a non-empty "modelPID" is rejected,
			// while {"modelVersionPID":""} alone is accepted.
			if(strModelVersionPID != null && (!strModelVersionPID.isEmpty()) && ((strModelPID == null) || (strModelPID.isEmpty())))
				throw new Exception("Model physical id is required in input if the Model Version physical id is present in input.");	
		}
			
			
		if(jobjInputFromStr.containsKey("resources") == false){
			throw new Exception("Mandatory attribute resources is not present in input json.");
		}else {
			JsonArray jArr = jobjInputFromStr.getJsonArray("resources");
			// A null or empty array goes to the else branch at the end and is rejected.
			if(!(jArr == null || jArr.isEmpty() )){				
				for(int i = 0; i<jArr.size(); i++) {
					
					JsonObject jResource = jArr.getJsonObject(i);
					if(jResource.containsKey("identifier") == false){
						throw new Exception("Mandatory attribute identifier is not present in input json.");
					}else {
						String strIdentifier = jResource.getString("identifier");
						if(strIdentifier == null || strIdentifier.isEmpty()) 
							throw new Exception("Attribute identifier value should not be null or empty in input json.");
						
					
						// Keeps input order and duplicate identifiers.
						listOfInstancePIDs.add(strIdentifier);
					}
				}
			}else {
				throw new Exception("Mandatory attribute resources should not be null or empty in input json.");
			}
		}
		}catch(Exception e) {
			// On failure this opens a second trace level holding the error text; the TraceOut
			// below closes it, and the one in finally closes the constructor's level.
			ConfigTrace.TraceIn(strTraceKey, "Error - "+e.getMessage());
			ConfigTrace.Trace(strTraceKey,e);
			ConfigTrace.TraceOut(strTraceKey);
			// Rethrows the original exception, so callers keep its type and message.
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
	}
	public String getVersion() {
		return strVersion;
	}
	
	public String getModelPID() {
		return strModelPID;
	}
	
	public String getModelVersionPID() {
		return strModelVersionPID;
	}
	
	public List<String> getListOfInstancePIDs(){
		return listOfInstancePIDs;
	}
}
