/*
 * Wraps a PLM reference business object and manages its configuration context: which Models, Model
 * Versions or xRevision graph are attached, and which effectivity criteria are enabled. The
 * constructor reads the reference attributes once into fields. Later calls work on those cached
 * values (hasConfigContext, hasxRevConfigContext, unifiedCfgRefItf, unifiedEffKind) and update
 * them as they write to the database. Enabled criteria are kept as a bitmask in unifiedEffKind and
 * mirrored as a decimal string in the ConfiguredReference.V_RefEffectivityKind attribute. Attach
 * calls check license and access, refuse Model-like references, then write Configuration Context
 * paths or connect the xRevision context relationship.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.entity.services.immutability.ConfiguredEntityImmutabilityServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager.ConfigFlagEnum;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.util.StringList;

/**
 * Abstract: subclasses supply displayIdentifier, getConfigContext, isConfigurable and
 * internalAttachModels. The constructor calls displayIdentifier, so a subclass implementation runs
 * before that subclass's own field initializers have been applied, as Java orders construction.
 */
public abstract class ConfiguredEntity extends HolderBusExpression implements IConfiguredEntity {

   
    /**
     * Object id of the reference, taken from mBusinessObject.getObjectId() in readReference. It is
     * only shown as (id) in getDisplayIdentifier; the attach, select and MQL calls of this class
     * use ReferencePhysicalID instead.
     */
    protected String referenceID                     = null;

    /**
     * Raw select results read by readReference. They stay null when the entity is built through
     * the context-only constructor.
     */
    protected String effectivityKind                 = null;
    /**
     * Configuration context flag kept as a string. hasConfigurationContext compares it with "TRUE"
     * ignoring case. readReference forces it to "TRUE" when an xRevision context relationship
     * exists, the attach paths set "TRUE", and detachModelVersions sets "FALSE" once the detacher
     * reports every Model detached.
     */
    protected String hasConfigContext                = null;
    protected String externalID                      = null;
    protected String referenceName                   = null;
    protected String referenceRevision               = null;
    protected String referenceType                   = null;
    protected String referenceV_Usage                = null;
    protected String referenceXCAD                   = null;
    protected String referenceChangeHistory          = null;
    protected String referenceAuthControl            = null;

    protected boolean isConfigurable                 = true;
    /**
     * checkForModelElement sets at most one of these three flags, because its type tests form an
     * if/else-if chain; isModelElement is true when any of them is set.
     */
    protected boolean isConfigFeature                = false;
    protected boolean isModel                        = false;
    protected boolean isxRevisionMaster              = false;
    protected boolean hasOldConfigContext            = false;
    protected boolean hasPathConfigContext           = false;
    /**
     * True when the reference has an outgoing xRevision context relationship, as read in
     * readReference or set by internalAttachxRevision. The xRevision queries of this class skip
     * the database when it is false.
     */
    protected boolean hasxRevConfigContext           = false;
    // Unified effectivity
    protected String unifiedEffKindString            = null;
    /**
     * Value of the ConfiguredReference interface select. Both null and "FALSE" mean the interface
     * is absent; checkAndCreateInterface sets it to "TRUE" after adding the interface.
     */
    protected String unifiedCfgRefItf                = null;
    /**
     * Bitmask of enabled unified criteria: FEATURES 0x1, STATES 0x2, MANUFACTURING_PLANS 0x10,
     * UNITS 0x20, GLOBAL_DATE 0x40, CONTEXTUAL_DATE 0x80, MILESTONE 0x100, XREVISIONS 0x200. It
     * stays 0 when unifiedEffKindString is null or empty. The values 0 and 1 mean no criterion or
     * only the variant one, which the attach methods test for.
     */
    protected int unifiedEffKind                     = 0;

    /**
     * Interface name whose presence readReference selects into referenceXCAD.
     */
    public static final String XCADINTERFACE         = "XCADExtension";
    /**
     * Resource name passed to ConfigErrorMessageService when building the localized error texts of
     * this class.
     */
    public static final String EXPR_RESOURCE         = "ExpressionStringResource";

    protected StructureType StructType               = null;

    /**
     * Order matters: readReference fills the fields that displayIdentifier, the effectivity kind
     * parse and checkForModelElement all read, so it must run first.
     */
    public ConfiguredEntity(Context ctx, BusinessObject myBus) throws Exception {
        super(ctx, myBus);

        ConfigTrace.TraceIn("ConfigExpressionModeler","ConfiguredEntity");
        ConfigTrace.StackTrace("ConfigExpressionModeler", 15);

        readReference(ctx);

        displayIdentifier(ctx);

        // new effectivity kind 
        if (unifiedEffKindString != null && !unifiedEffKindString.isEmpty()) {
            // Integer.parseInt throws NumberFormatException on a non-numeric attribute, and that
            // exception escapes the constructor. Example: "35" gives unifiedEffKind 0x23, which is
            // FEATURES (1) + STATES (2) + UNITS (32).
            unifiedEffKind = Integer.parseInt(unifiedEffKindString);
        }

        // this method detects if we are manipulating a configuration feature, a model or an xRevision master
        checkForModelElement(ctx);

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Classifies the reference type with ConfigInfraDicoAccess.isKindOfType. The order of the
     * tests matters, because only the first matching kind sets its flag. With referenceType null,
     * as after the context-only constructor, no flag is set.
     */
    protected void checkForModelElement(Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "checkForModelElement");

        if (referenceType != null) {

            if (ConfigInfraDicoAccess.isKindOfType(ctx, referenceType, "Configuration Feature")) {
                isConfigFeature = true;
                ConfigTrace.Trace("ConfigExpressionModeler","this reference is a type of Configuration Feature");
            } else if (ConfigInfraDicoAccess.isKindOfType(ctx, referenceType, "Model")) {
                isModel = true;
                ConfigTrace.Trace("ConfigExpressionModeler","this reference is a type of Model");
            } else if (ConfigInfraDicoAccess.isKindOfType(ctx, referenceType, xRevisionStrings.masterType)) {
                isxRevisionMaster = true;
                ConfigTrace.Trace("ConfigExpressionModeler","this reference is a type of GenericPLMItem");
            }
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    public boolean isConfigurationFeature() { return(isConfigFeature);  }
    /**
     * True for a Configuration Feature, a Model or an xRevision master. Most attach, detach and
     * query methods below return early, or give a fixed answer, when this holds.
     */
    public boolean isModelElement()         { return(isConfigFeature
            												|| isModel
            												|| isxRevisionMaster); }
    public boolean isModel()                { return(isModel); }


    /**
     * Builds an entity without reading any business object. readReference and checkForModelElement
     * do not run, so the reference fields keep their defaults: null strings, isConfigurable true,
     * unifiedEffKind 0 and every model flag false.
     */
    public ConfiguredEntity(Context ctx) {

        super(ctx);

        ConfigTrace.TraceIn("ConfigExpressionModeler","ConfiguredEntity");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
  
  
    /**
     * Fills the reference fields. Name, revision, type, object id and physical id come from the
     * business object; the ten attribute, interface and relationship values come from one batched
     * select.
     */
    private void readReference(Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler","readReference");

        // The business object must be open before the getName, getRevision and select calls below.
        this.openBusIfNotAlreadyOpen(ctx);
        // Each guard fills a field only while it is still null, so a value set earlier is kept.
        if( referenceName == null ) referenceName = mBusinessObject.getName();
        if( ReferencePhysicalID == null) ReferencePhysicalID = getPhysicalId(ctx );
        if( referenceRevision == null) referenceRevision = mBusinessObject.getRevision();
        if( referenceType == null) referenceType = mBusinessObject.getTypeName();
        
        if( referenceID == null) referenceID = mBusinessObject.getObjectId();

        // The capacity of 11 is only an initial size hint; ten fields are added. Each key later
        // passed to getSelectData must match one of these strings exactly, or the read returns
        // nothing for it.
        StringList SL_Fields = new StringList(11);
        SL_Fields.add("attribute[PLMReference.V_EffectivityKind]");
        SL_Fields.add("attribute[PLMReference.V_hasConfigContext]");
        SL_Fields.add("attribute[PLMEntity.PLM_ExternalID]");
        SL_Fields.add("attribute[PLMEntity.V_usage]");
        SL_Fields.add("interface["+XCADINTERFACE+"]");
        SL_Fields.add("attribute[PLMCoreReference.V_ChangeHistory]");
        SL_Fields.add("attribute[PLMReference.V_AuthorityControl]");
        // unified effectivity
        SL_Fields.add("interface[ConfiguredReference]");
        SL_Fields.add("attribute[ConfiguredReference.V_RefEffectivityKind]");
        SL_Fields.add("from[" + xRevisionStrings.relxRevisionContext + "]");
        BusinessObjectWithSelect Data = mBusinessObject.select(ctx,SL_Fields);

        effectivityKind = Data.getSelectData("attribute[PLMReference.V_EffectivityKind]");
        hasConfigContext = Data.getSelectData("attribute[PLMReference.V_hasConfigContext]");
        externalID = Data.getSelectData("attribute[PLMEntity.PLM_ExternalID]");
        referenceV_Usage = Data.getSelectData("attribute[PLMEntity.V_usage]");
        referenceXCAD = Data.getSelectData("interface["+XCADINTERFACE+"]");
        referenceChangeHistory = Data.getSelectData("attribute[PLMCoreReference.V_ChangeHistory]"); 
        referenceAuthControl = Data.getSelectData("attribute[PLMReference.V_AuthorityControl]"); 
        // unified effectivity
        unifiedCfgRefItf = Data.getSelectData("interface[ConfiguredReference]");
        unifiedEffKindString = Data.getSelectData("attribute[ConfiguredReference.V_RefEffectivityKind]");
        // The value is compared below with "TRUE" ignoring case; any other value, including null,
        // leaves the xRevision flags false.
        String xRevRel = Data.getSelectData("from[" + xRevisionStrings.relxRevisionContext + "]");

        // an attached xRevision graph counts as a configuration context
        if (xRevRel != null && xRevRel.equalsIgnoreCase("TRUE")) {
        	hasConfigContext = "TRUE";
        	// hasConfigContext is overridden whatever the attribute said. A reference with only an
        	// xRevision graph therefore still counts as having a configuration context for the
        	// unified criteria methods.
        	hasxRevConfigContext = true;
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Builds a bracketed trace label. For message "x" it returns "[x reference :
     * (type)T,(name)N,(rev)R,(physid)P,(id)I]"; a null message drops the "x " part, and null
     * fields print as "null".
     */
    public String getDisplayIdentifier(String message) {

        String infos = "[";
        if( message != null ) infos+=(""+message+" ");
        infos+=(   "reference : "
                +"(type)"+referenceType+","
                +"(name)"+referenceName+","
                +"(rev)"+referenceRevision+","
                +"(physid)"+ReferencePhysicalID+","
                +"(id)"+referenceID
        );

        infos+=("]");
        return(infos);
    }
    
    /**
     * Return the cached type and name read at construction; both are null after the context-only
     * constructor.
     */
    public String getType()     { return(this.referenceType); }
    public String getName()     { return(this.referenceName); }

    /**
     * Called at the end of construction and again in attachModels, after the context flag has been
     * refreshed.
     */
    public abstract void displayIdentifier(Context ctx);

    /**
     * Must return the configuration context flag as a string. attachModels stores the result in
     * hasConfigContext, which hasConfigurationContext then compares with "TRUE".
     */
    protected abstract String getConfigContext(Context ctx) throws Exception;

    /**
     * Reports intent from the enabled criteria, not from what instances use. Any of the six
     * evolution criteria read through isCriteriaEnabled, or XREVISIONS read from the unified
     * bitmask, makes it true. Model elements always count as evolution.
     */
    @Override
    public boolean isConfiguredIntentAsEvolution(Context ctx, boolean isExcludingConfigurationFeatureCriteria) throws Exception
    {
    	ConfigTrace.TraceIn("ConfigExpressionModeler","isConfiguredIntentAsEvolution");

        if (isModelElement()) {

            ConfigTrace.Trace("ConfigExpressionModeler","Configuration Feature or Model, it's always evolution");

            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return true;
        }

        // Short-circuit OR: once one criterion is found enabled, the later ones are not queried.
        boolean isConfigured = isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.STATES)
        											|| isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MANUFACTURING_PLANS)
													|| isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.UNITS)
													|| isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.GLOBAL_DATE)
													|| isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.CONTEXTUAL_DATE)
													|| isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MILESTONE)
													|| isUnifiedCriteriaEnabled(ctx, ConfigurationConstants.Criteria.XREVISIONS);
        
        if (isConfigured) {
        	
        	// With the exclusion flag, an entity that also has FEATURES enabled is no longer
        	// reported as evolution. Example: STATES plus FEATURES gives true without the flag and
        	// false with it.
        	if (isExcludingConfigurationFeatureCriteria) {
        		
        		isConfigured = isConfigured && !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.FEATURES);
        	}
        }

    	ConfigTrace.TraceOut("ConfigExpressionModeler");
        return (isConfigured);
    }
    
    /**
     * Variant counterpart of isConfiguredIntentAsEvolution: only FEATURES counts, and model
     * elements are never variant.
     */
    public boolean isConfiguredIntentAsVariant(Context ctx, boolean isExcludingEvolutionCriteria) throws Exception
    {
    	ConfigTrace.TraceIn("ConfigExpressionModeler","isConfiguredIntentAsVariant");

        if (isModelElement()) {

            ConfigTrace.Trace("ConfigExpressionModeler","Configuration Feature or Model, it's never variant");

            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return false;
        }

        boolean isConfigured = isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.FEATURES);
        
        if (isConfigured) {
        	
        	if (isExcludingEvolutionCriteria) {
        		
        		// With the exclusion flag, every evolution criterion must be disabled, XREVISIONS
        		// included. Here XREVISIONS is read through isCriteriaEnabled, not through the
        		// unified bitmask check used by the evolution test.
        		isConfigured = isConfigured && !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.STATES)
        															&& !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MANUFACTURING_PLANS)
        															&& !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.UNITS)
        															&& !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.GLOBAL_DATE)
        															&& !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.CONTEXTUAL_DATE)
        															&& !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.MILESTONE)
        															&& !isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.XREVISIONS);
        	}
        }

    	ConfigTrace.TraceOut("ConfigExpressionModeler");
        return (isConfigured);
    }

    /**
     * Unlike the intent methods, this looks at the criteria actually used by the instances under
     * the reference, through isStructureConfigured with isEvolution true.
     */
    public boolean isConfiguredAsEvolution(Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler","isConfiguredAsEvolution");

        if( isModelElement() ) {
            ConfigTrace.Trace("ConfigExpressionModeler","Configuration Feature or Model, it's always evolution");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return(true);
        }

        boolean isEvolution = isStructureConfigured( ctx, true );

        ConfigTrace.Trace("ConfigExpressionModeler","is configured as evolution : " + isEvolution );
        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return(isEvolution);
    }

    /**
     * True when at least one instance uses a non-evolution criterion, found through
     * isStructureConfigured with isEvolution false; model elements give false.
     */
    public boolean isConfiguredAsVariant(Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler","isConfiguredAsVariant");

        if( isModelElement() ) {
            ConfigTrace.Trace("ConfigExpressionModeler","Configuration Feature or Model, it's never variant");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return(false);
        }

        boolean isExclusive = isStructureConfigured(ctx, false );

        ConfigTrace.Trace("ConfigExpressionModeler","is configured as variant : " + isExclusive );
        ConfigTrace.TraceOut("ConfigExpressionModeler");

        return(isExclusive);
    }

    // checks whether the instances below the reference use evolution (isEvolution) or variant criteria
    private boolean isStructureConfigured(Context ctx, boolean isEvolution) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler","isStructureConfigured");

        // Flow: leaf instance PIDs, then navigation connections, then a filterables list that
        // reports the criteria types used by each instance. With no instances the result is false
        // and no further query runs.
        boolean found = false;
        HashMap<String,String> hmapOfInstances = getListOfInstancesLeafPID(ctx);
        
        if (hmapOfInstances.size() > 0) {
        
        	List<INavBusConnection> connections = getListOfNavBus(ctx, hmapOfInstances);
        	IConfigNavListOfFilterables listOfFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx).createListOfFilterables(ctx,connections);
            Map<String,List<Criteria>> instances = listOfFilterables.getUsedCriteriaTypes(ctx);
            
            // A null map from getUsedCriteriaTypes counts as no criteria used.
            if (instances == null) {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                return(false);
            }
            
            boolean isEvolutionCriterionFound = false;
            boolean isVariantCriterionFound = false;

            // The scan stops once both kinds have been seen, since further instances cannot change
            // either flag.
            for (Iterator iterator = instances.keySet().iterator(); iterator.hasNext()	
                																&& !(isEvolutionCriterionFound && isVariantCriterionFound);) {

                String instanceUID = (String) iterator.next();
                List<Criteria> usedCriteria = instances.get(instanceUID);

                for (int indexCri=0; indexCri< usedCriteria.size(); indexCri++) {

                	// A criterion counts as variant whenever isEvolutionCriterion is false.
                	// Example: instances {A:[FEATURES], B:[STATES]} set both flags, so the result
                	// is true for either value of isEvolution.
                	if (usedCriteria.get(indexCri).isEvolutionCriterion()) {
                		isEvolutionCriterionFound = true;
                	} else {
                		isVariantCriterionFound = true;
                	}
                }
            }
            
            if (isEvolutionCriterionFound && isEvolution) {
            	found = true;
            }
            if(isVariantCriterionFound && !isEvolution ) {
                found = true;
            }
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(found);
    }

    /**
     * Tells whether any instance under the reference uses the given criterion. For a reference
     * with the ConfiguredReference interface, the used criteria come from the unified filterables
     * list when one is returned; otherwise they come from the standard list.
     */
    protected boolean isStructureConfiguredForCriteria(Context ctx, Criteria criteria) throws Exception	{

        ConfigTrace.TraceIn("ConfigExpressionModeler","isStructureConfiguredForCriteria");

        boolean criteriaFound   = false;
        HashMap<String,String> hmapOfInstances = getListOfInstancesLeafPID(ctx);

        // core qualifies criterias by instance
        if( hmapOfInstances.size()>0 )	{
        	
        	List<INavBusConnection> connections = getListOfNavBus(ctx, hmapOfInstances);
        	
        	IConfigFilterablesFactory factoryFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
        	IConfigNavUEListOfFilterables listOfUEFilterables = null;
        	
            boolean isUnified = ConfigUtil.isNNullAndEqualsIgnoreCase(this.unifiedCfgRefItf,"TRUE");
        	
        	IConfigNavListOfFilterables listOfFilterables  = factoryFilterables.createListOfFilterables(ctx, connections);
        	// getUEListOfFilterables may return null, and then the standard list is used below.
        	if (isUnified) {
        		
        		listOfUEFilterables = listOfFilterables.getUEListOfFilterables(ctx);
        	}

        	Map<String,List<Criteria>> instances = null;
        	if (listOfUEFilterables != null) {
        		
        		// unified configured entity, let's get enabled criteria from the unified schema
        		ConfigTrace.Trace("ConfigExpressionModeler","Unified configured entity, let's get enabled criteria from the unified schema");
	            
	            instances = listOfUEFilterables.getUsedCriteriaTypes(ctx);
        	} else {
	        	
	            // this method returns the criteria used by each instance
	            instances = listOfFilterables.getUsedCriteriaTypes(ctx);
        	}

            if (instances != null) {

	            // Stops after the first instance that uses the criterion, although the inner loop
	            // still finishes that instance's list. Enum constants are compared by identity.
	            for (Iterator iterator = instances.keySet().iterator(); iterator.hasNext()	
	                                                                && !criteriaFound;) {
	
	                String instanceUID = (String) iterator.next();
	                List<Criteria> usedCriteria = instances.get(instanceUID);
	
	                for (int indexCri=0; indexCri< usedCriteria.size(); indexCri++) {
	
	                	if( usedCriteria.get(indexCri) == criteria ) {
	
	                        ConfigTrace.Trace("ConfigExpressionModeler","the instance " + instanceUID + " is using the criteria " + criteria);
	                        criteriaFound=true;
	                    }
	                }
	            }
            }
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(criteriaFound);
    }
    
    /**
     * Turns a map of connection physical id to connection id into navigation connections with one
     * batched provider call. The result follows the order of the provider's returned map values,
     * not the order of the input.
     */
    private List<INavBusConnection> getListOfNavBus(Context ctx, Map<String, String> listOfInstance) throws Exception {
    	
    	ConfigTrace.TraceIn("ConfigExpressionModeler","getListOfNavBus");
    	
    	INavBusProvider navProvider = NavigationServicesProvider.getNavBusProvider();
    	
    	List<INavBusConnection> finalList = new ArrayList<INavBusConnection>();
    	List<Oxid> requestList = new ArrayList<Oxid>();
    	
        for (Entry<String, String> element : listOfInstance.entrySet()) {
        	
			String connPid = element.getKey();
			String connId = element.getValue();
			requestList.add((new Oxid(connPid, connId, BaseKind.connection)));
		} 

        finalList.addAll(navProvider.createNavBusConnections(ctx, requestList).values());

    	ConfigTrace.TraceOut("ConfigExpressionModeler");
    	return finalList;
    }
    
    /**
     * Collects the product configurations of every Model attached to the reference. The license
     * check runs first; its exception is rethrown after TraceOut so the trace stays paired.
     */
    public List<IProductConfiguration> getListOfProductConfigurations(Context ctx) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler","getListOfProductConfigurations");

        try {
			ConfigLicenseService.checkCfgLicenseGranted( ctx, CommandName.GET_LIST_OF_PRODUCT_CONFIGURATIONS);
		} catch (Exception afterExc) {

	        ConfigTrace.TraceOut("ConfigExpressionModeler");
		    throw afterExc;
		}

        List<IProductConfiguration> finalList = new ArrayList<IProductConfiguration>();
        // | Get first Model list that has the reference configured

        boolean noPCSFlag = !ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ConfigurationFilterNoPCS).isParameterEnabled(ctx);
        // noPCSFlag is true when the CFG_ConfigurationFilterNoPCS parameter is not enabled. In
        // that mode the PIDs are only collected here and loaded in one batch after the loop;
        // otherwise each one is wrapped in a VPMCfgProductConfigurationImpl as it is found. The
        // set also merges PIDs shared by several Models.
        Set<String> soPCSList = new HashSet<String>();
        
        List<String> soModelList = getAttachedModels(ctx);

        ConfigConfigurationsServices cfgConfigurationsService = new ConfigConfigurationsServices();

        // | Get second Product Configurations list that exist on this Model list
        for( String modelPID : soModelList )
        {
            // getProductConfIdFromModelId runs once per attached Model; its result size is traced
            // at once, so the set it returns must not be null.
            Set<String> cfgProdPIDsSet = cfgConfigurationsService.getProductConfIdFromModelId(ctx,modelPID);
            
            ConfigTrace.Trace("ConfigExpressionModeler","Number of Product Configurations gotten on model " + modelPID + " : " + cfgProdPIDsSet.size());

            // | Add every product configuration to the final list
            if (noPCSFlag) {
                soPCSList.addAll(cfgProdPIDsSet);
            } else {
            	
                for (String confProdPID : cfgProdPIDsSet) {
                	
                	IProductConfiguration cpiPC = new VPMCfgProductConfigurationImpl(ctx, confProdPID);
                	finalList.add(cpiPC);
                }
            }
        }

        if (noPCSFlag) {
            
            // The double cast through Collection<?> is unchecked. The loop relies on every loaded
            // configuration filter also implementing IProductConfiguration.
            for (IConfigurationFilter iConfigurationFilter : (Collection<IConfigurationFilter>) (Collection<?>) StaticMappingServicesFactory.getConfigurationFilterServices().loadConfigurationFilters(ctx, soPCSList).values()) {
                finalList.add((IProductConfiguration) iConfigurationFilter);
            }
        }

        ConfigTrace.Trace("ConfigExpressionModeler","Number of Product Configurations : " + finalList.size());
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return finalList;
    }

    @Override
    public abstract boolean isConfigurable() throws Exception;

    /**
     * Subclass hook that performs the attach. It receives the working list with rejected PIDs
     * already removed, plus the status map that holds their errors; its return value is what
     * attachModels returns.
     */
    protected abstract HashMap<String, String> internalAttachModels(Context ctx, List<String> SLChargeModelsPID, HashMap<String,String> modelAlreadyAttachedAndRemoved) throws Exception;

    /**
     * Attaches Models and returns a status per Model PID. The steps run in this order:
     * model-element exit, license and access checks, empty-input exit, xRevision refusal, revision
     * rule, type and state validation of each input, then lock and delegate to
     * internalAttachModels.
     */
    public HashMap<String, String> attachModels(Context ctx, List<String> SLChargeModelsPID) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "attachModels");

        // working copy of the input list, the models that cannot be attached are removed from it
        List<String> SLChargeModelsPID_copy = new ArrayList<String>(SLChargeModelsPID);

        // if the current object is a configuration feature or a model, we simply don't attach
        if( isModelElement() ) {
            // A model element gives null rather than a status map, so callers must handle both
            // null and an empty map.
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, Models are not attached anymore the usual way");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            // no error is thrown in this case
            return(null);
        }

        try
        {
        			// Both checks run before any input is inspected; a failure is rethrown after
        			// TraceOut.
        			ConfigLicenseService.checkCfgLicenseGranted(ctx,CommandName.ATTACH_MODELS);
			ConfigPandOService.checkCfgOperationAccessGranted(ctx, CommandName.ATTACH_MODELS);
        }
        catch( Exception afterExc )
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw afterExc;
        }

        //Checking that the type of passed object is Model
        String msgTypeNotAModel = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Criteria.Error.TypeNotAModel", "is not a type of Model");

        // Status map keyed by Model PID. Rejected inputs get values that start with
        // AttachStatus.ERROR, and internalAttachModels adds to it.
        HashMap<String,String> hmapPIDChargeModelStatus = new HashMap<String,String>();

        // An empty input returns an empty map without locking or touching the reference.
        if( SLChargeModelsPID_copy.size() == 0 )
        {
            // No models to attach
            ConfigTrace.Trace("ConfigExpressionModeler","Nothing to attach");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return(hmapPIDChargeModelStatus);
        }

        // A reference with an xRevision graph cannot also take a Model context. This throws rather
        // than returning an error status.
        if (hasxRevConfigContext) {
        	
            ConfigTrace.Trace("ConfigExpressionModeler","The reference already has an xRevision graph, impossible to attach a Model Version");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The reference already has an xRevision graph, impossible to attach a Model Version");
        }
        // with the new schema, a reference configured in variant at most can be attached even when revised
        if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, this.referenceType)
        		&& (unifiedEffKind == 1 || unifiedEffKind == 0)) {
            
            ConfigTrace.Trace("ConfigExpressionModeler","new schema activated and reference configured in variant at most");
        } else {

	        // The revision rule applies only when the new schema is off for this type or evolution
	        // criteria are enabled, meaning unifiedEffKind is not 0 or 1 (for example 2 for
	        // STATES). In that case, unless CFG_AttachContextOnRevisionActivation is enabled, a
	        // reference with more than one entry in its version graph is refused.
	        boolean CFG_AttachContextOnLastRevisWhenHavingRevis = new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_AttachContextOnRevisionActivation).isParameterEnabled(ctx);
	        ConfigTrace.Trace("ConfigExpressionModeler","Allow attach context on revised reference activated: " + CFG_AttachContextOnLastRevisWhenHavingRevis);
	        if (!CFG_AttachContextOnLastRevisWhenHavingRevis) {
	            if(!isUniqueInDB(ctx)) {
	            	
	            	// The message template takes the localized Model type name through the
	            	// modelType placeholder.
	            	String typeModel = ConfigErrorMessageService.getNLSErrorMessage(ctx, 
	            			 ConfiguredEntity.EXPR_RESOURCE, "General.Model", "Model");
	                
	                Map<String, String> replaceMap = new HashMap<String, String>();
	                replaceMap.put("modelType", typeModel);
	
	                String msgAttachContextDeniedSinceReferenceIsRevised = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx,
	                		ConfiguredEntity.EXPR_RESOURCE, "Expression.Error.AttachContextDeniedSinceReferenceIsRevised",
	                        "Attaching Configuration Context is not supported on Revised Object. Attaching "
	                        + typeModel + " has failed", null, replaceMap);
	
	                ConfigTrace.Trace("ConfigExpressionModeler","msgAttachContextDeniedSinceReferenceIsRevised: "
	                                                            +  msgAttachContextDeniedSinceReferenceIsRevised);
	                ConfigTrace.TraceOut("ConfigExpressionModeler");
	                throw new Exception(msgAttachContextDeniedSinceReferenceIsRevised);
	            }
	        }
        }
        
        // Fields read for every input in one getInfo call: type.kindof[Model] drives the type test
        // and current drives the lifecycle test.
        StringList slFields = new StringList();
        slFields.add("name");
        slFields.add("physicalid");
        slFields.add("type.kindof[Model]");
        slFields.add("current");
        
        String strModelName = null;
        String strModelPID = null;
        String strIsModel = null;
        String strState = null;
        
        // Results come back keyed by the physicalid read from the database, and removal from the
        // working copy uses that value, so the inputs are expected to be physical ids.
        for(Iterator iterator = DomainObject.getInfo(ctx, SLChargeModelsPID_copy.toArray(new String[SLChargeModelsPID_copy.size()]), slFields).iterator(); iterator.hasNext();) {
        	
            Map htInfos = (Map) iterator.next();
            strModelName = (String) htInfos.get("name");
            strModelPID = (String) htInfos.get("physicalid");
            strIsModel = (String) htInfos.get("type.kindof[Model]");
            strState = (String) htInfos.get("current");
            // A non-Model input gets an ERROR status and is dropped from the working copy, so
            // internalAttachModels never sees it.
            if( strIsModel.equalsIgnoreCase("false") ) {

                ConfigTrace.Trace("ConfigExpressionModeler","model " + strModelName + " (" + strModelPID + ") is not a type of Model");
                hmapPIDChargeModelStatus.put(strModelPID,AttachStatus.ERROR.toString() + ":" + "Model " + strModelName + "(" + strModelPID + ")" + msgTypeNotAModel);
                boolean modelPIDRemoved = SLChargeModelsPID_copy.remove(strModelPID);
                ConfigTrace.Trace("ConfigExpressionModeler","Removed object with " + strModelPID + " from the input list of models to attach : " + modelPIDRemoved);
            }
            
            // An Inactive input is rejected the same way. If it is also not a Model, this second
            // put replaces the first message for that PID.
            if ("Inactive".equals(strState)) {

            	String Message = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx,
                        ConfiguredEntity.EXPR_RESOURCE, "Expression.Error.AttachNotPossible.ObsoleteModel",
                        "The Model " + strModelName + " cannot be attached because it is obsolete",
                        strModelPID, null);
                ConfigTrace.Trace( "ConfigExpressionModeler",  Message);
                hmapPIDChargeModelStatus.put(strModelPID, AttachStatus.ERROR.toString() + ": " + Message);
                boolean modelPIDRemoved = SLChargeModelsPID_copy.remove(strModelPID);
                ConfigTrace.Trace("ConfigExpressionModeler","Removed object with " + strModelPID + " from the input list of models to attach : " + modelPIDRemoved);
            }
        }
    
        HashMap<String,String> modelAlreadyAttachedAndRemoved = null;

        try
        {
            // When every input was rejected, the status map is returned as it is; the reference is
            // neither locked nor re-read.
            if( SLChargeModelsPID_copy.size() == 0 )
            {
                modelAlreadyAttachedAndRemoved = hmapPIDChargeModelStatus;
            }
            else
            {
                // The reference is locked, and its context flag is re-read through
                // getConfigContext, before the subclass attaches. The attach therefore works on
                // the current database value, not on the one read at construction.
                ConfigTrace.Trace("ConfigExpressionModeler","Putting a lock on the reference");
                // lock on the charge instance for update due to the attribute effectivity kind that could be written
                this.mBusinessObject.lockForUpdate(ctx);
                // update the configuration context value
                this.hasConfigContext = this.getConfigContext(ctx);
                this.displayIdentifier(ctx);

                // collects the status of attach for each model
                modelAlreadyAttachedAndRemoved = internalAttachModels(ctx,SLChargeModelsPID_copy,hmapPIDChargeModelStatus);
            }
        }
        catch( Exception afterExc )
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw afterExc;
        }

        // Return of status infos for each model
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(modelAlreadyAttachedAndRemoved);
    }

    /**
	 * Getter method of the structure type
	 */
	public StructureType getStructureType() {
		return this.StructType;
	}

	/**
	 * Compares hasConfigContext with "TRUE" ignoring case. equalsIgnoreCase is called on the field
	 * itself, so the field must hold a value.
	 */
	public boolean hasConfigurationContext() throws Exception{
		return this.hasConfigContext.equalsIgnoreCase("TRUE");
	}


	/**
	 * True when the version graph of the reference has at most one entry, so an empty graph also
	 * counts as unique. Exceptions are handed to traceSession.throwException, and
	 * try-with-resources closes the trace session on every exit.
	 */
	public boolean isUniqueInDB(Context ctx) throws Exception{	

		try (ConfigTrace traceSession = ConfigTrace.getInstance("ConfigExpressionModeler")) {

			boolean isUniqueBranch = false;

			try {

				// the versioning services give the revision graph of the reference
				List<?> myBranch = VersioningFactory.getVersioningServices().getGraph(ctx, this.ReferencePhysicalID);
				traceSession.trace("myBranch.size(): " + myBranch.size() + " for reference: " + this.ReferencePhysicalID);
				// Example: a graph of size 2, which is a revised reference, gives false.
				isUniqueBranch = (myBranch.size() <= 1);
			} catch (Exception e) {

				traceSession.throwException(e);
			}

			return traceSession.traceBoolAndReturn(isUniqueBranch);
		}
	}

    /**
     * Makes sure the ConfiguredReference interface is on the reference before paths or effectivity
     * kinds are written. A missing interface is added through MQL only when the environment
     * declares it; otherwise this throws.
     */
    protected void checkAndCreateInterface(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler","checkAndCreateInterface");
        
        if (this.unifiedCfgRefItf == null || this.unifiedCfgRefItf.equals("FALSE")) {
            
            if (ConfiguredReferenceServices.isCfgRefInterfaceDeclared(ctx)) {
                
                // we have the interface, let's create it on the object
                String[] commandArgs = {this.ReferencePhysicalID, "ConfiguredReference"};
                String command = "modify bus $1 add interface $2";
                
                // The $1 and $2 placeholders are filled from commandArgs, so the PID and the
                // interface name are passed as arguments and are not spliced into the command
                // text.
                MqlUtil.mqlCommand(ctx, command, commandArgs);
                // The cached flag is updated right away, so the unified checks on this object see
                // the interface without a re-read. The kind is then written as 0, whatever the
                // in-memory value was before.
                this.unifiedCfgRefItf = "TRUE";
                // reset the effectivity kind, no criterion is enabled yet
                this.setUnifiedEffectivityKind(ctx, 0);
                // log the first attach of a configuration context
                ConfiguredEntitiesFactory.getConfiguredEntityLogEvent(ctx).logFirstAttachContext(ctx, this.ReferencePhysicalID);
            } else {
                // this environment has not CfgRef enabled
                ConfigTrace.Trace("ConfigExpressionModeler","The interface ConfiguredReference does not exist on the environment");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception("The interface ConfiguredReference does not exist on the environment");
            }
        } else {
            // this reference already has the interface
            ConfigTrace.Trace("ConfigExpressionModeler","The current reference already has the ConfiguredReference interface");
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    // This method allows user to enable unified criteria on the reference
    protected HashMap<Criteria, String> unifiedEnableCriterias(Context ctx, List<Criteria> criteriaList) throws Exception {
        
        // Returns a status per requested criterion. Enabling needs the ConfiguredReference
        // interface and a configuration context. Each of the three guard checks below throws on
        // the first forbidden criterion, and in that case nothing at all is written.
        ConfigTrace.TraceIn("ConfigExpressionModeler","unifiedEnableCriterias");
        
        HashMap<Criteria, String> criteriaHasBeenEnabled = new HashMap<Criteria, String>();

        // A null list throws. An empty list passes every check and returns an empty map.
        if( criteriaList == null ) {
            // impossible
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Input criteriaList is not defined" );
        }
        
        if (this.unifiedCfgRefItf != null && !this.unifiedCfgRefItf.equals("FALSE") && this.hasConfigurationContext()) {
            // we have the interface on the object, this is fine, we can activate the criteria but we should
            // check now if we can, check if we don't have multiple revisions, model version is attached or xRevision is attached
            
            // Check 1 : see if multiple revisions, activating something that is not the variant is forbidden
            if(!this.isUniqueInDB(ctx)) {
                
                // On a revised reference only FEATURES may be enabled; any other criterion in the
                // list aborts the whole call with an exception.
                for (Criteria critToActivate : criteriaList) {
                    
                    switch(critToActivate) {
                        case FEATURES: {
                            
                            // allowed
                            ConfigTrace.Trace("ConfigExpressionModeler","activating variant, it's allowed");
                        }
                        break;
                        default: {
                            ConfigTrace.TraceOut("ConfigExpressionModeler");
                            throw new Exception("There are multiple revisions of the reference, it is forbidden to activate evolution criteria");
                        }
                    }
                }
            }
            
            // check 2 : model version is attached
            List<String> listOfModelVersionsAttached = this.getAttachedModelVersionsInternal(ctx);
            
            // With a Model Version attached, again only FEATURES is accepted.
            if (listOfModelVersionsAttached != null && listOfModelVersionsAttached.size() > 0) {
                
                // a model version is attached
                for (Criteria critToActivate : criteriaList) {
                    
                    switch(critToActivate) {
                        case FEATURES: {
                            
                            // allowed
                            ConfigTrace.Trace("ConfigExpressionModeler","activating variant, it's allowed");
                        }
                        break;
                        default: {
                            ConfigTrace.TraceOut("ConfigExpressionModeler");
                            throw new Exception("A Model Version is attached to the reference, it is forbidden to activate evolution criteria");
                        }
                    }
                }
            }
            
            // check 3 : xRevision graph is attached
            String attachedxRev = this.getAttachedxRevisionInternal(ctx);
            
            // With an xRevision graph attached, XREVISIONS is accepted and FEATURES only if the
            // graph master has a non-empty scope; any other criterion aborts the call.
            if (attachedxRev != null && !attachedxRev.isEmpty()) {
                
                // an xRevision is attached
                for (Criteria critToActivate : criteriaList) {
                    
                    switch(critToActivate) {
                        case FEATURES: {
                            
                            // variant is allowed only if a scope is defined on the graph, let's check it
                            Map<String, String> scope = this.getScope(ctx);
                            if (scope != null && scope.size() > 0) {
                                // allowed
                                ConfigTrace.Trace("ConfigExpressionModeler","activating variant, it's allowed");
                            } else {
                                
                                // not allowed
                                ConfigTrace.TraceOut("ConfigExpressionModeler");
                                throw new Exception("No scope is defined on the xRevision graph, it is forbidden to activate variant criteria");
                            }
                        }
                        break;
                        case XREVISIONS: {
                            
                            // allowed, we are activating xRevision
                            ConfigTrace.Trace("ConfigExpressionModeler","activating xRevision, it's allowed");
                        }
                        break;
                        default: {
                            
                           // not allowed
                           ConfigTrace.TraceOut("ConfigExpressionModeler");
                           throw new Exception("An xRevision graph is defined on the reference, it is forbidden to activate this " + critToActivate + " criteria");
                        }
                    }
                }
            }
            
            ConfigTrace.Trace("ConfigExpressionModeler", "list of criteria to enable : " +criteriaList);
            
            //all the checks are passed, we can activate the criteria
            for (Criteria critToActivate : criteriaList) {
                
                // Each criterion is applied and written on its own, so a later failure does not
                // undo earlier ones. Example: kind 1 with [STATES, UNITS] writes 3, then 35. If
                // the UNITS step failed, the kind would go back to 3 and UNITS would get an ERROR
                // status.
                int previousEffKind = unifiedEffKind;
                switch(critToActivate) {
                    case FEATURES: {
                        unifiedEffKind = (unifiedEffKind | 0x1);
                    }   break;
                    case XREVISIONS: {
                        unifiedEffKind = (unifiedEffKind | 0x200);
                    }   break;
                    case STATES: {
                        unifiedEffKind = (unifiedEffKind | 0x2);
                    }   break;
                    case MANUFACTURING_PLANS: {
                        unifiedEffKind = (unifiedEffKind | 0x10);
                    }   break;
                    case UNITS: {
                        unifiedEffKind = (unifiedEffKind | 0x20);
                    }   break;
                    case GLOBAL_DATE: {
                        unifiedEffKind = (unifiedEffKind | 0x40);
                    }   break;
                    case CONTEXTUAL_DATE: {
                        unifiedEffKind = (unifiedEffKind | 0x80);
                    }   break;
                    case MILESTONE: {
                        unifiedEffKind = (unifiedEffKind | 0x100);
                    }   break;
                    // Any Criteria value other than the eight handled ones throws here. The loop
                    // stops, and the criteria written before it stay written.
                    default: {
                        
                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                        throw new Exception("Unexpected input criteria " + critToActivate );
                    }
                }
                
                try {
                    
                    // Evolution criteria must pass the immutability check before the new kind is
                    // written. A failure is caught below in the same way as a write failure.
                    if( critToActivate.isEvolutionCriterion() ) {
                        
                        // check immutability before enabling an evolution criterion
                        ConfiguredEntityImmutabilityServices.checkCanEnableEvolCriterionRegardingImmutability(ctx, this,critToActivate);
                    }
                    
                    // all checks are done, we can now write the new effectivity kind
                    this.setUnifiedEffectivityKind(ctx, unifiedEffKind);
                    
                    criteriaHasBeenEnabled.put(critToActivate, CriteriaStatus.TRUE.toString());
                } catch (Exception exc) {
                    
                    // Restores the in-memory bitmask, so the next criterion is ORed onto the value
                    // held before this one. The status carries the exception text.
                    unifiedEffKind = previousEffKind;
                    criteriaHasBeenEnabled.put(critToActivate, CriteriaStatus.ERROR.toString() + ":" + exc);
                }
            }
            
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return criteriaHasBeenEnabled;
        } else {
            // the object does not have the interface or no configuration context, we cannot enable the criterion
            ConfigTrace.Trace("ConfigExpressionModeler","Enabled criteria cannot be defined because there is no model attached");
            
            // Without the interface or a configuration context, every requested criterion gets a
            // plain ERROR status and nothing is written.
            for (Criteria criterion : criteriaList) {
                
                criteriaHasBeenEnabled.put(criterion, CriteriaStatus.ERROR.toString());
            }
            
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return criteriaHasBeenEnabled;
        }
    }
    
    // disable a criteria on the Unified schema
    protected boolean unifiedDisableCriteria(Context ctx, Criteria criteria) throws Exception {
        
        // Disables one criterion. Returns true when the new kind was written and the later checks
        // passed. Returns false when the write failed or the reference has no interface or
        // configuration context. A criterion still used by an instance, or the last enabled one,
        // raises a CfgException instead.
        ConfigTrace.TraceIn("ConfigExpressionModeler","unifiedDisableCriteria");
        
        boolean success = false;
        
        if( criteria == null ) {
            // impossible
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Input criteria is not defined" );
        }

        if (this.unifiedCfgRefItf != null && !this.unifiedCfgRefItf.equals("FALSE") && this.hasConfigurationContext()) {
            // we have the interface on the object and a configuration context is attached (CC attached or graph attached)
            // 
            // check 1 : is the criterion being used ?
            ConfigTrace.Trace("ConfigExpressionModeler", "check that the criteria " + criteria + " is not used yet");
            // The usage check on the instances runs before any bit is cleared, so a refused
            // request leaves both the bitmask and the attribute unchanged.
            boolean isUsing = isStructureConfiguredForCriteria(ctx, criteria);
            if( isUsing  ) {
                
                /* formatting the error message to be compatible with OOTB applet */
                String msgCriteriaNLSKey = criteria.getCorrespondingNLSKey();
                // The localized type name goes into the message text. The unlocalized name from
                // getCleanNonNLSName(true) is stored in the exception's NLS parameters, so the
                // message can be rebuilt from those parameters.
                String msgEffType = criteria.getCleanNonNLSName(true); // human readable Eff type
                String replacement = ConfigErrorMessageService.getNLSErrorMessage(ctx, ConfiguredEntity.EXPR_RESOURCE, msgCriteriaNLSKey, msgEffType);

                Map<String, String> replaceMap = new HashMap<String, String>();
                replaceMap.put("critType", replacement);

                String message = "Failed to disable criteria on objects as one/more instances have "
                        + replacement + " effectivity defined";

                String onlyMessage =  ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx,
                        ConfiguredEntity.EXPR_RESOURCE, "Expression.Error.CriteriaNotDisabled", message,
                        this.ReferencePhysicalID, replaceMap);

                ConfigTrace.TraceOut("ConfigExpressionModeler");
                CfgException myBusinessException = new CfgException(EnumCfgException.ErrorCriteriaUsedInEff, onlyMessage);
                // we register all the needed params for building a NLS string
                myBusinessException.getAdditionalParamsForNLS().put("critType", msgEffType);
                myBusinessException.getAdditionalParamsForNLS().put("message", "Failed to disable criteria on objects as one/more instances have "
                        + msgEffType + " effectivity defined");
                throw myBusinessException;
            }
            
            // removing from effectivity kind the appropriate bit
            int previousEffKind = unifiedEffKind;
            // Both the int and its string copy are saved, because setUnifiedEffectivityKind
            // updates the string before writing the attribute, and a failed write must restore
            // both.
            String previousEffKindString = unifiedEffKindString;
            // Clearing uses AND with the complement of the bit. Example: kind 3 (FEATURES and
            // STATES) with STATES disabled becomes 3 & ~2 = 1.
            switch(criteria) {
                case FEATURES: {
                    unifiedEffKind = (unifiedEffKind & ~0x1);
                }   break;
                case XREVISIONS: {
                    unifiedEffKind = (unifiedEffKind & ~0x200);
                }   break;
                case STATES: {
                    unifiedEffKind = (unifiedEffKind & ~0x2);
                }   break;
                case MANUFACTURING_PLANS: {
                    unifiedEffKind = (unifiedEffKind & ~0x10);
                }   break;
                case UNITS: {
                    unifiedEffKind = (unifiedEffKind & ~0x20);
                }   break;
                case GLOBAL_DATE: {
                    unifiedEffKind = (unifiedEffKind & ~0x40);
                }   break;
                case CONTEXTUAL_DATE: {
                    unifiedEffKind = (unifiedEffKind & ~0x80);
                }   break;
                case MILESTONE: {
                    unifiedEffKind = (unifiedEffKind & ~0x100);
                }   break;
                default: {
                    
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new Exception("Unexpected input criteria " + criteria );
                }
            }
            
            // check 2 : first, I want to later check that I have at least one remaining criteria so I'm making the subtraction
            
            try {
                
                // write the new effectivity kind
                this.setUnifiedEffectivityKind(ctx, unifiedEffKind);
                success = true;
            } catch (Exception excThrown) {
                
                // wanted action failed
                unifiedEffKind = previousEffKind;
                unifiedEffKindString = previousEffKindString;
                success = false;
            }
            
            // check 3 : if my structure uses a model, I want to keep at least one criterion enabled
            if (success) {
                
                // the settings is OK, one criterion disabled is OK, but let's check if we still have at least one enabled
                // if I have a CC attached and I disable the last criterion, it will fail, as it should
                if (!this.isAnyUnifiedCriteriaEnabled(ctx)) {
                    
                    // This check runs after the write, so isAnyUnifiedCriteriaEnabled sees the
                    // string just set. Example: disabling FEATURES from kind 1 leaves "0" and ends
                    // here with ErrorLastCriteriaCannotBeDisabled.
                    String BusinessExceptionErrorMessage = ConfigErrorMessageService.getNLSErrorMessage(ctx, ConfiguredEntity.EXPR_RESOURCE, "Expression.Error.LastCriteriaCannotBeDisabled", "Failed to disable criteria on objects as no more criteria would be enabled whereas there is still at least one model attached");
                    
                    ConfigTrace.Trace("ConfigExpressionModeler", BusinessExceptionErrorMessage);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(EnumCfgException.ErrorLastCriteriaCannotBeDisabled, BusinessExceptionErrorMessage);
                } else {
                    
                    // wanted action successful
                    success = true;
                
                    try {
                        
                        // For evolution criteria the immutability check runs only after the new
                        // kind has been written and the last-criterion test has passed. Its
                        // exception is rethrown to the caller.
                        if( criteria.isEvolutionCriterion() ) {

                            // check immutability when disabling an evolution criterion
                            ConfiguredEntityImmutabilityServices.checkCanDisableEvolCriterionRegardingImmutability( ctx,this,criteria );
                        }
                    } catch( Exception afterExc ) {
                        
                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                        throw afterExc;
                    }
                }
            }
        } else {
            // the object is not configured
            ConfigTrace.Trace("ConfigExpressionModeler","Enabled criteria cannot be defined because there is no model attached");
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(success);
    }
    
    // set the unified effectivity kind to the new value
    private void setUnifiedEffectivityKind(Context ctx, int newEffKind) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler","setUnifiedEffectivityKind");
        ConfigTrace.Trace("ConfigExpressionModeler","setting EffectivityKind to : " + newEffKind);
                
        try {
            
            // The string is set before the attribute write, so after a failed write it already
            // holds the new value; callers that need a rollback restore it themselves. Example: 35
            // becomes "35".
            unifiedEffKindString = Integer.valueOf(newEffKind).toString();
            this.setAttribute(ctx, "ConfiguredReference.V_RefEffectivityKind", unifiedEffKindString);
        } catch (Exception excUnifiedEffKind) {
            
            ConfigTrace.Trace("ConfigExpressionModeler","error in setUnifiedEffectivityKind");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw excUnifiedEffKind;
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    // checks if I have at least one condition enabled
    protected boolean isAnyUnifiedCriteriaEnabled(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler","isAnyUnifiedCriteriaEnabled");
                
        // Reads the string form, not the int. Null, empty or "0" mean no criterion; for example
        // "512", XREVISIONS only, gives true.
        boolean anyCriterionEnabled = true;
        if (this.unifiedEffKindString == null || this.unifiedEffKindString.isEmpty() || this.unifiedEffKindString.equals("0") ) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "No criteria is set on this reference");
            anyCriterionEnabled = false;
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return anyCriterionEnabled;
    }
    
    /**
     * Tests one bit of the in-memory unifiedEffKind. The decimal masks below equal the hex bits
     * used by unifiedEnableCriterias and unifiedDisableCriteria.
     */
    protected boolean isUnifiedCriteriaEnabled(Context ctx, Criteria criterion) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler","isUnifiedCriteriaEnabled");
        ConfigTrace.Trace("ConfigExpressionModeler", "criteria : " +criterion );
        
        boolean enabled = false;
        
        if( criterion == null ) {
            // impossible
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Input criteria is not defined" );
        }
        
        int toCheck = 0;
        
        switch(criterion) {
            case FEATURES: {
                toCheck = 1;
            }   break;
            case XREVISIONS: {
                toCheck = 512;
            }   break;
            case STATES: {
                toCheck = 2;
            }   break;
            case MANUFACTURING_PLANS: {
                toCheck = 16;
            }   break;
            case UNITS: {
                toCheck = 32;
            }   break;
            case GLOBAL_DATE: {
                toCheck = 64;
            }   break;
            case CONTEXTUAL_DATE: {
                toCheck = 128;
            }   break;
            case MILESTONE: {
                toCheck = 256;
            }   break;
            default: {
                
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception("Unexpected input criteria : " + criterion );
            }
        }
        
        // Example: kind 513 (0x201) gives true for XREVISIONS, since 513 & 512 = 512, and false
        // for STATES, since 513 & 2 = 0.
        if (toCheck == (unifiedEffKind & toCheck)) {
            
            // the criterion is enabled
            enabled = true;
        }
        
        ConfigTrace.Trace("ConfigExpressionModeler","result   : " + enabled);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return enabled;
    }
    
    // returns the models attached through the unified schema
    protected List<String> getUnifiedAttachedModels(Context ctx) throws Exception {
        
        // Returns the PIDs found at element 0 of the reference's Configuration Context paths; both
        // the Model attach and the Model Version attach place the Model there. Without the
        // interface or a configuration context it returns an empty list and skips the query.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getUnifiedAttachedModels");

        List<String> listOfModels = new ArrayList<String>();
        
        if (this.unifiedCfgRefItf != null && !this.unifiedCfgRefItf.equals("FALSE") && this.hasConfigurationContext()) {
            // we have the interface on the object and a configuration context is attached
            // let's retrieve it
            String referencePID = this.ReferencePhysicalID;
            String[] referencePIDArr = new String[1];
            referencePIDArr[0] = referencePID;

            StringList selectCriteria = new StringList();
            selectCriteria.add("paths[Configuration Context].path.element[0]");

            BusinessObjectWithSelectList results = BusinessObject.getSelectBusinessObjectData(ctx, referencePIDArr, selectCriteria, false);

            BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(results);
            while (itr.next()) {
                
                BusinessObjectWithSelect table = itr.obj();
                // getSelectDataList returns one element string per Configuration Context path of
                // the reference.
                StringList attachedModel = table.getSelectDataList("paths[Configuration Context].path.element[0]");
                
                if (null != attachedModel) {
                    for( int cnt = 0; cnt < attachedModel.size(); ++cnt ) {
                        // Each element is not just the model PID but a path element so 
                        // Syntax is origin,depth,oid,simpType,majorId,logicalId,cestamp,
                        String[] attachedModel_element = attachedModel.get(cnt).split(",");
                        if( attachedModel_element != null && attachedModel_element.length >= 2 ) {
                           // Following the syntax above, index 2 is the oid field, which is taken
                           // as the Model PID.
                           String pidModel = attachedModel_element[2];
                           listOfModels.add(pidModel);
                        }
                    }
                }
                ConfigTrace.Trace("ConfigExpressionModeler", "referencePID : " + this.ReferencePhysicalID + " attached Models : " +listOfModels);
            }
        } else {
            // the reference does not have any configuration context, there is no attached models
            ConfigTrace.Trace("ConfigExpressionModeler", "No need to query, there is no config context on the reference, there is no attached model");
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return listOfModels;
    }
    
    /**
     * Unified attach of Models. Returns a status per input PID: ERROR, ALREADY_ATTACHED or
     * ATTACHED. When exactly one Model Version is attached, it can be replaced by its parent
     * Model. Inputs already attached are skipped. The rest pass the immutability check and are
     * attached with one-element Configuration Context paths.
     */
    protected HashMap<String, String> internalUnifiedAttachModels(Context ctx, List<String> listOfModelsToAttach) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "internalUnifiedAttachModels");

        HashMap<String,String> hmapDumpStatusOfAttach = new HashMap<String,String>();
        
        // 1] check if a model version is already attached, some specific checks will be required
        List<String> listOfModelVersions = this.getAttachedModelVersionsInternal(ctx);
        // With exactly one Model Version attached, only a single input Model is accepted, and it
        // must be the Model already on the path. Several attached Model Versions throw further
        // below.
        if (listOfModelVersions != null && listOfModelVersions.size() == 1) {
            
        	// More than one input in this case gives each input an ERROR with no further checks.
        	if (listOfModelsToAttach.size() > 1) {
        		ConfigTrace.Trace("ConfigExpressionModeler", "Multi Model attach is not supported yet when there is already a Model Version attached");
        		for (int i=0; i < listOfModelsToAttach.size(); i++) {
    				hmapDumpStatusOfAttach.put(listOfModelsToAttach.get(i), AttachStatus.ERROR.toString());
    			}
                
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                return hmapDumpStatusOfAttach;
        	}
        	
            List<String> listOfModels = this.getUnifiedAttachedModels(ctx);
            
            if (listOfModels != null && listOfModels.size() == 1) {
                
                // we have a Model Version attached with one Model, we are allowed to attach a Model Variant
                String modelToAttach = listOfModelsToAttach.get(0);
                String modelToDetach = listOfModels.get(0);
                
                // Example: attached Model M1 with input M2 gives M2 an ERROR. Input M1 instead
                // goes on to the variant usage check and then to the detach.
                if (!modelToDetach.equals(modelToAttach)) {
                    
                    // the input Model is not the parent of the attached Model Version, let's prevent it
                    ConfigTrace.Trace("ConfigExpressionModeler", "Error, the parent Model of the attached Model Version is not the same as the Model in input to attach");
                    
                    for (int i=0; i < listOfModelsToAttach.size(); i++) {

                        hmapDumpStatusOfAttach.put(listOfModelsToAttach.get(i), AttachStatus.ERROR.toString());
                    }
                    
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    return hmapDumpStatusOfAttach;
                } else {
                    // variant data effectivities on the children instances are not supported for now
                    if (this.isConfiguredAsVariant(ctx)) {
                    	// isConfiguredAsVariant looks at the criteria the child instances use, so
                    	// this refusal depends on instance data, not on the enabled bitmask.
                    	ConfigTrace.Trace("ConfigExpressionModeler", "Error, the children instances are already using variant data effectivities");
                    	
                        for (int i=0; i < listOfModelsToAttach.size(); i++) {

                            hmapDumpStatusOfAttach.put(listOfModelsToAttach.get(i), AttachStatus.ERROR.toString());
                        }
                        
                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                        return hmapDumpStatusOfAttach;
                    } else
                        ConfigTrace.Trace("ConfigExpressionModeler", "A Model Variant is already attached (same parent Model as the one in input), detach the Model Version first");

                    // same Model in parameter and already attached, we want to detach the Model Version and attach the Model Variant
                    ConfiguredEntityModelDetacher cfgModelDetacher = new ConfiguredEntityModelDetacher(ctx, "doesntmatter");
                    cfgModelDetacher.removeModels(this.ReferencePhysicalID);
                }
            } else {
                // a Model Version is attached along with multiple Models, we cannot attach a Model Variant
                ConfigTrace.Trace("ConfigExpressionModeler", "One Model Version attached with multiple Models attached is not supported yet so we should not get here");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception("One Model Version attached with multiple Models attached is not supported yet");
            }
        } else if (listOfModelVersions != null && listOfModelVersions.size() > 1){
            // multiple Model Versions attached, we cannot attach a Model Variant for now
            ConfigTrace.Trace("ConfigExpressionModeler", "Multi Model Version attach is not supported yet so we should not get here");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Multi Model Version attach is not supported yet");
        }
        
        // 2] Check if the input models are not already attached in Variant mode, if so remove their occurrence from input list
        // we should be able to proceed to the attach of the ones that are not attached
        List<String> listOfModels = this.getUnifiedAttachedModels(ctx);
        
        // A set gives constant-time membership tests, while the input list keeps its order for the
        // paths built later.
        Set<String> modelSet = new HashSet<String>(listOfModels);
        ArrayList<String> modelToAttachList = new ArrayList<String>();
        
        for (int i=0; i < listOfModelsToAttach.size(); i++) {
            
            String modelToAttach = listOfModelsToAttach.get(i);
            
            if (modelSet.contains(modelToAttach)) {
                
                // Model is already attached, remove it from the input list
                hmapDumpStatusOfAttach.put(modelToAttach, AttachStatus.ALREADY_ATTACHED.toString());
                ConfigTrace.Trace("ConfigExpressionModeler", "the Model " + modelToAttach + " is already attached");
            } else {
                
                // we can attach this model
                modelToAttachList.add(modelToAttach);
            }
        }
        
        if (modelToAttachList.size() != 0) {
            
            // we have models to attach, let's check immutability
            try {
                
                // The immutability service may add statuses to the map for refused Models. Every
                // PID that has a status, including those marked ALREADY_ATTACHED above, is then
                // removed from the attach list.
                ConfiguredEntityImmutabilityServices.checkCanAttachModelsRegardingImmutability(ctx, this, modelToAttachList, hmapDumpStatusOfAttach);
                
                // the models that got a status during the check are removed from the list to attach
                modelToAttachList.removeAll(hmapDumpStatusOfAttach.keySet());
                
                if (modelToAttachList.isEmpty()) {
                    // no model left to attach
                    ConfigTrace.Trace("ConfigExpressionModeler", "There is no model that can be attached");
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    return hmapDumpStatusOfAttach;
                }
            } catch (Exception exc) {
                ConfigTrace.Trace("ConfigExpressionModeler", "Error in internalUnifiedAttachModels");
                ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + exc.getMessage());
                throw exc;
            }
            
            // if we can attach, let's go
            try {
                
                // These maps, keyed by Model PID, collect the path-element fields that
                // retrieveModelData reads in one select.
                HashMap<String, String> modelType = new HashMap<String, String>();
                HashMap<String, String> modelLogicalId = new HashMap<String, String>();
                HashMap<String, String> modelMajorId = new HashMap<String, String>();
                HashMap<String, String> modelCestamp = new HashMap<String, String>();
                
                // 1] getting all the data to build the context path
                this.retrieveModelData(ctx, modelToAttachList, modelType, modelLogicalId, modelMajorId, modelCestamp);
                
                // One path per Model, each holding a single element at origin 0 and depth 1, built
                // from the type, majorid, logicalid and cestamp looked up by the Model PID.
                List<List<Path.Element>> elementsList = new ArrayList<List<Path.Element>>();
                
                for (int i=0; i < modelToAttachList.size(); i++) {
                    
                    String modelTA = modelToAttachList.get(i);
                    List<Path.Element> elementsToCreatePath = new ArrayList<Path.Element>();
                    
                    // Filling parent model info
                    elementsToCreatePath.add(new Path.Element(0, 1,
                                                                            modelType.get(modelTA),
                                                                            modelTA,
                                                                            modelMajorId.get(modelTA),
                                                                            modelLogicalId.get(modelTA),
                                                                            modelCestamp.get(modelTA),
                                                                            false));
                    elementsList.add(elementsToCreatePath);
                }
                
                // 2] Added along the way the verification of the interface, support many use cases
                this.checkAndCreateInterface(ctx);
                
                // 3] Finally creating the attached paths
                this.setDependencyPaths(ctx, "Configuration Context", elementsList);
                
                //Updating status
                for (int i=0; i < modelToAttachList.size(); i++) {

                    String modelTA = modelToAttachList.get(i);
                    // Statuses become ATTACHED only after setDependencyPaths returns. An exception
                    // in the interface or path step is rethrown, and these Models then get no
                    // status from this method.
                    hmapDumpStatusOfAttach.put(modelTA, AttachStatus.ATTACHED.toString());

                    ConfigTrace.Trace("ConfigExpressionModeler", "the Model " + modelTA + " is now attached");
                }
                
                // updating the status of the current object
                this.hasConfigContext = "TRUE";
            } catch (Exception excSanityCheck) {

                ConfigTrace.Trace("ConfigExpressionModeler", "Error in internalUnifiedAttachModels");
                ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + excSanityCheck.getMessage());
                throw excSanityCheck;
            }
        } else {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "All input models are already attached");
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return hmapDumpStatusOfAttach;
    }

    /**
     * Adds one path of the given relationship for each inner list, with an empty AttributeList.
     * Paths added before a failing one are not removed here.
     */
    private void setDependencyPaths(Context ctx, String relationship, List<List<Path.Element>> pathsJPOAttrs) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "setDependencyPaths");
        
        for (List<Path.Element> pathElement : pathsJPOAttrs) {            
            
            AttributeList skip = new AttributeList(0);//Empty
            this.addPath(ctx, relationship, pathElement.toArray(new Path.Element[pathElement.size()]), skip);
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /**
     * Reads the identification fields of the given objects in one select and fills the four maps,
     * keyed by the physicalid returned. Objects the select does not return get no entries, so
     * later get() calls on them yield null.
     */
    private void retrieveModelData(Context ctx, ArrayList<String> listOfModels, HashMap<String, String> modelType, HashMap<String, String> modelLogicalId, HashMap<String, String> modelMajorId, HashMap<String, String> modelCestamp) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "retrieveModelData");
        
        String model[] = listOfModels.toArray(new String[0]);
        StringList sl = new StringList();
        sl.add("physicalid");
        sl.add("type");
        sl.add("majorid");
        sl.add("logicalid");
        sl.add("cestamp");

        BusinessObjectWithSelectList selectData = BusinessObject.getSelectBusinessObjectData(ctx, model, sl, false);
        BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(selectData);
        while (itr.next()) {

            BusinessObjectWithSelect table = itr.obj();
            String pid = table.getSelectData("physicalid");
            String type = table.getSelectData("type");
            String majorId = table.getSelectData("majorid");
            String logicalId = table.getSelectData("logicalid");
            String cestamp = table.getSelectData("cestamp");
            
            modelType.put(pid, type);
            modelLogicalId.put(pid, logicalId);
            modelMajorId.put(pid, majorId);
            modelCestamp.put(pid, cestamp);
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    // attach Model Versions
    public HashMap<String, String> attachModelVersions(Context ctx, List<String> modelVersionsToAttach) throws Exception {
        
        // Attaches Model Versions and returns a status per input PID. The gates run in this order:
        // new Configured Reference function for this type (exception), model element (null),
        // license and access, xRevision graph (exception), empty input (empty map), revision rule,
        // type check. Only a single remaining Model Version is attached.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "attachModelVersions");

        // we can attach a model Version only if the C2R function is activated
        if (!ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, this.referenceType)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The 23x GA new Configured Reference function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The 23x GA new Configured Reference function is not activated");
        }
        
        // we decided to do not attach a Model Version on a model Feature
        if (this.isModelElement()) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, Model Versions cannot be attached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            
            return(null);
        }
        
        try
        {
            ConfigLicenseService.checkCfgLicenseGranted( ctx, CommandName.ATTACH_MODELS);
            ConfigPandOService.checkCfgOperationAccessGranted(ctx, CommandName.ATTACH_MODELS);
        }
        catch( Exception exc )
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw exc;
        }
        
        if (this.hasxRevConfigContext) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "The reference already has an xRevision graph, impossible to attach a Model Version");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The reference already has an xRevision graph, impossible to attach a Model Version");
        }

        // error message for the input objects that are not Model Versions
        String msgTypeNotAModelVersion = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Criteria.Error.TypeNotAModelVersion", "is not a type of Model Version");

        //Declaring return infos
        HashMap<String,String> hmapPIDChargeModelStatus = new HashMap<String,String>();
        
        //Checks to verify that model versions and references are valid and exist in db if this is the case
        if( modelVersionsToAttach == null || modelVersionsToAttach.size() == 0)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "Nothing to attach");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return(hmapPIDChargeModelStatus);
        }
        
        // with the new schema, a reference configured in variant at most can be attached even when revised
        if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, this.referenceType)
        		&& (unifiedEffKind == 1 || unifiedEffKind == 0)) {
            
            ConfigTrace.Trace("ConfigExpressionModeler","new schema activated and reference configured in variant at most");
        } else {
            
            // Same revision rule as in attachModels. The function test above it already passed,
            // because the method threw earlier when the function is off, so in practice the rule
            // is skipped when the kind is 0 or 1.
            boolean CFG_AttachContextOnLastRevisWhenHavingRevis = new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_AttachContextOnRevisionActivation).isParameterEnabled(ctx);
            ConfigTrace.Trace("ConfigExpressionModeler","Allow attach context on revised reference activated : " + CFG_AttachContextOnLastRevisWhenHavingRevis);
            if (!CFG_AttachContextOnLastRevisWhenHavingRevis) {
                if(!isUniqueInDB(ctx)) {
                    
                	String typeModelVersion = ConfigErrorMessageService.getNLSErrorMessage(ctx, 
                            ConfiguredEntity.EXPR_RESOURCE, "General.ModelVersion", "Model Version");
                	
                    Map<String, String> replaceMap = new HashMap<String, String>();
                    replaceMap.put("modelType", typeModelVersion);
                    
                    String msgAttachContextDeniedSinceReferenceIsRevised = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, 
                    		ConfiguredEntity.EXPR_RESOURCE, "Expression.Error.AttachContextDeniedSinceReferenceIsRevised", 
                    		"Attaching Configuration Context is not supported on Revised Object. Attaching " + typeModelVersion + " has failed", 
                    		null, replaceMap);
                    
                    ConfigTrace.Trace("ConfigExpressionModeler", "msgAttachContextDeniedSinceReferenceIsRevised : " +  msgAttachContextDeniedSinceReferenceIsRevised);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new Exception(msgAttachContextDeniedSinceReferenceIsRevised);
                }
            }
        }
          
        StringList slFields = new StringList();
        slFields.add("name");
        slFields.add("physicalid");
        // type.kindof[Products] is the type test applied to Model Version inputs.
        slFields.add("type.kindof[Products]");
        
        String strModelVersionName = null;
        String strModelVersionPID = null;
        String strIsModelVersion = null;

        
        for(Iterator iterator = DomainObject.getInfo(ctx, modelVersionsToAttach.toArray(new String[modelVersionsToAttach.size()]), slFields).iterator(); iterator.hasNext();) {

            Map htInfos = (Map) iterator.next();
            strModelVersionName = (String) htInfos.get("name");
            strModelVersionPID = (String) htInfos.get("physicalid");
            strIsModelVersion = (String) htInfos.get("type.kindof[Products]");
            if( strIsModelVersion.equalsIgnoreCase("false") ) {
                
                ConfigTrace.Trace("ConfigExpressionModeler","input object " + strModelVersionName + " (" + strModelVersionPID + ") is not a type of Model Version");
                hmapPIDChargeModelStatus.put(strModelVersionPID, AttachStatus.ERROR.toString() + " : " + "object "
                        + strModelVersionName + " (" + strModelVersionPID + ") " + msgTypeNotAModelVersion);
                // The rejected PID is removed from modelVersionsToAttach itself, the list the
                // caller passed, so the size tests below count only accepted inputs.
                boolean modelVersionRemoved = modelVersionsToAttach.remove(strModelVersionPID);
                ConfigTrace.Trace("ConfigExpressionModeler","Removed object with " + strModelVersionPID + " from the input list of models to attach : " + modelVersionRemoved);
            }
        }
        
        // Example: inputs [A, B] with B rejected leave one entry, so A is attached. Two accepted
        // inputs both get an ERROR with a too-many-objects message.
        if (modelVersionsToAttach.size() == 0) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Nothing left to attach");
        } else if (modelVersionsToAttach.size() == 1) {
            // A Single model version has been sent to the attach, this is supported only
            // let's attach it
            this.internalAttachModelVersions(ctx, modelVersionsToAttach, hmapPIDChargeModelStatus);
            
        } else {
            // more than one Model Version has been sent to the attach, not supported
            ConfigTrace.Trace("ConfigExpressionModeler", "Error, too many Model Versions to attach, only one supported so far");
            for (int i=0; i < modelVersionsToAttach.size(); i++) {

                hmapPIDChargeModelStatus.put(modelVersionsToAttach.get(i), AttachStatus.ERROR.toString() + " : " + "input Model Version " + modelVersionsToAttach.get(i) + " cannot be attached, too many objects");
            }
        }

        // Returning the attach status
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(hmapPIDChargeModelStatus);
    }
    
    /**
     * Attaches the accepted Model Version with a two-element path, then sets the kind to 1,
     * FEATURES only. A reference with more than one attached Model throws. A single attached Model
     * must be the Version's parent, and it is replaced only while no evolution criterion is
     * enabled.
     */
    private void internalAttachModelVersions(Context ctx, List<String> listOfMVToAttach, HashMap<String, String> hmapStatusOfAttach) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "internalAttachModelVersions");

         // 1] check if a model is already attached.
        //    From this point, only Model Variant will be supported in multi Models attach
        List<String> listOfModels = this.getAttachedModels(ctx);
        
        if (listOfModels != null && listOfModels.size() > 1) {
            
            // multiple Models are already attached
            ConfigTrace.Trace("ConfigExpressionModeler", "Error, cannot attach a Model Version on a reference with multiple Models attached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Error, cannot attach a Model Version on a reference with multiple Models attached");
        }
        
        // 2] Check if the input model versions are not already attached
        List<String> listOfModelVersions = this.getAttachedModelVersionsInternal(ctx);
        
        // Inputs already present at element 1 of a path get ALREADY_ATTACHED. When none remain,
        // nothing else happens.
        Set<String> modelVersionSet = new HashSet<String>(listOfModelVersions);
        List<String> mvToAttachList = new ArrayList<String>();
        
        for (int i=0; i < listOfMVToAttach.size(); i++) {
            
            String model2Attach = listOfMVToAttach.get(i);
            
            if (modelVersionSet.contains(model2Attach)) {
                
                // Model Version is already attached
                hmapStatusOfAttach.put(model2Attach, AttachStatus.ALREADY_ATTACHED.toString());
                ConfigTrace.Trace("ConfigExpressionModeler", "the Model Version " + model2Attach + " is already attached");
            } else {
                
                // we can attach this model version
                mvToAttachList.add(model2Attach);
            }
        }
        
        // Check if I've still something to attach from the input list
        if (mvToAttachList.size() == 0) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "All input model versions are already attached");
        } else {
            
            // we have model versions to attach, let's check Models attached
            boolean attachIsPossible = true;
            
            // With exactly one attached Model, each input's parent is compared with it. With no
            // attached Model the attach proceeds directly.
            if (listOfModels != null && listOfModels.size() == 1) {
                
                HashMap<String, String> mvType = new HashMap<String, String>();
                HashMap<String, String> mvLogicalId = new HashMap<String, String>();
                HashMap<String, String> mvMajorId = new HashMap<String, String>();
                HashMap<String, String> mvCestamp = new HashMap<String, String>();
                HashMap<String, String> mvParentPid = new HashMap<String, String>();
                
                // 1] getting all the data to build the context path
                this.retrieveModelVersionData(ctx, listOfMVToAttach, mvType, mvLogicalId, mvMajorId, mvCestamp, mvParentPid);
                
                for (int i=0; i < listOfMVToAttach.size(); i++) {
                    
                    String modelVersionTA = listOfMVToAttach.get(i);
                    String parentModel = mvParentPid.get(modelVersionTA);
                    
                    // A parent mismatch marks that input ERROR and blocks the attach.
                    if (!listOfModels.contains(parentModel)) {
                        
                        // the attached Model is not the parent of the input Model Version, the attach is not possible
                        ConfigTrace.Trace("ConfigExpressionModeler", "The already attached Model is not the same as the parent Model of the input Model Version to attach, cannot proceed with attach");
                        attachIsPossible = false;
                        hmapStatusOfAttach.put(modelVersionTA, AttachStatus.ERROR.toString());
                    } else {
                    	
                    	// Kind 0 or 1 means no evolution criterion, so the Model path is removed
                    	// to make room for the Model Version path. Any other kind, for example 2
                    	// for STATES, refuses and marks every input ERROR.
                    	if (this.unifiedEffKind == 0 || this.unifiedEffKind == 1) {
                    		
                            ConfigTrace.Trace("ConfigExpressionModeler", "A Model is attached with variant or no criteria, detach the Model first");
                            
                            // same Model in parameter and already attached, we want to detach the Model Variant and attach the Model Version
                            ConfiguredEntityModelDetacher cfgModelDetacher = new ConfiguredEntityModelDetacher(ctx, "doesntmatter");
                            cfgModelDetacher.removeModels(this.ReferencePhysicalID);
                    	} else {
                    		
                    		// same Model in parameter and already attached, BUT evolution criteria are enabled
                    		attachIsPossible = false;
                            ConfigTrace.Trace("ConfigExpressionModeler", "A Model is attached with evolution criteria, cannot attach the Model Version");
                            
                            for (int p=0; p < listOfMVToAttach.size(); p++) {

                                hmapStatusOfAttach.put(listOfMVToAttach.get(p), AttachStatus.ERROR.toString());
                            }
                    	}
                    }
                }
            }
            
            // if we can attach, let's go and activate the variant criteria
            if (attachIsPossible) {
                
                try {
                    
                    HashMap<String, String> mvType = new HashMap<String, String>();
                    HashMap<String, String> mvLogicalId = new HashMap<String, String>();
                    HashMap<String, String> mvMajorId = new HashMap<String, String>();
                    HashMap<String, String> mvCestamp = new HashMap<String, String>();
                    HashMap<String, String> mvParentPid = new HashMap<String, String>();
                    
                    // 1] getting all the data to build the context path
                    this.retrieveModelVersionData(ctx, listOfMVToAttach, mvType, mvLogicalId, mvMajorId, mvCestamp, mvParentPid);
                    
                    // getting the parent models data
                    ArrayList<String> parentPidList = new ArrayList<String>();
                    // Parent PIDs are deduplicated before the Model select, so two Versions of the
                    // same Model read that Model once.
                    Set<String> setOfPid = mvParentPid.keySet();
                    for (String pid : setOfPid) {
                        
                        String parentPid = mvParentPid.get(pid);
                        
                        if(!parentPidList.contains(parentPid)) {
                            parentPidList.add(parentPid);
                        }
                    }
                    
                    HashMap<String, String> modelType = new HashMap<String, String>();
                    HashMap<String, String> modelLogicalId = new HashMap<String, String>();
                    HashMap<String, String> modelMajorId = new HashMap<String, String>();
                    HashMap<String, String> modelCestamp = new HashMap<String, String>();
                    
                    // getting the data of the parent Models
                    this.retrieveModelData(ctx, parentPidList, modelType, modelLogicalId, modelMajorId, modelCestamp);
                    
                    // Each path holds the parent Model at origin 0 and the Model Version at origin
                    // 1. getUnifiedAttachedModels reads element 0 of these paths and
                    // getAttachedModelVersionsInternal reads element 1.
                    List<List<Path.Element>> elementsList = new ArrayList<List<Path.Element>>();
                    
                    for (int i=0; i < listOfMVToAttach.size(); i++) {
                        
                        String model2TA = listOfMVToAttach.get(i);
                        String parentModel = mvParentPid.get(model2TA);
                        List<Path.Element> elementsToCreatePath = new ArrayList<Path.Element>();
                        
                        // Filling parent model info
                        elementsToCreatePath.add(new Path.Element(0, 1,
                                modelType.get(parentModel),
                                parentModel,
                                modelMajorId.get(parentModel),
                                modelLogicalId.get(parentModel),
                                modelCestamp.get(parentModel),
                                false));
                        
                        // filling the model version
                        elementsToCreatePath.add(new Path.Element(1, 1,
                                mvType.get(model2TA),
                                model2TA,
                                mvMajorId.get(model2TA),
                                mvLogicalId.get(model2TA),
                                mvCestamp.get(model2TA),
                                false));
                        
                        // let's store it
                        elementsList.add(elementsToCreatePath);
                    }
                    
                    // 2] Added along the way the verification of the interface, support many use cases
                    this.checkAndCreateInterface(ctx);
                    
                    // 3] Finally creating the attached paths
                    this.setDependencyPaths(ctx, "Configuration Context", elementsList);
                    
                    //Updating status
                    for (int i=0; i < listOfMVToAttach.size(); i++) {
                        
                        String model2TA = listOfMVToAttach.get(i);
                        hmapStatusOfAttach.put(model2TA, AttachStatus.ATTACHED.toString());
                        
                        ConfigTrace.Trace("ConfigExpressionModeler", "the Model Version " + model2TA + " is now attached");
                    }
                    
                    // updating the status of the current object
                    this.hasConfigContext = "TRUE";
                    
                    //final step, enable the variant criterion
                    try {
                        
                        // Kind 1 enables FEATURES only. It overwrites any previous value, so a
                        // reference that had kind 0 ends with variant enabled.
                        this.unifiedEffKind = 1;
                        this.setUnifiedEffectivityKind(ctx, this.unifiedEffKind);
                    } catch (Exception excUnifiedEffKind) {
                        
                        ConfigTrace.Trace("ConfigExpressionModeler", "Error in internalAttachModelVersions while setting the criteria");
                        
                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                        throw excUnifiedEffKind;
                    }
                } catch (Exception excSanityCheck) {
                    
                    ConfigTrace.Trace("ConfigExpressionModeler", "Error in internalAttachModelVersions");
                    ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + excSanityCheck.getMessage());
                    
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw excSanityCheck;
                }
                
            }
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /**
     * Same reads as retrieveModelData, plus the parent Model of each Model Version, which must be
     * unique. This throws when a Version has no parent or more than one.
     */
    private void retrieveModelVersionData(Context ctx, List<String> listOfMVToAttach, HashMap<String, String> mvType, HashMap<String, String> mvLogicalId,
                                                                                                   HashMap<String, String> mvMajorId, HashMap<String, String> mvCestamp,
                                                                                                   HashMap<String, String> mvParentPid) throws Exception {

        ConfigTrace.TraceIn("ConfigExpressionModeler", "retrieveModelVersionData");
        
        String model[] = listOfMVToAttach.toArray(new String[0]);
        StringList sl = new StringList();
        sl.add("physicalid");
        sl.add("type");
        sl.add("majorid");
        sl.add("logicalid");
        sl.add("cestamp");
        sl.add("to[Main Product].from.physicalid");
        sl.add("to[Products].from.physicalid");

        BusinessObjectWithSelectList selectData = BusinessObject.getSelectBusinessObjectData(ctx, model, sl, false);
        BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(selectData);
        while (itr.next()) {

            BusinessObjectWithSelect table = itr.obj();
            String pid = table.getSelectData("physicalid");
            String type = table.getSelectData("type");
            String majorId = table.getSelectData("majorid");
            String logicalId = table.getSelectData("logicalid");
            String cestamp = table.getSelectData("cestamp");
            StringList parentPid1 = table.getSelectDataList("to[Main Product].from.physicalid");
            StringList parentPid2 = table.getSelectDataList("to[Products].from.physicalid");
            
            // the Main Product parent is used first, the Products parent otherwise
            if (parentPid1 == null || parentPid1.size() == 0) {
                // Example: Main Product returns nothing and Products returns [M1], so M1 becomes
                // the parent. [M1, M2] from Main Product throws below.
                parentPid1 = parentPid2;
            }
            
            if (parentPid1 == null || parentPid1.size() != 1) {
                ConfigTrace.Trace("ConfigExpressionModeler", "Error, the Model Version " + pid + " is not connected to any Model or to more than one");
                throw new Exception("Error, the Model Version " + pid + " is not connected to any Model or to more than one");
            }
            
            mvParentPid.put(pid, parentPid1.get(0));
            mvType.put(pid, type);
            mvLogicalId.put(pid, logicalId);
            mvMajorId.put(pid, majorId);
            mvCestamp.put(pid, cestamp);
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return;
    }
    
    // detach Model Versions
    public HashMap<String, String> detachModelVersions(Context ctx, List<String> listOfMVToDetach) throws Exception {
        
        // Detaches Model Versions through ConfiguredEntityModelDetacher, passing both the
        // requested PIDs and those currently attached. hasConfigContext becomes "FALSE" when the
        // detacher reports every Model detached.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "detachModelVersions");
        
        // we can detach a model Version only if the C2R function is activated
        if (!ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, this.referenceType)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The 23x GA new Configured Reference function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The 23x GA new Configured Reference function is not activated");
        }
        
        // Model Versions are not detached from a Configuration Feature or a Model
        if (this.isModelElement()) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, Model Versions are not detached anymore the usual way");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            
            return(null);
        }
        
        try
        {
            ConfigLicenseService.checkCfgLicenseGranted(ctx, CommandName.DETACH_MODELS);
            ConfigPandOService.checkCfgOperationAccessGranted(ctx, CommandName.DETACH_MODELS);
        }
        catch( Exception afterExc )
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw afterExc;
        }
        
        // to manage the detach, I need to know the Model Versions attached
        List<String> listOfMV = this.getAttachedModelVersionsInternal(ctx);
        
        ConfiguredEntityModelDetacher cfgModelDetacher = new ConfiguredEntityModelDetacher (ctx, "ER");
        
        //trigger detach
        HashMap<String,String> hmapStatusDetach = cfgModelDetacher.detachModelVersions(this.ReferencePhysicalID, referenceType, listOfMVToDetach, listOfMV);
            
        if (cfgModelDetacher.haveAllModelsBeenDetached()) {
            this.hasConfigContext = "FALSE";
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(hmapStatusDetach);
    }
    
    /**
     * Public entry point. It returns an empty list for types without the new Configured Reference
     * function; otherwise it delegates to the internal query.
     */
    public List<String> getAttachedModelVersions(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getAttachedModelVersions");
        
        List<String> listOfModels = null;
        
        if (!ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, this.referenceType)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The 23x GA new Configured Reference function is not activated for this type");

            // return an empty list
            listOfModels = new ArrayList<String>();
        } else {
            
            listOfModels = getAttachedModelVersionsInternal(ctx);
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return listOfModels;
    }
    
    /**
     * Reads element 1 of each Configuration Context path, where internalAttachModelVersions places
     * the Model Version. Without the interface or a configuration context the query is skipped and
     * the list is empty.
     */
    private List<String> getAttachedModelVersionsInternal(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getAttachedModelVersionsInternal");
        
        List<String> listOfModelVersions = new ArrayList<String>();
        
        if (this.unifiedCfgRefItf != null && !this.unifiedCfgRefItf.equals("FALSE") && this.hasConfigurationContext()) {
            // we have the interface on the object and a configuration context is attached
            // let's retrieve it
            StringList selectCriteria = new StringList();
            selectCriteria.add("paths[Configuration Context].path.element[1]");

            BusinessObjectWithSelectList results = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ this.ReferencePhysicalID }), selectCriteria, false);

            BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(results);
            while (itr.next()) {
                
                BusinessObjectWithSelect table = itr.obj();
                StringList attachedModel = table.getSelectDataList("paths[Configuration Context].path.element[1]");
                
                if (null != attachedModel) {
                    for( int cnt = 0; cnt < attachedModel.size(); ++cnt ) {
                        // Each element is not just the model PID but a path element so 
                        // Syntax is origin,depth,oid,simpType,majorId,logicalId,cestamp,
                        String[] attachedModel_element = attachedModel.get(cnt).split(",");
                        if( attachedModel_element != null && attachedModel_element.length >= 2 ) {
                            // The oid field, index 2 in the path element syntax, is taken as the
                            // Model Version PID.
                            String pidModel = attachedModel_element[2];
                            listOfModelVersions.add(pidModel);
                        }
                    }
                }
                ConfigTrace.Trace("ConfigExpressionModeler", "referencePID : " + this.ReferencePhysicalID + " attached Model Versions : " +listOfModelVersions);
            }
        } else {
            // the reference does not have any configuration context, there is no attached model version
            ConfigTrace.Trace("ConfigExpressionModeler", "No need to query, there is no config context on the reference, there is no attached model version");
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return listOfModelVersions;
    }
    
    // disables the enabled criteria for which the attached models have no data
    protected void alignEnabledCriteriaOnAttachedModels(Context ctx, List<String> listOfModels) throws Exception {
    	
        // Disables each of STATES, MANUFACTURING_PLANS, UNITS and FEATURES that is enabled while
        // none of the given Models has the matching data: Model Versions (from[Products]),
        // Manufacturing Plans (to[Series Master]), builds (from[Model Build]) or features on a
        // Version. An empty Model list therefore disables all four when enabled.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "alignEnabledCriteriaOnAttachedModels");
    	
        StringList SL_Fields = new StringList("physicalid");
        SL_Fields.add("from[Products]");
        SL_Fields.add("to[Series Master]");
        SL_Fields.add("from[Model Build]");
        SL_Fields.add("from[Products].to.from[Configuration Features]");
        
        boolean modelVersionsExist = false, manufacturingPlansExist = false, buildsExist = false, featuresExist = false;
        
        // The selects run inside the switchToUserAgent resource, which is closed before any
        // criterion is disabled below.
        try (ConfigContextUtil usrAgentSwitcher = ConfigContextUtil.switchToUserAgent(ctx)) {
        	
        	Iterator itrModels = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(listOfModels), SL_Fields, false).iterator();
            // The scan stops once all four kinds of data have been found, since more Models cannot
            // change any flag.
            while (itrModels.hasNext() && !(modelVersionsExist && manufacturingPlansExist && buildsExist && featuresExist)) {
                
                // for each attached models
                BusinessObjectWithSelect booTmp = (BusinessObjectWithSelect) itrModels.next();
                
                ConfigTrace.Trace("ConfigExpressionModeler", "Model PID                   : " + booTmp.getSelectData("physicalid"));
                ConfigTrace.Trace("ConfigExpressionModeler", "  Model versions exist      : " + booTmp.getSelectData("from[Products]"));
                ConfigTrace.Trace("ConfigExpressionModeler", "  Manufacturing plans exist : " + booTmp.getSelectData("to[Series Master]"));
                ConfigTrace.Trace("ConfigExpressionModeler", "  Builds exist              : " + booTmp.getSelectData("from[Model Build]"));
                
                // Boolean.valueOf gives true only for "true" in any case and false for null, so a
                // missing select value counts as no data.
                modelVersionsExist = modelVersionsExist || Boolean.valueOf((booTmp.getSelectData("from[Products]")));
                manufacturingPlansExist = manufacturingPlansExist || Boolean.valueOf((booTmp.getSelectData("to[Series Master]")));
                buildsExist = buildsExist || Boolean.valueOf((booTmp.getSelectData("from[Model Build]")));
                // One "TRUE" or "FALSE" entry per Model Version. checkForNull turns a missing list
                // into an empty one.
                Iterator itrFeatures = StringList.checkForNull(booTmp.getSelectDataList("from[Products].to.from[Configuration Features]")).iterator();
                while (itrFeatures.hasNext() && !featuresExist) {
                    
                    String tmpTitle = (String) itrFeatures.next();
                    featuresExist = featuresExist || Boolean.valueOf((tmpTitle));
                }
                
                ConfigTrace.Trace("ConfigExpressionModeler", "  Features exist: " + featuresExist);
            }
        }
        
        if (!modelVersionsExist) {
            if (this.isCriteriaEnabled(ctx, Criteria.STATES)) {
                
                ConfigTrace.Trace("ConfigExpressionModeler", "No MVs on the attached models, but the STATES criterion is enabled, we disable it");
                this.disableCriteria(ctx, Criteria.STATES);
            }
        }
        if (!manufacturingPlansExist) {
            if (this.isCriteriaEnabled(ctx, Criteria.MANUFACTURING_PLANS)) {
            	
                ConfigTrace.Trace("ConfigExpressionModeler", "No MPs on the attached models, but the MANUFACTURING_PLANS criterion is enabled, we disable it");
                this.disableCriteria(ctx, Criteria.MANUFACTURING_PLANS);
            }
        }
        if (!buildsExist) {
            if (this.isCriteriaEnabled(ctx, Criteria.UNITS)) {
            	
                ConfigTrace.Trace("ConfigExpressionModeler", "No builds on the attached models, but the UNITS criterion is enabled, we disable it");
                this.disableCriteria(ctx, Criteria.UNITS);
            }
        }
        if (!featuresExist) {
            if (this.isCriteriaEnabled(ctx, Criteria.FEATURES)) {
                
            	ConfigTrace.Trace("ConfigExpressionModeler", "No features on the attached models, but the FEATURES criterion is enabled, we disable it");
                this.disableCriteria(ctx, Criteria.FEATURES);
            }
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    // allows attach of a xRevision Master on the reference, that's all, doesn't do anything else
    public String attachxRevision(Context ctx, String xRevisionPID) throws Exception {
        
        // Attaches an xRevision master and returns the AttachStatus as a string. The gates run in
        // this order: xRevision flag (exception), model element (ERROR), license and access, empty
        // PID (ERROR), revision rule, master type check (ERROR). internalAttachxRevision then does
        // the attach.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "attachxRevision");
        
        // we can attach an xRevision only if the xRevision function is activated
        if (!ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The xRevision function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The xRevision function is not activated");
        }
        
        // we decided to do not attach an xRevision on a Model Feature
        if (this.isModelElement()) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, xRevision cannot be attached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return AttachStatus.ERROR.toString();
        }
        
        try
        {
            ConfigLicenseService.checkCfgLicenseGranted(ctx, CommandName.ATTACH_MODELS);
            ConfigPandOService.checkCfgOperationAccessGranted(ctx, CommandName.ATTACH_MODELS);
        }
        catch( Exception afterExc )
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw afterExc;
        }
        
        String msgTypeNotxRevision = "is not a type of xRevision";
        AttachStatus status = AttachStatus.ERROR;
        
        if (xRevisionPID == null || xRevisionPID.isEmpty()) {

            ConfigTrace.Trace("ConfigExpressionModeler", "Nothing to attach");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            
            return(status.toString());
        }
        
        // Unlike the Model and Model Version attach, this has no new-schema exemption. Unless
        // CFG_AttachContextOnRevisionActivation is enabled, a revised reference is refused.
        boolean CFG_AttachContextOnLastRevisWhenHavingRevis = new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_AttachContextOnRevisionActivation).isParameterEnabled(ctx);
        ConfigTrace.Trace("ConfigExpressionModeler","Allow attach context on revised reference activated : " + CFG_AttachContextOnLastRevisWhenHavingRevis);
        if (!CFG_AttachContextOnLastRevisWhenHavingRevis) {
            if(!isUniqueInDB(ctx)) {
            	
            	String typeModelVersion = "xRevision";
            	
                Map<String, String> replaceMap = new HashMap<String, String>();
                replaceMap.put("modelType", typeModelVersion);
                
                String msgAttachContextDeniedSinceReferenceIsRevised = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, 
                		ConfiguredEntity.EXPR_RESOURCE, "Expression.Error.AttachContextDeniedSinceReferenceIsRevised", 
                		"Attaching Configuration Context is not supported on Revised Object. Attaching " + typeModelVersion + " has failed", 
                		null, replaceMap);
                
                ConfigTrace.Trace("ConfigExpressionModeler", "msgAttachContextDeniedSinceReferenceIsRevised : " +  msgAttachContextDeniedSinceReferenceIsRevised);
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception(msgAttachContextDeniedSinceReferenceIsRevised);
            }
        }
          
        StringList slFields = new StringList();
        slFields.add("name");
        slFields.add("physicalid");
        slFields.add("type");
        slFields.add("type.kindof[" + xRevisionStrings.masterType + "]");
        
        String strMasterName = null;
        String strMasterPID = null;
        String strType = null;
        String strIsxRev = null;
        
        for(Iterator iterator = DomainObject.getInfo(ctx, new String[] {xRevisionPID}, slFields).iterator(); iterator.hasNext();) {

            Map htInfos = (Map) iterator.next();
            strMasterName = (String) htInfos.get("name");
            strMasterPID = (String) htInfos.get("physicalid");
            strType = (String) htInfos.get("type");
            strIsxRev = (String) htInfos.get("type.kindof[" + xRevisionStrings.masterType + "]");
            // An input that is not a master returns ERROR instead of throwing.
            if( strIsxRev.equalsIgnoreCase("false") ) {
                
                ConfigTrace.Trace("ConfigExpressionModeler","input object " + strMasterName + " (" + strMasterPID + ") is not a type of xRevision, it's " + strType);
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                return(status.toString());
            }
        }
        
        status = internalAttachxRevision(ctx, xRevisionPID);

        // Returning the attach status
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(status.toString());
    }
    
    private AttachStatus internalAttachxRevision(Context ctx, String xRevisionPID) throws Exception {
        
        // Throws when any Model, Model Version or xRevision is already attached. Otherwise it adds
        // the interface, connects the context relationship and sets the kind to 512, XREVISIONS
        // only.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "internalAttachxRevision");
        
        this.getConfigContext(ctx);
        
        List<String> listOfModels = this.getAttachedModels(ctx);
        if (listOfModels != null && listOfModels.size() > 0) {
            
            // Models are already attached
            ConfigTrace.Trace("ConfigExpressionModeler", "Error, cannot attach an xRevision on a reference with Models already attached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Error, cannot attach an xRevision on a reference with Models already attached");
        }
        
        // getAttachedModelVersions returns an empty list when the new Configured Reference
        // function is off for this type, so this test passes in that case.
        List<String> listOfMV = this.getAttachedModelVersions(ctx);
        if (listOfMV != null && listOfMV.size() > 0) {
            
            // Model Versions are already attached
            ConfigTrace.Trace("ConfigExpressionModeler", "Error, cannot attach an xRevision on a reference with Model Versions already attached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Error, cannot attach an xRevision on a reference with Model Versions already attached");
        }
        
        if (this.hasxRevConfigContext) {
            
            // an xRevision Master is already attached
            ConfigTrace.Trace("ConfigExpressionModeler", "Error, cannot attach an xRevision on a reference with another xRevision already attached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("Error, cannot attach an xRevision on a reference with another xRevision already attached");
        }
        
        if (xRevisionPID != null && !xRevisionPID.isEmpty()) {
            
            try {
                
                // 2] Added along the way the verification of the interface, support many use cases
                this.checkAndCreateInterface(ctx);
                
                // The connection goes from the reference to the master, the direction that
                // readReference and getAttachedxRevisionInternal select with from[...].
                DomainRelationship.connect(ctx, this.ReferencePhysicalID, xRevisionStrings.relxRevisionContext, xRevisionPID, true);
                
                ConfigTrace.Trace("ConfigExpressionModeler", "the xRevision " + xRevisionPID + " is now attached");
                
                // updating the status of the current object
                this.hasConfigContext = "TRUE";
                // Both flags are updated in memory, so later calls on this object, such as
                // getAttachedxRevision, query the new graph without reloading.
                this.hasxRevConfigContext = true;
                
                // 512 replaces any earlier kind rather than being ORed in; the checks above ensure
                // that no Model context is present.
                this.unifiedEffKind = 512;
                try {
                    
                    this.setUnifiedEffectivityKind(ctx, this.unifiedEffKind);
                } catch (Exception excUnifiedEffKind) {
                    
                    ConfigTrace.Trace("ConfigExpressionModeler", "Error in internalAttachxRevision while setting the criteria");
                    
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw excUnifiedEffKind;
                }
            } catch (Exception excSanityCheck) {
                
                ConfigTrace.Trace("ConfigExpressionModeler", "Error in internalAttachxRevision");
                ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + excSanityCheck.getMessage());
                
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw excSanityCheck;
            }
            
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return AttachStatus.ATTACHED;
        }

        // should never happen
        ConfigTrace.Trace("ConfigExpressionModeler", "Error, cannot attach the input xRevision");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        throw new Exception("Error, cannot attach the input xRevision");
    }
    
    /**
     * Detaches by disconnecting every xRevision context relationship that leaves the reference.
     * Returns DETACHED when getAttachedxRevision found a master and ERROR otherwise. The gates
     * match attachxRevision but use the DETACH_MODELS command.
     */
    public String detachxRevision(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "detachxRevision");
        
        // we can detach an xRevision only if the xRevision function is activated
        if (!ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The xRevision function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The xRevision function is not activated");
        }
        
        // no xRevision on a Model Feature
        if (this.isModelElement()) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, xRevision cannot be detached");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return(DetachStatus.ERROR.toString());
        }
        
        try
        {
            ConfigLicenseService.checkCfgLicenseGranted(ctx, CommandName.DETACH_MODELS);
            ConfigPandOService.checkCfgOperationAccessGranted(ctx, CommandName.DETACH_MODELS);
        }
        catch( Exception afterExc )
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw afterExc;
        }
        
        // to manage the detach, I need to know the xRevision attached and remove the relationship
        String status =  DetachStatus.ERROR.toString();
        String xRevisionPID = this.getAttachedxRevision(ctx);
        
        if (xRevisionPID != null) {
            
            StringList relSelect = new StringList();
            // Relationship physical ids are selected rather than the master's, because
            // DomainRelationship.disconnect takes relationship ids.
            relSelect.add("from[" + xRevisionStrings.relxRevisionContext + "].physicalid");
            BusinessObjectWithSelectItr relItr = new BusinessObjectWithSelectItr(BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ this.ReferencePhysicalID }), relSelect, false));
            StringList relPIDs = new StringList();
            while (relItr.next()) {
                relPIDs.addAll(StringList.checkForNull(relItr.obj().getSelectDataList("from[" + xRevisionStrings.relxRevisionContext + "].physicalid")));
            }
            DomainRelationship.disconnect(ctx, relPIDs.toArray(new String[0]));
            status =  DetachStatus.DETACHED.toString();
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(status);
    }
    
    @Override
    public String getAttachedxRevision(Context ctx) throws Exception {
        
        // Returns the attached master PID or null. Throws when the xRevision flag is off, and
        // gives null for model elements or when hasxRevConfigContext is false.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getAttachedxRevision");
        
        if (!ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The xRevision function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The xRevision function is not activated");
        }
        
        if (this.isModelElement()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, xRevision cannot be retrieved");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return null;
        }
        
        // return null if nothing is attached
        String result = null;
        
        if( !this.hasxRevConfigContext ) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "There is no xRevision attached on this reference");
        } else {
            
            result = this.getAttachedxRevisionInternal(ctx);
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(result);
    }
    
    /**
     * Query without the flag and model-element gates, used by the scope, primary, graph-status and
     * criteria methods. Exactly one related master is returned, none gives null, and several
     * throw.
     */
    private String getAttachedxRevisionInternal(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getAttachedxRevisionInternal");
        
        // return null if nothing is attached
        String result = null;
        
        if (!this.hasxRevConfigContext ) {
            // the reference does not have any xRevision attached, just return null
            ConfigTrace.Trace("ConfigExpressionModeler", "No need to query, there is no config context for xRevision on the reference, there is no attached xRevision");
        } else {
            
            // the reference does have some xRevision attached
            StringList selectCriteria = new StringList();
            selectCriteria.add("from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid");

            BusinessObjectWithSelectList results = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ this.ReferencePhysicalID }), selectCriteria, false);
            BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(results);
            while (itr.next()) {
                
                BusinessObjectWithSelect table = itr.obj();
                StringList attachedxRev = table.getSelectDataList("from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid");
                
                if (null != attachedxRev) {
                    
                    if (attachedxRev.size() > 1) {
                        
                        // more than one xRevision attached, impossible
                        ConfigTrace.Trace("ConfigExpressionModeler", "Error, more than one xRevision graph attached to the reference");
                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                        throw new Exception("Error, more than one xRevision graph attached to the reference");
                    } else if (attachedxRev.size() == 1) {
                        
                        result = attachedxRev.get(0);
                    } else if (attachedxRev.size() == 0) {
                        
                        // nothing attached, just log a trace
                        ConfigTrace.Trace("ConfigExpressionModeler", "nothing attached");
                    }
                }
                ConfigTrace.Trace("ConfigExpressionModeler", "referencePID : " + this.ReferencePhysicalID + " attached xRevision : " + result);
            }
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return(result);
    }
 
    public boolean isPrimaryReference(Context ctx) throws Exception {
        
        // True when the reference has an incoming xRevision primary relationship. Gives false
        // without a query for model elements or when no xRevision context is attached.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "isPrimaryReference");
        
        if (!ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The xRevision function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The xRevision function is not activated");
        }
        
        if (this.isModelElement()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, xRevision cannot be retrieved");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return false;
        }
        
        if( !this.hasxRevConfigContext ) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "No need to query, there is no config context for xRevision on the reference, there is no attached xRevision");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return false;
        }
        
        boolean isPrimary = false;
        
        StringList selectCriteria = new StringList();
        selectCriteria.add("to[" + xRevisionStrings.relxRevisionPrimary + "]");

        BusinessObjectWithSelectList results = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ this.ReferencePhysicalID }), selectCriteria, false);
        BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(results);
        while (itr.next()) {
            
            BusinessObjectWithSelect obj = itr.obj();
            // Any value other than "TRUE" ignoring case, null included, leaves the result false.
            String flagXRevPrim =  obj.getSelectData("to[" + xRevisionStrings.relxRevisionPrimary + "]");
            
            if (flagXRevPrim != null && flagXRevPrim.equalsIgnoreCase("TRUE")) {
                
                isPrimary = true;
            }
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return isPrimary;
    }
    
    public boolean setAsPrimaryReference(Context ctx) throws Exception {
        
        // Makes this reference the primary one of its xRevision master. It reads the master's
        // outgoing primary relationships and their targets. When exactly one exists and it points
        // to another reference, it disconnects that relationship, connects the master to this
        // reference through MQL as the logged-in user, and refreshes the master's titles.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "setAsPrimaryReference");
        
        if (!ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The xRevision function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The xRevision function is not activated");
        }
        
        if (this.isModelElement()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, xRevision cannot be retrieved");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return false;
        }
        
        if( !this.hasxRevConfigContext ) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "No need to query, there is no config context for xRevision on the reference, there is no attached xRevision");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return false;
        }
        
        boolean newPrimarySet = false;
        // Primary relationships hang on the master, so the select below runs on the master PID,
        // not on the reference.
        String xRev = this.getAttachedxRevisionInternal(ctx);
        
        StringList selectCriteria = new StringList();
        selectCriteria.add("from[" + xRevisionStrings.relxRevisionPrimary + "].physicalid");
        selectCriteria.add("from[" + xRevisionStrings.relxRevisionPrimary + "].to.physicalid");

        BusinessObjectWithSelectList results = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ xRev }), selectCriteria, false);
        BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(results);
        while (itr.next()) {
            
            BusinessObjectWithSelect table = itr.obj();
            StringList existingPrimary1 = table.getSelectDataList("from[" + xRevisionStrings.relxRevisionPrimary + "].physicalid");
            StringList existingPrimary2 = table.getSelectDataList("from[" + xRevisionStrings.relxRevisionPrimary + "].to.physicalid");
            
            // Both lists empty throws, and both lists holding more than one entry throws. Only
            // when each list holds exactly one entry does the method go on; other combinations
            // change nothing here.
            if (existingPrimary1 != null && existingPrimary1.size() == 0 && existingPrimary2 != null && existingPrimary2.size() == 0) {
                // the xRevision Master is connected to no primary reference, something's wrong
                ConfigTrace.Trace("ConfigExpressionModeler", "The reference " + this.ReferencePhysicalID + " has an xRevision graph but there is no primary reference defined");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception("The reference " + this.ReferencePhysicalID + " has an xRevision graph but there is no primary reference defined");
            } else if (existingPrimary1 != null && existingPrimary1.size() > 1 && existingPrimary2 != null && existingPrimary2.size() > 1) {
                // the xRevision Master is connected to more than one primary reference, something's wrong
                ConfigTrace.Trace("ConfigExpressionModeler", "The reference " + this.ReferencePhysicalID + " has an xRevision graph but there are multiple primary references defined");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception("The reference " + this.ReferencePhysicalID + " has an xRevision graph but there are multiple primary references defined");
            } else if (existingPrimary1 != null && existingPrimary1.size() == 1 && existingPrimary2 != null && existingPrimary2.size() == 1){
                // exactly one primary reference is defined
                String existingRelPID = existingPrimary1.get(0);
                String existingPrimaryPID = existingPrimary2.get(0);
                
                ConfigTrace.Trace("ConfigExpressionModeler", "Current reference : " + this.ReferencePhysicalID);
                ConfigTrace.Trace("ConfigExpressionModeler", "Primary reference : " + existingPrimaryPID + " at the end of the relationship : " + existingRelPID);
                
                if (existingPrimaryPID != null && !existingPrimaryPID.isEmpty()) {
                    
                    if (existingPrimaryPID.equals(this.ReferencePhysicalID)) {
                        
                        // the current reference is already the primary one, nothing to do
                        ConfigTrace.Trace("ConfigExpressionModeler", "Nothing to do, the current reference is already the primary reference");
                        newPrimarySet = true;
                    } else {
                        
                        // there is an existing primary, let's remove it and set the current ref as the primary one
                        ConfigTrace.Trace("ConfigExpressionModeler", "Switching the primary reference to the current reference");
                        // The old relationship is removed first, so once the add below succeeds
                        // the master again has a single primary relationship.
                        DomainRelationship.disconnect(ctx, existingPrimary1.toArray(new String[0]), false);
                        
                        // mql to create the relationship
                        String mql = "add connection $1 owner $2 from $3 to $4 select $5 dump $6";
                        // Placeholders: $1 relationship type, $2 owner, $3 from (the master), $4
                        // to (this reference), $5 the field to select and $6 the dump separator.
                        // The result holds the new relationship's physicalid.
                        String currentUser = ConfigContextUtil.getLoggedInUsername(ctx);
                        
                        // create the new relationship between the xRevision master and the current reference
                        String result = MqlUtil.mqlCommand(ctx, mql, true, new String[]{xRevisionStrings.relxRevisionPrimary, currentUser, xRev, this.ReferencePhysicalID, "physicalid", "|"});
                        
                        ConfigTrace.Trace("ConfigExpressionModeler", "relationship creation result : " + result);
                        
                        // update the titles on the master
                        if (xRev != null && !xRev.isEmpty()) {
                        	
                        	Set<String> SS_RefPIDs = new HashSet<String>();
                        	SS_RefPIDs.add(xRev);
                        	// The master is looked up through the graph factory; updateTitles runs
                        	// only when the returned map contains it.
                        	Map<String, IxRevisionGraphMaster> HM_xRevGraphs = xRevisionGraphFactory.getIxRevisionGraphFactory(ctx).retrieveGraphMasters(ctx, SS_RefPIDs);
                        	
                        	if (HM_xRevGraphs != null && HM_xRevGraphs.size() > 0) {
                        		
                        		IxRevisionGraphMaster xRevGraph = HM_xRevGraphs.get(xRev);
                        		if (xRevGraph != null) {
                        			
                        			xRevGraph.updateTitles(ctx);
                        		}
                        	}
                        }
                    }
                }
            }
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return newPrimarySet;
    }
    
    /**
     * Classifies the attached graph: Standalone with one reference, Shared or SharedPrimary with
     * several, depending on isPrimaryReference. The allocation state comes from the graph scope
     * relationship attribute. Returns null for model elements or when no xRevision context is
     * attached.
     */
    public GraphInformation getGraphStatus(Context ctx) throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getGraphStatus");
        
        // xRevision activation check
        if (!ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx)) {

            ConfigTrace.Trace("ConfigExpressionModeler", "The xRevision function is not activated");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception("The xRevision function is not activated");
        }
        
        if (this.isModelElement()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Configuration Feature or Model, xRevision cannot be retrieved");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return null;
        }
        
        //check xRev
        if( !this.hasxRevConfigContext ) {
            
            ConfigTrace.Trace("ConfigExpressionModeler", "No need to query, there is no config context for xRevision on the reference, there is no attached xRevision");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return null;
        }

        boolean isPrimary = this.isPrimaryReference(ctx);
        String xRev = this.getAttachedxRevisionInternal(ctx);
        
        // numberOfReferences counts the context relationships that arrive at the master. With 0,
        // none of the branches below sets graphStatus.
        int numberOfReferences = 0;
        String statusAllocation = null;
        
        StringList selectCriteria = new StringList();
        selectCriteria.add("to[" + xRevisionStrings.relxRevisionContext + "].physicalid");
        selectCriteria.add("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.allocationStatusAttrRead);

        BusinessObjectWithSelectList results = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ xRev }), selectCriteria, false);
        BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(results);
        while (itr.next()) {
            
            BusinessObjectWithSelect table = itr.obj();
            // A null list leaves the count at 0.
            StringList references = table.getSelectDataList("to[" + xRevisionStrings.relxRevisionContext + "].physicalid");
            
            if (references != null) {
                
                numberOfReferences = references.size();
            }
            statusAllocation = table.getSelectData("from[" + xRevisionStrings.relGraphScope + "]." + xRevisionStrings.allocationStatusAttrRead);
        }
        
        ConfigTrace.Trace("ConfigExpressionModeler", "number of references using this graph : " +numberOfReferences);
        ConfigTrace.Trace("ConfigExpressionModeler", "graph master PID                      : " +xRev);
        ConfigTrace.Trace("ConfigExpressionModeler", "this reference is the primary one     : " +isPrimary);
        ConfigTrace.Trace("ConfigExpressionModeler", "graph allocation status               : " + statusAllocation);
        
        GraphInformation status = new GraphInformation();
        
        if (numberOfReferences == 1) {
            
            // graph is not shared, the unique reference is the primary one
            status.graphStatus = GraphStatus.Standalone;
        } else if (numberOfReferences > 1 && !isPrimary) {
            
            // graph is shared and this reference is not the primary one
            status.graphStatus = GraphStatus.Shared;
        } else if (numberOfReferences > 1 && isPrimary) {
            
            // graph is shared and this reference is the primary one
            status.graphStatus = GraphStatus.SharedPrimary;
        }
        
        // check of allocation status
        if (statusAllocation != null && !statusAllocation.isEmpty()) {
            
            // Example: a value equal to allocationStatusPartial gives Partially, an unknown
            // non-empty value gives Error, and null or empty gives NotApplicable.
            if (statusAllocation.equals(xRevisionStrings.allocationStatusNone)) {
                
                status.graphAllocation = GraphAllocation.None;
            } else if (statusAllocation.equals(xRevisionStrings.allocationStatusPartial)) {
                
                status.graphAllocation = GraphAllocation.Partially;
            } else if (statusAllocation.equals(xRevisionStrings.allocationStatusAll)) {
                
                status.graphAllocation = GraphAllocation.Fully;
            } else {
                
                status.graphAllocation = GraphAllocation.Error;
            }
        } else {
            
            // no allocation status on the graph
            status.graphAllocation = GraphAllocation.NotApplicable;
        }
            
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return status;
    }
    
    // returns the scope on the master
    public Map<String, String> getScope(Context ctx) throws Exception {
    	
        // Returns the scope map of the attached master, or null when no master is attached or the
        // factory does not return it. unifiedEnableCriterias needs a non-empty result here before
        // it allows FEATURES on an xRevision graph.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getScope");
    	
        Map<String, String> scope = null;
        String xRev = this.getAttachedxRevisionInternal(ctx);
        
        // retrieve the graph master
        if (xRev != null && !xRev.isEmpty()) {
        	
        	Set<String> SS_RefPIDs = new HashSet<String>();
        	SS_RefPIDs.add(xRev);
        	Map<String, IxRevisionGraphMaster> HM_xRevGraphs = xRevisionGraphFactory.getIxRevisionGraphFactory(ctx).retrieveGraphMasters(ctx, SS_RefPIDs);
        	
        	if (HM_xRevGraphs != null && HM_xRevGraphs.size() > 0) {
        		
        		IxRevisionGraphMaster xRevGraph = HM_xRevGraphs.get(xRev);
        		if (xRevGraph != null) {
        			
        			scope = xRevGraph.getScope(ctx);
        		}
        	}
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return scope;
    }
    
    public boolean hasConfigurationRevision(Context ctx) throws Exception {
        
        // True as soon as the reference has one from[hasViews] physical id; the ids found are only
        // traced.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "hasConfigurationRevision");
        
        StringList SL_Fields = new StringList("from[hasViews].physicalid");
        
        BusinessObjectWithSelectList listOfCfgRevs = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(new String[]{ this.ReferencePhysicalID }), SL_Fields, false);
        ConfigTrace.Trace("ConfigExpressionModeler", "Size of listOfCfgRevs : " + listOfCfgRevs.size());
        
        BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(listOfCfgRevs);
        while (itr.next()) {
            
            BusinessObjectWithSelect currentRef = itr.obj();
            StringList cpidList = currentRef.getSelectDataList("from[hasViews].physicalid");
            
            if (cpidList != null && !cpidList.isEmpty()) {
                
                ConfigTrace.Trace("ConfigExpressionModeler", "At least one CPID has been found for ref : " + ReferencePhysicalID);
                Iterator itr2 = cpidList.iterator();
                while (itr2.hasNext()) {

                    String cpid = (String) itr2.next();
                    ConfigTrace.Trace("ConfigExpressionModeler", "CPID found for ref " + ReferencePhysicalID + " : " + cpid);
                }
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                return true;
            }
        }
        
        ConfigTrace.Trace("ConfigExpressionModeler", "No CPID found for ref : " + ReferencePhysicalID);
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return false;
    }
    
    // this allows getting the CPID on the xRevision master
    public Map<String, String> getProductConfigurations(Context ctx, String cpidRef) throws Exception {
        
        // Delegates to the attached master's getProductConfigurations with the given cpidRef.
        // Returns null when no master is attached or the factory does not return it.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getProductConfigurations");
        
        Map<String, String> cpid_info = null;
        String xRev = this.getAttachedxRevisionInternal(ctx);
        
        // retrieve the graph master
        if (xRev != null && !xRev.isEmpty()) {
        	
        	Set<String> SS_RefPIDs = new HashSet<String>();
        	SS_RefPIDs.add(xRev);
        	Map<String, IxRevisionGraphMaster> HM_xRevGraphs = xRevisionGraphFactory.getIxRevisionGraphFactory(ctx).retrieveGraphMasters(ctx, SS_RefPIDs);
        	
        	if (HM_xRevGraphs != null && HM_xRevGraphs.size() > 0) {
        		
        		IxRevisionGraphMaster xRevGraph = HM_xRevGraphs.get(xRev);
        		if (xRevGraph != null) {
        			
        			cpid_info = xRevGraph.getProductConfigurations(ctx, cpidRef);
        		}
        	}
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return cpid_info;
    }
}
