/*
 * Reads a JSON request with a version that must be "1.0" and a non-empty "pidList" array, and
 * copies the array into a list. Every failure, including a wrong version, is traced and then
 * replaced by the generic message "ERROR : Mandatory arguments not available". The trace level
 * opened before the try is closed once on either path: in the catch before throwing, or after the
 * try on success.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;


public class GetAvailableDomainsReqFacets {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	/**
	 * Keeps the input order and any duplicates.
	 */
	private List<String> pidList = new ArrayList<String>(); //array of PIDs of available domain references
    private String version = null;
	
	public GetAvailableDomainsReqFacets(String strJSON) throws Exception {
		// trace into the method		
        
		ConfigTrace.TraceIn(strTraceKey, "GetAvailableDomainsReqFacets");
		try{			
			ConfigWebServicesHelper configHelper = new ConfigWebServicesHelper();
			JsonObject jobjInputFromStr = configHelper.getJsonObjectFromJsonString(strJSON);
			ConfigTrace.Trace(strTraceKey,"After conversion from string to Json, json object is : |"+jobjInputFromStr.toString() +" |");
			
			//Check if the right attribute is present in input json and value is fine
		    if(!jobjInputFromStr.containsKey("version")) {
		    	throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
		    } else {		    	
			   version = jobjInputFromStr.getString("version");
			   // The version is trimmed only for these checks, so " 1.0 " passes, but getVersion
			   // returns it with its spaces.
			   if(version==null || (version.trim()).isEmpty()){
			       throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
			    }else {
			    	if(!(version.trim()).equals("1.0")) {
			            throw new Exception("ERROR : Given version is incorrect : " + version + " The expected version is : \"1.0\"");
					}
				}
			}	
		    
		    //Check if the pidList is present in input json and value is fine
		    if(!jobjInputFromStr.containsKey("pidList")) {
		    	throw new Exception("ERROR : Mandatory attribute \"pidList\" is not present in the input JSON....!");
		    }else {
		    	JsonArray jArr = jobjInputFromStr.getJsonArray("pidList");
			    if(jArr==null || jArr.isEmpty()) {
			    	throw new Exception("ERROR : Mandatory attribute \"pidList\" is Empty or null....!");
			    }else {	
			    	// Elements are not checked for empty strings; a non-string element makes
			    	// getString throw, which falls into the generic error below.
			    	for(int i=0; i<jArr.size(); i++) {
						pidList.add(jArr.getString(i));
					}
			    }
		    }
				
		}
		catch(Exception e){
			ConfigTrace.Trace(strTraceKey,e);
			ConfigTrace.TraceOut(strTraceKey);
			// The specific validation message is dropped here and can only be found in the trace.
			throw new Exception("ERROR : Mandatory arguments not available");
		}		
		// trace out of the method		
		ConfigTrace.TraceOut(strTraceKey);
	}
	public String getVersion(){
		return version;
	}
	
	public List<String> getPidList(){
		return pidList;
	}
}
