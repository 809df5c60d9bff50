/*
 * Serves two GET endpoints under nativeServices that read configuration data through a database
 * context and return it as text with a status code. Each request opens a trace scope with
 * try-with-resources and obtains an authenticated context forced to the VPLM application. It then
 * runs its work in an inner try, whose failure sets status 501, puts the error text in the body
 * and aborts the context. A failure while obtaining the context is not caught there and leaves the
 * method as an exception.
 */
package com.lanvebex.plm.config.webservices.native_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import matrix.db.Context;

@Path("/nativeServices")
public class ConfigNativeWebServices extends RestService
{
	private static final String strTraceKey = "ConfigWebServicesModeler";

	// Get the authenticated context session from request
	private matrix.db.Context getContext(HttpServletRequest httpRequest, boolean isPassport) throws Exception
	{
		try (ConfigTrace trace = ConfigTrace.getInstance(strTraceKey))
		{
			Context ctx = null;

			try
			{
				ctx = getAuthenticatedContext(httpRequest, isPassport);

				// Force the VPLM application on the context
				if (ctx != null && !"VPLM".equals(ctx.getApplication()))
				{
					trace.trace("Context was not valid. Setting it to valid value \"VPLM\"", null);
					ctx.setApplication("VPLM");
				}
			}
			catch (Exception e)
			{
				// Errors are handed to the trace's throwException with the message prefixed by
				// "ERROR : ".
				trace.throwException("ERROR : " + e.getMessage(), e);
			}

			return ctx;
		}
	}

	@GET
	@Path("/getProductConfigurationObjectInfo/{pid}")
	@Produces(value = { "application/json", "application/ds-json" })
	public Response getProductConfigurationObjectInfo(@jakarta.ws.rs.core.Context HttpServletRequest httpRequest, @PathParam(value = "pid") String physicalId, @DefaultValue(value = "0") @QueryParam(value = "traces") String trace, @DefaultValue(value = "0") @QueryParam(value = "perfo") String perfo) throws Exception
	{
		Response rs = null;

		try (ConfigTrace optrace = ConfigTrace.getInstance(strTraceKey))
		{
			ConfigWebServicesHelper WSHelper = new ConfigWebServicesHelper();

			String output = "";
			int status = Response.Status.OK.getStatusCode();

			long duration;
			long start;

			// Timing starts before authentication, so the reported duration covers getContext, the
			// transaction start and the JSON build.
			start = System.currentTimeMillis();

			matrix.db.Context context = getContext(httpRequest, true);

			ConfigTrace.TraceUserDetails(strTraceKey, context);

			try
			{
				String inDateTime = "";
				// Only the exact value "1" enables an option; the default "0" or any other text
				// leaves it off.
				if ("1".equals(perfo))
				{
					inDateTime = WSHelper.getDateAndTime();
				}

				WSHelper.startTransaction(context);

				JsonObjectBuilder jsonObjBuilder = JSonUtilities.getProductConfInfoAsJsonBuilder(context, physicalId);

				if ("1".equals(perfo))
				{
					// For a start of 5000 and a build ending at 5120, the performance object holds
					// duration "120 milliseconds" beside the inDateTime taken before the
					// transaction.
					duration = System.currentTimeMillis() - start;
					String sDuration = duration + " milliseconds";
					jsonObjBuilder.add("performance", Json.createObjectBuilder().add("inDateTime", inDateTime).add("duration", sDuration).build());
				}

				if ("1".equals(trace))
				{
					// Adds traces as an empty string, not as trace content.
					jsonObjBuilder.add("traces", "");
				}

				output = jsonObjBuilder.build().toString();
			}
			catch (Exception e)
			{
				optrace.trace(e);

				status = Response.Status.NOT_IMPLEMENTED.getStatusCode();

				output = e.getMessage();

				WSHelper.abortContext(context);
			}

			rs = Response.status(status).entity(output).build();
		}
		// The response is returned only after the trace scope has closed.
		return rs;
	}// End of getProductConfigurationObjectInfo

	@GET
	@Path("/getComputedNodeInfo")
	@Produces(value = { "application/json", "application/ds-json" })
	public Response getComputedNodeInfo(@jakarta.ws.rs.core.Context HttpServletRequest httpRequest) throws Exception
	{
		Response rs = null;

		try (ConfigTrace optrace = ConfigTrace.getInstance(strTraceKey))
		{
			ConfigWebServicesHelper WSHelper = new ConfigWebServicesHelper();

			String output = "";
			int status = Response.Status.OK.getStatusCode();

			matrix.db.Context context = getContext(httpRequest, true);

			ConfigTrace.TraceUserDetails(strTraceKey, context);

			try
			{
				output = JSonUtilities.getComputedNodeInfoAsJson(context).toString();
			}
			catch (Exception e)
			{
				status = Response.Status.NOT_IMPLEMENTED.getStatusCode();
				output = e.getMessage();
				// A null message falls back to the cause's message and then to a fixed text, and
				// in that case the cause rather than the exception is traced.
				if (output == null)
				{
					if (e.getCause() != null)
						output = e.getCause().getMessage();
					else
						output = "Error found while getting the computed node info as json";
					optrace.trace(e.getCause());
				}
				else
					optrace.trace(e);
				WSHelper.abortContext(context);
			}

			rs = Response.status(status).entity(output).build();
		}
		return rs;
	}// End of getComputedNodeInfo
}
