/*
 * Parses a JSON request into a version string and a set of instance identifiers. The constructor
 * does all the work: it checks that version is present and equals "1.0", then reads the identifier
 * field of each object in the resources array. Any failure is thrown straight to the caller, and
 * the finally block closes the trace on both paths.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class EvolveInstanceArgs {

	private String LOGGER = "ConfigWebServicesModeler";
	private String version = null;
	/**
	 * A HashSet keeps an identifier given twice in resources only once, and its iteration order is
	 * not the input order; for identifiers a, b, a the set holds two entries.
	 */
	private Set<String> instancePIDs = new HashSet<String>();
	
	
	
	public EvolveInstanceArgs(String jsonString) throws Exception
	{
		try
		{
			ConfigTrace.TraceIn(LOGGER, "EvolveInstanceArgs");

			ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
			JsonObject jsObject = helper.getJsonObjectFromJsonString(jsonString);
			ConfigTrace.Trace(LOGGER, "Input - "+jsObject.toString());
			
			//parsing version
			if(!jsObject.containsKey("version"))
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present.");
			version = jsObject.getString("version");
			if(version == null || version.isEmpty() || !version.equals("1.0"))
				throw new Exception("ERROR : Mandatory attribute \"version\" is invalid.");
			
			//parsing resources
			if(!jsObject.containsKey("resources"))
				throw new Exception("ERROR : Mandatory attribute \"resources\" is not present.");
			JsonArray resourcesArr = jsObject.getJsonArray("resources");
			
			for(int i = 0 ; i < resourcesArr.size(); i++)
			{
				JsonObject resourceObj = resourcesArr.getJsonObject(i);
				String instance = resourceObj.getString("identifier");
				instancePIDs.add(instance);
			}
		}finally
		{	
			ConfigTrace.TraceOut(LOGGER);
		}
	}
	
	@Override
	public String toString()
	{
		return "Version : "+this.version+"\n"+"Instances : "+this.instancePIDs.toString();
	}

	public String getVersion() {
		return version;
	}


	public Set<String> getInstances() {
		return instancePIDs;
	}


	
}
