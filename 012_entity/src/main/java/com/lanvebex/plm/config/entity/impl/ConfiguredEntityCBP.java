/*
 * Represents a configured reference of the ER structure type. It answers which effectivity
 * criteria the reference enables and which Models are attached to it, and it attaches or detaches
 * Models. Most public operations first answer directly for model elements, then run license and,
 * for some, operation-access checks. They then either delegate to the inherited unified methods,
 * chosen by the "TRUE" cfgRef interface value or by per-type activation, or work on the
 * Configuration Context relationship directly. Both constructors compute hasConfigContext through
 * getConfigContext, which also resets the old, path and xRev flags that displayIdentifier prints.
 * Detaching passes through immutability checks, a ConfigurationRevision guard and
 * checkIfDetachIsPossible.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.services.immutability.ConfiguredEntityImmutabilityServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public  class ConfiguredEntityCBP extends com.lanvebex.plm.config.entity.impl.ConfiguredEntity  {

    // trace component used by all the traces of this class
    private static final String CLASSNAME = "ConfigExpressionModeler";

    /**
     * Schema name of the Configuration Context relationship, resolved from the
     * "relationship_ConfigurationContext" property in each constructor. getConfigurationContexts,
     * attachModels and the private detachModels build their selects, navigation and connections
     * from this value, so it has to be set before any of them runs.
     */
    private String RELATIONSHIP_CONFIGURATION_CONTEXT;

    /**
     * Builds the entity from an existing business object, leaving the identity fields to the
     * superclass constructor. getConfigContext runs last because it reads referenceID,
     * referenceType and the model-element flags, and it overwrites the old, path and xRev flags.
     */
    public ConfiguredEntityCBP(Context context, BusinessObject configuredEntity) throws Exception {
        super(context, configuredEntity);
        
        final String METHODNAME = "ConfiguredEntityCBP";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);
        
        RELATIONSHIP_CONFIGURATION_CONTEXT = PropertyUtil.getSchemaProperty(context, "relationship_ConfigurationContext");

        // Both constructors tag the entity with the ER structure type.
        StructType = IConfiguredEntity.StructureType.ER;

        // Stored as the string "TRUE" or "FALSE" returned by getConfigContext, not as a boolean.
        hasConfigContext = getConfigContext(context);

        ConfigTrace.TraceOut(CLASSNAME);
    }

    /**
     * Builds the entity from values the caller already queried, without reading the object first.
     * The caller's hasConfigContext is kept except for model elements, for which it is recomputed
     * from their attached Models.
     */
    public ConfiguredEntityCBP(Context context, String referencePhysicalID, String referenceID, String referenceType, String referenceRevision,
            String referenceName, String externalID, String hasConfigContext, String cfgRefItf, String effKind) throws Exception {

        // The context-only superclass constructor leaves identity fields unset, so each one is
        // assigned below before anything reads them.
        super(context);

        final String METHODNAME = "ConfiguredEntityCBP";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);
        
        RELATIONSHIP_CONFIGURATION_CONTEXT = PropertyUtil.getSchemaProperty(context, "relationship_ConfigurationContext");

        // The business object is built from referenceID, so referenceID must be an object id that
        // BusinessObject accepts; physical ids go to ReferencePhysicalID instead.
        mBusinessObject = new BusinessObject(referenceID);
        ReferencePhysicalID = referencePhysicalID;
        this.referenceID = referenceID;
        this.effectivityKind = effKind;
        this.hasConfigContext = hasConfigContext;
        this.externalID = externalID;
        this.referenceName = referenceName;
        this.referenceRevision = referenceRevision;
        this.referenceType = referenceType;

        StructType = IConfiguredEntity.StructureType.ER;

        unifiedCfgRefItf = cfgRefItf;

        // The raw string is kept for displayIdentifier and parsed only when it is non-empty. For
        // example, "2" gives unifiedEffKind 2, while null or "" leave unifiedEffKind untouched. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        unifiedEffKindString = effKind;
        if ((unifiedEffKindString!=null) && (!unifiedEffKindString.isEmpty())){
            unifiedEffKind = Integer.parseInt(unifiedEffKindString);
        }
        
        // Called before the isModelElement branch below, and getConfigContext tests isModelElement
        // for its early return as well.
        checkForModelElement(context);

        // For a model element the value passed in is replaced. getConfigContext returns "TRUE"
        // only when getAttachedModels finds at least one Model.
        if (isModelElement()) {
            this.hasConfigContext = getConfigContext(context);
        } else {
            this.hasConfigContext = hasConfigContext;
        }

        ConfigTrace.TraceOut(CLASSNAME);
    }

    /**
     * Only traces. The three flags shown last are the ones the most recent getConfigContext call
     * set, and all three stay false when getConfigContext took its model-element branch.
     */
    @Override
    public void displayIdentifier(Context context) {

        final String METHODNAME = "displayIdentifier";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        ConfigTrace.Trace(CLASSNAME, "ER Configurable Reference");
        ConfigTrace.Trace(CLASSNAME, "Reference type             : " + referenceType);
        ConfigTrace.Trace(CLASSNAME, "Reference name             : " + referenceName);
        ConfigTrace.Trace(CLASSNAME, "Reference revision         : " + referenceRevision);
        ConfigTrace.Trace(CLASSNAME, "Reference id               : " + referenceID);
        ConfigTrace.Trace(CLASSNAME, "Reference physical id      : " + ReferencePhysicalID);
        ConfigTrace.Trace(CLASSNAME, "Reference CfgRef interface : " + unifiedCfgRefItf);
        ConfigTrace.Trace(CLASSNAME, "Reference CfgRef effKind   : " + unifiedEffKindString);
        ConfigTrace.Trace(CLASSNAME, "Has config context         : " + hasConfigContext);
        ConfigTrace.Trace(CLASSNAME, "Has old  config context    : " + hasOldConfigContext);
        ConfigTrace.Trace(CLASSNAME, "Has path config context    : " + hasPathConfigContext);
        ConfigTrace.Trace(CLASSNAME, "Has xRev config context    : " + hasxRevConfigContext);

        ConfigTrace.TraceOut(CLASSNAME);

    }

    /**
     * Returns null for model elements, before any license check. Otherwise the license must be
     * granted, and only a unifiedCfgRefItf equal to "TRUE" delegates to unifiedEnableCriterias.
     * Any other value, null included, throws a not-implemented CfgException.
     */
    public HashMap<ConfigurationConstants.Criteria, String> enableCriterias(Context context, List<ConfigurationConstants.Criteria> criteriasPhysicalIDs) throws Exception {

        final String METHODNAME = "enableCriterias";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        if (isModelElement()) {
            ConfigTrace.Trace(CLASSNAME, "Configuration Feature or Model, nothing to enable");
            ConfigTrace.TraceOut(CLASSNAME);
            return null;
        }

        // Each exit calls TraceOut before leaving, so the catch blocks exist only to close the
        // trace and rethrow the same exception.
        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.ENABLE_CRITERIAS);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        HashMap<ConfigurationConstants.Criteria, String> result = null;

        // The comparison is case-sensitive, unlike the equalsIgnoreCase tests in getConfigContext,
        // so a value of "true" takes the not-implemented branch.
        if ((unifiedCfgRefItf != null) && (unifiedCfgRefItf.equals("TRUE"))) {
            try {
                result = unifiedEnableCriterias(context, criteriasPhysicalIDs);
                ConfigTrace.TraceOut(CLASSNAME);
                return result;
            } catch (Exception e) {
                ConfigTrace.TraceOut(CLASSNAME);
                throw e;
            }
        } else {
            ConfigTrace.TraceOut(CLASSNAME);
            throw new CfgException(EnumCfgException.ErrorMethodNotImplemented,
                    "The method ConfigConfigurableCBPImpl.enableCriterias is not implemented");
        }
    }

    /**
     * Same shape as enableCriterias. Model elements get false without a license check, unified
     * references delegate to unifiedDisableCriteria, and all others throw a not-implemented
     * CfgException.
     */
    @Override
    public boolean disableCriteria(Context context, ConfigurationConstants.Criteria criteria) throws Exception {

        final String METHODNAME = "disableCriteria";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        if (isModelElement()) {
            ConfigTrace.Trace(CLASSNAME, "Configuration Feature or Model, nothing to disable");
            ConfigTrace.TraceOut(CLASSNAME);
            return false;
        }

        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.DISABLE_CRITERIA);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        boolean result = false;

        if ((unifiedCfgRefItf != null) && (unifiedCfgRefItf.equals("TRUE"))) {
            try {
                result = unifiedDisableCriteria(context, criteria);
                ConfigTrace.TraceOut(CLASSNAME);
                return result;
            } catch (Exception e) {
                ConfigTrace.TraceOut(CLASSNAME);
                throw e;
            }
        } else {
            ConfigTrace.TraceOut(CLASSNAME);
            throw new CfgException(EnumCfgException.ErrorMethodNotImplemented,
                    "The method ConfigConfigurableCBPImpl.disableCriteria is not implemented");
        }
    }

    /**
     * Model elements always answer true. Other references need both the license and the
     * operation-access grant for GET_ENABLED_CRITERIA. A non-unified reference answers true
     * without looking at any criteria.
     */
    public boolean isAnyCriteriaEnabled(Context context) throws Exception {

        final String METHODNAME = "isAnyCriteriaEnabled";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        boolean result = false;
        if (isModelElement()) {
            ConfigTrace.Trace(CLASSNAME, "Configuration Feature or Model, Model Version is always enabled");
            ConfigTrace.TraceOut(CLASSNAME);
            return true;
        }
        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
            ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        // Only a unifiedCfgRefItf of exactly "TRUE" asks isAnyUnifiedCriteriaEnabled; every other
        // value, null included, falls through to a plain true.
        if ((unifiedCfgRefItf != null) && (unifiedCfgRefItf.equals("TRUE"))) {
            result = isAnyUnifiedCriteriaEnabled(context);
            ConfigTrace.TraceOut(CLASSNAME);
            return result;
        } else {
            result = true;
        }

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * For model elements the answer is fixed: an xRevision master enables only XREVISIONS, any
     * other model element enables only STATES. Unified references delegate. Otherwise each
     * filterable instance type of referenceType is checked for a configured effectivity token that
     * matches the criteria. For example, an allowed list "FeatureOption,Unit" enables FEATURES and
     * UNITS but not GLOBAL_DATE.
     */
    @Override
    public boolean isCriteriaEnabled(Context context, ConfigurationConstants.Criteria criteria) throws Exception {

        final String METHODNAME = "isCriteriaEnabled";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        ConfigTrace.Trace(CLASSNAME, "criteria : " + criteria);

        boolean result = false;
        if (isModelElement()) {
            // Tested before the STATES rule, so an xRevision master answers true for XREVISIONS
            // and false for every other criteria, STATES included.
            if (isxRevisionMaster) {
                ConfigTrace.Trace(CLASSNAME, "xRevisionMaster, xRevision is always enabled");
                ConfigTrace.TraceOut(CLASSNAME);
                if (criteria == ConfigurationConstants.Criteria.XREVISIONS) {
                    return true;
                } else {
                    return false;
                }
            } else {
                ConfigTrace.Trace(CLASSNAME, "Configuration Feature or Model, Model Version is always enabled");
                ConfigTrace.TraceOut(CLASSNAME);
                if (criteria == ConfigurationConstants.Criteria.STATES) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // License and access checks come after the model-element answer, so model elements are
        // answered even without the license.
        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
            ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        if ((unifiedCfgRefItf != null) && (unifiedCfgRefItf.equals("TRUE"))) {
            result = isUnifiedCriteriaEnabled(context, criteria);
            ConfigTrace.TraceOut(CLASSNAME);
            return result;
        }

        result = false;

        // A null list skips the scan and the method returns false.
        List<String> listOfFilterableInstanceTypes = TypeServices.getListOfERFilterableInstanceTypesFromConfigurableReference(context,
                referenceType);

        if (listOfFilterableInstanceTypes != null) {

            for (Iterator iterator = listOfFilterableInstanceTypes.iterator(); iterator.hasNext();) {

                // The check sits at the top of the loop, so the first type that matches stops the
                // scan and later types are never queried.
                if (result) {
                    // the criteria has been found, stop looking
                    break;
                }

                String filterableInstanceType = (String) iterator.next();

                // Types with a null or empty allowed list are skipped without reaching the switch.
                String allowedCriterias = com.calnera.apps.effectivity.ConfiguredEntity.getConfiguredEffectivityTypes(context,
                        filterableInstanceType, "relationship");

                if ((allowedCriterias == null) || (allowedCriterias.isEmpty())) {
                    continue;
                }

                // The split does not trim, so tokens must match exactly. For example,
                // "FeatureOption, Unit" yields " Unit", and UNITS would then not match.
                List<String> criteriasList = Arrays.asList(allowedCriterias.split(","));

                // Any criteria without a case, such as XREVISIONS, throws, but only once some type
                // has a non-empty allowed list. With no such type the method returns false instead
                // of throwing.
                switch (criteria) {
                case FEATURES:
                    if (criteriasList.contains("FeatureOption")) {
                        result = true;
                    }
                    break;

                case STATES:
                    if (criteriasList.contains("ProductRevision")) {
                        result = true;
                    }
                    break;

                case MANUFACTURING_PLANS:
                    if (criteriasList.contains("ManufacturingPlans")) {
                        result = true;
                    }
                    break;

                case UNITS:
                    if (criteriasList.contains("Unit")) {
                        result = true;
                    }
                    break;

                case GLOBAL_DATE:
                    if (criteriasList.contains("Date")) {
                        result = true;
                    }
                    break;

                case CONTEXTUAL_DATE:
                    if (criteriasList.contains("ContextDate")) {
                        result = true;
                    }
                    break;

                case MILESTONE:
                    // The milestone token is matched in lower case, unlike the other tokens.
                    if (criteriasList.contains("milestone")) {
                        result = true;
                    }
                    break;

                default:
                    ConfigTrace.TraceOut(CLASSNAME);
                    throw new Exception("Unexpected input criteria " + criteria);
                }
            }
        }

        ConfigTrace.Trace(CLASSNAME, "criteria : " + criteria + "  result : " + result);

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * Copies non-null, non-empty ids into the set, where duplicates collapse. A null list or set
     * makes the call do nothing.
     */
    private void addListToSet(StringList idList, HashSet<String> idSet) {

        if ((idList == null) || (idSet == null)) {
            return;
        }

        int idListSize = idList.size();

        for (int i = 0; i < idListSize; i++) {
            String id = idList.get(i);
            if ((id == null) || (id.isEmpty())) {
                continue;
            }
            idSet.add(id);
        }
    }

    /**
     * Checked in this order: configuration feature, Model, xRevision master, per-type unified
     * activation, then the Configuration Context relationship. The first case that applies decides
     * the result. A feature collects parent Model physical ids through six relationship paths.
     */
    @Override
    public List<String> getAttachedModels(Context context) throws Exception {
        final String METHODNAME = "getAttachedModels";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        List<String> attachedModels = new ArrayList<String>();

        if (isConfigFeature) {
            ConfigTrace.Trace(CLASSNAME, "Configuration Feature, look for Models");
            StringList selects = new StringList();
            selects.add("to[CONFIGURATION STRUCTURES| from.type.kindof[Products]==true].from.to[Products].from.physicalid");
            selects.add("to[Configuration Features].from.to[Main Product].from.physicalid");
            selects.add("to[Configuration Features].from.to[Products].from.physicalid");
            selects.add("to[Varies By].from.to[Main Product].from.physicalid");
            selects.add("to[Varies By].from.to[Products].from.physicalid");
            selects.add("to[Mandatory Configuration Features].from.to[Main Product].from.physicalid");
            selects.add("to[Mandatory Configuration Features].from.to[Products].from.physicalid");
            // Only this reference is queried, so the loop sees at most one result.
            String[] pids = { ReferencePhysicalID };
            BusinessObjectWithSelectList features = BusinessObject.getSelectBusinessObjectData(context, pids, selects);
            int featuresSize = features.size();
            for (int i = 0; i < featuresSize; i++) {
                BusinessObjectWithSelect feature = (BusinessObjectWithSelect) features.getElement(i);
                // get the -Configurable Reference- ascendant as parent models
                StringList configurableReferencePIDsOnAscendants = feature.getSelectDataList("to[Configuration Features].from.to[Main Product].from.physicalid");
                StringList configurableReferencePIDsOnDescendants = feature.getSelectDataList("to[Configuration Features].from.to[Products].from.physicalid");
                StringList variesByPIDsOnAscendants = feature.getSelectDataList("to[Varies By].from.to[Main Product].from.physicalid");
                StringList variesByPIDsOnDescendants = feature.getSelectDataList("to[Varies By].from.to[Products].from.physicalid");
                StringList mandatoryConfigurationFeaturePIDsOnAscendants = feature.getSelectDataList("to[Mandatory Configuration Features].from.to[Main Product].from.physicalid");
                StringList mandatoryConfigurationFeaturePIDsOnDescendants = feature.getSelectDataList("to[Mandatory Configuration Features].from.to[Products].from.physicalid");
                // A fresh set for each result merges the six paths. For example, a product reached
                // through both Configuration Features/Main Product and Varies By/Main Product is
                // added once. The output order follows HashSet iteration, not path order.
                HashSet<String> parentModelPIDs = new HashSet<String>();
                addListToSet(configurableReferencePIDsOnAscendants, parentModelPIDs);
                addListToSet(configurableReferencePIDsOnDescendants, parentModelPIDs);
                addListToSet(variesByPIDsOnAscendants, parentModelPIDs);
                addListToSet(variesByPIDsOnDescendants, parentModelPIDs);
                addListToSet(mandatoryConfigurationFeaturePIDsOnAscendants, parentModelPIDs);
                addListToSet(mandatoryConfigurationFeaturePIDsOnDescendants, parentModelPIDs);
                for (String parentModelPID : parentModelPIDs) {
                    ConfigTrace.Trace(CLASSNAME, "  parent (attached) Model : " + parentModelPID);
                    attachedModels.add(parentModelPID);
                }
            }
            ConfigTrace.TraceOut(CLASSNAME);
            return attachedModels;
        }

        // A Model and an xRevision master each count as attached to themselves, so the list holds
        // only their own physical id.
        if (isModel) {
            ConfigTrace.Trace(CLASSNAME, "Model, return itself");
            attachedModels.add(ReferencePhysicalID);
            ConfigTrace.TraceOut(CLASSNAME);
            return attachedModels;
        }

        if (isxRevisionMaster) {
            ConfigTrace.Trace(CLASSNAME, "xRevisionMaster, return itself");
            attachedModels.add(ReferencePhysicalID);
            ConfigTrace.TraceOut(CLASSNAME);
            return attachedModels;
        }

        // Uses per-type activation, unlike the criteria methods, which test the instance's
        // unifiedCfgRefItf value.
        if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, referenceType)) {
            attachedModels = getUnifiedAttachedModels(context);
            ConfigTrace.TraceOut(CLASSNAME);
            return attachedModels;
        }

        // One entry per object reached through the Configuration Context relationship. The
        // "physicalid" key is present because getConfigurationContexts selects it.
        MapList modelList = getConfigurationContexts(context, referenceID);

        ConfigTrace.Trace(CLASSNAME, "number of attached models : " + modelList.size());

        for (Iterator iterator = modelList.iterator(); iterator.hasNext();) {

            Map<String, String> modelInfo = (Map<String, String>) iterator.next();

            String modelPID = modelInfo.get("physicalid");

            ConfigTrace.Trace(CLASSNAME, "  attached model : " + modelPID);

            attachedModels.add(modelPID);

        }

        ConfigTrace.TraceOut(CLASSNAME);
        return attachedModels;
    }

    /**
     * With unified activation the criterias map is ignored. Otherwise it is passed to attachModels
     * as the status table, which is filled in place and returned as the same map object.
     */
    @Override
    protected HashMap<String, String> internalAttachModels(Context context, List<String> modelIDs, HashMap<String, String> criterias)
            throws Exception {

        final String METHODNAME = "internalAttachModels";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        HashMap<String, String> result = null;

        if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, referenceType)) {
            result = internalUnifiedAttachModels(context, modelIDs);
            ConfigTrace.TraceOut(CLASSNAME);
            return result;
        }

        result = attachModels(context, referenceID, ReferencePhysicalID, modelIDs, criterias);

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * Model elements return null and nothing is detached. The unified path snapshots the attached
     * Models before detaching so it can work out what remains. Either all Models go and the
     * in-memory flags are cleared, or enabled criteria are aligned on the remainder. The
     * non-unified path uses the private overload.
     */
    public HashMap<String, String> detachModels(Context context, List<String> modelPIDs) throws Exception {

        final String METHODNAME = "detachModels";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        if (isModelElement()) {
            ConfigTrace.Trace(CLASSNAME, "Configuration Feature or Model, Models are not detached anymore the usual way");
            ConfigTrace.TraceOut(CLASSNAME);
            return null;
        }

        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.DETACH_MODELS);
            ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.DETACH_MODELS);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        HashMap<String, String> modelsDetachedTable;

        if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, referenceType)) {
            // Read before the detacher changes any links, so the list still holds the Models
            // attached at entry.
            List<String> oldAttachedModelPIDList = getAttachedModels(context);
            ConfiguredEntityModelDetacher entityModelDetacher = new ConfiguredEntityModelDetacher(context, "ER");
            modelsDetachedTable = entityModelDetacher.detachModels(this, ReferencePhysicalID, referenceType, modelPIDs, oldAttachedModelPIDList);
            if (entityModelDetacher.haveAllModelsBeenDetached()) {
                // Only these two in-memory fields change; hasOldConfigContext,
                // hasPathConfigContext and hasxRevConfigContext keep their values.
                hasConfigContext = "FALSE";
                unifiedEffKindString = "";
            } else {
                Set<String> extractedAttachedModels = new HashSet<String>(oldAttachedModelPIDList);
                for (Map.Entry<String, String> entry : modelsDetachedTable.entrySet()) {
                    // Only DETACHED and ALREADY_DETACHED remove a Model, compared
                    // case-insensitively with the enum names. For example, attached {A,B,C} with
                    // statuses {A: DETACHED, B: "ERROR : ..."} leaves {B,C} to align criteria on.
                    if ((IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString().equalsIgnoreCase(entry.getValue()))
                            || (IConfiguredEntity.DetachStatus.DETACHED.toString().equalsIgnoreCase(entry.getValue()))) {
                        extractedAttachedModels.remove(entry.getKey());
                    }
                }
                List<String> remainingModels = new ArrayList<String>(extractedAttachedModels);
                alignEnabledCriteriaOnAttachedModels(context, remainingModels);
            }
        } else {
            modelsDetachedTable = detachModels(context, referenceID, modelPIDs);
        }

        ConfigTrace.TraceOut(CLASSNAME);

        return modelsDetachedTable;
    }

    /**
     * Returns "TRUE" or "FALSE" and sets at most one of the three flags. Model elements decide
     * from their attached Models alone. Unified types need an actual path, while other types need
     * the Configuration Context relationship, and the xRevision relationship is a fallback when
     * neither was found. A unified type that still has Configuration Context links throws.
     */
    @Override
    protected String getConfigContext(Context context) throws Exception {

        final String METHODNAME = "getConfigContext";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        // This local shadows the field of the same name; callers store the returned value into the
        // field themselves.
        String hasConfigContext = "FALSE";

        // Reset first so values from an earlier call on the same instance do not survive this one.
        hasOldConfigContext = false;
        hasPathConfigContext = false;
        hasxRevConfigContext = false;

        // Models and features: the flag is computed from their attached models
        if (isModelElement()) {
            ConfigTrace.Trace(CLASSNAME, "Configuration Feature or Model, Models are not attached anymore the usual way");
            // Even when this returns "TRUE", none of the three flags is set for a model element.
            if (getAttachedModels(context).size() > 0) {
                hasOldConfigContext = false;
                hasConfigContext = "TRUE";
            }
            ConfigTrace.TraceOut(CLASSNAME);
            return hasConfigContext;
        }

        StringList selects = new StringList();
        // One query fetches all four selects for referenceID, so the branches below read from a
        // single result.
        selects.add("from[" + PropertyUtil.getSchemaProperty(context, "relationship_ConfigurationContext") + "]");
        selects.add("from[" + xRevisionStrings.relxRevisionContext + "]");
        selects.add("interface[ConfiguredReference]");
        selects.add("paths[Configuration Context].path.element[0]");

        BusinessObjectWithSelectList elementList = BusinessObject.getSelectBusinessObjectData(context, new String[] { referenceID }, selects);
        // If no element comes back, every branch is skipped and "FALSE" is returned with all three
        // flags cleared.
        BusinessObjectWithSelect element = (BusinessObjectWithSelect) elementList.getElement(0);

        if (element != null) {

            String localHasERCfgContext = element.getSelectData("from[" + PropertyUtil.getSchemaProperty(context, "relationship_ConfigurationContext")
                    + "]");
            String localHasCfgRefItf = element.getSelectData("interface[ConfiguredReference]");
            StringList localPathIntermediateNodesPhysicalIDList = element.getSelectDataList("paths[Configuration Context].path.element[0]");

            // For unified types the interface alone is not enough; at least one path element must
            // exist before "TRUE" and hasPathConfigContext are set.
            if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, referenceType)) {
                ConfigTrace.Trace(CLASSNAME, "hasCfgRefItf : " + localHasCfgRefItf);
                if ((localHasCfgRefItf != null) && (!localHasCfgRefItf.isEmpty()) && (localHasCfgRefItf.equalsIgnoreCase("TRUE"))) {
                    // the interface alone does not mean that something is attached
                    if ((localPathIntermediateNodesPhysicalIDList != null) && (localPathIntermediateNodesPhysicalIDList.size() > 0)) {
                        // There is actually something attached
                        ConfigTrace.Trace(CLASSNAME, "There is actually attached via a path");
                        hasConfigContext = "TRUE";
                        hasPathConfigContext = true;
                    } else {
                        ConfigTrace.Trace(CLASSNAME, "Only the interface is there, could be for xRevision");
                    }
                }
            } else {
                ConfigTrace.Trace(CLASSNAME, "hasERConfigContext : " + localHasERCfgContext);
                if ((localHasERCfgContext != null) && (!localHasERCfgContext.isEmpty()) && (localHasERCfgContext.equalsIgnoreCase("TRUE"))) {
                    hasConfigContext = "TRUE";
                    hasOldConfigContext = true;
                }
            }

            // The xRevision relationship is consulted only when neither the old nor the path
            // context was found. Its value is compared case-sensitively with "TRUE".
            if ((hasOldConfigContext == false) && (hasPathConfigContext == false)) {
                String localHasxRevCfgContext = element.getSelectData("from[" + xRevisionStrings.relxRevisionContext + "]");
                ConfigTrace.Trace(CLASSNAME, "localHasxRevCfgContext : " + localHasxRevCfgContext);

                if ((localHasxRevCfgContext != null) && (localHasxRevCfgContext.equals("TRUE"))) {
                    hasConfigContext = "TRUE";
                    hasxRevConfigContext = true;
                }
            }

            // Runs after the flags are set, so the exception leaves them as computed above. It
            // fires when the type is activated for unified attachment but this reference still
            // carries Configuration Context relationships.
            if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, referenceType)) {
                if ((localHasERCfgContext != null) && (!localHasERCfgContext.isEmpty()) && (localHasERCfgContext.equalsIgnoreCase("TRUE"))) {
                    ConfigTrace.Trace(CLASSNAME, "Error, the flag for attaching Models with the new schema is activated but this reference ("
                            + ReferencePhysicalID + ") has old Configuration Context relationships");
                    throw new Exception("Error, the flag for attaching Models with the new schema is activated but this reference (" + ReferencePhysicalID
                            + ") has old Configuration Context relationships");
                }
            }

        } // end of if statement for element != null

        ConfigTrace.TraceOut(CLASSNAME);
        return hasConfigContext;
    }

    /**
     * After the license check the result is always a new empty list, never null.
     */
    public List<IProductConfiguration> getListOfPredefinedConfigurations(Context context) throws Exception {

        final String METHODNAME = "getListOfPredefinedConfigurations";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.GET_LIST_OF_PREDEFINED_CONFIGURATIONS);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        List<IProductConfiguration> result = null;

        ConfigTrace.Trace(CLASSNAME, "There is no Predefined Configurations in ER data structures, returning an empty list");

        result = new ArrayList<IProductConfiguration>();

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * After the license check the work goes to the inherited getListOfProductConfigurations, whose
     * result is returned as is.
     */
    @Override
    public List<IProductConfiguration> getListOfAllConfigurations(Context context) throws Exception {

        final String METHODNAME = "getListOfAllConfigurations";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.GET_LIST_OF_ALL_CONFIGURATIONS);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        List<IProductConfiguration> result = null;

        result = getListOfProductConfigurations(context);

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * The license is checked first, so an unlicensed caller gets the license exception rather than
     * the not-implemented CfgException.
     */
    public IProductConfiguration createPredefinedConfiguration(Context context, String configurationName, String configurationDescription,
            ConfigurationConstants.ExpressionView expressionView) throws Exception {

        final String METHODNAME = "createPredefinedConfiguration";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.CREATE_PREDEFINED_CONFIGURATION);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        ConfigTrace.Trace(CLASSNAME, "There is no Predefined Configurations in ER data structures, throwing an exception");
        ConfigTrace.TraceOut(CLASSNAME);
        throw new CfgException(EnumCfgException.ErrorMethodNotImplemented,
                "The method ConfigConfigurableCBPImpl.createPredefinedConfiguration is not implemented");
    }

    /**
     * Same order as createPredefinedConfiguration: a license failure is thrown before the
     * not-implemented CfgException.
     */
    public boolean deletePredefinedConfiguration(Context context, IProductConfiguration predefinedConfiguration) throws Exception {

        final String METHODNAME = "deletePredefinedConfiguration";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        try {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.DELETE_PREDEFINED_CONFIGURATION);
        } catch (Exception e) {
            ConfigTrace.TraceOut(CLASSNAME);
            throw e;
        }

        ConfigTrace.Trace(CLASSNAME, "There is no Predefined Configurations in ER data structures, throwing an exception");
        ConfigTrace.TraceOut(CLASSNAME);
        throw new CfgException(EnumCfgException.ErrorMethodNotImplemented,
                "The method ConfigConfigurableCBPImpl.deletePredefinedConfiguration is not implemented");
    }

    /**
     * Has no license check and always throws the not-implemented CfgException.
     */
    public boolean createStaticMapping(Context context, String variant, IProductConfiguration predefinedConfiguration) throws Exception {

        final String METHODNAME = "createStaticMapping";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        ConfigTrace.Trace(CLASSNAME, "There is no static mapping in ER data structures, throwing an exception");
        ConfigTrace.TraceOut(CLASSNAME);
        throw new CfgException(EnumCfgException.ErrorMethodNotImplemented,
                "The method ConfigConfigurableCBPImpl.createStaticMapping is not implemented");
    }

    /**
     * Like createStaticMapping, it always throws without a license check.
     */
    public boolean deleteStaticMapping(Context context, String variant) throws Exception {

        final String METHODNAME = "deleteStaticMapping";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        ConfigTrace.Trace(CLASSNAME, "There is no static mapping in ER data structures, throwing an exception");
        ConfigTrace.TraceOut(CLASSNAME);
        throw new CfgException(EnumCfgException.ErrorMethodNotImplemented,
                "The method ConfigConfigurableCBPImpl.deleteStaticMapping is not implemented");
    }

    /**
     * Always true for this structure type; no attribute or database state is consulted.
     */
    @Override
    public boolean isConfigurable() {

        final String METHODNAME = "isConfigurable";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        boolean result = true;

        ConfigTrace.Trace(CLASSNAME, "ER Configurable types are always Configurable. No check based on attributes");

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * Returns the object id, which differs from the physical id returned by getPhysicalID.
     */
    @Override
    public String getID() {
        return referenceID;
    }

    @Override
    public String getPhysicalID() {
        return ReferencePhysicalID;
    }

    /**
     * Always true; the context is not used.
     */
    public boolean isChangeValidationEnabled(Context context) throws Exception {

        final String METHODNAME = "isChangeValidationEnabled";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        boolean result = true;

        ConfigTrace.Trace(CLASSNAME, "ER references are always Change Validation enabled. No check based on attributes");

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * Maps each child's physical id to its type across every filterable instance relationship of
     * referenceType. The two select lists are paired by position, so a child reached twice keeps
     * the type written last. An empty type list returns an empty map without querying.
     */
    @Override
    public HashMap<String, String> getListOfInstancesLeafPID(Context context) throws Exception {

        final String METHODNAME = "getListOfInstancesLeafPID";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        HashMap<String, String> res = new HashMap<String, String>();

        List<String> listOfFilterableInstanceTypes = TypeServices.getListOfERFilterableInstanceTypesFromConfigurableReference(context, referenceType);

        ConfigTrace.Trace(CLASSNAME, "listOfFilterableInstanceTypes : " + listOfFilterableInstanceTypes);

        if (listOfFilterableInstanceTypes.size() > 0) {

            StringList selects = new StringList();

            for (String filterableInstanceType : listOfFilterableInstanceTypes) {
                selects.add("from[" + filterableInstanceType + "].physicalid");
                selects.add("from[" + filterableInstanceType + "].type");
            }

            // The query is keyed by referenceID here, whereas checkIfDetachIsPossible queries the
            // same selects by ReferencePhysicalID.
            String[] physicalid = new String[1];
            physicalid[0] = referenceID;

            BusinessObjectWithSelectList instances = BusinessObject.getSelectBusinessObjectData(context, physicalid, selects);

            int instancesSize = instances.size();

            for (int i = 0; i < instancesSize; i++) {
                BusinessObjectWithSelect instance = (BusinessObjectWithSelect) instances.getElement(i);
                for (String filterableInstanceType : listOfFilterableInstanceTypes) {
                    StringList leafPIDList = instance.getSelectDataList("from[" + filterableInstanceType + "].physicalid");
                    StringList leafTypeList = instance.getSelectDataList("from[" + filterableInstanceType + "].type");
                    // Lists are paired index by index. For example, ids [p1,p2] with types [t1,t2]
                    // give {p1: t1, p2: t2}, while ids [p1,p2] with types [t1] are skipped
                    // entirely.
                    if ((leafPIDList == null) || (leafPIDList.isEmpty()) || (leafTypeList == null) || (leafTypeList.isEmpty())
                            || (leafPIDList.size() != leafTypeList.size())) {
                        continue;
                    }

                    ConfigTrace.Trace(CLASSNAME, "business object (" + (i + 1) + ") : " + leafPIDList + ", ref name: " + referenceName
                            + ", filterable instance type: " + filterableInstanceType);

                    for (int j = 0; j < leafPIDList.size(); j++) {
                        String leafPID = leafPIDList.get(j);
                        String leafType = leafTypeList.get(j);
                        res.put(leafPID, leafType);
                    }

                }
            }

        } else {
            ConfigTrace.Trace(CLASSNAME, "no type to look for, no children instances");
        }

        ConfigTrace.TraceOut(CLASSNAME);
        return res;
    }

    /**
     * Follows RELATIONSHIP_CONFIGURATION_CONTEXT from the reference in the outgoing direction to
     * objects of any type. Each map returned holds the object's id, type, name and physicalid and
     * the relationship's id and type.
     */
    private MapList getConfigurationContexts(Context context, String referenceId) throws Exception {

        final String METHODNAME = "getConfigurationContexts";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        MapList result = null;

        DomainObject refObject = new DomainObject(referenceId);
        StringList objectSelects = new StringList(4);
        objectSelects.add("id");
        objectSelects.add("type");
        objectSelects.add("name");
        objectSelects.add("physicalid");
        StringList relSelects = new StringList(2);
        relSelects.add("id");
        relSelects.add("type");

        result = refObject.getRelatedObjects(context, RELATIONSHIP_CONFIGURATION_CONTEXT, "*", objectSelects, relSelects, false, true, (short) 0, "", "",
                0);

        ConfigTrace.TraceOut(CLASSNAME);
        return result;
    }

    /**
     * Attaches the list of Configuration Models to the Reference. Skips over
     * the Models that are already attached to the Reference.
     * 
     * @param context the eMatrix <code>Context</code> object
     * @param strReferenceID the id of the reference to which the models are
     *        attached
     * @param referenceID the physical id of the reference
     * @param modelIDs the physical ids of the Models to attach
     * @param criterias the <code>java.util.HashMap</code> object which
     *        receives the attach status of each model
     * @return <code>java.util.HashMap</code> object of model id(string) ,
     *         attach status (string)
     * @throws Exception if operation fails.
     */

    private HashMap<String, String> attachModels(Context context, String strReferenceID, String referenceID, List<String> modelIDs,
            HashMap<String, String> criterias) throws Exception {

        final String METHODNAME = "attachModels";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        // Statuses are written into the caller's map, so it must not be null. Ids already in it
        // count as decided and are dropped before connecting.
        HashMap<String, String> attachedModelTable = criterias;

        List<String> newModelPIDList;

        try {

            // The check sits inside the try, so this error is also traced by the outer catch
            // before it propagates.
            if ((strReferenceID == null) || (strReferenceID.isEmpty())) {
                ConfigTrace.TraceOut(CLASSNAME);
                throw new Exception("ERROR : EffectivityFramework.attachModels Reference ID is null...!");
            }

            ConfigTrace.Trace(CLASSNAME, "strReferenceID = " + strReferenceID);

            // Copied so that the removeAll calls below never change the caller's list.
            newModelPIDList = new ArrayList<String>(modelIDs);

            int totalAttachedModelsNumberBeforeCheck = 0;

            StringList selects = new StringList(2);
            selects.add("id");
            selects.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].to.physicalid");
            selects.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].physicalid");

            StringList relationshipSelects = new StringList();
            relationshipSelects.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].to.physicalid");
            relationshipSelects.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].physicalid");

            DomainObject doReference = DomainObject.newInstance(context, strReferenceID);

            Map<String, StringList> attachedModels = doReference.getInfo(context, selects, relationshipSelects);

            StringList alreadyAttachedModels = null;

            if (attachedModels != null) {
                alreadyAttachedModels = (StringList) attachedModels.get("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].to.physicalid");
            }

            // A reference with no attached Model logs a first-attach event here. This happens
            // before the limit and immutability checks, so the event is logged even when nothing
            // is attached in the end.
            if ((alreadyAttachedModels == null) || (alreadyAttachedModels.isEmpty())) {
                alreadyAttachedModels = new StringList();

                ConfiguredEntitiesFactory.getConfiguredEntityLogEvent(context).logFirstAttachContext(context, referenceID);

            }

            // The intersection gives the requested Models that are already attached. For example,
            // attached {A,B,C} and request {A,D} give {A}, which is reported as ALREADY_ATTACHED.
            List<String> oldModels = new ArrayList<String>(alreadyAttachedModels);

            // Now we retain only the already attached Models out of those to
            // attach
            oldModels.retainAll(newModelPIDList);
            Iterator oldModelPIDIterator = oldModels.iterator();
            int oldModelsSize = oldModels.size();
            while (oldModelPIDIterator.hasNext()) {
                String modelPID = (String) oldModelPIDIterator.next();
                attachedModelTable.put(modelPID, IConfiguredEntity.AttachStatus.ALREADY_ATTACHED.toString());
                ConfigTrace.Trace(CLASSNAME,
                        " Model - " + modelPID + " Status - " + IConfiguredEntity.AttachStatus.ALREADY_ATTACHED.toString());
            }

            // others are the new models
            newModelPIDList.removeAll(oldModels);

            // Counts every model already on the reference plus the new ones. For example, with
            // attached {A,B,C} and request {A,D}, newModelPIDList is {D}, and the total is 3 + 1 = 4.
            totalAttachedModelsNumberBeforeCheck = alreadyAttachedModels.size() + newModelPIDList.size();

            // The limit comes from the expression services loaded with the configured XSD path.
            // The test is strictly greater, so with a limit of 4 a total of 4 passes and 5 throws.
            // Duplicate ids in the request are counted twice.
            int maximumModelCriteriaNumberAllowed = ConfigServicesToolbox.getExpressionServices(context,
                    ConfigExpressionXMLServices.getXSDPath(context)).getMaximumModelCriteriaNumberAllowed();
            
            if (totalAttachedModelsNumberBeforeCheck > maximumModelCriteriaNumberAllowed) {
                String errorMessage = "Error, trying to attach " + totalAttachedModelsNumberBeforeCheck + " when the limit is at "
                        + maximumModelCriteriaNumberAllowed;
                ConfigTrace.Trace(CLASSNAME, errorMessage);
                ConfigTrace.TraceOut(CLASSNAME);
                throw new Exception(errorMessage);
            }

            // The immutability check may record statuses in the table, and any Model it records is
            // removed from newModelPIDList on the next step, so it is never connected.
            ConfiguredEntityImmutabilityServices.checkCanAttachModelsRegardingImmutability(context, this, newModelPIDList, attachedModelTable);

            newModelPIDList.removeAll(attachedModelTable.keySet());

            // When every request was already attached or refused, the table is returned without
            // connecting anything.
            if (newModelPIDList.isEmpty()) {
                ConfigTrace.Trace(CLASSNAME, "There is no model that can be attached");
                ConfigTrace.TraceOut(CLASSNAME);
                return attachedModelTable;
            }

            Iterator newModelPIDIterator = newModelPIDList.iterator();
            while (newModelPIDIterator.hasNext()) {

                String modelPID = (String) newModelPIDIterator.next();

                try {
                    ConfigTrace.Trace(CLASSNAME, "Connecting " + strReferenceID + " to " + modelPID + " with " + RELATIONSHIP_CONFIGURATION_CONTEXT);

                    // Models are connected one at a time. A failure stops the loop and propagates,
                    // so the caller does not receive the table, even for Models connected before
                    // the failure.
                    DomainRelationship.connect(context, strReferenceID, RELATIONSHIP_CONFIGURATION_CONTEXT, modelPID, true);

                    attachedModelTable.put(modelPID, IConfiguredEntity.AttachStatus.ATTACHED.toString());
                    ConfigTrace.Trace(CLASSNAME, "Model - " + modelPID + " Status - " + IConfiguredEntity.AttachStatus.ATTACHED.toString());
                } catch (Exception e) {
                    ConfigTrace.Trace(CLASSNAME, "ERROR : While attaching model - " + modelPID + " on Reference - " + strReferenceID);
                    ConfigTrace.Trace(CLASSNAME, "ERROR :  - " + e.getMessage());
                    throw e;
                }
            }

        } catch (Exception ex) {
            ConfigTrace.Trace(CLASSNAME, "ERROR : " + ex.getMessage());
            ConfigTrace.Trace(CLASSNAME, ex);
            ConfigTrace.TraceOut(CLASSNAME);
            throw ex;
        }

        ConfigTrace.TraceOut(CLASSNAME);
        return attachedModelTable;
    }

    /**
     * Fills a table of model id to status: DETACHED, ALREADY_DETACHED, or ERROR with a message.
     * Only Models both requested and attached are disconnected, after immutability,
     * ConfigurationRevision and usage checks. Requested ids that were never attached end up
     * ALREADY_DETACHED.
     */
    private HashMap<String, String> detachModels(Context context, String strReferenceID, List<String> modelsToDetach) throws Exception {

        final String METHODNAME = "detachModels";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        HashMap<String, String> modelsDetachedTable = new HashMap<String, String>();
        String modelID = null;

        try {

            if ((strReferenceID == null) || (strReferenceID.isEmpty())) {
                ConfigTrace.TraceOut(CLASSNAME);
                throw new Exception("ERROR : Reference ID is null...!");
            }

            ConfigTrace.Trace(CLASSNAME, "strReferenceID : " + strReferenceID);

            // An empty request returns an empty table before any database query.
            List<String> newModelPIDList = new ArrayList<String>(modelsToDetach);

            if (newModelPIDList == null || newModelPIDList.size() <= 0) {
                ConfigTrace.Trace(CLASSNAME, "Input model list is null or empty...!");
                ConfigTrace.TraceOut(CLASSNAME);
                return modelsDetachedTable;
            }

            String physicalIDReference = null;

            String errMsgForAllModelDetach = null;
            int selectableSize = 3;
            StringList selectable = new StringList(selectableSize);
            selectable.add("id");
            selectable.add("physicalid");
            selectable.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].to.physicalid"); // used
                                                                                              // later
                                                                                              // for
                                                                                              // disconnecting
            selectable.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].physicalid");

            StringList relationshipselectable = new StringList();
            relationshipselectable.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].to.physicalid"); // used
                                                                                                           // later
                                                                                                           // for
                                                                                                           // disconnecting
            relationshipselectable.add("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].physicalid");

            StringList allModelIDs = null;
            StringList configurationRelationshipID = null;
            Map<String, String> attachmentMap = new HashMap<String, String>();

            DomainObject doReference = DomainObject.newInstance(context, strReferenceID);
            Map<String, StringList> attachedModels = doReference.getInfo(context, selectable, relationshipselectable);

            // The target ids and relationship ids come from the same relationships and are read in
            // the same order, so entry i of one belongs to entry i of the other.
            if (attachedModels != null) {
                physicalIDReference = (String) ((Map) attachedModels).get("physicalid");
                allModelIDs = (StringList) attachedModels.get("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].to.physicalid");
                configurationRelationshipID = (StringList) attachedModels.get("from[" + RELATIONSHIP_CONFIGURATION_CONTEXT + "].physicalid");
            }

            if (allModelIDs == null || allModelIDs.equals("null")) {
                allModelIDs = new StringList();
            }
            if (configurationRelationshipID == null || configurationRelationshipID.equals("null")) {
                configurationRelationshipID = new StringList();
            }

            // For example, targets [M1,M2] with relationships [R1,R2] give {M1: R1, M2: R2}, which
            // the disconnect step uses to find the relationship to remove.
            for (int i = 0; i < allModelIDs.size(); i++) {
                attachmentMap.put(allModelIDs.get(i), configurationRelationshipID.get(i));
            }

            // The intersection gives the requested Models that are actually attached; only these
            // can be disconnected.
            List<String> commonModelIDs = new ArrayList<String>(allModelIDs); // then
                                                                              // we
                                                                              // retain
                                                                              // only
                                                                              // the
                                                                              // common
                                                                              // models

            commonModelIDs.retainAll(newModelPIDList);
            // Models the immutability check records are removed from both lists next, so they are
            // neither disconnected nor later marked ALREADY_DETACHED.
            ConfiguredEntityImmutabilityServices.checkCanDetachModelsRegardingImmutability(context, this, commonModelIDs, modelsDetachedTable);

            boolean canProceed = true;

            commonModelIDs.removeAll(modelsDetachedTable.keySet());
            newModelPIDList.removeAll(modelsDetachedTable.keySet());

            // Detaching all the Models is refused when the reference has ConfigurationRevisions
            if ((commonModelIDs.size() > 0) && (commonModelIDs.size() == allModelIDs.size())) {
                // The guard applies only when every attached Model is still to be detached. For
                // example, attached {M1,M2} with request {M1,M2,M9} gives 2 == 2 and the guard
                // applies. If immutability had already refused M1, 1 != 2 and it is skipped.
                errMsgForAllModelDetach = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
                        "Expression.Error.DetachNotPossible.ConfigurationRevision",
                        "Model cannot be detached because the reference has ConfigurationRevisions");
                ConfigTrace.Trace(CLASSNAME, "Before removing all Models, check if the reference has any ConfigurationRevision");
                List<?> cfgRevs = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context)
                        .getConfigurationRevisionServices(context).getCfgRevsForReference(context, physicalIDReference);
                // Any ConfigurationRevision blocks the whole request. Each requested id without a
                // status gets ERROR with the localized message, although a never-attached id such
                // as M9 is overwritten with ALREADY_DETACHED by the final loop.
                if ((cfgRevs != null) && (cfgRevs.size() > 0)) {
                    ConfigTrace.Trace(CLASSNAME, "This reference has " + cfgRevs.size() + " ConfigurationRevision, Models cannot be detached");
                    canProceed = false;
                    int modelSize = newModelPIDList.size();
                    for (int i = 0; i < modelSize; i++) {
                        modelID = newModelPIDList.get(i);
                        if (modelsDetachedTable.get(modelID) == null) {
                            modelsDetachedTable.put(modelID, IConfiguredEntity.DetachStatus.ERROR.toString() + " : " + errMsgForAllModelDetach);
                        }
                    }
                } else {
                    ConfigTrace.Trace(CLASSNAME, "This reference does not have any ConfigurationRevision");
                }
            }

            if (canProceed) {
                String errMsgForDetach = "Model cannot be detached because it is used by an effectivity expression";
                // Here we know that it is safe to proceed
                Iterator newModelPIDIterator = commonModelIDs.iterator();
                while (newModelPIDIterator.hasNext()) {
                    modelID = (String) newModelPIDIterator.next();
                    ConfigTrace.Trace(CLASSNAME, "Going to detach model : " + modelID);

                    // Each Model was attached through one relationship, whose id is wrapped into a
                    // one-element String array for disconnect.
                    String relationshipID = attachmentMap.get(modelID);

                    List<String> relationshipIDCol = new StringList(relationshipID);

                    try {
                        // The try is per Model, so a failing check or disconnect, including an
                        // exception from checkIfDetachIsPossible, becomes an ERROR status and the
                        // loop goes on with the next Model.
                        if (checkIfDetachIsPossible(context, strReferenceID, modelID)) {
                            DomainRelationship.disconnect(context, Arrays.copyOf(relationshipIDCol.toArray(), relationshipIDCol.size(), String[].class));
                            modelsDetachedTable.put(modelID, IConfiguredEntity.DetachStatus.DETACHED.toString());
                            ConfigTrace.Trace(CLASSNAME, "Model - " + modelID + " Status - " + IConfiguredEntity.DetachStatus.DETACHED.toString());
                        } else {
                            ConfigTrace.Trace(CLASSNAME, "ERROR : Model - " + modelID + " is in use... and cannot be detached");
                            modelsDetachedTable
                                    .put(modelID, IConfiguredEntity.DetachStatus.ERROR.toString() + ":" + modelID + " " + errMsgForDetach);
                            ConfigTrace.Trace(CLASSNAME,
                                    "EffectivityFramework.detachModels - Model - " + modelID + " Status - "
                                            + IConfiguredEntity.DetachStatus.ERROR.toString());
                        }
                    } catch (Exception ex) {
                        ConfigTrace.Trace(CLASSNAME, "ERROR : While detaching model - " + modelID + " on Reference - " + strReferenceID);
                        modelsDetachedTable.put(modelID, IConfiguredEntity.DetachStatus.ERROR.toString() + ":" + ex.getMessage());
                        ConfigTrace.Trace(CLASSNAME, "Model - " + modelID + " Status - " + IConfiguredEntity.DetachStatus.ERROR.toString());
                    }
                }
            }

            // Whatever remains was requested but not attached, and it is marked ALREADY_DETACHED.
            // The put overwrites any ERROR set by the ConfigurationRevision guard for such ids.
            newModelPIDList.removeAll(commonModelIDs);

            Iterator newModelPIDIterator = newModelPIDList.iterator();
            while (newModelPIDIterator.hasNext()) {
                modelID = (String) newModelPIDIterator.next();
                modelsDetachedTable.put(modelID, IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString());
                ConfigTrace.Trace(CLASSNAME, "Model - " + modelID + " , Status - " + IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString());
            }
        } catch (Exception ex) {
            ConfigTrace.Trace(CLASSNAME, "ERROR : " + ex.getMessage());
            ConfigTrace.Trace(CLASSNAME, ex);
            ConfigTrace.TraceOut(CLASSNAME);

            throw ex;
        }

        ConfigTrace.TraceOut(CLASSNAME);
        return modelsDetachedTable;
    }

    /**
     * Returns false when the Model is in use, based on two checks. First, it is in use when an
     * Effectivity Usage link leads from the Model to this reference. Second, it is in use when a
     * Change Action named by an instance's impacting criteria has an expression attached to it.
     * The second check runs only if the first allowed the detach.
     */
    private boolean checkIfDetachIsPossible(Context context, String referenceId, String modelPid) throws Exception {

        final String METHODNAME = "checkIfDetachIsPossible";
        ConfigTrace.TraceIn(CLASSNAME, METHODNAME);

        ConfigTrace.Trace(CLASSNAME, "referenceId : " + referenceId);
        ConfigTrace.Trace(CLASSNAME, "ModelPID    : " + modelPid);

        boolean detachIsPossible = true;

        // ids without a dot are physical ids
        int useIds = 0;
        // Decides which selected list is compared with referenceId. With no dot, physical ids are
        // compared; otherwise object ids.
        if (referenceId.indexOf(".") == -1) {
            useIds = 1;
        }

        ConfigTrace.Trace(CLASSNAME, "New dependency persistence, navigating on Effectivity Usage links");

        String strRelECIDFilterKey = "to[Effectivity Usage].fromrel.from.id";
        String strRelECPIDFilterKey = "to[Effectivity Usage].fromrel.from.physicalid";

        StringList selectListEU = new StringList();
        selectListEU.add(strRelECIDFilterKey);
        selectListEU.add(strRelECPIDFilterKey);

        StringList selectListEUIP = new StringList();
        selectListEUIP.add(strRelECIDFilterKey);
        selectListEUIP.add(strRelECPIDFilterKey);

        // Both lists carry the same two keys, so each result map holds the using objects under
        // both the id key and the physical id key.
        MapList dependencyList = DomainObject.getInfo(context, new String[] { modelPid }, selectListEUIP, selectListEU);
        if ((dependencyList != null) && (!dependencyList.isEmpty())) {
            ConfigTrace.Trace(CLASSNAME, "ECUsageList is not empty");
            Iterator effectivityUsageItr = dependencyList.iterator();
            while (effectivityUsageItr.hasNext()) {

                // Once a using reference is found, the remaining results are not examined.
                if (!detachIsPossible) {
                    break;
                }

                Map effectivityUsageMap = (Map) effectivityUsageItr.next();
                StringList effectUsageUsingIDList = null;
                StringList effectUsageUsingPIDList = null;
                if (useIds == 1) {
                    effectUsageUsingPIDList = (StringList) effectivityUsageMap.get(strRelECPIDFilterKey);
                    ConfigTrace.Trace(CLASSNAME, "Found a query result (using physical id) : " + effectUsageUsingPIDList);
                    effectUsageUsingIDList = effectUsageUsingPIDList;
                } else {
                    effectUsageUsingIDList = (StringList) effectivityUsageMap.get(strRelECIDFilterKey);
                    ConfigTrace.Trace(CLASSNAME, "Found a query result (using id) : " + effectUsageUsingIDList);
                    effectUsageUsingPIDList = effectUsageUsingIDList;
                }
                if (effectUsageUsingIDList != null) {
                    int effectUsageUsingIDListSize = effectUsageUsingIDList.size();
                    for (int i = 0; i < effectUsageUsingIDListSize; i++) {
                        String effectUsageUsingID = effectUsageUsingIDList.get(i);
                        // Any single entry equal to referenceId is enough to refuse the detach.
                        if ((effectUsageUsingID != null) && (effectUsageUsingID.equals(referenceId))) {
                            ConfigTrace.Trace(CLASSNAME, "The input reference is linked to the input model via Effectivity Context relations");
                            ConfigTrace.Trace(CLASSNAME, "so it is not possible to detach that model");
                            detachIsPossible = false;
                            break;
                        }
                    }
                }
            }
        }

        // The Change Action check runs only when no Effectivity Usage link already refused the
        // detach.
        if (detachIsPossible) {

            ConfigTrace.Trace(CLASSNAME, "checking for the Change Actions impacting the instances of that reference");

            HashSet<String> impactingCriteriaSet = new HashSet<String>();

            List<String> listOfFilterableInstanceTypes = TypeServices.getListOfERFilterableInstanceTypesFromConfigurableReference(context, referenceType);

            ConfigTrace.Trace(CLASSNAME, "listOfFilterableInstanceTypes : " + listOfFilterableInstanceTypes);

            if (listOfFilterableInstanceTypes.size() > 0) {

                StringList selects = new StringList();

                for (String filterableInstanceType : listOfFilterableInstanceTypes) {
                    selects.add("from[" + filterableInstanceType + "].physicalid");
                    selects.add("from[" + filterableInstanceType + "].type");
                    selects.add("from[" + filterableInstanceType + "].attribute[Effectivity Ordered Impacting Criteria]");
                }

                String[] physicalid = new String[1];
                // The query is keyed by ReferencePhysicalID, unlike getListOfInstancesLeafPID,
                // which uses referenceID.
                physicalid[0] = ReferencePhysicalID;

                BusinessObjectWithSelectList instances = BusinessObject.getSelectBusinessObjectData(context, physicalid, selects);

                int instancesSize = instances.size();

                for (int i = 0; i < instancesSize; i++) {
                    BusinessObjectWithSelect instance = (BusinessObjectWithSelect) instances.getElement(i);
                    for (String filterableInstanceType : listOfFilterableInstanceTypes) {
                        StringList leafPIDList = instance.getSelectDataList("from[" + filterableInstanceType + "].physicalid");
                        StringList leafTypeList = instance.getSelectDataList("from[" + filterableInstanceType + "].type");
                        if ((leafPIDList == null) || (leafPIDList.isEmpty()) || (leafTypeList == null) || (leafTypeList.isEmpty())
                                || (leafPIDList.size() != leafTypeList.size())) {
                            continue;
                        }

                        StringList impactingCriteriaList = instance.getSelectDataList("from[" + filterableInstanceType
                                + "].attribute[Effectivity Ordered Impacting Criteria]");

                        ConfigTrace.Trace(CLASSNAME, "Reference (" + (i + 1) + ") : " + ReferencePhysicalID + ", filterable instance type : "
                                + filterableInstanceType);
                        ConfigTrace.Trace(CLASSNAME, "   children : " + leafPIDList);

                        // The attribute values are used only when there is one per child;
                        // otherwise that instance type contributes no criteria.
                        if ((impactingCriteriaList != null) && (!impactingCriteriaList.isEmpty())
                                && (impactingCriteriaList.size() == leafPIDList.size())) {

                            for (int j = 0; j < impactingCriteriaList.size(); j++) {
                                String leafPID = leafPIDList.get(j);

                                String impactingCriteriaForLeafPID = impactingCriteriaList.get(j);

                                if ((impactingCriteriaForLeafPID != null) && (!impactingCriteriaForLeafPID.isEmpty())) {

                                    ConfigTrace.Trace(CLASSNAME, "   instance : " + leafPID + "  impacting criteria : " + impactingCriteriaForLeafPID);

                                    // The delimited attribute value is split into criteria ids by
                                    // the effectivity library, and the set merges ids shared by
                                    // several children.
                                    List<String> impactingCriteriaListForThisLeaf = com.calnera.apps.effectivity.ConfiguredEntity
                                            .getListFromDelimitedString(context, impactingCriteriaForLeafPID);

                                    for (int k = 0; k < impactingCriteriaListForThisLeaf.size(); k++) {

                                        impactingCriteriaSet.add(impactingCriteriaListForThisLeaf.get(k));

                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                ConfigTrace.Trace(CLASSNAME, "no type to look for, no children instances");
            }

            // retrieve the Change Action if existing
            List<String> changeActionModelPIDList = new ArrayList<String>();
            // No impacting criteria means no Change Action lookup, so the list stays empty and
            // this check does not block the detach.
            if (impactingCriteriaSet.size() > 0) {

                // the Change Action services are reached by reflection
                Class<?> classIChangeActionServices = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
                
                Class<?> classChangeActionFactory = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
                
                // The factory method is static, so it is invoked with a null target.
                Object changeActionFactory = classChangeActionFactory.getDeclaredMethod("CreateChangeActionFactory").invoke(null);
                
                for (String criteriaId : impactingCriteriaSet) {

                     // The method is looked up on the interface and invoked on the factory object,
                     // once per criteria id. A non-null result is cast to IConfigOperand, and a
                     // result of another type would throw ClassCastException.
                     Object objectConfigOperand = classIChangeActionServices.getDeclaredMethod("retrieveChangeActionFromDatabase", Context.class, String.class).
                     invoke(changeActionFactory, context, criteriaId);
                         
                    if (objectConfigOperand != null) {
                        ConfigTrace.Trace(CLASSNAME, "Retrieved a Change Action for " + criteriaId);
                        IConfigOperand configOperandCA = (IConfigOperand) objectConfigOperand;
                        if (configOperandCA != null) {
                            IMasterExpression masterExpressionCA = configOperandCA.getExpression(context);
                            if (masterExpressionCA != null) {
                                List<String> modelPIDListFromCA = masterExpressionCA.getAttachedModels(context);
                                for (int i = 0; i < modelPIDListFromCA.size(); i++) {
                                    // The indexOf test keeps each Model physical id once, in
                                    // first-seen order.
                                    if (changeActionModelPIDList.indexOf(modelPIDListFromCA.get(i)) == -1) {
                                        changeActionModelPIDList.add(modelPIDListFromCA.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Model is refused if any retrieved Change Action expression lists it among its
            // attached Models.
            if (changeActionModelPIDList.contains(modelPid)) {
                ConfigTrace.Trace(CLASSNAME, "The input Model is used in one Change Action, cannot detach");
                detachIsPossible = false;
            }

        }

        ConfigTrace.TraceOut(CLASSNAME);
        return detachIsPossible;
    }
}
