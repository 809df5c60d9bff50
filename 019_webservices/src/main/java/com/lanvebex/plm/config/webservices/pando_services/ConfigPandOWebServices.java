package com.lanvebex.plm.config.webservices.pando_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.pando_services.args.GetPandOAccessInformationReqFacets;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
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
 * This class is entry point for all Product & Option web services
 * 
 */

@Path("/pandoServices")
public class ConfigPandOWebServices extends RestService {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	
	/**
	 * This web service is used to to find out whether user has access to particular command or not  
	 */
	@POST
	@Path("/getPandOAccessInformation")

	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response getPandOAccessInformation(@Context HttpServletRequest request, String inputJson) throws Exception {

		ConfigTrace.TraceIn(strTraceKey,"getPandOAccessInformation");
		// The raw request body is traced before any validation.
		ConfigTrace.Trace(strTraceKey,"Input Json : " + inputJson);

		matrix.db.Context context = null;

		ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
		// start time
		long startTime = System.currentTimeMillis();
		JsonObjectBuilder jsonBuilder;
				
		try {

			//populate the context
			context	= getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);

			// A transaction is opened before the work; on failure the catch aborts it, and the
			// finally block shuts the context down on both paths.
			helper.startTransaction(context);

			jsonBuilder = JSonUtilities.getPandOAccessInformationAsJsonBuilder(context,  new GetPandOAccessInformationReqFacets(inputJson));

		} catch(Exception ex) {

			// create error json
			JsonObject jObj = helper.createErrorJson("1","Unknown Error occured : "+ex.getMessage());
			
			// abort context
			helper.abortContext(context);
			ConfigTrace.TraceOut(strTraceKey);
			// Every failure, including input validation errors, becomes a 500 response with error
			// code "1"; the finally block still runs before this returns.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jObj.toString()).build();
			
		} finally {
			// end time
			long endTime = System.currentTimeMillis();
			// Elapsed time is measured before the context shutdown, so shutdown cost is not
			// included.
			ConfigTrace.Trace(strTraceKey,"Total time taken to execute the getPandOAccessInformation service : " + (endTime - startTime) + "milliseconds");
			// shutdown context
			helper.shutDownContext(context);
		}					

		// jsonBuilder is always assigned here, because the only failure path returns from the
		// catch block.
		String outputJson = (jsonBuilder.build()).toString();
		ConfigTrace.Trace(strTraceKey,"OutputJson : "+ outputJson);
		ConfigTrace.TraceOut(strTraceKey);
		return Response.status(Response.Status.OK).entity(outputJson).build();
	}

	/**
	 * This method is used to get request context and set "VPLM" application to User context
	 * when it is not already set.
	 * 
	 * @return : Returns the authenticated context
	 * @throws Exception
	 */
	private matrix.db.Context getContext(HttpServletRequest request, boolean isPNOSCall) throws Exception {
		ConfigTrace.TraceIn(strTraceKey,"getContext");
		matrix.db.Context  context = null;
		try {
			context = getAuthenticatedContext(request, isPNOSCall);
			// A null context is returned unchanged; otherwise the application is forced to "VPLM"
			// when it differs.
			if(context != null	&& !"VPLM".equals(context.getApplication())) {	
				ConfigTrace.Trace(strTraceKey,"Context was not valid. Setting it to valid value \"VPLM\"");
				context.setApplication("VPLM");
			}
		}catch (Exception e) {
			ConfigTrace.Trace(strTraceKey,"ERROR : "+e.getMessage());
			ConfigTrace.Trace(strTraceKey,e);
			throw e;
		}		
		ConfigTrace.TraceOut(strTraceKey);
		return context;
	}

}
