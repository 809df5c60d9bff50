/*
 * Serves one POST endpoint that runs the change-action impact checker over a list of pids and
 * returns that tool's JSON report. The request yields a database context through the inherited
 * getContext. The body is parsed into a ChangeActionImpactsArgs, and the tool named
 * "ConfigCheckerCAImpact" is fetched from ConfigCheckerToolsFactory. The tool is given its ids
 * through setInputData before execute, and createJsonReports is called only after execute. Any
 * exception becomes a response through the inherited handleException, and the context is closed on
 * both the success and the failure path.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.change;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.change.args.ChangeActionImpactsArgs;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

public class ConfigCheckerChangeActionWS extends ConfigCheckerAbstractRestService {

    /**
     * Trace category string, the same one the configuration service uses, so both services trace
     * under one name.
     */
    private static final String LOGGER = "ConfigCheckerTools";

    @Path("/change-action-impacts-by-ids") 
    @POST
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response configChangeActionImpactsByPIDs(@Context HttpServletRequest inRequest, String inJsonInput) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "configCheckerModelsByPIDs");
        ConfigTrace.Trace(LOGGER, "Input: " + inJsonInput);

        // Declared outside the try so the catch and finally blocks can reach it; it stays null if
        // getContext throws, which is why the close below is guarded.
        matrix.db.Context aContext = null;
        try {
            aContext = getContext(inRequest);

            JsonReader aJsonReader = Json.createReader(new StringReader(inJsonInput));
            JsonObject aJsonObject = aJsonReader.readObject();
            aJsonReader.close();

            // Errors from reading the body or from the builder's required-key checks fall through
            // to the catch block.
            ChangeActionImpactsArgs aArgs = new ChangeActionImpactsArgs.Builder()
                    .fromJsonObject(aJsonObject).build();

            /** 0 - Get the Tool */
            IConfigCheckerTool aTool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerCAImpact");

            /** 1 - Retrieve input data */
            aTool.setInputData(aContext, aArgs.getPids(), null);

            /** 2 - Execute the tool */
            if (!aContext.isTransactionActive()) {
                // A transaction that is already open is reused; one is started only when none is
                // active, so execute runs inside a transaction either way.
                ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
                aContext.start(true);
            }
            ConfigTrace.Trace(LOGGER, "Execute the tool");
            // No commit follows here, whatever the mode, unlike the configuration endpoints.
            aTool.execute(aContext, aArgs.getOperationMode());

            /**3 -  create output json infos */
            String aJsonOutput = aTool.createJsonReports().toString();
            ConfigTrace.Trace(LOGGER, "Output: " + aJsonOutput);

            return Response.status(Response.Status.OK).entity(aJsonOutput).build();
        } catch (Exception anException) {
            // aContext is still null here when getContext itself failed.
            return handleException(aContext, anException);
        } finally {
            if (aContext != null) {
                aContext.close();
            }
            ConfigTrace.TraceOut(LOGGER);
        }
    }
}
