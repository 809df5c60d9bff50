/*
 * Exposes POST endpoints under /authoringServices that change configuration data on PLM objects
 * and reply with JSON. The data includes effectivities, product configurations, configuration
 * contexts, criteria and static mappings. Each endpoint follows one sequence: get an authenticated
 * context through getContext, which sets its application to VPLM when it differs, open a
 * transaction through a fresh ConfigWebServicesHelper, pass the body or query values to a matching
 * JSonUtilities method, commit, and return the result with status 200. An exception inside the try
 * aborts the context and becomes helper-built error JSON with status 500. A finally block shuts
 * the context down on both paths. Endpoints that take perfo and traces flags add timing data and
 * an empty traces member to the reply.
 */
package com.lanvebex.plm.config.webservices.authoring_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.authoring_services.args.AttachConfigurationContexts;
import com.lanvebex.plm.config.webservices.authoring_services.args.ConfiguredObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.DetachConfigurationContexts;
import com.lanvebex.plm.config.webservices.authoring_services.args.EvolveInstanceArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.ExtendEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.FilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.PasteFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.PasteVariantEffectivitiesArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.RemoveProductConfiguration;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetCriterias;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetEvolutionEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetMultipleFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetVariantEffectivitiesArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetFilterableObjectInfoReqFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetMultipleFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.UpdateStaticMappingDefinition;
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

import java.util.Set;

/*
 * Class which provides web services for Variant Effectivity Actions on Instance attributes
 */
@Path("/authoringServices")
public class ConfigAuthoringWebServices extends RestService {

    /**
     * Trace key passed to every ConfigTrace call in this class, so all endpoints and getContext
     * log under one channel.
     */
    private static final String strTraceKey = "ConfigWebServicesModeler";

    /**
     * Factory created with a null configuration map, so it uses default builder settings. It is
     * held per instance and used only to build the nested performance object that flagged
     * endpoints add to their replies.
     */
    private JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);

    /**
     * Sets the effectivity on the mandatory object and
     * returns the effect of the effectivity expression on composite objects if specified.
     *
     * @param  request HttpServletRequest
     *
     * @param  inputjson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/setFilterableObjectInfo")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response setFilterableObjectInfo(
            @Context HttpServletRequest request,
            String inputjson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo)

            throws Exception {
        // Opens the trace section that the finally block closes with TraceOut, so both the success
        // path and the error return are bracketed in the log.
        ConfigTrace.TraceIn(strTraceKey, "setFilterableObjectInfo");
        // The whole request body is logged as received, before any parsing. The flags default to
        // "0" through @DefaultValue when the query omits them, so the equals checks below work on
        // a non-null string in that case.
        ConfigTrace.Trace(strTraceKey, "Input Args : " + "Input Json : " + inputjson
                + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        // The start time is taken before the context is obtained. Both the performance duration
        // and the final execution-time trace therefore include authentication, the transaction and
        // the JSonUtilities call.
        long startTime = System.currentTimeMillis();
        // Context and builder start as null because the try assigns them while catch, finally and
        // the code after the block read them. If getContext throws, abortContext and
        // shutDownContext receive null.
        matrix.db.Context context = null;
        JsonObjectBuilder outJsonObj = null;
        // A new helper for each request handles the transaction calls, the error JSON, the
        // timestamp and the context shutdown for this call only.
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();

        try {
            // Obtaining the context inside the try means an authentication failure from getContext
            // also becomes a 500 error JSON instead of leaving the method.
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String requestStartTime = "";

            // The wall-clock start stamp is fetched only when perfo is exactly "1". Any other
            // value, such as "true" or "yes", leaves it empty and skips the performance block.
            if (strPerfo.equals("1")){
                requestStartTime=helperObj.getDateAndTime();
            }

            // The JSonUtilities call runs between startTransaction and commitTransaction on the
            // same context. An exception from it skips the commit and reaches the catch, which
            // calls abortContext instead.
            helperObj.startTransaction(context);

            // The raw JSON string is parsed by the FilterableObjectInfoArgs constructor inside the
            // try. Malformed input therefore surfaces as an exception and becomes a 500 error
            // reply.
            outJsonObj = JSonUtilities.setEffectivityAsJsonBuilder(context, new FilterableObjectInfoArgs(inputjson));

            helperObj.commitTransaction(context);

            // Performance data is added after the commit, so the duration covers the commit too.
            // For example, a start at 1000 ms and this line at 1250 ms give "250  milliseconds"
            // with two spaces, next to the start stamp under inDateTime. JsonObjectBuilder.add
            // replaces any performance member the utility already put in the builder.
            if (strPerfo.equals("1")){
                outJsonObj.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", requestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            // With traces set to "1" the reply only gains a traces member holding an empty string.
            // No trace text is collected into it here.
            if (strTraces.equals("1")) {
                outJsonObj.add("traces", "");
            }
        } catch (Exception e) {
            // The helper wraps the prefixed exception message into the error JSON. A null message
            // gives the text "null" after the prefix, through string concatenation.
            JsonObject outJson = helperObj.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
            // Runs after the error JSON is built. Java evaluates the return value next and then
            // still runs the finally block, so shutDownContext follows this abort.
            helperObj.abortContext(context);
            // Status 500 is used for every failure caught here, including input parsing errors.
            // Callers can tell causes apart only through the error JSON text.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            // This total is measured in the finally block, so it is logged on both success and
            // failure. On success it is at least as large as the duration reported in the reply.
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "shutdown context");
            // Shutdown runs on both paths through the try, including after the error response has
            // been prepared.
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // The build runs after the finally block and outside the try, so an exception here leaves
        // the method instead of becoming the JSON error reply, and the context is already shut
        // down. Reaching this line means the try finished without an exception.
        String outJsonString = outJsonObj.build().toString();
        // The full reply is logged before it is returned, so large results appear whole in the
        // trace output.
        ConfigTrace.Trace(strTraceKey, "Output Json : " + outJsonString);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(outJsonString).build();
    }

    /**
     * Sets the effectivity on the specified Product Variant and
     * returns the effect of the effectivity expression on composite objects as requested by the caller.
     *
     * @param  request HttpServletRequest
     *
     * @param  strInputJson String
     *
     * @param strRetCfgCtxt flag for configuration contexts in reply.
     *
     * @param strRetCfg Boolean value /flag for configuration in reply.
     *
     * @param strRetEnabledCriteria Boolean value /flag for enabled criteria in reply.
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/setConfiguredObjectInfo")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response setConfiguredObjectInfo(
            @Context HttpServletRequest request,
            String strInputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo,
            @DefaultValue("0") @QueryParam("cfgCtxt")   String strRetCfgCtxt,
            @DefaultValue("0") @QueryParam("configurations")   String strRetCfg,
            @DefaultValue("0") @QueryParam("enabledCriteria")   String strRetEnabledCriteria) throws Exception {
        // Same flow as setFilterableObjectInfo with three extra reply-shaping flags. All inputs
        // are joined into one trace line with no separators between the values.
        ConfigTrace.TraceIn(strTraceKey, "setConfiguredObjectInfo");
        ConfigTrace.Trace(strTraceKey,"Input Args : " + "Input Json : " + strInputJson + "Trace : " + strTraces + "Performance: " + strPerfo + "Cfg ctxt : " + strRetCfgCtxt + "Configurations : " + strRetCfg + "Enabled Criteria : " + strRetEnabledCriteria);
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder outputJson = null;
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String requestStartTime = "";

            if (strPerfo.equals("1")){
                requestStartTime=helperObj.getDateAndTime();
            }

            helperObj.startTransaction(context);
            // The cfgCtxt, configurations and enabledCriteria flags are passed on as raw strings
            // with no check here. Reading values such as "1" or "0" is left to
            // ConfiguredObjectInfoRequiredFacets, and each defaults to "0" when omitted.
            outputJson = JSonUtilities.setConfiguredObjectDetailsAsJsonBuilder(context, new ConfiguredObjectInfoRequiredFacets( strInputJson, strRetCfgCtxt, strRetCfg, strRetEnabledCriteria));
            helperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJson.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", requestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJson.add("traces", "");
            }
        } catch (Exception e) {
            // Unlike most endpoints here, the error text is the exception message alone, without
            // the "Unknown Error occured" prefix.
            JsonObject outJson = helperObj.createErrorJson("1",e.getMessage());
            helperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "shutdown context");
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // As in setFilterableObjectInfo, this build and the success traces run only after the
        // context has been shut down in the finally block.
        String strOutputJson = outputJson.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Removes any effectivity on an instance for the requested object types and returns the updated effectivities created on the instance.
     *
     * @param  request HttpServletRequest
     *
     * @param  inputjson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/unsetFilterableObjectInfo")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response unsetFilterableObjectInfo(
            @Context HttpServletRequest request,
            String inputjson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception {
        // Removes effectivities through UnsetFilterableObjectInfoReqFacets, with the same
        // transaction, timing and error handling as setFilterableObjectInfo.
        ConfigTrace.TraceIn(strTraceKey, "unsetFilterableObjectInfo");
        ConfigTrace.Trace(strTraceKey,"Input Args : Input Json : " + inputjson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        JsonObjectBuilder outputJson = null;
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();

        try {
            context =  getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String requestStartTime = "";

            if (strPerfo.equals("1")){
                requestStartTime=helperObj.getDateAndTime();
            }

            helperObj.startTransaction(context);
            // The argument object is built from the raw body after startTransaction, so a parse
            // failure takes the same abort path as a failure during the removal itself.
            outputJson = JSonUtilities.unsetFilterableObjectInfoAsJsonBuilder(context, new UnsetFilterableObjectInfoReqFacets(inputjson));
            helperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJson.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", requestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJson.add("traces", "");
            }
        } catch (Exception e) {
            // The message keeps the "Unknown Error occured" prefix even when the cause is invalid
            // input rather than an unexpected fault.
            JsonObject outJson = helperObj.createErrorJson("1","Unknown Error occured : " + e.getMessage());
            helperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "Shutdown context");
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // Reached only when the try completed. The builder comes from the unset utility, possibly
        // extended with performance and traces members.
        String strOutputJson = outputJson.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Sets the effectivity on multiple mandatory object and returns the effectivity expression and the effect on composite objects if specified.
     *
     * @param  request HttpServletRequest
     *
     * @param  inputJson    String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/setMultipleFilterableObjectInfo")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response setMultipleFilterableObjectInfo(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception {
        // Batch form of setFilterableObjectInfo. One JSonUtilities call runs inside a single
        // transaction, so any exception it raises aborts the whole request rather than a single
        // object.
        ConfigTrace.TraceIn(strTraceKey, "setMultipleFilterableObjectInfo");
        ConfigTrace.Trace(strTraceKey,"Input Args : Input Json : " + inputJson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObj = null;
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();

        try {
            context =  getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String strRequestStartTime = "";

            if (strPerfo.equals("1")){
                strRequestStartTime=helperObj.getDateAndTime();
            }

            helperObj.startTransaction(context);
            // The second constructor argument is fixed to false for this endpoint, and no query
            // parameter can change it.
            outputJsonObj = JSonUtilities.setEffectivityOnMultipleInstancesAsJsonBuilder(context, new SetMultipleFilterableObjectInfoArgs(inputJson, false));
            helperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJsonObj.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", strRequestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJsonObj.add("traces", "");
            }
        } catch (Exception e) {
            // Same error shape as the single-object endpoint: a prefixed message, an abort, then
            // status 500.
            JsonObject outJson = helperObj.createErrorJson("1","Unknown Error occured : " + e.getMessage());
            helperObj.abortContext(context);
            return  Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "shutdown context");
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // As with the other endpoints that use builders, building and logging the reply happen
        // after the context is shut down.
        String strOutputJson = outputJsonObj.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Converts the existing Instance to the requested Product Configuration based on the specified view and mode and returns if the insertion was successful.
     *
     * @param  request HttpServletRequest
     *
     * @param  strInstanceId String ID of the instance for which product configuration must be set
     *
     * @param  strProductCfgId String ID of the product configuration to set on the instance
     *
     * @param  strRetCfg String View, "Current" or "Projected"
     *
     * @param  strIterateMode String Mode, "Strict" or "150%"
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/insertProductConfiguration")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response insertProductConfiguration(
            @Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("InstanceId") String strInstanceId,
            @DefaultValue("") @QueryParam("ProductConfigurationId") String strProductCfgId,
            @QueryParam("View") String strRetCfg,
            @QueryParam("Mode") String strIterateMode) throws Exception {
        // Takes its input from query parameters rather than the body. The two identifiers default
        // to an empty string, while View and Mode have no default and are null when omitted.
        ConfigTrace.TraceIn(strTraceKey, "insertProductConfiguration");
        ConfigTrace.Trace(strTraceKey,"Input Args : " + "Instance ID : " + strInstanceId + "| Product Configuration Id : " + strProductCfgId + "| View : " + strRetCfg + "| Mode : " + strIterateMode + "|");
        final long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder insertProductConfigurationJsonObjb = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        try {
            // The identifier checks run before any context is obtained. Failing them jumps to the
            // catch with the context still null, so abortContext and shutDownContext are called
            // with null.
            if (null == strInstanceId || strInstanceId.isEmpty()) {
                throw new Exception("Mandatory attribute InstanceId is empty or null....!");
            }

            if (null == strProductCfgId || strProductCfgId.isEmpty()) {
                throw new Exception("Mandatory attribute ProductConfigurationId is empty or null....!");
            }

            //Input validations
            Set<String> parameters = request.getParameterMap().keySet();
            // View is checked only when its name is present among the request parameters, so an
            // omitted View passes null to the utility. The comparison is exact and case-sensitive:
            // "current", or the empty value from "View=", is rejected.
            if (parameters.contains("View")) {
                if (!("Current".equals(strRetCfg) ||
                        "Projected".equals(strRetCfg))) {
                    throw new Exception("ERROR : Given view \"" + strRetCfg + "\" is incorrect. Valid values for View are \"Current\", \"Projected\"");
                }
            }

            // Mode follows the same presence rule. In a URL the percent sign must be encoded, so a
            // caller sends Mode=150%25 for the decoded value "150%" to match.
            if (parameters.contains("Mode")) {
                if (!("Strict".equals(strIterateMode) ||
                        "150%".equals(strIterateMode))) {
                    // Validation failures are thrown as plain exceptions. They end up in the
                    // generic error text after the "Unknown Error occured" prefix, with status 500
                    // rather than a client-error status.
                    throw new Exception("ERROR : Given mode \"" + strIterateMode + "\" is incorrect. Valid values for Mode are \"Strict\", \"150%\"");
                }
            }

            // The context is acquired only after validation, so a rejected request never reaches
            // startTransaction.
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            configWebServicesHelperObj.startTransaction(context);
            // Instance ID, configuration ID, view and mode are passed as separate values. This
            // endpoint has no perfo or traces handling, so the reply holds only what the utility
            // built.
            insertProductConfigurationJsonObjb = JSonUtilities.insertProductConfigurationAsJsonBuilder(context, strInstanceId, strProductCfgId, strRetCfg,
                    strIterateMode);
            configWebServicesHelperObj.commitTransaction(context);
        } catch (Exception e) {
            JsonObject outJson = configWebServicesHelperObj.createErrorJson("1","Unknown Error occured : " + e.getMessage());
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "Shutdown context");
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // The build runs outside the try after shutdown, so an exception here leaves the method
        // rather than producing the error JSON.
        String strOutputJson = insertProductConfigurationJsonObjb.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Pastes the  object Filterable infoand returns
     * returns the effectivity expression and
     * the effect of the effectivity expression on composite objects if specified.
     *
     * @param  request HttpServletRequest
     *
     * @param  inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/pasteFilterableObjectInfo")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response pasteFilterableObjectInfo(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception {
        // Applies pasted filterable information from the body through
        // PasteFilterableObjectInfoArgs, using the same transaction, timing and error sequence as
        // setFilterableObjectInfo.
        ConfigTrace.TraceIn(strTraceKey, "pasteFilterableObjectInfo");
        ConfigTrace.Trace(strTraceKey,"Input Args : Input Json : " + inputJson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObjb = null;
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();
        try {
            context =  getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String requestStartTime = "";

            if (strPerfo.equals("1")){
                requestStartTime=helperObj.getDateAndTime();
            }
            helperObj.startTransaction(context);
            // Parsing the body and applying the paste both happen inside the transaction opened
            // just above. A failure in either skips the commit.
            outputJsonObjb = JSonUtilities.pasteFilterableObjectInfoAsJsonBuilder(context, new PasteFilterableObjectInfoArgs(inputJson));
            helperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJsonObjb.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", requestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJsonObjb.add("traces", "");
            }
        } catch (Exception e) {
            // The error JSON is created before the abort, and the status is 500 for all
            // exceptions.
            JsonObject outJson = helperObj.createErrorJson("1","Unknown Error occured : " + e.getMessage());
            helperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "Shutdown context");
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // Success output is built only after the finally block has shut the context down.
        String strOutputJson = outputJsonObjb.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Removes any effectivity on multiple instances for the requested object type and returns the updated multiple effectivities created on the instances.
     *
     * @param  request HttpServletRequest
     *
     * @param  inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/unsetMultipleFilterableObjectInfo")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response unsetMultipleFilterableObjectInfo(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception {
        // Batch form of unsetFilterableObjectInfo, reading several objects from one body and
        // handling them in one transaction.
        ConfigTrace.TraceIn(strTraceKey, "unsetMultipleFilterableObjectInfo");
        ConfigTrace.Trace(strTraceKey,"Input Args : Input Json : " + inputJson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObjb = null;
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();

        try {
            context =  getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String requestStartTime = "";

            if (strPerfo.equals("1")){
                requestStartTime=helperObj.getDateAndTime();
            }

            helperObj.startTransaction(context);

            // UnsetMultipleFilterableObjectInfoArgs parses the body inside the transaction, so
            // malformed JSON reaches the catch after startTransaction and is then aborted.
            outputJsonObjb = JSonUtilities.unsetMultipleFilterableObjectInfoAsJsonBuilder(context, new UnsetMultipleFilterableObjectInfoArgs(inputJson));
            helperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJsonObjb.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", requestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJsonObjb.add("traces", "");
            }
        } catch (Exception e) {
            // Same prefixed error text and 500 status as the single-object unset endpoint.
            JsonObject outJson = helperObj.createErrorJson("1","Unknown Error occured : " + e.getMessage());
            helperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "Shutdown context");
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // The reply may carry performance and traces members added after the commit, next to the
        // utility's own result.
        String strOutputJson = outputJsonObjb.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Sets the effectivity on the Product/Product Version and returns the effectivity expression in string format and the effect on composite objects if specified.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/setVariantEffectivities")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response setVariantEffectivities(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception {
        // Sets variant effectivities described in the body through SetVariantEffectivitiesArgs,
        // with the flag handling and transaction order of setFilterableObjectInfo.
        ConfigTrace.TraceIn(strTraceKey, "setVariantEffectivities");
        ConfigTrace.Trace(strTraceKey,"Input Args : " + "Input Json : " + inputJson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder outputJson = null;
        ConfigWebServicesHelper helperObj = new ConfigWebServicesHelper();

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String requestStartTime = "";

            if (strPerfo.equals("1")){
                requestStartTime=helperObj.getDateAndTime();
            }

            helperObj.startTransaction(context);
            // The commit follows directly on the utility call, so the performance duration added
            // below includes the commit time.
            outputJson = JSonUtilities.setVariantEffectivitiesAsJsonBuilder(context, new SetVariantEffectivitiesArgs(inputJson));
            helperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJson.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", requestStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJson.add("traces", "");
            }
        } catch (Exception e) {
            // The error text is the bare exception message, as in setConfiguredObjectInfo, so the
            // reply contains no prefix.
            JsonObject outJson = helperObj.createErrorJson("1", e.getMessage());
            helperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "shutdown context");
            helperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // Building after shutdown means the reply is assembled only from data already held in the
        // builder.
        String outJsonString = outputJson.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + outJsonString);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(outJsonString).build();
    }

    /**
     * Sets the effectivity on the Function and returns the effectivity expression in string format and the effect on composite objects if specified.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/setEvolutionEffectivities")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response setEvolutionEffectivities(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception{
        // Unlike the endpoints above, the reply is built and returned inside the try. A failure
        // while building it therefore takes the catch path and produces the 500 error JSON.
        ConfigTrace.TraceIn(strTraceKey, "setEvolutionEffectivities");
        ConfigTrace.Trace(strTraceKey,"Input Arguments Input Json :" + inputJson + "| Trace :" + strTraces + "| Performance :" + strPerfo);
        long startTime = System.currentTimeMillis();
        // reqStartTime stays null unless perfo is "1", and it is read only inside that branch.
        String reqStartTime = null;
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObject = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);

            configWebServicesHelperObj.startTransaction(context);

            // SetEvolutionEffectivitiesFacets is parsed after startTransaction, so invalid input
            // is handled by the abort in the catch.
            outputJsonObject = JSonUtilities.setEvolutionEffectivitiesAsJsonBuilder(context, new SetEvolutionEffectivitiesFacets(inputJson));

            configWebServicesHelperObj.commitTransaction(context);

            // Here the date stamp is read after the commit, so inDateTime holds the time the work
            // finished. The duration suffix has one space, e.g. "250 milliseconds", where earlier
            // endpoints use two.
            if("1".equals(strPerfo)) {
                reqStartTime = configWebServicesHelperObj.getDateAndTime();
                outputJsonObject.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", reqStartTime).add("duration" , Long.toString(System.currentTimeMillis() -  startTime) + " milliseconds").build());
            }

            if("1".equals(strTraces)) {
                outputJsonObject.add("traces", "");
            }

            // The output is traced but there is no "Execution succeeded" line for this endpoint.
            String outJsonString = outputJsonObject.build().toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object :" + outJsonString);
            return Response.status(200).entity(outJsonString).build();

        }  catch(Exception e) {
            // The error text uses its own "Error occured :" prefix. The resulting JSON is traced
            // before the context is aborted.
            JsonObject  error = configWebServicesHelperObj.createErrorJson("1", "Error occured :" + e.getMessage() );
            String errorMsg = error.toString();
            ConfigTrace.Trace(strTraceKey, "Error Json :" + errorMsg);
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorMsg).build();
        } finally {
            // The finally block still runs after either return, so the execution-time trace and
            // the shutdown follow the preparation of the response.
            ConfigTrace.Trace(strTraceKey, "Service execution time :" + (System.currentTimeMillis() -  startTime) + " milliseconds");
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Pastes the object Variant information and returns
     * returns the effectivity expression and
     * the effect of the effectivity expression on composite objects if specified.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/pasteVariantEffectivities")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response pasteVariantEffectivities(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception{
        // Pastes variant effectivities from the body through PasteVariantEffectivitiesArgs. The
        // perfo stamp is taken at request start, as in the first group of endpoints.
        ConfigTrace.TraceIn(strTraceKey, "pasteVariantEffectivities");
        ConfigTrace.Trace(strTraceKey,"Input Args : " + "Input Json : " + inputJson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        JsonObjectBuilder outputJson = null;
        // Declared final and read both in the performance block and in the finally block, so both
        // measure from the same instant.
        final long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;

        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String reqStartTime = "";

            if (strPerfo.equals("1")) {
                reqStartTime = configWebServicesHelperObj.getDateAndTime();
            }

            configWebServicesHelperObj.startTransaction(context);

            // Runs between the transaction start and the commit. Any exception from parsing or
            // pasting leaves the commit unreached.
            outputJson = JSonUtilities.pasteVariantEffectivitiesAsJsonBuilder(context, new PasteVariantEffectivitiesArgs(inputJson));

            configWebServicesHelperObj.commitTransaction(context);

            if (strPerfo.equals("1")) {
                outputJson.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", reqStartTime).add("duration", Long.toString(
                                System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJson.add("traces", "");
            }

            // The response is built inside the try here, so a build failure is reported through
            // the catch as a 500 error JSON instead of leaving the method.
            String jsonOutput = outputJson.build().toString();
            ConfigTrace.Trace(strTraceKey, "OutputJson : " + jsonOutput);
            ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
            return Response.status(200).entity(jsonOutput).build();
        } catch (Exception e) {
            // Both the error JSON and the success output are traced for this endpoint, and the
            // prefix matches the first group of endpoints.
            JsonObject outJson = configWebServicesHelperObj.createErrorJson("1", "Unknown Error occured : " + e.getMessage());
            String jsonOutput = outJson.toString();
            ConfigTrace.Trace(strTraceKey, "Error Json : " + jsonOutput);
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jsonOutput).build();
        } finally {
            // Written on both paths, after the response entity has been chosen by the return in
            // the try or in the catch.
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "Shutdown context");
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Removes any  existing Variant Effectivity and returns update effectivity.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/unsetVariantEffectivities")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response unsetVariantEffectivities(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception {
        // Removes variant effectivities, with the timing, flag and error handling of the first
        // group of endpoints.
        ConfigTrace.TraceIn(strTraceKey, "unsetVariantEffectivities");
        ConfigTrace.Trace(strTraceKey,"Input Args : " + "Input Json : " + inputJson + "| Trace : " + strTraces + "| Performance: " + strPerfo + "|");
        long startTime = System.currentTimeMillis();
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObject = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            String reqStartTime = "";

            if (strPerfo.equals("1")) {
                reqStartTime = configWebServicesHelperObj.getDateAndTime();
            }

            configWebServicesHelperObj.startTransaction(context);

            // Uses the same UnsetEffectivitiesFacets argument type as unsetEvolutionEffectivities.
            // The two endpoints differ only in the JSonUtilities method called.
            outputJsonObject = JSonUtilities.unsetVariantEffectivitiesAsJsonBuilder(context, new UnsetEffectivitiesFacets(inputJson));

            configWebServicesHelperObj.commitTransaction(context);

            if (strPerfo.equals("1")){
                outputJsonObject.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", reqStartTime).add("duration", Long.toString(
                        System.currentTimeMillis() - startTime)
                        + "  milliseconds").build());
            }

            if (strTraces.equals("1")) {
                outputJsonObject.add("traces", "");
            }
        } catch (Exception e) {
            // The error message is prefixed, then the context is aborted and status 500 is
            // returned.
            JsonObject outJson = configWebServicesHelperObj.createErrorJson("1","Unknown Error occured : " + e.getMessage());
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outJson.toString()).build();
        } finally {
            ConfigTrace.Trace(strTraceKey, "Service execution time : " + (System.currentTimeMillis() - startTime) + "milliseconds");
            ConfigTrace.Trace(strTraceKey, "shutdown context");
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }

        // Built after the finally block, outside the try, as in the other endpoints of this style.
        String strOutputJson = outputJsonObject.build().toString();
        ConfigTrace.Trace(strTraceKey, "OutputJson : " + strOutputJson);
        ConfigTrace.Trace(strTraceKey, "Execution succeeded....!");
        return Response.status(200).entity(strOutputJson).build();
    }

    /**
     * Removes any  existing Evolution Effectivity on specified evolution object and returns effectivity.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/unsetEvolutionEffectivities")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response unsetEvolutionEffectivities(
            @Context HttpServletRequest request,
            String inputJson,
            @DefaultValue("0") @QueryParam("traces")   String strTraces,
            @DefaultValue("0") @QueryParam("perfo")   String strPerfo) throws Exception{
        // Removes evolution effectivities, following the structure of setEvolutionEffectivities:
        // the build happens inside the try and the date is stamped after the commit.
        ConfigTrace.TraceIn(strTraceKey, "unsetEvolutionEffectivities");
        ConfigTrace.Trace(strTraceKey,"Input Arguments Input Json :" + inputJson + "| Trace :" + strTraces + "| Performance :" + strPerfo);
        long startTime = System.currentTimeMillis();
        // Null until perfo is "1", and read only in that branch.
        String reqStartTime = null;
        matrix.db.Context context= null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        JsonObjectBuilder outputJsonObject =null;

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            configWebServicesHelperObj.startTransaction(context);

            // The argument type is shared with unsetVariantEffectivities. Only the utility call
            // selects evolution effectivities as the target.
            outputJsonObject = JSonUtilities.unsetEvolutionEffectivitiesAsJsonBuilder(context, new UnsetEffectivitiesFacets(inputJson));

            configWebServicesHelperObj.commitTransaction(context);

            // As in setEvolutionEffectivities, the start stamp is taken after the commit, and the
            // duration has a single space before milliseconds.
            if("1".equals(strPerfo)) {
                reqStartTime = configWebServicesHelperObj.getDateAndTime();
                outputJsonObject.add("performance", JsonBuilderFactoryObj.createObjectBuilder().add("inDateTime", reqStartTime).add("duration" , Long.toString(System.currentTimeMillis() -  startTime) + " milliseconds").build());
            }

            if("1".equals(strTraces)) {
                outputJsonObject.add("traces", "");
            }

            String outJsonString = outputJsonObject.build().toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object :" + outJsonString);
            return Response.status(200).entity(outJsonString).build();

        }  catch(Exception e) {
            // Uses the shorter "Error :" prefix, and the error JSON is traced before the abort.
            JsonObject  error = configWebServicesHelperObj.createErrorJson("1", "Error :" + e.getMessage() );
            String errorMsg = error.toString();
            ConfigTrace.Trace(strTraceKey, "Error Json is :" + errorMsg);
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorMsg).build();
        } finally {
            // Runs on both paths, after the response chosen by either return.
            ConfigTrace.Trace(strTraceKey, "Service execution time :" + (System.currentTimeMillis() -  startTime) + " milliseconds");
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Extends the effectivity of the given Source Range start event to the Target Range start event. This service is only applicable to Product/Function objects.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/extendEffectivities")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response extendEffectivities(
            @Context HttpServletRequest request,
            String inputJson)throws Exception {
        // Takes only the body, with no perfo or traces flags, and returns the utility's result
        // without adding members.
        ConfigTrace.TraceIn(strTraceKey, "extendEffectivities");
        ConfigTrace.Trace(strTraceKey,"Input Json Object - " + inputJson);
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObject = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            // The body is parsed into ExtendEffectivitiesFacets before startTransaction. Malformed
            // input therefore fails before any transaction is opened and goes straight to the
            // catch.
            ExtendEffectivitiesFacets extendEffectivitiesFacets = new ExtendEffectivitiesFacets(inputJson);
            configWebServicesHelperObj.startTransaction(context);
            outputJsonObject = JSonUtilities.extendEffectivitiesAsJsonBuilder(context, extendEffectivitiesFacets);
            // Committing before the build means a build failure still reaches the catch and its
            // abort, after the commit has already run.
            configWebServicesHelperObj.commitTransaction(context);
            String returnJsonObj = outputJsonObject.build().toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + returnJsonObj);
            // Response.Status.OK is the same 200 status that the other endpoints give as a number.
            return Response.status(Response.Status.OK).entity(returnJsonObj).build();
        } catch(Exception e) {
            // The bare exception message becomes the error text, and the error JSON is traced
            // before the abort.
            JsonObject error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            String errorMessage = error.toString();
            ConfigTrace.Trace(strTraceKey, "Error Json - " + errorMessage);
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorMessage).build();
        } finally {
            // No execution-time trace is written for this endpoint. The finally block only shuts
            // down the context and closes the trace section.
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Removes product configuration on the given instance and returns if the deletion was successful.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @Path("/removeProductConfiguration")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response removeProductConfiguration(
            @Context HttpServletRequest request,
            String inputJson)throws Exception {
        // Same body-only shape as extendEffectivities, used here to remove a product configuration
        // from the instance named in the body.
        ConfigTrace.TraceIn(strTraceKey, "removeProductConfiguration");
        ConfigTrace.Trace(strTraceKey,"Input Json Object - " + inputJson);
        matrix.db.Context context = null;
        JsonObjectBuilder outputJsonObject = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();

        try {
            context = getContext(request, true);
            ConfigTrace.TraceUserDetails(strTraceKey, context);
            // Constructed before startTransaction, so a malformed body fails without reaching the
            // transaction calls.
            RemoveProductConfiguration removeProductConfigurationObj = new RemoveProductConfiguration(inputJson);
            configWebServicesHelperObj.startTransaction(context);
            outputJsonObject = JSonUtilities.removeProductConfigurationAsJsonBuilder(context, removeProductConfigurationObj);
            configWebServicesHelperObj.commitTransaction(context);
            String returnJsonObj = outputJsonObject.build().toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + returnJsonObj);
            // The utility's result is returned as is, with no performance or traces members.
            return Response.status(Response.Status.OK).entity(returnJsonObj).build();
        } catch(Exception e) {
            // The error text is the bare exception message, returned with status 500 after tracing
            // and abort.
            JsonObject error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            String errorMessage = error.toString();
            ConfigTrace.Trace(strTraceKey, "Error Json - " + errorMessage);
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorMessage).build();
        } finally {
            // Shutdown runs whether the try returned a success or the catch returned an error.
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Evolve the specified instance from a source to a target in the the evolution effectivity defined on the attached function.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/evolveInstance")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response evolveInstance(
            @Context HttpServletRequest request,
            String inputJson)throws Exception {
        // The helper is created before the context, and the input is traced inside the try rather
        // than before it.
        ConfigTrace.TraceIn(strTraceKey, "evolveInstance");
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        matrix.db.Context context = null;
        try {
            ConfigTrace.Trace(strTraceKey, "Input - " + inputJson);
            context = getContext(request, true);
            configWebServicesHelperObj.startTransaction(context);
            // EvolveInstanceArgs is parsed inside the transaction, so invalid input reaches the
            // catch after startTransaction and is aborted.
            JsonObjectBuilder outputJson = JSonUtilities.evolveInstance(context, new EvolveInstanceArgs(inputJson));
            configWebServicesHelperObj.commitTransaction(context);
            String output = outputJson.build().toString();
            ConfigTrace.Trace(strTraceKey, "Output - " + output);
            return Response.status(200).entity(output).build();
        } catch(Exception e) {
            // The bare exception message is wrapped, traced and returned with status 500 after the
            // abort.
            JsonObject  error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            ConfigTrace.Trace(strTraceKey, "Error Json - " + error.toString());
            configWebServicesHelperObj.abortContext(context);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
        } finally {
            // Closes the context and the trace section on both the success and error returns.
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Attach configuration contexts on the given business/reference object.
     * Provide the source Owner in case object has multiple contexts with same name from all owners.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/attachConfigurationContexts")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response attachConfigurationContexts(
            @Context HttpServletRequest request,
            String inputJson) throws Exception {
        // The utility returns a finished JsonObject rather than a builder, so the reply is
        // serialised directly, with no build step and no performance or traces members.
        ConfigTrace.TraceIn(strTraceKey, "attachConfigurationContexts");
        matrix.db.Context context = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        try {
            context = getContext(request, true);
            ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
            configWebServicesHelperObj.startTransaction(context);
            // AttachConfigurationContexts parses the body after startTransaction, so parse errors
            // take the abort path as well.
            JsonObject outputJsonObj = JSonUtilities.attachConfigurationContextsAsJSON(context, new AttachConfigurationContexts(inputJson));
            configWebServicesHelperObj.commitTransaction(context);
            String strJsonOutput =  outputJsonObj.toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonOutput);
            return Response.status(200).entity(strJsonOutput).build();
        } catch (Exception e) {
            // In this group the abort comes first, then the message and the exception itself are
            // traced, and only then is the error JSON created.
            configWebServicesHelperObj.abortContext(context);
            ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            JsonObject error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
        } finally {
            // Runs after both returns, so the context is shut down once the reply has been
            // prepared.
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Detach configuration contexts on the given business/reference object.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/detachConfigurationContexts")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response detachConfigurationContexts(
            @Context HttpServletRequest request,
            String inputJson) throws Exception {
        // Mirrors attachConfigurationContexts, calling the detach utility with a
        // DetachConfigurationContexts argument.
        ConfigTrace.TraceIn(strTraceKey, "detachConfigurationContexts");
        matrix.db.Context context = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        try {
            context = getContext(request, true);
            ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
            configWebServicesHelperObj.startTransaction(context);
            // The parsing of DetachConfigurationContexts follows startTransaction, so a malformed
            // body reaches the catch only after the transaction was started, and is then aborted.
            JsonObject outputJsonObj = JSonUtilities.detachConfigurationContextsAsJSON(context, new DetachConfigurationContexts(inputJson));
            configWebServicesHelperObj.commitTransaction(context);
            String strJsonOutput =  outputJsonObj.toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonOutput);
            return Response.status(200).entity(strJsonOutput).build();
        } catch (Exception e) {
            // The abort runs before the trace and the creation of the error JSON, matching the
            // attach endpoint.
            configWebServicesHelperObj.abortContext(context);
            ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            JsonObject error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
        } finally {
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Sets criterias of criteria choices on the given logical feature.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/setCriterias")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response setCriterias(
            @Context HttpServletRequest request,
            String inputJson) throws Exception {
        // Same shape as the configuration-context endpoints: a JsonObject result, no flags, and
        // abort before the error JSON.
        ConfigTrace.TraceIn(strTraceKey, "setCriterias");
        matrix.db.Context context = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        try {
            context = getContext(request, true);
            ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
            configWebServicesHelperObj.startTransaction(context);
            // SetCriterias parses the body after the transaction starts, and the utility returns a
            // finished JsonObject.
            JsonObject outputJsonObj = JSonUtilities.setCriteriasAsJSON(context, new SetCriterias(inputJson));
            configWebServicesHelperObj.commitTransaction(context);
            String strJsonOutput =  outputJsonObj.toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonOutput);
            return Response.status(200).entity(strJsonOutput).build();
        } catch (Exception e) {
            // The exception's stack is traced together with its message before the 500 reply is
            // built.
            configWebServicesHelperObj.abortContext(context);
            ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            JsonObject error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
        } finally {
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * Updates the static mapping definition described by the input JSON.
     *
     * @param  request HttpServletRequest
     *
     * @param inputJson String
     *
     * @return Response object
     *
     * @throws Exception
     */
    @POST
    @Path("/updateStaticMappingDefinition")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response updateStaticMappingDefinition(
            @Context HttpServletRequest request,
            String inputJson) throws Exception {
        // Follows the configuration-context pattern, but its argument object needs the context as
        // well as the JSON.
        ConfigTrace.TraceIn(strTraceKey, "updateStaticMappingDefinition");
        matrix.db.Context context = null;
        ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
        try {
            context = getContext(request, true);
            ConfigTrace.Trace(strTraceKey, "Input Json Object - " + inputJson);
            configWebServicesHelperObj.startTransaction(context);
            // UpdateStaticMappingDefinition receives the context as well as the JSON, so it must
            // be constructed after getContext. Moving it earlier would hand it a null context.
            JsonObject outputJsonObj = JSonUtilities.updateStaticMappingDefinitionAsJSON(context, new UpdateStaticMappingDefinition(context, inputJson));
            configWebServicesHelperObj.commitTransaction(context);
            String strJsonOutput =  outputJsonObj.toString();
            ConfigTrace.Trace(strTraceKey, "Output Json Object - " + strJsonOutput);
            return Response.status(200).entity(strJsonOutput).build();
        } catch (Exception e) {
            // The abort comes first, then the message and the stack are traced, and the error JSON
            // is returned with status 500.
            configWebServicesHelperObj.abortContext(context);
            ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            JsonObject error = configWebServicesHelperObj.createErrorJson("1", e.getMessage() );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
        } finally {
            configWebServicesHelperObj.shutDownContext(context);
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    /**
     * This method returns the matrix context object.
     *
     * @param  request HttpServletRequest
     *
     * @param  isRequired boolean
     *
     * @return matrix.db.Context
     *
     * @throws Exception
     */
    private matrix.db.Context getContext(HttpServletRequest request , boolean isRequired) throws Exception {
        // Shared by every endpoint, each of which passes true for isRequired.
        ConfigTrace.TraceIn(strTraceKey, "getContext");
        matrix.db.Context context = null;

        try {
            // getAuthenticatedContext comes from RestService. A null result skips the application
            // adjustment below and is returned as is.
            context = getAuthenticatedContext(request, isRequired);

            if (context != null) {
                String application = context.getApplication();
                // Writing the comparison as "VPLM".equals(...) also treats a null application as
                // different, so a context with no application is set to VPLM too. Any other
                // application name is overwritten for the rest of the request.
                if (!"VPLM".equals(application)) {
                    ConfigTrace.Trace(strTraceKey, "Context was not valid. Setting it to valid value \"VPLM\"");
                    context.setApplication("VPLM");
                }
            }
        } catch (Exception e) {
            // Failures are traced with the message and the stack, then rethrown unchanged, so the
            // calling endpoint's catch turns them into a 500 error JSON. This path leaves before
            // TraceOut is reached.
            ConfigTrace.Trace(strTraceKey, "ERROR : " +  e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        }
        // Closes this trace section on the successful path, before the adjusted context is
        // returned to the endpoint.
        ConfigTrace.TraceOut(strTraceKey);
        return context;
    }
}
