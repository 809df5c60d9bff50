/*
 * Copies configuration from source items to their target items: for relations it copies the
 * compiled effectivity expression and its criteria data, and for business objects it copies the
 * attached models and enabled criteria. Each public entry point creates one SyncCfgReport, runs
 * the relation pass and then the business-object pass on it, and returns it. The relation pass
 * reads sources and targets through getRelConfiguration into six-key maps keyed by id, and
 * compares compiled binaries. It then hands targets to setRelConfiguration or
 * unsetRelConfiguration. The business-object pass reads sources with getBusInformation and applies
 * them with setBusConfiguration. Every helper returns status maps keyed by target id, which are
 * folded into one report node per source.
 */
package com.lanvebex.plm.config.mediator;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices.CriteriaTypes;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigSynchronizeServices implements IConfigSynchronizeServices
{
    /**
     * Key of the status entry in every per-target status map built by the set, unset and bus
     * helpers; the report loops read it back and compare it with OK_STATUS without regard to case.
     */
    public static final String RETURN_STATUS = "status";
    /**
     * Key of the message entry in the same per-target status maps; it is empty on success and
     * holds the exception or failure text on KO.
     */
    public static final String RETURN_MESSAGE = "message";
    /**
     * Success value stored under RETURN_STATUS; the report loops keep scanning a node's targets
     * while they read this value.
     */
    public static final String OK_STATUS = "OK";
    /**
     * Failure value stored under RETURN_STATUS; the first one met for a node ends that node's scan
     * and its message is reported.
     */
    public static final String KO_STATUS = "KO";
    /**
     * Starting status of a relation report node; it is left in place only when none of the node's
     * targets has an entry in the update or unset status maps, that is when no target needed a
     * change.
     */
    public static final String NO_Update_STATUS = "NO UPDATE";
    
    /**
     * Get the configuration of the relations and business object in entry and set the same configuration on the other relations and business objects
     * @param context The context   
     * @param relations The list of relations to synchronize
     * @param businessObjects The list of business objects to synchronize 
     * @return a SyncCfgReport 
     * @throws Exception  
     */

    public SyncCfgReport SynchronizeConfiguration(Context context, List<SyncMapCfgDataRel> relations, List<SyncMapCfgDataBus> businessObjects) throws Exception
    {
    	// Both flags are passed as false below, so sources are read by the per-object branch of
    	// getRelConfiguration as stored. Impacting criteria on a new configuration are then looked
    	// up by type, and only applicability types make setRelConfiguration throw.
    	ConfigTrace.TraceIn("ConfigExpressionModeler","SynchronizeConfiguration");
    	
        SyncCfgReport report = new SyncCfgReport();
        
        // Both passes write into the same report, and relation nodes are added before
        // business-object nodes; an exception thrown by the relation pass leaves the method before
        // any business object is touched.
        synchronizeRelationships(context, relations, report, false, false);
        
		synchronizeBusinessObjects(context, businessObjects, report);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return report;
    }
    
    /**
     * Synchronizes relations and business objects, removing Change Action references from the source effectivities
     */
    public SyncCfgReport synchronizeConfigurationWithoutPendingCA(Context context, List<SyncMapCfgDataRel> relations, List<SyncMapCfgDataBus> businessObjects, String objNav) throws Exception
    {
        // Unlike SynchronizeConfiguration, this entry point runs the relation pass with both flags
        // set; the objNav argument is not read by anything shown here.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "synchronizeConfigurationWithoutPendingCA");
        
        SyncCfgReport report = new SyncCfgReport();
        
        // With onlyCopy true, getRelConfiguration uses the list-based branch, which recomputes
        // every Change Action-controlled instance without its CA references. setRelConfiguration
        // then rejects any configuration that still lists impacting criteria, and that rejection
        // turns every updated target of the batch into KO.
        synchronizeRelationships(context, relations, report, true, true);

        synchronizeBusinessObjects(context, businessObjects, report);
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return report;
    }
    

    /**
     * Get the configuration of the relations in entry and set the same configuration on the other relations
     * @param context The context   
     * @param relations The list of relations to synchronize
     * @param report The report receiving the status of each relation node
     * @throws Exception  
     */
    @SuppressWarnings("unchecked")
	private void synchronizeRelationships(Context context, List<SyncMapCfgDataRel> relations, SyncCfgReport report, boolean noPendingCA, boolean onlyCopy) throws Exception 
    {
        // Two reads, then the decisions, then writes, then the report: all sources and all targets
        // are read before any target is written, so a target that is also a source is read in its
        // initial state.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "synchronizeRelationships");

        ConfigTrace.Trace("ConfigExpressionModeler", "synchronize relations");
        ConfigTrace.Trace("ConfigExpressionModeler", "  number of relations to synchronize : " + relations.size());
        
        /* Build the whole list of ids, source and target */
        String[] sourceIDs = new String[relations.size()]; 
        // Flattened list of every target of every relation in input order; a target listed under
        // two sources appears twice, which only makes getRelConfiguration overwrite the same key.
        ArrayList<String> targetIDsList = new ArrayList<String>();

        String sourceID = null;         
        String targetID = "";
        String contentID = "";
        int nbSource= 0;
        // Parallel to sourceIDs by index; the target flags are built alongside in targetIDsList
        // order so the two target lists stay aligned.
        Boolean [] isSourceVPM = new Boolean[relations.size()];
        ArrayList<Boolean> isTargetVPM = new ArrayList<Boolean>();

        int idx = 0;
        for (SyncMapCfgDataRel rel : relations)
        {
            sourceIDs[idx] = rel.getSourceIdentifier();
            isSourceVPM[idx] = rel.isSourceVPM();
            List<String> targets = rel.getTargetIdentifiers();
            for (int i = 0; i < targets.size(); i++)
            {
                if(isSourceVPM[idx]){
                    ConfigTrace.Trace("ConfigExpressionModeler","input data source id : "+sourceIDs[idx]+" from VPM with target id : "+targets.get(i));
                }
                else{
                    ConfigTrace.Trace("ConfigExpressionModeler","input data source id : "+sourceIDs[idx]+" from EBOM with target id : "+targets.get(i));
                }
                targetIDsList.add(targets.get(i));
                // A target is taken to be on the opposite side from its source, so its flag is the
                // negated source flag; for example a VPM source with two targets adds two false
                // entries.
                isTargetVPM.add(!rel.isSourceVPM());
            }
            idx++;
        }
        
        /* Get the source configuration (Rel binary) for all elements */
        ConfigTrace.Trace("ConfigExpressionModeler", "get source configuration for all elements");
        // Returns a map from each source id to six keys (compiledBinary, binaryExpr, three
        // criteria lists and the owner dictionary set); an absent effectivity is stored as an
        // empty compiledBinary string rather than null.
        Map<String, Map<String, Object>> sourceCfg = getRelConfiguration(context, sourceIDs, isSourceVPM, noPendingCA, onlyCopy);
        
        /* Get the target initial configuration */
        String[] targetIDs = targetIDsList.toArray(new String[targetIDsList.size()]);
        Boolean [] isTargetVPMArray = isTargetVPM.toArray(new Boolean[isTargetVPM.size()]);
        ConfigTrace.Trace("ConfigExpressionModeler", "get target configuration for all elements");
        // Targets are always read with noPendingCA false, which keeps their stored expression in
        // the per-object branch; in the list-based branch that flag is not consulted and
        // CA-controlled targets are still recomputed.
        Map<String, Map<String, Object>> targetCfg = getRelConfiguration(context, targetIDs, isTargetVPMArray, false, onlyCopy);
        
        /* Set the new configuration on relations */
        Map<String, Map<String, Object>> newCfg = new HashMap<String, Map<String, Object>>();
        // Targets whose source has no effectivity while they have one; being a set, a target
        // reached through several sources is unset once.
        Set<String> toBeRemoved = new HashSet<String>();
        Map<String,Object> newConfigOneRel = null;
        int nbTo=0;
        String newbinary ="";
        // Keyed by target id and filled only for targets that get an update, holding the negation
        // of the source's VPM flag, in step with newCfg.
        Map<String, Boolean> sourceIsVPM = new HashMap<String, Boolean>();
        for (SyncMapCfgDataRel rel : relations)
        {
            sourceID = rel.getSourceIdentifier();
            // This map belongs to sourceCfg and is handed to the first updated target as is; later
            // targets of the same source get copies, see below.
            newConfigOneRel = sourceCfg.get(sourceID);
            boolean currentSourceIsVPM = rel.isSourceVPM();
            
            ConfigTrace.Trace("ConfigExpressionModeler", "Mapping source and target compiled binaries for source id : " + sourceID);
            
            List<String> targets = rel.getTargetIdentifiers();
            // Counts the targets of this relation already placed in newCfg, so only the first one
            // reuses the source map.
            nbTo=0;
            for (String o : targets)
            {
                boolean toUpdate = false;
                boolean toRemove = false;
                // Both binaries come from the six-key maps, where no effectivity is an empty
                // string, so isEmpty alone selects the four cases below.
                String targetBinary = (String) targetCfg.get(o).get("compiledBinary");
                String sourceBinary = (String) newConfigOneRel.get("compiledBinary");
                
                ConfigTrace.Trace("ConfigExpressionModeler", "source binary : " + sourceBinary);
                ConfigTrace.Trace("ConfigExpressionModeler", "target binary : " + targetBinary);
                
                // Decision table: both empty gives nothing to do; empty source with a non-empty
                // target gives an unset; both non-empty give an update unless strictly equal; a
                // non-empty source over an empty target gives an update. For example source "X"
                // against target "" lands in the last case.
                if (targetBinary.isEmpty() && sourceBinary.isEmpty())
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "source and target binaries are empty, no update");
                    toUpdate=false;
                    toRemove=false;
                }
                else if (sourceBinary.isEmpty() && !targetBinary.isEmpty())
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "source binaries are empty, target binaries are not empty, need to unset the target effectivity");
                    toUpdate=false;
                    toRemove=true;
                }
                else
                if (!targetBinary.isEmpty() && !sourceBinary.isEmpty())
                {
                    // The expression-analysis service is obtained for each pair that has two
                    // non-empty binaries, using the XSD path read from the context.
                    IConfigExpressionServices servicesDIC = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
                    // Both binaries are compared in the source view; only a strict match avoids
                    // rewriting the target.
                    if (servicesDIC.isStrictlyEqual(targetBinary, sourceBinary, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE))
                    {
                        ConfigTrace.Trace("ConfigExpressionModeler", "source and target binaries are strictly equal, no update");
                        toUpdate=false;
                    }
                    else 
                    {
                        toUpdate=true;
                    }
                    toRemove=false;
                }
                else
                {
                    toUpdate=true; // source is not empty, target is empty
                    toRemove=false;
                }
                
	            if (toRemove)
	            {
                    // An unset target is never added to newCfg from this source, but it can still
                    // be added by another source listing the same target, in which case it is both
                    // updated and unset.
                    toBeRemoved.add(o);
	            }
	            else
	            if (toUpdate)
	            {
	                /* If nbTo is greater than zero it means you need a separate version for the same newCfg.get(source id)
	                 * You don't want to setExpressionCfgData on the same object with a different value so a clone of the map is done.
	                 */
	                if (nbTo > 0)
	                {
	                    // The copy is a new HashMap holding the same value objects, so the lists
	                    // and sets are shared. Example: source S with targets A, B and C all to
	                    // update: A gets S's map, B a copy of it, and C a copy of B's copy.
	                    newConfigOneRel = new HashMap<String,Object>(newConfigOneRel);
	                }
	                sourceIsVPM.put(o, !currentSourceIsVPM);
	                // A target listed under two sources ends with the configuration of the later
	                // source, since this put and the one into sourceIsVPM overwrite earlier
	                // entries.
	                newCfg.put(o, newConfigOneRel);
	                nbTo++;
	            }
            }
        }
        
        /* Apply on targets */
        ConfigTrace.Trace("ConfigExpressionModeler", "set target configuration for all elements");
        // Returns one status map per id in newCfg; targets that need no change have no entry here,
        // which is what lets NO_Update_STATUS survive in the report.
        Map<String, Map<String, String>> errorsOnUpdates = setRelConfiguration(context, newCfg, sourceIsVPM, noPendingCA, onlyCopy);

        ConfigTrace.Trace("ConfigExpressionModeler", "unset target configuration for some elements");
        // The cast holds because toBeRemoved was created as a HashSet; an empty set yields an
        // empty status map.
        Map<String, Map<String, String>> errorsOnUnsets = unsetRelConfiguration (context, (HashSet<String>)toBeRemoved);
        
        ConfigTrace.Trace("ConfigExpressionModeler", "create synchronization report for relation nodes");
        
        for (SyncMapCfgDataRel rel : relations)
        {
        	String sourceId = rel.getSourceIdentifier();
        	List<String> targetIds = rel.getTargetIdentifiers();
        	boolean isVPMSuidObj = rel.isSourceVPM();

        	// A non-empty status means this source already has its node (it is listed twice), so
        	// no second node is built here.
        	String status = report.getStatusForSourceIdentifier(sourceId);
        	if (status.isEmpty())
        	{
	        	// The report node repeats the source id, the target list and the source's VPM flag
	        	// as given in the input.
	        	SyncMapCfgDataRel reportNode = new SyncMapCfgDataRel(sourceId, targetIds, isVPMSuidObj);
	        	status = NO_Update_STATUS;
	        	String message = "";
	        	
	        	// The first non-OK status, compared case-insensitively, stops the scan and its
	        	// message is kept. Otherwise status ends as the last status read, or NO UPDATE when
	        	// no target has an entry. A target found in both maps is checked for the update
	        	// first, then for the unset.
	        	for (String targetId : targetIds)
	        	{
	        		// Example: target T1 updated with OK and target T2 unset with KO "failed" give
	        		// a node with status KO and message "failed"; a target present in neither map
	        		// is simply passed over.
	        		Map<String,String> targetStatus = errorsOnUpdates.get(targetId);
	        		if (null != targetStatus)
	        		{
		        		if (!OK_STATUS.equalsIgnoreCase(status = targetStatus.get(RETURN_STATUS)))
		        		{
		        			message = targetStatus.get(RETURN_MESSAGE);
		        			break;
		        		}
	        		}
	        		targetStatus = errorsOnUnsets.get(targetId);
	        		if (null != targetStatus)
	        		{
		        		if (!OK_STATUS.equalsIgnoreCase(status = targetStatus.get(RETURN_STATUS)))
		        		{
		        			message = targetStatus.get(RETURN_MESSAGE);
		        			break;
		        		}
	        		}
	        	}
	        	
	        	// Each distinct source gets exactly one node, built from its first listing.
	        	report.addSyncNodeReport (reportNode, status, message);
        	}
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    
    /**
     * Get the configuration of the business objects and set criteria and attach dictionaries
     * @param context The context   
     * @param busList The list of business objects to synchronize
     * @param report The report receiving the status of each business object node
     * @throws Exception  
     */
	@SuppressWarnings("unchecked")
	private void synchronizeBusinessObjects(Context context, List<SyncMapCfgDataBus> busList, SyncCfgReport report) throws Exception 
	{
        // Mirrors the relation pass: collect ids, read source information, merge it per target,
        // apply it, then add one report node per listed source.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "synchronizeBusinessObjects");
        int idx = 0;
        String sourceID = null;
        String[] targetIDs;
        List<String> targetsID;
        List<String> attached;
        boolean allTargetsProcessedAreOK = true;

        ConfigTrace.Trace("ConfigExpressionModeler", "synchronize business objects");
        ConfigTrace.Trace("ConfigExpressionModeler", "  number of business objects to synchronize : " + busList.size());
        
		/* Build the whole list of ids, source and target */
        String[] sourceIDs = new String[busList.size()]; 
        // Parallel to sourceIDs and busList by index, read back in the merge loop through the same
        // running index.
        boolean [] isSourceVPM = new boolean[busList.size()];
        List<String> allTargetsID = new LinkedList<String>();
        for (SyncMapCfgDataBus bus : busList)
		{
            sourceIDs[idx] = bus.getSourceIdentifier();
            allTargetsID.addAll(bus.getTargetIdentifiers());
            isSourceVPM[idx] = bus.isSourceVPM();
            idx++;
		}
        
        // Both maps are filled by getBusInformation only for sources whose configured entity could
        // be created; other sources have no entry and read as null below.
        Map<String, List<String>> sourceAttachedModels = new HashMap<String, List<String>>();
        Map<String, Set<CriteriaTypes>> sourceCriteria = new HashMap<String, Set<CriteriaTypes> >();
        
        /* Get the models attached to the source, and their enabled criteria */
        getBusInformation(context, sourceIDs, sourceAttachedModels, sourceCriteria);
        
        
        /* Set the models and criteria on the targets */
        
        // We put the attached models to send to setBusConfiguration in the map attachedModels
        // We put the enabled criteria to send to setBusConfiguration in the map criteria
        // The 3 hash maps are linked by targetId
        
        Map<String, List<String>> attachedModels = new HashMap<String, List<String>>();
        Map<String, Set<CriteriaTypes>> criteria = new HashMap<String, Set<CriteriaTypes> >();
        List<String> currentList = null;
        Set<CriteriaTypes> steTmp = null;
        
        List<String> sourceAttachedDico = new ArrayList<String>();
        Set<CriteriaTypes> sourceEnabledCriteria = null;
        String targetBusId = "";
        idx = 0;
        
        Map<String, Boolean> sourceIsVPM = new HashMap<String, Boolean>();
        for (SyncMapCfgDataBus bus : busList)
        {
        	// The index advances in step with busList, so each flag belongs to the current source.
        	boolean currentIsSourceVPM = isSourceVPM[idx++];
            sourceID = bus.getSourceIdentifier();
            sourceAttachedDico = sourceAttachedModels.get(sourceID);
            // May be null for a non-configurable source; the null is stored for each target and
            // setBusConfiguration treats it as an empty criteria set.
            sourceEnabledCriteria = sourceCriteria.get(sourceID);
            
            // A missing list becomes an empty one, so the merge loop below adds nothing for this
            // source but the target still gets an entry.
            if (sourceAttachedDico == null || "null".equals(sourceAttachedDico))
            {
            	sourceAttachedDico = new ArrayList<String>();
            }
            
            targetsID = bus.getTargetIdentifiers();
            int nbTo = 0;
            for (String targetId : targetsID)
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "business object targetId : " + targetId);
                
                // From the second target on, fresh copies are made; the criteria set in particular
                // is stored as is into criteria, so without the copy several targets would share
                // one set.
                if (nbTo > 0)
                {
                	sourceAttachedDico = new ArrayList<String>(sourceAttachedDico);
                	if (sourceEnabledCriteria != null)
                	{
                		sourceEnabledCriteria = new HashSet<CriteriaTypes>(sourceEnabledCriteria);
                	}
                }
                
                // Keyed by target id; a target listed under several sources keeps the flag of the
                // last one.
                sourceIsVPM.put(targetId, !currentIsSourceVPM);
                // Models accumulate per target across sources without duplicates, in first-seen
                // order. Example: S1 brings M1, M2 and S2 brings M2, M3 for the same target,
                // giving M1, M2, M3.
                currentList = attachedModels.get(targetId);
                if (currentList == null)
                {
                    currentList = new ArrayList<String>();
                    // Every target gets an entry here even when its source has no models, so
                    // setBusConfiguration visits every target.
                    attachedModels.put(targetId, currentList);
                }
                for (String ss: sourceAttachedDico)
                {
                    if (!currentList.contains(ss))
                    {
                        currentList.add(ss);
                    }
                }
                // Unlike models, criteria are not merged: the last source listing a target decides
                // its criteria.
                criteria.put(targetId, sourceEnabledCriteria);
                nbTo++;
            }
        }
        
        ConfigTrace.Trace("ConfigExpressionModeler", "set configuration contexts on business objects");
        /* Attach models and set criteria on the targets */
        Map<String, Map<String, String>> statusMap = setBusConfiguration(context, attachedModels, criteria);
        
        
        ConfigTrace.Trace("ConfigExpressionModeler", "create synchronization report for business objects");
        
        for (SyncMapCfgDataBus bus : busList)
        {
        	String sourceId = bus.getSourceIdentifier();
        	List<String> targetIds = bus.getTargetIdentifiers();
        	boolean isVPMSuidObj = bus.isSourceVPM();

        	SyncMapCfgDataBus reportNode = new SyncMapCfgDataBus(sourceId, targetIds, isVPMSuidObj);
        	// Starts at OK, unlike the relation report, so a node whose targets all lack a status
        	// entry is reported as OK with an empty message.
        	String status = OK_STATUS;
        	String message = "";
        	
        	for (String targetId : targetIds)
        	{
        		Map<String,String> targetStatus = statusMap.get(targetId);
        		if (null != targetStatus)
        		{
	        		// The first non-OK target stops the scan and supplies the message; otherwise
	        		// status ends as the last status read.
	        		if (!OK_STATUS.equalsIgnoreCase(status = targetStatus.get(RETURN_STATUS)))
	        		{
	        			message = targetStatus.get(RETURN_MESSAGE);
	        			break;
	        		}
        		}
        	}
        	
        	report.addSyncNodeReport (reportNode, status, message);
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
	
	/**
	 * Collects the attached models and the enabled criteria of each configurable business object
	 * @param context The context
	 * @param IDs The business object ids
	 * @param attachedDictionaries Filled with the attached models per id
	 * @param enabledCriteria Filled with the enabled criteria per id
	 * @throws Exception
	 */
    private void getBusInformation(Context context, String[] IDs, Map<String, List<String>> attachedDictionaries, Map<String, Set<CriteriaTypes>> enabledCriteria)
		throws Exception
	{
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getBusInformation");
        
        // The factory is fetched once and reused for every id.
        IConfiguredEntitiesFactory factory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
        
        // For each business object, 
        // - Get the attached dictionaries, 
        // - Get the enabled criteria
        
        int nbObjects = IDs.length;
        String id = "";
        IConfiguredEntity currentEntity = null;
        for (int no = 0; no < nbObjects; no++)
		{
        	id = IDs[no];
        	ConfigTrace.Trace("ConfigExpressionModeler", "getting the attached Models and enabled criteria for reference number " + (no+1) + " : " + id);
        	// A null entity is treated as not configurable: neither map gets an entry for that id,
        	// and only a trace line is written.
        	currentEntity = factory.CreateConfiguredEntity(context, id);
        	if (currentEntity != null)
        	{
        		attachedDictionaries.put(id, currentEntity.getAttachedModels(context));
	            // Each enabled criterion is mapped to its CriteriaTypes value, the reverse of the
	            // mapping in setBusConfiguration; seven criteria are checked and CFG_CRITERIA_ALL
	            // is never produced here.
	            Set<CriteriaTypes> listOfCriteria = new HashSet<CriteriaTypes>();
	            if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.FEATURES))
	            {
	            	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_FEATURE);
	            }
	            if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.STATES))
	            {
	            	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_PRODUCT_REVISION);
	            }
		        if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.MANUFACTURING_PLANS))
		        {
		        	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_MANUF_PLAN);
		        }
		        if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.UNITS))
		        {
		        	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_UNIT);
		        }
		        if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.GLOBAL_DATE))
		        {
		        	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_GLOBAL_DATE);
		        }
		        if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.CONTEXTUAL_DATE))
		        {
		        	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_CONTEXTUAL_DATE);
		        }
		        if (currentEntity.isCriteriaEnabled(context,ConfigurationConstants.Criteria.MILESTONE))
		        {
		        	listOfCriteria.add(CriteriaTypes.CFG_CRITERIA_MILESTONES);
		        }
    			// The set is stored even when empty, so a configurable source with no enabled
    			// criteria gives its targets an empty criteria set rather than null.
    			enabledCriteria.put(id, listOfCriteria);
        	}
        	else
        	{
        		ConfigTrace.Trace("ConfigExpressionModeler", "  this reference is not configurable");
        	}
		}
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return;
	}
    
    /**
     * Attaches the models and enables the criteria on the target business objects
     * @param context The context
     * @param targetBusAttachedDico The models to attach per target id
     * @param targetBusCriteria The criteria to enable per target id
     * @return the status map per target id
     * @throws Exception
     */
    private Map<String, Map<String, String>> setBusConfiguration( Context context, Map<String, List<String>> targetBusAttachedDico, Map<String, Set<CriteriaTypes>> targetBusCriteria ) throws Exception
	{
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "setBusConfiguration");
    	
    		Set<CriteriaTypes> listOfEnabledCriteria;
	        Set<String> listOfAttachedModels;
	        String targetBusId = "";
	        Map<String, Map<String, String>> statusMap = new HashMap<String, Map<String, String>>();
	        String [] listOfCurrentlyAttachedModels;
	        Set<CriteriaTypes> steTmp = null;
	        IConfiguredEntity currentEntity = null;

	        // Iterates every target id collected by the merge loop; each target is handled inside
	        // its own try block, so one failure does not stop the others.
	        Iterator<String> itrtmp = targetBusAttachedDico.keySet().iterator();
	        while (itrtmp.hasNext())
	        {
	            targetBusId = itrtmp.next();
	            List<String> list = targetBusAttachedDico.get(targetBusId);

	            // The set removes duplicate model names; a null or empty list gives an empty set,
	            // which later leads to an attach call with no models.
	            if (list != null && !list.isEmpty())
	            {
	                listOfAttachedModels = new HashSet<String>(targetBusAttachedDico.get(targetBusId));
	            }
	            else
	            {
	                listOfAttachedModels = new HashSet<String>();
	            }

	            listOfEnabledCriteria = targetBusCriteria.get(targetBusId);

	            // A null criteria entry comes from a non-configurable source and is treated as no
	            // criteria to enable.
	            if (listOfEnabledCriteria == null)
	            {
	                listOfEnabledCriteria = new HashSet<CriteriaTypes>();
	            }

	            Map<String,String> statusMapOneRoot = new HashMap<String,String>();
	            try
                {
	                ConfigTrace.Trace("ConfigExpressionModeler", "Current bus "+targetBusId+" attaching models and setting criteria");

	                boolean isAttachmentAllowed = true;
	                
	                // The factory and entity are obtained inside the try, so an exception here
	                // becomes a KO status for this target only.
	                IConfiguredEntitiesFactory factory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
	                currentEntity = factory.CreateConfiguredEntity(context, targetBusId);
	                
	                if (currentEntity == null)
	                {
	                	ConfigTrace.Trace("ConfigExpressionModeler", "The currentEntity is null (non configurable or not ER nor IRPC). We skip this targetBus ("+targetBusId+")");
	                	// The target gets no status entry at all, so its report node keeps
	                	// whatever status the other targets produce, OK by default.
	                	continue;
	                }
	                
	                // An empty attached list is replaced by a single marker entry so the check
	                // below can take the nothing-attached path with one comparison.
	                List<String>tempList = currentEntity.getAttachedModels(context);
	                if (tempList.size() == 0)
	                {
	                	tempList = new ArrayList<String>();
	                	tempList.add("NO_CONFIGURATION_CONTEXT_SET");
	                }
	                listOfCurrentlyAttachedModels = tempList.toArray(new String[]{});

	                if (listOfCurrentlyAttachedModels.length == 1 && listOfCurrentlyAttachedModels[0].equalsIgnoreCase("NO_CONFIGURATION_CONTEXT_SET"))
	                {
	                	ConfigTrace.Trace("ConfigExpressionModeler", "No dictionaries attached on reference "+targetBusId+" yet, so nothing to check");
	                }
	                else
	                {
		                int nblistOfCurrentlyAttachedModels = listOfCurrentlyAttachedModels.length;
		                // For every model attached now but absent from the input, detachModels is
		                // called for that model alone. Example: attached A and B with input B and
		                // C: A is passed to detachModels, B is left, and if A's detach succeeds B
		                // and C are then attached.
		                for (int x1 = 0; x1 < nblistOfCurrentlyAttachedModels; x1++)
		                {
		                	String currentlyAttachedThisTime = listOfCurrentlyAttachedModels[x1];
		                	ConfigTrace.Trace("ConfigExpressionModeler", "The dictionary "+currentlyAttachedThisTime+" is already attached on the reference");
		                	boolean attachedInput = false;
		                	Iterator<String> itr = listOfAttachedModels.iterator();
		                	while (itr.hasNext() && attachedInput == false)
		                	{
		                		String tmp = itr.next();
		                		ConfigTrace.Trace("ConfigExpressionModeler", "Input model : "+tmp);
		                		if (currentlyAttachedThisTime.equals(tmp))
		                		{
		                			attachedInput = true;
		                		}
		                	}
		                	if (attachedInput == true)
		                	{
		                		ConfigTrace.Trace("ConfigExpressionModeler", "this model is in input and already attached, nothing to check");
		                	}
		                	else
		                	{
		                		ConfigTrace.Trace("ConfigExpressionModeler", "this model is not in input but is already attached, so we have to check if the dictionary is used before detaching it");

		                		try
		                		{
		                			ArrayList<String> listOfModelsToDetach = new ArrayList<String>();
		                			listOfModelsToDetach.add(currentlyAttachedThisTime);

		                			// The result map is read for this model's name; a result
		                			// starting with ERROR, a missing result or any exception
		                			// forbids the later attach for the whole target, but the loop
		                			// still goes on to the next attached model.
		                			String detachResultForDico = currentEntity.detachModels(context,listOfModelsToDetach).get(currentlyAttachedThisTime);
		                			if (detachResultForDico != null)
		                			{
		                				ConfigTrace.Trace("ConfigExpressionModeler", "detachResultForDico : "+detachResultForDico);
		                				if (detachResultForDico.startsWith(IConfiguredEntity.DetachStatus.ERROR.toString()))
		                				{
		                					ConfigTrace.Trace("ConfigExpressionModeler", "Error, could not detach the model, it is used");
		                					isAttachmentAllowed = false;
		                				}
		                			}
		                			else
		                			{
		                				ConfigTrace.Trace("ConfigExpressionModeler", "Error, could not get the status for the model back from detach API");
		                				isAttachmentAllowed = false;
		                			}
		                		}
		                		catch (Exception e)
		                		{
		                			ConfigTrace.Trace("ConfigExpressionModeler", "Error, could not detach the model");
		                			isAttachmentAllowed = false;
		                		}

		                	}
		                }
	                }
	                // The attach only runs when every detach of a model missing from the input
	                // succeeded; otherwise the target is reported KO without touching its models.
	                if (isAttachmentAllowed == true)
	                {
	                	ConfigTrace.Trace("ConfigExpressionModeler", "bus "+targetBusId+" checks succeeded, proceed to call attachModels");

	                	ArrayList<String> finalModelsToAttach = new ArrayList<String>();
	                	ArrayList<ConfigurationConstants.Criteria> finalCriteriasEnable = new ArrayList<ConfigurationConstants.Criteria>();

	                	// Maps each CriteriaTypes value back to a ConfigurationConstants
	                	// criterion; CFG_CRITERIA_ALL expands to all seven, and any other value
	                	// adds nothing.
	                	for (CriteriaTypes ste : listOfEnabledCriteria)
	                	{
	                		if (ste == CriteriaTypes.CFG_CRITERIA_FEATURE)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.FEATURES);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_PRODUCT_REVISION)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.STATES);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_MANUF_PLAN)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.MANUFACTURING_PLANS);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_UNIT)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.UNITS);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_GLOBAL_DATE)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.GLOBAL_DATE);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_CONTEXTUAL_DATE)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.CONTEXTUAL_DATE);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_MILESTONES)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.MILESTONE);
	                		}
	                		else if (ste == CriteriaTypes.CFG_CRITERIA_ALL)
	                		{
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.FEATURES);
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.STATES);
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.MANUFACTURING_PLANS);
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.UNITS);
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.GLOBAL_DATE);
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.CONTEXTUAL_DATE);
	                			finalCriteriasEnable.add(ConfigurationConstants.Criteria.MILESTONE);
	                		}
	                	}

	                	// Every input model is passed, including those already attached; the order
	                	// follows the set's iteration order.
	                	for (String modelFound : listOfAttachedModels)
	                	{
	                		finalModelsToAttach.add(modelFound);
	                	}

	                	ConfigTrace.Trace("ConfigExpressionModeler", "  first, attachModels");
	                	// Models are attached before criteria are enabled, and only the attach
	                	// results decide the status.
	                	HashMap<String, String> mapOfModelsWithAttachStatus = currentEntity.attachModels(context, finalModelsToAttach);
	                	
	                	ConfigTrace.Trace("ConfigExpressionModeler", "  second, enableCriterias");
	                	try
	                	{
	                		currentEntity.enableCriterias(context, finalCriteriasEnable);
	                	}catch(Exception e){
	                		// A failure to enable the criteria is ignored
	                	}
	                	
	                	// Any attach result starting with ERROR makes the target KO; null results
	                	// are ignored, so an empty result map counts as success.
	                	boolean isStatusOK = true;
	                	Iterator<String> itr = mapOfModelsWithAttachStatus.keySet().iterator();
	                	while (itr.hasNext())
	                	{
	                		String key = itr.next();
	                		String attachStatus = mapOfModelsWithAttachStatus.get(key);
	                		if (attachStatus != null)
	                		{
	                			if (attachStatus.startsWith(IConfiguredEntity.AttachStatus.ERROR.toString()))
	                			{
	                				isStatusOK = false;
	                			}
	                		}
	                	}

	                	// Compared with Boolean.FALSE, which unboxes to a plain boolean
	                	// comparison.
	                	if (isStatusOK == Boolean.FALSE)
	                	{
	                		StringBuffer mesg = new StringBuffer("Set attached dictionaries failed for: ");
	                		mesg.append(targetBusId);

	                		// The literal keys "status" and "message" equal RETURN_STATUS and
	                		// RETURN_MESSAGE, which is how the report loop finds them.
	                		statusMapOneRoot.put("status",KO_STATUS);
	                		statusMapOneRoot.put("message",mesg.toString());
	                	}
	                	else
	                	{
	                		statusMapOneRoot.put("status",OK_STATUS);
	                		statusMapOneRoot.put("message","");
	                	}
	                }
	                else
	                {
	                	ConfigTrace.Trace("ConfigExpressionModeler", "bus "+targetBusId+" checks failed, no call to attachModels");

	                	StringBuffer mesg = new StringBuffer("Set attached dictionaries failed for: ");
	                	mesg.append(targetBusId);

	                	statusMapOneRoot.put("status",KO_STATUS);
	                	statusMapOneRoot.put("message",mesg.toString());
	                }
	                // Reached for both the allowed and the refused path, so every target that
	                // passed the null-entity check gets exactly one status here or in the catch
	                // below.
	                statusMap.put(targetBusId, statusMapOneRoot);
                }
	            catch (Exception e)
                {
                	ConfigTrace.Trace("ConfigExpressionModeler", "Error - check");
                	ConfigTrace.Trace("ConfigExpressionModeler", "Exception : "+e);
                	// The exception message is appended after the target id so the report shows
                	// why this target failed.
                	StringBuffer mesg = new StringBuffer("Set attached dictionaries failed for: ");
                    mesg.append(" ");
                    mesg.append(targetBusId);
                    mesg.append(":");
                    mesg.append(e.getMessage());
                    
                    statusMapOneRoot.put("status",KO_STATUS);
                    statusMapOneRoot.put("message",mesg.toString());
                    statusMap.put(targetBusId, statusMapOneRoot);
                }
	        }
	        
	        ConfigTrace.TraceOut("ConfigExpressionModeler");
	        return statusMap;
    	
	}
	
	/**
	 * Get the configuration of all the relations in input
	 * @param context the context   
	 * @param relIds table of relation ids
	 * @return the configuration (binary, expression and criteria data) per relation id
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> getRelConfiguration( Context context, String[] relIds, Boolean []isVPM, boolean noPendingCA, boolean onlyCopy) throws Exception 
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getRelConfiguration");
    	
        // Each stored entry has the same six keys whatever the branch, with empty string, empty
        // lists and an empty set meaning no effectivity.
        Map<String, Map<String, Object>> relCfg = new HashMap<String, Map<String, Object>>();
        IConfigNavInternalFilterableForSynchros objfilterable = null;
        
        IConfigFilterablesFactory filterableFactory = null;
        // onlyCopy selects between a per-object read, with optional per-object CA removal, and a
        // single list-based read with batched CA removal.
        if (!onlyCopy) {
        	ConfigTrace.Trace("ConfigExpressionModeler", "using the old algorithm");
            // The VPM flags only drive trace output; isVPM must be at least as long as relIds.
            int k = 0;
            for (String id : relIds)
            {
                if(isVPM[k++]){
                    ConfigTrace.Trace("ConfigExpressionModeler","   sourceID : "+id+" is coming from VPM");
                }
                else{
                    ConfigTrace.Trace("ConfigExpressionModeler","   sourceID : "+id+" is coming from EBOM");
                }
            }
            
            /* Get the decoupling parameter */
            boolean decouplingParameter = true;
            // If the decoupling setting cannot be read, true is kept and the error is only traced.
            try
            {
                decouplingParameter= ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
            }
            catch (Exception e)
            {
                ConfigTrace.Trace("ConfigExpressionModeler",e);
            }
            ConfigTrace.Trace("ConfigExpressionModeler", "decoupling : " + decouplingParameter);
            // The operation service is only used when CA references are removed below.
            IConfigExpressionOperationServices expTool = ConfigServicesToolbox.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context), decouplingParameter);
            
            /* Get the configuration (effectivity and criteria dictionaries) of all objects in input */
            for (String id : relIds)
            {
                // A null filterable leaves the id out of the result map entirely, unlike an id
                // without expression data, which gets an empty configuration.
                objfilterable = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalFilterableForSynchro(context, id);
                if(objfilterable!=null){
                    IConfigExpressionServices.ExpressionCfgData info = objfilterable.getExprData(context);
                    if (info != null)
                    {
                        boolean expressionValid = true;
                        // With noPendingCA the single expression is recomputed without CA
                        // references in the partial context of its own effectivity. A null result,
                        // an exception or a failed cast replaces it with an empty configuration,
                        // which later makes the targets be unset.
                        if (noPendingCA)
                        {
                            try
                            {
                                ConfigTrace.Trace("ConfigExpressionModeler", "get the expression context");
                                ExpressionContext expressionContext = ((IConfigPrivateExpression)((IConfigNavFilterable)objfilterable).getEffectivity(context)).getPartialExpressionContext(context);
                                
                                HashMap<String, ExpressionCfgData> inputExpressions = new HashMap<String,ExpressionCfgData>();
                                inputExpressions.put(id, info);
                                
                                // The input map holds only this id, so the result is read back
                                // under the same id.
                                ExpressionCfgData newBinary = expTool.computeExpressionWithoutCA(expressionContext,inputExpressions).get(id);
                                if (newBinary == null)
                                {
                                	ConfigTrace.Trace("ConfigExpressionModeler", "the new computed effectivity is null");
                                    expressionValid = false;
                                }
                                else
                                {
                                	ConfigTrace.Trace("ConfigExpressionModeler", "this instance got processed, using its modified config data expression, removing references to CA if any");
                                    info = newBinary;
                                }
                            }
                            catch (Exception e)
                            {
                                ConfigTrace.Trace("ConfigExpressionModeler", "caught exception, the effectivity got emptied, so using empty expression cfg data");
                                ConfigTrace.Trace("ConfigExpressionModeler", e.toString());
                                expressionValid = false;
                            }
                        }
                        // Lists and sets from the expression data are stored by reference, so the
                        // same objects travel to the targets that receive this configuration.
                        Map<String, Object> newCfg = new HashMap<String, Object>();
                        if (expressionValid)
                        {
                        	ConfigTrace.Trace("ConfigExpressionModeler", "   The sourceID : "+id+" has effectivity : "+info.exprCompiledForm);
                            newCfg.put("compiledBinary", info.exprCompiledForm);
                            newCfg.put("binaryExpr",info.exprDefinition);
                            newCfg.put("criteriaCfgKey", info.listOfOrderedCriteriaDictionaries);
                            newCfg.put("criteriaDictionaryKey", info.listOfOrderedCriteriaUUID);
                            newCfg.put("impactingCriteriaKey", info.listOfOrderedImpactingCriteria);
                            newCfg.put("configOwnerAttachedDico", info.setOfConfiguredOwnerAttachedDictionaries);
                        }
                        else
                        {
                        	ConfigTrace.Trace("ConfigExpressionModeler", "   the target (of "+id+") will not have effectivity");
                            // Fresh empty collections are created for every id, so targets never
                            // share them through this path.
                            newCfg.put("compiledBinary", "");
                            newCfg.put("binaryExpr","");
                            newCfg.put("criteriaCfgKey", new LinkedList<String>());
                            newCfg.put("criteriaDictionaryKey", new LinkedList<String>());
                            newCfg.put("impactingCriteriaKey", new LinkedList<String>());
                            newCfg.put("configOwnerAttachedDico", new HashSet<String>());
                        }
                        relCfg.put(id, newCfg);
                    }
                    else
                    {
                    	ConfigTrace.Trace("ConfigExpressionModeler", "   The sourceID : "+id+" does not have effectivity");
                        Map<String, Object> newCfg = new HashMap<String, Object>();
                        newCfg.put("compiledBinary", "");
                        newCfg.put("binaryExpr","");
                        newCfg.put("criteriaCfgKey", new LinkedList<String>());
                        newCfg.put("criteriaDictionaryKey", new LinkedList<String>());
                        newCfg.put("impactingCriteriaKey", new LinkedList<String>());
                        newCfg.put("configOwnerAttachedDico", new HashSet<String>());
                        relCfg.put(id, newCfg);
                    }
                }
            }
        } else {
        	ConfigTrace.Trace("ConfigExpressionModeler", "using the new algorithm");
            int k = 0;
            for (String id : relIds)
            {
                if(isVPM[k++]){
                    ConfigTrace.Trace("ConfigExpressionModeler","   sourceID : "+id+" is coming from VPM");
                }
                else{
                    ConfigTrace.Trace("ConfigExpressionModeler","   sourceID : "+id+" is coming from EBOM");
                }
            }
        	
            /* Get the decoupling parameter */
            boolean decouplingParameter = true;
            try
            {
                decouplingParameter= ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
            }
            catch (Exception e)
            {
                ConfigTrace.Trace("ConfigExpressionModeler",e);
            }
            ConfigTrace.Trace("ConfigExpressionModeler", "decoupling : " + decouplingParameter);
            IConfigExpressionOperationServices expTool = ConfigServicesToolbox.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context), decouplingParameter);
            
            /* Get the configuration (effectivity and criteria dictionaries) of all objects in input */
            List<String> selectList = new ArrayList<String>();
            // Copies the ids into a list because the list filterable is built from a List rather
            // than the array.
            for (String id : relIds)
            {
                selectList.add(id);
            }
            filterableFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
            // One filterable list covers all ids, with a single unified partial context and one
            // map of stored binaries, instead of one filterable per id.
            IConfigNavIntListOfFilterablesForSynchro listFilterable = filterableFactory.createIntListOfFilterablesForSynchro(context, selectList);
	            HashMap<String, ExpressionCfgData> inputExpressions = new HashMap<String,ExpressionCfgData>();
	            ExpressionContext ctx = listFilterable.getUnifiedPartialContext(context);
	            Map<String, ExpressionCfgData> binaries = listFilterable.getMapOfBinaries();
	            for (int i = 0; i < selectList.size(); i++){
	                String id = selectList.get(i);
	                boolean needRemoveCA = false;
	                try
	                {
	                	// An exception from the CA check marks the instance as controlled, so its
	                	// expression goes through CA removal.
	                	needRemoveCA = listFilterable.isInstanceControlledByCA(context, id);
	                }
	                catch (Exception exIgnore){
	                	// A failing check marks the instance as controlled by a Change Action
	                	needRemoveCA= true;
	                }
	                IConfigExpressionServices.ExpressionCfgData info = binaries.get(id);
	                // An id missing from the binaries map gets an empty configuration.
	                if(info==null){
	                    ConfigTrace.Trace("ConfigExpressionModeler", "   The sourceID : "+id+" does not have effectivity");
	                    Map<String, Object> newCfg = new HashMap<String, Object>();
	                    newCfg.put("compiledBinary", "");
	                    newCfg.put("binaryExpr","");
	                    newCfg.put("criteriaCfgKey", new LinkedList<String>());
	                    newCfg.put("criteriaDictionaryKey", new LinkedList<String>());
	                    newCfg.put("impactingCriteriaKey", new LinkedList<String>());
	                    newCfg.put("configOwnerAttachedDico", new HashSet<String>());
	                    relCfg.put(id, newCfg);
	                }
	                else{
	                    ConfigTrace.Trace("ConfigExpressionModeler", "instance : "+id+" CA control : "+needRemoveCA+"  expr data : "+info);
	                    // Uncontrolled instances are copied as stored; controlled ones are
	                    // collected for a single batched recomputation below.
	                    if(!needRemoveCA){
	                        ConfigTrace.Trace("ConfigExpressionModeler", "   The sourceID : "+id+" is not controlled by CA and has effectivity : "+info.exprCompiledForm);
	                        Map<String, Object> newCfg = new HashMap<String, Object>();
	                        newCfg.put("compiledBinary", info.exprCompiledForm);
	                        newCfg.put("binaryExpr",info.exprDefinition);
	                        newCfg.put("criteriaCfgKey", info.listOfOrderedCriteriaDictionaries);
	                        newCfg.put("criteriaDictionaryKey", info.listOfOrderedCriteriaUUID);
	                        newCfg.put("impactingCriteriaKey", info.listOfOrderedImpactingCriteria);
	                        newCfg.put("configOwnerAttachedDico", info.setOfConfiguredOwnerAttachedDictionaries);
	                        relCfg.put(id, newCfg);
	                    }
	                    else{
	                    	ConfigTrace.Trace("ConfigExpressionModeler", "   The sourceID : "+id+" is controlled by CA and has effectivity : "+info.exprCompiledForm);
	                        inputExpressions.put(id, info);
	                    }
	                }
	            }
	            // All controlled instances are recomputed in one call against the unified context;
	            // an id whose result is null, or that is absent from the result, gets no entry in
	            // relCfg at all, unlike the per-object branch, which stores an empty
	            // configuration.
	            if(inputExpressions.size()>0){
	                Map<String, ExpressionCfgData> newBinaries = expTool.computeExpressionWithoutCA(ctx, inputExpressions);
	                for (String id: newBinaries.keySet()){
	                    ExpressionCfgData info = newBinaries.get(id);
	                    if (info != null)
	                    {
	                    	ConfigTrace.Trace("ConfigExpressionModeler", "   The sourceID : "+id+" is controlled by CA and has for computed effectivity : "+info.exprCompiledForm);
	                        Map<String, Object> newCfg = new HashMap<String, Object>();
	                        newCfg.put("compiledBinary", info.exprCompiledForm);
	                        newCfg.put("binaryExpr",info.exprDefinition);
	                        newCfg.put("criteriaCfgKey", info.listOfOrderedCriteriaDictionaries);
	                        newCfg.put("criteriaDictionaryKey", info.listOfOrderedCriteriaUUID);
	                        newCfg.put("impactingCriteriaKey", info.listOfOrderedImpactingCriteria);
	                        newCfg.put("configOwnerAttachedDico", info.setOfConfiguredOwnerAttachedDictionaries);
	                        relCfg.put(id, newCfg);
	                    }
	                }
	            }
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return relCfg;
    }
	
	
	/**
	 * Set the new configuration of the relations in input
	 * @param context The context   
	 * @param newCfg the map of targets with their expression and dictionaries
	 * @return the status map per relation id
	 * @throws Exception  
	 */
	private Map<String, Map<String, String>> setRelConfiguration( Context context, Map<String, Map<String, Object>> newCfg , Map<String, Boolean> sourceVpm, boolean noPendingCA, boolean onlyCopy) 
		throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setRelConfiguration"); 
    	
        // One status map per id in newCfg on success; the first branch can also leave the method
        // early by throwing.
        Map<String, Map<String, String>> errorsOnUpdates = new HashMap<String, Map<String, String>>();
        
        if (!onlyCopy) {
        	ConfigTrace.Trace("ConfigExpressionModeler", "using the old algorithm");
            // Each target is written separately, so a failure in setExprData affects only that
            // target's status.
            for (Iterator<String> iter= newCfg.keySet().iterator(); iter.hasNext();)
            {
                // Set the expression and attach the target on the dictionaries
                String id = iter.next();
                Map<String, String> statusForObject = new HashMap<String, String>();
                Map<String, Object> cfgOfId = newCfg.get(id);
                
                // A new filterable is created for each target id.
                IConfigNavInternalFilterableForSynchros objFilterable = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalFilterableForSynchro(context, id);
                String compiledBinary = (String)cfgOfId.get("compiledBinary");
    
                ExpressionCfgData newBinary = null;
                // A null or empty binary leaves newBinary null, and setExprData is then called
                // with null.
                if (compiledBinary != null && !compiledBinary.isEmpty())
                {
                    newBinary = new ExpressionCfgData();
                    newBinary.exprCompiledForm=compiledBinary;
                    newBinary.exprDefinition=(String)cfgOfId.get("binaryExpr");
                    newBinary.listOfOrderedCriteriaDictionaries = ((List<String>)cfgOfId.get("criteriaCfgKey"));
                    newBinary.listOfOrderedCriteriaUUID = ((List<String>)cfgOfId.get("criteriaDictionaryKey"));
                    newBinary.listOfOrderedImpactingCriteria = ((List<String>)cfgOfId.get("impactingCriteriaKey"));
                    // Impacting criteria are rejected without pending CA, and rejected when they are ECAs
                    if (newBinary.listOfOrderedImpactingCriteria.size()>0)
                    {
                    	// The exception is thrown outside the try below, so it leaves
                    	// setRelConfiguration and the calling pass, and the statuses gathered so
                    	// far are not returned.
                    	if (noPendingCA)
                    	{
                    	
	                        ConfigTrace.Trace("ConfigExpressionModeler", "The target instance still has impacting criteria, it should not happen");
		                    String errMsg = "The target instance is still impacted by a Change Action, it is not supported";
		                    ConfigTrace.TraceOut("ConfigExpressionModeler");
		                    throw new Exception ("setRelConfiguration : " + errMsg);
                    	}
                        // The physical id and type of every impacting criterion are fetched in one
                        // query; rows without an id or type are skipped.
                        StringList busSelect = new StringList();
                        busSelect.add("physicalid");
                        busSelect.add("type");

                        String tmparr[] = ((List<String>)newBinary.listOfOrderedImpactingCriteria).toArray(new String[]{});
                        BusinessObjectWithSelectList tmpbosl = BusinessObject.getSelectBusinessObjectData(context, tmparr, busSelect, false);
                        int nbtmpbol = tmpbosl.size();
                        for (int i = 0 ; i <nbtmpbol; i++){
                        	BusinessObjectWithSelect bsos = (BusinessObjectWithSelect) tmpbosl.getElement(i);
                            String id1    = bsos.getSelectData("physicalid");
                            String type = bsos.getSelectData("type");
                            if (id1!= null && !id1.isEmpty())
                            {
                                if (type!= null && !type.isEmpty())
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler", "found impacting criteria : "+id1+" of type : "+type);
                                    // A criterion whose type is a kind of VPMCfgApplicability
                                    // aborts the whole call with an exception, again outside the
                                    // per-target try.
                                    if (ConfigInfraDicoAccess.isKindOfType(context, type, "VPMCfgApplicability"))
                                    {
                                        ConfigTrace.Trace("ConfigExpressionModeler", "This change data is an ECA, we do not support this case");
                                        String errMsg = "Object is not a Change Action";
                                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                                        throw new Exception ("setRelConfiguration : " + errMsg);
                                    }
                                }
                            }
                        }
                    }
                }
                // Success and failure are recorded per target; on failure the exception message
                // becomes the target's message.
                try
                {
                	ConfigTrace.Trace("ConfigExpressionModeler", "call setExpressionCfgData on this object to set the effectivity");
                    objFilterable.setExprData(context,newBinary);
                    
                    statusForObject = new HashMap<String,String>();
                    statusForObject.put(RETURN_STATUS,OK_STATUS);
                    statusForObject.put(RETURN_MESSAGE,"");
                    errorsOnUpdates.put(id,statusForObject);
                }
                catch (Exception e)
                {
                    statusForObject = new HashMap<String,String>();
                    statusForObject.put(RETURN_STATUS,KO_STATUS);
                    statusForObject.put(RETURN_MESSAGE,e.getMessage());
                    errorsOnUpdates.put(id,statusForObject);
                }
            }
        } else {
        	ConfigTrace.Trace("ConfigExpressionModeler", "using the new algorithm");
        	// The whole branch runs in one try, so any exception, including the impacting-criteria
        	// checks, marks every id in newCfg KO with the same message.
        	try
            {
        		// Set the expression and attach the target on the dictionaries
        		List<String> listofIdsWithNonNullBinaries = new ArrayList<String>();
                HashMap<String, ExpressionCfgData> oldnewBinaries = new HashMap<String,ExpressionCfgData>();
                Iterator<String> iter = newCfg.keySet().iterator();
                while (iter.hasNext())
                {
                    String id = iter.next();
                    Map<String, Object> cfgOfId = newCfg.get(id);
                    if(cfgOfId!=null){
	                    String compiledBinary = (String)cfgOfId.get("compiledBinary");
	                    // Only targets with a non-empty binary are sent to the batch write; others
	                    // in newCfg still receive OK below without any write.
	                    if (compiledBinary != null && !compiledBinary.isEmpty())
	                    {

	                    	ExpressionCfgData tmpBinaries = new ExpressionCfgData();
		                    tmpBinaries.exprCompiledForm=compiledBinary;
		                    tmpBinaries.exprDefinition=(String)cfgOfId.get("binaryExpr");
		                    tmpBinaries.listOfOrderedCriteriaDictionaries = ((List<String>)cfgOfId.get("criteriaCfgKey"));
		                    tmpBinaries.listOfOrderedCriteriaUUID = ((List<String>)cfgOfId.get("criteriaDictionaryKey"));
		                    tmpBinaries.listOfOrderedImpactingCriteria = ((List<String>)cfgOfId.get("impactingCriteriaKey"));
		                    // Impacting criteria are rejected without pending CA, and rejected when they are ECAs
		                    if (tmpBinaries.listOfOrderedImpactingCriteria.size()>0)
		                    {
		                    	if (noPendingCA)
		                    	{
		                    	
			                        ConfigTrace.Trace("ConfigExpressionModeler", "The target instance still has impacting criteria, it should not happen");
				                    String errMsg = "The target instance is still impacted by a Change Action, it is not supported";
				                    ConfigTrace.TraceOut("ConfigExpressionModeler");
				                    throw new Exception ("setRelConfiguration : " + errMsg);
		                    	}
		                        StringList busSelect = new StringList();
		                        busSelect.add("physicalid");
		                        busSelect.add("type");
	
		                        String tmparr[] = ((List<String>)tmpBinaries.listOfOrderedImpactingCriteria).toArray(new String[]{});
		                        BusinessObjectWithSelectList tmpbosl = BusinessObject.getSelectBusinessObjectData(context, tmparr, busSelect, false);
		                        int nbtmpbol = tmpbosl.size();
		                        for (int i = 0 ; i <nbtmpbol; i++){
		                        	BusinessObjectWithSelect bsos = (BusinessObjectWithSelect) tmpbosl.getElement(i);
		                            String id1    = bsos.getSelectData("physicalid");
		                            String type = bsos.getSelectData("type");
		                            if (id1!= null && !id1.isEmpty())
		                            {
		                                if (type!= null && !type.isEmpty())
		                                {
		                                    ConfigTrace.Trace("ConfigExpressionModeler", "found impacting criteria : "+id1+" of type : "+type);
		                                    if (ConfigInfraDicoAccess.isKindOfType(context, type, "VPMCfgApplicability"))
		                                    {
		                                        ConfigTrace.Trace("ConfigExpressionModeler", "This change data is an ECA, we do not support this case");
		                                        String errMsg = "Object is not a Change Action";
		                                        ConfigTrace.TraceOut("ConfigExpressionModeler");
		                                        throw new Exception ("setRelConfiguration : " + errMsg);
		                                    }
		                                }
		                            }
		                        }
		                    }
		                    // Ids and binaries are collected together so the filterable list and
		                    // the binaries map cover the same targets.
		                    listofIdsWithNonNullBinaries.add(id);
		                    oldnewBinaries.put(id, tmpBinaries);
	                    }
                    }
                }
                // All new binaries are written with one setNewBinaries call on a list filterable
                // built from those ids; nothing is written when none qualifies.
                if(oldnewBinaries.size()>0){
	                IConfigNavIntListOfFilterablesForSynchro filterablelListForSynchro = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createIntListOfFilterablesForSynchro(context,listofIdsWithNonNullBinaries);
	                filterablelListForSynchro.setNewBinaries(context,oldnewBinaries);
                }
                // Reached only when the batch write did not throw, so every id in newCfg is marked
                // OK.
                iter = newCfg.keySet().iterator();
                ConfigTrace.Trace("ConfigExpressionModeler", "no error, the effectivities have been set");
                while (iter.hasNext())
                {
                	String id = iter.next();
                	Map<String, String> statusForObject = new HashMap<String, String>();
                	statusForObject.put(RETURN_STATUS, OK_STATUS);
                	statusForObject.put(RETURN_MESSAGE, "");
                	errorsOnUpdates.put(id, statusForObject);
                }
            }
            catch(Exception ex)
            {
            	ConfigTrace.Trace("ConfigExpressionModeler", "an error occurred, the effectivities could not be set");
            	ConfigTrace.Trace("ConfigExpressionModeler", "exception : "+ex.getMessage());
            	// Every target in newCfg is marked KO, including those that had no binary to
            	// write.
            	Iterator<String> itr= newCfg.keySet().iterator();
                while (itr.hasNext())
                {
                	String id = itr.next();
                	Map<String, String> statusForObject = new HashMap<String, String>();
                	statusForObject.put(RETURN_STATUS, KO_STATUS);
                	statusForObject.put(RETURN_MESSAGE, ex.getMessage());
                    errorsOnUpdates.put(id, statusForObject);
                }
            }
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        
        return errorsOnUpdates;
	}
	

	/**
	 * Unset the effectivity expressions on the given relations
	 * @param context The context
	 * @param relToUnset the list of targets to unset
	 * @return the status map per relation id
	 * @throws Exception  
	 */
	private Map<String, Map<String, String>> unsetRelConfiguration( Context context, HashSet<String> relToUnset) 
		throws Exception
	{
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetRelConfiguration"); 
    	
        Map<String, Map<String, String>> errorsOnUnsets = new HashMap<String, Map<String, String>>();
        
        // A null or empty set skips all work and returns an empty map.
        if (relToUnset != null && relToUnset.size()>0) 
        {
	        IConfigFilterablesFactory filtrablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
	        
			// Each relation is unset within its own try block, so one failure only marks that id
			// KO and the rest are still processed.
			for (String id : relToUnset)
			{
				try
                {
					ConfigTrace.Trace("ConfigExpressionModeler", "unset the effectivity on relationship "+id);
	                IConfigNavInternalFilterableForSynchros objFilterable = filtrablesFactory.createInternalFilterableForSynchro(context, id);
	
	                // The same three change domains are cleared on every relation: evolution,
	                // variant and plain configuration change.
	                ArrayList<CfgDomain> listOfDomains = new ArrayList<CfgDomain>();
	                listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
	                listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
	                listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
	
	                objFilterable.unsetExpressions(context, listOfDomains);
	
	                Map<String,String> statusForObject = new HashMap<String,String>();
	                statusForObject.put(RETURN_STATUS,OK_STATUS);
	                statusForObject.put(RETURN_MESSAGE,"");
	                errorsOnUnsets.put(id,statusForObject);
                }
                catch (Exception e)
                {
	                Map<String,String> statusForObject = new HashMap<String,String>();
	                statusForObject.put(RETURN_STATUS,KO_STATUS);
	                statusForObject.put(RETURN_MESSAGE,e.getMessage());
	                errorsOnUnsets.put(id,statusForObject);
                }
			}
        }
		
        ConfigTrace.TraceOut("ConfigExpressionModeler");
		
        return errorsOnUnsets;
	}
}
