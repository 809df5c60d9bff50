/*
 * Exposes two POST endpoints that check variant values and return a JSON report. One checks a
 * caller-supplied list of ids, and the other checks every variant value page by page. Each
 * endpoint gets a database context from the request and parses the body into a JSON object. A
 * builder turns that object into an args object. The by-ids endpoint then drives a checker tool
 * through set input, execute and create report, while the all-values endpoint hands off to
 * VariantValuesAllOutBuilder. Any exception becomes the response through handleException, and the
 * finally block closes the context and traces the exit.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.variant;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.variant.args.VariantValuesAllArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.variant.args.VariantValuesByPIDsArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.variant.output.VariantValuesAllOutBuilder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

public class ConfigCheckerVariantValuesWS extends ConfigCheckerAbstractRestService {

    /** The Constant LOGGER. */
    private static final String LOGGER = "ConfigCheckerTools";

    /**
     * Takes a JSON body holding the ids, the operation mode and the display-corruptions flag, and
     * returns the report the checker tool builds from it.
     */
    @Path("/variant-values-by-ids")
    @POST
    @Consumes({"application/json","application/ds-json"})
    @Produces({"application/json","application/ds-json"})
    public Response configCheckerVariantValuesByPIDs(@Context HttpServletRequest request, String inputParam) throws Exception {
        
        ConfigTrace.TraceIn(LOGGER, "configCheckerVariantValuesByPIDs");
        ConfigTrace.Trace(LOGGER, "Input: "+inputParam);
        
        // Starts as null so the finally block and handleException can tell whether getContext
        // succeeded; if it threw, handleException receives null.
        matrix.db.Context context = null;
        Response response;
        try {
            
            context = getContext(request);
            // readObject fails if the body is not a JSON object, and that failure goes through the
            // catch to handleException like any other error.
            JsonReader jsonReader = Json.createReader(new StringReader(inputParam));
            JsonObject inputParamObj = jsonReader.readObject();
            jsonReader.close();

            VariantValuesByPIDsArgs variantValuesByPIDs = new VariantValuesByPIDsArgs.Builder().fromJsonObject(
                    inputParamObj).build();
            
            // A tool instance is fetched from the factory by name on each request, so no tool
            // state is shared between calls.
            IConfigCheckerTool toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool(
                    "ConfigCheckerVariantValues");
            // The ids parsed from the body become the tool's input instances; the third argument
            // is passed as null.
            toolInstance.setInputDataWithInstances(context, variantValuesByPIDs.getPids() , null);
            // The tool is only switched to corruption-only output when the flag is true; a false
            // flag leaves the tool's own default in place.
            if(variantValuesByPIDs.getDisplayCorruptions()) {
                toolInstance.setDisplayOnlyCorruptions(true);
            }

            ConfigTrace.Trace(LOGGER, "Execute the tool");
            // The report is created only after execute has run with the requested mode, so it
            // reflects that run.
            toolInstance.execute(context , variantValuesByPIDs.getOperationMode());
            JsonObject JsonResponse = toolInstance.createJsonReports();
            String output = JsonResponse.toString();
            ConfigTrace.Trace(LOGGER, "Output: " + output);
            response = Response.status(Response.Status.OK).entity(output).build();
        } 
        catch (Exception e) {
            response = handleException(context, e);
        } 
        finally {
            // The context is closed on success and failure alike, so neither the tool nor the
            // report may keep using it after the method returns.
            if (context != null) {
                context.close();
            }
            ConfigTrace.TraceOut(LOGGER);
        }
        return response;
    }
    
    /**
     * When the page and limit query parameters are absent they arrive as the text "0", and the
     * args builder converts and validates them.
     */
    @Path("/variant-values-all")
    @POST
    @Consumes({"application/json","application/ds-json"})
    @Produces({"application/json","application/ds-json"})
    public Response configCheckerVariantValuesAll(@Context HttpServletRequest request  , String inputParam, 
            @QueryParam("page") @DefaultValue("0") String page , @QueryParam("limit") @DefaultValue("0") String limit) throws Exception  {
        
        ConfigTrace.TraceIn(LOGGER, "configCheckerVariantValuesByPIDs");
        ConfigTrace.Trace(LOGGER, "Input: "+inputParam);
        matrix.db.Context context = null;
        Response response;
        try {
            context = getContext(request);
            JsonReader jsonReader = Json.createReader(new StringReader(inputParam));
            JsonObject inputParamObj = jsonReader.readObject();
            jsonReader.close();
            
            VariantValuesAllArgs jsonInput = new VariantValuesAllArgs.Builder().fromJsonObjectAndQueryParams(inputParamObj , page , limit).build(); 
            JsonObject JsonResponse = VariantValuesAllOutBuilder.exportOutput(jsonInput , context);
            String output = JsonResponse.toString();
            ConfigTrace.Trace(LOGGER, "Output: " + output);
            response = Response.status(Response.Status.OK).entity(output).build();
        } 
        catch (Exception e) {
            response = handleException(context, e);
        } 
        finally {
            if (context != null) {
                context.close();
            }
            ConfigTrace.TraceOut(LOGGER);
        }
        return response;
    }
}
