/*
 * Exposes a GET endpoint that reports the milestone activation status as JSON. A request is
 * authenticated into a database context that is forced to the VPLM application, a transaction is
 * started, and the status JSON is built. Any failure yields a 500 response carrying an error JSON,
 * and abortContext is called on the context. Whatever the outcome, the elapsed time is traced and
 * the context is shut down in the finally block before the response leaves.
 */
package com.lanvebex.plm.config.webservices.flags_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("/flagsServices")
public class ConfigFlagsWebServices extends RestService 
{
	private static final String strTraceKey = "ConfigWebServicesModeler";
	private JsonBuilderFactory JsonBuilderFactoryObj	= Json.createBuilderFactory(null);

	@GET
	@Path("/getMilestoneActivation")
	@Produces(value = { "application/json", "application/ds-json" })
	public Response getMilestoneActivationStatus(@Context HttpServletRequest httpRequest) throws Exception 
	{		
		ConfigTrace.TraceIn(strTraceKey, "getMilestoneActivationStatus");
		
		long lStartChrono = System.currentTimeMillis();
		
		matrix.db.Context 	context = null;
		ConfigWebServicesHelper 	headlessUtil 		= new ConfigWebServicesHelper();
		
		JsonObjectBuilder jsonObjectBuilderOutput = null;
		
		try 
		{
			// get the context session
			context = getContext(httpRequest, true);
			
			ConfigTrace.TraceUserDetails(strTraceKey, context);
										
			// The transaction starts before the status is read, and the catch calls abortContext
			// if anything after it fails.
			headlessUtil.startTransaction(context);				
			
			jsonObjectBuilderOutput = JSonUtilities.getMilestoneActivationAsJsonBuilder(context);				
		} 
		catch (Exception e)
		{
			// Every failure maps to error code "1" and HTTP 500, with the exception text prefixed,
			// for example "Unknown Error occured : timeout".
			String strErrorCode 	= "1";
			String strErrorMessage 	= "Unknown Error occured" + " : " + e.getMessage();
			
			JsonObject	jsonObjectFromErrorData = headlessUtil.createErrorJson(strErrorCode, strErrorMessage);
			
			headlessUtil.abortContext(context);	
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jsonObjectFromErrorData.toString()).build();
		}
		finally
		{			
			long lStopChrono = System.currentTimeMillis();
			
			long 	lDurationInMillis = lStopChrono - lStartChrono;
			// No space precedes the unit, so a start of 1000 and a stop of 1250 trace "Service
			// execution time : 250milliseconds".
			String	strChrono = "Service execution time : " + lDurationInMillis + "milliseconds";
			ConfigTrace.Trace (strTraceKey, strChrono);
			
			ConfigTrace.Trace (strTraceKey, "shutdown context");
			
		    headlessUtil.shutDownContext(context);
		    
		    ConfigTrace.TraceOut(strTraceKey);
		}
		
		// This is reached only when the try completed, since the catch returns. The finally block
		// has already shut the context down, so only the built builder is used from here on.
		String strOutputJson = jsonObjectBuilderOutput.build().toString();
		
		ConfigTrace.Trace (strTraceKey, "Output Json : " + strOutputJson);		
		
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
			
		return  Response.status(200).entity(strOutputJson).build();		
	}
	
	private matrix.db.Context getContext(HttpServletRequest httpRequest, boolean isPassport) throws Exception 
	{
		// Get the authenticated context session from request
		ConfigTrace.TraceIn(strTraceKey, "getContext");
		
		matrix.db.Context ctx = null;
		
		try 
		{
			ctx = getAuthenticatedContext(httpRequest, isPassport);

			// Force the VPLM application on the context
			if (ctx != null && !"VPLM".equals(ctx.getApplication())) 
			{
				ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
				ctx.setApplication("VPLM");
			}
		} 
		catch (Exception e) 
		{ 
			ConfigTrace.Trace (strTraceKey, "ERROR : " + e.getMessage());
			
			// Throw this exception back to the client.
			ConfigTrace.Trace(strTraceKey, e);
			
			throw e; 
		}
	
		ConfigTrace.TraceOut(strTraceKey);
	
		return ctx;
	}
}
