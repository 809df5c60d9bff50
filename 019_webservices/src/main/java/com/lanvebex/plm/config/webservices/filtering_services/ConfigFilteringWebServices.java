/*
 * Exposes two POST endpoints under /filteringServices. Each takes a JSON request body, parses it
 * into an argument object and passes the work to JSonUtilities. On success it returns the
 * resulting JSON with status 200; on failure it returns an error JSON with status 500. Both
 * endpoints get a database context through getContext, which forces the application to VPLM, and
 * shut that context down in a finally block whether the call succeeded or failed.
 * createVolatileFilter also wraps its work in an explicit transaction and can add performance data
 * when asked through a query parameter.
 */
package com.lanvebex.plm.config.webservices.filtering_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.filtering_services.args.GetFilterDefinition;
import com.lanvebex.plm.config.webservices.filtering_services.args.VolatileFilterArgs;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("/filteringServices")
public class ConfigFilteringWebServices extends RestService {
    /**
     * Trace category for every trace line of this class; the argument and utility classes use the
     * same key value.
     */
    private static final String strTraceKey = "ConfigWebServicesModeler";
    /**
     * Factory created with no configuration; in this class it is used only to build the
     * performance sub-object.
     */
    private JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);

    /**
     * Validates the body as version 1.2 volatile filter arguments, compiles the filter and returns
     * its binary and expression. The query parameters traces and perfo act only when exactly "1";
     * any other value, including the default "0", leaves them off.
     */
    @POST
    @Path("/createVolatileFilter")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response createVolatileFilter(@Context HttpServletRequest request,
                    String jInputObj,
                    @DefaultValue("0") @QueryParam("traces") String tracesRequired,
                    @DefaultValue("0") @QueryParam("perfo") String performanceRequired) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "createVolatileFilter");
        ConfigTrace.Trace(strTraceKey, "Input Json : " + jInputObj + "| Trace : " + tracesRequired + "| Performance: " + performanceRequired + "|");
        // The start time is taken before the context is obtained, so both the performance duration
        // and the traced execution time include context setup and argument parsing.
        long lStartTime = System.currentTimeMillis();
        // Stays null if anything in the try block throws, but the catch then returns early, so the
        // build after the finally block only runs with a filled builder.
        JsonObjectBuilder rtrnJsonObj = null;
        matrix.db.Context con = null;
        String inTimeStamp = null;
        ConfigWebServicesHelper webServiceHelper = new ConfigWebServicesHelper();
        
        try {
            con = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, con);
            // The timestamp is captured before the transaction starts and only when perfo is "1";
            // otherwise inTimeStamp stays null and is never read.
            if (performanceRequired.equals("1")) inTimeStamp = webServiceHelper.getDateAndTime();
            // Argument parsing and filter compilation run inside a transaction started here and
            // committed below; if any step throws before the commit, the catch block calls
            // abortContext instead.
            webServiceHelper.startTransaction(con);
            VolatileFilterArgs filterArgs = new VolatileFilterArgs(jInputObj);
            rtrnJsonObj = JSonUtilities.getVolatileFilterAsJsonBuilder(con, filterArgs);
            
            
            webServiceHelper.commitTransaction(con);
            // Added after the commit, so the duration covers the whole transaction. For a 42 ms
            // run the field reads {"inDateTime": <timestamp>, "duration": "42  milliseconds"},
            // where the duration is a string with two spaces before the unit.
            if (performanceRequired.equals("1")) rtrnJsonObj.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", inTimeStamp).add("duration", (System.currentTimeMillis() - lStartTime) + "  milliseconds").build());
            if (tracesRequired.equals("1")) rtrnJsonObj.add("traces", "");
        } catch (Exception anyException) {
            // Any failure, including validation errors from VolatileFilterArgs, becomes error code
            // "1" with the message prefixed by "Unknown Error occured : " and is returned as a
            // 500. con is still null here if getContext itself failed.
            JsonObject errorJson = webServiceHelper.createErrorJson("1", "Unknown Error occured" + " : " + anyException.getMessage());
            webServiceHelper.abortContext(con);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorJson.toString()).build();
        } finally {
            // Runs after both the success path and the early error return, so the context is shut
            // down once per request either way.
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - lStartTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "shutdown context");
            webServiceHelper.shutDownContext(con);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // Built only here, after the finally block, so the performance field added inside the try
        // is part of the output.
        String strRtrnJson = rtrnJsonObj.build().toString();
        ConfigTrace.Trace(strTraceKey, "Output Json : " + strRtrnJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(Response.Status.OK).entity(strRtrnJson).build();
    }

     /**
     * This method is used to retrieve filter Definition.
     */
     @POST
     @Path("/getFilterDefinition")
     @Consumes({"application/json", "application/ds-json"})
     @Produces({"application/json", "application/ds-json"})
     public Response getFilterDefinition(@Context HttpServletRequest request, String jInputObj) throws Exception {
        // Unlike createVolatileFilter, this starts no explicit transaction and has no performance
        // or trace options. GetFilterDefinition validates the body as version 1.0, and
        // JSonUtilities builds the output.
        ConfigTrace.TraceIn(strTraceKey, "getFilterDefinition");
        ConfigTrace.Trace(strTraceKey, "Input Json Object - " + jInputObj);

        matrix.db.Context context = null;
        String errorJson = null;
        ConfigWebServicesHelper webServiceHelper = new ConfigWebServicesHelper();        
        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            GetFilterDefinition filterDefinition = new GetFilterDefinition(jInputObj);
            JsonObjectBuilder rtrnJsonObj = JSonUtilities.getFilterDefinitionAsJsonBuilder(context, filterDefinition);
            
            String strRtrnJson = rtrnJsonObj.build().toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strRtrnJson);
            return Response.status(Response.Status.OK).entity(strRtrnJson).build();
        } catch (Exception anyException) {
            // The raw exception message is used with no prefix. The error JSON is traced before
            // the context is aborted and the 500 is returned.
            errorJson = webServiceHelper.createErrorJson("1", anyException.getMessage()).toString();
            ConfigTrace.Trace(strTraceKey, "Error Json - " + errorJson);
            webServiceHelper.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorJson).build();
        } finally {
            // Runs after either return statement, so the context is shut down on success and on
            // failure.
            webServiceHelper.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }
     /**
     * This Method Is Used To Create And Return Context.
     */
    private matrix.db.Context getContext(HttpServletRequest request, boolean autoCommit) throws Exception {
        // Delegates authentication to getAuthenticatedContext with the given autoCommit flag, then
        // sets the context's application to "VPLM" whenever it holds any other value.
        ConfigTrace.TraceIn(strTraceKey, "getContext");
        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, autoCommit);

            // A null context is returned unchanged, so a caller can receive null without any
            // exception being thrown here.
            if (context != null && (!"VPLM".equals(context.getApplication())))
            {
                ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
                context.setApplication("VPLM");
            }
        } catch (Exception anyException) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + anyException.getMessage());
            ConfigTrace.Trace(strTraceKey, anyException);
            // Rethrows the same exception after tracing it, so the endpoint's catch block builds
            // the error response.
            throw anyException;
        }
        ConfigTrace.TraceOut(strTraceKey);
        return context;
    }
}
