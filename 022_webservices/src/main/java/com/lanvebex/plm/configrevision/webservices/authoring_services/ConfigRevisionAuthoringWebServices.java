/*
 * Exposes four POST endpoints under /authoringServices that edit configuration revision content
 * and filter links. Each handler gets a database context through getContext, turns the raw JSON
 * body into checked arguments with one of the args classes, hands them to JsonUtilities, and
 * returns 200. Any exception on that path becomes an error JSON with status 500 after
 * abortContext. The two content endpoints wrap the JsonUtilities call in startTransaction and
 * commitTransaction, while the two filter endpoints make no such calls and answer with an empty
 * body. In every handler the finally block calls shutDownContext and closes the trace, on success
 * and failure alike.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.configrevision.webservices.JsonUtilities;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.DefineConfigRevContentByChanges;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.DefineContentByInstancesFacets;
import com.lanvebex.plm.configrevision.webservices.authoring_services.args.ModifyNextGenFilterFacet;
import com.lanvebex.plm.configrevision.webservices.exceptions.ConfigRevisionErrorUtils;
import com.lanvebex.plm.configrevision.webservices.utils.ConfigRevisionWebServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Set;

/*
 * This class handles all the APIs for ConfigurationRevisionAuthoring service
 */
@Path("/authoringServices")
public class ConfigRevisionAuthoringWebServices extends RestService {

	/**
	 * Trace key used by every method here; the args classes use the same string, so one request's
	 * parsing and handling are traced under one key.
	 */
	private final static String strTraceKey = "ConfigRevisionWebServicesModeler";

	/*
	 * This service will consider changes related to the given Config Revision based
	 * on its changing action type, property Local or Inherited: value Yes/No.
	 */
	@POST
	@Path("/defineContentByChanges")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response defineConfigRevContentByChanges(@Context HttpServletRequest request, String sJson)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "defineConfigRevContentByChanges");
		ConfigTrace.Trace(strTraceKey, "Input Json Object - "+sJson);
		// Declared before try so that catch and finally can reach it; it stays null if getContext
		// throws, and that null is what abortContext and shutDownContext then receive.
		matrix.db.Context cxt = null;
		String sEntity = null;
		JsonObjectBuilder outputJson = null;
		try {
			cxt = this.getContext(request, true);
			// Parsing runs before startTransaction, so a malformed or invalid body fails without a
			// transaction having been opened.
			DefineConfigRevContentByChanges obj = new DefineConfigRevContentByChanges(sJson);
			ConfigRevisionWebServicesUtils.startTransaction(cxt);
			outputJson = JsonUtilities.defineConfigRevContentByChangesAsJsonBuilder(cxt, obj);
			// Commit happens before the response is built, so a failure while committing still
			// takes the catch path and returns 500 rather than a 200 body.
			ConfigRevisionWebServicesUtils.commitTransaction(cxt);
			sEntity = outputJson.build().toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - "+sEntity);
			return Response.status(Response.Status.OK).entity(sEntity).build();
			
		}
		catch(Exception exc) {
			// Every exception lands here, validation errors included, so a bad request and a
			// server fault both answer 500 with the exception message in the error JSON.
			sEntity = ConfigRevisionErrorUtils.getErrorJson(exc.getMessage()).toString();
			ConfigTrace.Trace(strTraceKey, "Error Json - "+sEntity);
			ConfigRevisionWebServicesUtils.abortContext(cxt);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(sEntity).build();
		}
		finally {
			// Runs after either return statement has computed its Response, so the context is shut
			// down whatever the outcome.
			ConfigRevisionWebServicesUtils.shutDownContext(cxt);
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	
	/*
	 * This service will add/remove the given instances in Config Rev/Baselines Content Manualy
	 */
	@POST
	@Path("/defineContentByInstances")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response defineContentByInstances(@Context HttpServletRequest request, String sJson)
			throws Exception{
		ConfigTrace.TraceIn(strTraceKey, "defineContentByInstances");
		matrix.db.Context cxt = null;
		JsonObject entityJson = null;
		try {
			ConfigTrace.Trace(strTraceKey, "Input Json Object - "+sJson);
			cxt = this.getContext(request, true);
			DefineContentByInstancesFacets obj = new DefineContentByInstancesFacets(sJson);
			ConfigRevisionWebServicesUtils.startTransaction(cxt);
			// Unlike defineConfigRevContentByChanges, this helper returns a finished JsonObject,
			// so no build step is needed.
			entityJson = JsonUtilities.defineContentByInstancesAsJson(cxt, obj);
			ConfigRevisionWebServicesUtils.commitTransaction(cxt);
			String sEntity = entityJson.toString();
			ConfigTrace.Trace(strTraceKey, "Output Json - "+sEntity);
			return Response.status(Response.Status.OK) .entity(sEntity).build();
		}
		catch(Exception exc) {
			entityJson = ConfigRevisionErrorUtils.getErrorJson(exc.getMessage());
			ConfigTrace.Trace(strTraceKey, "Error Json - "+entityJson.toString());
			ConfigRevisionWebServicesUtils.abortContext(cxt);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(entityJson.toString()).build();	
		}
		finally {
			ConfigRevisionWebServicesUtils.shutDownContext(cxt);
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	@POST
    @Path("/attachNextGenFilter")
	@Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
	public Response attachNextGenFilter(@Context HttpServletRequest request, String sJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "attachNextGenFilter");
		matrix.db.Context cxt = null;
		JsonObject errorJson = null;
		try {
			ConfigTrace.Trace(strTraceKey, "Input Json - "+sJson);
			cxt = this.getContext(request, true);
			// Yields identifier to filter id pairs; no transaction is started around the attach
			// call below.
			Map<String, String> mapOfObjectIdsNFilterBusinessIds = ModifyNextGenFilterFacet.validateAttachNextGenFilter(sJson);
			JsonUtilities.attachNextGenFilter(cxt, mapOfObjectIdsNFilterBusinessIds);
			// Success carries an empty entity; the caller learns the outcome only from the status
			// code.
			return Response.status(Response.Status.OK).entity("").build();
			
		}catch(Exception exc) {
			// The error JSON here is built by createErrorJson rather than getErrorJson, with the
			// fixed code "1" and the exception message.
			errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", exc.getMessage());
			ConfigTrace.Trace(strTraceKey, "Error Json - "+errorJson.toString());
			ConfigRevisionWebServicesUtils.abortContext(cxt);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorJson.toString()).build();		
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(cxt);
			ConfigTrace.TraceOut(strTraceKey);
		}


   }
	
	@POST
    @Path("/detachNextGenFilter")
	@Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
	public Response detachNextGenFilter(@Context HttpServletRequest request, String sJson) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "detachNextGenFilter");
		matrix.db.Context cxt = null;
		JsonObject errorJson = null;
		try {
			ConfigTrace.Trace(strTraceKey, "Input Json - "+sJson);
			cxt = this.getContext(request, true);
			// Resource ids arrive as a set, so ids repeated in the request are passed on once.
			Set<String> listOfObjectIds = ModifyNextGenFilterFacet.validateDetachNextGenFilter(sJson);
			JsonUtilities.detachNextGenFilterAsJsonbuilder(cxt, listOfObjectIds);
			return Response.status(Response.Status.OK).entity("").build();
		}catch(Exception exc) {
			errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", exc.getMessage());
			ConfigTrace.Trace(strTraceKey, "Error Json - "+ errorJson.toString());
			ConfigRevisionWebServicesUtils.abortContext(cxt);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorJson.toString()).build();		
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(cxt);
			ConfigTrace.TraceOut(strTraceKey);
		}

   }

	
	
	/**
	 * Wraps getAuthenticatedContext and forces the context's application to VPLM when it is set to
	 * anything else, logging the change. The boolean is passed through unchanged. A null context
	 * is returned as null, and any exception is traced with its stack and rethrown to the calling
	 * endpoint.
	 */
	public matrix.db.Context getContext(HttpServletRequest request, boolean isContextPushed) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getContext");
		matrix.db.Context cxt = null;
		try {
			cxt = getAuthenticatedContext(request, isContextPushed);
			if (null != cxt) {
				if (!("VPLM".equals(cxt.getApplication()))) {
					ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
					cxt.setApplication("VPLM");
				}
			}
		}
		catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR : "+e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return cxt;
	}

}
