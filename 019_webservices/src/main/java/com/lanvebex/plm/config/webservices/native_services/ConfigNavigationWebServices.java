/*
 * Serves a GET endpoint that returns a product configuration's info as JSON. Each request gets an
 * authenticated context through getContext, which forces its application to "VPLM", then starts a
 * transaction and fills a JSON builder from JSonUtilities. Optional performance and trace fields
 * are added before the result is serialized. Any failure after the context is obtained gives
 * status 501 with the exception message as the body, and the context is aborted.
 */
package com.lanvebex.plm.config.webservices.native_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import matrix.db.Context;

/**
 * WebServices to request info used for traversal
 */

@Path("/nativeServices")
public class ConfigNavigationWebServices extends RestService {

	/**
	 * Trace key shared by both methods for ConfigTrace instances and trace calls.
	 */
	final private static String strTraceKey = "ConfigWebServicesModeler";

	/**
	 * Gets the context.
	 *
	 * @param request the request
	 * @param mustAuthenticate whether authentication is required
	 * @return the context
	 * @throws Exception the exception
	 */
	private Context getContext(HttpServletRequest request, boolean mustAuthenticate) throws Exception {

		// Try-with-resources closes the trace instance when the method exits, including on return.
		try (ConfigTrace configTrace = ConfigTrace.getInstance(strTraceKey)) {
			ConfigTrace.TraceIn(strTraceKey, "getContext");

			Context contextLocal = null;

			try {
				contextLocal = this.getAuthenticatedContext(request, mustAuthenticate);

				// Check that context is valid
				if ((null != contextLocal) && !"VPLM".equals(contextLocal.getApplication())) {
					ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
					// A non-null context with any other application is switched to "VPLM"; a null
					// context is returned as is.
					contextLocal.setApplication("VPLM");
				}
			} catch (Exception e) {
				// Failures are passed to throwException with their message prefixed by "ERROR : ".
				configTrace.throwException("ERROR : " + e.getMessage(), e);
			}
			return contextLocal;
		}
	}
	
	@GET
	@Path("/getProductConfigurationObjectInfo/{pid}")
	@Produces({"application/json", "application/ds-json"})
	public Response getProductConfigurationObjectInfo(@javax.ws.rs.core.Context HttpServletRequest request, @PathParam("pid") String productConfigurationID, 
			@DefaultValue("0") @QueryParam("traces") String inbTraces, 
			@DefaultValue("0") @QueryParam("perfo") String inbWantPerfoInfo) throws Exception {

		try (ConfigTrace configTrace = ConfigTrace.getInstance(strTraceKey)) {

			ConfigWebServicesHelper indentureWSHelper = new ConfigWebServicesHelper();

			String strBody = "";
			String strMessageID = "";
			long startTime;
			int nbHTTPCode = 200;

			startTime = System.currentTimeMillis();

			JsonObjectBuilder jsonObjectBuilder;

			// Called outside the inner try, so a failure here leaves the method as an exception
			// instead of a 501 response.
			Context contextLocal = this.getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, contextLocal);

			try {

				String strInDateTime = "";
				// Performance info is added only when perfo is exactly "1"; the default is "0".
				if ("1".equals(inbWantPerfoInfo)) {
					strInDateTime = indentureWSHelper.getDateAndTime();
				}
				
				indentureWSHelper.startTransaction(contextLocal);

				jsonObjectBuilder = JSonUtilities.getProductConfInfoAsJsonBuilder(contextLocal, productConfigurationID);

				if ("1".equals(inbWantPerfoInfo)) {
					JsonObject performance = Json.createObjectBuilder()
							.add("inDateTime", strInDateTime)
							.add("duration", (System.currentTimeMillis() - startTime) + " " + "milliseconds")
							.build();
					jsonObjectBuilder.add("performance", performance);
				}
				
				if ("1".equals(inbTraces)) {
					jsonObjectBuilder.add("traces", strMessageID);
				}

				JsonObject responseObject = jsonObjectBuilder.build();
				strBody = responseObject.toString();
			} catch (Exception e) {
				configTrace.trace(e);
				// Every exception in this block maps to 501, whatever its cause.
				nbHTTPCode = 501;
				strBody = e.getMessage();
				indentureWSHelper.abortContext(contextLocal);
			}
			// On success the status stays 200 and the body is the serialized JSON.
			return Response.status(nbHTTPCode).entity(strBody).build();
		}
	}
}
