/*
 * Serves JAX-RS endpoints under /settingsServices that read and write configuration settings, set
 * or read the configured-expression XSLT, and switch forced tracing on or off. Each endpoint gets
 * an authenticated matrix context through getContext, which forces the application to "VPLM", and
 * uses a ConfigWebServicesHelper created for that call. The four data endpoints start a
 * transaction, parse the request body into an argument object and let JSonUtilities build the JSON
 * reply. On success the JSON string is returned with status 200; on any exception an error JSON
 * with code "1" is returned with status 500 after abortContext. Each endpoint calls
 * shutDownContext on its context in a finally block.
 */
package com.lanvebex.plm.config.webservices.settings_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.settings_services.args.ConfiguredExpressionXSLTArgs;
import com.lanvebex.plm.config.webservices.settings_services.args.GetConfigurationSettingsReqFacets;
import com.lanvebex.plm.config.webservices.settings_services.args.SetConfigurationSettingsFacets;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

@Path("/settingsServices")
public class ConfigSettingsWebServices extends RestService {

    /**
     * Shared key for every ConfigTrace call in this class, so all endpoints log under the same
     * trace channel.
     */
    private final static String strTraceKey = "ConfigWebServicesModeler" ;
	
    
    /**
     * Reads configuration settings selected by the JSON body. A transaction is started here but no
     * commitTransaction call is made before the context is shut down.
     */
    @Path("/getConfigurationSettings")
    @POST
    @Consumes({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    public Response getConfigurationSettings(@Context HttpServletRequest httpServletRequest , String jsonInAsString ) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getConfigurationSettings");
        ConfigTrace.Trace(strTraceKey, "Input Args : Input Json : " + jsonInAsString);
        // Used only on the failure path in this method; the success path logs no execution time.
        long start = System.currentTimeMillis();
        // Stays null if getContext throws, and that null is what abortContext and shutDownContext
        // then receive.
        matrix.db.Context context = null;
        
    	String strOutputJson = null;
        JsonObject jsonErrorObject = null ;
    	ConfigWebServicesHelper helper = new ConfigWebServicesHelper() ;
    	
        try{
        	//get context
        	context = getContext(httpServletRequest, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            
            // Start transaction
            helper.startTransaction(context);
            
            // Parsing happens inside the try, so malformed input becomes a 500 error JSON rather
            // than an exception escaping the endpoint.
            GetConfigurationSettingsReqFacets configurationSettingsReqFacets = new GetConfigurationSettingsReqFacets(jsonInAsString);

            // The builder is built right away; strOutputJson is kept outside the try so it can be
            // returned after finally has shut the context down.
            JsonObject jsonoutObj = JSonUtilities.getConfigurationSettingsAsJsonBuilder(context, configurationSettingsReqFacets).build();
            strOutputJson = jsonoutObj.toString() ;
            ConfigTrace.Trace(strTraceKey, "OutputJson : "+strOutputJson) ;
            
        }
        catch(Exception e){
        	// If the exception has no message, string concatenation yields "Unknown Error occured
        	// : null".
        	jsonErrorObject = helper.createErrorJson("1", "Unknown Error occured : " + e.getMessage()) ;
        	helper.abortContext(context);
        	long totaltime = System.currentTimeMillis() - start;
        	ConfigTrace.Trace(strTraceKey, "Service execution time : " + totaltime + "milliseconds");
        	ConfigTrace.TraceOut(strTraceKey);
            // Returning from the catch still runs the finally block, so the context is shut down
            // after the error response is built but before it is sent.
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonErrorObject.toString()).build();
        }finally{
        	ConfigTrace.Trace(strTraceKey, "shutdown context");
            helper.shutDownContext(context);
        }
        
        // Reached only when the try block completed without an exception, since the catch returns.
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        ConfigTrace.TraceOut(strTraceKey);
        return Response.status(Response.Status.OK).entity(strOutputJson).build();
    }
    
    /**
     * this method is used to get context
     *
     * @param httpServletRequest HttpServletRequest
     * @param setApplicationFlag flag passed on to getAuthenticatedContext
     * @return Context
     * @throws Exception
     */
    private matrix.db.Context getContext(HttpServletRequest httpServletRequest, boolean setApplicationFlag) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getContext");

        matrix.db.Context context = null;
        try {

            // The flag given by every caller in this class is true.
            context = this.getAuthenticatedContext(httpServletRequest, setApplicationFlag);
            if (null != context) {

                // Any other application value, including null, is overwritten with "VPLM"; a null
                // context is returned as is without a check.
                if (!"VPLM".equals(context.getApplication())) {
                	ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
                    context.setApplication("VPLM");
                }
            }
        } catch (Exception err) {
        	ConfigTrace.Trace(strTraceKey, "ERROR : " + err.getMessage());
        	ConfigTrace.Trace(strTraceKey, err);
            // Rethrown after logging so the calling endpoint's catch turns it into a 500 error
            // response.
            throw err;
        }

        // On the exception path TraceOut is skipped here, leaving the trace nesting to the caller.
        ConfigTrace.TraceOut(strTraceKey);
        return context;
    }
    
    /**
     * Stores the configured-expression XSLT described by the JSON body and returns the JSON reply
     * from JSonUtilities, all inside one transaction.
     */
    @Path("/setConfiguredExpressionXSLT")
    @POST
    @Consumes({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    public Response setConfiguredExpressionXSLT(@Context HttpServletRequest httpServletRequest , String jsonInAsString ) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "setConfiguredExpressionXSLT");
        ConfigTrace.Trace(strTraceKey, "Input Args : Input Json : " + jsonInAsString);

        long start = System.currentTimeMillis();
        matrix.db.Context context=null;
        
        JsonObject jsonObject = null ;
    	ConfigWebServicesHelper helper = new ConfigWebServicesHelper() ;
    	
    	String strOutputJson = null;
        try{        	
        	context = getContext(httpServletRequest,true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            
            helper.startTransaction(context) ;
           
            // The body is parsed after the transaction has started, so a parse failure leads to
            // abortContext on an open transaction.
            ConfiguredExpressionXSLTArgs configuredExpressionXSLTArgs = new ConfiguredExpressionXSLTArgs(jsonInAsString);
            JsonObjectBuilder jsonObjBuilder = JSonUtilities.setConfiguredExpressionXSLTAsJsonBuilder(context,configuredExpressionXSLTArgs);
                      
            // Commit happens before the reply is built; if the commit throws, the catch aborts and
            // answers 500, so a 200 is only sent after a successful commit.
            helper.commitTransaction(context);
            
            JsonObject jsonoutObj = jsonObjBuilder.build();
            strOutputJson = jsonoutObj.toString() ;
            ConfigTrace.Trace(strTraceKey, "OutputJson : "+strOutputJson) ;
        }
        catch(Exception e){
        	ConfigTrace.Trace(strTraceKey, "Service execution failed ...!");
        	jsonObject = helper.createErrorJson("1", "Error occured : " + e.getMessage());
        	helper.abortContext(context);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonObject.toString()).build();
        }
        finally{
        	// Unlike getConfigurationSettings, the execution time and TraceOut are logged here on
        	// both success and failure, because they sit in finally.
        	long end = System.currentTimeMillis();
        	long totaltime = end - start;
        	ConfigTrace.Trace(strTraceKey, "Service execution time : " + totaltime + "milliseconds");
        	helper.shutDownContext(context);
        	ConfigTrace.TraceOut(strTraceKey);
        }
        
        return Response.status(Response.Status.OK).entity(strOutputJson).build();
    }

    
    /**
     * GET endpoint with no request body that returns the default configured-expression XSLT.
     */
    @Path("/getConfiguredExpressionXSLTDefault")
    @GET
    @Consumes({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    public Response getConfiguredExpressionXSLTDefault(@Context HttpServletRequest httpServletRequest ) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLTDefault");

        // No input exists for this endpoint, so the trace label is logged with nothing after it.
        ConfigTrace.Trace(strTraceKey, "Input Args : Input Json : ");
        long start = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObject jsonObject = null ;
    	ConfigWebServicesHelper helper = new ConfigWebServicesHelper() ;
    	String strOutputJson = null;
        try{
        	context = getContext(httpServletRequest,true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            
            helper.startTransaction(context) ;
                      
            // The builder is obtained inside the transaction but only built after the commit
            // below.
            JsonObjectBuilder jsonObjBuilder = JSonUtilities.getConfiguredExpressionXSLTDefaultAsJSONBuilder(context);
            
            helper.commitTransaction(context);
            
           
            JsonObject jsonoutObj = jsonObjBuilder.build();
            strOutputJson = jsonoutObj.toString() ;
            ConfigTrace.Trace(strTraceKey, "OutputJson : "+strOutputJson) ;
            
        }
        catch(Exception e){
        	ConfigTrace.Trace(strTraceKey, "Service execution failed ...!");
        	jsonObject = helper.createErrorJson("1", "Error occured : " + e.getMessage());
        	helper.abortContext(context);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonObject.toString()).build();
        }
        finally{
        	long end = System.currentTimeMillis();
        	long totaltime = end - start;
        	ConfigTrace.Trace(strTraceKey, "Service execution time : " + totaltime + "milliseconds");
        	helper.shutDownContext(context);
        	ConfigTrace.TraceOut(strTraceKey);
        }
        
        return Response.status(Response.Status.OK).entity(strOutputJson).build();
    }
    
    
    
    /**
     * Writes configuration settings from the JSON body and returns the JSON reply produced by
     * JSonUtilities.
     */
    @Path("/setConfigurationSettings")
    @POST
    @Consumes({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    public Response setConfigurationSettings(@Context HttpServletRequest httpServletRequest, String jsonInAsString) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "setConfigurationSettings");
		
		matrix.db.Context context = null;

    	ConfigWebServicesHelper helper = new ConfigWebServicesHelper();

        try {
			ConfigTrace.Trace(strTraceKey, "Input Json Object - " + jsonInAsString);
			
            context = getContext(httpServletRequest,true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            
			helper.startTransaction(context) ;
			
			// Parsed after startTransaction, so invalid input still passes through abortContext in
			// the catch.
			SetConfigurationSettingsFacets configurationSettingsReqFacets = new SetConfigurationSettingsFacets(jsonInAsString);
			JsonObject jsonoutObj = JSonUtilities.setConfigurationSettingsAsJSON(context,configurationSettingsReqFacets);
			
			// The commit must succeed before the 200 response is created; a failing commit falls
			// into the catch and yields a 500.
			helper.commitTransaction(context);
			
            String strOutputJson = jsonoutObj.toString() ;
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strOutputJson);
            // Returning from inside try still runs finally, which shuts the context down and logs
            // TraceOut.
            return Response.status(Response.Status.OK).entity(strOutputJson).build();
		} catch (Exception e) {
			// The full exception is traced first, then only its message is put into the error
			// JSON, without any prefix.
			ConfigTrace.Trace(strTraceKey, e);
			String errMessage = e.getMessage();
			ConfigTrace.Trace(strTraceKey, "Execution failed - " + errMessage);
        	JsonObject outObject = helper.createErrorJson("1", errMessage) ;
        	helper.abortContext(context);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(outObject.toString()).build();
		} finally {
            helper.shutDownContext(context);
	    	ConfigTrace.TraceOut(strTraceKey);
		}
    }

    /**
     * Turns on forced tracing through a static ConfigTrace call; the context is obtained only to
     * authenticate the caller and log its details, and no transaction is started.
     */
    @Path("/activateTraces")
    @GET
    @Consumes({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    public Response activateTraces(@Context HttpServletRequest httpServletRequest ) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "activateTraces");

        matrix.db.Context context = null;
    	ConfigWebServicesHelper helper = new ConfigWebServicesHelper() ;
        try{
        	context = getContext(httpServletRequest,true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            
            // Static call that takes no context, so its effect is not bound to this request's
            // context.
            ConfigTrace.forceTrace();
            // The reply is built here from fixed status and message fields rather than by
            // JSonUtilities.
            JsonObjectBuilder jsonoutObj = Json.createObjectBuilder();
            jsonoutObj.add("status","Success");
            jsonoutObj.add("message","Traces activated successfully.");
            String strOutputJson = jsonoutObj.build().toString() ;
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strOutputJson);
            return Response.status(Response.Status.OK).entity(strOutputJson).build();
            
        }
        catch(Exception e){
           	// Errors here come only from getContext or tracing, since nothing else in the try is
           	// expected to throw.
           	JsonObject outObject = helper.createErrorJson("1", e.getMessage()) ;
           	helper.abortContext(context);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(outObject.toString()).build();
        }
        finally{
            helper.shutDownContext(context);
        	ConfigTrace.TraceOut(strTraceKey);
        }
	}

    /**
     * Counterpart of activateTraces: resets forced tracing and answers with a fixed success JSON.
     */
    @Path("/deactivateTraces")
    @GET
    @Consumes({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,
    	"application/ds-json"})
    public Response deactivateTraces(@Context HttpServletRequest httpServletRequest ) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "deactivateTraces");

        matrix.db.Context context = null;
    	ConfigWebServicesHelper helper = new ConfigWebServicesHelper() ;
        try{
        	context = getContext(httpServletRequest,true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            
            // Undoes what forceTrace set in activateTraces.
            ConfigTrace.resetForceTrace();
            JsonObjectBuilder jsonoutObj = Json.createObjectBuilder();
            jsonoutObj.add("status","Success");
            jsonoutObj.add("message","Traces deactivated successfully.");
            String strOutputJson = jsonoutObj.build().toString() ;
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strOutputJson);
            return Response.status(Response.Status.OK).entity(strOutputJson).build();
         	
        }
        catch(Exception e){
           	// Same error handling as activateTraces: code "1" with the raw exception message and
           	// status 500.
           	JsonObject outObject = helper.createErrorJson("1", e.getMessage()) ;
           	helper.abortContext(context);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(outObject.toString()).build();
        }
        finally{
            helper.shutDownContext(context);
        	ConfigTrace.TraceOut(strTraceKey);
        }
	}

}
