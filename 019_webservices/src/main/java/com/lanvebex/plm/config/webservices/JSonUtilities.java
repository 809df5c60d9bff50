/*
 * Routes configuration web-service requests to per-area JSON helpers (authoring, navigation,
 * expression, filtering, settings, definition, flags, native and PandO helpers) and returns their
 * results as jakarta.json objects. Most operations come as a pair: a method returning a finished
 * JsonObject that calls a sibling returning the unbuilt JsonObjectBuilder. Callers that need to
 * add members before serializing use the builder variant. Each call passes the caller's Context
 * straight through and creates a fresh helper, so no state is kept between calls and the methods
 * can be called in any order. Calls are bracketed with ConfigTrace entries under one key, and most
 * failures are logged and then rethrown.
 */
package com.lanvebex.plm.config.webservices;

import com.lanvebex.plm.config.webservices.authoring_services.AuthoringServicesJsonUtilities;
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
import com.lanvebex.plm.config.webservices.definition_services.DefinitionServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.definition_services.args.CheckPropertiesReqFacets;
import com.lanvebex.plm.config.webservices.expression_services.ExpressionServicesJsonUtilities;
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
import com.lanvebex.plm.config.webservices.filtering_services.FilteringServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.filtering_services.args.GetFilterDefinition;
import com.lanvebex.plm.config.webservices.filtering_services.args.VolatileFilterArgs;
import com.lanvebex.plm.config.webservices.flags_services.FlagsServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.native_services.NativeServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.navigation_services.NavigationServicesJsonUtilities;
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
import com.lanvebex.plm.config.webservices.pando_services.PandOServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.pando_services.args.GetPandOAccessInformationReqFacets;
import com.lanvebex.plm.config.webservices.settings_services.SettingsServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.settings_services.args.ConfiguredExpressionXSLTArgs;
import com.lanvebex.plm.config.webservices.settings_services.args.GetConfigurationSettingsReqFacets;
import com.lanvebex.plm.config.webservices.settings_services.args.SetConfigurationSettingsFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.interfaces.IProductConfigurationObjectInfo;
import com.lanvebex.vplm.config.services.ProductConfigurationObjectInfo;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

import matrix.db.Context;

/**
 * Holds only static methods and one constant, so within this class the trace key is the only
 * shared value. Each pair of methods is independent of the others, and adding an operation means
 * adding another wrapper and builder pair that follows the same layout.
 */
public class JSonUtilities {

    /**
     * Passed to every TraceIn, Trace, TraceOut and getInstance call in this class, so all of its
     * trace output is grouped under this one key; changing it moves every entry written here at
     * once.
     */
    private static final String strTraceKey = "ConfigWebServicesModeler";

    /**
     * Typical wrapper: it opens a trace level, gets the builder from its sibling, closes the level
     * and builds. TraceOut is not in a finally block, so it runs only when the builder call
     * returns normally; on an exception the sibling's own finally closes only its own level.
     */
    public static JsonObject getVolatileFilterAsJSON(Context context, VolatileFilterArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getVolatileFilterAsJSON");
        JsonObjectBuilder job;

        // The builder comes back unbuilt so that this wrapper and other callers share one code
        // path; build() is called only after the trace level is closed.
        job = getVolatileFilterAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Delegates to a new FilteringServicesJsonUtilities and returns its builder unchanged. When
     * called through the wrapper above, the trace shows two nested levels, the wrapper's and this
     * one's.
     */
    public static JsonObjectBuilder getVolatileFilterAsJsonBuilder(Context context, VolatileFilterArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getVolatileFilterAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            FilteringServicesJsonUtilities CSutilities = new FilteringServicesJsonUtilities();
            jsonOb = CSutilities.getVolatileFilterAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            // The message goes in first as a readable line, then the exception object itself, so
            // the trace holds both the summary and the exception details.
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            // Rethrows the same exception object, so callers see the original type and cause; no
            // wrapping or translation happens here.
            throw e;
        } finally {

            // Runs on both the success and the rethrow path, so this method's TraceIn is matched
            // by a TraceOut whether or not the delegate fails.
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Returns the built form of the navigation helper's configured-object details for the given
     * facets. If the builder method throws, this wrapper's TraceOut is skipped because it is not
     * in a finally block.
     */
    public static JsonObject getConfiguredObjectDetailsToJSON(Context context, ConfiguredObjectRequiredFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfiguredObjectDetailsToJSON");
        JsonObjectBuilder job;

        job = getConfiguredObjectDetailsToJSONBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }

    /**
     * The navigation helper's method is named ToJSON but returns a JsonObjectBuilder here, which
     * this method returns without calling build() so callers can still extend it.
     */
    public static JsonObjectBuilder getConfiguredObjectDetailsToJSONBuilder(Context context, ConfiguredObjectRequiredFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfiguredObjectDetailsToJSONBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getConfiguredObjectDetailsToJSON(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Writes an effectivity through the authoring helper and returns the helper's response built
     * into a JsonObject.
     */
    public static JsonObject setEffectivity(Context context, FilterableObjectInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setEffectivity");

        JsonObjectBuilder job = setEffectivityAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Creates a new AuthoringServicesJsonUtilities for this single call, so no helper instance is
     * reused between requests; failures are logged with message and exception and then rethrown.
     */
    public static JsonObjectBuilder setEffectivityAsJsonBuilder(Context context, FilterableObjectInfoArgs args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "setEffectivityAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.setEffectivityAsJsonBuilder(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonOb;
    }

    /**
     * Built form of the navigation helper's multi-object filterable info; the argument object is
     * passed through untouched.
     */
    public static JsonObject getMultipleFilterableObjectInfoAsJSON(Context context, GetMultipleFilterableObjectInfoRequiredFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getMultipleFilterableObjectInfoAsJSON");

        JsonObjectBuilder job = getMultipleFilterableObjectInfoAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Delegates to NavigationServicesJsonUtilities with the same method name; on error the message
     * and the exception are both traced before the rethrow.
     */
    public static JsonObjectBuilder getMultipleFilterableObjectInfoAsJsonBuilder(Context context, GetMultipleFilterableObjectInfoRequiredFacets args) throws Exception
    {
        ConfigTrace.TraceIn(strTraceKey, "getMultipleFilterableObjectInfoAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getMultipleFilterableObjectInfoAsJsonBuilder(context, args);

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Sets configured-object details through the authoring helper and returns the built result.
     */
    public static JsonObject setConfiguredObjectDetailsAsJSON(Context context, ConfiguredObjectInfoRequiredFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setConfiguredObjectDetailsAsJSON");

        JsonObjectBuilder job = setConfiguredObjectDetailsAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }

    public static JsonObjectBuilder setConfiguredObjectDetailsAsJsonBuilder(Context context, ConfiguredObjectInfoRequiredFacets args) throws Exception
    {
        ConfigTrace.TraceIn(strTraceKey, "setConfiguredObjectDetailsAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.setConfiguredObjectDetailsAsJsonBuilder(context, args);

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Takes no request object; the result depends only on the Context handed to the navigation
     * helper.
     */
    public static JsonObject getConfiguredExpressionXSLTAsJSON(Context context) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLTAsJSON");

        JsonObjectBuilder job = getConfiguredExpressionXSLTAsJSONBuilder(context);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }

    /**
     * Reads the configured-expression XSLT through NavigationServicesJsonUtilities, while the set
     * and default variants further down go through SettingsServicesJsonUtilities.
     */
    public static JsonObjectBuilder getConfiguredExpressionXSLTAsJSONBuilder(Context context) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLTAsJSONBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getConfiguredExpressionXSLTAsJSON(context);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }


    /**
     * Runs filter validation through the expression helper and returns the built JsonObject.
     */
    public static JsonObject filterValidationJSON(Context context, ConfigFilterValidationRequiredFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "filterValidationJSON");
        JsonObjectBuilder job;

        job = filterValidationAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * The expression helper's method is named filterValidationJSON but is stored as a builder, and
     * this method returns it without building.
     */
    public static JsonObjectBuilder filterValidationAsJsonBuilder(Context context, ConfigFilterValidationRequiredFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "filterValidationAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            ExpressionServicesJsonUtilities CSutilities = new ExpressionServicesJsonUtilities();
            jsonOb = CSutilities.filterValidationJSON(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Reads the milestone activation status using only the Context; nothing about the request is
     * passed down.
     */
    public static JsonObject getMilestoneActivationAsJson(Context context) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getMilestoneActivationAsJson");

        JsonObjectBuilder job = getMilestoneActivationAsJsonBuilder(context);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }

    /**
     * Delegates to FlagsServicesJsonUtilities.getMilestoneActivationStatus, the only call into the
     * flags helper in this class.
     */
    public static JsonObjectBuilder getMilestoneActivationAsJsonBuilder(Context context) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getMilestoneActivationAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            FlagsServicesJsonUtilities CSutilities = new FlagsServicesJsonUtilities();
            jsonOb = CSutilities.getMilestoneActivationStatus(context);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Built form of the authoring helper's unset of filterable object info for one request object.
     */
    public static JsonObject unsetFilterableObjectInfoToJSON(Context context, UnsetFilterableObjectInfoReqFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetFilterableObjectInfoToJSON");
        JsonObjectBuilder job;

        job = unsetFilterableObjectInfoAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Same layout as the other authoring builders: new helper, delegate call, trace the error and
     * rethrow, close the trace level in finally.
     */
    public static JsonObjectBuilder unsetFilterableObjectInfoAsJsonBuilder(Context context, UnsetFilterableObjectInfoReqFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetFilterableObjectInfoAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.unsetFilterableObjectInfoAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Reads configuration settings for the given facets and returns them built; the parameter is
     * named facets, but it is used exactly like the args parameters elsewhere.
     */
    public static JsonObject getConfigurationSettingsToJSON(Context context, GetConfigurationSettingsReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfigurationSettingsToJSON");
        JsonObjectBuilder job;

        job = getConfigurationSettingsAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Delegates to SettingsServicesJsonUtilities.getConfigurationSettingsToJSON, whose result is
     * kept as a builder.
     */
    public static JsonObjectBuilder getConfigurationSettingsAsJsonBuilder(Context context, GetConfigurationSettingsReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfigurationSettingsAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            SettingsServicesJsonUtilities CSutilities = new SettingsServicesJsonUtilities();
            jsonOb = CSutilities.getConfigurationSettingsToJSON(context, facets);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Checks properties through the definition helper and returns the built result.
     */
    public static JsonObject checkProperties(Context context, CheckPropertiesReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "checkProperties");
        JsonObjectBuilder job;

        job = checkPropertiesAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * The only call into DefinitionServicesJsonUtilities in this class; errors are traced with
     * message and exception and then rethrown.
     */
    public static JsonObjectBuilder checkPropertiesAsJsonBuilder(Context context, CheckPropertiesReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "checkPropertiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            DefinitionServicesJsonUtilities DefSUtilities = new DefinitionServicesJsonUtilities();
            jsonOb = DefSUtilities.checkPropertiesAsJsonBuilder(context, facets);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Where-used query over configuration expressions, returned built.
     */
    public static JsonObject whereUsedAsJSON(Context context, ConfigWhereUsedOptionsFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "whereUsedAsJSON");
        JsonObjectBuilder job;

        job = whereUsedAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Uses ExpressionServicesJsonUtilities under a local variable named for where-used; it is an
     * ordinary new instance, like the other expression helpers here.
     */
    public static JsonObjectBuilder whereUsedAsJsonBuilder(Context context, ConfigWhereUsedOptionsFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "whereUsedAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            ExpressionServicesJsonUtilities WhUsedUtilities = new ExpressionServicesJsonUtilities();
            jsonOb = WhUsedUtilities.whereUsedAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Reads PandO access information for the given facets and returns it built.
     */
    public static JsonObject getPandOAccessInformationToJSON(Context context, GetPandOAccessInformationReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getPandOAccessInformationToJSON");
        JsonObjectBuilder job;

        job = getPandOAccessInformationAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * The only call into PandOServicesJsonUtilities; the helper's ToJSON-named method returns a
     * builder, passed back unbuilt.
     */
    public static JsonObjectBuilder getPandOAccessInformationAsJsonBuilder(Context context, GetPandOAccessInformationReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getPandOAccessInformationAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            PandOServicesJsonUtilities PandOUtilities = new PandOServicesJsonUtilities();
            jsonOb = PandOUtilities.getPandOAccessInformationToJSON(context, facets);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    public static JsonObject setEffectivityOnMultipleInstances(Context context, SetMultipleFilterableObjectInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setEffectivityOnMultipleInstances");

        JsonObjectBuilder job = setEffectivityOnMultipleInstancesAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Delegates to the authoring helper's multi-instance method; a failure anywhere in that call
     * is rethrown after tracing, and no partial builder is returned.
     */
    public static JsonObjectBuilder setEffectivityOnMultipleInstancesAsJsonBuilder(Context context, SetMultipleFilterableObjectInfoArgs args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "setEffectivityOnMultipleInstancesAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.setEffectivityOnMultipleInstancesAsJsonBuilder(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonOb;
    }


    /**
     * Lists the available domains for the given facets through the expression helper and returns
     * them built.
     */
    public static JsonObject getAvailableDomainsToJSON(Context context, GetAvailableDomainsReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getAvailableDomainsToJSON");
        JsonObjectBuilder job;

        job = getAvailableDomainsAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Builder form; the helper's method name ends in ToJSON but its result is held and returned as
     * a JsonObjectBuilder.
     */
    public static JsonObjectBuilder getAvailableDomainsAsJsonBuilder(Context context, GetAvailableDomainsReqFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getAvailableDomainsAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
            jsonOb = ExpressionServicesUtilities.getAvailableDomainsToJSON(context, facets);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    /**
     * Convenience overload for calls without a model: it passes empty strings for the model
     * physical id and the model options, so the result is the same as calling the five-argument
     * form with "" and "".
     */
    public static JsonObject insertProductConfigurationAsJson(Context context, String physicalIDsOfFeatures, String selectedOptions) throws Exception {

        // The parameter count in the trace label tells the two overloads apart, since both share
        // the same method name.
        ConfigTrace.TraceIn(strTraceKey, "insertProductConfigurationAsJson (3 params)");

        JsonObject job = insertProductConfigurationAsJson(context, physicalIDsOfFeatures, selectedOptions, "", "");

        ConfigTrace.TraceOut(strTraceKey);

        return job;

    }

    /**
     * Full form; the four strings are forwarded in the same order to the builder method and then
     * to the authoring helper.
     */
    public static JsonObject insertProductConfigurationAsJson(Context context, String physicalIDsOfFeatures, String selectedOptions, String physicalIdOfModel, String optionsOfModel) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "insertProductConfigurationAsJson (5 params)");

        JsonObjectBuilder job = insertProductConfigurationAsJsonBuilder(context, physicalIDsOfFeatures, selectedOptions, physicalIdOfModel, optionsOfModel);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Inserts a product configuration from feature physical ids, selected options and optional
     * model data, and returns the authoring helper's builder.
     */
    public static JsonObjectBuilder insertProductConfigurationAsJsonBuilder(Context context, String physicalIDsOfFeatures, String selectedOptions, String physicalIdOfModel, String optionsOfModel) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "insertProductConfigurationAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            // The local variable has the same name as its class. From here to the end of the
            // block, a simple name such as AuthoringServicesJsonUtilities.x(...) refers to this
            // variable rather than to the type, so any static call added in this scope would
            // resolve against the instance.
            AuthoringServicesJsonUtilities AuthoringServicesJsonUtilities = new AuthoringServicesJsonUtilities();
            jsonOb = AuthoringServicesJsonUtilities.insertProductConfiguration(context, physicalIDsOfFeatures, selectedOptions, physicalIdOfModel, optionsOfModel);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Pastes filterable object info through the authoring helper and returns the built result.
     */
    public static JsonObject pasteFilterableObjectInfoAsJSON(Context context, PasteFilterableObjectInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "pasteFilterableObjectInfoAsJSON");

        JsonObjectBuilder job = pasteFilterableObjectInfoAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Single-delegate builder; a PasteFilterableObjectInfoArgs request goes to the helper's method
     * of the same name.
     */
    public static JsonObjectBuilder pasteFilterableObjectInfoAsJsonBuilder(Context context, PasteFilterableObjectInfoArgs args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "pasteFilterableObjectInfoAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.pasteFilterableObjectInfoAsJsonBuilder(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonOb;
    }

    /**
     * Returns the variant grid of the filterable objects as a built JsonObject.
     */
    public static JsonObject getFilterablesVariantGridAsJSON(Context context, GetFilterablesVariantGridArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getFilterablesVariantGridAsJSON");

        JsonObjectBuilder job = getFilterablesVariantGridAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }


    public static JsonObjectBuilder getFilterablesVariantGridAsJsonBuilder(Context context, GetFilterablesVariantGridArgs args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getFilterablesVariantGridAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getFilterablesVariantGridAsJsonBuilder(context, args);

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Unsets info on several filterable objects in one request and returns the built result.
     */
    public static JsonObject unsetMultipleFilterableObjectInfoToJSON(Context context, UnsetMultipleFilterableObjectInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetMultipleFilterableObjectInfoToJSON");
        JsonObjectBuilder job;

        job = unsetMultipleFilterableObjectInfoAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    public static JsonObjectBuilder unsetMultipleFilterableObjectInfoAsJsonBuilder(Context context, UnsetMultipleFilterableObjectInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetMultipleFilterableObjectInfoAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.unsetMultipleFilterableObjectInfoAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Reads the static mapping described by the request and returns it built.
     */
    public static JsonObject getStaticMappingAsJSON(Context context, GetStaticMappingArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getStaticMappingAsJSON");
        JsonObjectBuilder job;

        job = getStaticMappingAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    public static JsonObjectBuilder getStaticMappingAsJsonBuilder(Context context, GetStaticMappingArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getStaticMappingAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getStaticMappingAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Reads information for several configuration contexts in one call and returns it built.
     */
    public static JsonObject getMultipleConfigurationContextInfoToJSON(Context context, GetMultipleConfigurationContextInfoArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getMultipleConfigurationContextInfoToJSON");

        JsonObjectBuilder job = getMultipleConfigurationContextInfoAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Delegates to the navigation helper; on failure the message and the exception are traced
     * before the rethrow.
     */
    public static JsonObjectBuilder getMultipleConfigurationContextInfoAsJsonBuilder(Context context, GetMultipleConfigurationContextInfoArgs args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getMultipleConfigurationContextInfoAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getMultipleConfigurationContextInfoAsJsonBuilder(context, args);

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Returns the validity status of effectivities for the given facets as a built JsonObject.
     */
    public static JsonObject getEffectivityValidityStatusAsJSON(Context context, GetEffectivityValidityStatusFacets facets) throws Exception {


        ConfigTrace.TraceIn(strTraceKey, "getEffectivityValidityStatusAsJSON");

        JsonObjectBuilder job = getEffectivityValidityStatusAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();


    }

    /**
     * Delegates to the navigation helper's validity-status method.
     */
    public static JsonObjectBuilder getEffectivityValidityStatusAsJsonBuilder(Context context, GetEffectivityValidityStatusFacets facets) throws Exception {
        // The TraceIn label reads getFilterablesVariantGridAsJsonBuilder, so trace entries from
        // this method appear under that name and match the entries written by the variant-grid
        // builder.
        ConfigTrace.TraceIn(strTraceKey, "getFilterablesVariantGridAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getEffectivityValidityStatusAsJsonBuilder(context, facets);

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Sets variant effectivities and returns the authoring helper's response built.
     */
    public static JsonObject setVariantEffectivities(Context context, SetVariantEffectivitiesArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setVariantEffectivities");

        JsonObjectBuilder job = setVariantEffectivitiesAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Builder for variant effectivities; evolution effectivities use the separate pair just below
     * with their own facets type.
     */
    public static JsonObjectBuilder setVariantEffectivitiesAsJsonBuilder(Context context, SetVariantEffectivitiesArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setVariantEffectivitiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities AuthoringServicesUtilities = new AuthoringServicesJsonUtilities();
            jsonOb = AuthoringServicesUtilities.setVariantEffectivitiesAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    /**
     * Sets evolution effectivities and returns the built result; the opening brace sits on its own
     * line but the layout is the same as the other wrappers.
     */
    public static JsonObject setEvolutionEffectivitiesAsJSON(Context context, SetEvolutionEffectivitiesFacets args) throws Exception
    {

        ConfigTrace.TraceIn(strTraceKey, "setEvolutionEffectivitiesAsJSON");

        JsonObjectBuilder job = setEvolutionEffectivitiesAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Delegates to the authoring helper's evolution-effectivity method and traces both the message
     * and the exception on failure.
     */
    public static JsonObjectBuilder setEvolutionEffectivitiesAsJsonBuilder(Context context, SetEvolutionEffectivitiesFacets args) throws Exception
    {

        ConfigTrace.TraceIn(strTraceKey, "setEvolutionEffectivitiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities AuthoringServicesUtilities = new AuthoringServicesJsonUtilities();
            jsonOb = AuthoringServicesUtilities.setEvolutionEffectivitiesAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    /**
     * The wrapper is named getDicoAsXMLAsJSON, but its builder sibling is getXMLDicoAsJsonBuilder;
     * searching by one name will not find the other.
     */
    public static JsonObject getDicoAsXMLAsJSON(Context context, GetDicoAsXMLFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getDicoAsXMLAsJSON");

        JsonObjectBuilder job = getXMLDicoAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Navigation helper call for the GetDicoAsXMLFacets request; the builder is returned unbuilt.
     */
    public static JsonObjectBuilder getXMLDicoAsJsonBuilder(Context context, GetDicoAsXMLFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getXMLDicoAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();
            jsonOb = CSutilities.getXMLDicoAsJsonBuilder(context, facets);

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Pastes variant effectivities and returns the built result; compare
     * pasteFilterableObjectInfoAsJSON, which takes a different argument type.
     */
    public static JsonObject pasteVariantEffectivitiesAsJSON(Context context, PasteVariantEffectivitiesArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "pasteVariantEffectivitiesAsJSON");

        JsonObjectBuilder job = pasteVariantEffectivitiesAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Delegates to the authoring helper's paste-variant method with the usual trace, rethrow and
     * finally layout.
     */
    public static JsonObjectBuilder pasteVariantEffectivitiesAsJsonBuilder(Context context, PasteVariantEffectivitiesArgs args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "pasteVariantEffectivitiesAsJsonBuilder");
        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.pasteVariantEffectivitiesAsJsonBuilder(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonOb;
    }

    public static JsonObject unsetVariantEffectivities(Context context, UnsetEffectivitiesFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetVariantEffectivities");

        JsonObjectBuilder job = unsetVariantEffectivitiesAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Goes to the authoring helper's variant-specific unset; the same facets object could be sent
     * down the evolution path instead.
     */
    public static JsonObjectBuilder unsetVariantEffectivitiesAsJsonBuilder(Context context, UnsetEffectivitiesFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetVariantEffectivitiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities AuthoringServicesUtilities = new AuthoringServicesJsonUtilities();
            jsonOb = AuthoringServicesUtilities.unsetVariantEffectivitiesAsJsonBuilder(context, facets);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    public static JsonObject unsetEvolutionEffectivitiesAsJSON(Context context, UnsetEffectivitiesFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetEvolutionEffectivitiesAsJSON");

        JsonObjectBuilder job = unsetEvolutionEffectivitiesAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * The parameter is named args here while the wrapper calls it facets; both are the same
     * UnsetEffectivitiesFacets object passed through.
     */
    public static JsonObjectBuilder unsetEvolutionEffectivitiesAsJsonBuilder(Context context, UnsetEffectivitiesFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "unsetEvolutionEffectivitiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities AuthoringServicesUtilities = new AuthoringServicesJsonUtilities();
            jsonOb = AuthoringServicesUtilities.unsetEvolutionEffectivitiesAsJsonBuilder(context, args);

        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    public static JsonObject getEffectivitiesCriteriasStatusAsJsonObject(Context context, GetEffectivitiesCriteriasStatusFacets facets) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "pasteVariantEffectivitiesAsJSON");

        JsonObjectBuilder job = getEffectivitiesCriteriasStatusAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }

    public static JsonObjectBuilder getEffectivitiesCriteriasStatusAsJsonBuilder(Context context, GetEffectivitiesCriteriasStatusFacets facets) throws Exception {

        // This label likewise reads pasteVariantEffectivitiesAsJsonBuilder, so to tell this path
        // apart in traces you have to follow the surrounding entries.
        ConfigTrace.TraceIn(strTraceKey, "pasteVariantEffectivitiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
            // The real work is the expression helper's criteria-status call; the result is
            // returned unbuilt.
            jsonOb = ExpressionServicesUtilities.getEffectivitiesCriteriasStatusAsJsonBuilder(context, facets);
        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {

            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;


    }

    /**
     * Stores a configured-expression XSLT through the settings helper and returns the built
     * response.
     */
    public static JsonObject setConfiguredExpressionXSLTAsJSON(Context context, ConfiguredExpressionXSLTArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setConfiguredExpressionXSLTAsJson");

        JsonObjectBuilder job = setConfiguredExpressionXSLTAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Settings helper call; the helper's method name ends in AsJSON, but its result is held as a
     * builder.
     */
    public static JsonObjectBuilder setConfiguredExpressionXSLTAsJsonBuilder(Context context, ConfiguredExpressionXSLTArgs args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setConfiguredExpressionXSLTAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            SettingsServicesJsonUtilities CSutilities = new SettingsServicesJsonUtilities();
            jsonOb = CSutilities.setConfiguredExpressionXSLTAsJSON(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonOb;
    }

    /**
     * Reads the default configured-expression XSLT using only the Context.
     */
    public static JsonObject getConfiguredExpressionXSLTDefaultAsJSON(Context context) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLTDefaultAsJSON");

        JsonObjectBuilder job = getConfiguredExpressionXSLTDefaultAsJSONBuilder(context);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }

    public static JsonObjectBuilder getConfiguredExpressionXSLTDefaultAsJSONBuilder(Context context) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLTDefaultAsJSONBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            SettingsServicesJsonUtilities CSutilities = new SettingsServicesJsonUtilities();
            jsonOb = CSutilities.getConfiguredExpressionXSLTDefaultAsJSON(context);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonOb;
    }

    /**
     * Two-step lookup: it first collects physical ids around the selected options of the given
     * object, then has the native helper build JSON from that list. There is no JsonObject wrapper
     * for this operation, so callers build the result themselves.
     */
    public static JsonObjectBuilder getProductConfInfoAsJsonBuilder(Context context, String physicalId) throws Exception {
        // The ConfigTrace instance is closed by try-with-resources when the block exits, whether
        // by return or by exception, so no explicit TraceOut is written here.
        try (ConfigTrace trace = ConfigTrace.getInstance(strTraceKey)) {
            JsonObjectBuilder jsonOb = null;

            try {
                IProductConfigurationObjectInfo productConfInfoObject = new ProductConfigurationObjectInfo();
                // The id list is produced by ProductConfigurationObjectInfo through its interface
                // and handed on unchanged; this method does not inspect it.
                List<String> modelInfo = productConfInfoObject.getPhysicalIdsArroundSelectedOptions(context, physicalId);

                NativeServicesJsonUtilities NativeUtilities = new NativeServicesJsonUtilities();
                jsonOb = NativeUtilities.getProductConfInfoAsJsonBuilder(context, modelInfo);
            } catch (Exception e) {
                // The message is built with the same "ERROR : " prefix used by the static Trace
                // calls elsewhere.
                String msg = "ERROR : " + e.getMessage();
                // The error is reported through the trace instance's throwException instead of a
                // throw statement written here.
                trace.throwException(msg, e);
                // Reached only if throwException returns. The caller then gets an empty builder,
                // which builds to an empty object, instead of an exception. A null config map is
                // accepted by JSON-P and means no provider settings.
                JsonBuilderFactory factory = Json.createBuilderFactory(null);
                jsonOb = factory.createObjectBuilder();
            }

            return jsonOb;
        }

    }

    /**
     * Runs a bound analysis on an evolution expression and returns the built result.
     */
    public static JsonObject getEvolutionExpressionBoundAnalysisAsJSON(Context context, EvolutionExpressionBoundAnalysisFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getEvolutionExpressionBoundAnalysisAsJSON");

        JsonObjectBuilder job = getEvolutionExpressionBoundAnalysisAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }


    /**
     * Delegates to the expression helper's getEvolutionExpressionBoundAnalysis; the message and
     * the exception are traced before the rethrow.
     */
    public static JsonObjectBuilder getEvolutionExpressionBoundAnalysisAsJsonBuilder(Context context, EvolutionExpressionBoundAnalysisFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getEvolutionExpressionBoundAnalysisAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            ExpressionServicesJsonUtilities CSutilities = new ExpressionServicesJsonUtilities();
            jsonOb = CSutilities.getEvolutionExpressionBoundAnalysis(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Extends effectivities through the authoring helper and returns the built response.
     */
    public static JsonObject extendEffectivitiesAsJSON(Context context, ExtendEffectivitiesFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "extendEffectivitiesAsJSON");

        JsonObjectBuilder job = extendEffectivitiesAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * The helper method is extendEffectivities, without a builder suffix, but its result is typed
     * and returned as a JsonObjectBuilder.
     */
    public static JsonObjectBuilder extendEffectivitiesAsJsonBuilder(Context context, ExtendEffectivitiesFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "extendEffectivitiesAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();
            jsonOb = CSutilities.extendEffectivities(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Checks effectivity coherency for the given facets and returns the built result.
     */
    public static JsonObject checkEffectivityCoherencyAsJSON(Context context, CheckEffectivityCoherencyFacets args) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "checkEffectivityCoherencyAsJSON");

        JsonObjectBuilder job = checkEffectivityCoherencyAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();
    }

    /**
     * Expression helper call; same try, catch and finally layout as the other builders, with the
     * exception traced as well as its message.
     */
    public static JsonObjectBuilder checkEffectivityCoherencyAsJsonBuilder(Context context, CheckEffectivityCoherencyFacets args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "checkEffectivityCoherencyAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
            jsonOb = ExpressionServicesUtilities.checkEffectivityCoherency(context, args);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;
    }

    /**
     * Unlike the other wrappers, this one puts the builder call in try/finally, so its TraceOut
     * runs even when the call fails. The catch traces only the message, not the exception object.
     */
    public static JsonObject getOccuEffAsUnitsAsJSON(Context context, GetOccurrencesEffectivitiesAsUnitsFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getOccuEffAsUnitsAsJSON");

        JsonObjectBuilder job = null;
        try {
            job = getOccuEffAsUnitsAsJsonBuilder(context, facets);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        // build() runs after the finally has closed the trace level, so a failure while building
        // is not inside this method's traced span.
        return job.build();

    }

    /**
     * Has no try block: if the expression helper throws, this level's TraceOut is skipped, while
     * the calling wrapper's finally still closes its own level.
     */
    public static JsonObjectBuilder getOccuEffAsUnitsAsJsonBuilder(Context context, GetOccurrencesEffectivitiesAsUnitsFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getOccuEffAsUnitsAsJsonBuilder");

        ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
        JsonObjectBuilder job = ExpressionServicesUtilities.getOccurrencesEffectivitiesAsUnits(context, facets);

        ConfigTrace.TraceOut(strTraceKey);
        return job;

    }

    /**
     * Returns the definition of a filter as a built JsonObject.
     */
    public static JsonObject getFilterDefinitionAsJSON(Context context, GetFilterDefinition args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getFilterDefinitionAsJSON");
        JsonObjectBuilder job;

        job = getFilterDefinitionAsJsonBuilder(context, args);

        ConfigTrace.TraceOut(strTraceKey);

        return job.build();

    }


    /**
     * Filtering helper call. This catch traces only the message, so the exception details reach
     * the trace only if some caller logs them.
     */
    public static JsonObjectBuilder getFilterDefinitionAsJsonBuilder(Context context, GetFilterDefinition args) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getFilterDefinitionAsJsonBuilder");

        JsonObjectBuilder jsonOb = null;

        try {
            FilteringServicesJsonUtilities CSutilities = new FilteringServicesJsonUtilities();
            jsonOb = CSutilities.getFilterDefinitionAsJsonBuilder(context, args);
        }
        catch (Exception e) {

            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOb;

    }

    /**
     * Returns the occurrences common to the given criteria; this wrapper has no try block of its
     * own.
     */
    public static JsonObject getCommonOccurrencesFromCriteriasAsJSON(Context context, CommonOccurrencesFromCriteriasFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getCommonOccurrencesFromCriteriasAsJSON");

        JsonObjectBuilder job = getCommonOccurrencesFromCriteriasAsJsonBuilder(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job.build();

    }


    /**
     * Expression helper call with message-only error tracing; the finally closes the trace level
     * on both paths.
     */
    public static JsonObjectBuilder getCommonOccurrencesFromCriteriasAsJsonBuilder(Context context, CommonOccurrencesFromCriteriasFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getCommonOccurrencesFromCriteriasAsJsonBuilder");

        JsonObjectBuilder job = null;
        try {
            ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
            job = ExpressionServicesUtilities.getCommonOccurrencesFromCriterias(context, facets);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return job;
    }

    public static JsonObject getSpecificOccurrencesFromCriteriasAsJSON(Context context, SpecificOccurrencesFromCriteriasFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getSpecificOccurrencesFromCriteriasAsJSON");
        JsonObjectBuilder job = getSpecificOccurrencesFromCriteriasAsJsonBuilder(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job.build();

    }

    /**
     * Same layout as the common-occurrences builder, calling the expression helper's
     * specific-occurrences method.
     */
    public static JsonObjectBuilder getSpecificOccurrencesFromCriteriasAsJsonBuilder(Context context, SpecificOccurrencesFromCriteriasFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getSpecificOccurrencesFromCriteriasAsJsonBuilder");

        JsonObjectBuilder job = null;

        try {
            ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
            job = ExpressionServicesUtilities.getSpecificOccurrencesFromCriterias(context, facets);
        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return job;
    }

    public static JsonObject setConfigurationSettingsAsJSON(Context context, SetConfigurationSettingsFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "setConfigurationSettingsAsJSON");

        JsonObjectBuilder job = setConfigurationSettingsAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }

    /**
     * Settings helper call with message-only error tracing and a finally-based TraceOut.
     */
    public static JsonObjectBuilder setConfigurationSettingsAsJsonBuilder(Context context, SetConfigurationSettingsFacets facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "setConfigurationSettingsAsJsonBuilder");

        JsonObjectBuilder job = null;
        try {
            SettingsServicesJsonUtilities SettingsServices = new SettingsServicesJsonUtilities();
            job = SettingsServices.setConfigurationSettingsAsJsonBuilder(context, facets);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return job;
    }

    /**
     * Reports whether instances belong to a frozen evolution, built into a JsonObject.
     */
    public static JsonObject instancesBelongToFrozenEvolutionAsJSON(Context context, InstancesBelongToFrozenEvolution facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenEvolutionAsJSON");

        JsonObjectBuilder job = instancesBelongToFrozenEvolutionAsJsonBuilder(context, facets);

        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }

    public static JsonObjectBuilder instancesBelongToFrozenEvolutionAsJsonBuilder(Context context, InstancesBelongToFrozenEvolution facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenEvolutionAsJsonBuilder");

        JsonObjectBuilder job = null;
        try {
            NavigationServicesJsonUtilities NavigationServices = new NavigationServicesJsonUtilities();
            job = NavigationServices.instancesBelongToFrozenEvolutionAsJsonBuilder(context, facets);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return job;
    }

    public static JsonObject removeProductConfigurationAsJSON(Context context, RemoveProductConfiguration facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "removeProductConfigurationAsJSON");
        JsonObjectBuilder job = removeProductConfigurationAsJsonBuilder(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }

    /**
     * Authoring helper call, with the exception traced by message only before it is rethrown.
     */
    public static JsonObjectBuilder removeProductConfigurationAsJsonBuilder(Context context, RemoveProductConfiguration facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "removeProductConfigurationAsJsonBuilder");

        JsonObjectBuilder job = null;
        try {
            AuthoringServicesJsonUtilities AuthoringServicesUtilities = new AuthoringServicesJsonUtilities();
            job = AuthoringServicesUtilities.removeProductConfigurationAsJsonBuilder(context, facets);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return job;
    }

    /**
     * Returns a JsonObjectBuilder, not a JsonObject, despite lacking an AsJsonBuilder suffix, so
     * callers must call build() themselves. With no try block, an exception skips the TraceOut.
     */
    public static JsonObjectBuilder evolveInstance(Context context, EvolveInstanceArgs facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "evolveInstance");
        AuthoringServicesJsonUtilities AuthoringServicesUtilities = new AuthoringServicesJsonUtilities();
        JsonObjectBuilder job = AuthoringServicesUtilities.evolveInstanceAsJsonBuilder(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job;
    }

    /**
     * Single-method form without a builder sibling: it calls the expression helper directly and
     * builds the result itself.
     */
    public static JsonObject getFrozenEvolutionsForInstancesAsJSON(Context context, GetFrozenEvolutionsForInstances facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getFrozenEvolutionsForInstancesAsJSON");
        ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
        JsonObjectBuilder job = ExpressionServicesUtilities.getFrozenEvolutionsForInstances(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }


    /**
     * Reports whether evolution effectivities cover a given evolution range, calling the
     * expression helper directly and building the result.
     */
    public static JsonObject isEvolutionEffectivitiesCoverGivenEvolutionRangeAsJSON(Context context, IsEvolutionEffCoverGivenEvolutionRange facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "isEvolutionEffectivitiesCoverGivenEvolutionRangeAsJSON");
        ExpressionServicesJsonUtilities ExpressionServicesUtilities = new ExpressionServicesJsonUtilities();
        JsonObjectBuilder job = ExpressionServicesUtilities.isEvolutionEffectivitiesCoverGivenEvolutionRange(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }

    /**
     * Attaches configuration contexts through the authoring helper and returns the built response;
     * there is no separate builder method or error trace.
     */
    public static JsonObject attachConfigurationContextsAsJSON(Context context, AttachConfigurationContexts arguments) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "attachConfigurationContextsAsJSON");
        AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();

        JsonObjectBuilder jsonOb = CSutilities.attachConfigurationContexts(context, arguments);

        ConfigTrace.TraceOut(strTraceKey);
        return jsonOb.build();
    }

    public static JsonObject detachConfigurationContextsAsJSON(Context context, DetachConfigurationContexts arguments) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "detachConfigurationContextsAsJSON");
        AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();

        JsonObjectBuilder jsonOb = CSutilities.detachConfigurationContexts(context, arguments);

        ConfigTrace.TraceOut(strTraceKey);
        return jsonOb.build();
    }

    /**
     * Sets criteria through the authoring helper and builds the result in the same method.
     */
    public static JsonObject setCriteriasAsJSON(Context context, SetCriterias arguments) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "setCriteriasAsJSON");
        AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();

        JsonObjectBuilder jsonOb = CSutilities.setCriterias(context, arguments);

        ConfigTrace.TraceOut(strTraceKey);
        return jsonOb.build();
    }

    public static JsonObject updateStaticMappingDefinitionAsJSON(Context context, UpdateStaticMappingDefinition arguments) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "updateStaticMappingDefinitionAsJSON");
        AuthoringServicesJsonUtilities CSutilities = new AuthoringServicesJsonUtilities();

        JsonObjectBuilder jsonOb = CSutilities.updateStaticMappingDefinition(context, arguments);

        ConfigTrace.TraceOut(strTraceKey);
        return jsonOb.build();
    }

    public static JsonObject getOccurrencesEffectivitiesAsJson(Context iContext, GetOccurrencesEffectivities iArguments) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getOccurrencesEffectivitiesAsJson");
        NavigationServicesJsonUtilities CSutilities = new NavigationServicesJsonUtilities();

        JsonObjectBuilder jsonOb = CSutilities.getOccurrencesEffectivities(iContext, iArguments);

        ConfigTrace.TraceOut(strTraceKey);
        return jsonOb.build();
    }


    /**
     * Lists the instances that come from the given evolutions, through the navigation helper, and
     * builds the result directly.
     */
    public static JsonObject getInstancesFromEvolutions(Context context, GetInstancesFromEvolutions facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getInstancesFromEvolutions");

        NavigationServicesJsonUtilities NavigationServicesUtilities = new NavigationServicesJsonUtilities();
        JsonObjectBuilder job = NavigationServicesUtilities.getInstancesFromEvolutions(context, facets);

        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }


    /**
     * The trace instance from getInstance is closed by try-with-resources after build() has run,
     * because the build happens inside the return expression within the block.
     */
    public static JsonObject getComputedNodeInfoAsJson(Context context) throws Exception {
        try (ConfigTrace trace = ConfigTrace.getInstance(strTraceKey)) {
            NativeServicesJsonUtilities nativeServicesJsonUtilities = new NativeServicesJsonUtilities();
            return nativeServicesJsonUtilities.getComputedNodeInfoAsJsonBuilder(context).build();
        }
    }





    /**
     * Returns the available features and options for the given variant-value request, built. The
     * initial null is replaced before use, because the helper call follows directly with nothing
     * in between.
     */
    public static JsonObject getAvailableFeaturesAndOptions(Context context, GetAvailableVariantValues facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getAvailableFeaturesAndOptions");
        JsonObjectBuilder job = null;
        NavigationServicesJsonUtilities NavigationServicesUtilities = new NavigationServicesJsonUtilities();
        job = NavigationServicesUtilities.getAvailableFeaturesAndOptions(context, facets);

        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }


    /**
     * Lists the instances impacted by the given evolutions through the navigation helper. It
     * differs from getInstancesFromEvolutions only in its request type and the helper method
     * called.
     */
    public static JsonObject getImpactedInstancesFromEvolutions(Context context, GetImpactedInstancesFromEvolutions_In facets) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "getImpactedInstancesFromEvolutions");
        NavigationServicesJsonUtilities NavigationServicesUtilities = new NavigationServicesJsonUtilities();
        JsonObjectBuilder job = NavigationServicesUtilities.getImpactedInstancesFromEvolutions(context, facets);
        ConfigTrace.TraceOut(strTraceKey);
        return job.build();
    }
}
