package com.lanvebex.plm.configxrevision.webservices.authoring_services.output;

import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Builds the JSON bodies of the authoring service responses. Each method returns the builder
 * unbuilt, so the caller can still add keys before building it.
 */
public class ConfigAuthoringServicesOutputBuilder {
	
	/**
	 * One factory, created with default settings, is shared by every instance and every call.
	 */
	private static JsonBuilderFactory jsonBuilderFactoryObj = Json.createBuilderFactory(null);
	
	/**
	 * The output always has "version". "xRevisionGraphPID" is added only when a graph master is
	 * given.
	 */
	public JsonObjectBuilder getOutput_CreateXRevision(matrix.db.Context context,String version, IxRevisionGraphMaster xRevisionGraphMaster ) throws Exception
    {
		
    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getOutput_CreateXRevision");
    		
    	JsonObjectBuilder jobFinal = jsonBuilderFactoryObj.createObjectBuilder();
    	try
    	{
    		jobFinal.add("version", version);
    		
    		if(xRevisionGraphMaster != null) {
    			jobFinal.add("xRevisionGraphPID", xRevisionGraphMaster.getPhysicalID());
    		}
    		
    	}
    	catch(Exception e)
    	{
    		// The exception is traced and then rethrown unchanged, so the caller still decides the
    		// response. A null version fails here, because a Jakarta JSON builder rejects null
    		// values.
    		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
    		throw e;
    	}finally
    	{
    	    // Runs on both paths, so each TraceIn is always matched by a TraceOut.
    	    ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	}
    	
    	return jobFinal;

    }
	
	/**
	 * This method is used to generate the output of WebService call AllocateToXRevision of authoring control on Web Services
	 * @param version This variable in {@code String} stores the version written to the output
	 * @param allocationResult This variable stores the result map whose keys are the xRevision element PIDs
	 * @param generalErrorCode This variable in {@code String} stores the status reported for every element
	 */
	public JsonObjectBuilder getOutput_AllocateToXRevision(matrix.db.Context context, String version, Map<String,List<String>> allocationResult, String generalErrorCode ) throws Exception
    {
		
    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getOutput_AllocateToXRevision");
    		
    	JsonObjectBuilder jobFinal = jsonBuilderFactoryObj.createObjectBuilder();
    	try
    	{
    		//Get the version of the JSON Schema
    		jobFinal.add("version", version);
    		
    		//Check if the result Map is not null or empty. If contents are present, we add the result set to JSON
    		if(allocationResult != null && !allocationResult.isEmpty()) {
    			
        		JsonArrayBuilder allocationXRevisionArray = jsonBuilderFactoryObj.createArrayBuilder();
        		
    			// Only the keys are read. The List values are ignored, and entries come out in the
    			// map's own iteration order.
    			Set<String> keySet = allocationResult.keySet();
    			for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
					String xRevisionElementPID= iterator.next();
					
	        		JsonObjectBuilder allocationXRevisionMap = jsonBuilderFactoryObj.createObjectBuilder();
	        	
	        		allocationXRevisionMap.add("xRevisionElementPID", xRevisionElementPID);
	        		// Every element gets the same status. No per-element result is taken from the
	        		// map.
	        		allocationXRevisionMap.add("status", generalErrorCode);
					
					allocationXRevisionArray.add(allocationXRevisionMap.build());
				}   			
    			
    			// When the map is null or empty, "allocations" is left out entirely rather than
    			// written as an empty array.
    			jobFinal.add("allocations", allocationXRevisionArray.build());
    		}
    		
    	}
    	catch(Exception e)
    	{
    		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
    		throw e;
    	}finally
    	{
    	    ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	}
    	
    	return jobFinal;

    }
	
	/**
	 * This method is used to generate the output of WebService call DeallocateFromXRevision of authoring control on Web Services
	 * @param version This variable in {@code String} stores the version written to the output
	 * @param allocationResult This variable stores the result map whose keys are the xRevision element PIDs
	 * @param generalErrorCode This variable in {@code String} stores the status reported for every element
	 */
	public JsonObjectBuilder getOutput_DeallocateFromXRevision(matrix.db.Context context, String version, Map<String,List<String>> allocationResult, String generalErrorCode ) throws Exception
    {
		
    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getOutput_DeallocateFromXRevision");
    		
    	JsonObjectBuilder jobFinal = jsonBuilderFactoryObj.createObjectBuilder();
    	try
    	{
    		//Get the version of the JSON Schema
    		jobFinal.add("version", version);
    		
    		//Check if the result Map is not null or empty. If contents are present, we add the result set to JSON
    		if(allocationResult != null && !allocationResult.isEmpty()) {
    			
        		JsonArrayBuilder allocationXRevisionArray = jsonBuilderFactoryObj.createArrayBuilder();
        		
    			Set<String> keySet = allocationResult.keySet();
    			for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
					String xRevisionElementPID= iterator.next();
					
	        		JsonObjectBuilder allocationXRevisionMap = jsonBuilderFactoryObj.createObjectBuilder();
	        	
	        		allocationXRevisionMap.add("xRevisionElementPID", xRevisionElementPID);
	        		// Same shape as the allocation output: one shared status for each key.
	        		allocationXRevisionMap.add("status", generalErrorCode);				
	        		
					allocationXRevisionArray.add(allocationXRevisionMap.build());
				}   			
    			
    			// The key is "deallocations", and it is left out when there is nothing to report.
    			jobFinal.add("deallocations", allocationXRevisionArray.build());
    		}
    		
    	}
    	catch(Exception e)
    	{
    		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
    		throw e;
    	}finally
    	{
    	    ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	}
    	
    	return jobFinal;

    }

	/**
	 * This method is used to generate the output of WebService call AttachExistingXRevision of authoring control on Web Services
	 * @param version This variable in {@code String} stores the version written to the output
	 * @param attachResult This variable stores the result map whose keys are the reference PIDs
	 */
	public JsonObjectBuilder getOutput_AttachExistingXRevision(matrix.db.Context context, String version, Map<String,String> attachResult ) throws Exception
    {
		
    	ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getOutput_AttachExistingXRevision");
    		
    	JsonObjectBuilder jobFinal = jsonBuilderFactoryObj.createObjectBuilder();
    	try
    	{
    		//Get the version of the JSON Schema
    		jobFinal.add("version", version);
    		
    		//Check if the result Map is not null or empty. If contents are present, we add the result set to JSON
    		if(attachResult != null && !attachResult.isEmpty()) {
    			
        		JsonArrayBuilder allocationXRevisionArray = jsonBuilderFactoryObj.createArrayBuilder();
        		
    			// The map values are never read. Only the reference PIDs reach the output.
    			Set<String> keySet = attachResult.keySet();
    			for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
					String objectID = iterator.next();
					
	        		JsonObjectBuilder allocationXRevisionMap = jsonBuilderFactoryObj.createObjectBuilder();
	        	
	        		allocationXRevisionMap.add("referencePID", objectID);
	        		// Every listed reference is reported as "Success". The status is fixed here
	        		// and is not taken from the input.
	        		allocationXRevisionMap.add("status", "Success");				
	        		
					allocationXRevisionArray.add(allocationXRevisionMap.build());
				}   			
    			
    			// Left out when the attach map is null or empty, as in the other outputs.
    			jobFinal.add("result", allocationXRevisionArray.build());
    		}
    		
    	}
    	catch(Exception e)
    	{
    		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
    		throw e;
    	}finally
    	{
    	    ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    	}
    	
    	return jobFinal;

    }
}
