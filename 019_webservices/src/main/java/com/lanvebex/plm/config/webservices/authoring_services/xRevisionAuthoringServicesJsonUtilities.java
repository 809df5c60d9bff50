/*
 * Builds the JSON responses for xRevision authoring web service calls on configured objects. It
 * attaches and detaches model scopes on the xRevision graph of a configured entity, creates a
 * graph from a reusable reference, and enables or disables the features criterion. It also sets
 * and unsets evolution and variant effectivities on instances. Public entry methods read a request
 * facets object, call the platform services and then hand the raw results to private builders.
 * Those builders assemble one status object per requested PID plus "version" and "GlobalStatus".
 * Expressions are only read when the request carries an output object, and they are read after the
 * set or unset has run, so they show the state after the operation.
 */
package com.lanvebex.plm.config.webservices.authoring_services;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.authoring_services.args.ConfiguredObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetEvolutionEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.SetVariantEffectivitiesArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.domain.util.MessageUtil;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.Context;

/**
 * This class house utilities to process JSON for xRevision Authoring Services
 */
public class xRevisionAuthoringServicesJsonUtilities {
    
    /**
     * Key passed to every ConfigTrace call in the class; each method traces in with its own name
     * and traces out in a finally block, so entries and exits stay paired even when an exception
     * escapes.
     */
    private static final String strTraceKey = "ConfigWebServicesModeler";

    /**
     * One builder factory per instance, reused for every object and array built by all methods; it
     * holds no per-call data, so one utilities object can serve consecutive calls.
     */
    private JsonBuilderFactory jsonBuilderFactoryObj;
    /**
     * Shared helper used for attribute lookups, navigation connection creation and expression
     * formatting; setVariantEffectivitiesAndGetOutput builds its own separate helper for the list
     * of filterables instead of this one.
     */
    private ConfigWebServicesHelper servicesHelperObj;
    
    /**
     * Name of the string resource searched for every localized message key used here, both through
     * the resource bundle lookup and through MessageUtil.
     */
    private static final String EFF_RESOURCE = "ConfigWebServicesStringResource";
    /**
     * Constructor
     *
     */
    public xRevisionAuthoringServicesJsonUtilities() {
        // The factory is created with a null configuration map, so builders use the default
        // behaviour of the JSON provider.
        jsonBuilderFactoryObj = Json.createBuilderFactory(null);
        servicesHelperObj = new ConfigWebServicesHelper();
    }
    
    /**
     * The method performs XRevision functionality like
     *          - Set Scope
     *          - Delete Scope
     *          - Create Graph in XRevision
     *          - Enable/Disable features criteria or not 
     * @param context
     * @param xRevGraphFactoryObj
     * @param configuredObjectInfoRequiredFacetsObj
     * @param configuredEntity
     * @param strConfigurationID
     * @return JsonObject
     * @throws Exception
     */
    public JsonObject performXRevisionFunctionalityAndGetOutput(Context context, IxRevisionGraphFactory xRevGraphFactoryObj, 
        ConfiguredObjectInfoRequiredFacets configuredObjectInfoRequiredFacetsObj, IConfiguredEntity configuredEntity, String strConfigurationID) throws Exception {
        // Steps run in a fixed order: attach scopes, detach scopes, create the reusable graph,
        // toggle the features criterion, then re-read the criterion state. An exception at any
        // step skips the later ones, because the response is only returned after all of them
        // succeed.
        ConfigTrace.TraceIn(strTraceKey,"performXRevisionFunctionalityAndGetOutput");
        
        // Either list may be null or empty; that part is then skipped entirely and contributes
        // nothing to "scopes".
        List<String> listOfAttachScopes = configuredObjectInfoRequiredFacetsObj.getListOfAttachScopes();
        List<String> listOfDetachScopes = configuredObjectInfoRequiredFacetsObj.getListOfDetachScopes();
        String strReusableGraphReferencePID = configuredObjectInfoRequiredFacetsObj.getReusableGraphReferencePID();
        
        JsonObjectBuilder jsonObjectResponseBuilder = jsonBuilderFactoryObj.createObjectBuilder();
        
        // Only the exact strings "enable" and "disable" have an effect; any other non-empty value
        // is ignored silently and the current state is still reported.
        String strActivateVariantCriteria = configuredObjectInfoRequiredFacetsObj.activateVariantCriteria();
        boolean bMask = configuredObjectInfoRequiredFacetsObj.isModelMask();

        // Obtained before the try block because it is used at the end to rebuild the configured
        // entity from strConfigurationID and report the criterion state after all changes.
        IConfiguredEntitiesFactory configuredEntitiesFactoryObj = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
        
        try
        {
            JsonObjectBuilder xRevisionContentObjectBuilder = jsonBuilderFactoryObj.createObjectBuilder();
            
            // Attach and detach results go into this single array, so a request that does both
            // gets attach entries first and detach entries after them, each in request order.
            JsonArrayBuilder scopesArrayBuilder = jsonBuilderFactoryObj.createArrayBuilder();
            
            // Set when at least one attach or detach list was non-empty; it decides whether the
            // "scopes" key appears at all, even if the array ends up empty.
            boolean bStatus = false;
            // Looked up once and reused by attach, detach and enable. It is null when the entity
            // has no xRevision attached, and each of those three steps then throws its own
            // localized error.
            IxRevisionGraphMaster xRevGraphMasterObj = getxRevGraphMasterFromConfigEntity(context, xRevGraphFactoryObj, configuredEntity);
            
            if(listOfAttachScopes != null && !listOfAttachScopes.isEmpty()) {
                bStatus = true;
                if(null == xRevGraphMasterObj) {
                    throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(),
                    "Error.xRevision.AttachScopeFailedAsNoXRevGraphToReference"));
                }
                /*
                 * Example for output from API 
                 * {
                    "139": "ATTACHED",
                    "140": "ALREADY_ATTACHED",
                    "141": "[ERROR]: ModelS1-MAN already has a scope",
                    "142": "ATTACHED"
                    }
                    */
                Map<String,String> mapAttachScopeResponse = (Map) xRevGraphMasterObj.setScope(context, listOfAttachScopes);
                // Attribute lookup runs only for a masked model; otherwise an empty map is used,
                // and it is never read because the "attributes" key is also guarded by bMask.
                Map<String, JsonObject> mapOfScopesAttributes = null;
                
                if(bMask) {
                    // PIDs come from the response keys rather than the request list, so attributes
                    // are fetched for every model the service answered for.
                    List<String> listOfPIDsForMode = new ArrayList(mapAttachScopeResponse.keySet());
                    mapOfScopesAttributes = servicesHelperObj.getObjectAttributes(context, listOfPIDsForMode);
                }else
                    mapOfScopesAttributes = new HashMap<>();
                // Iterates the request list so the output keeps request order; each PID is looked
                // up in the response map by its own value.
                for (String strModelPID : listOfAttachScopes) {
                    
                    String strValue = mapAttachScopeResponse.get(strModelPID);
                    // Stays empty when the response value matches none of the three cases, and the
                    // entry is then written with an empty "status".
                    String strStatus ="";
                    
                    // Exact enum-name match first, then substring checks. A value such as
                    // "ALREADY_ATTACHED" is caught by the second test; any value containing
                    // "ERROR" that is not one of those becomes "ERROR".
                    if(IxRevisionGraphMaster.AttachStatus.ATTACHED.toString().equals(strValue))
                        strStatus = "attached";
                    else if(strValue.contains("ALREADY_ATTACHED") || IxRevisionGraphMaster.AttachStatus.ALREADY_ATTACHED.toString().equals(strValue))
                        strStatus = "alreadyAttached";
                    else if(strValue.contains("ERROR"))
                        strStatus = "ERROR";
                      
                    JsonObjectBuilder objectScopeBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                    objectScopeBuilder.add("modelPID", strModelPID);
                    objectScopeBuilder.add("status", strStatus);
                    if(bMask) {
                        // Takes the "results" member of the attribute object fetched for this PID.
                        objectScopeBuilder.add("attributes", mapOfScopesAttributes.get(strModelPID).get("results"));
                    }  
                    
                    // Only error entries get "errorCode" and "errorMessage"; attached and
                    // already-attached entries carry just modelPID, status and, when masked,
                    // attributes.
                    if(strStatus.equals("ERROR")) {
                        
                        // Keeps the text from the first colon on, colon included. For example
                        // "[ERROR]: X already has a scope" becomes ": X already has a scope",
                        // which then matches the known case below.
                        String strRawError = strValue.substring(strValue.indexOf(":"));
                        Pair<Integer,String> errorCodeAndErrorMessage = null;
                        
                        // The graph already has a scope
                        if (strRawError.contains("already has a scope")) {
                            // Known attach failure: code 143 with a localized message. Any other
                            // attach error keeps code 139 and passes on the service text cut at
                            // the colon.
                            errorCodeAndErrorMessage = new Pair(143, EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.xRevision.xRevGraphAlreadyHasScope"));
                        } else {
                            // In this case where the error is not expected, then we use the original API error message
                            errorCodeAndErrorMessage = new Pair(139, strRawError);
                        }
                        
                        // The Pair key is an Integer, so "errorCode" is written as a JSON number.
                        objectScopeBuilder.add("errorCode", errorCodeAndErrorMessage.getKey());
                        objectScopeBuilder.add("errorMessage", errorCodeAndErrorMessage.getValue());
                    }
                    scopesArrayBuilder.add(objectScopeBuilder.build());
                }
            }
            
            // Detach mirrors attach but without the attribute lookup, and it uses its own status
            // words and error codes.
            if(listOfDetachScopes != null && !listOfDetachScopes.isEmpty())
            {
                bStatus = true;
                if(null == xRevGraphMasterObj) {
                    throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(),
                    "Error.xRevision.DetachScopeFailedAsNoXRevGraphToReference"));
                }
                
                /*
                  * Example for output from API 
                  * {
                * "139": "DETACHED",
                * "140": "ALREADY_DETACHED",
                * "141": "[ERROR]: there is some allocation between the graphs, cannot delete the scope",
                * "142": "[ERROR]: there is no scope to delete"
                * }
                 */
                Map<String,String> mapDeleteScopeResponse = (Map) xRevGraphMasterObj.deleteScope(context, listOfDetachScopes);
                // Output follows request order, as in the attach loop; entries are appended after
                // any attach entries in the same array.
                for (String strModelPID : listOfDetachScopes) {
                    
                    String strValue = mapDeleteScopeResponse.get(strModelPID);
                    String strStatus ="";
                    
                    // Same three-way mapping as attach: exact DETACHED, then ALREADY_DETACHED by
                    // substring or exact match, then anything containing "ERROR".
                    if(IxRevisionGraphMaster.DetachStatus.DETACHED.toString().equals(strValue))
                        strStatus = "detached";
                    else if(strValue.contains("ALREADY_DETACHED") || IxRevisionGraphMaster.DetachStatus.ALREADY_DETACHED.toString().equals(strValue))
                        strStatus = "alreadyDetached";
                    else if(strValue.contains("ERROR"))
                        strStatus = "ERROR";
                      
                    JsonObjectBuilder objectScopeBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                    objectScopeBuilder.add("modelPID", strModelPID);
                    objectScopeBuilder.add("status", strStatus);
                    if(strStatus.equals("ERROR")) {
                        
                        // Same cut at the first colon as for attach, so the matches below test
                        // text such as ": there is no scope to delete".
                        String strRawError = strValue.substring(strValue.indexOf(":"));
                        Pair<Integer,String> errorCodeAndErrorMessage = null;
                        
                        //there is no scope to delete
                        if (strRawError.contains("there is no scope to delete")) {
                            // Code 144 for no scope to delete and 145 when allocations block the
                            // deletion. Other detach errors fall back to code 140 with the raw
                            // service text.
                            errorCodeAndErrorMessage = new Pair(144, EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.xRevision.xRevGraphHasNoScopeToDelete"));
                        }
                        //there is some allocation between the graphs, cannot delete the scope
                        else if(strRawError.contains("there is some allocation between the graphs, cannot delete the scope")){
                            errorCodeAndErrorMessage = new Pair(145, EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.xRevision.xRevGraphHasAllocationCannotDeleteScope"));
                        }
                        else {
                            // In this case where the error is not expected, then we use the original API error message
                            errorCodeAndErrorMessage = new Pair(140, strRawError);
                        }
                        
                        objectScopeBuilder.add("errorCode", errorCodeAndErrorMessage.getKey());
                        objectScopeBuilder.add("errorMessage", errorCodeAndErrorMessage.getValue());
                    }
                    scopesArrayBuilder.add(objectScopeBuilder.build());
                }
            }
            
            // "scopes" is omitted when neither list was given and written, possibly empty, when
            // either was.
            if(bStatus) {
                xRevisionContentObjectBuilder.add("scopes", scopesArrayBuilder.build());
            }
            
            // The creation call returns nothing that is checked; reaching the next line means
            // success, so "status" is the literal "Success". A failure throws into the catch,
            // which maps known messages.
            if(strReusableGraphReferencePID != null && !strReusableGraphReferencePID.isEmpty()){
                
                // Create XRevision graph on Source Reference passed in argument
                xRevGraphFactoryObj.createxRevisionGraph(context, strConfigurationID, strReusableGraphReferencePID);
                JsonObjectBuilder objectReusableReferenceBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                objectReusableReferenceBuilder.add("reusableGraphReferencePID", strReusableGraphReferencePID);
                objectReusableReferenceBuilder.add("status", "Success");
                xRevisionContentObjectBuilder.add("reusableGraph", objectReusableReferenceBuilder.build());
            }
            
            // The message is read before the branch because both failure paths of "enable" throw
            // it.
            String strEnableVariantCriteria = EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(),
                    "Error.xRevision.EnableVariantCriteriaFailed");
            if(strActivateVariantCriteria != null && !strActivateVariantCriteria.isEmpty()) {
                // Enabling needs an attached graph whose getScope map is non-empty; a missing
                // graph or an empty or null scope map throws the same localized error.
                if("enable".equals(strActivateVariantCriteria))
                {
                    if(null != xRevGraphMasterObj) {
                        Map<?, ?> mapResponse = xRevGraphMasterObj.getScope(context);
                        if(mapResponse != null && !mapResponse.isEmpty())
                        {
                            configuredEntity.enableCriterias(context, Arrays.asList(Criteria.FEATURES));
                        }else {
                            throw new Exception(strEnableVariantCriteria);
                        }
                    }else {
                        throw new Exception(strEnableVariantCriteria);
                    }
                }else if("disable".equals(strActivateVariantCriteria)) {
                    // Disabling needs no graph or scope check and acts directly on the entity
                    // passed in.
                    configuredEntity.disableCriteria(context, Criteria.FEATURES);
                }
            }

            // A new configured entity is built from strConfigurationID so that "variantCriteria"
            // is read after the enable or disable above, rather than taken from the request.
            IConfiguredEntity configuredEntityObj = configuredEntitiesFactoryObj.CreateConfiguredEntity(context, strConfigurationID);
            
            // Reports "enabled" or "disabled" even when no change was requested, so this key is
            // always present on success.
            String currentStatus = configuredEntityObj.isCriteriaEnabled(context, Criteria.FEATURES)?"enabled":"disabled";
            xRevisionContentObjectBuilder.add("variantCriteria", currentStatus);
            
            
            jsonObjectResponseBuilder.add("xRevisionContent", xRevisionContentObjectBuilder.build());
            
        } catch(Exception ex) {
            // Every failure in the try, including the localized exceptions thrown above, passes
            // through here before being rethrown or replaced.
            ConfigTrace.Trace(strTraceKey,ex);
            
            String strError = ex.getMessage() == null ? "" : ex.getMessage();
            // The longer "on the source reference" text is tested first because it contains the
            // shorter "a Model is already attached"; swapping the two tests would send both cases
            // to the second message.
            if(strError.contains("a Model is already attached on the source reference"))
                throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(),
                "Error.xRevision.CannotCreateXRevGraphModelAttachedOnSourceRef"));
            else if(strError.contains("a Model is already attached"))
                throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(),
                "Error.xRevision.CannotCreateXRevGraphModelAttached"));
            else if (strError.contains("cannot create a graph for") && strError.contains("there is no xRevision already attached on the source referenc")) 
                throw new Exception(EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(),
                "Error.xRevision.CannotCreateXRevGraphNoXRevAttached")); 
            
            // Messages that match none of the three cases are rethrown unchanged, after being
            // traced.
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        
        
        // The response is a single "xRevisionContent" object holding whichever of "scopes",
        // "reusableGraph" and "variantCriteria" were produced.
        return jsonObjectResponseBuilder.build();
    }

    /**
     * Getting the Existing xRevision graph master
     * @param context
     * @param xRevGraphFactoryObj
     * @param configuredEntity
     * @return IxRevisionGraphMaster
     * @throws Exception
     */
    public IxRevisionGraphMaster getxRevGraphMasterFromConfigEntity(Context context,
               IxRevisionGraphFactory xRevGraphFactoryObj, IConfiguredEntity configuredEntity) throws Exception {
        // Returns null when the entity has no attached xRevision PID (null or empty), or when the
        // retrieval map has no entry for that PID; callers must test for null.
        ConfigTrace.TraceIn(strTraceKey, "getxRevGraphMasterFromConfigEntity");
        IxRevisionGraphMaster xRevGraphMasterObj = null;
        
        try {
            // Get Current XRevision Graph Master
            String strCurrentxRevision = configuredEntity.getAttachedxRevision(context);
            
            // Retrieval is skipped for a missing PID, so an entity without xRevision never reaches
            // the graph factory.
            if (! (null == strCurrentxRevision || strCurrentxRevision.isEmpty())) {
                
                // Need to retrieve the object that will be used by xRevisionGraph
                Set<String> strsPIDs = new HashSet<String>();
                strsPIDs.add(strCurrentxRevision);
                // The retrieval API takes a set, so the single PID is wrapped in a one-element set
                // and its master is read back by the same key.
                Map<String, IxRevisionGraphMaster> xRevisionGraphMasters = xRevGraphFactoryObj.retrieveGraphMasters(context, strsPIDs);
                xRevGraphMasterObj = xRevisionGraphMasters.get(strCurrentxRevision);
            }
        } catch (Exception ex) {
           ConfigTrace.Trace(strTraceKey, ex.getMessage());
           throw ex;
        }
        finally
        {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return xRevGraphMasterObj;
    }

    /**
     * @param context
     * @param setEffParamsObj
     * @return
     * @throws Exception
     */
    public JsonObjectBuilder setXRevisionEffectivitiesAndGetOutput(Context context, SetEvolutionEffectivitiesFacets setEffParamsObj) throws Exception{
        // Sets evolution effectivities on all requested instances in one call, optionally reads
        // back expressions, and builds the output. The set step reports one status string for the
        // whole batch instead of throwing.
        ConfigTrace.TraceIn(strTraceKey,"setXRevisionEffectivitiesAndGetOutput");
        
        JsonObjectBuilder outputJsonBuilder =  jsonBuilderFactoryObj.createObjectBuilder();

        // Extract the required info from the parameters.
        try
        {
            String strVersion = setEffParamsObj.getVersion();
            List<CfgDomain> cfgDomains = setEffParamsObj.getDomains();
            List<CfgExpressionView> cfgViews = setEffParamsObj.getViews();
            EnumTypeExpr exprFormat = setEffParamsObj.getExprFormat();
            List<String> instancesPIDs = setEffParamsObj.getInstancePIDs();
            JsonObject outputJsonObj = setEffParamsObj.getOutputJsonObj();
            // Maps each instance PID to the effectivity entry PIDs to apply to it; the whole map
            // is passed in one call to the list of filterables.
            Map<String, Set<String>> mapOfInstancesPIDWithEffEntryPids = setEffParamsObj.getMapOfInstanceWithExpressions();

            // Set effectivities
            String strSetStatus = setEffectivitiesOnInstances(context, getUEListOfFilterables(context, instancesPIDs), mapOfInstancesPIDWithEffEntryPids);
            
            // A second list is built for the same PIDs after the set has run, and the expressions
            // are read from it rather than from the list used for setting.
            IConfigNavUEListOfFilterables sourceList = getUEListOfFilterables(context, instancesPIDs);
            Map<String /*childPID*/, Map<String,String> /*expr for the child given ExprFormat and domain/views*/> expressions = new HashMap<>();
            // Expressions are read only when the request has an output object; otherwise an empty
            // map goes to the builder and no "content" is written.
            if(outputJsonObj != null) {
                expressions = getEffectivityExpressions(context, instancesPIDs, sourceList, cfgDomains, cfgViews, exprFormat);
            }
            
            return getOutputForSetXRevisionEffectivities(context, instancesPIDs, strVersion, strSetStatus, expressions);
        
        } catch(Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            throw ex;
        } finally{
            ConfigTrace.TraceOut(strTraceKey);
        }
    }
    /**
     * @param context
     * @param instancePIDs
     * @param strVersion
     * @param strSetStatus
     * @param expressions
     * @return
     * @throws Exception
     */
    private JsonObjectBuilder getOutputForSetXRevisionEffectivities(Context context, List<String> instancePIDs, String strVersion, String strSetStatus, Map<String, Map<String, String>> expressions) throws Exception 
    {
        // Every PID gets the same status because strSetStatus covers the whole batch. For example,
        // "SUCCESS" gives each entry "SUCCESS" and a global "SUCCESS"; any other text gives each
        // entry "FAILED" plus error fields and a global "ERROR".
        ConfigTrace.TraceIn(strTraceKey,"getOutputForSetXRevisionEffectivities");
        
        JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
        
        try {
            List<String> strGlobalStatusList = new ArrayList<>();
            
            // id's array
            JsonArrayBuilder jsonIDArrayBuilderObj = jsonBuilderFactoryObj.createArrayBuilder();
            
            for (String strPID : instancePIDs) {
                
                JsonObjectBuilder jsonStatusObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                
                
                // Any text other than "SUCCESS", including an empty string or an exception
                // message, counts as a failure.
                String strStatus = "SUCCESS".equals(strSetStatus) ? strSetStatus : "FAILED";
                
                jsonStatusObjectBuilderObj.add("status", strStatus);
                strGlobalStatusList.add(strStatus);
                
                if(!"SUCCESS".equals(strStatus)){
                    
                    // The helper turns the raw failure text into a numeric code and a message; the
                    // raw text itself is kept as "errorDetails".
                    Pair<Integer, String> errorCodeAndErrorMessage = ConfigWebServicesHelper.getErrorCodeAndErrorMessage(context, strSetStatus);
                    
                    jsonStatusObjectBuilderObj.add("errorCode", errorCodeAndErrorMessage.getKey());
                    jsonStatusObjectBuilderObj.add("message", errorCodeAndErrorMessage.getValue());
                    jsonStatusObjectBuilderObj.add("errorDetails", strSetStatus);
                }

                JsonObjectBuilder jsonExistingObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                
                jsonExistingObjectBuilderObj.add("pid", strPID);
                
                // Add expressions for the instances if they are retrieved.
                if(expressions != null && !expressions.isEmpty()) 
                {
                    // getEffectivityExpressions adds an entry for every PID it is given, and the
                    // same list is passed here, so this lookup finds a map for each instance when
                    // expressions were read.
                    Map<String,String> expr = expressions.get(strPID);
                    JsonObjectBuilder jsonContentBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();

                    // Variant
                    if(expr.containsKey("variant_expression")) {
                        // Present, possibly as an empty string, whenever the variant domain was
                        // requested; absent otherwise.
                        jsonContentBuilderObj.add("Variant", expr.get("variant_expression"));
                    }

                    // Evolution
                    JsonObjectBuilder jsonEvolutionBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                    // "Evolution" is written only when at least one of the two views has a key, so
                    // an evolution request gives an object with "Current", "Projected" or both.
                    if(expr.containsKey("current_evolution_expression") || expr.containsKey("projected_evolution_expression")) 
                    {
                        if(expr.containsKey("current_evolution_expression")) 
                            jsonEvolutionBuilderObj.add("Current", expr.get("current_evolution_expression"));
                        
                        if(expr.containsKey("projected_evolution_expression"))
                            jsonEvolutionBuilderObj.add("Projected", expr.get("projected_evolution_expression"));

                        jsonContentBuilderObj.add("Evolution", jsonEvolutionBuilderObj.build());
                    }
                    jsonExistingObjectBuilderObj.add("content", jsonContentBuilderObj.build());
                }
                
                jsonStatusObjectBuilderObj.add("existing", jsonExistingObjectBuilderObj.build());
                
                jsonIDArrayBuilderObj.add(jsonStatusObjectBuilderObj.build());
            }// loop input PID's
            
            String strGlobalStatus;
            // A single failed entry is enough to make the global status "ERROR"; there is no
            // partial-failure value in this output.
            if(strGlobalStatusList.contains("FAILED")) {
                strGlobalStatus = "ERROR";
            }else {
                strGlobalStatus = "SUCCESS";
            }
            
            // Output shape: version, GlobalStatus, and a results array with one object per
            // requested PID, in request order.
            jsonOutputObjectBuilderObj.add("version", strVersion);
            jsonOutputObjectBuilderObj.add("GlobalStatus", strGlobalStatus);
            jsonOutputObjectBuilderObj.add("results", jsonIDArrayBuilderObj.build());
            
        } catch (Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOutputObjectBuilderObj;
    }
    /**
     * @param context
     * @param instancesPIDs
     * @return
     * @throws Exception
     */
    public IConfigNavUEListOfFilterables getUEListOfFilterables(Context context, List<String> instancesPIDs) throws Exception {
        // Turns instance PIDs into navigation bus connections through the helper, then wraps them
        // in a unified-effectivity list of filterables used for both setting and reading
        // effectivities.
        ConfigTrace.TraceIn(strTraceKey, "getUEListOfFilterables");
       
       IConfigNavUEListOfFilterables uesourcList = null;
       try {
           
            // Get BusinessObject connections for rows (instances)
           List<INavBusConnection> rowsChildConnections = null;
           
            rowsChildConnections = servicesHelperObj.createNavBusConnections(context, instancesPIDs);
           
           // Create source UE list of filterables object
           uesourcList = ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(context).createListOfFilterables(context, rowsChildConnections);
       
       } catch (Exception ex) {
           ConfigTrace.Trace(strTraceKey, ex.getMessage());
           throw ex;
       } finally {
           ConfigTrace.TraceOut(strTraceKey);
       }
       
       // Returns null only if the factory call itself returns null; any failure is traced and
       // rethrown.
       return uesourcList;
   }
    
    /**
     * @param context
     * @param uesourcList
     * @param mapOfInstancesPIDWithEffEntryPids
     * @return
     * @throws Exception
     */
    private String setEffectivitiesOnInstances(Context context, IConfigNavUEListOfFilterables uesourcList,
            Map<String, Set<String>> mapOfInstancesPIDWithEffEntryPids) throws Exception
    {
        ConfigTrace.TraceIn(strTraceKey,"setEffectivitiesOnInstances");
        String strStatus = "";
        
        try {
            // All instances are set in one call, so a failure makes the whole batch report the
            // same failure status.
            uesourcList.setEffectivities(context, mapOfInstancesPIDWithEffEntryPids);
            return "SUCCESS";
            
        }  catch(Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            // Set failures are not thrown. The exception message (or the exception text when it has
            // no message) is returned as the status, and the caller compares it with "SUCCESS" and
            // turns it into an errorCode.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    }
    
    /**
     * @param context
     * @param allPIDs
     * @param uesourcList
     * @param cfgDomains
     * @param cfgViews
     * @param exprFormat
     * @return
     * @throws Exception
     */
    private Map<String /*childPID*/, Map<String,String> /*expr for the child given ExprFormat and domain/views*/> getEffectivityExpressions(Context context, List<String> allPIDs,
            IConfigNavUEListOfFilterables uesourcList, List<CfgDomain> cfgDomains, List<CfgExpressionView> cfgViews, EnumTypeExpr exprFormat) throws Exception
    {
        // Builds, for each PID, a map whose keys are "current_evolution_expression",
        // "projected_evolution_expression" and "variant_expression". A key appears only when its
        // domain, and for evolution its view, was requested. Service calls are made only for
        // requested combinations, and unrequested maps stay empty.
        ConfigTrace.TraceIn(strTraceKey,"getEffectivityExpressions");
        Map<String /*childPID*/, Map<String,String> /*expr for the child given ExprFormat and domain/views*/> expressions = new HashMap<>();
        try 
        {
            Map<String, List<String>> mapOfCurrentExpressions = new HashMap<>();
            Map<String, List<String>> mapOfProjectedExpressions = new HashMap<>();
            Map<String, List<String>> mapOfVariantExpressions = new HashMap<>();

            // Get Business object effectivity expressions based on constraints.
            if(cfgDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)) 
            {
                // Each view is fetched in its own call; a request for both views makes two calls
                // for the evolution domain.
                if(cfgViews.contains(CfgExpressionView.CFG_EXPRVIEW_CURRENT))
                    mapOfCurrentExpressions = uesourcList.getEffectivities(context, false, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, exprFormat, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
                
                if(cfgViews.contains(CfgExpressionView.CFG_EXPRVIEW_PROJECTED))
                    mapOfProjectedExpressions = uesourcList.getEffectivities(context, false, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, exprFormat, CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
            }
            
            // Variant expressions are always fetched with the current view, whatever views the
            // request listed.
            if(cfgDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT))
                mapOfVariantExpressions = uesourcList.getEffectivities(context, false, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, exprFormat, CfgExpressionView.CFG_EXPRVIEW_CURRENT);

            // Every PID in allPIDs gets an entry, even one with no expressions, so callers can
            // read the result by PID without a missing key.
            for (String strPID : allPIDs) {
                
                Map<String,String> expr = new HashMap<>();
                
                // Get current evolution effectivities
                List<String> currentExpressions = mapOfCurrentExpressions.get(strPID);
                if(currentExpressions != null && !currentExpressions.isEmpty()) {
                    // Only the first expression of the returned list is kept; any further ones are
                    // dropped.
                    expr.put("current_evolution_expression", currentExpressions.get(0));
                }else if(cfgDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) && cfgViews.contains(CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                    // An empty string marks a requested view with no expression. For example,
                    // domains [evolution] with views [current] and nothing found gives
                    // {"current_evolution_expression": ""} and no other keys.
                    expr.put("current_evolution_expression", "");
                }

                // Get projected evolution effectivities
                List<String> projectedExpressions = mapOfProjectedExpressions.get(strPID);
                if(projectedExpressions != null && !projectedExpressions.isEmpty()) {
                    expr.put("projected_evolution_expression", projectedExpressions.get(0));
                }else if(cfgDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) && cfgViews.contains(CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
                    expr.put("projected_evolution_expression", "");
                }

                // Get variant effectivities
                List<String> variantExpressions = mapOfVariantExpressions.get(strPID);
                if(variantExpressions != null && !variantExpressions.isEmpty()) {
                    expr.put("variant_expression",variantExpressions.get(0));
                }else if(cfgDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
                    expr.put("variant_expression", "");
                }
                
                // The map is keyed by the PIDs passed in, not by the keys of the service results,
                // so service entries for other PIDs are ignored.
                expressions.put(strPID, expr);
            }
        } catch(Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return expressions;
    }
    
    /**
     * @param context
     * @param setVariantEffectivitiesArgsObj
     * @return
     * @throws Exception
     */
    public JsonObjectBuilder setVariantEffectivitiesAndGetOutput(Context context, SetVariantEffectivitiesArgs setVariantEffectivitiesArgsObj) throws Exception {
        // Sets variant effectivities through the variant operations service, which may replace an
        // instance with a new one. Both original and new PIDs are read back so that the output can
        // show "existing" and "new" content side by side.
        ConfigTrace.TraceIn(strTraceKey,"setVariantEffectivitiesAndGetOutput");
        JsonObjectBuilder outputJsonBuilder =  jsonBuilderFactoryObj.createObjectBuilder();

        // Extract the required info from the parameters.
        ConfigWebServicesHelper servicesHelper = new ConfigWebServicesHelper();
        try
        {
            String strVersion = setVariantEffectivitiesArgsObj.getStrVersion();
            List<CfgDomain> cfgDomains = setVariantEffectivitiesArgsObj.getCfgDomains();
            List<CfgExpressionView> cfgViews = setVariantEffectivitiesArgsObj.getCfgViews();
            EnumTypeExpr exprFormat = setVariantEffectivitiesArgsObj.getExprFormat();
            List<String> instancesPIDs = setVariantEffectivitiesArgsObj.getInstancePIDs();
            JsonObject outputJsonObj = setVariantEffectivitiesArgsObj.getOutputJsonObj();
            // Maps each instance PID to the variant expression domain to apply to it.
            Map<String, CfgExpressionDomain> mapOfInstancesPIDWithEffEntryPids = setVariantEffectivitiesArgsObj.getInstancesDetail();

            // Set effectivities
            IConfigNavListOfFilterables navListOfFilterables = servicesHelper.createListOfFilterables(context, instancesPIDs);
            
            // Returns one result per instance; a result may carry the PID of a new instance
            // created by the operation.
            Map<String, CfgOpOnVariantResult> mapCfgOpOnVariantResults = setVariantEffectivitiesOnInstances(context, navListOfFilterables, mapOfInstancesPIDWithEffEntryPids);
            Map<String, String> mapOfOriginalPidAndNewPid = new HashMap<>();
            // Builds an original-to-new PID map from the result contents; the original PID is
            // taken from the result's own instancePID field, not from the map key.
            for(String strPID: mapCfgOpOnVariantResults.keySet())
            {
                CfgOpOnVariantResult cfgOpOnVariantResultObj = mapCfgOpOnVariantResults.get(strPID);
                // Results with no new instance, or whose optional is null or empty, are left out
                // of the map.
                if(cfgOpOnVariantResultObj != null && cfgOpOnVariantResultObj.optNewInstancePID != null && cfgOpOnVariantResultObj.optNewInstancePID.isPresent()) {
                    mapOfOriginalPidAndNewPid.put(cfgOpOnVariantResultObj.instancePID, cfgOpOnVariantResultObj.optNewInstancePID.get());
                }
            }
            
            // Requested PIDs come first, followed by each new PID, so expressions are read for
            // both sides in one call.
            List<String> allPIDs = new ArrayList<>();
            allPIDs.addAll(instancesPIDs);
            allPIDs.addAll(mapOfOriginalPidAndNewPid.values());
            
            IConfigNavUEListOfFilterables sourceList = getUEListOfFilterables(context,allPIDs);
            
            Map<String /* original childPID*/, Map<String,String> /*expr for the child given ExprFormat and domain/views*/> expressions = new HashMap<>();
            if(outputJsonObj != null) {
                expressions = getEffectivityExpressions(context, allPIDs, sourceList, cfgDomains, cfgViews, exprFormat);
            }
            
            // Only the requested PIDs drive the output loop; new PIDs appear inside the "new"
            // object of their original entry.
            return getOutputForSetVariantEffectivities(context, instancesPIDs, strVersion, mapOfOriginalPidAndNewPid, expressions, mapCfgOpOnVariantResults);
        }  catch(Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    }
    

    /**
     * @param context
     * @param configNavListOfFiltarable
     * @param mapOfInstancesPIDWithEffEntryPids
     * @return
     * @throws Exception
     */
    private Map<String, CfgOpOnVariantResult> setVariantEffectivitiesOnInstances(Context context, IConfigNavListOfFilterables configNavListOfFiltarable,
            Map<String, CfgExpressionDomain> mapOfInstancesPIDWithEffEntryPids) throws Exception
    {
        ConfigTrace.TraceIn(strTraceKey,"setVariantEffectivitiesOnInstances");
        
        try
        {
            // The service instance is obtained from the factory on each call; exceptions from the
            // set propagate, unlike the evolution set, which turns them into a status string.
            IConfiguredOperationsServicesOnVariant varriantEffectivityObj = ConfigOperationsServicesFactory.getVariant();
            
            return varriantEffectivityObj.setVariantEffectivities(context, mapOfInstancesPIDWithEffEntryPids, configNavListOfFiltarable);

        }catch(Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    }


    /**
     * @param context
     * @param instancePIDs
     * @param strVersion
     * @param mapOfOriginalPidAndNewPid
     * @param expressions
     * @param mapCfgOpOnVariantResults
     * @return
     * @throws Exception
     */
    private JsonObjectBuilder getOutputForSetVariantEffectivities(Context context, List<String> instancePIDs, String strVersion, Map<String, String> mapOfOriginalPidAndNewPid, Map<String, Map<String, String>> expressions, Map<String, CfgOpOnVariantResult> mapCfgOpOnVariantResults) throws Exception {
        // Status is decided per instance from its operation result. SET and UNALTERED count as
        // success and anything else fails, so one bad instance makes the global status "ERROR"
        // while the others still show "SUCCESS".
        ConfigTrace.TraceIn(strTraceKey,"getOutputForSetVariantEffectivities");
        JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
        try {
            List<String> strGlobalStatusList = new ArrayList<>();
            
            // id's array
            JsonArrayBuilder jsonIDArrayBuilderObj = jsonBuilderFactoryObj.createArrayBuilder();
            

            for (String strPID : instancePIDs) {
                
                JsonObjectBuilder jsonStatusObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                // Looked up by the requested PID, so the variant service must return a result
                // keyed by each requested PID.
                CfgOpOnVariantResult cfgOfVariantResultObj = mapCfgOpOnVariantResults.get(strPID);

                String strStatus = (IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.SET.equals(cfgOfVariantResultObj.instanceStatus) 
                                || IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.UNALTERED.equals(cfgOfVariantResultObj.instanceStatus)) 
                            ? "SUCCESS" : "FAILED";
                
                jsonStatusObjectBuilderObj.add("status", strStatus);
                strGlobalStatusList.add(strStatus);
                
                if(!"SUCCESS".equals(strStatus)){
                    
                    // Failures use the fixed code 199, and the same localized text appears as both
                    // "message" and "errorDetails"; the operation result's details are not copied.
                    jsonStatusObjectBuilderObj.add("errorCode", 199);
                    jsonStatusObjectBuilderObj.add("message", EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.SetEffectivity.FailureDuringOperation"));
                    jsonStatusObjectBuilderObj.add("errorDetails", EnoviaResourceBundle.getProperty(context, EFF_RESOURCE, context.getLocale(), "Error.SetEffectivity.FailureDuringOperation"));
                }

                JsonObjectBuilder jsonExistingObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                jsonExistingObjectBuilderObj.add("pid", strPID);
                
                // Add expressions for the instances if they are retrieved.
                if(expressions != null && !expressions.isEmpty()) 
                {
                    Map<String,String> expr = expressions.get(strPID);
                    JsonObjectBuilder jsonContentBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();

                    // Variant
                    if(expr.containsKey("variant_expression")) {
                        jsonContentBuilderObj.add("Variant", expr.get("variant_expression"));
                    }

                    // Evolution
                    JsonObjectBuilder jsonEvolutionBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                    if(expr.containsKey("current_evolution_expression") || expr.containsKey("projected_evolution_expression")) 
                    {
                        if(expr.containsKey("current_evolution_expression")) {
                            jsonEvolutionBuilderObj.add("Current", expr.get("current_evolution_expression"));
                        }
                        if(expr.containsKey("projected_evolution_expression")) {
                            jsonEvolutionBuilderObj.add("Projected", expr.get("projected_evolution_expression"));
                        }

                        jsonContentBuilderObj.add("Evolution", jsonEvolutionBuilderObj.build());
                    }
                    jsonExistingObjectBuilderObj.add("content", jsonContentBuilderObj.build());
                }
                
                jsonStatusObjectBuilderObj.add("existing", jsonExistingObjectBuilderObj.build());

                // Only instances that got a new PID carry a "new" object. Its expressions are
                // found because the new PIDs were included in allPIDs when the expressions were
                // read.
                if(mapOfOriginalPidAndNewPid.containsKey(strPID)) {
                    String strNewPID = mapOfOriginalPidAndNewPid.get(strPID);
                    JsonObjectBuilder jsonNewPIDObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                    jsonNewPIDObjectBuilderObj.add("pid", strNewPID);
                    
                    
                    // Add expressions for the instances if they are retrieved.
                    if(expressions != null && !expressions.isEmpty())
                    {
                        // Built the same way as the existing content, with keys for Variant and
                        // then Evolution.
                        Map<String,String> newPidExpr = expressions.get(strNewPID);
                        JsonObjectBuilder jsonNewPIDContentBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                        
                        // Variant
                        if(newPidExpr.containsKey("variant_expression")) {
                            jsonNewPIDContentBuilderObj.add("Variant", newPidExpr.get("variant_expression"));
                        }

                        // Evolution
                        JsonObjectBuilder jsonNewPIDEvolutionBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                        if(newPidExpr.containsKey("current_evolution_expression") || newPidExpr.containsKey("projected_evolution_expression")) 
                        {
                            if(newPidExpr.containsKey("current_evolution_expression")) {
                                jsonNewPIDEvolutionBuilderObj.add("Current", newPidExpr.get("current_evolution_expression"));
                            }
                            if(newPidExpr.containsKey("projected_evolution_expression")) {
                                jsonNewPIDEvolutionBuilderObj.add("Projected", newPidExpr.get("projected_evolution_expression"));
                            }

                            jsonNewPIDContentBuilderObj.add("Evolution", jsonNewPIDEvolutionBuilderObj.build());
                        }
                        jsonNewPIDObjectBuilderObj.add("content", jsonNewPIDContentBuilderObj.build());
                    }
                    jsonStatusObjectBuilderObj.add("new", jsonNewPIDObjectBuilderObj.build());
                }
                
                jsonIDArrayBuilderObj.add(jsonStatusObjectBuilderObj.build());
            }// loop input PID's
            
            // Any single FAILED entry makes the global status "ERROR", as in the evolution set
            // output.
            String strGlobalStatus;
            if(strGlobalStatusList.contains("FAILED")) {
                strGlobalStatus = "ERROR";
            }else {
                strGlobalStatus = "SUCCESS";
            }
            
            jsonOutputObjectBuilderObj.add("version", strVersion);
            jsonOutputObjectBuilderObj.add("GlobalStatus", strGlobalStatus);
            jsonOutputObjectBuilderObj.add("results", jsonIDArrayBuilderObj.build());
            
        } catch (Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex.getMessage());
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return jsonOutputObjectBuilderObj;    
    }
    
    /**
     * This method generates the JSON output for the unset of evolution effectivities.
     * The status and error messages of each instance are included in the output, along with its existing effectivities when the output is requested.
     * @param context
     * @param allPIDs
     * @param compiledInstances
     * @param compiledEffInstances
     * @param instCompilePosLst
     * @param uetargetList
     * @param newInstEffs
     * @param cfgUnsetEffParamsObj
     * @param cfgDomains
     * @return
     */
    public JsonObjectBuilder getOutputForUnsetEvolutionEffectivities(Context context, List<String> allPIDs, List<INavBusConnection> compiledInstances,
            Map<String, Map<String, String>> compiledEffInstances, List<String> instCompilePosLst, IConfigNavUEListOfFilterables uetargetList,
            Map<String, Map<String, String>> newInstEffs, UnsetEffectivitiesFacets cfgUnsetEffParamsObj, List<String> cfgDomains) throws Exception
    {
        
        // Builds the unset output from results prepared by the caller. Content comes from target
        // expressions when present, otherwise from the remaining effectivities. Each entry's
        // status is taken from the merged compile status maps, and failures are counted to decide
        // between ERROR, SUCCESS and ATLEAST_ONEFAILURE.
        ConfigTrace.TraceIn(strTraceKey, "getOutputForUnsetEvolutionEffectivities");
        
        JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
        try
        {
            // Common parameters corresponding to evolution domains
            String strVersion = cfgUnsetEffParamsObj.getVersion();
            // Get the desired output domains and views if requested.
            List<CfgDomain> cfgDomainsEvo = cfgUnsetEffParamsObj.getCfgDomains();
            List<CfgExpressionView> cfgViews = cfgUnsetEffParamsObj.getCfgExpressionViews();
            EnumTypeExpr exprFormat = cfgUnsetEffParamsObj.getExprFormat();
            String targetFormat = cfgUnsetEffParamsObj.getTargetFormat();
            Map<String, String> paramsXSLT = cfgUnsetEffParamsObj.getXSLTParams();
            
            // Applicable domains and views for evolution
            Vector<String> appDomains = cfgUnsetEffParamsObj.getDomains();
            // appDomains and appViews feed the helper's formatter, while currDomain and currView
            // choose which keys appear in the output content for the remaining-effectivities
            // branch.
            Vector<String> appViews = cfgUnsetEffParamsObj.getViews();
            String currDomain = cfgUnsetEffParamsObj.getDomain();
            String currView = cfgUnsetEffParamsObj.getView();
            
            // Instances to unset
            List<String> pidsToUnset = cfgUnsetEffParamsObj.getListOfPidsToUnsetEff();
            
            // Only if the output is requested.
            JsonObject jsonOutputObj = cfgUnsetEffParamsObj.getOutputJsonObj();
            
            // In case the output is requested, if the effectivities are set on the target then display it in the output.
            // otherwise retrieve the original existing effectivities if not set on the target that are also not unset and the corresponding expression formats.
            Map<String, Map<String,String> > addedExpressions = new HashMap<>();
            // Keyed by PID; each JsonOutputUtil answers existing-expression queries by domain and
            // view.
            Map<String, JsonOutputUtil> remExpressions = new HashMap<>();
            
            // Get the expressions for the target effectivity.
            if(jsonOutputObj != null) {
                // Get the expressions for the target effectivity.
                if(newInstEffs != null && !newInstEffs.isEmpty()) {
                    // Target expressions are read for the PIDs in instCompilePosLst only, so a PID
                    // outside that list falls through to the remaining-effectivities branch.
                    addedExpressions = this.getEffectivityExpressions(context, instCompilePosLst, uetargetList, cfgDomainsEvo, cfgViews, exprFormat);
                }
                // Get the remaining existing effectivities as expression.
                if(compiledEffInstances != null && !compiledEffInstances.isEmpty()) {
                    
                    List<Pair<INavBusConnection, Object>> navBusToFormatList = new ArrayList<>();
                    List<Pair<String, String>> strToFormatList = new ArrayList<>();
                    
                    // Pairs are built index by index, so compiledInstances must hold at least as
                    // many connections as allPIDs, in the same order, or the lookup goes past its
                    // end or mislabels instances.
                    for(int i = 0; i < allPIDs.size(); i++) {
                        navBusToFormatList.add(new Pair<>(compiledInstances.get(i), null));
                        strToFormatList.add(new Pair<>(allPIDs.get(i), null));
                    }
                    // The literal "YES" and the XSLT parameters are passed straight to the helper
                    // formatter.
                    remExpressions = servicesHelperObj.getEffectivityExpressions(context, navBusToFormatList, strToFormatList, appDomains, targetFormat, appViews, "YES", paramsXSLT);
                }
            }
            
            // Add the statuses into a single map for generating the output.
            Map<String, Map<String, String>> mapResultStatuses = new HashMap<>();
            // compiledEffInstances is applied second, so for a PID present in both maps its status
            // and message win over those from newInstEffs.
            mapResultStatuses.putAll(newInstEffs);
            mapResultStatuses.putAll(compiledEffInstances);
            
            int iOpStatusFailure = 0;
            
            JsonArrayBuilder jsonResultsArrayBuilderObj = jsonBuilderFactoryObj.createArrayBuilder();
            
            // The loop follows the request's PID list, so output order is request order and each
            // requested PID gets exactly one entry.
            int size = pidsToUnset.size();
            for (int inc = 0; inc < size; inc++) {
                
                String pid = pidsToUnset.get(inc);
                
                JsonObjectBuilder existingContentJsonBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                JsonObjectBuilder existingEvolBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                
                // Target expressions take priority; a PID found there never uses the
                // remaining-effectivities branch, even if it also appears in that map.
                if(addedExpressions.containsKey(pid)) {
                    Map<String,String> effPIDExpressions = addedExpressions.get(pid);
                    
                    if(effPIDExpressions.containsKey("current_evolution_expression") || effPIDExpressions.containsKey("projected_evolution_expression")) {
                        if(effPIDExpressions.containsKey("current_evolution_expression")) {
                            existingEvolBuilder.add("Current", effPIDExpressions.get("current_evolution_expression"));
                        }
                        if(effPIDExpressions.containsKey("projected_evolution_expression")) {
                            existingEvolBuilder.add("Projected", effPIDExpressions.get("projected_evolution_expression"));
                        }
                        existingContentJsonBuilder.add("Evolution", existingEvolBuilder.build());
                    }
                    if(effPIDExpressions.containsKey("variant_expression")){
                        existingContentJsonBuilder.add("Variant", effPIDExpressions.get("variant_expression"));
                    }
                }else if(remExpressions.containsKey(pid)) {
                    // Unlike the target branch, keys here follow currDomain and currView; "All"
                    // selects both domains or both views.
                    JsonOutputUtil existingExpressions = remExpressions.get(pid);
                    
                    if("Evolution".equals(currDomain) || "All".equals(currDomain)) {
                        if("Current".equals(currView) || "All".equals(currView)) {
                            String effExpr = existingExpressions.getExistingEffectivityExpression("Evolution", "Current");
                            
                            // A missing expression is written as an empty string, so a requested
                            // key is always present.
                            if(effExpr == null)
                                existingEvolBuilder.add("Current", "");
                            else
                                existingEvolBuilder.add("Current", effExpr);
                        }
                        if("Projected".equals(currView) || "All".equals(currView)) {
                            String effExpr = existingExpressions.getExistingEffectivityExpression("Evolution", "Projected");
                            
                            if(effExpr == null)
                                existingEvolBuilder.add("Projected", "");
                            else
                                existingEvolBuilder.add("Projected", effExpr);
                        }
                        existingContentJsonBuilder.add("Evolution", existingEvolBuilder.build());
                    }
                    if("Variant".equals(currDomain) || "All".equals(currDomain)) {
                        String effExpr = existingExpressions.getExistingEffectivityExpression("Variant", "");
                        if(effExpr == null)
                            existingContentJsonBuilder.add("Variant", "");
                        else
                            existingContentJsonBuilder.add("Variant",effExpr);
                    }
                }
                
                // The merged status map for this PID; its "status" and "message" entries drive the
                // result unless an earlier rule applies.
                Map<String, String> mapCompileStatus = mapResultStatuses.get(pid);
                
                String strMessage = "";
                String strOpStatus = "";
                // Get the message for the particular instance accordingly as sorted out from internal calls.
                // If the instance already had no effectivity set.
                if(cfgDomains.contains(pid)) {
                    // A PID found in cfgDomains is reported as a warning that it had no
                    // effectivity, whatever its compile status says.
                    strOpStatus = "WARNING";
                    strMessage = MessageUtil.getMessage(context, "Error.Unset.NoEffectivity", null, context.getLocale(), EFF_RESOURCE);
                }else if(mapCompileStatus == null || mapCompileStatus.isEmpty()) {
                    // A PID with no compile status at all is treated as invalid and counts as a
                    // failure below.
                    strOpStatus = "ERROR";
                    strMessage = MessageUtil.getMessage(context, "Error.InvalidInstancePID", null, context.getLocale(), EFF_RESOURCE);
                }else {
                    // Status text from the compile step, compared below case-insensitively, so
                    // "Success" and "SUCCESS" both map to SUCCESS.
                    strOpStatus = mapCompileStatus.get("status");
                    strMessage = mapCompileStatus.get("message");
                }
                
                String strStatus = "";
                String strErrorDetails = "";
                // Every status other than success or warning, including null or unknown text,
                // becomes "ERROR" and raises the failure count.
                if("Success".equalsIgnoreCase(strOpStatus)) {
                    strStatus = "SUCCESS";
                }else if("Warning".equalsIgnoreCase(strOpStatus)){
                    strStatus = "WARNING";
                }else {
                    strStatus = "ERROR";
                    // Warnings do not count as failures, so a run with only warnings still reports
                    // a global "SUCCESS".
                    ++iOpStatusFailure;
                }
                
                JsonObjectBuilder jsonResultStatusJsonBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                
                jsonResultStatusJsonBuilderObj.add("status", strStatus);

                if("WARNING".equals(strStatus) || "ERROR".equals(strStatus)) {
                    
                    // This one service message about a variant-only instance is replaced by a
                    // localized domain-specific message; every other message is passed through as
                    // it stands.
                    if (strMessage.contains("only the variant domain is set, and the input is to unset the evolution domain, nothing to do")) {
                        strErrorDetails = MessageUtil.getMessage(context, "Error.Unset.NoEffectivity.ForDomain", null, context.getLocale(), EFF_RESOURCE);
                    } else {
                        strErrorDetails = strMessage;
                    }
                    
                    jsonResultStatusJsonBuilderObj.add("errorDetails", strErrorDetails);
                    // The numeric code is derived from the final details text, so the replacement
                    // above also changes the code returned.
                    jsonResultStatusJsonBuilderObj.add("errorCode", AuthoringServicesJsonUtilities.getErrorCodeFromErrorMessage(context, strErrorDetails));
                }
                
                // Add existing object.
                JsonObjectBuilder existingJsonBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();

                existingJsonBuilderObj.add("pid", pid);
                // "content" is always written here, as an empty object when no expressions were
                // read, unlike the variant unset output.
                existingJsonBuilderObj.add("content", existingContentJsonBuilder.build()); 
                
                jsonResultStatusJsonBuilderObj.add("existing", existingJsonBuilderObj.build());
                jsonResultsArrayBuilderObj.add(jsonResultStatusJsonBuilderObj.build());
            }
            
            // If there are no instances to process, consider it an error.
            String strGlobalStatus = "";
            // For example, 3 PIDs with 3 failures gives "ERROR", with 0 failures gives "SUCCESS",
            // and with 1 failure gives "ATLEAST_ONEFAILURE".
            if(size == iOpStatusFailure)
                strGlobalStatus = "ERROR";
            else if(iOpStatusFailure == 0)
                strGlobalStatus = "SUCCESS";
            else
                strGlobalStatus = "ATLEAST_ONEFAILURE";

            jsonOutputObjectBuilderObj.add("version", strVersion);
            jsonOutputObjectBuilderObj.add("GlobalStatus", strGlobalStatus);
            jsonOutputObjectBuilderObj.add("results", jsonResultsArrayBuilderObj.build());

        } catch (Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex);
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        
        return jsonOutputObjectBuilderObj;
    }
    
    /**
     * This method generates the JSON output for the unset of variant effectivities.
     * The status and error messages of each instance are included in the output, along with the existing effectivities when successful and requested,
     * and the new instance created by the operation if any.
     * @param context
     * @param cfgUnsetEffParamsObj
     * @param mapCfgOpOnVariantResults
     * @param newMapCfgOpOnVariantResults
     * @param instEvoUnsetPIDs
     * @param instVarUnsetPIDs
     * @param cfgDomains
     * @return
     */
    public JsonObjectBuilder getOutputForUnsetVariantEffectivities(Context context, UnsetEffectivitiesFacets cfgUnsetEffParamsObj,
            Map<String, CfgOpOnVariantResult> mapCfgOpOnVariantResults, Map<String, CfgOpOnVariantResult> newMapCfgOpOnVariantResults, List<String> instEvoUnsetPIDs, List<String> instVarUnsetPIDs, List<String> cfgDomains) throws Exception
    {
        
        // Merges the two operation result maps, adds each new instance PID to the evolution or
        // variant list of its original, reads expressions if output is requested, and then builds
        // one entry per requested PID. The entry can hold "existing" and "new" objects.
        ConfigTrace.TraceIn(strTraceKey, "getOutputForUnsetVariantEffectivities");
        
        JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
        try
        {
            // Common parameters corresponding to evolution domains
            String strVersion = cfgUnsetEffParamsObj.getVersion();
            // Get the desired output domains and views if requested.
            List<CfgDomain> cfgDomainsEvo = cfgUnsetEffParamsObj.getCfgDomains();
            List<CfgExpressionView> cfgViews = cfgUnsetEffParamsObj.getCfgExpressionViews();
            EnumTypeExpr exprFormat = cfgUnsetEffParamsObj.getExprFormat();
            String targetFormat = cfgUnsetEffParamsObj.getTargetFormat();
            Map<String, String> paramsXSLT = cfgUnsetEffParamsObj.getXSLTParams();
            
            // Applicable domains and views for evolution
            ArrayList<String> appDomains = new ArrayList<String>(cfgUnsetEffParamsObj.getDomains());
            // Copies into ArrayLists because the helper overload used below takes them in that
            // form.
            ArrayList<String> appViews = new ArrayList<String>(cfgUnsetEffParamsObj.getViews());
            String currDomain = cfgUnsetEffParamsObj.getDomain();
            String currView = cfgUnsetEffParamsObj.getView();
            
            // Instances to unset
            List<String> pidsToUnset = cfgUnsetEffParamsObj.getListOfPidsToUnsetEff();
            
            // Only if the output is requested.
            JsonObject jsonOutputObj = cfgUnsetEffParamsObj.getOutputJsonObj();
            
            // In case the output is requested, if the effectivities are set on the target then display it in the output.
            // otherwise retrieve the original existing effectivities if not set on the target that are also not unset and the corresponding expression formats.
            Map<String, Map<String,String> > mapEvoExpressions = new HashMap<>();
            Map<String, JsonOutputUtil> mapVarExpressions = new HashMap<>();
            // Gather all the operation results in a single map.
            Map<String, CfgOpOnVariantResult> mapAllCfgOpOnVariantResults = new HashMap<>();
            // Either map may be null. The new results are added last, so a PID present in both
            // keeps its result from newMapCfgOpOnVariantResults.
            if(mapCfgOpOnVariantResults != null)
                mapAllCfgOpOnVariantResults.putAll(mapCfgOpOnVariantResults);
            if(newMapCfgOpOnVariantResults != null)
                mapAllCfgOpOnVariantResults.putAll(newMapCfgOpOnVariantResults);
            
            // This loop changes the caller's instEvoUnsetPIDs and instVarUnsetPIDs lists by
            // appending new PIDs, so the caller sees the added entries after this method returns.
            for(String strOrigInstPID: mapAllCfgOpOnVariantResults.keySet())
            {
                CfgOpOnVariantResult cfgOpOnVariantResultObj = mapAllCfgOpOnVariantResults.get(strOrigInstPID);
                String strInstPID = cfgOpOnVariantResultObj.instancePID;
                // The new PID is used only when the optional holds a value; otherwise an empty
                // string skips the step below.
                String strNewInstEffPID = (cfgOpOnVariantResultObj.optNewInstancePID.isPresent() && !cfgOpOnVariantResultObj.optNewInstancePID.isEmpty()) 
                        ? cfgOpOnVariantResultObj.optNewInstancePID.get() : "";
                
                // A new PID joins the evolution list when its original is there; otherwise it
                // joins the variant list. An original in both lists therefore only affects the
                // evolution list.
                if(strNewInstEffPID != null && !strNewInstEffPID.isEmpty())
                {
                    // Add the new instance for the evolution expression
                    if(instEvoUnsetPIDs.contains(strInstPID))
                    {
                        instEvoUnsetPIDs.add(strNewInstEffPID);
                    }
                    // Add the new instance for the variant expression
                    else if(instVarUnsetPIDs.contains(strInstPID))
                    {
                        instVarUnsetPIDs.add(strNewInstEffPID);
                    }
                }
            }
            // Get the expressions if the output is requested
            if(jsonOutputObj != null) {
                // Get the expressions for the target effectivity.
                if(instEvoUnsetPIDs != null && !instEvoUnsetPIDs.isEmpty()) {
                    // Evolution expressions are read for all evolution PIDs, new ones included,
                    // from a list built after the unset.
                    mapEvoExpressions = this.getEffectivityExpressions(context, instEvoUnsetPIDs, getUEListOfFilterables(context, instEvoUnsetPIDs), cfgDomainsEvo, cfgViews, exprFormat);
                }
                // Get the remaining existing effectivities as expression.
                if(instVarUnsetPIDs != null && !instVarUnsetPIDs.isEmpty()) {
                    // Variant expressions are formatted from all merged operation results, not
                    // only from the variant PIDs; the list is only used to decide whether this
                    // call runs.
                    mapVarExpressions = servicesHelperObj.getEffectivityExpressions(context, mapAllCfgOpOnVariantResults, appDomains, appViews, targetFormat, true, paramsXSLT, null);
                }
            }

            int iOpStatusFailure = 0;
            
            JsonArrayBuilder jsonResultsArrayBuilderObj = jsonBuilderFactoryObj.createArrayBuilder();
            
            int size = pidsToUnset.size();
            for (int inc = 0; inc < size; inc++) {
                
                String pid = pidsToUnset.get(inc);
                
                JsonObjectBuilder existingContentJsonBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                JsonObjectBuilder existingEvolBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                JsonObjectBuilder newEvolBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                JsonObjectBuilder newContentJsonBuilder = jsonBuilderFactoryObj.createObjectBuilder();
                JsonObjectBuilder newJsonPIDObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                
                // Get Unset operation status from result map.
                CfgOpOnVariantResult cfgOpOnVariantResultObj = mapAllCfgOpOnVariantResults.get(pid);

                // Starts as failed, so a PID with no operation result stays failed even when an
                // expression branch below matches it.
                String strOpStatus = "FAILED";
                String strMessage = "";
                String strNewInstPID = "";

                if(cfgOpOnVariantResultObj != null)
                {
                    // Statuses are compared by their string form; UNSET and UNALTERED count as
                    // success and every other status fails.
                    strOpStatus = IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.UNSET.toString().equals(cfgOpOnVariantResultObj.instanceStatus.toString()) 
                            || IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.UNALTERED.toString().equals(cfgOpOnVariantResultObj.instanceStatus.toString())
                            ? "SUCCESS" : "FAILED";
                    // The operation details become the message written as "errorDetails" when this
                    // entry fails.
                    strMessage = cfgOpOnVariantResultObj.details.isPresent() ? cfgOpOnVariantResultObj.details.get() : "";
                    strNewInstPID = cfgOpOnVariantResultObj.optNewInstancePID.isPresent() ? cfgOpOnVariantResultObj.optNewInstancePID.get() : "";
                }
                
                // Evolution expressions take priority. New-instance expressions are looked up
                // under the new PID, which was added to the evolution list above.
                if(mapEvoExpressions.containsKey(pid)) {
                    Map<String,String> effPIDExpressions = mapEvoExpressions.get(pid);

                    if(effPIDExpressions.containsKey("current_evolution_expression") || effPIDExpressions.containsKey("projected_evolution_expression")) {
                        if(effPIDExpressions.containsKey("current_evolution_expression")) {
                            existingEvolBuilder.add("Current", effPIDExpressions.get("current_evolution_expression"));
                        }
                        if(effPIDExpressions.containsKey("projected_evolution_expression")) {
                            existingEvolBuilder.add("Projected", effPIDExpressions.get("projected_evolution_expression"));
                        }
                        existingContentJsonBuilder.add("Evolution", existingEvolBuilder.build());
                    }
                    if(effPIDExpressions.containsKey("variant_expression")){
                        existingContentJsonBuilder.add("Variant", effPIDExpressions.get("variant_expression"));
                    }
                    if(strNewInstPID != null && !strNewInstPID.isEmpty())
                    {
                        // Null when no expressions were read for the new PID; the "new" content
                        // then stays an empty object.
                        Map<String,String> effPIDNewExpressions = mapEvoExpressions.get(strNewInstPID);
                        if(effPIDNewExpressions != null && !effPIDNewExpressions.isEmpty())
                        {
                            if(effPIDNewExpressions.containsKey("current_evolution_expression") || effPIDNewExpressions.containsKey("projected_evolution_expression")) {
                                if(effPIDNewExpressions.containsKey("current_evolution_expression")) {
                                    newEvolBuilder.add("Current", effPIDNewExpressions.get("current_evolution_expression"));
                                }
                                if(effPIDNewExpressions.containsKey("projected_evolution_expression")) {
                                    newEvolBuilder.add("Projected", effPIDNewExpressions.get("projected_evolution_expression"));
                                }
                                newContentJsonBuilder.add("Evolution", newEvolBuilder.build());
                            }
                            if(effPIDNewExpressions.containsKey("variant_expression")){
                                newContentJsonBuilder.add("Variant", effPIDNewExpressions.get("variant_expression"));
                            }
                        }
                    }
                } else if(mapVarExpressions.containsKey(pid)) {
                    
                    // New-instance values come from the same JsonOutputUtil as the existing ones,
                    // through its new-expression accessor, and are written only when a new PID
                    // exists.
                    JsonOutputUtil existingExpressions = mapVarExpressions.get(pid);
                    if("Evolution".equals(currDomain) || "All".equals(currDomain)) {
                        if("Current".equals(currView) || "All".equals(currView)) {
                            String effExpr = existingExpressions.getExistingEffectivityExpression("Evolution", "Current");
                            existingEvolBuilder.add("Current", effExpr == null ? "" : effExpr);
                            // Missing new expressions become empty strings, as for the existing
                            // side.
                            if(strNewInstPID != null && !strNewInstPID.isEmpty())
                            {
                                String effExprNewInstance = existingExpressions.getNewEffectivityExpression("Evolution", "Current");
                                newEvolBuilder.add("Current", effExprNewInstance == null ? "" : effExprNewInstance);
                            }
                        }
                        if("Projected".equals(currView) || "All".equals(currView)) {
                            String effExpr = existingExpressions.getExistingEffectivityExpression("Evolution", "Projected");
                            existingEvolBuilder.add("Projected", effExpr == null ? "" : effExpr);
                            if(strNewInstPID != null && !strNewInstPID.isEmpty())
                            {
                                String effExprNewInstance = existingExpressions.getNewEffectivityExpression("Evolution", "Projected");
                                newEvolBuilder.add("Projected", effExprNewInstance == null ? "" : effExprNewInstance);
                            }
                        }
                        existingContentJsonBuilder.add("Evolution", existingEvolBuilder.build());
                        if(strNewInstPID != null && !strNewInstPID.isEmpty())
                        {
                            newContentJsonBuilder.add("Evolution", newEvolBuilder.build());
                        }
                    }
                    if("Variant".equals(currDomain) || "All".equals(currDomain)) {
                        String effExpr = existingExpressions.getExistingEffectivityExpression("Variant", "");
                        existingContentJsonBuilder.add("Variant", effExpr == null ? "" : effExpr);
                        if(strNewInstPID != null && !strNewInstPID.isEmpty())
                        {
                            String newEffExpr = existingExpressions.getNewEffectivityExpression("Variant", "");
                            newContentJsonBuilder.add("Variant", newEffExpr == null ? "" : newEffExpr);
                        }
                    }
                }
                else if(cfgOpOnVariantResultObj == null)
                {
                    // Reached only when no expression branch matched and no result exists. The
                    // message is "no effectivity" when the PID appears in cfgDomains and "invalid
                    // instance" otherwise.
                    strOpStatus = "FAILED";
                    strMessage = cfgDomains.contains(pid)
                            ? MessageUtil.getMessage(context, "Error.Unset.NoEffectivity", null, context.getLocale(), EFF_RESOURCE)
                            : MessageUtil.getMessage(context, "Error.InvalidInstancePID", null, context.getLocale(), EFF_RESOURCE);
                }
                
                String strOpDetails = "";
                String strStatus = "";
                // Variant unset failures are labelled "FAILED" rather than "ERROR"; a caller that
                // checks for one must not expect the other.
                if("Success".equalsIgnoreCase(strOpStatus)) {
                    strStatus = "SUCCESS";
                }else if("Warning".equalsIgnoreCase(strOpStatus)){
                    strStatus = "WARNING";
                }else {
                    strStatus = "FAILED";
                    ++iOpStatusFailure;
                }
                
                JsonObjectBuilder jsonResultStatusJsonBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                jsonResultStatusJsonBuilderObj.add("status", strStatus);
                // Only "errorDetails" is added for a failure here; unlike the evolution output, no
                // numeric errorCode is computed.
                if("WARNING".equalsIgnoreCase(strStatus) || "FAILED".equalsIgnoreCase(strStatus)) {
                    strOpDetails = strMessage;
                    jsonResultStatusJsonBuilderObj.add("errorDetails", strOpDetails);
                }
                
                // Add existing object.
                JsonObjectBuilder existingJsonBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
                existingJsonBuilderObj.add("pid", pid);
                // The same PID is written under both "pid" and "id".
                existingJsonBuilderObj.add("id", pid);
                // Existing content appears only for a successful instance when output was
                // requested, so failed entries carry just pid and id.
                if("Success".equalsIgnoreCase(strOpStatus) && jsonOutputObj != null){
                    // add content if expressions are requested
                    existingJsonBuilderObj.add("content", existingContentJsonBuilder.build()); 
                }
                jsonResultStatusJsonBuilderObj.add("existing", existingJsonBuilderObj.build());
                // "new" is written whenever the operation reported a new PID, even for a failed
                // instance or without an output request; its content is then an empty object.
                if(strNewInstPID != null && !strNewInstPID.isEmpty())
                {
                    newJsonPIDObjectBuilderObj.add("pid", strNewInstPID);
                    newJsonPIDObjectBuilderObj.add("id", strNewInstPID);
                    newJsonPIDObjectBuilderObj.add("content", newContentJsonBuilder.build());
                    jsonResultStatusJsonBuilderObj.add("new", newJsonPIDObjectBuilderObj.build());
                }
                jsonResultsArrayBuilderObj.add(jsonResultStatusJsonBuilderObj.build());
            }
            
            // If there are no instances to process, consider it an error.
            String strGlobalStatus = "";
            // Same three-way rule as the evolution unset: all failed gives ERROR, none failed
            // gives SUCCESS, and some failed gives ATLEAST_ONEFAILURE.
            if(size == iOpStatusFailure)
                strGlobalStatus = "ERROR";
            else if(iOpStatusFailure == 0)
                strGlobalStatus = "SUCCESS";
            else
                strGlobalStatus = "ATLEAST_ONEFAILURE";

            jsonOutputObjectBuilderObj.add("version", strVersion);
            jsonOutputObjectBuilderObj.add("GlobalStatus", strGlobalStatus);
            jsonOutputObjectBuilderObj.add("results", jsonResultsArrayBuilderObj.build());

        } catch (Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex);
            throw ex;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        
        // The builder is returned unbuilt so the caller can still add members before building.
        return jsonOutputObjectBuilderObj;
    }

}
