package com.lanvebex.plm.configxrevision.webservices.navigation_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.configxrevision.webservices.JsonUtilities;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.args.GetAllocationsForXRevision;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.args.GetScopesFromXRevision;
import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesConstants;
import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesErrorUtils;
import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * REST endpoints under /navigationServices. Both calls follow the same pattern: get the context,
 * parse the body, build the JSON, abort on failure and always shut down.
 */
@Path("/navigationServices")
public class ConfigXRevisionNavigationWebServices extends RestService {

	/**
	 * These helpers are created per instance. They hold no request data, so each call passes its
	 * own context.
	 */
	JsonUtilities jsonUtilitiesObj = new JsonUtilities();
	ConfigXRevisionServicesErrorUtils xRevisionErrorUtils = new  ConfigXRevisionServicesErrorUtils();
	ConfigXRevisionServicesUtils xRevisionUtils = new ConfigXRevisionServicesUtils();

	/** 
	 * This API will be invoked to get the scope defined on the xRevision Graph element
	 * @param httpRequest This variable stores the {@code HttpServletRequest} object that is sent as an argument from the User Interface.
	 * @param data This variable stores the {@code JSON } object that is sent as an argument from the User Interface.
	 * @returns This API returns a {@code Response} object.
	 * @throws Exception This API throws an exception if an error occurred while executing.
	 */
	@POST
	@Path("/getScopesFromXRevision")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getScopesFromXRevision(@Context HttpServletRequest httpRequest, String data) throws Exception {
		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getScopesFromXRevision");

		// The raw request body is traced before any parsing.
		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Input Json Object - " + data);

		// Declared outside the try so that catch and finally can reach it. It is still null there
		// if getContext failed.
		matrix.db.Context context = null;
		String returnVal = "";
		try {
			context = getContext(httpRequest, false);
			GetScopesFromXRevision getScopesFromXRevisionObj = new GetScopesFromXRevision(context, data);

			Object jobBuilderResponseObj = jsonUtilitiesObj.getScopesFromXRevision(context, getScopesFromXRevisionObj);
			// The builder's string form is the response body.
			returnVal = jobBuilderResponseObj.toString();
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Output Json Object - " + returnVal);

			return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_200).entity(returnVal).build();
		} catch (Exception e) {
			// The context is aborted before the error body is built. After that, finally still
			// shuts it down, so a failure runs both steps in that order.
			xRevisionUtils.abortContext(context);
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
			// Every exception, including an authentication failure, becomes a 400 with an error
			// JSON built from its message. It is not thrown to the container.
			JsonObject outputErrorResponse = xRevisionErrorUtils.getErrorJson(context, e.getMessage());
			return  Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_400).entity(outputErrorResponse.toString()).build();	
		}
		finally
		{
			// Runs after the response has been built, on success and on failure alike.
			xRevisionUtils.shutDownContext(context);
			ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
		}	
	}

	/** 
	 * This API will be invoked to get the list of allocations for a list of {@code XRevision} Elements
	 * @param httpRequest This variable stores the {@code HttpServletRequest} object that is sent as an argument from the User Interface.
	 * @param data This variable stores the {@code JSON } object that is sent as an argument from the User Interface.
	 * @returns This API returns a {@code Response} object.
	 * @throws Exception This API throws an exception if an error occurred while executing.
	 */
	@POST
	@Path("/getAllocations")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getAllocationsForXRevision(@Context HttpServletRequest httpRequest, String data) throws Exception {
		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getAllocationsForXRevision");

		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Input Json Object - " + data);
		
		matrix.db.Context context = null;
		String returnVal = "";
		try {
			// Passing false means this request is not allowed to skip authentication.
			context = getContext(httpRequest, false);
			GetAllocationsForXRevision getAllocationsForXRevisionObj = new GetAllocationsForXRevision(context, data);

			Object jobBuilderResponseObj = jsonUtilitiesObj.getAllocationsForXRevision(context, getAllocationsForXRevisionObj);
			returnVal = jobBuilderResponseObj.toString();
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Output Json Object - " + returnVal);

			return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_200).entity(returnVal).build();
		} catch (Exception e) {
			xRevisionUtils.abortContext(context);
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
			JsonObject outputErrorResponse = xRevisionErrorUtils.getErrorJson(context, e.getMessage());
			return  Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_400).entity(outputErrorResponse.toString()).build();	
		}
		finally
		{
			xRevisionUtils.shutDownContext(context);
			ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
		}	
	}

	/**
	 * This method is used to get the context from the request made to the web services.
	 * @param request This variable stores the {@code HttpServletRequest} object that is sent as an argument from the User Interface.
	 * @param isNoAuthAllowed This variable is passed on to the authentication of the request.
	 * @returns This API returns the context object.
	 */
	public matrix.db.Context getContext(HttpServletRequest request, boolean isNoAuthAllowed) throws Exception {

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","getContext");

		matrix.db.Context context = null;
		try {

			// A null context is returned as is. A non-null one always leaves with application
			// "VPLM".
			context = getAuthenticatedContext(request, isNoAuthAllowed);

			//Force the application of the context to "VPLM"
			if (context != null  && !"VPLM".equals(context.getApplication())) {
				ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Context was not valid. Setting it to valid value \"VPLM\"");
				context.setApplication("VPLM");
			}
		} catch (Exception e) {
			// Only the message is traced here, then the exception is rethrown to the endpoint's
			// own handler.
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e.getMessage());
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");

		}
		return context;
	}
}
