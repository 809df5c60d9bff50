/*
 * Exposes a POST endpoint at /filteringServices/createVolatileFilter that takes a JSON body,
 * authenticates the caller and hands filter creation to JSonUtilities. The body is wrapped in a
 * VolatileFilterArgs instance. That instance, the session context and the trace and perf flags go
 * to getVolatileFilterToJSON, whose JSON result can gain timing data before it is sent with status
 * 200. A failure to get the context, or any exception while processing, becomes status 500 with an
 * error JSON built by createErrorJson.
 */
package com.lanvebex.plm.config.webservices;

import com.lanvebex.platform.restServices.RestService;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/filteringServices")
public class ConfigFilteringWebServices extends RestService
{
	
	/**
	 * The category comes from ConfigWebServicesModeler, so trace output for this endpoint is
	 * switched on through that logger's configuration.
	 */
	private static final XLogger _log = XLoggerFactory.getXLogger(ConfigWebServicesModeler.class);

	  /**
	   * createVolatileFilter : implements service definition method for volatile 
	   *                          filter capability(creation of filter dynamically)
	   * Request Method   : POST
	   *
	   * @param request : Input HttpServletRequest object
	   * 
	   * @param stringjsd: Input Json containing input arguments
	   * 
	   * @param trace: 0 or 1
	   * 
	   * @param isperfo : 0 or 1 
	   *
	   * @return Response : Output Response strategy object
	   */	
	  @POST
	  @Path("/createVolatileFilter")
	  @Consumes({"application/json", "application/ds-json"})
	  @Produces({"application/json", "application/ds-json"})
	  public Response createVolatileFilter(@Context HttpServletRequest request, 
			                                          String stringjsd, 
			                @DefaultValue("0") @QueryParam("traces") String trace,
			                @DefaultValue("0") @QueryParam("perfo") String isperfo) throws Exception
	  {
	    _log.trace("ConfigFilteringWebServices.createVolatileFilter entry");	    
	    _log.trace("ConfigFilteringWebServices.createVolatileFilter : Input Args : Input Json : " + stringjsd + "| Trace : " + trace + "| Performance: " + isperfo + "|");

	    matrix.db.Context context = null;
	    JSONObject jsoninput = new JSONObject();
	    
        // get logged in user context.
        try
        {
    		context = getAuthenticatedContext(request, true);
        }
        catch (Exception ex) 
        {            
    	  // A failure to get the context ends the request here with status 500 and error code 1,
    	  // before the body is looked at or timing starts.
    	  JSONObject outputJSON = JSonUtilities.createErrorJson(1, "Cannot connect : " + ex.getMessage());
    	  _log.trace("ConfigFilteringWebServices.createVolatileFilter connect exception exit");
    	  return 
    	  Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJSON.toString()).build();
        }
        
        boolean enabletrace = false;
        boolean enableperf = false;
        // A flag is on only for the exact string "1"; the default "0", "true" or any other value
        // leaves it off, and the literal-first equals also returns false for null.
        if ("1".equals(trace))
        {
      	  enabletrace = true;
        }
        
        if ("1".equals(isperfo))
        {
      	  enableperf = true;
        }

	    // Timing starts after authentication, so the reported Duration leaves out the time spent
	    // getting the context.
	    long starttime = System.currentTimeMillis();
	    long endtime = 0;
	    long durationMilliSec = 0;
	    String sIndate = ""; 
	    if (enableperf)
	    {
	      // A new formatter per request keeps the non-thread-safe SimpleDateFormat from being
	      // shared by concurrent calls.
	      sIndate = new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date());
	    }

	    JSONObject jsonresultfinal = new JSONObject();
	    
	    JSONObject outputJSON = new JSONObject();

	    String strOutput = "";
	    try
	    {
	      JSonUtilities util= new JSonUtilities();
	      // VolatileFilterArgs is an inner class of JSonUtilities, so it needs an instance to be
	      // built; any exception it throws on the body is caught below and gives status 500.
	      JSonUtilities.VolatileFilterArgs cfInArgs =
	                                     util.new VolatileFilterArgs(stringjsd);
	      	      
	      //core service call starts here ##
	      outputJSON = JSonUtilities.getVolatileFilterToJSON(context, 
	    		                                      cfInArgs, 
	    		                                      enabletrace, enableperf);
	     
	      //  retrieve final time and duration of execution
	      endtime = System.currentTimeMillis();
	      durationMilliSec = endtime - starttime;

	      _log.trace("ConfigFilteringWebServices.createVolatileFilter execution time : " + durationMilliSec + " ms");
	      
	      if (enableperf)
	      {
	        jsonresultfinal.put("InDateTime", sIndate);
	        // For example, start 1000 and end 1250 give "250 milliseconds", stored next to
	        // InDateTime under the Performance key of the result.
	        jsonresultfinal.put("Duration", durationMilliSec + " milliseconds");
	        outputJSON.put("Performance", jsonresultfinal);

	      }
	      
	      if (enabletrace)
	      {
	        // With traces on, the response only gains a Traces key holding an empty string.
	        outputJSON.put("Traces","");      	
	      }
	      // Serializing inside the try means a failure here also returns the error response
	      // instead of escaping the method.
	      strOutput = outputJSON.toString();
	      
	    }
	    catch (Exception e)
	    {
	        //  retrieve final time and duration of execution
	        endtime = System.currentTimeMillis();
	        durationMilliSec = endtime - starttime;
	        _log.trace("ConfigFilteringWebServices.createVolatileFilter execution time : " + durationMilliSec + " ms");
	      // Error code 1 is the same as for a connection failure, so only the message prefix tells
	      // the two apart.
	      outputJSON = JSonUtilities.createErrorJson(1, "Unknown Error occured : " + e.getMessage());
	      _log.trace("ConfigFilteringWebServices.createVolatileFilter exception exit");
	      return 
	      Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJSON.toString()).build();
	    }

	    _log.trace("ConfigFilteringWebServices.createVolatileFilter normal exit");
	    return Response.status(Response.Status.OK).entity(strOutput).build();	      	  	    
	  }
}
