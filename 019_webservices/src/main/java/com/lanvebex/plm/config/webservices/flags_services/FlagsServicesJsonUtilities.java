package com.lanvebex.plm.config.webservices.flags_services;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public class FlagsServicesJsonUtilities 
{	
	private static final String strTraceKey = "ConfigWebServicesModeler";
	private JsonBuilderFactory JsonBuilderFactoryObj	= Json.createBuilderFactory(null);

	/**
	 * Builds an object with version "1.0" and the status string. Exceptions are traced and
	 * rethrown to the caller.
	 */
	public JsonObjectBuilder getMilestoneActivationStatus(Context context) throws Exception 
	{	
		// Create object builder instance...
		JsonObjectBuilder	jsonObjectBuilderMilestone = JsonBuilderFactoryObj.createObjectBuilder();
		
		try {
				ConfigTrace.TraceIn (strTraceKey, "getMilestoneActivationStatus");				
				
				//Check the milestone activation status
				String strMilestoneActivationStatus = ConfigServicesToolbox.getMilestoneParam().getMilestoneActivationStatus(context);
				
				ConfigTrace.Trace (strTraceKey, "########### strMilestoneActivationStatus ######## " +  strMilestoneActivationStatus);
				
				jsonObjectBuilderMilestone.add("version", "1.0");							
				jsonObjectBuilderMilestone.add("milestoneActivationStatus", strMilestoneActivationStatus);
		}
		catch (Exception e)
		{
			ConfigTrace.Trace (strTraceKey, e);
			throw e;
		}
		
		return jsonObjectBuilderMilestone;
	}	//End of getMilestoneActivationStatus
}
