/*
 * Exposes a set of POST endpoints that each take a raw JSON request body and return a JSON string.
 * Each endpoint wraps the body in a request-facets object and gets an authenticated database
 * context through getContext, which forces the application to "VPLM". It then hands both to a
 * matching JSonUtilities method and returns the result with status 200. Any exception becomes a
 * JSON error object with code "1" and status 500. Some endpoints run the JSonUtilities call inside
 * an explicit start/commit transaction and abort the context on failure, and every endpoint shuts
 * the context down in a finally block. All tracing goes through one shared key, with TraceIn and
 * TraceOut bracketing each call.
 */
package com.lanvebex.plm.config.webservices.expression_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.expression_services.args.CheckEffectivityCoherencyFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.CommonOccurrencesFromCriteriasFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.ConfigFilterValidationRequiredFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.ConfigWhereUsedOptionsFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.EvolutionExpressionBoundAnalysisFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.GetAvailableDomainsReqFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.GetEffectivitiesCriteriasStatusFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.GetFrozenEvolutionsForInstances;
import com.lanvebex.plm.config.webservices.expression_services.args.GetOccurrencesEffectivitiesAsUnitsFacets;
import com.lanvebex.plm.config.webservices.expression_services.args.IsEvolutionEffCoverGivenEvolutionRange;
import com.lanvebex.plm.config.webservices.expression_services.args.SpecificOccurrencesFromCriteriasFacets;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * Every endpoint path below is relative to this root, so a client posts to
 * "/expressionServices/whereUsed" and so on.
 */
@Path("/expressionServices")
public class ConfigExpressionWebServices extends RestService {

	/**
	 * Shared trace category for every ConfigTrace call in this class, so the output of all
	 * endpoints lands under one key.
	 */
	private final static String strTraceKey = "ConfigWebServicesModeler";

	  /**
	   * Only the exact string "1" turns on the optional extras: "perfo" adds a performance block
	   * and "traces" adds a traces key. Any other value, including the default "0", leaves them
	   * out.
	   */
	  @POST
	  @Path("/filterValidation")
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response filterValidation(@Context HttpServletRequest request, String inputJson, @DefaultValue("0") @QueryParam("traces") String traces, @DefaultValue("0") @QueryParam("perfo") String perfo) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey , "filterValidation");
		  ConfigTrace.Trace(strTraceKey , "Input JSON : " + inputJson);
		  
		  // Stays null if getContext throws, and the catch and finally blocks still pass this
		  // possibly null context to abortContext and shutDownContext.
		  matrix.db.Context context = null;
		  JsonObject result = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  // Taken before authentication, so every reported duration includes the time spent
		  // getting the context.
		  long startTime = System.currentTimeMillis();
		  JsonObjectBuilder out = null;
		  
		  try
		  {
			  context = getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  
			  // Stays empty unless perfo is "1", and it is read only when the performance block is
			  // written.
			  String startTimeStr = "";
			  if (perfo.equals("1"))
			  {
				  startTimeStr = util.getDateAndTime();
			  }
			  
			  // The transaction covers only the JSonUtilities call. The performance and traces
			  // additions below change only the in-memory builder, so they come after the commit.
			  util.startTransaction(context);       
			  

			  // Parsing the body happens inside the try, so malformed input surfaces as a 500
			  // error response rather than escaping the method.
			  out = JSonUtilities.filterValidationAsJsonBuilder(context, new ConfigFilterValidationRequiredFacets(inputJson));
	   
			  util.commitTransaction(context);
			  
			  if (perfo.equals("1"))
			  {
				  // The duration is a long concatenated with a string, so a start at 1000 ms and a
				  // current time of 1250 ms gives the text "250  milliseconds", not a number.
				  out.add("performance",JsonBuilderFactoryObj.createObjectBuilder()
						  	.add("inDateTime", startTimeStr)
						  	.add("duration", System.currentTimeMillis() - startTime + "  milliseconds")
						  	.build());
			  }
			  
			  if (traces.equals("1"))
			  {
					// The traces key is always an empty string; it only marks that traces were
					// requested.
					out.add("traces", "");
			  }
			 
			  ConfigTrace.Trace(strTraceKey , "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
		  }
		  catch (Exception e)
		  {
			  // A null exception message is concatenated as the text "null", giving "Unknown Error
			  // occured : null".
			  result = util.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
		      util.abortContext(context);
		      ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) +"milliseconds");
		      // Here TraceOut sits in the catch instead of the finally. The success path calls it
		      // separately after building the output, so each path calls it once.
		      ConfigTrace.TraceOut(strTraceKey);
		      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result.toString()).build();

		  }
		  finally
		  {
		      // Runs on both paths, and on the error path only after the catch's response has been
		      // built. On success the context is already shut down before the builder is turned
		      // into text below.
		      ConfigTrace.Trace(strTraceKey , "shutdown context");
		      util.shutDownContext(context);
		  }
		  
		  // Reaching this line means no exception was caught, so out was assigned by the
		  // JSonUtilities call.
		  String outputResult = out.build().toString();
		  ConfigTrace.Trace(strTraceKey, "OutputJson : " + outputResult);
		  ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
		  ConfigTrace.TraceOut(strTraceKey);
		
		  return Response.status(200).entity(outputResult.toString()).build();
	  }
	  
	  /**
	   * Instance field declared between methods. Json.createBuilderFactory with a null map gives a
	   * factory with no configuration, and only the performance blocks use it.
	   */
	  private JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);
	  
	  /**
	   * Follows the same transaction pattern as filterValidation but takes no query parameters.
	   * TraceOut lives in the finally, so the catch does not call it.
	   */
	  @POST
	  @Path("/whereUsed")
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response whereUsed(@Context HttpServletRequest request, String inputJson) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey , "whereUsed");
		  ConfigTrace.Trace(strTraceKey , "Input JSON : " + inputJson);
		  
		  matrix.db.Context context = null;
		  JsonObject result = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  long startTime = System.currentTimeMillis();
		  JsonObjectBuilder out = null;
		  
		  try
		  {
			  context = getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  
			  util.startTransaction(context);       
			  
			  // The facets constructor parses the body, and the JSonUtilities call runs inside the
			  // open transaction.
			  out = JSonUtilities.whereUsedAsJsonBuilder(context, new ConfigWhereUsedOptionsFacets(inputJson));
			  
			  util.commitTransaction(context);
		  }
		  catch (Exception e)
		  {
			  result = util.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
			  util.abortContext(context);
			  ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) +"milliseconds");
			  // No TraceOut here because the finally block below performs it after this return
			  // value is computed.
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result.toString()).build();
		  }
		  finally
		  {
			  ConfigTrace.Trace(strTraceKey , "shutdown context");
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
		  String outputResult = out.build().toString();
		  ConfigTrace.Trace(strTraceKey, "OutputJson : " + outputResult);
		  ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
		
		  return Response.status(200).entity(outputResult.toString()).build();
	  }
	  
	  
	  
	  /**
	   * Same start, commit and abort handling as whereUsed, with the total time traced only when
	   * the call succeeds.
	   */
	  @Path("/getAvailableDomains")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response getAvailableDomains(@Context HttpServletRequest request, String inputJSON) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey, "getAvailableDomains");
		  ConfigTrace.Trace(strTraceKey, "Input Json - " + inputJSON);
		  
		  long startTime = System.currentTimeMillis();
		  matrix.db.Context context = null;
		  Json.createObjectBuilder();
		  JsonObjectBuilder out = null;

		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  try
		  {
			  context = getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  util.startTransaction(context);
			  out = JSonUtilities.getAvailableDomainsAsJsonBuilder(context, 
					  													new GetAvailableDomainsReqFacets(inputJSON));
			  // The commit comes before the timing trace, so the logged time includes the commit.
			  util.commitTransaction(context);
			  
			  ConfigTrace.Trace(strTraceKey , "Total execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
		  }
		  catch (Exception e)
		  {
	        // Declared locally in the catch, unlike in filterValidation, since no other path needs
	        // it.
	        JsonObject result = util.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
	        util.abortContext(context);
	        ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) +"milliseconds");
	        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result.toString()).build();

		  }
		  finally
		  {
	        ConfigTrace.Trace(strTraceKey , "shutdown context");
	        util.shutDownContext(context);
	        ConfigTrace.TraceOut(strTraceKey);
		  }
		  
		  String outputResult = out.build().toString();
		  ConfigTrace.Trace(strTraceKey, "OutputJson : " + outputResult);
		  ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
		
		return Response.status(200).entity(outputResult.toString()).build();
	  }
	  
	  
	  /**
	   * Unlike filterValidation, the response is built and returned inside the try. That lets the
	   * finally log the execution time on both the success and the error path.
	   */
	  @Path("/getEffectivitiesCriteriasStatus")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response getEffectivitiesCriteriasStatus(@Context HttpServletRequest request, String inputJson, @DefaultValue("0") @QueryParam("traces") String traces, @DefaultValue("0") @QueryParam("perfo") String perfo) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey , "filterValidation");
		  // Also logs the raw traces and perfo values, so a value other than "1" can be spotted
		  // when the extras are missing.
		  ConfigTrace.Trace(strTraceKey , "Input JSON : " + inputJson +" , traces - "+ traces +", perfo - "+perfo);
		  
		  matrix.db.Context context = null;
		  JsonObject result = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  long startTime = System.currentTimeMillis();
		  JsonObjectBuilder out = null;
		  
		  try
		  {
			  context = getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  
			  String startTimeStr = "";
			  if (perfo.equals("1"))
			  {
				  startTimeStr = util.getDateAndTime();
			  }
			  
			  util.startTransaction(context);       
			  

			  out = JSonUtilities.getEffectivitiesCriteriasStatusAsJsonBuilder(context, new GetEffectivitiesCriteriasStatusFacets(inputJson));
			  util.commitTransaction(context);
	   
			  
			  // The duration here is measured right after the query and the commit.
			  if (perfo.equals("1"))
			  {
				  // Same duration format as in filterValidation, for example "250  milliseconds".
				  out.add("performance",JsonBuilderFactoryObj.createObjectBuilder()
						  	.add("inDateTime", startTimeStr)
						  	.add("duration", System.currentTimeMillis() - startTime + "  milliseconds")
						  	.build());
			  }
			  
			  if (traces.equals("1"))
			  {
					out.add("traces", "");
			  }
			 
			  // Serializing inside the try means a failure here is also turned into a 500 error
			  // response.
			  String outputResult = out.build().toString();
			  ConfigTrace.Trace(strTraceKey, "OutputJson : " + outputResult);
			  ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
			
			  return Response.status(200).entity(outputResult.toString()).build();
		  }
		  catch (Exception e)
		  {
			  result = util.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
		      // The trace text here has no timing; the finally block below records it for this
		      // path too.
		      util.abortContext(context);
		      
		      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result.toString()).build();
		  }
		  finally
		  {
		      // Measured after the response has been built, so it can be slightly larger than the
		      // duration reported in the performance block.
		      ConfigTrace.Trace(strTraceKey, "Execution time : "  + (System.currentTimeMillis() - startTime) +"milliseconds");
		      ConfigTrace.Trace(strTraceKey , "shutdown context");
		      util.shutDownContext(context);
		      ConfigTrace.TraceOut(strTraceKey);
		  }
	  }

	  /**
	   * The Java method name differs from the URL path. No explicit transaction is started or
	   * committed here, yet abortContext is still called on failure.
	   */
	  @Path("/evolutionExpressionBoundAnalysis")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response getEvolutionExpressionBoundAnalysis(@Context HttpServletRequest request, String inputJson) throws Exception{

		  ConfigTrace.TraceIn(strTraceKey, "getEvolutionExpressionBoundAnalysis");
		  ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
		  
		  matrix.db.Context context= null;
		  JsonObjectBuilder jsonOutput = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  
		  try
		  {
			  context= getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  // The bean parses the raw body. Its constructor runs inside the try, so parse errors
			  // go to the catch.
			  EvolutionExpressionBoundAnalysisFacets reqBean = new EvolutionExpressionBoundAnalysisFacets(inputJson);
			  JsonObjectBuilder outputJsonObj = JSonUtilities.getEvolutionExpressionBoundAnalysisAsJsonBuilder(context, reqBean);
			  String outputJson = outputJsonObj.build().toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object - " + outputJson);
			  
			  return Response.status(200).entity(outputJson.toString()).build();
		  }
		  catch(Exception e)
		  {
			  // Unlike the earlier endpoints, the raw exception message is passed without the
			  // "Unknown Error occured" prefix.
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  util.abortContext(context);
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
			  
		  }
		  finally{
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }
	  
	  /**
	   * Same flow as the bound-analysis endpoint: parse, delegate, serialize, with abort and
	   * shutdown on failure.
	   */
	  @Path("/checkEffectivityCoherency")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response checkEffectivityCoherency(@Context HttpServletRequest request, String inputJson) throws Exception{

		  ConfigTrace.TraceIn(strTraceKey, "checkEffectivityCoherency");
		  
		  matrix.db.Context context= null;
		  JsonObjectBuilder jsonOutput = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  
		  try
		  {
			  // Logged inside the try, after TraceIn, rather than before the context variables are
			  // set up.
			  ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
			  context= getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  CheckEffectivityCoherencyFacets reqBean = new CheckEffectivityCoherencyFacets(inputJson);
			  JsonObjectBuilder outputJsonObj = JSonUtilities.checkEffectivityCoherencyAsJsonBuilder(context, reqBean);
			  String outputJson = outputJsonObj.build().toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object - " + outputJson);
			  
			  return Response.status(200).entity(outputJson.toString()).build();
		  }
		  catch(Exception e)
		  {
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  util.abortContext(context);
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
			  
		  }
		  finally{
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }
	  
	  /**
	   * No builder is involved. The JSonUtilities result is turned into text directly with
	   * toString.
	   */
	  @Path("/getOccurrencesEffectivitiesAsUnits")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response getOccurrencesEffectivitiesAsUnits(@Context HttpServletRequest request, String inputJson) throws Exception{

		  ConfigTrace.TraceIn(strTraceKey, "getOccurrencesEffectivitiesAsUnits");
		  
		  matrix.db.Context context= null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  
		  try
		  {
			  ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
			  context= getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  GetOccurrencesEffectivitiesAsUnitsFacets reqBean = new GetOccurrencesEffectivitiesAsUnitsFacets(inputJson);
			  // Any exception from the lookup or from toString goes to the catch and yields a 500
			  // response.
			  String outputJson = JSonUtilities.getOccuEffAsUnitsAsJSON(context, reqBean).toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object - " + outputJson);
			  
			  return Response.status(200).entity(outputJson.toString()).build();
		  }
		  catch(Exception e)
		  {
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  util.abortContext(context);
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
			  
		  }
		  finally{
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }
	  
	  /**
	   * Shares the direct-toString pattern of getOccurrencesEffectivitiesAsUnits, with the same
	   * abort and shutdown handling.
	   */
	  @Path("/commonOccurrencesFromCriterias")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response commonOccurrencesFromCriterias(@Context HttpServletRequest request, String inputJson) throws Exception{

		  ConfigTrace.TraceIn(strTraceKey, "commonOccurrencesFromCriterias");
		  
		  matrix.db.Context context= null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  
		  try
		  {
			  ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
			  context= getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  CommonOccurrencesFromCriteriasFacets reqBean = new CommonOccurrencesFromCriteriasFacets(inputJson);
			  String outputJson = JSonUtilities.getCommonOccurrencesFromCriteriasAsJSON(context, reqBean).toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object - " + outputJson);
			  
			  return Response.status(200).entity(outputJson.toString()).build();
		  }
		  catch(Exception e)
		  {
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  util.abortContext(context);
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
			  
		  }
		  finally{
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }
	  
	  /**
	   * Mirrors commonOccurrencesFromCriterias with a different request bean and JSonUtilities
	   * entry point.
	   */
	  @Path("/specificOccurrencesFromCriterias")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response specificOccurrencesFromCriterias(@Context HttpServletRequest request, String inputJson) throws Exception{

		  ConfigTrace.TraceIn(strTraceKey, "specificOccurrencesFromCriterias");
		  
		  matrix.db.Context context= null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  
		  try
		  {
			  ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
			  context= getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  SpecificOccurrencesFromCriteriasFacets reqBean = new SpecificOccurrencesFromCriteriasFacets(inputJson);
			  String outputJson = JSonUtilities.getSpecificOccurrencesFromCriteriasAsJSON(context, reqBean).toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object - " + outputJson);
			  
			  return Response.status(200).entity(outputJson.toString()).build();
		  }
		  catch(Exception e)
		  {
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  util.abortContext(context);
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
			  
		  }
		  finally{
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }
	  
	  /**
	   * Uses no explicit transaction. The input is logged inside the try and the output string is
	   * traced before the 200 response.
	   */
	  @Path("/getFrozenEvolutionsForInstances")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response getFrozenEvolutionsForInstances(@Context HttpServletRequest request, String inputJson) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey, "getFrozenEvolutionsForInstances");
		  matrix.db.Context context = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  try
		  {
			  ConfigTrace.Trace(strTraceKey, "Input Json Object is - " + inputJson);
			  context = getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  
			  // The bean constructor parses the body, so invalid input fails here and reaches the
			  // catch.
			  GetFrozenEvolutionsForInstances reqBean = new GetFrozenEvolutionsForInstances(inputJson);
			  String outputjsonString = JSonUtilities.getFrozenEvolutionsForInstancesAsJSON(context, reqBean).toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object is - " + outputjsonString);
			  return Response.status(200).entity(outputjsonString.toString()).build();
		  }
		  catch(Exception e)
		  {
			  // On failure this method only traces the error and returns 500. Its finally block
			  // shuts down the context and calls TraceOut.
			  ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
		  }
		  finally
		  {
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }
	  
	  /**
	   * Same structure as getFrozenEvolutionsForInstances: the error is traced, abortContext is
	   * not called, and the finally shuts the context down.
	   */
	  @Path("/isEvolutionEffectivitiesCoverGivenEvolutionRange")
	  @POST
	  @Consumes({"application/json","application/ds-json"})
	  @Produces({"application/json","application/ds-json"})
	  public Response isEvolutionEffectivitiesCoverGivenEvolutionRange(@Context HttpServletRequest request, String inputJson) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey, "isEvolutionEffectivitiesCoverGivenEvolutionRange");
		  matrix.db.Context context = null;
		  ConfigWebServicesHelper util = new ConfigWebServicesHelper();
		  try
		  {
			  ConfigTrace.Trace(strTraceKey, "Input Json Object is - " + inputJson);
			  context = getContext(request, true);
			  ConfigTrace.TraceUserDetails(strTraceKey, context);
			  
			  IsEvolutionEffCoverGivenEvolutionRange reqBean = new IsEvolutionEffCoverGivenEvolutionRange(inputJson);
			  String outputjsonString = JSonUtilities.isEvolutionEffectivitiesCoverGivenEvolutionRangeAsJSON(context, reqBean).toString();
			  
			  ConfigTrace.Trace(strTraceKey, "Output Json Object is - " + outputjsonString);
			  return Response.status(200).entity(outputjsonString.toString()).build();
		  }
		  catch(Exception e)
		  {
			  // The message is traced before the error JSON is built, so it is recorded even if
			  // building the error fails.
			  ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
			  JsonObject error = util.createErrorJson("1", e.getMessage());
			  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
		  }
		  finally
		  {
			  util.shutDownContext(context);
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  
	  }


	  /**
	   * Wraps the inherited getAuthenticatedContext call, passing transactionTypeMQL through
	   * unchanged; every caller in this class passes true. A null context is returned as is,
	   * without the application check.
	   */
	  private matrix.db.Context getContext(HttpServletRequest request, boolean transactionTypeMQL) throws Exception
	  {
		  ConfigTrace.TraceIn(strTraceKey, "getContext");
		  matrix.db.Context context = null;
		  try{
			  context = getAuthenticatedContext(request, transactionTypeMQL);
			  if(context!=null)
			  {
				  // Putting the literal first means a null application value also fails the check
				  // and is replaced with "VPLM".
				  if(!"VPLM".equals(context.getApplication()))
				  {
					  ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
					  context.setApplication("VPLM");
				  }
			  }
		  }
		  catch (Exception ex) {
			  ConfigTrace.Trace(strTraceKey, "ERROR : " + ex.getMessage());
			  ConfigTrace.Trace(strTraceKey, ex);
			  // Rethrown after tracing, so the calling endpoint's catch still turns it into a 500
			  // response; TraceOut runs in the finally either way.
			  throw ex;
		  }
		  finally {
			  ConfigTrace.TraceOut(strTraceKey);
		  }
		  return context;
	  }	  
}
