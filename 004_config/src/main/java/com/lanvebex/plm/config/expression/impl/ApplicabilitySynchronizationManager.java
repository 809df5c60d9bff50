/*
 * Propagates a change action's applicability expression onto the instances it impacts, by
 * recomputing and saving their compiled effectivity binaries. The constructor first collects the
 * change action's rejected instances. It then finds impacted instances either through unified
 * xRevision effectivity links or through ER and IRPC model effectivities, and loads their data
 * into the instance maps. Callers then use the counting and checking methods, and finally
 * synchronizeImpactedInstances. That method gathers every change referenced by those instances,
 * builds an expression context with ConfigPartialDictionaryLoader, asks the expression or
 * effectivity services for new binaries and writes them back as relationship attributes.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.enovia.changeaction.factory.XChangeActionFactory;
import com.lanvebex.enovia.changecommon.interfaces.IRelationshipHandler;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.baseentity.impl.HolderRelationShipExpression;
import com.lanvebex.plm.config.baseentity.impl.PathObject;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesInternalOnlyFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesInternalOnlyFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReader;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgEmptyApplicabilityWithImpactedItemsException;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumPublicationStatus;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Each manager is bound to one applicability expression and the finalize flag given at
 * construction. The impacted-instance maps are filled once by the constructor and only read
 * afterwards, so a new manager is needed to see database changes made after construction.
 */
public class ApplicabilitySynchronizationManager {

	/**
	 * Physical id of the object holding the applicability expression. It stays null when it cannot
	 * be read; the constructor then loads nothing and every count is zero.
	 */
	private String changeActionPID        	    = null;
	/**
	 * When true and the publication is not a rejection, synchronization enforces model rules
	 * against the change action and asks the loader to check frozen criteria in the change
	 * action's own expression. The unified path also passes the negation of this flag to the
	 * effectivity services' updateBinaries.
	 */
	private boolean isFinalize            	    = false;
	private ApplicabilityExpression applicability = null;
	/**
	 * Physical ids of instances already rejected for this change action. The set is filled before
	 * any query runs, so each query step can drop these ids.
	 */
	private HashSet<String> setOfRejectedInstances = new HashSet<>();
	/**
	 * True unless the environment variable CFG_deactivateCfgRevEffComputation is set to any value.
	 * It is read once per manager and only used on the model path, to update ConfigurationRevision
	 * effectivities after the new binaries are saved.
	 */
	private boolean activateEffectivityComputation = (null == System.getenv("CFG_deactivateCfgRevEffComputation"));

	/**
	 * Unified effectivity instance data keyed by instance physical id, filled by
	 * ConfigUnifiedEffectivitiesReader together with the reference map below. A non-empty map
	 * selects the xRevision path in every public method of this class.
	 */
	HashMap<String, ConfigUnifiedEffectivitiesInstanceData> mapOfUnifiedEffectivityInstances = new HashMap<String, ConfigUnifiedEffectivitiesInstanceData>();
	HashMap<String, ConfigUnifiedEffectivitiesReferenceData> mapOfUnifiedEffectivityReferences = new HashMap<String, ConfigUnifiedEffectivitiesReferenceData>();
	/**
	 * ER instance data keyed by relationship physical id, filled by readERInstances. Each stored
	 * entry carries at least one configuration context, because readERInstances throws before
	 * storing one that has none.
	 */
	HashMap<String, ConfigNavListOfERInstanceData> mapOfERInstances = new HashMap<String, ConfigNavListOfERInstanceData>();
	/**
	 * IRPC instance data keyed by instance physical id, filled by readIRPCInstances from the
	 * instances found in readSRs.
	 */
	HashMap<String, ConfigNavListOfInstanceData> mapOfIRPCInstances = new HashMap<String, ConfigNavListOfInstanceData>();
	/**
	 * IRPC effectivity data keyed by effectivity physical id. Each value also collects the data of
	 * the semantic relation paths found on that effectivity.
	 */
	HashMap<String, ConfigNavListOfEffectivityData> mapOfIRPCEffectivities = new HashMap<String, ConfigNavListOfEffectivityData>();
	/**
	 * Links an IRPC instance to the effectivity whose path pointed at it; computeAndUpdateBinaries
	 * skips instances with no entry here. If one instance is reached from two effectivities, the
	 * later put wins.
	 */
	HashMap<String, String> mapOfIRPCInstanceToEffectivity = new HashMap<String, String>();
	/**
	 * Models attached to a reference, keyed by reference physical id, used on the IRPC path.
	 * Values come from Configuration Context paths and, for references flagged with a config
	 * context, from readAttachedModels.
	 */
	HashMap<String, StringList> mapOfReferenceToAttachedModels = new HashMap<String, StringList>();


	/**
	 * Loading happens here rather than lazily, because rejected instances must be known before the
	 * impacted-instance queries run: each query step filters against that set. A failure to read
	 * the physical id is only traced and leaves an empty manager. Failures while reading impacted
	 * instances surface as CfgException.
	 */
	public ApplicabilitySynchronizationManager(Context ctx, ApplicabilityExpression applicability, boolean finalizing)  throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "ApplicabilitySynchronizationManager");
		ConfigTrace.Trace("MasterExpression", "Finalize : " + finalizing);

		this.applicability = applicability;
		isFinalize = finalizing;

		try {
			changeActionPID  = this.applicability.getExpressionObjHolder().getPhysicalId(ctx);
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", "error, not able to get the physical id of the Change Action");
		}

		// An empty or missing id skips both steps, so getNumberOfImpactedInstances returns 0 and
		// synchronizeImpactedInstances does nothing.
		if(changeActionPID!=null && !changeActionPID.isEmpty()) {
			ConfigTrace.Trace("MasterExpression", "changeActionPID : " + changeActionPID);
			getRejectedInstances(ctx, changeActionPID);
			retrieveImpactedInstances(ctx);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}
	
	/**
	 * Fills setOfRejectedInstances with the physical ids of the change action's rejected realized
	 * impacted instances. Any exception, including a failure to load the change action, is traced
	 * and swallowed. The set then keeps only the ids added before the failure, and the later
	 * filters drop only those.
	 */
	private void getRejectedInstances(Context iCtx, String iChangeActionPID) {
		ConfigTrace.TraceIn("MasterExpression", "getRejectedInstances");

		try { 
			// A null list from the change action leaves the set empty, so no impacted instance is
			// filtered out.
			List<IRelationshipHandler> listOfRejectedImpInstances = XChangeActionFactory.CreateChangeActionFactory()
					.retrieveChangeActionFromDb(iCtx, iChangeActionPID).getRejectedRealizedImpactedInstances(iCtx);

			if (listOfRejectedImpInstances != null) {
				ConfigTrace.Trace("MasterExpression", "number of rejected instances : " + listOfRejectedImpInstances.size());

				for( IRelationshipHandler rel: listOfRejectedImpInstances) {
					String strRejImpInstancePid = rel.getPhysicalId();
					ConfigTrace.Trace("MasterExpression", "rejected instance : " + strRejImpInstancePid );
					setOfRejectedInstances.add(strRejImpInstancePid);
				}
			}

		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", "exception : " + e);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Collects impacted ids for one family and rejects a mix of unified and model instances. It
	 * then reads full data into the maps: unified ids go to ConfigUnifiedEffectivitiesReader for
	 * both domains, and model ids go to readERInstances and readIRPCEffectivities. Every read
	 * failure becomes a CfgException of type ErrorGetSetData with the cause attached.
	 */
	private void retrieveImpactedInstances(Context ctx) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "retrieveImpactedInstances");
		ArrayList<String> listOfERInstances = new ArrayList<String>();
		ArrayList<String> listOfIRPCEffectivities = new ArrayList<String>();
		ArrayList<String> listOfUnifiedInstances = new ArrayList<String>();

		try {
			getImpactedInstancesPIDs (ctx, listOfERInstances, listOfIRPCEffectivities, listOfUnifiedInstances);
		} catch(Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Failed to retrieve impacted instances");
		}

		ConfigTrace.Trace("MasterExpression", "Number of unified effectivity impacted instances  : " + listOfUnifiedInstances.size());
		ConfigTrace.Trace("MasterExpression", "Number of old effectivity ER impacted instances   : " + listOfERInstances.size());
		ConfigTrace.Trace("MasterExpression", "Number of old effectivity IRPC impacted instances : " + listOfIRPCEffectivities.size());
		ConfigTrace.Trace("MasterExpression", "Only the last number (old effectivity IRPC) can still include rejected instances because instances are not read yet");

		// Rule: a change action impacts either xRevision graph structures or Model structures, not
		// both. For example, 2 unified ids together with 1 ER id throw here before anything is
		// read.
		if( (listOfUnifiedInstances.size()) > 0  &&  ((listOfERInstances.size()+listOfIRPCEffectivities.size()) > 0)) {
			ConfigTrace.Trace("MasterExpression", "Error, a Change Action cannot impact mixed (xRevision graph and Model) structures");
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorGetSetData, "Error, a Change Action cannot impact mixed (xRevision graph and Model) structures");
		}

		// The ER and IRPC reads only run when no unified id was found. These two reads are
		// independent and may both fill their maps.
		if(listOfUnifiedInstances.size() > 0) {
			try {
				// One call fills both mapOfUnifiedEffectivityInstances and
				// mapOfUnifiedEffectivityReferences, covering both domains.
				new ConfigUnifiedEffectivitiesReader(false).readInstances (ctx, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains, listOfUnifiedInstances, mapOfUnifiedEffectivityInstances, mapOfUnifiedEffectivityReferences, null);
			} catch (Exception e) {
				ConfigTrace.Trace("MasterExpression", e);
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Failed to read Unified Effectivity instances");
			}
		}
		else {
			if( listOfERInstances.size() > 0) {
				try {
					readERInstances(ctx, listOfERInstances);
				} catch (Exception e) {
					ConfigTrace.Trace("MasterExpression", e);
					ConfigTrace.TraceOut("MasterExpression");
					throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Failed to read ER instances");
				}
			}
			if( listOfIRPCEffectivities.size() > 0) {
				try {
					readIRPCEffectivities (ctx, listOfIRPCEffectivities);
				} catch (Exception e) {
					ConfigTrace.Trace("MasterExpression", e);
					ConfigTrace.TraceOut("MasterExpression");
					throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Failed to read IRPC instances");
				}
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	
	/**
	 * Counts loaded instances, preferring the unified map and falling back to the model maps only
	 * when it is empty. Example: no unified instances, 2 ER and 3 IRPC instances give 5. IRPC
	 * instances rejected earlier were never loaded, so they are not counted.
	 */
	public int getNumberOfImpactedInstances() {
		ConfigTrace.TraceIn("MasterExpression", "getNumberOfImpactedInstances");
		int numberOfImpactedInstances = mapOfUnifiedEffectivityInstances.size();  //case of xRevision graph
		if (numberOfImpactedInstances == 0) {  // case of models
			numberOfImpactedInstances = (mapOfERInstances.size() + mapOfIRPCInstances.size());
		}
		ConfigTrace.Trace("MasterExpression", "Number of impacted Instances : " + numberOfImpactedInstances);
		ConfigTrace.TraceOut("MasterExpression");
		return numberOfImpactedInstances;
	}


	/**
	 * Appends the physical ids of the loaded impacted instances to the caller's list without
	 * clearing it. It uses the same unified-first choice as getNumberOfImpactedInstances. The ids
	 * come from HashMap key sets, so their order is not defined.
	 */
	public void getImpactedFilterables(List<String> impactedFilterablesPIDs) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "getImpactedFilterables");
		int numberOfImpactedInstances = mapOfUnifiedEffectivityInstances.size();  //case of xRevision graph
		if (numberOfImpactedInstances == 0) {  // case of models
			numberOfImpactedInstances = (mapOfERInstances.size() + mapOfIRPCInstances.size());
			if(numberOfImpactedInstances > 0 ) {
				if(mapOfERInstances.size() > 0) {
					impactedFilterablesPIDs.addAll(mapOfERInstances.keySet());
				}
				if(mapOfIRPCInstances.size() > 0) {
					impactedFilterablesPIDs.addAll(mapOfIRPCInstances.keySet());
				}
			}
	
		} else {
			impactedFilterablesPIDs.addAll(mapOfUnifiedEffectivityInstances.keySet());
		}
		ConfigTrace.Trace("MasterExpression", "Number of impacted Instances : " + numberOfImpactedInstances);

		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Throws a plain Exception naming the first reference found without a context. For ER
	 * instances it checks the contexts read with the instance; for IRPC instances, the models
	 * recorded for the reference; for unified instances, the xRevision master id of the parent
	 * reference. Entries whose data or reference data is missing are skipped rather than reported.
	 */
	public void atLeastOneContextAttached() throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "atLeastOneContextAttached");
		
		if( mapOfUnifiedEffectivityInstances.size() == 0) {
			// check if we are in the case of models
			int nbOfIRPCInstances = mapOfIRPCInstances.size();
			int nbOfERInstances = mapOfERInstances.size();
			if ((nbOfIRPCInstances+nbOfERInstances) > 0) {
				if(nbOfERInstances > 0) {
					for (String instancePID : mapOfERInstances.keySet()) {
						ConfigNavListOfERInstanceData erInstanceData = mapOfERInstances.get(instancePID);
						if (erInstanceData != null) {
							if( erInstanceData.instanceConfigContexts == null || erInstanceData.instanceConfigContexts.size()==0 ) {
								ConfigTrace.Trace("MasterExpression", "Error, the reference " + erInstanceData.referencePID + " does not have a Model attached");
								ConfigTrace.TraceOut("MasterExpression");
								throw new Exception("Error, the reference " + erInstanceData.referencePID + " does not have a Model attached");
							}
						}
					}
				}
				if(nbOfIRPCInstances > 0) {
					for (String instancePID : mapOfIRPCInstances.keySet()) {
						ConfigNavListOfInstanceData irpcInstanceData = mapOfIRPCInstances.get(instancePID);
						if (irpcInstanceData != null) {
							// IRPC instances keep no contexts of their own, so the lookup goes
							// through the reference, and instances sharing a reference pass or
							// fail together.
							StringList irpcInstanceContexts  = mapOfReferenceToAttachedModels.get(irpcInstanceData.referencePID);
							if( irpcInstanceContexts == null || irpcInstanceContexts.size()==0 ) {
								ConfigTrace.Trace("MasterExpression", "Error, the reference " + irpcInstanceData.referencePID + " does not have a Model attached");
								ConfigTrace.TraceOut("MasterExpression");
								throw new Exception("Error, the reference " + irpcInstanceData.referencePID + " does not have a Model attached");
							}
						}
					}
				}
			}
		}
		else {
			for (String instancePID : mapOfUnifiedEffectivityInstances.keySet()) {
				ConfigUnifiedEffectivitiesInstanceData unifiedEffectivityInstanceData = mapOfUnifiedEffectivityInstances.get(instancePID);
				// The reference is found through the instance's parent reference id. A missing
				// instance or reference yields null, and that instance is not checked.
				ConfigUnifiedEffectivitiesReferenceData unifiedEffectivityReferenceData = (unifiedEffectivityInstanceData == null) ? null : mapOfUnifiedEffectivityReferences.get(unifiedEffectivityInstanceData.getParentReferencePID());
				if (unifiedEffectivityReferenceData != null) {
					String xRevisionMasterPID = unifiedEffectivityReferenceData.getxRevisionMasterPID();
					if (xRevisionMasterPID == null || xRevisionMasterPID.isEmpty()) {
						ConfigTrace.Trace("MasterExpression", "Error, the reference " + unifiedEffectivityReferenceData.getPID() + " does not have an xRevision graph attached");
						ConfigTrace.TraceOut("MasterExpression");
						throw new Exception("Error, the reference " + unifiedEffectivityReferenceData.getPID() + " does not have an xRevision graph attached");
					}
				}
			}
		}

		ConfigTrace.TraceOut("MasterExpression");
	}

	
	/**
	 * Only when change multi-model control is active, checks through checkIfModelsAreAttached that
	 * each impacted reference carries every model attached on the change action. Without control
	 * it returns with no check. Unified instances are not checked here; their model check runs
	 * inside computeAndUpdateUnifiedBinaries.
	 */
	public void allContextsAttached(Context ctx, List<String> listOfModelsAttachedOnCA) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "allContextsAttached");

		boolean hasControl = ConfigServicesToolbox.getChangeMultiModelControlActivationParam().hasChangeControl(ctx);
		if (hasControl) {
			ConfigTrace.Trace("MasterExpression", "the ChangeAction is in control");

			if( mapOfUnifiedEffectivityInstances.size() == 0) {
				// check if we are in the case of models
				int nbOfIRPCInstances = mapOfIRPCInstances.size();
				int nbOfERInstances = mapOfERInstances.size();
				if ((nbOfIRPCInstances+nbOfERInstances) > 0) {
					try {
						if(nbOfERInstances > 0) {
							for (String instancePID : mapOfERInstances.keySet()) {
								ConfigNavListOfERInstanceData erInstanceData = mapOfERInstances.get(instancePID);
								if (erInstanceData != null) {
									checkIfModelsAreAttached(ctx,  erInstanceData.referencePID, erInstanceData.instanceConfigContexts, listOfModelsAttachedOnCA);
								}
							}
						}
						if(nbOfIRPCInstances > 0) {
							for (String instancePID : mapOfIRPCInstances.keySet()) {
								ConfigNavListOfInstanceData irpcInstanceData = mapOfIRPCInstances.get(instancePID);
								if (irpcInstanceData != null) {
									// A reference absent from mapOfReferenceToAttachedModels gives
									// null, which checkIfModelsAreAttached reports as an error.
									StringList irpcInstanceContexts  = mapOfReferenceToAttachedModels.get(irpcInstanceData.referencePID);
									checkIfModelsAreAttached(ctx,  irpcInstanceData.referencePID, irpcInstanceContexts, listOfModelsAttachedOnCA);
								}
							}
						}
					} catch (Exception e) {
						ConfigTrace.TraceOut("MasterExpression");
						throw e;
					}
				}
			} else {
				// A non-empty unified map means unified instances were loaded, which this model
				// check does not handle. The case is only traced and the method returns without
				// checking.
				ConfigTrace.Trace("MasterExpression", "xRevision data, we are not supposed to be here");
			}
		}
		
		ConfigTrace.TraceOut("MasterExpression");
	}

	
	/**
	 * Recomputes and saves binaries for the loaded instances and returns how many were impacted,
	 * or 0 when none. The unified path first requires an applicability expression that is
	 * non-empty and not partly false. The model path only requires a non-empty binary expression
	 * when publishing Applicability_Validated. On the model path, the new binaries also drive the
	 * ConfigurationRevision effectivity update when activateEffectivityComputation is on.
	 */
	public int synchronizeImpactedInstances(Context ctx, EnumPublicationStatus typePublication) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "synchronizeImpactedInstances");
		int numberOfImpactedInstances = mapOfUnifiedEffectivityInstances.size();  //case of xRevision graph
		if (numberOfImpactedInstances > 0) {
			ConfigTrace.Trace("MasterExpression", "Number of impacted unified effectivity instances to synchronize : " + numberOfImpactedInstances);

			try {
				ConfigTrace.Trace("MasterExpression", "Check 01 : the applicability expression is not empty");
				// The same generated data feeds both checks, so the expression is generated once.
				IConfigExpressionServices.ExpressionCfgData applicabilityCfgData = applicability.generateExpressionConfigData(ctx);
				applicability.notEmptyExpression(ctx, applicabilityCfgData);

				ConfigTrace.Trace("MasterExpression", "Check 02 : the applicability expression is not partially or completely false");
				applicability.notFalseExpression(ctx,applicabilityCfgData);
			}
			catch( CfgException e) {
				ConfigTrace.TraceOut("MasterExpression");
				throw e;
			}

			// The map and exprCtx start empty and are filled inside
			// computeAndUpdateUnifiedBinaries: the map with each instance's effectivity data,
			// exprCtx with the loaded dictionary context.
			try{
				HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfNewUEBinaries = new HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData>();
				IConfigExpressionServices.ExpressionContext exprCtx = new IConfigExpressionServices.ExpressionContext();
				computeAndUpdateUnifiedBinaries(ctx, typePublication,  mapOfNewUEBinaries, exprCtx );
			} catch (Exception  e) {
				ConfigTrace.Trace("MasterExpression", e);
				
				// The match is on the exact simple class name, so a CfgException subclass with
				// another simple name falls through to the generic wrapper below. A matching
				// exception is rethrown as a new CfgException with the same type and message but
				// no cause.
				if( e.getClass().getSimpleName().equals("CfgException")) {
					ConfigTrace.Trace("MasterExpression", "a CfgException was raised");
					CfgException cfgE = (CfgException) e;
					String message = cfgE.getMessage();
					ConfigTrace.Trace("MasterExpression", "with message : " + message);
					ConfigTrace.TraceOut("MasterExpression");
					throw new CfgException(cfgE.getExceptionType(), message);
				}
				ConfigTrace.Trace("MasterExpression", "an Exception was raised, converting it into a generic CfgException");
				ConfigTrace.TraceOut("MasterExpression");
				// Any other exception becomes ErrorGetSetData, keeping the original as cause and
				// reusing its message.
				throw new CfgException(e, EnumCfgException.ErrorGetSetData, e.getMessage());
			}
		} else {
			numberOfImpactedInstances = (mapOfERInstances.size() + mapOfIRPCInstances.size());
			if (numberOfImpactedInstances > 0) {
				ConfigTrace.Trace("MasterExpression", "Number of impacted instances to synchronize : " + numberOfImpactedInstances);

				// Only the change ref data is generated here, because the model path only tests
				// the binary expression for emptiness, while the unified path runs full expression
				// checks.
				IConfigExpressionServices.ChangeRefData applicabilityCfgData = applicability.generateChangeRefData(ctx);

				ConfigTrace.Trace("MasterExpression", "generateChangeRefData(context).binaryExpression.exprDefinition : " + applicabilityCfgData.binaryExpression);
				// Example: a Validated publication throws when its binary expression is null, its
				// definition is null or its definition is empty. A Rejected publication with the
				// same empty expression goes on and recomputes binaries.
				if( ( typePublication.equals(EnumPublicationStatus.Applicability_Validated))
						&& ((null==applicabilityCfgData.binaryExpression) 
						|| (null==applicabilityCfgData.binaryExpression.exprDefinition) 
						|| ((applicabilityCfgData.binaryExpression.exprDefinition.isEmpty())) ) ) {
					ConfigTrace.Trace("MasterExpression", "cannot synchronize this Change Action");
					String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Change.Error.ChangeApplicabilityIsEmptyAtFinalize", "The Applicability expression is empty but there are impacted items to update.");
					CfgEmptyApplicabilityWithImpactedItemsException newCfgException = new CfgEmptyApplicabilityWithImpactedItemsException(errorMessage);
					newCfgException.toMqlNotice(ctx);
					ConfigTrace.TraceOut("MasterExpression");
					throw newCfgException;
				}

				try {
					HashMap<String, IConfigExpressionServices.ExpressionCfgData> instancePIDToNewBinariesMap = new HashMap<String, IConfigExpressionServices.ExpressionCfgData>();
					IConfigExpressionServices.ExpressionContext exprCtx = new IConfigExpressionServices.ExpressionContext();
					// Fills instancePIDToNewBinariesMap with each instance's recomputed data and
					// exprCtx with the expression context. Both are then handed to the
					// ConfigurationRevision update.
					computeAndUpdateBinaries(ctx, typePublication, instancePIDToNewBinariesMap, exprCtx);

					if(activateEffectivityComputation) {
						ConfigTrace.Trace("MasterExpression", "Now update the ConfigurationRevision effectivities of those instances, if any");
						// Runs only after the binaries were saved, and receives the same exprCtx
						// and the map of new data keyed by instance id.
						ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx).getConfigurationRevisionServices(ctx).updateCfgRevEffAfterChangeActionModification(ctx, changeActionPID, instancePIDToNewBinariesMap, exprCtx);
					}
				} catch (Exception  e) {
					ConfigTrace.Trace("MasterExpression", e);

					if( e.getClass().getSimpleName().equals("CfgException")) {
						ConfigTrace.Trace("MasterExpression", "a CfgException was raised");
						CfgException cfgE = (CfgException) e;
						String message = cfgE.getMessage();
						ConfigTrace.Trace("MasterExpression", "with message : " + message);
						ConfigTrace.TraceOut("MasterExpression");
						throw new CfgException(cfgE.getExceptionType(), message);
					}

					ConfigTrace.Trace("MasterExpression", "an Exception was raised, converting it into a generic CfgException");
					ConfigTrace.TraceOut("MasterExpression");
					throw new CfgException(e, EnumCfgException.ErrorGetSetData, e.getMessage());
				}
			}
			else {
				ConfigTrace.Trace("MasterExpression", "No impacted instances to synchronize");
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
		return numberOfImpactedInstances;
	}



	/**
	 * Picks the family by asking the applicability expression whether it is xRevision. Only one
	 * branch runs, so only one family of lists can be filled. The lists are out parameters,
	 * supplied empty by retrieveImpactedInstances.
	 */
	private void getImpactedInstancesPIDs (Context ctx, ArrayList<String> erInstancesPIDs, ArrayList<String> irpcEffectivitiesPIDs, ArrayList<String> unifiedInstaCesPIDs)   throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "getImpactedInstancesPIDs");

		boolean isChangeReferringToUnifiedEffectivity = applicability.isxRevision(ctx);

		if (isChangeReferringToUnifiedEffectivity) {
			queryUnifiedInstances(ctx, unifiedInstaCesPIDs);
		}
		else {
			queryERInstance(ctx, erInstancesPIDs);
			queryIRPCEffectivities(ctx, irpcEffectivitiesPIDs);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Reads, in one MQL print, the physical ids of relationships that reach the change action
	 * through Named Effectivity Usage, dumped with '|' separators, and keeps those not rejected.
	 * Example: a result of A|B|C with B rejected adds A and C. StringTokenizer drops empty tokens,
	 * so repeated separators add nothing.
	 */
	private void queryERInstance (Context ctx, ArrayList<String> erInstancesPIDs)  throws Exception   {
		ConfigTrace.TraceIn("MasterExpression", "queryERInstance");

		String strERPIDsOfThisLogicalFeature =
				MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump $3", new String[] {changeActionPID,"to[Named Effectivity Usage].fromrel.physicalid","|"});
		ConfigTrace.Trace("MasterExpression", "print bus $1 select $2 dump $3 with "+changeActionPID+" % to[Named Effectivity Usage].fromrel.physicalid");
		ConfigTrace.Trace("MasterExpression", "sResult : " + strERPIDsOfThisLogicalFeature);

		if(strERPIDsOfThisLogicalFeature != null && strERPIDsOfThisLogicalFeature.length() > 0){

			StringTokenizer lStrTokenizer = new StringTokenizer(strERPIDsOfThisLogicalFeature,"|");
			
			while (lStrTokenizer.hasMoreTokens()) {
				String erPID = lStrTokenizer.nextToken();

				if(erPID != null && !erPID.isEmpty()) {
					// check if the ER has not been rejected before
					if( setOfRejectedInstances.contains(erPID)) {
						ConfigTrace.Trace("MasterExpression", "ER instance ["+ erPID + "] has been rejected before for this CA so is now ignored");
						continue;
					}
					erInstancesPIDs.add(erPID);
					ConfigTrace.Trace("MasterExpression", "ER instance ["+ erPID + "] is added to the list of impacted ER instances");
				}
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Finds the effectivity objects that point at the expression holder through the
	 * CFG_ExpressionImpactingCriteriaReference4 semantic relation role, and collects their
	 * physical ids. Rejection is not applied here, because these ids are effectivities, not
	 * instances; readSRs filters the instances they lead to.
	 */
	private void queryIRPCEffectivities (Context ctx, ArrayList<String> irpcEffectivitiesPIDs)  throws Exception   {
		ConfigTrace.TraceIn("MasterExpression", "queryIRPCEffectivities");

		List listOfIRPCEffectivities = PathObject.retrievePointingObjectsBySR(ctx, this.applicability.getExpressionObjHolder(), "CFG_ExpressionImpactingCriteriaReference4");
		if(null != listOfIRPCEffectivities
				&& listOfIRPCEffectivities.size() > 0) {
			for (int i=0 ; i<listOfIRPCEffectivities.size() ; i++) {
				// Each pointing object is cast to HolderBusExpression. An object of another kind
				// raises ClassCastException, which retrieveImpactedInstances turns into a
				// CfgException.
				HolderBusExpression holder = (HolderBusExpression) listOfIRPCEffectivities.get(i);
				String irpcEffectivityPID = holder.getPhysicalId(ctx);
				if (irpcEffectivityPID != null && !irpcEffectivityPID.isEmpty()) {
					irpcEffectivitiesPIDs.add(irpcEffectivityPID);
					ConfigTrace.Trace("MasterExpression", "IRPC effectivity ["+ irpcEffectivityPID + "] is added to the list of impacted IRPC effectivities");
				}
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	
	/**
	 * Runs only when the CFG_X_REVISION flag is enabled. Otherwise the list stays empty and, since
	 * the model queries were skipped, nothing is impacted. The query searches all vaults for
	 * relationships of type relEffectivityImpCriteria and takes each one's fromrel physical id as
	 * an impacted instance.
	 */
	private void queryUnifiedInstances (Context ctx, ArrayList<String> unifiedInstancesPIDs)  throws Exception   {
		ConfigTrace.TraceIn("MasterExpression", "queryUnifiedInstances");

		if ( ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_X_REVISION).isParameterEnabled(ctx) ) {

			// *** GET THE IMPACTING INSTANCES *** //
			RelationshipQuery allocQuery =new RelationshipQuery();
			allocQuery.setVaultPattern("*");
			allocQuery.setRelationshipType(xRevisionStrings.relEffectivityImpCriteria);
			// Equality on the target PID attribute is what links a relationship to this change
			// action.
			String strWhere="attribute["+xRevisionStrings.attrEffImpCriteriaTargetPID+"]=="+changeActionPID;
			allocQuery.setWhereExpression(strWhere);
			ConfigTrace.Trace("MasterExpression", "query where expr for allocations : attribute["+xRevisionStrings.attrEffImpCriteriaTargetPID+"]==" + this.changeActionPID);

			StringList busSelect = new StringList();
			busSelect.add("fromrel.physicalid");
			RelationshipQueryIterator allocItr=null;
			try { 
				// Only fromrel.physicalid is selected, since the instance id is all this step
				// needs from each relationship.
				allocItr = allocQuery.getIterator(ctx,busSelect,(short)1,null,false);
				while(allocItr.hasNext()) {
					RelationshipWithSelect allocInfo = (RelationshipWithSelect) allocItr.next();
					if (allocInfo != null) {
						String unifiedInstancePID = allocInfo.getSelectData("fromrel.physicalid");
						if (unifiedInstancePID != null && !unifiedInstancePID.isEmpty()) {
							// check if the instance has not been rejected before
							if( setOfRejectedInstances.contains(unifiedInstancePID)) {
								ConfigTrace.Trace("MasterExpression", "unified effectivity instance ["+ unifiedInstancePID + "] has been rejected before for this CA so is now ignored");
								continue;
							}
							ConfigTrace.Trace("MasterExpression", "impacted unified effectivity instance PID : " + unifiedInstancePID);
							unifiedInstancesPIDs.add(unifiedInstancePID);
						}
					}
				}
			} catch (MatrixException e ) {
				// A MatrixException is replaced by a plain Exception naming the change action,
				// without the original cause. The iterator and query are still closed in finally.
				allocQuery.close(ctx);
				throw new Exception ("Error during the query to get the impacting instances of " + changeActionPID);
			} finally {
				if ( null != allocItr) {
					allocItr.close();
				}
				allocQuery.close(ctx);
			}


		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Loads ER instance data with one bulk relationship select: the filterable selects from
	 * ConfigFilterablesFactory plus the parent reference fields. Every instance must end with at
	 * least one configuration context; otherwise the read throws and the remaining rows are not
	 * stored. Instances are stored in mapOfERInstances keyed by their own physicalid select.
	 */
	private void readERInstances(Context ctx, ArrayList<String> erInstancePIDs) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "readERInstances") ;

		String[] instancePIDs = new String [erInstancePIDs.size()];

		for (int i = 0; i < erInstancePIDs.size() ; i++) {
			instancePIDs[i] = erInstancePIDs.get(i);
		}

		// The reference-side selects are added so that one getSelectRelationshipData call returns
		// both instance and reference data.
		StringList sl = ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();
		
		sl.add("physicalid");
		sl.add("from.physicalid");
		sl.add("from.type");
		sl.add("from.paths[Configuration Context].path.element[0]");
		sl.add("from.interface[ConfiguredReference]");
		sl.add("from.attribute[ConfiguredReference.V_RefEffectivityKind]");

		// Each returned row is identified by its own physicalid select rather than by its position
		// in instancePIDs.
		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(ctx, instancePIDs, sl);

		ConfigTrace.Trace("MasterExpression", "dataList.size : " + dataList.size());

		for (int i = 0; i < dataList.size(); i++) 
		{

			RelationshipWithSelect ri = (RelationshipWithSelect) dataList.getElement(i);
			String instancePID = ri.getSelectData("physicalid");
			String instanceHasConfigEffectivity = ri.getSelectData(ConfigFilterablesFactory.SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
			String instanceEffExpressionBinary = ri.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
			String instanceEffOrderedCriteria = ri.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);
			String instanceEffImpactingCriteria = ri.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
			String instanceEffCriteriaDictionary = ri.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);
			String instanceEffCompiledForm = ri.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
			
			StringList instanceConfigContexts =  ri.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_CONFIGURATION_CONTEXT);  // list of VPMCfgContext(s)
			StringList instanceNamedEffectivities =  ri.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_NAMED_EFFECTIVITY);  // list of Named Effectivities
			
			ConfigTrace.Trace("MasterExpression", "") ;

			String referencePID = ri.getSelectData("from.physicalid");
			String referenceType = ri.getSelectData("from.type");
			String referenceHasCfgRefInterface = ri.getSelectData("from.interface[ConfiguredReference]");
			String referenceEffectivityKind = ri.getSelectData("from.attribute[ConfiguredReference.V_RefEffectivityKind]");
	
			// Fallback for references whose models are linked through Configuration Context paths
			// instead of the direct context ids. Each path value is split on commas, and its third
			// field is kept when there are at least three. Example: a value x,y,M1 adds M1, while
			// a value x,y adds nothing.
			if( instanceConfigContexts == null || instanceConfigContexts.size() == 0 ) {
				StringList modelPids = ri.getSelectDataList("from.paths[Configuration Context].path.element[0]");
				if (null != modelPids && modelPids.size() > 0){
					ConfigTrace.Trace("ConfigExpressionModeler", "the reference " + referencePID + " has Models attached with paths (new schema)");
					
					instanceConfigContexts = new StringList();
					for (int iPath = 0; iPath < modelPids.size(); ++iPath) {
						String[] modelPid = modelPids.get(iPath).split(",");
						
						if (null != modelPid && modelPid.length >= 3) {
							instanceConfigContexts.add(modelPid[2]);
						}
					}	
				}
			}

			ConfigTrace.Trace("MasterExpression", "inst PID                : " + instancePID) ;
			ConfigTrace.Trace("MasterExpression", "inst has effectivity    : " + instanceHasConfigEffectivity) ;
			ConfigTrace.Trace("MasterExpression", "inst eff expression binary                      : " + instanceEffExpressionBinary) ;
			ConfigTrace.Trace("MasterExpression", "inst eff expression ordered criteria            : " + instanceEffOrderedCriteria) ;
			ConfigTrace.Trace("MasterExpression", "inst eff expression ordered impacting criteria  : " + instanceEffImpactingCriteria) ;
			ConfigTrace.Trace("MasterExpression", "inst eff expression ordered criteria dictionary : " + instanceEffCriteriaDictionary) ;
			ConfigTrace.Trace("MasterExpression", "inst eff expression compiled form               : " + instanceEffCompiledForm) ;

			if( instanceConfigContexts != null) {
				ConfigTrace.Trace("MasterExpression", "inst ids configuration context                  : " + instanceConfigContexts.toString()) ;
			}
			else {
				ConfigTrace.Trace("MasterExpression", "inst ids configuration context                  : - ") ;
			}

			if( instanceNamedEffectivities != null) {
				ConfigTrace.Trace("MasterExpression", "inst ids named effectivities                    : " + instanceNamedEffectivities.toString()) ;
			}
			else {
				ConfigTrace.Trace("MasterExpression", "inst ids named effectivities                    : - ") ;
			}

			ConfigTrace.Trace("MasterExpression", "ref PID                 : " + referencePID) ;
			ConfigTrace.Trace("MasterExpression", "ref type                : " + referenceType) ;
			ConfigTrace.Trace("MasterExpression", "ref effectivity kind    : " + referenceEffectivityKind) ;
			
			ConfigNavListOfERInstanceData erInstanceData = new ConfigNavListOfERInstanceData() ;
			
			erInstanceData.instancePID                  = instancePID ;
			erInstanceData.instanceHasConfigEffectivity = instanceHasConfigEffectivity ;
			erInstanceData.instanceEffExpressionBinary  = instanceEffExpressionBinary ;
			erInstanceData.instanceEffOrderedCriteria   = instanceEffOrderedCriteria ;
			erInstanceData.instanceEffImpactingCriteria = instanceEffImpactingCriteria ;
			erInstanceData.instanceEffCriteriaDictionary= instanceEffCriteriaDictionary ;
			erInstanceData.instanceEffCompiledForm      = instanceEffCompiledForm ;
			erInstanceData.instanceConfigContexts       = instanceConfigContexts ;
			erInstanceData.instanceNamedEffectivities   = instanceNamedEffectivities ;
			erInstanceData.referencePID                 = referencePID ;
			erInstanceData.referenceType                = referenceType ;
			erInstanceData.referenceEffKind             = referenceEffectivityKind;
			
			// Checked after the fallback, so an instance passes if either source gave at least one
			// context. The exception aborts the remaining rows and becomes a CfgException in
			// retrieveImpactedInstances.
			if( instanceConfigContexts == null || instanceConfigContexts.size()==0 ) {
				ConfigTrace.Trace("MasterExpression", "Error, the reference " + referencePID + " does not have any Model attached");
				ConfigTrace.TraceOut("MasterExpression");
				throw new Exception ("Error, the reference " + referencePID + " does not have any Model attached");
			}
			
			mapOfERInstances.put(instancePID,erInstanceData);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Reads the IRPC effectivities in bulk, then follows their semantic relation paths in readSRs
	 * to find the IRPC instances, then loads those instances in readIRPCInstances. Each
	 * effectivity gets fresh empty SR lists for readSRs to fill. Every path id of an effectivity
	 * maps to that same data object, so several paths accumulate into one entry.
	 */
	private void readIRPCEffectivities(Context ctx, ArrayList<String> irpcEffectivitiesPIDs) throws Exception
	{
		ConfigTrace.TraceIn("MasterExpression", "readIRPCEffectivities");

		ArrayList<String> irpcInstancesPIDs = new  ArrayList<String>();
		String[] effectivitiesPIDs = new String [irpcEffectivitiesPIDs.size()];

		for (int i = 0; i < irpcEffectivitiesPIDs.size(); i++) {
			effectivitiesPIDs[i] = irpcEffectivitiesPIDs.get(i);
		}

		StringList listOfSRPIDs = new StringList();
		HashMap<String, ConfigNavListOfEffectivityData> mapSR2EffectivityData = new HashMap<String, ConfigNavListOfEffectivityData>();
		ConfigNavListOfEffectivityData irpcEffectivityData = null;
		String irpcEffectivityPID = null;
		String irpcEffectivityBinaryExpression = null;
		String irpcEffectivityPathId = null;

		//-------------------------  get effectivities data -----------------------------------------------------------------------------------------
		StringList sl = new StringList();
		sl.add("physicalid");
		sl.add("attribute[VPMCfgCoreExpression.V_Expression]");
		sl.add("paths[SemanticRelation].path.id");

		BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(ctx, effectivitiesPIDs, sl);

		ConfigTrace.Trace("MasterExpression", "dataList.size : " + dataList.size());

		for (int i = 0; i < dataList.size(); i++) 
		{
			BusinessObjectWithSelect irpcEff = (BusinessObjectWithSelect) dataList.getElement(i);
			irpcEffectivityPID              = irpcEff.getSelectData("physicalid");
			irpcEffectivityBinaryExpression = irpcEff.getSelectData("attribute[VPMCfgCoreExpression.V_Expression]");
			StringList  irpcEffectivityPathIds     = irpcEff.getSelectDataList("paths[SemanticRelation].path.id");
			ConfigTrace.Trace("MasterExpression", "") ;
			ConfigTrace.Trace("MasterExpression", "effectivity PID               : " + irpcEffectivityPID) ;
			ConfigTrace.Trace("MasterExpression", "effectivity binary expression : " + irpcEffectivityBinaryExpression) ;
			ConfigTrace.Trace("MasterExpression", "paths ids                     : " + irpcEffectivityPathIds) ;

			irpcEffectivityData = new ConfigNavListOfEffectivityData() ;
			irpcEffectivityData.effectivityPID                   = irpcEffectivityPID;
			irpcEffectivityData.effectivityBinaryExpression      = irpcEffectivityBinaryExpression;
			irpcEffectivityData.SRPIDs  = new StringList();
			irpcEffectivityData.SRLIDs  = new StringList();
			irpcEffectivityData.SRTypes = new StringList();
			irpcEffectivityData.SR1PIDs  = new StringList();
			irpcEffectivityData.SR1LIDs  = new StringList();
			irpcEffectivityData.SR1Types = new StringList();
			irpcEffectivityData.SRAppIndexes = new StringList();
			irpcEffectivityData.SRRoles = new StringList();

			for (int j=0; j<irpcEffectivityPathIds.size(); j++) {
				irpcEffectivityPathId = irpcEffectivityPathIds.get(j);
				listOfSRPIDs.add(irpcEffectivityPathId);
				mapSR2EffectivityData.put(irpcEffectivityPathId, irpcEffectivityData);
			}
			mapOfIRPCEffectivities.put(irpcEffectivityPID, irpcEffectivityData);
		}

		// Each stage runs only when the previous one produced ids, so effectivities without paths
		// stop here with no instances loaded.
		if( listOfSRPIDs.size() > 0) {
			readSRs(ctx, listOfSRPIDs, mapSR2EffectivityData, irpcInstancesPIDs);
		}
		if( irpcInstancesPIDs.size() > 0) {
			readIRPCInstances( ctx, irpcInstancesPIDs );
		}

		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Reads every collected path in one getSelectPathData call and appends each path's element and
	 * attribute values to the lists of the effectivity that owns it, skipping null values. A path
	 * whose role is CFG_FilterableObjectReference7 names an IRPC instance in element[0]. Unless
	 * that instance was rejected, it is queued for loading and linked back to its effectivity.
	 */
	private void readSRs(Context ctx, StringList listOfSRPIDs, HashMap<String, ConfigNavListOfEffectivityData> mapSR2EffectivityData, ArrayList<String> irpcInstancesPIDs) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "readSRs");

		StringList sl = new StringList();
		sl.add("id");
		sl.add("element[0].physicalid");
		sl.add("element[0].logicalid");
		sl.add("element[0].type");
		sl.add("element[1].physicalid");
		sl.add("element[1].logicalid");
		sl.add("element[1].type");
		sl.add("attribute[AppIndex]");
		sl.add("attribute[RoleSemantics]");

		// Paths from all effectivities are read together; the id select on each row links it back
		// to its effectivity through mapSR2EffectivityData.
		Iterator itSR = Path.getSelectPathData(ctx, listOfSRPIDs.toArray(new String[listOfSRPIDs.size()]), sl).iterator();
		String irpcEffectivityPathId = null;
		String irpcEffectivitySRPID  = null;
		String irpcEffectivitySRLID  = null;
		String irpcEffectivitySRType = null;
		String irpcEffectivitySR1PID  = null;
		String irpcEffectivitySR1LID  = null;
		String irpcEffectivitySR1Type = null;
		String irpcEffectivitySRAppIndex  = null;
		String irpcEffectivitySRRole  = null;
		ConfigNavListOfEffectivityData parentIRPCEffectivityData = null;

		PathWithSelect sr = null;
		while (itSR.hasNext()) {
			sr = (PathWithSelect) itSR.next();
			irpcEffectivityPathId        = sr.getSelectData("id");
			irpcEffectivitySRPID         = sr.getSelectData("element[0].physicalid");
			irpcEffectivitySRLID         = sr.getSelectData("element[0].logicalid");
			irpcEffectivitySRType        = sr.getSelectData("element[0].type");
			irpcEffectivitySR1PID        = sr.getSelectData("element[1].physicalid");
			irpcEffectivitySR1LID        = sr.getSelectData("element[1].logicalid");
			irpcEffectivitySR1Type       = sr.getSelectData("element[1].type");
			irpcEffectivitySRAppIndex    = sr.getSelectData("attribute[AppIndex]");
			irpcEffectivitySRRole        = sr.getSelectData("attribute[RoleSemantics]");
			ConfigTrace.Trace("MasterExpression", "SR id : " + irpcEffectivityPathId + " | " + irpcEffectivitySRPID + "," + irpcEffectivitySRLID + "," + irpcEffectivitySRType + "," + irpcEffectivitySR1PID + "," + irpcEffectivitySR1LID + "," + irpcEffectivitySR1Type + "," + irpcEffectivitySRAppIndex + "," + irpcEffectivitySRRole + " |");
			// add data to the parent effectivity
			parentIRPCEffectivityData = mapSR2EffectivityData.get(irpcEffectivityPathId);					
			// Paths not found in mapSR2EffectivityData are ignored.
			if( parentIRPCEffectivityData != null ) {
				if( irpcEffectivitySRPID != null) {
					parentIRPCEffectivityData.SRPIDs.add( irpcEffectivitySRPID );
				}
				if( irpcEffectivitySRLID != null ) {
					parentIRPCEffectivityData.SRLIDs.add( irpcEffectivitySRLID );
				}
				if( irpcEffectivitySRType != null) {
					parentIRPCEffectivityData.SRTypes.add( irpcEffectivitySRType );				
				}
				if( irpcEffectivitySR1PID != null) {
					parentIRPCEffectivityData.SR1PIDs.add( irpcEffectivitySR1PID );
				}
				if( irpcEffectivitySR1LID != null ) {
					parentIRPCEffectivityData.SR1LIDs.add( irpcEffectivitySR1LID );
				}
				if( irpcEffectivitySR1Type != null) {
					parentIRPCEffectivityData.SR1Types.add( irpcEffectivitySR1Type );
				}
				if( irpcEffectivitySRAppIndex != null) {
					parentIRPCEffectivityData.SRAppIndexes.add( irpcEffectivitySRAppIndex );
				}
				if( irpcEffectivitySRRole != null) {
					parentIRPCEffectivityData.SRRoles.add( irpcEffectivitySRRole );
					// The rejected check comes after the path data was appended. A rejected
					// instance therefore still appears in the effectivity's SR lists, but is
					// neither queued nor linked in mapOfIRPCInstanceToEffectivity.
					if( irpcEffectivitySRRole.equals("CFG_FilterableObjectReference7") ){
						// check if the IRPC instance has not been rejected before
						if( setOfRejectedInstances.contains(irpcEffectivitySRPID)) {
							ConfigTrace.Trace("MasterExpression", "IRPC instance ["+ irpcEffectivitySRPID + "] has been rejected before for this CA so is now ignored");
							continue;
						}
						// An instance reached by several paths is queued each time;
						// mapOfIRPCInstances later keeps one entry per id.
						irpcInstancesPIDs.add( irpcEffectivitySRPID );
						mapOfIRPCInstanceToEffectivity.put(irpcEffectivitySRPID, parentIRPCEffectivityData.effectivityPID);
					}
				}
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Loads the IRPC instances and their parent references in one relationship select and decides
	 * how each reference's models will be known. A reference with V_hasConfigContext TRUE is
	 * queued for readAttachedModels; one carrying the ConfiguredReference interface TRUE is
	 * accepted as is. Any other reference aborts the read with an exception. Model lists from
	 * Configuration Context paths are stored directly in mapOfReferenceToAttachedModels.
	 */
	private void readIRPCInstances(Context ctx, ArrayList<String> irpcInstancesPIDs) throws Exception
	{
		ConfigTrace.TraceIn("MasterExpression", "readIRPCInstances");

		HashMap<String, StringList> mapOfIRPCReferencesNeedingAttachedConfigContextsRead = new HashMap<String, StringList>();

		String[] instancePIDs = new String [irpcInstancesPIDs.size()];

		for (int i = 0; i < irpcInstancesPIDs.size() ; i++) {
			instancePIDs[i] = irpcInstancesPIDs.get(i);
		}

		StringList sl = new StringList();
		sl.add("physicalid");
		sl.add("attribute[PLMInstance.V_hasConfigEffectivity]");
		sl.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
		sl.add("from.physicalid");
		sl.add("from.attribute[PLMReference.V_hasConfigContext]");
		sl.add("from.attribute[PLMReference.V_EffectivityKind]");
		sl.add("from.type");
		sl.add("from.paths[Configuration Context].path.element[0]"); // list of VPMCfgContext(s)
		sl.add("from.interface[ConfiguredReference]");
		sl.add("from.attribute[ConfiguredReference.V_RefEffectivityKind]");

		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(ctx, instancePIDs, sl);

		ConfigTrace.Trace("MasterExpression", "dataList.size : " + dataList.size());

		for (int i = 0; i < dataList.size(); i++) 
		{
			RelationshipWithSelect ri = (RelationshipWithSelect) dataList.getElement(i);
			String irpcInstancePID = ri.getSelectData("physicalid");
			String instanceHasConfigEffectivity = ri.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");
			String instanceEffCompiledForm = ri.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");

			String irpcInstanceReferencePID = ri.getSelectData("from.physicalid");
			String irpcInstanceReferenceHasConfigContext = ri.getSelectData("from.attribute[PLMReference.V_hasConfigContext]");
			String irpcInstanceReferenceEffectivityKind = ri.getSelectData("from.attribute[PLMReference.V_EffectivityKind]");
			String irpcInstanceReferenceType = ri.getSelectData("from.type");
			String irpcInstanceReferenceHasCfgRefInterface = ri.getSelectData("from.interface[ConfiguredReference]");
			String irpcInstanceReferenceEffectivityKind_CfgRef = ri.getSelectData("from.attribute[ConfiguredReference.V_RefEffectivityKind]");

			StringList modelPids = ri.getSelectDataList("from.paths[Configuration Context].path.element[0]");
			if (null != modelPids && modelPids.size() > 0){
				StringList models = new StringList();
				for (int iPath = 0; iPath < modelPids.size(); ++iPath) {
					// Same comma rule as for ER instances: the third field of each path value is
					// kept as the model id, and values with fewer than three fields are dropped.
					String[] modelPid = modelPids.get(iPath).split(",");
					if (null != modelPid && modelPid.length >= 3) {
						models.add(modelPid[2]);
					}
				}
				mapOfReferenceToAttachedModels.put(irpcInstanceReferencePID, models);
				ConfigTrace.Trace("ConfigExpressionModeler", "the reference " + irpcInstanceReferencePID + " has Models attached with paths (new schema) : " + models);
			}
			
			// A non-empty effectivity kind from the ConfiguredReference attribute overrides the
			// PLMReference one.
			if( irpcInstanceReferenceEffectivityKind_CfgRef != null && !irpcInstanceReferenceEffectivityKind_CfgRef.isEmpty() ) {
				irpcInstanceReferenceEffectivityKind = irpcInstanceReferenceEffectivityKind_CfgRef;
			}
			ConfigTrace.Trace("MasterExpression", "") ;
			ConfigTrace.Trace("MasterExpression", "inst PID                : " + irpcInstancePID) ;
			ConfigTrace.Trace("MasterExpression", "inst has effectivity    : " + instanceHasConfigEffectivity) ;
			ConfigTrace.Trace("MasterExpression", "inst compiled form      : " + instanceEffCompiledForm) ;
			ConfigTrace.Trace("MasterExpression", "ref PID                 : " + irpcInstanceReferencePID) ;
			ConfigTrace.Trace("MasterExpression", "ref has config context  : " + irpcInstanceReferenceHasConfigContext) ;
			ConfigTrace.Trace("MasterExpression", "ref eff kind            : " + irpcInstanceReferenceEffectivityKind) ;
			ConfigTrace.Trace("MasterExpression", "ref type                : " + irpcInstanceReferenceType) ;
			ConfigTrace.Trace("MasterExpression", "ref has CfgRef interface: " + irpcInstanceReferenceHasCfgRefInterface) ;


			ConfigNavListOfInstanceData irpcInstanceData = new ConfigNavListOfInstanceData();
			irpcInstanceData.instancePID         = irpcInstancePID ;
			irpcInstanceData.instanceHasConfigEffectivity = instanceHasConfigEffectivity ;
			irpcInstanceData.instanceCompiledForm = instanceEffCompiledForm ;
			irpcInstanceData.referencePID        = irpcInstanceReferencePID ;
			irpcInstanceData.referenceHasConfigContext = irpcInstanceReferenceHasConfigContext ;
			irpcInstanceData.referenceEffectivityKind = irpcInstanceReferenceEffectivityKind;
			irpcInstanceData.referenceType        = irpcInstanceReferenceType;

			// The instance is stored before its reference is checked, so an instance whose
			// reference fails is already in the map when the exception leaves.
			mapOfIRPCInstances.put(irpcInstancePID, irpcInstanceData);

			// The comparison ignores case, so TRUE, true and True all queue the reference. The
			// null map value is a placeholder that readAttachedModels replaces.
			if( irpcInstanceReferenceHasConfigContext != null && !irpcInstanceReferenceHasConfigContext.isEmpty() && irpcInstanceReferenceHasConfigContext.equalsIgnoreCase("TRUE") ) {
				mapOfIRPCReferencesNeedingAttachedConfigContextsRead.put(irpcInstanceReferencePID, null );
			}
			else {
				if( irpcInstanceReferenceHasCfgRefInterface != null && !irpcInstanceReferenceHasCfgRefInterface.isEmpty() && irpcInstanceReferenceHasCfgRefInterface.equalsIgnoreCase("TRUE") ) {
					// ok nothing to do
				}
				else {
					ConfigTrace.Trace("MasterExpression", "Error, the reference " + irpcInstanceReferencePID + " does not have any Model attached");
					ConfigTrace.TraceOut("MasterExpression");
					throw new Exception ("Error, the reference " + irpcInstanceReferencePID + " does not have any Model attached");					
				}
			}

		}

		if( mapOfIRPCReferencesNeedingAttachedConfigContextsRead.size() > 0) {
			readAttachedModels( ctx, mapOfIRPCReferencesNeedingAttachedConfigContextsRead );
		}
		// putAll runs after readAttachedModels, so for a queued reference the queried list
		// replaces any path-derived list. A queued reference that the queries did not resolve ends
		// with a null value.
		mapOfReferenceToAttachedModels.putAll(mapOfIRPCReferencesNeedingAttachedConfigContextsRead);

		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Resolves the models attached to the given references in two MQL temp queries and writes them
	 * into the caller's map, keyed by reference physical id. The first query finds each
	 * reference's owned VPMCfgContext. The second reads, for each context, the element[0] physical
	 * ids and types of its semantic relation paths. An empty first result throws.
	 */
	private void readAttachedModels(Context ctx, HashMap<String, StringList> mapOfRefs2AttachedModels) throws Exception
	{

		ConfigTrace.TraceIn("MasterExpression", "readAttachedModels") ;

		StringBuffer where = null;
		String refPIDs [] = mapOfRefs2AttachedModels.keySet().toArray(new String[0]);

		ConfigConfigurationsServices ccs = new ConfigConfigurationsServices();
		where = ccs.buildWhereClauseForQueryWithMatchlist("physicalid", refPIDs);

		String select1   = new String("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		String select2   = new String("physicalid");
		String type      = new String("PLMReference");
		String name      = new String("*");
		String rev       = new String("*");

		ConfigTrace.Trace("MasterExpression", "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7 #" + type + "#" + name + "#" + rev + "#" + where.toString() + "#" + select1 + "#" + select2 + "#%");

		// Each output line holds type, name and revision followed by the selected values,
		// separated by %. The reference physicalid comes last because it is the last select.
		String refQueryFull = MqlUtil.mqlCommand(ctx, "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7", true, new String[] {type,name,rev,where.toString(),select1,select2,"%"});
		ConfigTrace.Trace("MasterExpression", "refQueryFull : " + refQueryFull);
		if( refQueryFull.isEmpty() ) {
			ConfigTrace.TraceOut("MasterExpression");
			throw new Exception("ERROR: Unable to find contexts attached to the references");
		}

		String[] THEPRODUCT_STRING_TOKENS = null;
		String linesString[] = refQueryFull.split("\n");
		String currentLine = null;
		String contextPID = null;
		String referencePID = null;
		List<String> listContextPIDs = new ArrayList();
		HashMap<String, String> mapContexts2Refs = new HashMap<String, String>();
		StringList atContextsSelectFilterStringList = null;

		for(String line : linesString ){

			currentLine = line;
			if(currentLine!=null && !currentLine.isEmpty()){
				// tokenize the line
				THEPRODUCT_STRING_TOKENS = currentLine.split("%");
				int nbToken = THEPRODUCT_STRING_TOKENS.length;
				// Only the second-to-last token is read as the context, so one context per line is
				// recorded. If two references share a context, mapContexts2Refs keeps the later
				// reference.
				referencePID = THEPRODUCT_STRING_TOKENS[nbToken-1];
				// get the context pid
				contextPID = THEPRODUCT_STRING_TOKENS[nbToken-2];
				listContextPIDs.add(contextPID);
				mapContexts2Refs.put(contextPID, referencePID);

				ConfigTrace.Trace("MasterExpression", "") ;
				ConfigTrace.Trace("MasterExpression", "Reference PID     : " + referencePID);
				ConfigTrace.Trace("MasterExpression", "VPMCfgContext PID : " + contextPID);
			}
		}

		where = ccs.buildWhereClauseForQueryWithMatchlist("physicalid", listContextPIDs.toArray(new String[0]));

		select1   = new String("paths[SemanticRelation].path.element[0].physicalid");
		select2   = new String("paths[SemanticRelation].path.element[0].type");
		String select3 = new String("physicalid");

		type = new String("VPMCfgContext");
		name = new String("*");
		rev  = new String("*");

		ConfigTrace.Trace("MasterExpression", "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8 #" + type + "#" + name + "#" + rev + "#" + where.toString() + "#" + select1 + "#" + select2 + "#" + select3 +  "#%");

		// The selects are ordered so that the path element ids come before their types and the
		// context physicalid comes last; the token scan below depends on this order.
		String configContextIDsQueryResult = MqlUtil.mqlCommand(ctx, "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8", new String[] {type,name,rev,where.toString(),select1,select2,select3,"%"});
		ConfigTrace.Trace("MasterExpression", "queryContextsResult : " + configContextIDsQueryResult);

		String linesString2[] = configContextIDsQueryResult.split("\n");

		for(String line : linesString2 ){
			currentLine = line;

			if(currentLine!=null && !currentLine.isEmpty()){
				// tokenize the line
				THEPRODUCT_STRING_TOKENS = currentLine.split("%");
				int nbToken = THEPRODUCT_STRING_TOKENS.length;
				contextPID = THEPRODUCT_STRING_TOKENS[nbToken-1];
				referencePID = mapContexts2Refs.get(contextPID);

				ConfigTrace.Trace("MasterExpression", "") ;
				ConfigTrace.Trace("MasterExpression", "Reference PID     : " + referencePID);
				ConfigTrace.Trace("MasterExpression", "VPMCfgContext PID : " + contextPID);

				boolean stopBecauseWeFoundATypeNow = false;
				configContextIDsQueryResult = "";
				atContextsSelectFilterStringList = new StringList(nbToken);
				// Scans from index 3, past type, name and revision, up to the token before the
				// context id. It stops at the first token that is a kind of Model type, since the
				// ids precede the types in the dump. Example:
				// VPMCfgContext%n%r%P1%P2%Model%Model%C1 keeps P1 and P2 for the reference of C1.
				for( int j=3 ; j < nbToken-1 && stopBecauseWeFoundATypeNow == false; j++ ) {
					configContextIDsQueryResult = THEPRODUCT_STRING_TOKENS[j];
					boolean isAType = ConfigInfraDicoAccess.isKindOfType(ctx, configContextIDsQueryResult, "Model");
					if(isAType) {
						ConfigTrace.Trace("MasterExpression", "we need to stop adding model pids because we found a type");
						stopBecauseWeFoundATypeNow = true;
						// With the flag set, continue ends the loop through its condition without
						// adding the type token.
						continue;  // get out of the for loop
					}
					atContextsSelectFilterStringList.add(configContextIDsQueryResult);
					ConfigTrace.Trace("MasterExpression", "  attached Model PID : " + configContextIDsQueryResult);					
				}
				
				// A context not returned by the first query gives a null reference key here.
				mapOfRefs2AttachedModels.put(referencePID, atContextsSelectFilterStringList);
			}
		}

		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Recomputes compiled binaries for ER and IRPC instances. It first builds one expression
	 * config data per instance in parallel arrays, and gathers every change referenced by those
	 * instances and the contexts attached to them. It then loads a partial dictionary into
	 * exprCtx, calls the expression services' updateBinaries and saves the results. When
	 * finalizing anything but a rejection, model rules and enabled criteria are also checked per
	 * reference.
	 */
	private void computeAndUpdateBinaries(Context ctx, EnumPublicationStatus typePublication, HashMap<String, IConfigExpressionServices.ExpressionCfgData> mapOfNewBinaries, IConfigExpressionServices.ExpressionContext exprCtx) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "computeAndUpdateBinaries");

		List listOfModelsAttachedOnCA = null;
		// Finalizing a non-rejected publication requires the change action to carry at least one
		// model; a null list and an empty list are separate errors.
		if( isFinalize && !(typePublication.equals(EnumPublicationStatus.Applicability_Rejected)) ) {
			listOfModelsAttachedOnCA  = this.applicability.getAttachedModels(ctx);
			ConfigTrace.Trace("MasterExpression", "Finalizing the CA on which those Models are attached : " + listOfModelsAttachedOnCA);
			if( listOfModelsAttachedOnCA == null ) {
				ConfigTrace.Trace("MasterExpression", "Error, the list of Models on the CA to finalize is null");
				ConfigTrace.TraceOut("MasterExpression");
				throw new Exception("Error, the list of Models on the CA to finalize is null");
			}
			if( listOfModelsAttachedOnCA.size()==0 ) {
				ConfigTrace.Trace("MasterExpression", "Error, the list of Models on the CA to finalize is empty");
				ConfigTrace.TraceOut("MasterExpression");
				throw new Exception("Error, the list of Models on the CA to finalize is empty");
			}
		}

		List listChanges = new ArrayList();
		List listChangeRefs = new ArrayList();
		int applicabilityListIndex = -1;
		// instancePIDs, instanceIsER and exprCfgDatas are parallel arrays: index i refers to the
		// same instance in each, ER entries first and IRPC entries after. saveBinaries relies on
		// that pairing.
		int instanceCount = mapOfERInstances.size() + mapOfIRPCInstances.size();
		String instancePIDs[] = new String[instanceCount];
		String inputXMLs[] = null;

		Boolean instanceIsER[] = new Boolean[instanceCount];
		IConfigExpressionServices.ExpressionCfgData exprCfgDatas[] = new IConfigExpressionServices.ExpressionCfgData[instanceCount];

		// Operands from every instance accumulate in this one map, and the change loop below reads
		// its values.
		HashMap anInstanceOperands = new HashMap();
		int newBinaryIndex = 0;

		HashSet listOfAttachedConfigContexts = new HashSet();

		HashMap<String, IConfiguredEntity> mapOfInstancesToConfiguredEntities = new HashMap<String, IConfiguredEntity>();
		ConfigNavFilterableServices configFilterableServices = new ConfigNavFilterableServices();

		try {
			// The presence of the CGE_DecoupleVariantEvolution environment variable, with any
			// value, selects CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION instead of
			// CFG_DOMAIN_CONFIG_CHANGE for the criteria check.
			boolean configParallelBehavior = (null != System.getenv("CGE_DecoupleVariantEvolution"));
			
     		IConfiguredEntitiesInternalOnlyFactory configuredEntityFactory = ConfiguredEntitiesInternalOnlyFactory.getConfiguredEntitiesInternalOnlyFactory();

			if( mapOfERInstances.size() > 0) {

				HashMap mapOfReferencePIDsToCriteria = new HashMap();

				for (String erInstancePID : mapOfERInstances.keySet()) {
					ConfigNavListOfERInstanceData erInstanceData = mapOfERInstances.get(erInstancePID);
					if (erInstanceData != null) {
						// create a ExpressionCfgData corresponding to this instance
						IConfigExpressionServices.ExpressionCfgData instanceExprCfgData = erInstanceData.generateExpressionCfgData(ctx);
						exprCfgDatas[newBinaryIndex] = instanceExprCfgData;
						erInstanceData.retrieveChanges(ctx, anInstanceOperands);
						instancePIDs[newBinaryIndex] = erInstancePID;
						instanceIsER[newBinaryIndex] = Boolean.valueOf(true);
						newBinaryIndex++;

						// store all the VPMCfgContext(s) attached to this instance
						if( erInstanceData.instanceConfigContexts != null ) {
							for(int i=0; i<erInstanceData.instanceConfigContexts.size(); i++) {
								listOfAttachedConfigContexts.add(erInstanceData.instanceConfigContexts.get(i));
							}
						}

						// check that all the ContextPaths attached to the instance are contained in the listOfModelsAttachedOnCA (if finalizing)
						if( isFinalize && !(typePublication.equals(EnumPublicationStatus.Applicability_Rejected)) ) {
							// With change control on, the reference must carry every model of the
							// change action; with it off, the change action must carry every model
							// of the reference. Example with change action models [M1]: a
							// reference with [M1, M2] passes with control and fails without it.
							boolean hasControl = ConfigServicesToolbox.getChangeMultiModelControlActivationParam().hasChangeControl(ctx);
							if (hasControl) {
								checkIfModelsAreAttached(ctx, erInstanceData.referencePID, erInstanceData.instanceConfigContexts, listOfModelsAttachedOnCA);								
							} else {
								checkIfModelsAreInChange(ctx, erInstanceData.referencePID, erInstanceData.instanceConfigContexts, listOfModelsAttachedOnCA);
							}

							IConfiguredEntity configuredEntitiy = mapOfInstancesToConfiguredEntities.get(erInstanceData.referencePID);
							// The configured entity and the enabled-criteria check are done once
							// per reference, the first time one of its ER instances is met.
							if( configuredEntitiy == null) {
								configuredEntitiy = configuredEntityFactory.CreateConfiguredEntity(ctx, erInstanceData.referencePID, erInstanceData.referenceID, erInstanceData.referenceType
										, erInstanceData.referenceRevision, erInstanceData.referenceName, erInstanceData.referenceName, "TRUE", null
										, erInstanceData.referenceEffKind, null, null, null, null, erInstanceData.referenceCfgItf);
								mapOfInstancesToConfiguredEntities.put(erInstanceData.referencePID, configuredEntitiy);

								IConfigExpressionServices.CfgDomain domain = (configParallelBehavior ? IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE );
								// The criteria check is given the applicability expression as XML,
								// tagged with the chosen domain.
								IConfigExpressionServices.CfgExpressionDomain cfgXpr = IConfigExpressionServices.CfgExpressionDomain.set(applicability.getExpressionAndDescription(ctx, EnumTypeExpr.TypeXML, false), domain);
								configFilterableServices.checkForEnabledCriteria(ctx, erInstanceData.referencePID, configuredEntitiy, new IConfigExpressionServices.CfgExpressionDomain[] {cfgXpr}, mapOfReferencePIDsToCriteria);
							}
						}
					}
				}
			}

			if( mapOfIRPCInstances.size() > 0) {
				for (String irpcInstancePID : mapOfIRPCInstances.keySet()) {
					ConfigNavListOfInstanceData irpcInstanceData = mapOfIRPCInstances.get(irpcInstancePID);
					String irpcIEffectivityPID = mapOfIRPCInstanceToEffectivity.get(irpcInstancePID);
					// IRPC instances not linked to an effectivity, or whose effectivity data is
					// missing, get no array slot and are left out of the recomputation.
					if (irpcIEffectivityPID != null && !irpcIEffectivityPID.isEmpty()) {
						ConfigNavListOfEffectivityData irpcEffectivityData = mapOfIRPCEffectivities.get(irpcIEffectivityPID);
						if (irpcInstanceData != null && irpcEffectivityData != null) {
							// create a ExpressionCfgData corresponding to this instance
							IConfigExpressionServices.ExpressionCfgData instanceExprCfgData = irpcEffectivityData.generateExpressionCfgData(ctx, irpcInstanceData.instanceCompiledForm);
							exprCfgDatas[newBinaryIndex] = instanceExprCfgData;
							irpcEffectivityData.getConfigOperands(ctx, anInstanceOperands);
							instancePIDs[newBinaryIndex] = irpcInstancePID;
							instanceIsER[newBinaryIndex] = Boolean.valueOf(false);
							newBinaryIndex++;

							// store all the VPMCfgContext(s) attached to this instance
							StringList listOfModelsAttachedToThisInstance = mapOfReferenceToAttachedModels.get(irpcInstanceData.referencePID);
							if( listOfModelsAttachedToThisInstance != null ) {
								for(int i=0; i<listOfModelsAttachedToThisInstance.size(); i++) {
									listOfAttachedConfigContexts.add(listOfModelsAttachedToThisInstance.get(i));
								}
							}

							// check that all the ContextPaths attached to the instance are contained in the listOfModelsAttachedOnCA (if finalizing)
							if( isFinalize && !(typePublication.equals(EnumPublicationStatus.Applicability_Rejected)) ) {
								boolean hasControl = ConfigServicesToolbox.getChangeMultiModelControlActivationParam().hasChangeControl(ctx);
								if (hasControl) {
									checkIfModelsAreAttached(ctx, irpcInstanceData.referencePID, listOfModelsAttachedToThisInstance, listOfModelsAttachedOnCA);
								} else {
									checkIfModelsAreInChange(ctx, irpcInstanceData.referencePID, listOfModelsAttachedToThisInstance, listOfModelsAttachedOnCA);
								}

								// The configured entity is cached per reference here too, but the
								// enabled-criteria check below runs for every IRPC instance and is
								// passed no criteria map.
								IConfiguredEntity configuredEntitiy = mapOfInstancesToConfiguredEntities.get(irpcInstanceData.referencePID);
								if( configuredEntitiy == null) {
									configuredEntitiy = configuredEntityFactory.CreateConfiguredEntity(ctx, irpcInstanceData.referencePID, irpcInstanceData.referenceID, irpcInstanceData.referenceType
											, irpcInstanceData.referenceRevision, irpcInstanceData.referenceName, irpcInstanceData.referenceExternalID, null
											, irpcInstanceData.referenceHasConfigContext, irpcInstanceData.referenceEffectivityKind, irpcInstanceData.referenceV_Usage, irpcInstanceData.referenceXCAD
											, irpcInstanceData.referenceChgHistory, irpcInstanceData.referenceAuthorityControl, "FALSE");
									mapOfInstancesToConfiguredEntities.put(irpcInstanceData.referencePID, configuredEntitiy);
								}
								IConfigExpressionServices.CfgDomain domain = (configParallelBehavior ? IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE );
								
								IConfigExpressionServices.CfgExpressionDomain cfgXpr = IConfigExpressionServices.CfgExpressionDomain.set(applicability.getExpressionAndDescription(ctx, EnumTypeExpr.TypeXML, false), domain);
								configFilterableServices.checkForEnabledCriteria(ctx, irpcInstanceData.referencePID, configuredEntitiy, new IConfigExpressionServices.CfgExpressionDomain[] {cfgXpr}, null);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.TraceOut("MasterExpression");
			throw e;
		}

		Iterator iterator = anInstanceOperands.values().iterator();
		ApplicabilityExpression aChangeObj = null;
		// Each operand whose expression is an ApplicabilityExpression is treated as a change: its
		// change ref data and its XML expression are appended at the same index of listChangeRefs
		// and listChanges. Operands of another kind raise ClassCastException and are skipped. A
		// null expression is skipped, and any other failure stops the computation.
		while (iterator.hasNext()) {
			try
			{
				IConfigOperand operandTmp = (IConfigOperand)iterator.next();
				aChangeObj = (ApplicabilityExpression)operandTmp.getExpression(ctx);
				if(aChangeObj==null)
					continue;

				String newChangePid = operandTmp.getPhysicalid(ctx);
				ConfigTrace.Trace("MasterExpression", "Found a Change to add to listChangeRefs name : " + operandTmp.getName(ctx) + "  physical ID : " + newChangePid);
				listChangeRefs.add(aChangeObj.generateChangeRefData(ctx));
				String changeAndPablePrecedencesRemoved = aChangeObj.getExpressionWithoutPAndOIssues(ctx, EnumTypeExpr.TypeXML);
				listChanges.add(changeAndPablePrecedencesRemoved);
				// When finalizing, the position of this change action in listChanges tells the
				// loader which input expression to check for frozen criteria. The index stays -1
				// if the change action is not among the operands.
				if(isFinalize && newChangePid.equals(changeActionPID)) {
					applicabilityListIndex = listChanges.size()-1;
				}
			}
			catch (ClassCastException cce)
			{
				ConfigTrace.Trace("MasterExpression", cce);
				ConfigTrace.Trace("MasterExpression", "The operand is not a Change");
			}
			catch (Exception e)
			{
				ConfigTrace.Trace("MasterExpression", e);
				ConfigTrace.TraceOut("MasterExpression");
				throw new Exception("Error when populating the change list");
			}
		}

		ArrayList<String> listOfVPMCfgContextsAttachedToInstances = new ArrayList<String>();
		// The set already removed duplicate context ids; the list passed to the loader has no
		// defined order.
		for( String currentVPMCfgContext : (HashSet<String>)listOfAttachedConfigContexts ) {
			listOfVPMCfgContextsAttachedToInstances.add(currentVPMCfgContext);
		}

		ConfigPartialDictionaryLoader proxyForLoader = new ConfigPartialDictionaryLoader(true);
		// inputXMLs keeps listChanges order, which is what makes applicabilityListIndex point at
		// the right expression.
		inputXMLs = (String[]) listChanges.toArray(new String[0]);
		if(  isFinalize   ) {
			proxyForLoader.setCheckFrozenCriteriaInExpr(applicabilityListIndex);
		}
		try {
			proxyForLoader.computePartialExpressionContextList(ctx, exprCtx, inputXMLs, exprCfgDatas, listOfVPMCfgContextsAttachedToInstances);
		} catch( Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.TraceOut("MasterExpression");
			throw e;
		}

		exprCtx.listChangeRefs = listChangeRefs;
		IConfigExpressionServices.ExpressionCfgData updatedInstanceExprCfgDatas[];
		try {
			// Any failure here is reported as ErrorConfigEngineOutput with the localized internal
			// error message; the original exception is only traced.
			updatedInstanceExprCfgDatas = ConfigServicesToolbox.getExpressionServices(ctx, ConfigExpressionXMLServices.getXSDPath(ctx)).updateBinaries(exprCtx, exprCfgDatas);
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.Trace("MasterExpression", "error during configExpressionServices.updateBinaries");
			ConfigTrace.TraceOut("MasterExpression");
			String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Error.InternalServerError", "internal error");
			throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,errorMessage);
		}

		try {
			// Save failures become ErrorDuringSave with the same localized message.
			saveBinaries(ctx, instancePIDs, updatedInstanceExprCfgDatas, instanceIsER, mapOfNewBinaries);
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.Trace("MasterExpression", "error during saveBinaries");
			ConfigTrace.TraceOut("MasterExpression");
			String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Error.InternalServerError", "internal error");
			throw new CfgException(EnumCfgException.ErrorDuringSave,errorMessage);
		}

		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Rule used under change control: every model on the change action must also be attached to
	 * the reference, and extra models on the reference are allowed. A null reference list throws a
	 * plain Exception. A missing model throws a CfgException of type ErrorDuringSave, with a
	 * localized message parameterized by the change action id.
	 */
	private void checkIfModelsAreAttached(Context ctx, String referencePID, StringList listOfAttachedModels, List<String> listOfModelsAttachedOnCA) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "checkIfModelsAreAttached");
		ConfigTrace.Trace("MasterExpression", "referencePID             : " + referencePID);
		ConfigTrace.Trace("MasterExpression", "listOfAttachedModels     : " + listOfAttachedModels);
		ConfigTrace.Trace("MasterExpression", "listOfModelsAttachedOnCA : " + listOfModelsAttachedOnCA);

		if( listOfAttachedModels == null ) {
			ConfigTrace.Trace("MasterExpression", "Error, the list of attached Models on the reference is null");
			ConfigTrace.TraceOut("MasterExpression");
			throw new Exception("Error, the list of attached Models on the reference " + referencePID + " is null");
		}
		else {
			if( !listOfAttachedModels.containsAll(listOfModelsAttachedOnCA) ) {
				ConfigTrace.Trace("MasterExpression", "Error, all the Models of the CA are not attached on the reference, the CA cannot be finalized");
				String propertiesFile = "ExpressionStringResource";
				String messageID = "Change.Error.Applicability.Finalization.Models";  // "The Change Action cannot be completed because not all its Models are attached on the reference";
				String errorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, propertiesFile, messageID, "The Change Action cannot be completed because not all its Models are attached on the reference", this.changeActionPID,null);					
				ConfigTrace.Trace("MasterExpression", "NLS Error message : " + errorMessage);
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(EnumCfgException.ErrorDuringSave,errorMessage);
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	/**
	 * The reverse rule, used without change control: every model of the reference must be attached
	 * on the change action, and extra models on the change action are allowed. A null change
	 * action list throws a plain Exception; a missing model throws a CfgException of type
	 * ErrorDuringSave.
	 */
	private void checkIfModelsAreInChange(Context ctx, String referencePID, StringList listOfAttachedModels, List<String> listOfModelsAttachedOnCA) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "checkIfModelsAreInChange");
		ConfigTrace.Trace("MasterExpression", "referencePID             : " + referencePID);
		ConfigTrace.Trace("MasterExpression", "listOfAttachedModels     : " + listOfAttachedModels);
		ConfigTrace.Trace("MasterExpression", "listOfModelsAttachedOnCA : " + listOfModelsAttachedOnCA);

		if( listOfModelsAttachedOnCA == null ) {
			ConfigTrace.Trace("MasterExpression", "Error, the list of attached Models on the CA is null");
			ConfigTrace.TraceOut("MasterExpression");
			throw new Exception("Error, the list of attached Models on the CA " + this.changeActionPID + " is null");
		}
		else {
			if( !listOfModelsAttachedOnCA.containsAll(listOfAttachedModels) ) {
				ConfigTrace.Trace("MasterExpression", "Error, all the Models of the reference are not attached on the CA, the CA cannot be finalized");
				String propertiesFile = "ExpressionStringResource";
				String messageID = "Change.Error.Applicability.Finalization.RefModels";  // "The Change Action cannot be completed because not all Models of the reference are attached on the Change Action";
				String errorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, propertiesFile, messageID, "The Change Action cannot be completed because not all Models of the reference are attached on the Change Action", this.changeActionPID,null);					
				ConfigTrace.Trace("MasterExpression", "NLS Error message : " + errorMessage);
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(EnumCfgException.ErrorDuringSave,errorMessage);
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Writes each recomputed compiled form on its instance relationship and records the data in
	 * mapOfNewBinaries, pairing the arrays by index. ER instances get the Effectivity Compiled
	 * Form attribute and IRPC instances get PLMInstance.V_EffectivityCompiledForm. A failure stops
	 * the loop, so instances written before it keep their new values.
	 */
	private void saveBinaries(Context ctx, String[] instancePIDs, IConfigExpressionServices.ExpressionCfgData instanceExprCfgDatas[], Boolean instanceIsER[], HashMap<String, IConfigExpressionServices.ExpressionCfgData> mapOfNewBinaries) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "saveBinaries");

		int nbInstances = instancePIDs.length;
		for (int i = 0; i < nbInstances ; i++) {
			String instancePID = instancePIDs[i];
			boolean isER = (instanceIsER[i]).booleanValue();
			IConfigExpressionServices.ExpressionCfgData instanceExprCfgData = instanceExprCfgDatas[i];
			mapOfNewBinaries.put(instancePID,instanceExprCfgData);
			HolderRelationShipExpression iExpr = new HolderRelationShipExpression(ctx, instancePID);

			String attrName = null;
			if( isER ) {
				ConfigTrace.Trace("MasterExpression", "Instance PID : " + instancePID + " is an ER instance with new compiled form : "+instanceExprCfgData.exprCompiledForm );
				attrName = "Effectivity Compiled Form";
			}
			else {
				ConfigTrace.Trace("MasterExpression", "Instance PID : " + instancePID + " is an IRPC instance with new compiled form : "+instanceExprCfgData.exprCompiledForm );
				attrName = "PLMInstance.V_EffectivityCompiledForm";
			}
			iExpr.setAttribute(ctx, attrName, instanceExprCfgData.exprCompiledForm);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}



	/**
	 * Unified counterpart of computeAndUpdateBinaries. It checks each parent reference once,
	 * collects each instance's current binaries with the criteria ids and dictionaries they use,
	 * and gathers the referenced changes and their model contexts. It then loads a partial
	 * dictionary into exprCtx, has the effectivity services compute new binaries and saves them.
	 * Unlike the model path, it loads the change action's models for any non-rejected publication,
	 * finalizing or not.
	 */
	private void computeAndUpdateUnifiedBinaries (Context ctx, EnumPublicationStatus typePublication, HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfNewEffectivityCfgDatas, IConfigExpressionServices.ExpressionContext exprCtx )   throws Exception {

		ConfigTrace.TraceIn("MasterExpression", "computeAndUpdateUnifiedBinaries");

		List listOfModelsAttachedOnCA = null;
		if( !(typePublication.equals(EnumPublicationStatus.Applicability_Rejected)) ) {
			listOfModelsAttachedOnCA  = this.applicability.getAttachedModels(ctx);
		}

		HashSet hashOfReferencePIDs = new HashSet();							
		HashMap anInstanceOperands = new HashMap();
		HashSet<String> listOfModelsAttachedOnRefs = new HashSet<String>();
		List listEffectivityCfgDataRefs = new ArrayList();

		for (String unifiedInstancePID : mapOfUnifiedEffectivityInstances.keySet()) {
			ConfigTrace.Trace("MasterExpression", "current instance  : "+ unifiedInstancePID);

			ConfigUnifiedEffectivitiesInstanceData currentUEInstance = mapOfUnifiedEffectivityInstances.get(unifiedInstancePID);
			if( currentUEInstance != null ) {

				String refPID = currentUEInstance.getParentReferencePID();
				ConfigTrace.Trace("MasterExpression", "current reference : "+ refPID);

				// hashOfReferencePIDs makes the checks below run once per reference, even when
				// that reference parents several impacted instances.
				if( hashOfReferencePIDs.contains(refPID) == false) {
					hashOfReferencePIDs.add(refPID);
					ConfigUnifiedEffectivitiesReferenceData currentUERef = mapOfUnifiedEffectivityReferences.get(refPID) ;
					if( currentUERef != null) {
						// A reference whose xRevisions criterion is disabled stops the whole
						// synchronization with ErrorCriteriaNotEnabled; the message names the
						// criterion and the reference.
						boolean isXRevisionCriteriaEnabled = currentUERef.isCriteriaEnabled(ctx, ConfigurationConstants.Criteria.XREVISIONS);
						if( !isXRevisionCriteriaEnabled ) {
							String refND = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Criteria.XRevisions", "xRevisions") ;
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("critType",   refND);

							String errorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, "ExpressionStringResource", "Expression.Error.CriterionInXMLButNotEnabled", "The input XML contains "+ refND + " but this criteria is not enabled (ref name: " +  currentUERef.getName() + ")", refPID, hashMap );
							ConfigTrace.Trace("MasterExpression", "The input XML contains "+ refND + " but this criteria is not enabled (ref PID : " +  refPID + " )");
							ConfigTrace.TraceOut("MasterExpression");
							throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, errorMessage);
						}
						ConfigTrace.Trace("MasterExpression", "the criteria xRevision is enabled (on ref PID : " +  refPID + " )");

						// Only for non-rejected publications: the reference's models plus its
						// xRevision master must all be on the change action. Example: reference
						// models [M1] with master X pass against change action models [M1, X] and
						// fail against [M1] alone. The same models feed
						// listOfModelsAttachedOnRefs, so for a rejection that list stays empty.
						if( listOfModelsAttachedOnCA != null ) {
							// check if the list of Models of the reference is a subset of the Models attached to the CA
							List listOfModelsAttachedOnRef = currentUERef.getListOfAttachedModels();
							String xRevisionMasterPID = currentUERef.getxRevisionMasterPID();
							if( xRevisionMasterPID != null && !xRevisionMasterPID.isEmpty() ) {
								listOfModelsAttachedOnRef.add(xRevisionMasterPID);
							}
							listOfModelsAttachedOnRefs.addAll(listOfModelsAttachedOnRef);
							if( !(listOfModelsAttachedOnCA.containsAll(listOfModelsAttachedOnRef)) ) {
								ConfigTrace.Trace("MasterExpression", "Error, all the graphs of the reference are not attached on the CA, the CA cannot be synchronized");
								String propertiesFile = "ExpressionStringResource";
								String messageID = "Change.Error.Applicability.Finalization.Models";
								String errorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, propertiesFile, messageID, "The Change Action cannot be synchronized because not all of the reference graphs are attached on itself", this.changeActionPID,null);
								ConfigTrace.Trace("MasterExpression", "NLS Error message : " + errorMessage);
								ConfigTrace.TraceOut("MasterExpression");
								throw new CfgException(EnumCfgException.ErrorDuringSave,errorMessage);
							}
						}
						else {
							ConfigTrace.Trace("MasterExpression", "the xRevision graph of the reference (PID : " +  refPID + " ) is attached to the Change Action");
						}
					}
				}


				// create a ExpressionCfgData corresponding to this instance
				IConfigEngineEffectivityServices.EffectivityCfgData instanceExprCfgData = currentUEInstance.getBinaries();
				// Each instance's current effectivity data, from getBinaries, becomes the input of
				// updateBinaries through mapOfNewEffectivityCfgDatas.
				mapOfNewEffectivityCfgDatas.put(unifiedInstancePID,instanceExprCfgData);

				// A fresh ExpressionCfgData per instance gathers the variant and evolution
				// criteria ids, and the model and xRevision family ids as dictionaries, for the
				// partial dictionary loader.
				IConfigExpressionServices.ExpressionCfgData modelExprCfgDatas = new IConfigExpressionServices.ExpressionCfgData();
				// coupleToModelToExpressionData holds lists of ExpressionData; null lists and null
				// entries are skipped.
				for(int i=0; i<instanceExprCfgData.coupleToModelToExpressionData.size(); i++) {
					List modelList = (List) instanceExprCfgData.coupleToModelToExpressionData.get(i);
					if( modelList != null ) {
						for(int j=0; j<modelList.size(); j++ ) {
							IConfigEngineEffectivityServices.ExpressionData expressionData = (IConfigEngineEffectivityServices.ExpressionData) modelList.get(j);
							if ( expressionData != null) {
								if ( expressionData.variant_listOfOrderedCriteriaUUID != null && expressionData.variant_listOfOrderedCriteriaUUID.size() > 0 ) {
									ConfigTrace.Trace("ConfigExpressionModeler", "variant_listOfOrderedCriteriaUUID : " + expressionData.variant_listOfOrderedCriteriaUUID);
									modelExprCfgDatas.listOfOrderedCriteriaUUID.addAll(expressionData.variant_listOfOrderedCriteriaUUID);
								}
								if ( expressionData.evolution_listOfOrderedCriteriaUUID != null && expressionData.evolution_listOfOrderedCriteriaUUID.size() > 0 ) {
									ConfigTrace.Trace("ConfigExpressionModeler", "evolution_listOfOrderedCriteriaUUID : " + expressionData.evolution_listOfOrderedCriteriaUUID);
									modelExprCfgDatas.listOfOrderedCriteriaUUID.addAll(expressionData.evolution_listOfOrderedCriteriaUUID);
								}
								if ( expressionData.modelPID != null && !expressionData.modelPID.isEmpty() ) {
									ConfigTrace.Trace("ConfigExpressionModeler", "modelPID : " + expressionData.modelPID);
									modelExprCfgDatas.listOfOrderedCriteriaDictionaries.add(expressionData.modelPID);
								}
								if ( expressionData.xRevisionFamilyPID != null && !expressionData.xRevisionFamilyPID.isEmpty() ) {
									ConfigTrace.Trace("ConfigExpressionModeler", "xRevisionFamilyPID : " + expressionData.xRevisionFamilyPID);
									modelExprCfgDatas.listOfOrderedCriteriaDictionaries.add(expressionData.xRevisionFamilyPID);
								}
							}
						}
					}
				}
				listEffectivityCfgDataRefs.add(modelExprCfgDatas);

				// The operands of this instance's effectivity are merged into anInstanceOperands
				// for the change collection below.
				currentUEInstance.retrieveChanges(ctx, anInstanceOperands);

			}
		}

		HashMap modelContextMap = new HashMap();

		List listChanges = new ArrayList();
		List listChangeRefs = new ArrayList();
		String expr  = "";
		ApplicabilityExpression aChangeObj = null;

		Iterator iterator = anInstanceOperands.values().iterator();
		int changeListIndex = -1;
		while(iterator.hasNext()) {
			try {
				IConfigOperand operandTmp = (IConfigOperand)iterator.next();
				aChangeObj = (ApplicabilityExpression)operandTmp.getExpression(ctx);
				if(aChangeObj==null)
					continue;

				String newChangePid = operandTmp.getPhysicalid(ctx);
				ConfigTrace.Trace("MasterExpression", "Found a Change to add to listChangeRefs name : " + operandTmp.getName(ctx) + "  physical ID : " + newChangePid);
				listChangeRefs.add(aChangeObj.generateChangeRefData(ctx));
				expr = aChangeObj.getExpressionWithoutPAndOIssues(ctx, EnumTypeExpr.TypeXML);
				// The model contexts found in each change's XML accumulate in modelContextMap,
				// which is later handed to the loader as the reference to xRevision graph map.
				listChanges.add(expr);
				// add the model/contexts attached to the Change Action
				ConfigurationNavigationServices.getModelContextIdsFromXML(ctx, expr, true, null, null, null, modelContextMap);
				
				if(isFinalize && newChangePid.equals(changeActionPID)) {
					changeListIndex = listChanges.size()-1;
				}
			}
			catch (ClassCastException classcastexception) {
				ConfigTrace.Trace("MasterExpression", classcastexception);
				ConfigTrace.Trace("MasterExpression", "The operand is not a Change");
			}
			catch (Exception e) {
				ConfigTrace.Trace("MasterExpression", e);
				ConfigTrace.TraceOut("MasterExpression");
				throw new Exception("Error when populating the change list");
			}  

		}

		String inputXMLs[]   = null;
		IConfigExpressionServices.ExpressionCfgData[] exprCfgDatas = null;
		// exprCfgDatas follows instance iteration order, while inputXMLs follows change order; the
		// two arrays are not index-paired.
		if( listEffectivityCfgDataRefs != null) {
			exprCfgDatas = (IConfigExpressionServices.ExpressionCfgData[]) listEffectivityCfgDataRefs.toArray(new IConfigExpressionServices.ExpressionCfgData[listEffectivityCfgDataRefs.size()]);
		}
		inputXMLs   = new String[listChanges.size()];
		for(int i=0; i<listChanges.size(); i++) {
			inputXMLs[i]   = (String) listChanges.get(i);
		}
		ArrayList<String> listOfModelContextsAttachedToInstances = new ArrayList<String>();
		for( String currentModelContext : listOfModelsAttachedOnRefs ) {
			listOfModelContextsAttachedToInstances.add(currentModelContext);
		}

		ConfigPartialDictionaryLoader proxyForLoader = new ConfigPartialDictionaryLoader(true);

		// changeListIndex stays -1 if the change action is not among the collected changes.
		if(isFinalize) {
			proxyForLoader.setCheckFrozenCriteriaInExpr(changeListIndex);
		}

		try {
			proxyForLoader.setMapReferenceToxRevisionGraph(modelContextMap);
			proxyForLoader.computePartialExpressionContextList(ctx, exprCtx, inputXMLs, exprCfgDatas, listOfModelContextsAttachedToInstances);
		}
		catch( Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.TraceOut("MasterExpression");
			throw e;
		}
		exprCtx.listChangeRefs = listChangeRefs;			

		try {
			// The last argument is true when not finalizing. Any failure in computing or saving
			// becomes a generic ErrorDuringSave CfgException, and the original exception is not
			// traced here.
			Map newMapEffs = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(ctx)).updateBinaries(exprCtx, mapOfNewEffectivityCfgDatas, !isFinalize);
			// save new binaries
			saveNewUEBinaries(ctx, newMapEffs);
		}
		catch(Exception e) {
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorDuringSave,"error during the computation of new binaries");
		}

		ConfigTrace.TraceOut("MasterExpression");
	}


	/**
	 * Writes each new compiled form to the UnifiedEffectivity.EffCompiledForm attribute of its
	 * instance relationship, skipping null entries. Entries written before a failing write stay
	 * saved.
	 */
	private void saveNewUEBinaries (Context ctx, Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfNewBinaries) throws Exception {

		ConfigTrace.TraceIn("MasterExpression", "saveNewUEBinaries");

		String lUnifiedInstancePID = null;
		IConfigEngineEffectivityServices.EffectivityCfgData lUnifiedInstanceEffData = null;
		HolderRelationShipExpression iExpr = null;
		String lCompiledForm = null;

		Iterator<String> iterator = mapOfNewBinaries.keySet().iterator();
		while( iterator.hasNext() ) {
			lUnifiedInstancePID = iterator.next();
			lUnifiedInstanceEffData = mapOfNewBinaries.get(lUnifiedInstancePID);
			if(lUnifiedInstanceEffData != null) {
				iExpr = new HolderRelationShipExpression(ctx, lUnifiedInstancePID);
				ConfigTrace.Trace("MasterExpression", "Instance PID : " + lUnifiedInstancePID + "  new compiled binary : "+lUnifiedInstanceEffData.exprCompiledForm );
				lCompiledForm = lUnifiedInstanceEffData.exprCompiledForm;
				iExpr.setAttribute(ctx, "UnifiedEffectivity.EffCompiledForm", lCompiledForm);
			}
		}

		ConfigTrace.TraceOut("MasterExpression");
	}
}
