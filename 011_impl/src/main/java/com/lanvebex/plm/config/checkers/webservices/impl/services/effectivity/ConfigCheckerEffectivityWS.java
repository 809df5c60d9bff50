/*
 * Exposes two POST endpoints that run an effectivity checker tool over a list of PIDs and return
 * its JSON report. Each request obtains a database context from the HTTP request and parses the
 * body into an args object. It picks the tool by name from ConfigCheckerToolsFactory, gives it the
 * PIDs, opens a transaction if none is active, runs it in the requested mode and writes
 * createJsonReports() into a 200 response. Any exception is turned into a response by
 * handleException, and the context is closed in finally whatever the outcome. Unlike the instances
 * service, neither endpoint commits.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.effectivity;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.effectivity.args.EffectivitiesArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.effectivity.args.EffectivityAnalysisArgs;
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
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

public class ConfigCheckerEffectivityWS extends ConfigCheckerAbstractRestService {

	private static final String LOGGER = "ConfigCheckerTools";
	
	@Path("/effectivities-by-ids")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response configCheckerEffectivitiesByPIDs(@Context HttpServletRequest request, String body) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "configCheckerEffectivitiesByPIDs");
		ConfigTrace.Trace(LOGGER, "Input: " + body);
		Response ret;
		// Stays null until getContext succeeds, so handleException and the finally block can tell
		// whether a context was ever obtained.
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			JsonReader jsonReader = Json.createReader(new StringReader(body));
			JsonObject jsonObject = jsonReader.readObject();
			// The reader is closed once the single top-level object is read; a body that is not a
			// JSON object fails in readObject and goes to the catch.
			jsonReader.close();
			EffectivitiesArgs args = new EffectivitiesArgs.Builder().fromJsonObject(jsonObject).build();
			// The tool is looked up by this name; the PIDs are passed together with a null third
			// argument and the expand flag from the body.
			IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerEffectivity");
			tool.setInputData(context, args.getPids(), null, args.getSingleLevelExpand());
			// Reuses a transaction already open on the context and starts one only when none is
			// active, so the tool always runs inside a transaction.
			if(!context.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
				context.start(true);
			}
			ConfigTrace.Trace(LOGGER, "Execute the tool");
			tool.execute(context, args.getOperationMode());
			JsonObject result = tool.createJsonReports();
			String outputStr = result.toString();
			ConfigTrace.Trace(LOGGER, "Output: " + outputStr);
			ret = Response.status(Response.Status.OK).entity(outputStr).build();
		} catch (Exception e) {
			// context may still be null here if getContext itself threw.
			ret = handleException(context, e);
		} finally {
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut(LOGGER);
		}
		return ret;
	}
	
	@Path("/effectivity-analysis-by-ids")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response configCheckerEffectivityAnalysisByPIDs(@Context HttpServletRequest request, String body) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "configCheckerEffectivitiesByPIDs");
		ConfigTrace.Trace(LOGGER, "Input: " + body);
		Response ret;
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			JsonReader jsonReader = Json.createReader(new StringReader(body));
			JsonObject jsonObject = jsonReader.readObject();
			jsonReader.close();
			EffectivityAnalysisArgs args = new EffectivityAnalysisArgs.Builder().fromJsonObject(jsonObject).build();
			IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigEffectivityAnalysisChecker");
			// Uses the three-argument setInputData, because the analysis args carry no
			// single-level expand flag.
			tool.setInputData(context, args.getPids(), null);
			if(!context.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
				context.start(true);
			}
			ConfigTrace.Trace(LOGGER, "Execute the tool");
			tool.execute(context, args.getOperationMode());
			JsonObject result = tool.createJsonReports();
			String outputStr = result.toString();
			ConfigTrace.Trace(LOGGER, "Output: " + outputStr);
			ret = Response.status(Response.Status.OK).entity(outputStr).build();
		} catch (Exception e) {
			ret = handleException(context, e);
		} finally {
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut(LOGGER);
		}
		return ret;
	}
}
