/*
 * Exposes configuration navigation queries as JAX-RS endpoints under /navigationServices. Each
 * endpoint follows the same cycle: get a database context through getContext, sometimes open a
 * transaction, wrap the body or query values in an argument object, and pass it with the context
 * to a JSonUtilities method. On success the JSON is serialized and returned with status 200. On an
 * exception the helper builds an error JSON with code "1", the context is aborted, and a 500 is
 * returned, or a 400 from getAvailableFeaturesAndOptions. Every endpoint releases the context in
 * its finally block, so all database work must finish inside the try block.
 */
package com.lanvebex.plm.config.webservices.navigation_services;

import com.lanvebex.platform.restServices.RestService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.navigation_services.args.ConfiguredObjectRequiredFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetAvailableVariantValues;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetDicoAsXMLFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetEffectivityValidityStatusFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetFilterablesVariantGridArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetImpactedInstancesFromEvolutions_In;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetInstancesFromEvolutions;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetMultipleConfigurationContextInfoArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetMultipleFilterableObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetOccurrencesEffectivities;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetStaticMappingArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.InstancesBelongToFrozenEvolution;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

/**
 * Every method path below is appended to this root, and every endpoint in the class declares both
 * application/json and application/ds-json for input and output.
 */
@Path("/navigationServices")
public class ConfigNavigationWebServices extends RestService {

	/**
	 * One trace key is shared by every TraceIn, Trace and TraceOut call in this class, so trace
	 * output from all endpoints, and from getContext, is grouped under the same key.
	 */
	private final static String strTraceKey = "ConfigWebServicesModeler";

	/**
	 * getConfiguredObjectInfo(): Returns information about a single object
	 * with respect to the given configuration context.
	 */

	@GET
	@Path("/getConfiguredObjectInfo/{pid}")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getConfiguredObjectInfo(@Context final HttpServletRequest request,
			@PathParam("pid") @DefaultValue("") String pid,
			@QueryParam("cfgCtxt") @DefaultValue("0") String cfgCtxt,
			@QueryParam("configurations") @DefaultValue("0") String configurations,
			@QueryParam("enabledCriteria") @DefaultValue("0") String enabledCriteria,
			@QueryParam("isUniqueInDB") @DefaultValue("0") String isUniqueInDB,
			@QueryParam("hasConfigurationRevision") @DefaultValue("0") String hasConfigurationRevision,
			@QueryParam("traces") @DefaultValue("0") String traces,
			@QueryParam("perfo") @DefaultValue("0") String perfo,
			@QueryParam("version") @DefaultValue("1.3") String version) throws Exception {

		// This TraceIn is paired with the TraceOut in the finally block, so the pairing holds
		// whether the method returns normally or from the catch block.
		ConfigTrace.TraceIn(strTraceKey, "getConfiguredObjectInfo");
		// The context stays null until getContext succeeds. The finally block checks for null
		// because authentication can throw before any context exists.
		matrix.db.Context context = null;

		// The start time is taken before authentication, so both the reported duration and the
		// logged execution time include context creation.
		long startTime = System.currentTimeMillis();
		String strDateTime = "";
		JsonObject jsonError = null;
		Response oResponse = null;
		// A new helper is created per request. It supplies the timestamp, the error JSON, and the
		// abort of a failed context.
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		JsonObjectBuilder oJsonObjectBuilder_Output = null;
		// The log records the path id and the five lookup options but not traces, perfo or
		// version.
		ConfigTrace.Trace(strTraceKey, "Input Args : " 
							+ "root Id : " + pid
							+ "| strCfgCtxt : " + cfgCtxt
							+ " | strConfigurations : " + configurations
							+ " | strEnabledCriteria : " + enabledCriteria
							+ " | strIsUniqueInDB : " + isUniqueInDB
							+ " | strHasConfigurationRevision : "+ hasConfigurationRevision );
		
		try {
			// The value true is passed as hasAuth. Only getAvailableFeaturesAndOptions passes
			// false.
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			// Only the exact string "1" turns on the performance report. The default "0", or a
			// value such as "true" or "yes", leaves it off, and strDateTime then stays empty.
			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			// Unlike most endpoints in this class, no transaction is started before this lookup.
			// The six query values and version travel together in one argument object. Missing
			// query values arrive as "0", a missing version as "1.3", and the path id falls back
			// to an empty string.
			ConfiguredObjectRequiredFacets data_Args = new ConfiguredObjectRequiredFacets(pid, cfgCtxt, configurations, enabledCriteria, isUniqueInDB, hasConfigurationRevision,version);
			// The returned builder becomes the response body. The performance and traces entries
			// below are added to it, not to a separate wrapper.
			oJsonObjectBuilder_Output = JSonUtilities.getConfiguredObjectDetailsToJSONBuilder(context, data_Args);

			// The duration runs from startTime to this point. For example, a start at 1000 ms and
			// a check at 1250 ms gives "250  milliseconds", with two spaces. Serialization and
			// response building happen later and are not counted.
			if (perfo.equals("1")) {
				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime).add("duration", (System.currentTimeMillis() - startTime) + "  milliseconds").build());
			}
			// The traces entry is always an empty string. The flag only controls whether the key
			// is present.
			if (traces.equals("1")) {
				oJsonObjectBuilder_Output.add("traces", "");
			}

		} catch (Exception e) {
			// The exception message is appended to a fixed prefix. For an exception without a
			// message, Java string concatenation produces "Error occured : null".
			jsonError = oConfigWSHelper.createErrorJson("1", "Error occured : " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, "Execution failed....!");
			
			// The abort runs here, before the finally block shuts the context down. The return
			// below still passes through finally, so the context is aborted first and then
			// released.
			oConfigWSHelper.abortContext(context);
			// The failure is reported as a plain 500 with the error JSON as its entity, so callers
			// tell success from failure by status code.
			oResponse = Response.status(500).entity(jsonError.toString()).build();
			return oResponse;
		} finally {
			// This runs on both the success and the error path, so the logged time also covers
			// failed requests.
			ConfigTrace.Trace(strTraceKey, "Execution time : " + (System.currentTimeMillis() - startTime) + " ms");
			ConfigTrace.TraceOut(strTraceKey);
			// This endpoint shuts the context down directly, behind a null guard, rather than
			// through the helper's shutDownContext used by most other endpoints.
			if (context != null)
				context.shutdown();
		}

		// Serialization happens after the context has been shut down. It only reads the builder,
		// which is why every value must be added to it inside the try block.
		String strJsonToReturn = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output json : " + strJsonToReturn);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();

		return oResponse;
	}

	/**
	 * getMultipleFilterableObjectInfo(): Returns filterable information for the
	 * objects described by the input JSON.
	 */
	@Path("/getMultipleFilterableObjectInfo")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getMultipleFilterableObjectInfo(@Context final HttpServletRequest request, String data,
			@QueryParam("traces") @DefaultValue("0") String traces,
			@QueryParam("perfo") @DefaultValue("0") String perfo,
			@QueryParam("indexBased") @DefaultValue("0") String indexBased) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getMultipleFilterableObjectInfo");

		ConfigTrace.Trace(strTraceKey, "Input Args : "
									+ "Input JSON : " + data);
		long startTime = System.currentTimeMillis();

		matrix.db.Context context = null;
		// The builder starts empty, but it is replaced by the one returned from JSonUtilities
		// before anything is added.
		JsonObjectBuilder oJsonObjectBuilder_Output = Json.createObjectBuilder();

		Response oResponse = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			String strDateTime = "";

			// The timestamp is taken before the transaction opens, so inDateTime reflects the
			// request start rather than the start of the database work.
			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			// The transaction opens before the argument object is built. An exception from the
			// argument constructor or from the query therefore reaches the catch block, where
			// abortContext runs.
			oConfigWSHelper.startTransaction(context);

			// indexBased is passed through as the raw query string, defaulting to "0". The body is
			// passed unchanged as data.
			GetMultipleFilterableObjectInfoRequiredFacets data_Args = new GetMultipleFilterableObjectInfoRequiredFacets(
					data, indexBased);
			oJsonObjectBuilder_Output = JSonUtilities.getMultipleFilterableObjectInfoAsJsonBuilder(context, data_Args);

			// These performance and traces blocks behave as in getConfiguredObjectInfo. Both
			// checks compare against the exact string "1".
			if (perfo.equals("1")) {
				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime)
						.add("duration", (System.currentTimeMillis() - startTime) + "  milliseconds").build());
			}
			if (traces.equals("1")) {
				oJsonObjectBuilder_Output.add("traces", "");
			}

		} catch (Exception e) {

			// The message prefix here is "Unknown Error occured", while getConfiguredObjectInfo
			// uses "Error occured". Both lead to status 500 through the Status constant or the
			// literal.
			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1",
					"Unknown Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);

			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;

		} finally {
			ConfigTrace.Trace(strTraceKey, "Shutdown context");
			// The context is released through the helper. This call is also reached when
			// getContext threw and context is still null.
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			ConfigTrace.TraceOut(strTraceKey);
		}

		String strJsonToReturn = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output Json : "+ strJsonToReturn);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");

		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;
	}

	/**
	 * getConfiguredExpressionXSLT(): Returns the configured expression XSLT as
	 * a JSON object.
	 * 
	 * @throws Exception
	 */
	@Path("/getConfiguredExpressionXSLT")
	@GET
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getConfiguredExpressionXSLT(@Context final HttpServletRequest request) throws Exception {
		// This endpoint takes nothing but the request. It has no perfo or traces flags and appends
		// nothing to the builder it receives.
		ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLT");
		matrix.db.Context context = null;
		long startTime = System.currentTimeMillis();
		JsonObjectBuilder oJsonOutputBuilder = null;
		Response oResponse = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {

			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			// A transaction is opened before the lookup, so a failure inside
			// getConfiguredExpressionXSLTAsJSONBuilder goes to the catch block, where the context
			// is aborted.
			oConfigWSHelper.startTransaction(context);
			oJsonOutputBuilder = JSonUtilities.getConfiguredExpressionXSLTAsJSONBuilder(context);

		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "Service execution failed ...!");
			JsonObject oOutputJson = oConfigWSHelper.createErrorJson("1", "Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);

			// This builds the 500 response inline and returns it from the catch block. The finally
			// block below still runs before the response leaves the method.
			return Response.status(500).entity(oOutputJson.toString()).build();

		} finally {
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			// As in getConfiguredObjectInfo, shutdown is called directly behind a null guard
			// instead of through the helper.
			if (context != null)
				context.shutdown();
			ConfigTrace.TraceOut(strTraceKey);

		}

		// The builder is serialized only after the context has been released, so it must hold all
		// of its data by the end of the try block.
		String strOutputJSON = oJsonOutputBuilder.build().toString();
		ConfigTrace.Trace(strTraceKey, " Output JSON object is : " + strOutputJSON);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
		oResponse = Response.status(200).entity(strOutputJSON).build();

		return oResponse;
	}

	/**
	 * The request body is wrapped unchanged in GetFilterablesVariantGridArgs. The output is
	 * whatever getFilterablesVariantGridAsJsonBuilder returns, optionally extended by the perfo
	 * and traces flags as in getMultipleFilterableObjectInfo.
	 */
	@Path("/getFilterablesVariantGrid")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getFilterablesVariantGrid(@Context final HttpServletRequest request, String data,
			@QueryParam("traces") @DefaultValue("0") String traces,
			@QueryParam("perfo") @DefaultValue("0") String perfo) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getFilterablesVariantGrid");

		// Unlike the earlier endpoints, the trace and perfo flags are logged along with the body.
		ConfigTrace.Trace(strTraceKey, "Input Args : "
									+ "Input Json : " + data
									+ " | Trace : " + traces
									+ " | Performance: " + perfo + " |");
		long startTime = System.currentTimeMillis();

		matrix.db.Context context = null;
		JsonObjectBuilder oJsonObjectBuilder_Output = Json.createObjectBuilder();

		Response oResponse = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			String strDateTime = "";

			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			// The transaction is opened after authentication and the timestamp, but before the
			// body is parsed into arguments.
			oConfigWSHelper.startTransaction(context);

			GetFilterablesVariantGridArgs data_Args = new GetFilterablesVariantGridArgs(data);
			oJsonObjectBuilder_Output = JSonUtilities.getFilterablesVariantGridAsJsonBuilder(context, data_Args);

			if (perfo.equals("1")) {
				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime)
						.add("duration", (System.currentTimeMillis() - startTime) + "  milliseconds").build());
			}
			if (traces.equals("1")) {
				oJsonObjectBuilder_Output.add("traces", "");
			}

		} catch (Exception e) {

			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1",
					"Unknown Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);

			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;

		} finally {
			ConfigTrace.Trace(strTraceKey, "ConfigNavigationWebServices.getFilterablesVariantGrid :shutdown context");
			// The helper call releases the context on both paths, including when getContext failed
			// and context is still null.
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			ConfigTrace.TraceOut(strTraceKey);
		}

		String strJsonToReturn = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output Json : "+ strJsonToReturn);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");

		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;
	}

	/**
	 * Three query values and the body form the arguments. This endpoint has no traces flag, so
	 * only the performance object can be appended to its output.
	 */
	@Path("/getStaticMapping")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getStaticMapping(@Context final HttpServletRequest request, String data,
			@QueryParam("cfgConf") @DefaultValue("0") String cfgConf,
			@QueryParam("perfo") @DefaultValue("0") String perfo,
			@QueryParam("appliedView") @DefaultValue("0") String appliedView,
			@QueryParam("appliedMode") @DefaultValue("0") String appliedMode) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getStaticMapping");
		ConfigTrace.Trace(strTraceKey,"Input Args : "
									+ "Input Json : " +data
									+ "| cfgConf : " + cfgConf
									+ " | Performance: " + perfo + " | "
									+ "| Applied View: " + appliedView + " | "
									+ "| Applied Mode: " + appliedMode + " |");
		
		long startTime = System.currentTimeMillis();

		matrix.db.Context context = null;
		JsonObjectBuilder oJsonObjectBuilder_Output = Json.createObjectBuilder();

		Response oResponse = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			String strDateTime = "";

			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			oConfigWSHelper.startTransaction(context);

			// The perfo flag is used here and is not passed on. The remaining query values keep
			// their declared order, followed by the body. Each defaults to "0" when it is absent.
			GetStaticMappingArgs data_Args = new GetStaticMappingArgs(cfgConf, appliedView, appliedMode, data);
			oJsonObjectBuilder_Output = JSonUtilities.getStaticMappingAsJsonBuilder(context, data_Args);

			// Only the performance entry is possible here. No traces key is ever added by this
			// endpoint.
			if (perfo.equals("1")) {
				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime)
						.add("duration", (System.currentTimeMillis() - startTime) + "  milliseconds").build());
			}

		} catch (Exception e) {

			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1",
					"Unknown Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);

			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;

		} finally {
			ConfigTrace.Trace(strTraceKey, "Shutdown context");
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			ConfigTrace.TraceOut(strTraceKey);
		}

		String strJsonToReturn = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output Json : " + strJsonToReturn);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");

		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;
	}

	/**
	 * The body is wrapped in GetMultipleConfigurationContextInfoArgs and handed over within a
	 * transaction. The perfo and traces flags work as in the other POST endpoints.
	 */
	@Path("/getMultipleConfigurationContextInfo")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getMultipleConfigurationContextInfo(@Context final HttpServletRequest request, String data,
			@QueryParam("traces") @DefaultValue("0") String traces,
			@QueryParam("perfo") @DefaultValue("0") String perfo) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getMultipleConfigurationContextInfo");
		
		ConfigTrace.Trace(strTraceKey, "Input Args : "
									+ "Input Json : " + data
									+ "| Trace : " + traces
									+ "| Performance: " + perfo + "|");
		
		long startTime = System.currentTimeMillis();

		matrix.db.Context context = null;
		// The builder starts as null, not empty, so the success path depends on JSonUtilities
		// returning a builder for the additions below.
		JsonObjectBuilder oJsonObjectBuilder_Output = null;
		Response oResponse = null;

		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			String strDateTime = "";
			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			// The transaction starts before the argument object is created, matching the other
			// POST endpoints that open one.
			oConfigWSHelper.startTransaction(context);

			GetMultipleConfigurationContextInfoArgs data_Args = new GetMultipleConfigurationContextInfoArgs(data);
			oJsonObjectBuilder_Output = JSonUtilities.getMultipleConfigurationContextInfoAsJsonBuilder(context,
					data_Args);

			if (perfo.equals("1")) {
				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime)
						.add("duration", (System.currentTimeMillis() - startTime) + "  milliseconds").build());
			}
			if (traces.equals("1")) {
				oJsonObjectBuilder_Output.add("traces", "");
			}

		} catch (Exception e) {

			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1",
					"Unknown Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);

			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;

		} finally {
			ConfigTrace.Trace(strTraceKey, "Shutdown context");
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			ConfigTrace.TraceOut(strTraceKey);
		}

		String strJsonToReturn = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output Json : "+ strJsonToReturn);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");

		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;

	}

	/**
	 * The body is wrapped in GetEffectivityValidityStatusFacets and evaluated within a
	 * transaction. Output options and error handling follow the shared pattern.
	 */
	@Path("/getEffectivityValidityStatus")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getEffectivityValidityStatus(@Context final HttpServletRequest request, String data,
			@QueryParam("traces") @DefaultValue("0") String traces,
			@QueryParam("Perfo") @DefaultValue("0") String perfo) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getEffectivityValidityStatus");
		ConfigTrace.Trace(strTraceKey,"Input Json :" + data
									+ " | Trace :" + traces
									+ " | Performance:" + perfo + "|");
		long startTime = System.currentTimeMillis();

		matrix.db.Context context = null;
		JsonObjectBuilder oJsonObjectBuilder_Output = Json.createObjectBuilder();

		Response oResponse = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {

			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			String strDateTime = "";

			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			// The transaction is opened before parsing, so any exception from the argument object
			// or the query ends in abortContext and a 500.
			oConfigWSHelper.startTransaction(context);

			GetEffectivityValidityStatusFacets data_Args = new GetEffectivityValidityStatusFacets(data);
			oJsonObjectBuilder_Output = JSonUtilities.getEffectivityValidityStatusAsJsonBuilder(context, data_Args);

			if (perfo.equals("1")) {

				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime)
						.add("duration", (System.currentTimeMillis() - startTime) + "  milliseconds").build());

			}

			if (traces.equals("1")) {
				oJsonObjectBuilder_Output.add("traces", "");
			}

		} catch (Exception e) {
			// This endpoint uses the "Error occured" prefix rather than "Unknown Error occured".
			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", "Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);
			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;

		} finally {

			// In this endpoint the timing trace and TraceOut come before the context is released,
			// the reverse of the order used by the other endpoints.
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			ConfigTrace.TraceOut(strTraceKey);
			oConfigWSHelper.shutDownContext(context);

		}

		// Serialization happens after the context has been released, as elsewhere. The builder
		// must already hold all of its entries.
		String strJSonObject = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output JSON Object is : " + strJSonObject);
		ConfigTrace.TraceOut(strTraceKey);

		oResponse = Response.status(Status.OK).entity(strJSonObject).build();

		return oResponse;
	}

	/**
	 * The body is wrapped in GetDicoAsXMLFacets and passed to getXMLDicoAsJsonBuilder within a
	 * transaction. The perfo and traces flags are supported.
	 */
	@Path("/getDicoAsXML")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getDicoAsXML(@Context final HttpServletRequest request, String data,
			@QueryParam("traces") @DefaultValue("0") String traces,
			@QueryParam("perfo") @DefaultValue("0") String perfo) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getDicoAsXML");
		ConfigTrace.Trace(strTraceKey, "Input JSON : " + data);
		
		long startTime = System.currentTimeMillis();
		matrix.db.Context context = null;
		// The builder stays null until JSonUtilities returns one.
		JsonObjectBuilder oJsonObjectBuilder_Output = null;

		Response oResponse = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {

			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);
			String strDateTime = "";

			if (perfo.equals("1"))
				strDateTime = oConfigWSHelper.getDateAndTime();

			oConfigWSHelper.startTransaction(context);

			GetDicoAsXMLFacets data_Args = new GetDicoAsXMLFacets(data);
			oJsonObjectBuilder_Output = JSonUtilities.getXMLDicoAsJsonBuilder(context, data_Args);

			if (perfo.equals("1")) {

				// Here the duration text has a single space before "milliseconds", where the other
				// endpoints use two.
				oJsonObjectBuilder_Output.add("performance", Json.createObjectBuilder().add("inDateTime", strDateTime)
						.add("duration", (System.currentTimeMillis() - startTime) + " milliseconds").build());
			}

			if (traces.equals("1")) {
				oJsonObjectBuilder_Output.add("traces", "");
			}

		} catch (Exception e) {

			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", "Error occured : " + e.getMessage());
			oConfigWSHelper.abortContext(context);
			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;

		} finally {
			ConfigTrace.Trace(strTraceKey, "Shutdown context");
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
			ConfigTrace.TraceOut(strTraceKey);
		}

		// The builder is serialized after the finally block, so everything it contains was
		// gathered while the context was still open.
		String strJsonToReturn = (oJsonObjectBuilder_Output.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output Json : " + strJsonToReturn);
		ConfigTrace.Trace(strTraceKey, "Execution succeeded");

		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;
	}

	/**
	 * This endpoint has no perfo, traces or timing and opens no transaction. Its error JSON
	 * carries only the raw exception message, with no prefix.
	 */
	@Path("/instancesBelongToFrozenEvolution")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response instancesBelongToFrozenEvolution(@Context final HttpServletRequest request, String data)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenEvolution");
		ConfigTrace.Trace(strTraceKey, "Input Json Object - " + data);
		matrix.db.Context context = null;
		Response oResponse = null;
		JsonObjectBuilder oJsonObjectBuilder = null;
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);

			// The argument object is built from the body alone. The context is passed separately
			// to the JSonUtilities call.
			InstancesBelongToFrozenEvolution data_Args = new InstancesBelongToFrozenEvolution(data);
			oJsonObjectBuilder = JSonUtilities.instancesBelongToFrozenEvolutionAsJsonBuilder(context, data_Args);

		} catch (Exception e) {

			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", e.getMessage());
			oConfigWSHelper.abortContext(context);
			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;
		} finally {
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.TraceOut(strTraceKey);
		}

		// This serializes the builder returned inside the try block. The context has already been
		// shut down at this point.
		String strJsonToReturn = (oJsonObjectBuilder.build()).toString();
		ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonToReturn);
		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;
	}

	/**
	 * The argument object receives the context as well as the body. JSonUtilities returns a
	 * finished JsonObject rather than a builder, so the output is serialized directly with no
	 * additions.
	 */
	@Path("/getOccurrencesEffectivities")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getOccurrencesEffectivities(@Context final HttpServletRequest request, String data)
			throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getOccurrencesEffectivities");
		ConfigTrace.Trace(strTraceKey, "Input Json Object - " + data);
		matrix.db.Context context = null;
		Response oResponse = null;
		JsonObject oJsonObject_Output = null;

		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();
		try {
			context = getContext(request, true);
			ConfigTrace.TraceUserDetails(strTraceKey, context);

			// The context is given to the argument constructor, so that constructor can itself use
			// the database. Its exceptions end in the same catch and abort path.
			GetOccurrencesEffectivities oArgs = new GetOccurrencesEffectivities(context, data);
			oJsonObject_Output = JSonUtilities.getOccurrencesEffectivitiesAsJson(context, oArgs);

		} catch (Exception e) {

			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", e.getMessage());
			oConfigWSHelper.abortContext(context);
			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;
		} finally {
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.TraceOut(strTraceKey);
		}

		// toString on the finished JsonObject produces the response body. No performance or traces
		// entries can be added here.
		String strJsonToReturn = oJsonObject_Output.toString();
		ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonToReturn);
		oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
		return oResponse;
	}

	/**
	 * The body is parsed with Jackson into GetImpactedInstancesFromEvolutions_In, rather than
	 * passed as a raw string to an argument class. Both the success and the error response are
	 * returned from inside the try statement.
	 */
	@Path("/getImpactedInstancesFromEvolutions")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getImpactedInstancesFromEvolutions(@Context final HttpServletRequest request, String data)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getImpactedInstancesFromEvolutions");

		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();
		matrix.db.Context context = null;
		Response oResponse = null;

		ObjectMapper oObjectMapper = null;
		GetImpactedInstancesFromEvolutions_In oInput = null;
		try {
			context = getContext(request, true);
			// A new ObjectMapper is created per call, with Jackson's default settings.
			oObjectMapper = new ObjectMapper();
			// Malformed JSON throws here. Under Jackson's defaults, so does a property the target
			// class does not map. Either case ends in the 500 path with the Jackson message in the
			// error JSON.
			oInput = oObjectMapper.readValue(data, GetImpactedInstancesFromEvolutions_In.class);
			JsonObject result = JSonUtilities.getImpactedInstancesFromEvolutions(context, oInput);
			String strJsonToReturn = result.toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonToReturn);
			oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
			// This returns from inside the try block. The finally block still releases the context
			// after the response object has been built.
			return oResponse;
		} catch (Exception e) {
			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", e.getMessage());
			oConfigWSHelper.abortContext(context);
			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();
			return oResponse;
		} finally {
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.TraceOut(strTraceKey);
		}

	}

	/**
	 * This method has one exit point. Both the success and the catch branch assign oResponse, and
	 * the method returns after the finally block has released the context.
	 */
	@Path("/getInstancesFromEvolutions")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getInstancesFromEvolutions(@Context final HttpServletRequest request, String data)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getInstancesFromEvolutions");

		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();
		matrix.db.Context context = null;
		Response oResponse = null;
		String strJsonToReturn = "";

		try {
			context = getContext(request, true);

			// As with getOccurrencesEffectivities, the context is passed to the argument
			// constructor as well as to the JSonUtilities call.
			GetInstancesFromEvolutions oGetInstancesFromEvolutions = new GetInstancesFromEvolutions(context, data);
			JsonObject oJsonObject_Output = JSonUtilities.getInstancesFromEvolutions(context,
					oGetInstancesFromEvolutions);

			// The output is serialized while the context is still open, unlike the builder-based
			// endpoints.
			strJsonToReturn = oJsonObject_Output.toString();
			ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonToReturn);
			oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();

		} catch (Exception e) {
			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", e.getMessage());
			oConfigWSHelper.abortContext(context);
			oResponse = Response.status(Status.INTERNAL_SERVER_ERROR).entity(oResultJson.toString()).build();

		} finally {
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.TraceOut(strTraceKey);
		}

		return oResponse;
	}

	/**
	 * This is the only endpoint that calls getContext with hasAuth set to false, and the only one
	 * that reports failures as 400 Bad Request instead of 500.
	 */
	@POST
	@Path("/getAvailableFeaturesAndOptions")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getAvailableFeaturesAndOptions(@Context final HttpServletRequest request, final String data)
			throws Exception {
		ConfigTrace.TraceIn(strTraceKey,"getAvailableFeaturesAndOptions");
		ConfigTrace.Trace(strTraceKey,"Input Json Object - " + data);

		matrix.db.Context context = null;
		Response oResponse = null;
		String strJsonToReturn = "";
		ConfigWebServicesHelper oConfigWSHelper = new ConfigWebServicesHelper();

		try {
			// The value false is passed as hasAuth. It is forwarded unchanged to
			// getAuthenticatedContext.
			context = getContext(request, false);

			// The argument object receives both the context and the body. The result is a finished
			// JsonObject that is serialized directly.
			JsonObject oJsonObject_Output = JSonUtilities.getAvailableFeaturesAndOptions(
					context, new GetAvailableVariantValues(context, data));
			strJsonToReturn = oJsonObject_Output.toString();

			ConfigTrace.Trace(strTraceKey,"Output Json Object - " + strJsonToReturn);

			oResponse = Response.status(Status.OK).entity(strJsonToReturn).build();
			return oResponse;

		} catch (Exception e) {

			// Here the abort comes before the error JSON is built, and the full exception is
			// traced rather than only its message.
			oConfigWSHelper.abortContext(context);
			ConfigTrace.Trace(strTraceKey, e);
			JsonObject oResultJson = oConfigWSHelper.createErrorJson("1", e.getMessage());

			// Any exception, including one raised while reading the request body, is answered with
			// status 400.
			oResponse = Response.status(Status.BAD_REQUEST).entity(oResultJson.toString()).build();
			return oResponse;
		} finally {
			oConfigWSHelper.shutDownContext(context);
			ConfigTrace.TraceOut(strTraceKey);
		}

	}

	/**
	 * This wraps getAuthenticatedContext from RestService and makes every returned context use the
	 * application VPLM. All endpoints call it before any other database work.
	 */
	private matrix.db.Context getContext(final HttpServletRequest request, boolean hasAuth) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getContext");
		matrix.db.Context context = null;
		try {
			// hasAuth is forwarded unchanged. The result may be null, which is returned as is.
			context = getAuthenticatedContext(request, hasAuth);
			// A null context skips the check. A context whose application is, for example, "X" is
			// switched to "VPLM". One already set to "VPLM" is left untouched, so the set call
			// only happens when needed.
			if (context != null && !"VPLM".equals(context.getApplication())) {
				ConfigTrace.Trace(strTraceKey,"Context was not valid. Setting it to valid value \"VPLM\"");
				context.setApplication("VPLM");
			}
		} catch (Exception e) {
			// Failures are traced, with the message and then the exception, and rethrown
			// unchanged. TraceOut is skipped on this path, and the calling endpoint's catch block
			// produces the error response.
			ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return context;
	}
}
