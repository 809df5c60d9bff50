/*
 * Reads a JSON request that needs a non-empty "expressionHolders" array of physical-id strings and
 * may carry a "leaf" flag. The constructor validates these, collects the ids into a set, and sets
 * the flag. On failure it traces the exception and rethrows the same exception object, and the
 * trace level is closed in finally.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class EvolutionExpressionBoundAnalysisFacets {
	private static final String strTraceKey ="ConfigWebServicesModeler";
	/**
	 * A HashSet, so duplicate ids collapse into one and input order is not kept.
	 */
	private Set<String> setPIDs = new HashSet<String>();
	private boolean isLeaf =  false;
	
	public EvolutionExpressionBoundAnalysisFacets(String strJSON) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "EvolutionExpressionBoundAnalysisFacets");	
		try {	
		ConfigWebServicesHelper configHelper = new ConfigWebServicesHelper();
	    JsonObject jobjInputFromStr = configHelper.getJsonObjectFromJsonString(strJSON);
	    
	    
		// check input json context
		ConfigTrace.Trace(strTraceKey, "Input Json Object - " + jobjInputFromStr.toString());
	    //Check if the right attribute is present in input json and value is fine
	    if((jobjInputFromStr.containsKey("expressionHolders")) == false) {
	    	throw new Exception("ERROR : Mandatory attribute \"expressionHolders\" is not present in input.");
	    }
	    JsonArray jsonArrayExpressionPids =jobjInputFromStr.getJsonArray("expressionHolders");
	   
	    if((jsonArrayExpressionPids == null) ||(jsonArrayExpressionPids.isEmpty()) ){
	    	throw new Exception("ERROR : Attribute \"expressionHolders\" should not be empty or null in input.");
	    }	    
	    	    
	    if(jobjInputFromStr.containsKey("leaf")) {
	    	String sLeaf = jobjInputFromStr.getString("leaf");
	    	// Case-sensitive: "yes" or "Yes" is rejected, while an absent "leaf" leaves isLeaf
	    	// false.
	    	if((!"YES".equals(sLeaf)) && (!"NO".equals(sLeaf)) )
	    	{
	    		throw new Exception("ERROR : Attribute \"leaf\" value should be \"YES\" or \"NO\" in input.");
	    	}	
	    	if("YES".equals(sLeaf)) {
	    		// leaf is present and set to YES
	    		isLeaf = true;
	    	}	    	
	    }
		
	    // getString(i) throws on a non-string element; that exception reaches the catch and is
	    // rethrown unchanged.
	    for(int i = 0; i< jsonArrayExpressionPids.size(); i++ ) {
	    	String strIdx = jsonArrayExpressionPids.getString(i);
	    	if(strIdx == null || strIdx.isEmpty()){
	    		throw new Exception("ERROR : Physical Id in input expressionHolders field should not be empty or null.");
		    }
	    	setPIDs.add(strIdx);
	    }
	    
	    
		}catch(Exception ex) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			// Rethrows the original exception, so callers keep its type and stack trace.
			throw ex;
		}finally{
			// trace out of the method
	    	ConfigTrace.TraceOut(strTraceKey);	    	
	    }
		
	}
	
	public boolean getLeaf() {
		return isLeaf;
	}
	
	public Set<String> getPhysicalIDs() {
		return setPIDs;
	}
	
	@Override
	public String toString() {
		return ("setPIDs - " + setPIDs.toString() + " , isLeaf - " + isLeaf);
	}	
}
