package com.lanvebex.plm.configrevision.webservices;

import com.lanvebex.plm.configrevision.webservices.authoring_services.AuthoringServicesJsonUtilities;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.DefineConfigRevContentByChanges;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.DefineContentByInstancesFacets;
import com.lanvebex.plm.configrevision.webservices.navigation_services.NavigationServicesJsonUtilities;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetConfigRevForListOfFilterables;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetContent;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetRelevantChanges;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.InstancesBelongToFrozenConfigRev;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.Pair;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Utility class for Configuration Revision's WebServices.
 * <p>
 * JsonUtilities builds JSon views onto the objects that are returned by the WebServices
 * (i.e. put the objects returned by the WebServices into appropriate JsonObjectBuilder or JsonObjects),
 * delegating to the Authoring and Navigation Json utilities.
 */
public class JsonUtilities 
{	
	//=========================
	// Members
	//=========================

	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";

	//=========================
	// Methods
	//=========================

	/**
	 * Builds the Json view of a Content definition built from a set of change definitions.
	 * 
	 * @param context
	 * @param aDefineConfigRevContentByChanges : the WebService arguments
	 * @return JsonObject 
	 * @throws Exception
	 */
	public static JsonObject defineConfigRevContentByChangesAsJSON ( Context context,
																	 DefineConfigRevContentByChanges aDefineConfigRevContentByChanges )
		throws Exception 
	{
		// Each AsJSON method wraps its AsJsonBuilder counterpart and freezes the result with
		// build(); the builder method opens and closes its own nested trace level.
		ConfigTrace.TraceIn(strTraceKey, "defineConfigRevContentByChangesAsJSON");

		JsonObjectBuilder defineConfigRevContentByChangesJsonBuilder = JsonUtilities.defineConfigRevContentByChangesAsJsonBuilder( context,
																																  aDefineConfigRevContentByChanges );
																														

		ConfigTrace.TraceOut(strTraceKey); 

		return defineConfigRevContentByChangesJsonBuilder.build();
	}

	/**
	 * Builds the Json view of a Content definition built from a set of change definitions.
	 * 
	 * @param context
	 * @param aDefineConfigRevContentByChanges : the WebService arguments
	 * @return JsonObjectBuilder : the JSON view
	 * @throws Exception
	 */
	public static JsonObjectBuilder defineConfigRevContentByChangesAsJsonBuilder ( Context context,
														                          DefineConfigRevContentByChanges aDefineConfigRevContentByChanges )
	throws Exception 
{
	        // A fresh AuthoringServicesJsonUtilities is created per call; it has no instance
	        // fields, only its static trace key, so nothing is shared between requests.
	        ConfigTrace.TraceIn(strTraceKey, "defineConfigRevContentByChangesAsJsonBuilder");
	
	        JsonObjectBuilder jsonObjectBuilder = null;
	        
			try
			{
				AuthoringServicesJsonUtilities aJsonUtilities = new AuthoringServicesJsonUtilities();
				
				jsonObjectBuilder = aJsonUtilities.defineConfigRevContentByChangesAsJsonBuilder( context,
																						  		 aDefineConfigRevContentByChanges );																											
			}
	        catch (Exception e)
	        {
	        	// The message and the stack trace are logged as two separate entries under the
	        	// shared trace key. The same exception is then rethrown unchanged, so the service
	        	// layer still sees its original type.
	        	ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
	        	
	        	ConfigTrace.Trace(strTraceKey, e);
	        	
	        	throw e;
	        }
	        finally
	        {
	        	// Runs on both the success and the failure path, so the level opened by TraceIn is
	        	// always closed here.
	        	ConfigTrace.TraceOut(strTraceKey);
	        }
	
	        // Holds whatever the delegate returned; this line is reached only when no exception
	        // was thrown.
	        return jsonObjectBuilder;
	}

	/**
	 * Builds the Json view of the content of a Configuration Revision Object (flattened)
	 * 
	 * @param context
	 * @param aGetContent : the WebService arguments
	 * @return JsonObject : the JSON view
	 * @throws Exception
	 */
	public static JsonObject getContentAsJSON ( Context context,
								                GetContent aGetContent )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "getContentAsJSON");

		JsonObjectBuilder getConfigRevContentJsonBuilder = JsonUtilities.getContentAsJsonBuilder( context,
																								  aGetContent ); 

		ConfigTrace.TraceOut(strTraceKey); 

		return getConfigRevContentJsonBuilder.build();
	}

	/**
	 * Builds the Json view of the content of a Configuration Revision Object (flattened)
	 * 
	 * @param context
	 * @param aGetContent : the WebService arguments
	 * @return JsonObjectBuilder : the JSON view
	 * @throws Exception
	 */
	public static JsonObjectBuilder getContentAsJsonBuilder ( Context context,
															  GetContent aGetContent )
	throws Exception 
{
	        // Same delegate, log and rethrow pattern as the authoring method above, routed to the
	        // navigation utilities.
	        ConfigTrace.TraceIn(strTraceKey, "getContentAsJsonBuilder");
	
	        JsonObjectBuilder jsonObjectBuilder = null;
	
			try
			{
				NavigationServicesJsonUtilities aJsonUtilities = new NavigationServicesJsonUtilities();
				
				jsonObjectBuilder = aJsonUtilities.getContentAsJsonBuilder( context,
																		   	aGetContent );																											
			}
	        catch (Exception e)
	        {
	        	ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
	        	
	        	ConfigTrace.Trace(strTraceKey, e);
	        	
	        	throw e;
	        }
	        finally
	        {
	        	ConfigTrace.TraceOut(strTraceKey);
	        }
	
	        return jsonObjectBuilder;
	}

	/**
	 * Builds the Json view of a set of Relevant Changes for a Configuration Revision Object 
	 * 
	 * @param context
	 * @param aGetRelevantChanges : the WebService arguments
	 * @return JsonObject : the JSON view
	 * @throws Exception
	 */
	public static JsonObject getRelevantChangesAsJSON ( Context context,
								                 		GetRelevantChanges aGetRelevantChanges )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "getRelevantChangesAsJSON");

		JsonObjectBuilder getRelevantChangesJsonBuilder = JsonUtilities.getRelevantChangesAsJsonBuilder( context,
				 																						 aGetRelevantChanges );																														

		ConfigTrace.TraceOut(strTraceKey); 

		return getRelevantChangesJsonBuilder.build();
	}

	/**
	 * Builds the Json view of a set of Relevant Changes for a Configuration Revision Object
	 * 
	 * @param context
	 * @param aGetRelevantChanges : the WebService arguments
	 * @return JsonObjectBuilder : the JSON view
	 * @throws Exception
	 */
	public static JsonObjectBuilder getRelevantChangesAsJsonBuilder ( Context context,
		 	  														  GetRelevantChanges aGetRelevantChanges )
		throws Exception 
	{
		// Follows the same pattern: the navigation utilities build the view, and failures are
		// logged here before being rethrown.
		ConfigTrace.TraceIn(strTraceKey, "getRelevantChangesAsJsonBuilder");

		JsonObjectBuilder jsonObjectBuilder = null;
		
		try
		{
			NavigationServicesJsonUtilities jsonUtilities = new NavigationServicesJsonUtilities();
			
			jsonObjectBuilder = jsonUtilities.getRelevantChangesAsJsonBuilder( context,
																			   aGetRelevantChanges );																											
		}
		catch (Exception e)
		{
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			
			ConfigTrace.Trace(strTraceKey, e);
			
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut(strTraceKey);
		}

		return jsonObjectBuilder;
	}

	/**
	 * Builds the Json view of getConfigRevForMultipleFilterables
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return JsonObject
	 * @throws Exception
	 */
	public static JsonObject getConfigRevForMultipleFilterablesAsJson ( Context context,
														  				GetConfigRevForListOfFilterables aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "getConfigRevForMultipleFilterablesAsJson");

		JsonObjectBuilder jsonObjectBuilder = JsonUtilities.getConfigRevForMultipleFilterablesAsJsonbuilder ( context,
																										      aArgs );	

		ConfigTrace.TraceOut(strTraceKey); 

		return jsonObjectBuilder.build();
}

	/**
	 * Builds the Json view of getConfigRevForMultipleFilterables
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return JsonObjectBuilder
	 * @throws Exception
	 */
	public static JsonObjectBuilder getConfigRevForMultipleFilterablesAsJsonbuilder ( Context context,
		  														  							  GetConfigRevForListOfFilterables aArgs )
			throws Exception 
{
		    ConfigTrace.TraceIn(strTraceKey, "getConfigRevForMultipleFilterablesAsJsonbuilder");
		
		    JsonObjectBuilder jsonObjectBuilder = null;
		
			try
			{
				NavigationServicesJsonUtilities jsonUtilities = new NavigationServicesJsonUtilities();
				
				jsonObjectBuilder = jsonUtilities.getConfigRevForMultipleFilterablesAsJsonbuilder( context,
																								   aArgs );																											
			}
		    catch (Exception e)
		    {
		    	// Unlike the other wrappers, the failure is not traced here; the exception leaves
		    	// as is and only the finally closes the trace level.
		    	throw e;
		    }
		    finally
		    {
		    	ConfigTrace.TraceOut(strTraceKey);
		    }
		
		    return jsonObjectBuilder;
}

	/**
	 * Defines the Content for a  Configuration Revision Object from a list of instances
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments 
	 * @return JsonObject : Json view of the defined content 
	 * @throws Exception
	 */
	public static JsonObject defineContentByInstancesAsJson ( Context context,
			  												  DefineContentByInstancesFacets aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "defineContentByInstancesAsJson");

		JsonObjectBuilder jsonObjectBuilder = JsonUtilities.defineContentByInstancesAsJsonBuilder( context,
																								   aArgs );	

		ConfigTrace.TraceOut(strTraceKey); 

		return jsonObjectBuilder.build();
}

	/**
	 * Defines the Content for a  Configuration Revision Object from a list of instances
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments 
	 * @return JsonObjectBuilder : Json view of the defined content 
	 * @throws Exception
	 */
	public static JsonObjectBuilder defineContentByInstancesAsJsonBuilder ( Context context,
		  	  																DefineContentByInstancesFacets aArgs )
			throws Exception 
	{
		    ConfigTrace.TraceIn(strTraceKey, "defineContentByInstancesAsJsonBuilder");
		
		    JsonObjectBuilder jsonObjectBuilder = null;
		
			try
			{
				AuthoringServicesJsonUtilities jsonUtilities = new AuthoringServicesJsonUtilities();
				
				jsonObjectBuilder = jsonUtilities.defineContentByInstancesAsJsonBuilder( context,
																						 aArgs );																											
			}
		    catch (Exception e)
		    {
		    	// As in the filterables builder, the exception propagates without its own trace
		    	// entry; the finally still closes the level.
		    	throw e;
		    }
		    finally
		    {
		    	ConfigTrace.TraceOut(strTraceKey);
		    }
		
		    return jsonObjectBuilder;
	}

	/*
	 * Check if Instances belong to a frozen Configuration Revision Object
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return JsonObject 
	 * @throws Exception
	 */
	public static JsonObject instancesBelongToFrozenConfigRevAsJSON ( Context context,
																 	  InstancesBelongToFrozenConfigRev aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenConfigRevAsJSON");

		JsonObjectBuilder jsonObjectBuilder = JsonUtilities.instancesBelongToFrozenConfigRevAsJsonBuilder( context,
																  						  				   aArgs );																														

		ConfigTrace.TraceOut(strTraceKey); 

		return jsonObjectBuilder.build();
	}

	/*
	 * Check if Instances belong to a frozen Configuration Revision Object
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return JsonObjectBuilder
	 * @throws Exception
	 */
	public static JsonObjectBuilder instancesBelongToFrozenConfigRevAsJsonBuilder ( Context context,
		 																			InstancesBelongToFrozenConfigRev aArgs )
		throws Exception 
	{
		// Logs the failure and rethrows it, with the trace level closed in finally, like the
		// content and relevant-changes builders.
		ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenConfigRevAsJsonBuilder");

		JsonObjectBuilder jsonObjectBuilder = null;
		
		try
		{
			NavigationServicesJsonUtilities jsonUtilities = new NavigationServicesJsonUtilities();
			
			jsonObjectBuilder = jsonUtilities.instancesBelongToFrozenConfigRevAsJsonBuilder( context,
																							 aArgs );																											
		}
		catch (Exception e)
		{
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			
			ConfigTrace.Trace(strTraceKey, e);
			
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut(strTraceKey);
		}

		return jsonObjectBuilder;
	}

	/*
	 * Get a NextGen Filter as a JsonObjectBuilder
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return JsonObjectBuilder
	 * @throws Exception
	 */
	public static JsonObjectBuilder getNextGenFilterAsJsonbuilder ( Context context,
																    Pair<String, Set<String>> aArgs )
		throws Exception 
	{
		// This method has no finally: TraceOut is called in the catch for the failure path and
		// after the try for the success path, so each path closes the level exactly once.
		ConfigTrace.TraceIn(strTraceKey, "getNextGenFilterAsJsonbuilder");

		JsonObjectBuilder jsonObjectBuilder = null;
		
		try
		{
			NavigationServicesJsonUtilities jsonUtilities = new NavigationServicesJsonUtilities();
			
			// The pair is passed on untouched; how its string and its set of strings are read is
			// decided by the navigation utilities.
			jsonObjectBuilder = jsonUtilities.getNextGenFilterAsJsonbuilder( context,
																			aArgs );																											
		}
		catch (Exception e)
		{
			ConfigTrace.TraceOut(strTraceKey);
			
			throw e;
		}

		ConfigTrace.TraceOut(strTraceKey);

		return jsonObjectBuilder;
	}
	
	/*
	 * Attach a NextGen FIlters
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @throws Exception
	 */
	public static void attachNextGenFilter ( Context context,
											 Map<String, String> aArgs )
		throws Exception 
	{
		// The map goes to the authoring utilities unchanged; they attach one filter per key.
		ConfigTrace.TraceIn(strTraceKey, "attachNextGenFilter");
		
		try
		{
			AuthoringServicesJsonUtilities jsonUtilities = new AuthoringServicesJsonUtilities();
			
			jsonUtilities.attachNextGenFilter( context,
											   aArgs );																											
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

	/*
	 * Detach a NextGen FIlters
	 * 
	 * @param context
	 * @param aArgs : the WebService arguments
	 * @return JsonObjectBuilder
	 * @throws Exception
	 */
	public static JsonObjectBuilder detachNextGenFilterAsJsonbuilder ( Context context,
																	   Set<String> aArgs )
		throws Exception 
	{
		ConfigTrace.TraceIn(strTraceKey, "detachNextGenFilterAsJsonbuilder");

		// Nothing ever assigns this builder, and detachNextGenFilter returns void, so this method
		// always returns null, even when the detach succeeds.
		JsonObjectBuilder jsonObjectBuilder = null;
		
		try
		{
			AuthoringServicesJsonUtilities jsonUtilities = new AuthoringServicesJsonUtilities();
			
			jsonUtilities.detachNextGenFilter( context,
						   					   aArgs );																											
		}
		catch (Exception e)
		{
			// TraceOut appears both here and after the try because there is no finally block.
			ConfigTrace.TraceOut(strTraceKey);
			
			throw e;
		}

		ConfigTrace.TraceOut(strTraceKey);

		return jsonObjectBuilder;
	}
}
