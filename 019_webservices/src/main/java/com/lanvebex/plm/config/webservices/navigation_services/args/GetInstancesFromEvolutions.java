/*
 * Validates the JSON arguments of a get-instances-from-evolutions request and keeps the version
 * and the set of evolution PIDs. The constructor parses the string and checks version, then
 * evolutionsIdentifiers. On a failed check it throws an Exception whose message is looked up in
 * the ConfigWebServicesStringResource bundle for the context's locale. Parsing failures and
 * validation failures are traced and rethrown alike.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

public class GetInstancesFromEvolutions 
{
	private static String strTraceKey = "ConfigWebServicesModeler";
	/**
	 * Resource bundle name passed to EnoviaResourceBundle.getProperty, together with a message
	 * key, for each validation error.
	 */
	private String STR_RESOURCE = "ConfigWebServicesStringResource" ;

	private String strVersion = null;
	//Set of Evolution PIDs
    private Set<String> listEvolutionPIDs = new HashSet<String>();

	
	public GetInstancesFromEvolutions(Context cntxt, String strArgs) throws Exception
    {
		ConfigTrace.TraceIn(strTraceKey,"GetInstancesFromEvolutions");
		ConfigWebServicesHelper cwsh  = new ConfigWebServicesHelper();
		try
        {
            //parse and instanciate to JSON
            JsonObject args = cwsh.getJsonObjectFromJsonString(strArgs);
            
		    
			if(!args.containsKey("version")) // Validating mandatory attribute : version
			{
				String strMessage  = EnoviaResourceBundle.getProperty(cntxt, STR_RESOURCE, cntxt.getLocale(), "Error.AttributeVersionIsNotPresent" );					
			    throw new Exception(strMessage);
			}
			   
			strVersion = args.getString("version");
			// "1.0".equals is written constant-first, so this check accepts only that exact
			// string.
			if(!"1.0".equals(strVersion)) // Validating mandatory attribute : version value
			{
				String strMessage  = EnoviaResourceBundle.getProperty(cntxt, STR_RESOURCE, cntxt.getLocale(), "Error.AttributeVersionIsNotCorrect" );					
			    throw new Exception(strMessage);
			}
			
			if (!args.containsKey("evolutionsIdentifiers")) // Validating mandatory attribute : evolutionIdentifiers
			{
				String strMessage  = EnoviaResourceBundle.getProperty(cntxt, STR_RESOURCE, cntxt.getLocale(), "Error.AttributeEvolutionIdentifiersIsNotPresent" );					
				throw new Exception(strMessage);
			} 

			JsonArray evolutionsIdentifiers = args.getJsonArray("evolutionsIdentifiers");
			
			if((evolutionsIdentifiers == null) || (evolutionsIdentifiers.isEmpty())) // Validating mandatory attribute : evolutionIdentifiers empty list or NULL
			{
				String strMessage  = EnoviaResourceBundle.getProperty(cntxt, STR_RESOURCE, cntxt.getLocale(), "Error.AttributeEvolutionIdentifiersIsNullOREmpty" );				
			    throw new Exception(strMessage);
			}
			for(int index=0; index<evolutionsIdentifiers.size();index++)
			{
				String evolutionIdentifier = evolutionsIdentifiers.getString(index);
				if(evolutionIdentifier == null || evolutionIdentifier.isEmpty()) 
				{
					String strMessage  = EnoviaResourceBundle.getProperty(cntxt, STR_RESOURCE, cntxt.getLocale(), "Error.EvolutionPhysicalIsNullOREmpty" );				
				    throw new Exception(strMessage);
			    }
				// Duplicates collapse in the set, so ["E1","E1","E2"] yields two PIDs, and input
				// order is not kept.
				listEvolutionPIDs.add(evolutionIdentifier);
			}	
        }
		catch (Exception excp) 
		{
			ConfigTrace.Trace(strTraceKey,excp);
			throw excp;
		}
		finally
		{
			// Runs on both success and failure, so TraceOut pairs with the TraceIn above either
			// way.
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	public String getVersion() 
	{
		return strVersion;
	}
	
	// returns Evolution Pids
	public Set<String> getEvolutionPIDs() 
	{
		return listEvolutionPIDs;
	}
}
