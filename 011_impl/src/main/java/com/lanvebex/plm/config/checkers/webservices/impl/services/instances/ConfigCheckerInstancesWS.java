/*
 * Exposes three POST endpoints over instances. Two of them follow the same flow as the other
 * checker services. They get a database context, parse the JSON body into args, pick a tool from
 * ConfigCheckerToolsFactory and give it the PIDs with their instances. They then open a
 * transaction if needed, run the tool and commit only in repair mode, before returning the tool's
 * JSON report. The by-type endpoint skips the tool and transaction steps and hands the paged query
 * to InstanceTypeOutBuilder. In every endpoint exceptions go through handleException and the
 * context is closed in finally.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.instances;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.instances.args.InstancesArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.instances.args.InstancesByTypeArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.instances.args.InstancesCompileForm;
import com.lanvebex.plm.config.checkers.webservices.impl.services.instances.output.InstanceTypeOutBuilder;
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

public class ConfigCheckerInstancesWS extends ConfigCheckerAbstractRestService {
	
	private static final String LOGGER = "ConfigCheckerTools";
	
	@Path("/instances-by-ids")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response configCheckerInstancesByPIDs(@Context HttpServletRequest request, String body) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "configCheckerInstancesByPIDs");
		ConfigTrace.Trace(LOGGER, "Input: " + body);
		Response ret;
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			JsonReader jsonReader = Json.createReader(new StringReader(body));
			JsonObject jsonObject = jsonReader.readObject();
			jsonReader.close();
			InstancesArgs args = new InstancesArgs.Builder().fromJsonObject(jsonObject).build();
			IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerInstances");
			// setInputDataWithInstances is used here rather than setInputData, with the same null
			// third argument.
			tool.setInputDataWithInstances(context, args.getPids(), null);
			if(!context.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
				context.start(true);
			}
			ConfigTrace.Trace(LOGGER, "Execute the tool");
			tool.execute(context, args.getOperationMode());
			// Only repair mode commits. The isTransactionActive check avoids calling commit when
			// no transaction is open after execute. In any other mode no commit is made before the
			// context is closed.
			if(args.getOperationMode() == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && context.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "Committing the context");
				context.commit();
			}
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
	
	@Path("/instances-by-type")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response configCheckerInstancesByType(@Context HttpServletRequest request, String body, @DefaultValue("0") @QueryParam("page") String bodyPage, @DefaultValue("0") @QueryParam("limit") String bodyLimit) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "configCheckerInstancesByType");
		ConfigTrace.Trace(LOGGER, "Input: " + body);
		Response ret;
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			JsonReader jsonReader = Json.createReader(new StringReader(body));
			JsonObject jsonObject = jsonReader.readObject();
			jsonReader.close();
			// Combines the body and both paging strings into one args object; any exception raised
			// here is reported through handleException.
			InstancesByTypeArgs args = new InstancesByTypeArgs.Builder().fromJsonObjectAndQueryParams(jsonObject, bodyPage, bodyLimit).build();
			// No tool is used on this path, and no transaction is started or committed; the export
			// runs with the context just as getContext returned it.
			JsonObject result = InstanceTypeOutBuilder.exportOutput(args, context);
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
	
	@Path("/instances-compiled-form-by-ids")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response configCheckerInstancesCompiledFormByPIDs(@Context HttpServletRequest request, String body) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "configCheckerInstancesByPIDs");
		ConfigTrace.Trace(LOGGER, "Input: " + body);
		Response ret;
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			JsonReader jsonReader = Json.createReader(new StringReader(body));
			JsonObject jsonObject = jsonReader.readObject();
			jsonReader.close();

			InstancesCompileForm args = new InstancesCompileForm.Builder().fromJsonObject(jsonObject).build();
			IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ComputeInstancesCompiledForm");
			tool.setInputDataWithInstances(context, args.getPids(), null);

			// Read once into a local so that the execute call and the commit check use the same
			// mode.
			IConfigCheckerTool.CfgToolMode operationMode = args.getOperationMode();
			ConfigTrace.Trace(LOGGER, "Check if context is active");
			if(!context.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "The transaction is not already active, starting new one");
				context.start(true);
			}
			ConfigTrace.Trace(LOGGER, "Execute the tool");
			tool.execute(context, operationMode);
			// As in the by-ids endpoint, changes are committed only in repair mode and only while
			// a transaction is still active.
			if(operationMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && context.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "Committing the context");
				context.commit();
			}
			JsonObject result = tool.createJsonReports();
			String outputStr = result.toString();
			ConfigTrace.Trace(LOGGER, "Output: " + outputStr);
			ret = Response.status(Response.Status.OK).entity(outputStr).build();
		} catch (Exception e) {
			ret = handleException(context, e);
		} finally {
			// Runs on both success and failure; a null context means getContext never returned
			// one.
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut(LOGGER);
		}
		return ret;
	}
}
