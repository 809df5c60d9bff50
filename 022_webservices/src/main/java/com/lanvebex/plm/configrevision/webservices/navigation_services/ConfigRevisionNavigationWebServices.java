/*
 * Exposes configuration revision navigation queries as POST endpoints under /navigationServices
 * that take and return JSON. Every endpoint follows the same sequence: get an authenticated
 * database context, parse the request body into an argument object, let JsonUtilities compute the
 * reply builder, and return it as 200 OK. Any exception on that path is turned into an error JSON
 * with code "1" and the exception message, the context is aborted, and a 500 reply is returned. On
 * both paths the finally block shuts the context down and emits the trace exit.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.configrevision.webservices.JsonUtilities;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetConfigRevForListOfFilterables;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetContent;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetRelevantChanges;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.InstancesBelongToFrozenConfigRev;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.NextGenFilterFacet;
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

/**
 * getContext wraps getAuthenticatedContext, which is inherited from RestService.
 */
@Path("/navigationServices")
public class ConfigRevisionNavigationWebServices extends RestService  {

	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";

	@POST
	@Path("/getContent")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response getContent(@Context HttpServletRequest request, String iJson) throws Exception{	
		
		ConfigTrace.TraceIn(strTraceKey, "getContent");
		ConfigTrace.Trace(strTraceKey, "Input Json Object - "+iJson);

		
		// Written with its full name because Context in this file is the JAX-RS injection
		// annotation. It stays null if getContext throws, and that null is then passed to
		// abortContext and shutDownContext.
		matrix.db.Context ctx = null;
		Response response = null;
		String strOutputJson = null;

		try {
			// The second argument is passed on to getAuthenticatedContext as its application login
			// requirement.
			ctx = getContext(request, true);
			GetContent getContentArguments = new GetContent(iJson);
			JsonObjectBuilder	jsonObjectBuilder = JsonUtilities.getContentAsJsonBuilder(ctx, getContentArguments);
			strOutputJson = jsonObjectBuilder.build().toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - "+strOutputJson);

			response = Response.status(Response.Status.OK).entity(strOutputJson).build();

		}catch(Exception e) {

			// Every endpoint uses the same fixed code "1" whatever the cause, so callers can tell
			// failures apart only by the message text.
			JsonObject errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", e.getMessage());
			strOutputJson = errorJson.toString();
			ConfigTrace.Trace(strTraceKey, "Error Json - " + strOutputJson);

			// On failure the context is aborted first and then shut down in the finally block; on
			// success it is only shut down.
			ConfigRevisionWebServicesUtils.abortContext(ctx);

			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(strOutputJson).build();
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(ctx);
			ConfigTrace.TraceOut(strTraceKey);
		}
		return response;
	}
	
	@POST
	@Path("/getRelevantChanges")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response getRelevantChanges(@Context HttpServletRequest request, String iJson) throws Exception{	
		
		ConfigTrace.TraceIn(strTraceKey, "getRelevantChanges");
		ConfigTrace.Trace(strTraceKey, "Input Json Object - "+iJson);

		
		matrix.db.Context ctx = null;
		Response response = null;
		String strOutputJson = null;

		try {
			ctx = getContext(request, true);
			GetRelevantChanges getContentArguments = new GetRelevantChanges(iJson);
			JsonObjectBuilder	jsonObjectBuilder = JsonUtilities.getRelevantChangesAsJsonBuilder(ctx, getContentArguments);
			strOutputJson = jsonObjectBuilder.build().toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - "+strOutputJson);

			response = Response.status(Response.Status.OK).entity(strOutputJson).build();

		}catch(Exception e) {

			JsonObject errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", e.getMessage());
			strOutputJson = errorJson.toString();
			ConfigTrace.Trace(strTraceKey, "Error Json - " + strOutputJson);

			ConfigRevisionWebServicesUtils.abortContext(ctx);

			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(strOutputJson).build();
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(ctx);
			ConfigTrace.TraceOut(strTraceKey);
		}
		return response;
	}
	
	@POST
	@Path("/getConfigRevisionsForMultipleFilterables")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response getConfigRevisionsForMultipleFilterables(@Context HttpServletRequest httpRequest, String inputJson) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey, "getConfigRevisionsForMultipleFilterables");
		matrix.db.Context ctx = null;
		Response response = null;
		String outputJson = null;

		try {

			ConfigTrace.Trace(strTraceKey, "Input Json Object - "+inputJson);
			ctx = getContext(httpRequest, true);
			GetConfigRevForListOfFilterables getConfigRev = new GetConfigRevForListOfFilterables(inputJson);

			JsonObjectBuilder	jsonObjectBuilder = JsonUtilities.getConfigRevForMultipleFilterablesAsJsonbuilder(ctx, getConfigRev);

			outputJson = jsonObjectBuilder.build().toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - "+outputJson);

			response = Response.status(Response.Status.OK).entity(outputJson).build();

		}catch(Exception e) {

			JsonObject errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", e.getMessage());
			outputJson = errorJson.toString();
			ConfigTrace.Trace(strTraceKey, "Error Json - " + outputJson);

			ConfigRevisionWebServicesUtils.abortContext(ctx);

			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJson).build();		
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(ctx);
			ConfigTrace.TraceOut(strTraceKey);
		}
		return response;
	}
	
	@POST
	@Path("/instancesBelongToFrozenConfigRev")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response instancesBelongToFrozenConfigRev(@Context HttpServletRequest request, String iJson) throws Exception{

		ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenConfigRev");
		ConfigTrace.Trace(strTraceKey, "Input Json Object - "+iJson);

		matrix.db.Context ctx = null;
		Response response = null;
		String strOutputJson = null;

		try {
			ctx = getContext(request, true);
			InstancesBelongToFrozenConfigRev argumentToComputeInstances = new InstancesBelongToFrozenConfigRev(iJson);
			JsonObjectBuilder	jsonObjectBuilder = JsonUtilities.instancesBelongToFrozenConfigRevAsJsonBuilder(ctx, argumentToComputeInstances);
			strOutputJson = jsonObjectBuilder.build().toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - "+strOutputJson);

			response = Response.status(Response.Status.OK).entity(strOutputJson).build();

		}catch(Exception e) {

			JsonObject errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", e.getMessage());
			strOutputJson = errorJson.toString();
			ConfigTrace.Trace(strTraceKey, "Error Json - " + strOutputJson);

			ConfigRevisionWebServicesUtils.abortContext(ctx);

			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(strOutputJson).build();
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(ctx);
			ConfigTrace.TraceOut(strTraceKey);
		}
		return response;
	}
	
	@POST
	@Path("/getNextGenFilter")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response getNextGenFilter(@Context HttpServletRequest httpRequest, String inputJson) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey, "getNextGenFilter");
		matrix.db.Context ctx = null;
		Response response = null;
		String outputJson = null;

		try {

			ConfigTrace.Trace(strTraceKey, "Input Json - "+inputJson);
			ctx = getContext(httpRequest, true);
			// Validation returns a pair of a string and a set of strings, which is passed as is to
			// JsonUtilities. A validation exception is caught like any other failure and gives a
			// 500 error reply.
			com.lanvebex.vplm.config.util.Pair<String, java.util.Set<String>> nextGenFilterFacet = NextGenFilterFacet.validateGetNextGenFilter(inputJson);

			JsonObjectBuilder	jsonObjectBuilder = JsonUtilities.getNextGenFilterAsJsonbuilder(ctx, nextGenFilterFacet);

			outputJson = jsonObjectBuilder.build().toString();
			ConfigTrace.Trace(strTraceKey, "Output Json - "+outputJson);

			response = Response.status(Response.Status.OK).entity(outputJson).build();

		}catch(Exception e) {

			JsonObject errorJson = ConfigRevisionWebServicesUtils.createErrorJson("1", e.getMessage());
			outputJson = errorJson.toString();
			ConfigTrace.Trace(strTraceKey, "Error Json - " + outputJson);

			ConfigRevisionWebServicesUtils.abortContext(ctx);

			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJson).build();
		}finally {
			ConfigRevisionWebServicesUtils.shutDownContext(ctx);
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return response;
	}
	
	
	/**
	 * Returns the authenticated context and makes sure any non-null context runs under the "VPLM"
	 * application before an endpoint queries with it.
	 */
	public matrix.db.Context getContext(HttpServletRequest request, boolean bRequiresApplicationLogin) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getContext");
		matrix.db.Context cntx = null;
		try {
			cntx = getAuthenticatedContext(request, bRequiresApplicationLogin);
			
			// A null context is returned unchanged. A context whose application is already "VPLM"
			// is left alone, and any other application is replaced.
			if(cntx!=null && !"VPLM".equals(cntx.getApplication())) {
				ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
				cntx.setApplication("VPLM");
			}
		
		}catch(Exception e) {

			ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			// Rethrown so that the calling endpoint's catch builds the error reply. In that case
			// the endpoint's ctx is still null when it is aborted and shut down.
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return cntx;
	}
}
