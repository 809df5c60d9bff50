/*
 * Serves three POST endpoints that each run one configuration checker tool over a list of pids and
 * return the tool's JSON report. Reset uses "ConfigurationResetter", revision uses
 * "ConfigCheckerConfigurationRevision" and reserved status uses "ConfigCheckerReservedStatus".
 * Each endpoint takes a database context from the inherited getContext and parses the body into
 * ConfigurationArgs. It then fetches the tool from ConfigCheckerToolsFactory, calls setInputData,
 * makes sure a transaction is open, executes, commits only in CFG_REPAIR_MODE and builds the
 * report. Exceptions go to the inherited handleException, and the context is closed in finally.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.configuration;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.configuration.args.ConfigurationArgs;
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

public class ConfigCheckerConfigurationWS extends ConfigCheckerAbstractRestService {

    /**
     * Trace category string, the same one used by the change-action service.
     */
    private static final String LOGGER = "ConfigCheckerTools";

    @Path("/reset-by-ids")
    @POST
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response configCheckerResetterByPIDs(@Context HttpServletRequest inRequest, String inJsonInput) throws Exception {
        // Opens a trace scope that TraceOut in the finally block closes, so the scope is balanced
        // on every exit, normal or failed.
        ConfigTrace.TraceIn(LOGGER, "configCheckerResetterByPIDs");
        ConfigTrace.Trace(LOGGER, "Input: " + inJsonInput);

        // Kept outside the try so catch and finally can reach it; it stays null if getContext
        // throws, hence the guard before close.
        matrix.db.Context aContext = null;
        try {
            aContext = getContext(inRequest);

            JsonReader aJsonReader = Json.createReader(new StringReader(inJsonInput));
            JsonObject aJsonObject = aJsonReader.readObject();
            aJsonReader.close();

            // Errors from reading the body or from building the arguments fall through to the
            // catch block.
            ConfigurationArgs aArgs = new ConfigurationArgs.Builder().fromJsonObject(aJsonObject).build();

            /** 0 - Get the Tool */
            IConfigCheckerTool aTool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigurationResetter");

            /** 1 - Retrieve input data */
            aTool.setInputData(aContext, aArgs.getPids(), null);

            /** 2 - Execute the tool */
            IConfigCheckerTool.CfgToolMode aOperationMode = aArgs.getOperationMode();
            // A transaction that is already open is reused; one is started only when none is
            // active, so execute runs inside a transaction either way.
            if (!aContext.isTransactionActive()) {
                ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
                aContext.start(true);
            }
            ConfigTrace.Trace(LOGGER, "Execute the tool");
            // Runs in the requested mode; the same mode value is tested again below to decide
            // whether to commit.
            aTool.execute(aContext, aOperationMode);

            // Changes are committed only for CFG_REPAIR_MODE, and only if a transaction is still
            // open after execute; any other mode gets no commit from this method.
            if (aOperationMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && aContext.isTransactionActive()) {
                ConfigTrace.Trace(LOGGER, "Committing the context");
                aContext.commit();
            }

            /**3 -  create output json infos */
            String aJsonOutput = aTool.createJsonReports().toString();
            // The report is built after the commit, so a failing commit yields the error response
            // instead of a report.
            ConfigTrace.Trace(LOGGER, "Output: " + aJsonOutput);

            return Response.status(Response.Status.OK).entity(aJsonOutput).build();
        } catch (Exception anException) {
            // Traces the message before handing off; aContext may be null here if getContext
            // failed.
            ConfigTrace.Trace(LOGGER, "Error: " + anException.getMessage());
            return handleException(aContext, anException);
        } finally {
            // Runs on both the success and the failure path, after any commit.
            if (aContext != null) {
                aContext.close();
            }
            ConfigTrace.TraceOut(LOGGER);
        }
    }
    /**
     * Same sequence as the reset endpoint, using the revision tool.
     */
    @Path("/revision-by-ids") 
    @POST
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response configCheckerRevisionByPIDs(@Context HttpServletRequest inRequest, String inJsonInput) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "configCheckerRevisionByPIDs");
        ConfigTrace.Trace(LOGGER, "Input: " + inJsonInput);

        matrix.db.Context aContext = null;
        try {
            aContext = getContext(inRequest);

            JsonReader aJsonReader = Json.createReader(new StringReader(inJsonInput));
            JsonObject aJsonObject = aJsonReader.readObject();
            aJsonReader.close();

            // The same ConfigurationArgs builder as the reset endpoint, so the body needs the same
            // keys.
            ConfigurationArgs aArgs = new ConfigurationArgs.Builder().fromJsonObject(aJsonObject).build();

            /** 0 - Get the Tool */
            IConfigCheckerTool aTool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerConfigurationRevision");

            /** 1 - Retrieve input data */
            aTool.setInputData(aContext, aArgs.getPids(), null);

            /** 2 - Execute the tool */
            IConfigCheckerTool.CfgToolMode aOperationMode = aArgs.getOperationMode();
            // As in the reset endpoint, an open transaction is reused and a new one is started
            // only if none is active.
            if (!aContext.isTransactionActive()) {
                ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
                aContext.start(true);
            }
            ConfigTrace.Trace(LOGGER, "Execute the tool");
            aTool.execute(aContext, aOperationMode);

            // Commit is again limited to CFG_REPAIR_MODE with a transaction still active.
            if (aOperationMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && aContext.isTransactionActive()) {
                ConfigTrace.Trace(LOGGER, "Committing the context");
                aContext.commit();
            }

            /**3 -  create output json infos */
            String aJsonOutput = aTool.createJsonReports().toString();
            ConfigTrace.Trace(LOGGER, "Output: " + aJsonOutput);

            return Response.status(Response.Status.OK).entity(aJsonOutput).build();
        } catch (Exception anException) {
            // aContext may be null here if getContext failed.
            ConfigTrace.Trace(LOGGER, "Error: " + anException.getMessage());
            return handleException(aContext, anException);
        } finally {
            if (aContext != null) {
                aContext.close();
            }
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /**
     * Same sequence as the reset endpoint, using the reserved-status tool.
     */
    @Path("/reserved-status-by-ids")
    @POST
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response configCheckerReservedStatusByPIDs(@Context HttpServletRequest inRequest, String inJsonInput) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "configCheckerReservedStatusByPIDs");
        ConfigTrace.Trace(LOGGER, "Input: " + inJsonInput);

        // Null until getContext succeeds; the catch and finally blocks rely on that.
        matrix.db.Context aContext = null;

        try {
            aContext = getContext(inRequest);

            JsonReader aJsonReader = Json.createReader(new StringReader(inJsonInput));
            JsonObject aJsonObject = aJsonReader.readObject();
            aJsonReader.close();

            ConfigurationArgs aArgs = new ConfigurationArgs.Builder().fromJsonObject(aJsonObject).build();

            /** 0 - Get the Tool */
            IConfigCheckerTool aTool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerReservedStatus");

            /** 1 - Retrieve input data */
            aTool.setInputData(aContext, aArgs.getPids(), null);

            /** 2 - Execute the tool */
            IConfigCheckerTool.CfgToolMode aOperationMode = aArgs.getOperationMode();
            // An open transaction is reused; a new one is started only if none is active.
            if (!aContext.isTransactionActive()) {
                ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
                aContext.start(true);
            }
            ConfigTrace.Trace(LOGGER, "Execute the tool");
            aTool.execute(aContext, aOperationMode);

            // Only CFG_REPAIR_MODE with an active transaction leads to a commit.
            if (aOperationMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && aContext.isTransactionActive()) {
                ConfigTrace.Trace(LOGGER, "Committing the context");
                aContext.commit();
            }

            /**3 -  create output json infos */
            String aJsonOutput = aTool.createJsonReports().toString();
            ConfigTrace.Trace(LOGGER, "Output: " + aJsonOutput);

            return Response.status(Response.Status.OK).entity(aJsonOutput).build();
        } catch (Exception anException) {
            // No error trace is written before handleException here, unlike the other two
            // endpoints.
            return handleException(aContext, anException);
        } finally {
            // The guard skips close when getContext failed and aContext is still null.
            if (aContext != null) {
                aContext.close();
            }
            ConfigTrace.TraceOut(LOGGER);
        }
    }
}
