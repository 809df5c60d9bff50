/*
 * Builds JSON responses for configuration-settings web services. It reads requested activation
 * flags and reports each as an entry with settingName, value and message. It writes the
 * composition-matrix and static-mapping flags and reports a status per setting, and it stores or
 * reads the XSLT used for configured expressions. Every public method brackets its work with
 * ConfigTrace.TraceIn and TraceOut under one trace key, logs outer failures and rethrows them, and
 * takes its localized messages from the EFF_RESOURCE bundle in the caller's locale. The two write
 * methods push a user agent context first and pop it in a finally block.
 */
package com.lanvebex.plm.config.webservices.settings_services;

import com.lanvebex.plm.config.webservices.settings_services.args.ConfiguredExpressionXSLTArgs;
import com.lanvebex.plm.config.webservices.settings_services.args.GetConfigurationSettingsReqFacets;
import com.lanvebex.plm.config.webservices.settings_services.args.SetConfigurationSettingsFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigCompositionMatrixActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigContextualDateActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigDecouplingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigMilestoneActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigStaticMappingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigUnitActivation;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPushPopContext;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.modeler_services.TypeServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Holds no per-request state beyond a JSON builder factory, so its methods are independent and can
 * be called in any order on one instance.
 */
public class SettingsServicesJsonUtilities {
    /**
     * Key for every trace call in this class, so all its tracing is switched on or off together;
     * areTracesOn is checked against this same key.
     */
    private final static String strTraceKey = "ConfigWebServicesModeler";
    /**
     * Resource bundle name used for every localized message lookup, always combined with the
     * caller's context locale.
     */
    private final static String EFF_RESOURCE = "ConfigWebServicesStringResource";

    /**
     * Passing null creates a factory with no configuration; it is used by the settings writer and
     * the xRevision helper, while the other methods call Json.createObjectBuilder directly.
     */
    private JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);

    /**
     * Returns the value and message of each requested configuration setting
     * 
     * @param ctx
     * @param options
     * @return
     * @throws Exception
     */
    public JsonObjectBuilder getConfigurationSettingsToJSON(Context ctx, GetConfigurationSettingsReqFacets options)
            throws Exception {

        // Paired with TraceOut on both exits: inside the catch before rethrowing, and before the
        // normal return.
        ConfigTrace.TraceIn(strTraceKey, "getConfigurationSettingsToJSON");
        // Final response holds a "settings" array with one object per recognized name, followed by
        // the request's "version".
        JsonObjectBuilder jsonFinal = Json.createObjectBuilder();

        try {

            /***** Retrieve the list of settings *****/
            List settings = options.getSettings();
            // An empty list gives an empty "settings" array; a null list throws here, and the
            // outer catch logs and rethrows it.
            int count = settings.size();
            // The names are listed only when tracing is on, so the loop costs nothing otherwise;
            // each element is cast to String, as in the main loop.
            if (ConfigTrace.areTracesOn(strTraceKey)) {
                ConfigTrace.Trace(strTraceKey, " Number of settings asked : " + count);
                ConfigTrace.Trace(strTraceKey, " Settings names : ");
                for (Iterator iterator = settings.iterator(); iterator.hasNext();) {
                    String setting = (String) iterator.next();
                    ConfigTrace.Trace(strTraceKey, setting + "  ");
                }
            }

            /**
             * "milestoneActivation" - Returned values : "enabled" / "disabled"
             */
            JsonArrayBuilder jsonBuilderObj = Json.createArrayBuilder();
            // Entries follow request order. Unknown names are only traced, so the array can be
            // shorter than count, and a name requested twice gives two entries.
            for (int i = 0; i < count; i++) {
                JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
                // Matching below ignores case, but each entry writes the canonical spelling, so
                // "MILESTONEACTIVATION" returns settingName "milestoneActivation".
                String strSettingName = (String) settings.get(i);

                if (strSettingName.equalsIgnoreCase("milestoneActivation")) {
                    // Obtained outside the inner try, so a failure here reaches the outer catch
                    // and aborts the whole request instead of yielding a partial entry.
                    IConfigMilestoneActivation milestoneParamObj = ConfigServicesToolbox.getMilestoneParam();
                    // Becomes true only when the database flag exists and reads "Enabled"; that
                    // skips the runtime status fallback below.
                    boolean bAlreadyExistingMilestoneDBFlagValue= false;
                    try {    
                    
                        jsonObjectBuilder.add("settingName", "milestoneActivation");
                        // Default value; a later add under the same name replaces it, because
                        // JsonObjectBuilder keeps the last value for a key.
                        jsonObjectBuilder.add("value", "disabled");
                        //Check if the flag exists in the database, then check whether it is disabled or enabled
                        //and based on it update message
                        String strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagNotExistInDB");
                        // Three outcomes: no flag gives FlagNotExistInDB; a flag that is not
                        // "Enabled" gives FlagDisabledInDB; "Enabled" gives FlagEnabledInDB with
                        // value "enabled".
                        if(milestoneParamObj.isFlagExistingInDatabase(ctx)) {
                            ConfigTrace.Trace(strTraceKey, "MilestoneActivation is exist in the database...");
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagDisabledInDB");
                            String strMilestoneActivationValue = milestoneParamObj.getMilestoneActivationFlagInDatabase(ctx);
                            ConfigTrace.Trace(strTraceKey, "strMilestoneActivationValue - " + strMilestoneActivationValue);
                            // Case-sensitive comparison, so a stored "enabled" in lower case still
                            // counts as not enabled and falls through to the runtime status.
                            if(strMilestoneActivationValue.equals("Enabled")) {
                                jsonObjectBuilder.add("value", "enabled");
                                strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagEnabledInDB");
                                bAlreadyExistingMilestoneDBFlagValue=true;
                            }
                        }
                        // The fallback changes only the value, never the message. Example: flag
                        // absent and runtime status "Enabled" give value "enabled" with message
                        // FlagNotExistInDB.
                        if(!bAlreadyExistingMilestoneDBFlagValue) {
                                    if (milestoneParamObj.getMilestoneActivationStatus(ctx).equals("Enabled")) {
                                             jsonObjectBuilder.add("value", "enabled");
                                         }
                             }
                        // Added last, so if any lookup above throws, the entry holds only what was
                        // added before the failure, for example settingName and value "disabled"
                        // without a message.
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        // Failures are logged and swallowed per setting, so one broken flag does
                        // not stop the other requested settings from being reported.
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                    }
                    // Appended whether or not the inner try failed, so every recognized name
                    // yields exactly one entry here.
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                } 
                
                
                /**
                 * "decoupleVariantEvolution" - Returned values : "enabled" / "disabled"
                 */
                else if (strSettingName.equalsIgnoreCase("decoupleVariantEvolution")) {
                    // Same flow as milestoneActivation, except the stored flag counts as enabled
                    // only when it equals "EnableDecoupling", and the fallback is the boolean
                    // isDecouplingActivated.
                    IConfigDecouplingActivation decouplingParamObj = ConfigServicesToolbox.getDecouplingParam();
                    boolean bAlreadyExistingDecouplingDBFlagValue= false;
                    try {    
                    
                        jsonObjectBuilder.add("settingName", "decoupleVariantEvolution");
                        jsonObjectBuilder.add("value", "disabled");
                        //Check if the flag exists in the database, then check whether it is disabled or enabled
                        //and based on it update message
                        String strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagNotExistInDB");
                        if(decouplingParamObj.isFlagExistingInDatabase(ctx)) {
                            ConfigTrace.Trace(strTraceKey, "DecouplingActivation is exist in the database...");
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagDisabledInDB");
                            String strDecouplingActivationValue = decouplingParamObj.getDecouplingActivationFlagInDatabase(ctx);
                            ConfigTrace.Trace(strTraceKey, "strDecouplingActivationValue - " + strDecouplingActivationValue);
                            // Exact match against "EnableDecoupling"; any other stored text leaves
                            // the message at FlagDisabledInDB and defers the value to the
                            // fallback.
                            if(strDecouplingActivationValue.equals("EnableDecoupling")) {
                                jsonObjectBuilder.add("value", "enabled");
                                strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagEnabledInDB");
                                bAlreadyExistingDecouplingDBFlagValue=true;
                             }
                        }
                        if(!bAlreadyExistingDecouplingDBFlagValue) {
                             if (decouplingParamObj.isDecouplingActivated(ctx)) {
                               jsonObjectBuilder.add("value", "enabled");
                             }
                        }
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                    }
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }

                /**
                 * "filterableERTypes" - Returned values : "Relationship list identifiers"
                 */
                else if (strSettingName.equalsIgnoreCase("filterableERTypes")) {
                    // No inner try here, so an exception from the bundle or TypeServices fails the
                    // whole request. This entry carries the list under key "filterableERTypes"
                    // instead of "value".
                    jsonObjectBuilder.add("settingName", "filterableERTypes");
                    String strFilterableERTypesListValue = "";
                    String strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FilterableERTypesNotExistInDB");
                    // A null or empty result keeps an empty list value and the
                    // FilterableERTypesNotExistInDB message; otherwise the string is returned
                    // unchanged with the FoundInDB message.
                    String strListOfERFilterableRelationships = TypeServices.getListOfERFilterableRelationships(ctx);
                    if(strListOfERFilterableRelationships!=null && !strListOfERFilterableRelationships.isEmpty()) {
                        strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FilterableERTypesFoundInDB");
                        strFilterableERTypesListValue = strListOfERFilterableRelationships;
                    }
                        
                    jsonObjectBuilder.add("filterableERTypes", strFilterableERTypesListValue);
                    jsonObjectBuilder.add("message", strMessage);
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }
                
                /**
                 * "unitActivation" - Returned values : "enabled" / "disabled"
                 */
                else if (strSettingName.equalsIgnoreCase("unitActivation")) {
                    // Same three-outcome flow as milestoneActivation: stored "Enabled" decides
                    // first, then isUnitActivated serves as the fallback for the value only.
                    IConfigUnitActivation unitParamObj = ConfigServicesToolbox.getUnitParam();
                    boolean bAlreadyExistingUnitDBFlagValue= false;
                    try {    
                        jsonObjectBuilder.add("settingName", "unitActivation");
                        jsonObjectBuilder.add("value", "disabled");
                        //Check if the flag exists in the database, then check whether it is disabled or enabled
                        //and based on it update message
                        String strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagNotExistInDB");
                        if(unitParamObj.isFlagExistingInDatabase(ctx)) {
                            ConfigTrace.Trace(strTraceKey, "unitActivation exists in the database...");
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagDisabledInDB");
                            String strUnitActivationValue = unitParamObj.getUnitActivationFlagInDatabase(ctx);
                            ConfigTrace.Trace(strTraceKey, "strUnitActivationValue - " + strUnitActivationValue);
                            if(strUnitActivationValue.equals("Enabled")) {
                                jsonObjectBuilder.add("value", "enabled");
                                strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagEnabledInDB");
                                bAlreadyExistingUnitDBFlagValue=true;
                             }
                        }
                        if(!bAlreadyExistingUnitDBFlagValue) {
                                if (unitParamObj.isUnitActivated(ctx)) {
                                   jsonObjectBuilder.add("value", "enabled");
                                }
                        }
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                    }
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }
                
                /**
                 * "contextualDateActivation" - Returned values : "enabled" / "disabled"
                 */
                else if (strSettingName.equalsIgnoreCase("contextualDateActivation")) {
                    // Same flow again, using the contextual date flag stored in the database and
                    // isContextualDateActivated as the fallback.
                    IConfigContextualDateActivation contextualDateParamObj = ConfigServicesToolbox.getContextualDateParam();
                    boolean bAlreadyExistingCtxtDateDBFlagValue= false;
                    try {    
                        jsonObjectBuilder.add("settingName", "contextualDateActivation");
                        jsonObjectBuilder.add("value", "disabled");
                        //Check if the flag exists in the database, then check whether it is disabled or enabled
                        //and based on it update message
                        String strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagNotExistInDB");
                        if(contextualDateParamObj.isFlagExistingInDatabase(ctx)) {
                            ConfigTrace.Trace(strTraceKey, "unitActivation exists in the database...");
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagDisabledInDB");
                            String strCtxtDateActivationValue = contextualDateParamObj.getContextualDateActivationFlagInDatabase(ctx);
                            ConfigTrace.Trace(strTraceKey, "strCtxtDateActivationValue - " + strCtxtDateActivationValue);
                            if(strCtxtDateActivationValue.equals("Enabled")) {
                                jsonObjectBuilder.add("value", "enabled");
                                strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagEnabledInDB");
                                bAlreadyExistingCtxtDateDBFlagValue=true;
                             }
                        }
                        if(!bAlreadyExistingCtxtDateDBFlagValue) {
                                if (contextualDateParamObj.isContextualDateActivated(ctx)) {
                                   jsonObjectBuilder.add("value", "enabled");
                                }
                        }
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                    }
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }
                /**
                 * "StaticMappingActivation" - Returned values : "enabled" / "disabled"
                 */
                else if (strSettingName.equalsIgnoreCase("StaticMappingActivation")) {
                    // Unlike the earlier flags, no database existence check is made; the single
                    // boolean decides both the value and the message (FlagEnabledInDB or
                    // FlagDisabledInDB).
                    IConfigStaticMappingActivation staticMappingParamObj = ConfigServicesToolbox.getStaticMappingActivationParam();
                    try {
                        // Stays null until the boolean is read, and value and message are added
                        // only after that, so a failing isStaticMappingEnabled leaves an entry
                        // with settingName alone.
                        String strMessage = null;
                        String strValue = "disabled";
                        jsonObjectBuilder.add("settingName", "StaticMappingActivation");
                        boolean bIsStatucMappingEnabled = staticMappingParamObj.isStaticMappingEnabled(ctx);
                        ConfigTrace.Trace(strTraceKey, "StaticMappingActivation setting activated or not - " + bIsStatucMappingEnabled);
                        if (bIsStatucMappingEnabled) {
                            strValue = "enabled";
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagEnabledInDB");
                        } else if (!bIsStatucMappingEnabled) {
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagDisabledInDB");
                        }
                        jsonObjectBuilder.add("value", strValue);
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                    }
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }
                /**
                 * "CompositionMatrixActivation" - Returned values : "enabled" / "disabled"
                 */
                else if (strSettingName.equalsIgnoreCase("CompositionMatrixActivation")) {
                    // Same single-boolean flow as StaticMappingActivation, driven by
                    // isCompositionMatrixEnabled.
                    IConfigCompositionMatrixActivation CompositionMatrixActivationParamObj = ConfigServicesToolbox.getCompositionMatrixActivationParam();
                    try {
                        String strMessage = null;
                        String strValue = "disabled";
                        jsonObjectBuilder.add("settingName", "CompositionMatrixActivation");
                        boolean bIsCompositionMatrixEnabled = CompositionMatrixActivationParamObj.isCompositionMatrixEnabled(ctx);
                        ConfigTrace.Trace(strTraceKey, "CompositionMatrixActivation setting activated or not - " + bIsCompositionMatrixEnabled);
                        if (bIsCompositionMatrixEnabled) {
                            strValue = "enabled";
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagEnabledInDB");
                        } else if (!bIsCompositionMatrixEnabled) {
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.FlagDisabledInDB");
                        }
                        jsonObjectBuilder.add("value", strValue);
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                    }
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }
               /* Enabled/Disabled variant edition flag */
              else if (strSettingName.equalsIgnoreCase("DisableEditVariantInWebApp")) {
                	try {
                        // All fields are added at the end of this try, so a failure anywhere,
                        // including getting the flag manager, appends an empty object for this
                        // name.
                        IConfigFlagManager  flagEditVariantManagerObj = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DisableEditVariantInWebApp);
                        String     flagName = flagEditVariantManagerObj.getCurrentFlagName();
                        String strValue = "";
                        String strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.DisableEditVariantInWebAppFlagNotExistInDB");
                        // Existence is checked through an MQL expression named by the manager's
                        // current flag name; when it is missing, the value stays an empty string.
                        boolean mqlExpressionExists = ConfigUtil.checkMQLExpressionExists(ctx, flagName);
                        ConfigTrace.Trace(strTraceKey, "DisableEditVariantInWebApp flag present in the database or not  - " + mqlExpressionExists);
                        if (mqlExpressionExists) {
                        	// The raw flag value is returned as-is, not mapped to "enabled" or
                        	// "disabled" as the other settings are.
                        	strValue = flagEditVariantManagerObj.getFlagValue(ctx);
                            strMessage = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE,ctx.getLocale(), "Effectivity.Alert.DisableEditVariantInWebAppFlagFoundInDB");
                        }

                        jsonObjectBuilder.add("settingName", "DisableEditVariantInWebApp");
                        jsonObjectBuilder.add("value", strValue);
                        jsonObjectBuilder.add("message", strMessage);
                    } catch (Exception strException) {
                        ConfigTrace.Trace(strTraceKey, "ERROR - " + strException.getMessage());
                        ConfigTrace.Trace(strTraceKey, strException);
                       
                    }
                    jsonBuilderObj.add(jsonObjectBuilder.build());
                }
              
              /**
               * "xRevisionActivation" - Returned values : "enabled" or "disabled"
               */
              else if(strSettingName.equalsIgnoreCase("xRevisionActivation")) {
                  // The helper catches its own exceptions and returns an already built JsonObject,
                  // so this branch never aborts the request.
                  jsonBuilderObj.add(this.getSettingsRegardingXRevision(ctx));
              }
              else {
                    // Unsupported names produce no entry in the response; the warning goes only to
                    // the trace.
                    String strMessage = "WARNING - \"" + strSettingName + "\" setting not available";
                    ConfigTrace.Trace(strTraceKey, strMessage);
                }
            }
            // Reached only if every setting was processed without an uncaught exception, so a
            // response never carries a partial settings list.
            jsonFinal.add("settings", jsonBuilderObj.build());
            jsonFinal.add("version", options.getVersion());
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            ConfigTrace.TraceOut(strTraceKey);
            throw e;
        }

        ConfigTrace.TraceOut(strTraceKey);
        return jsonFinal;
    }

    /**
     * Stores the given XSLT content in the custom page and returns it
     *
     * @param ctx
     * @param config
     * @return
     * @throws Exception
     */
    public JsonObjectBuilder setConfiguredExpressionXSLTAsJSON(final Context ctx,
            final ConfiguredExpressionXSLTArgs config) throws Exception {
        // Paired with TraceOut in the finally block, which also covers the rethrow path.
        ConfigTrace.TraceIn(strTraceKey, "setConfiguredExpressionXSLTAsJSON");

        // Response shape is {"xslt":{"content":...}}, the same as the reader method below, so
        // clients can parse both alike.
        final JsonObjectBuilder main = Json.createObjectBuilder();
        final JsonObjectBuilder jsonXSLTObj = Json.createObjectBuilder();
        try {
            // Paired with popUserAgentContext in the finally block, so the pushed context is
            // removed whether the page write succeeds or throws.
            ConfigPushPopContext.pushUserAgentContext(ctx);
            // The response carries the string returned by setXSLToCustomPage, not
            // config.getContent() itself.
            final String strXSLT = ConfigExpressionXMLServices.setXSLToCustomPage(ctx, config.getContent());
            jsonXSLTObj.add("content", strXSLT);
            main.add("xslt", jsonXSLTObj.build());

            // The whole XSLT text goes to the trace, which can be large.
            ConfigTrace.Trace(strTraceKey, " ReturnValue = " + strXSLT);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        } finally {
            ConfigPushPopContext.popUserAgentContext();
            ConfigTrace.TraceOut(strTraceKey);
        }
        return main;
    }

    /**
     * Returns the XSLT content read from the page
     *
     * @param ctx
     * @return
     * @throws Exception
     */
    public JsonObjectBuilder getConfiguredExpressionXSLTDefaultAsJSON(final Context ctx) throws Exception {
        // No user agent context is pushed here, so the page is read with the caller's own context.
        ConfigTrace.TraceIn(strTraceKey, "getConfiguredExpressionXSLTDefaultAsJSON");

        final JsonObjectBuilder main = Json.createObjectBuilder();
        final JsonObjectBuilder jsonXSLTObj = Json.createObjectBuilder();
        try {
            final String strXSLT = ConfigExpressionXMLServices.getXSLStringFromPage(ctx);
            jsonXSLTObj.add("content", strXSLT);
            main.add("xslt", jsonXSLTObj.build());

            ConfigTrace.Trace(strTraceKey, " ReturnValue = " + strXSLT);
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);

            // TraceOut is called here and again before the normal return instead of in a finally
            // block; both exits must keep it.
            ConfigTrace.TraceOut(strTraceKey);
            throw e;
        }

        ConfigTrace.TraceOut(strTraceKey);
        return main;
    }
    
    
    
    
    /* Sets the values of the given configuration settings and reports the status of each */
    public JsonObjectBuilder setConfigurationSettingsAsJsonBuilder(Context ctx,
            SetConfigurationSettingsFacets options) throws Exception {

        // Paired with TraceOut in the finally block that also pops the context.
        ConfigTrace.TraceIn(strTraceKey, "setConfigurationSettingsAsJsonBuilder");
        JsonObjectBuilder jsonFinal = JsonBuilderFactoryObj.createObjectBuilder();

        try {
            // Every flag write below runs while this context is pushed; the finally block pops it
            // on success and on failure.
            ConfigPushPopContext.pushUserAgentContext(ctx);
            /***** Retrieve the list of settings and corresponding values *****/
            String strVersion = options.getVersion();
            // Raw map of setting name to requested value; keys and values are cast to String, and
            // entries come out in the map's own iteration order.
            Map strSettings = options.getSettings();
            ConfigTrace.Trace(strTraceKey, "List of configuration settings to set values - " + strSettings.toString());

            JsonArrayBuilder jsonBuilderObj = Json.createArrayBuilder();
            Iterator it = strSettings.keySet().iterator();
            while (it.hasNext()) {
                // Starts false, so an unsupported name or any value other than exactly "enable" or
                // "disable" is reported as Failed with no write attempted.
                boolean hasBeenUpdatedSuccessfully=false;
                JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
                String settingName = (String) it.next();
                String settingValue = (String) strSettings.get(settingName);
                // The name is matched ignoring case, but the value is compared case-sensitively:
                // "Enable" makes no call and reports Failed.
                if(settingName.equalsIgnoreCase("CompositionMatrixActivation")) {
                    IConfigCompositionMatrixActivation compositionMatrixActivationParamObj = ConfigServicesToolbox.getCompositionMatrixActivationParam();
                     if("enable".equals(settingValue)) {
                          // The status comes only from the setter's boolean result; the method
                          // does not read the flag back afterwards.
                          hasBeenUpdatedSuccessfully = compositionMatrixActivationParamObj.setCompositionMatrixEnabled(ctx,true);
                     }
                     else if("disable".equals(settingValue)) {
                          hasBeenUpdatedSuccessfully = compositionMatrixActivationParamObj.setCompositionMatrixEnabled(ctx,false);
                     }
                }else if(settingName.equalsIgnoreCase("StaticMappingActivation")) {
                    // Same enable and disable handling, applied to the static mapping flag through
                    // its own setter.
                    IConfigStaticMappingActivation compositionMatrixActivationParamObj = ConfigServicesToolbox.getStaticMappingActivationParam();
                     if("enable".equals(settingValue)) {
                          hasBeenUpdatedSuccessfully = compositionMatrixActivationParamObj.setStaticMappingEnabled(ctx,true);
                     }
                     else if("disable".equals(settingValue)) {
                          hasBeenUpdatedSuccessfully = compositionMatrixActivationParamObj.setStaticMappingEnabled(ctx,false);
                     }
                }
                // Echoes the name as the request spelled it, unlike the reader method, which
                // writes the canonical spelling.
                jsonObjectBuilder.add("settingName", settingName);
                String messageStatus = "Success";
                // Example: {"StaticMappingActivation":"disable"} with a setter returning true
                // gives status "Success" and no errorMessage; {"Foo":"enable"} gives "Failed" plus
                // errorMessage.
                if(!hasBeenUpdatedSuccessfully) {
                    messageStatus = "Failed";
                    jsonObjectBuilder.add("errorMessage", "Error occured while setting value to the configuration setting.");
                }
                
                jsonObjectBuilder.add("status", messageStatus);
                jsonBuilderObj.add(jsonObjectBuilder.build());
            }
            // Built only after the loop finishes, so an exception in any setter discards every
            // per-setting result, even for flags already written earlier in the loop.
            jsonFinal.add("version", strVersion);
            jsonFinal.add("settings", jsonBuilderObj.build());
        } catch (Exception e) {
            // Logs and rethrows; the finally block then pops the context and ends the trace.
            ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            throw e;
        }
        finally {
            ConfigPushPopContext.popUserAgentContext();
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonFinal;
    }
    
    /**
     * Builds the xRevisionActivation entry and swallows its own exceptions, so a failure yields an
     * empty or partial object instead of an error.
     */
    private JsonObject getSettingsRegardingXRevision(Context ctx) {
        ConfigTrace.TraceIn(strTraceKey, "getSettingsRegardingXRevision");
        
        JsonObjectBuilder builder = this.JsonBuilderFactoryObj.createObjectBuilder();
        try {
            // Obtained inside the try, so a factory failure also ends in the catch and returns an
            // empty object.
            IConfigFlagManager flagXRevisionObj = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_X_REVISION);
            
            String settingsValue = "";
            // Default message, kept when the flag is not found; in that case the value stays an
            // empty string.
            String messageValue = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE, ctx.getLocale(), "Error.FlagDoesNotExistInDatabase");
            // The trace treats this boolean as whether the flag is present in the database, and it
            // gates reading the value.
            boolean parameterFound = flagXRevisionObj.isParameterEnabled(ctx);
            ConfigTrace.Trace(strTraceKey, "xRevisionActivation flag present in the database or not  - " + parameterFound);
            if(parameterFound) {
                // Only the exact string "1" means enabled; any other value, null included, gives
                // "disabled", since "1".equals(null) is false.
                settingsValue = "1".equals(flagXRevisionObj.getFlagValue(ctx)) ? "enabled" : "disabled";
                messageValue = EnoviaResourceBundle.getProperty(ctx, EFF_RESOURCE, ctx.getLocale(), "Error.FlagFoundInDatabase");
            }
            // Fields are added only after all lookups succeed, so an exception above leaves the
            // built object empty.
            builder.add("settingName", "xRevisionActivation");
            builder.add("value", settingsValue);
            builder.add("message", messageValue);
        }
        catch (Exception e) {
            // Only the message is traced, with no stack trace, unlike the other handlers in this
            // class.
            ConfigTrace.Trace(strTraceKey, e.getMessage());
        }
        finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        // Built here so the caller can append a finished JsonObject straight to the settings
        // array.
        return builder.build();
        
    }
    
    

}
