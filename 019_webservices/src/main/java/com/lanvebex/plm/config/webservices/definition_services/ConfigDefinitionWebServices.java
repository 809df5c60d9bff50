/*
 * Exposes a POST REST endpoint that reports, for a list of types in the request JSON, whether each
 * type is configurable and filterable. It gets an authenticated context through getContext, which
 * forces the context's application to VPLM, and then opens a transaction. It hands parsing to
 * CheckPropertiesReqFacets and evaluation to JSonUtilities, and can append performance and trace
 * entries. Any failure becomes a 500 response carrying an error JSON, and the finally block shuts
 * the context down on every path.
 */
package com.lanvebex.plm.config.webservices.definition_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.definition_services.args.CheckPropertiesReqFacets;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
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

@Path("/definitionServices")
public class ConfigDefinitionWebServices extends RestService {
	private static final String strTraceKey = "ConfigWebServicesModeler";

    @Path("/checkProperties")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response checkProperties(@Context HttpServletRequest contextProxy, String inputJson, @DefaultValue("0") @QueryParam("traces") String traces, @DefaultValue("0") @QueryParam("perfo") String performance) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "checkProperties");
        ConfigTrace.Trace(strTraceKey, "Input JSON : " + inputJson);
        long execStartTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObject jsonStartEndTime = null;
        JsonObjectBuilder output = Json.createObjectBuilder();
        ConfigWebServicesHelper configHelper = new ConfigWebServicesHelper();
        JsonObjectBuilder definionservices;
        try {
            context = this.getContext(contextProxy, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String inputDateTime = "";
            if (performance.equals("1")) {
                inputDateTime = configHelper.getDateAndTime();
            }

            configHelper.startTransaction(context);
            // The request is parsed inside the constructor here, so a malformed body throws and
            // takes the catch path instead of producing a partial result.
            definionservices = JSonUtilities.checkPropertiesAsJsonBuilder(context, new CheckPropertiesReqFacets(inputJson));
            if (performance.equals("1")) {
                // Duration is measured from method entry, so it includes authentication and the
                // transaction start; it is a string such as "152  milliseconds".
                jsonStartEndTime = Json.createObjectBuilder().add("inDateTime", inputDateTime).add("duration", java.lang.System.currentTimeMillis() - execStartTime + "  milliseconds").build();
                definionservices.add("performance", jsonStartEndTime);
            }

            if (traces.equals("1")) {
                // Only an empty "traces" entry is added; no trace content is collected into the
                // response.
                definionservices.add("traces", "");
            }

            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (java.lang.System.currentTimeMillis() - execStartTime) + "milliseconds");
        } catch (Exception e) {
            // The catch returns early, but the finally block still runs afterwards, so the context
            // is first aborted and then shut down.
            JsonObject errorJson = configHelper.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
            configHelper.abortContext(context);
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (java.lang.System.currentTimeMillis() - execStartTime) + "milliseconds");
            ConfigTrace.TraceOut(strTraceKey);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Shutdown context");
            configHelper.shutDownContext(context);
        }
        // The response is built outside the try, after the finally block has already shut the
        // context down.
        String outputJson = definionservices.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + outputJson);
        ConfigTrace.TraceOut(strTraceKey);
        return Response.status(200).entity(outputJson).build();
    }

    private matrix.db.Context getContext(HttpServletRequest contextProxy, boolean useCache) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getContext");
        matrix.db.Context context = null;

        try {
            context = this.getAuthenticatedContext(contextProxy, useCache);
            // A null context is returned unchanged; any non-null context whose application is not
            // VPLM is switched to VPLM before use.
            if (context != null && !"VPLM".equals(context.getApplication())) {
                ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
                context.setApplication("VPLM");
            }
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        }

        ConfigTrace.TraceOut(strTraceKey);
        return context;
    }
}
