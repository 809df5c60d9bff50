package com.lanvebex.plm.config.webservices.pando_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains facets required for "getPandOAccessInformation" web service
 */
public class GetPandOAccessInformationReqFacets {

	/**
	 * String to get Trace key
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
	/** 
	 * Command names read from mandatory input json element "commandList"
	 **/
	private List<Object> commandsList = new ArrayList<Object>();
	private String version;
	
	/**
	 * Constructor to validate input json, Once validation is successful, Creates and instance variables. 
	 * Error message will throw when json is having error.
	 *  
	 * @param String : input json
	 * @throws Exception
	 */
	public GetPandOAccessInformationReqFacets(String inputJsonString) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "GetPandOAccessInformationReqFacets");
		try{
			// Convert String to JsObject 
			ConfigWebServicesHelper helper= new ConfigWebServicesHelper();

			JsonObject jsObject = helper.getJsonObjectFromJsonString(inputJsonString);

			// Process Json - Validation
			if(!jsObject.containsKey("version")){
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
			}
			// containsKey has already confirmed the key exists; a value that is not a JSON string
			// fails here and is rewrapped by the catch.
			version = jsObject.getString("version");
			
			if( (version == null) || (version.isEmpty()) ){
				throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
			}
			
			//Check if version is correct : 1.0
			if( !(version.equals("1.0")) ){
				throw new Exception("ERROR : Given version is incorrect : " + version + " The expected version is : \"1.0\"");
			}
			
			if(!jsObject.containsKey("commandList")){
				throw new Exception("ERROR : Mandatory attribute \"commandList\" is not present in the input JSON....!");
			}

			JsonArray commandsListJsonArray = jsObject.getJsonArray("commandList");

			// An empty array is rejected, so getCommands never returns an empty list for a
			// constructed instance.
			if((commandsListJsonArray == null) || (commandsListJsonArray.isEmpty())){
				throw new Exception("ERROR : Mandatory attribute \"commandList\" is Empty or null....!");
			}
			
			int size = commandsListJsonArray.size();
			for (int i = 0; i < size; i++) {
				// Every entry must be a JSON string, otherwise getString throws; duplicates are
				// kept in input order.
				String resourceName = commandsListJsonArray.getString(i);
				commandsList.add(resourceName);
			}

		}catch(Exception ex){
			ConfigTrace.Trace(strTraceKey, ex);
			ConfigTrace.TraceOut(strTraceKey);
			// Every failure is rethrown with an added "ERROR : " prefix, so messages from the
			// checks above begin with "ERROR : ERROR : "; the original exception is not attached
			// as the cause.
			throw new Exception("ERROR : "+ex.getMessage());
		}
		ConfigTrace.TraceOut(strTraceKey);
	}

	public String getVersion(){
		return version;
	}
	
	public List<Object> getCommands(){
		return commandsList;
	}
	
}
