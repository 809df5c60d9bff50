/*
 * Serves GET /navigationServices/getConfiguredObjectInfo/{pid} and returns JSON details of the
 * configured object named by the path id. After authenticating, it turns five query flags into
 * booleans. Three of them choose which facets go into a ConfiguredObjectRequiredFacets request:
 * configuration context, configurations and enabled criteria. The other two switch on trace and
 * performance output. getConfiguredObjectDetailsToJSON builds the result, which may gain
 * Performance and Traces entries and is returned with status 200. Connection and processing
 * failures both return status 500 with an error JSON.
 */
package com.lanvebex.plm.config.webservices;

import com.lanvebex.platform.restServices.RestService;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/navigationServices")
public class ConfigNavigationWebServices extends RestService
{
  
  /**
   * The category comes from ConfigWebServicesModeler, so trace output here is controlled through
   * that logger's configuration.
   */
  private static final XLogger _log = XLoggerFactory.getXLogger(ConfigWebServicesModeler.class);

  /**
   * getConfiguredObjectInfo : implements REST service for navigating configured data
   * Request Method   : GET
   *
   * @param request   : Input HttpServletRequest object
   * 
   * @param strRootId : Root object id 
   * 
   * @param strCfgCtxt : Boolean attribute to indicate configuration context options table  
   * 
   * @param strConfigurations : Boolean attribute to indicate configurations set 
   * 
   * @param strEnabledCriteria :  Boolean attribute to indicate criteria set 
   * 
   * @param strtrace : Boolean attribute to indicate trace list
   * 
   * @param strperf :  Boolean attribute to indicate performance data
   *
   * @return Response : Output Response strategy object
   */
  @GET
  @Path("/getConfiguredObjectInfo/{pid}")
  @Consumes({"application/json", "application/ds-json"})
  @Produces({"application/json", "application/ds-json"})
  public Response getConfiguredObjectInfo(@Context HttpServletRequest request, 
		                           @DefaultValue("") @PathParam("pid") String strRootId,
		                           @DefaultValue("0") @QueryParam("cfgCtxt") String strCfgCtxt,
		                           @DefaultValue("0") @QueryParam("configurations") String strConfigurations,
		                           @DefaultValue("0") @QueryParam("enabledCriteria") String strEnabledCriteria,
		                                      @DefaultValue("0") @QueryParam("traces") String strtrace, 
		                                      @DefaultValue("0") @QueryParam("perfo") String strperf) throws Exception
  {
	_log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo entry");
    _log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo Input Args : root Id : " + strRootId + "| strCfgCtxt : " + strCfgCtxt + "| Trace : " + strtrace + "| Performance : " + strperf + "|");
    _log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo Input Args : strConfigurations : " + strConfigurations + "| strEnabledCriteria : " + strEnabledCriteria + "|");

    matrix.db.Context context = null;
    JSONObject jsoninput = new JSONObject();
    JSONObject outputJSON = new JSONObject();
    
    
    
    // get logged in user context
    try
    {
      context = getAuthenticatedContext(request, true);
    }
    catch (Exception e)
    {
    	_log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo connection exception exit");
      // A failure to get the context returns status 500 with error code 1 before any query flag is
      // read.
      outputJSON = JSonUtilities.createErrorJson(1, "Cannot connect : " + e.getMessage());
      return 
      Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJSON.toString()).build();

     
    }
    
    boolean enabletrace = false;
    boolean enableperf = false;
    // A flag is on only for the exact string "1"; the default "0" or any other text leaves it off.
    if ("1".equals(strtrace))
    {
      enabletrace = true;
    }
    if ("1".equals(strperf))
    {
      enableperf = true;
    }
	  
    boolean bCfgCtxt = false;
	boolean bConfigurations = false;
	boolean bEnabledCriteria = false;
	    
	// Each facet is requested only when its parameter is exactly "1", so
	// ?cfgCtxt=1&configurations=0 asks for the context table but not for configurations or
	// criteria.
	if ("1".equals(strCfgCtxt))
	{
		bCfgCtxt = true;
	}
	    
	if ("1".equals(strConfigurations))
	{
		bConfigurations = true;
	}
    
	if ("1".equals(strEnabledCriteria))
	{
		bEnabledCriteria = true;
	}


    // Timing starts after authentication and flag parsing, so Duration covers only building the
    // facets and the detail lookup.
    long starttime = System.currentTimeMillis();
    long endtime = 0;
    long durationMilliSec = 0;
    String sIndate = ""; 
    if (enableperf)
    {
      // A formatter is made per request because SimpleDateFormat must not be shared between
      // concurrent calls.
      sIndate = new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date());
    }

    
    
    JSONObject jsonresultfinal = new JSONObject();
    
    String strOutput = "";
    try
    {
      JSonUtilities util= new JSonUtilities();
      // The id defaults to an empty string and is passed on unchecked. The three booleans go in
      // the order cfgCtxt, configurations, enabledCriteria, so this call must change along with
      // the constructor's parameter order.
      JSonUtilities.ConfiguredObjectRequiredFacets cfInArgs =
                                     util.new ConfiguredObjectRequiredFacets(strRootId, bCfgCtxt, bConfigurations, bEnabledCriteria);
      	                                 

      // retrieve configured object details
      outputJSON =
              JSonUtilities.getConfiguredObjectDetailsToJSON(context, 
                                                      cfInArgs,
                                                      enabletrace, enableperf);
     
      //  retrieve final time and duration of execution
      endtime = System.currentTimeMillis();
      // For example, start 5000 and end 5420 give a Duration of "420 milliseconds".
      durationMilliSec = endtime - starttime;

      _log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo execution time : " + durationMilliSec + " ms");
      
      if (enableperf)
      {
        jsonresultfinal.put("InDateTime", sIndate);
        jsonresultfinal.put("Duration", durationMilliSec + " milliseconds");
        // Performance holds both the formatted start time and the duration, and is added only when
        // perf is on.
        outputJSON.put("Performance", jsonresultfinal);

      }
      
      if (enabletrace)
      {
        // Trace mode only adds a Traces key holding an empty string.
        outputJSON.put("Traces","");      	
      }
      
      strOutput = outputJSON.toString();
      
    }
    catch (Exception e)
    {
        //  retrieve final time and duration of execution
        endtime = System.currentTimeMillis();
        durationMilliSec = endtime - starttime;
        _log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo execution time : " + durationMilliSec + " ms");

      // Any exception from facet construction or the lookup lands here and reuses error code 1, so
      // only the message prefix separates it from a connection failure.
      outputJSON = JSonUtilities.createErrorJson(1, "Unknown Error occured : " + e.getMessage());
      _log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo exception exit");
      return 
      Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJSON.toString()).build();
    }

    _log.trace("ConfigNavigationWebServices.getConfiguredObjectInfo normal exit");
    // strOutput is set only at the end of the try, so the empty initial value never reaches this
    // success response.
    return Response.status(Response.Status.OK).entity(strOutput).build();
    
  }
}
