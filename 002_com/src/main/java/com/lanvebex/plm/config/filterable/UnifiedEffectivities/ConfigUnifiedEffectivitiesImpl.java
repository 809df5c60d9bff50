package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices.InstanceInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Operations on a list of filterable instances and their unified effectivities: unset, paste,
 * split, copy, Change rejection and stacking analysis. Reading and saving are inherited from
 * ConfigUnifiedEffectivitiesSave.
 */
public class ConfigUnifiedEffectivitiesImpl extends ConfigUnifiedEffectivitiesSave {

	/**
	 * This is the trace category name passed to ConfigTrace, not a logger object.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";
	
	public ConfigUnifiedEffectivitiesImpl(Context iContext, List<INavBusConnection> iListOfFilterable) throws Exception {
		
		super(iContext, iListOfFilterable);
		
		String logMethodName = "ConfigUnifiedEffectivitiesImpl";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		ConfigTrace.TraceOut(LOGGER);
	}
	
	public ConfigUnifiedEffectivitiesImpl() throws Exception {
		
		super();
		
		String logMethodName = "ConfigUnifiedEffectivitiesImpl";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		ConfigTrace.TraceOut(LOGGER);
	}
	
	public void unsetEffectivities(Context iContext) throws Exception {
		
		String logMethodName = "unsetEffectivities";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		// We read the instances data and get the effectivity entry points
		readData(iContext, false, DomainToProcess.BothDomains);
		
		try {
			// we unset the effectivity of each instance
			for (String lInstancePID : mapOfInstanceData.keySet()) {
				// Each unsetEffectivity call runs readData again before acting on the instance.
				unsetEffectivity(iContext, lInstancePID);
			}	
			
		} catch (Exception iException) {
			ConfigTrace.Trace(LOGGER, "Error inside "+logMethodName+" : "+iException);
			ConfigTrace.TraceOut(LOGGER);
			throw iException;
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public void unsetEffectivity(Context iContext, String iInstancePID) throws Exception {
		
		String logMethodName = "unsetEffectivity";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		// We read the instances data and get the effectivity entry points
		readData(iContext, false, DomainToProcess.BothDomains);
		
		ConfigUnifiedEffectivitiesInstanceData lInstanceData = mapOfInstanceData.get(iInstancePID);
		// An unknown PID and an instance without effectivity are both ignored silently.
		if (lInstanceData == null || !lInstanceData.hasEffectivity()) {
			// nothing to do, we ignore it
		} else {
			ConfigTrace.Trace(LOGGER, "The instance " + iInstancePID + " has an effectivity, delete it");
			
			// we delete interface UnifiedEffectivity
			String strInterfaceName = "UnifiedEffectivity";
			// The connection PID and interface name are passed as $n parameters rather than
			// concatenated into the command.
			MqlUtil.mqlCommand(iContext, "modify $1 $2 remove interface $3", true, new String[] {"connection", iInstancePID, strInterfaceName});

			// delete the couple relationship
			Set<String> lSetCouplePIDs = lInstanceData.getCouplePIDs();				   					
			// An empty set is skipped, so disconnect is called only when there are couples to
			// remove.
			if (lSetCouplePIDs.size() > 0) {
				DomainRelationship.disconnect(iContext, lSetCouplePIDs.toArray(new String[] {}), false);
			}
			
			// This clears the in-memory state after the database changes, so a later call for the
			// same PID on this object sees no effectivity and does nothing.
			lInstanceData.unsetEffectivity();
			
			ConfigTrace.Trace(LOGGER, "   effectivity deleted");
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public Map<String, Map<String, String>> unsetEffectivitiesForDomain(Context iContext, CfgDomain iCfgDomain) throws Exception {
		
		String logMethodName = "unsetEffectivitiesForDomain";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		// We read the instances data and get the effectivity entry points
		readData(iContext, false, DomainToProcess.BothDomains);
		Map<String, Map<String, String>> lStatuses = new HashMap<String, Map<String, String>>();
		
		try {
			// We check if there is a Work Under Change
			ConfiguredOperationsTools lConfiguredOperationsTools = new ConfiguredOperationsTools();
			Optional<String> lOptionalPIDChange = lConfiguredOperationsTools.getChangeActionPIDFromWorkUnder(iContext);
			
			// These sets will contain the PIDs of the needed objects for the call to the engine
			HashSet<String> lSetDictionaryPIDs                                           = new HashSet<String>();
			List<ExpressionCfgData> lListOfExpressionsData                               = new ArrayList<ExpressionCfgData>();
			HashMap<String, String> lMapInstanceToInstanceName                           = new HashMap<String, String>();
			HashMap<String, EffectivityCfgData> lMapOfOldBinariesByInstancePID           = new HashMap<String, EffectivityCfgData>();

			// We check the validity of the 2 cases
			for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : mapOfInstanceData.entrySet()) {

				String lInstancePID = entryInstance.getKey();
				ConfigUnifiedEffectivitiesInstanceData lInstanceData = entryInstance.getValue();
				
				// the instance has impacting criteria, we must check the last one, it must be the CA defined in the Work Under
				if (lInstanceData.isControlledByCA()) {
					
					ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " is controlled by a Change (impacting criteria: "+lInstanceData.getEffImpactingCrits()+")");
					
					if (!lOptionalPIDChange.isPresent()) {
						// there must be a Work Under Change
						// for this instance, it is missing
						// this instance shall not be unset
						ConfigTrace.Trace(LOGGER, "   There is no Work Under Change defined, we must not unset this instance, so we ignore the operation on this instance");
						lStatuses.put(lInstancePID, Map.of("status", "Warning", "message", "The instance is controlled by a Change and no Change is set to work under"));
						continue;
					}
					
					// There is a Work Under Change
					// we need to check it is the same Change as the last impacting criteria
					ConfigTrace.Trace(LOGGER, "   The Work Under Change defined: " + lOptionalPIDChange.get());
					
					List<String> listOfOrderedImpactingCriteria = ConfigUtil.split(lInstanceData.getEffImpactingCrits(), ",");
					
					// The Change is matched only against the last entry of the ordered impacting
					// criteria, so a Change that appears earlier in the list does not allow the
					// unset. For "CA1,CA2,CA3" the Work Under Change must be CA3.
					if (!listOfOrderedImpactingCriteria.get(listOfOrderedImpactingCriteria.size() - 1).equals(lOptionalPIDChange.get())) {
						// if it is not the same Change Action, we must not unset it
						// we ignore the operation on this instance
						ConfigTrace.Trace(LOGGER, "   The last impacting criterion is not the Change defined in the Work Under, we must not unset this instance, so we ignore the operation on this instance");
						lStatuses.put(lInstancePID, Map.of("status", "Warning", "message", "The instance is controlled by another Change than the one set to work under"));
						continue;
					}
					
					ConfigTrace.Trace(LOGGER, "   The last impacting criterion is the Change defined in the Work Under, we can perform the unset operation on this instance");
				}

				// we consider only the instances with an effectivity
				if (lInstanceData == null || !lInstanceData.hasEffectivity()) {
					lStatuses.put(lInstancePID, Map.of("status", "Warning", "message", "The instance has no effectivity"));
					continue;
				}
				lStatuses.put(lInstancePID, Map.of("status", "Success", "message", ""));
				
				ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " has an effectivity, check on which domain");
			
				// we read the 2 domains and we check the existence of each of them
				EffectivityCfgData lEffAppDataOnEvolution = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
				EffectivityCfgData lEffAppDataOnVariant = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
			
				// A single-domain effectivity whose domain is the one asked for is removed
				// entirely through unsetEffectivity, and the engine is not called for it.
				if (lEffAppDataOnEvolution != null && lEffAppDataOnVariant == null
					&& iCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
					ConfigTrace.Trace(LOGGER, "only the evolution domain is set, and the input is to unset it, so delete the effectivity");
					unsetEffectivity(iContext, lInstancePID);
					continue;
				}
				else if (lEffAppDataOnEvolution == null && lEffAppDataOnVariant != null
					&& iCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
					ConfigTrace.Trace(LOGGER, "only the variant domain is set, and the input is to unset it, so delete the effectivity");
					unsetEffectivity(iContext, lInstancePID);
					continue;
				}
				else if (lEffAppDataOnEvolution != null && lEffAppDataOnVariant == null
					&& iCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
					ConfigTrace.Trace(LOGGER, "only the evolution domain is set, and the input is to unset the variant domain, nothing to do");
					continue;
				}
				else if (lEffAppDataOnEvolution == null && lEffAppDataOnVariant != null
					&& iCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
					ConfigTrace.Trace(LOGGER, "only the variant domain is set, and the input is to unset the evolution domain, nothing to do");
					continue;
				}
				else if (lEffAppDataOnEvolution == null || lEffAppDataOnVariant == null) {
					continue;
				}
				
				// We have the 2 domains, we can proceed to the unset
				ConfigTrace.Trace(LOGGER, "the evolution and variants domain are set");
				
				// Only instances holding both domains reach this point and are sent to the engine,
				// with their full binaries as the old data.
				EffectivityCfgData lEffAppData = lInstanceData.getBinaries();
				
				lMapOfOldBinariesByInstancePID.put(lInstancePID, lEffAppData);
				lMapInstanceToInstanceName.put(lInstancePID, lInstanceData.getInstanceName());
				
				if (iCfgDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
					// The PID is recorded in the per-domain set that matches the input domain.
					setOfInstancesEvolutionToUnset.add(lInstancePID);
				}
				else {
					setOfInstancesVariantToUnset.add(lInstancePID);
				}
				
				// In the input, we have 1 or N instances to unset, each one has an effectivity and impacting criteria
				// We need to check each criteria of these effectivities and add them in the expression
				// We also need to add each model PID and each XRev Family PID
				ExpressionCfgData lExprCfgData = new ExpressionCfgData();
				
				// we loop on the result
				// we must not use the compiled expression, since this one could be impacted by other criteria, but we want only the criteria of the given instance
				for (int i=0;i<lEffAppData.coupleToModelToExpressionData.size(); i++) {
					
					List<ExpressionData> lListOfExpressionData = lEffAppData.coupleToModelToExpressionData.get(i);
					if (lListOfExpressionData == null) continue;
					
					for (int j=0;j<lListOfExpressionData.size();j++) {
						
						ExpressionData lExpressionData = lListOfExpressionData.get(j);
						if (lExpressionData == null) continue;
						
						// as soon as we encounter a criterion, we add it
						// we do not pay attention to its domain, we add all of them
						if (lExpressionData.variant_listOfOrderedCriteriaUUID != null && lExpressionData.variant_listOfOrderedCriteriaUUID.size() > 0) {
							// Variant criteria are appended before evolution criteria. Duplicates
							// across couples are kept, since this is a list.
							lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.variant_listOfOrderedCriteriaUUID);
						}
						if (lExpressionData.evolution_listOfOrderedCriteriaUUID != null && lExpressionData.evolution_listOfOrderedCriteriaUUID.size() > 0) {
							lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.evolution_listOfOrderedCriteriaUUID);
						}
						
						// we also check if there is a model coming from there and we get the modelPID as well
						if (lExpressionData.modelPID != null && !lExpressionData.modelPID.isEmpty()) {
							
							// A model PID goes both into this expression's ordered dictionaries
							// and into the global dictionary set. An xRevision family PID goes
							// only into the global set.
							lExprCfgData.listOfOrderedCriteriaDictionaries.add(lExpressionData.modelPID);
							lSetDictionaryPIDs.add(lExpressionData.modelPID);
						}
						
						// we also check if there is an xRevPID coming from there and we get the xRevisionFamilyPID as well
						if (lExpressionData.xRevisionFamilyPID != null && !lExpressionData.xRevisionFamilyPID.isEmpty()) {
							lSetDictionaryPIDs.add(lExpressionData.xRevisionFamilyPID);
						}
					}
				}
				
				// One ExpressionCfgData is added per collected instance, in the iteration order of
				// mapOfInstanceData.
				lListOfExpressionsData.add(lExprCfgData);
			}			
			
			// The engine is called only when at least one instance has both domains set.
			if (lMapOfOldBinariesByInstancePID.size() > 0) {
				// we must call the engine
				ConfigTrace.Trace(LOGGER, "there are " + lMapOfOldBinariesByInstancePID.size() + " instances to unset");
				
				// we get the path to the xsd
				String xsdPath = ConfigExpressionXMLServices.getXSDPath(iContext);
				
				IConfigEngineEffectivityServices lEngineServices = ConfigServicesToolbox.getEffectivityServices(xsdPath);
				
				// we load the expression context and call the engine
				
				// This partial loader will have the old effectivities and the new ones
				ConfigPartialLoaderUnifiedEffCriteriaMap lPartialLoader = new ConfigPartialLoaderUnifiedEffCriteriaMap();
				lPartialLoader.setOldInstanceData(lMapInstanceToInstanceName, lMapOfOldBinariesByInstancePID);
				
				ExpressionContext lExpressionContext = computeExpressionContext(iContext, false, false, null, lSetDictionaryPIDs, lPartialLoader, lListOfExpressionsData, null);
				Map<String, EffectivityCfgData> mapNewEffectivities = lEngineServices.unsetEffectivityOnDomain(lExpressionContext, lMapOfOldBinariesByInstancePID, iCfgDomain);
				
				for (String lInstancePID : mapNewEffectivities.keySet()) {
					EffectivityCfgData lNewEffectivity = mapNewEffectivities.get(lInstancePID);
					if (lNewEffectivity == null) {
						continue;
					}
					ConfigTrace.Trace(LOGGER, "");
					ConfigTrace.Trace(LOGGER, "instance                      : " + lInstancePID);
					ConfigTrace.Trace(LOGGER, "   compiled form              : " + lNewEffectivity.exprCompiledForm);
					ConfigTrace.Trace(LOGGER, "   list of impacting criteria : " + lNewEffectivity.listOfOrderedImpactingCriteria);
					
					for (int i=0;i<lNewEffectivity.coupleToModelToExpressionData.size(); i++) {
						
						List<ExpressionData> lListOfExpressionData = lNewEffectivity.coupleToModelToExpressionData.get(i);
						
						if (lListOfExpressionData == null || lListOfExpressionData.size() <= 0) {
							continue;
						}
						
						for (int j=0;j<lListOfExpressionData.size();j++) {
							
							ExpressionData lCurrentExpressionData = lListOfExpressionData.get(j);
							if (lCurrentExpressionData == null) {
								continue;
							}
							
							ConfigTrace.Trace(LOGGER, "   Model : " + lCurrentExpressionData.modelPID + "   xRevision : " + lCurrentExpressionData.xRevisionFamilyPID + "   Couple identifier : " + lCurrentExpressionData.coupleID + " status : " + lCurrentExpressionData.exprDataStatus);
							ConfigTrace.Trace(LOGGER, "      evolution expression binary : " + lCurrentExpressionData.evolutionExpressionBinary);
							ConfigTrace.Trace(LOGGER, "      variant expression binary   : " + lCurrentExpressionData.variantExpressionBinary);
							ConfigTrace.Trace(LOGGER, "      evolution list of criteria  : " + lCurrentExpressionData.evolution_listOfOrderedCriteriaUUID);
							ConfigTrace.Trace(LOGGER, "      variant list of criteria    : " + lCurrentExpressionData.variant_listOfOrderedCriteriaUUID);
						}							
					}
				}
				ConfigTrace.Trace(LOGGER, "");
				
				// We save in the loader all the data, the old ones and the new ones as well
				lPartialLoader.setNewInstanceData(mapNewEffectivities);
				lPartialLoader.display();							
				
				boolean canSetExpressionOnFilterables = true;
				
				try {
					try {
						// canSetExpressionOnFilterables stays true when the checks are not
						// required or when the bundle has nothing to analyze. Only the analyzer's
						// answer can turn it false.
						if (ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.mustRunImmutabilityChecksToDefineEffs(iContext)) {
							// We build the bundle in order to know if there is data to analyze
							ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis lDataBeforeMultiModeCollection = 
										ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(iContext, mapOfReferenceData, lMapOfOldBinariesByInstancePID, mapNewEffectivities);
							
							// As soon as we find at least one frozen criteria in an effectivity that should never have it, we return false
							if (lDataBeforeMultiModeCollection.hasDataToAnalyze()) {
								ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");
								
								canSetExpressionOnFilterables = ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.canReplaceCurrentEffsByNewOnes(iContext, lDataBeforeMultiModeCollection);
							}
						}				
					} catch (Exception e) {
						// we do not set it, we stop
						ConfigTrace.TraceOut(LOGGER);
						throw e;
					}
					
					// The refusal is raised before saveEffectivities, so when any single
					// effectivity would add or remove frozen criteria, nothing is saved for any
					// instance in the batch.
					if (!canSetExpressionOnFilterables) {
						// we do not set it, we stop
						ConfigTrace.Trace(LOGGER, "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
						String errorMessage = EnoviaResourceBundle.getProperty(iContext, "ExpressionStringResource", iContext.getLocale(), "Expression.Error.FrozenRangeOfEffImpactedBySetExpression");
						ConfigTrace.TraceOut(LOGGER);
						throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, errorMessage);
					}
				} catch (Exception e) {
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
				
				try {
					// we save the new effectivities
					saveEffectivities(iContext, mapNewEffectivities, lPartialLoader);					
					
				} catch (Exception e) {
					ConfigTrace.Trace(LOGGER, "exception : " + e);
					ConfigTrace.Trace(LOGGER, e);
					// we catch the exception, it would indicate the save was not correctly done
					ConfigTrace.TraceOut(LOGGER);
					// Every save failure is replaced by ErrorDuringSave. The original cause
					// survives only in the trace above.
					throw new CfgException(EnumCfgException.ErrorDuringSave, "Error during the save of the new effectivities");
				}
			}
			
		} catch (Exception iException) {
			
			ConfigTrace.Trace(LOGGER, "Error inside "+logMethodName+" : "+iException);
			ConfigTrace.TraceOut(LOGGER);
			throw iException;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return lStatuses;
	}
	

	public Map<String, List<String>> getValuatedDomains(Context iContext) throws Exception {
		
		String logMethodName = "getValuatedDomains";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		try {
			// The license is checked before any data is read, and a refusal is rethrown unchanged.
			ConfigLicenseService.checkCfgLicenseGranted(iContext, CommandName.GET_VALUATED_DOMAINS);
		}
		catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		// We read the instances data and get the effectivity entry points
		readData(iContext, false, DomainToProcess.BothDomains);
		
		// Each instance maps to "UnsupportedType", "NoEff", or any of "Evolution" and "Variant".
		// The list is empty when hasEffectivity is true but neither domain has binaries.
		Map<String, List<String>> lDomainsByInstancePID = new HashMap<String, List<String>>();
		
		for (String lInstancePID : mapOfInstanceData.keySet()) {
			
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = mapOfInstanceData.get(lInstancePID);
			if (lInstanceData == null) {
				continue;
			}
			
			// We need to check whether the reference is allowed or not
			String refPID = lInstanceData.getParentReferencePID();
			ConfigUnifiedEffectivitiesReferenceData lInternalObject = mapOfReferenceData.get(refPID);
			// Instances whose parent reference is not loaded are left out of the result entirely.
			if (lInternalObject == null) {
				continue;
			}
			boolean isIncorrect = false;
			// A failed configurability check is not propagated. It only marks the instance as
			// "UnsupportedType".
			try {
				lInternalObject.checkIfConfigurable(iContext);
			}
			catch (Exception ex) {
				isIncorrect = true;
			}
			
			List<String> lListOfValuatedDomains = new ArrayList<String>();
			if (isIncorrect) {
				// we do not return an error
				lListOfValuatedDomains.add("UnsupportedType");
			}
			else {
				// We return the domains we found, only the non-null ones
				if (!lInstanceData.hasEffectivity()) {
					lListOfValuatedDomains.add("NoEff");
				}
				else {
					EffectivityCfgData lEffOnEvolution = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
					EffectivityCfgData lEffOnVariant = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
					if (lEffOnEvolution != null) {
						lListOfValuatedDomains.add("Evolution");
					}
					if (lEffOnVariant != null) {
						lListOfValuatedDomains.add("Variant");
					}
				}
			}
			
			lDomainsByInstancePID.put(lInstancePID, lListOfValuatedDomains);
		}

		ConfigTrace.TraceOut(LOGGER);
		return lDomainsByInstancePID;
	}

	
	@Override
	public boolean isThereAtLeastOneFilterable() {
		// A list is filterable when at least one input instance PID was classed as valid.
		return setOfInputValidInstancePID.size() > 0;
	}
	
	
	@Override
	public List<String> getListOfFilterableInstancePIDs() {
		
		List<String> lResult = null;
		
		if (isThereAtLeastOneFilterable()) {
			// A new list is returned, so callers cannot change the internal set through it.
			lResult = new ArrayList<String>(setOfInputValidInstancePID);
		}
		else {
			// we return an empty list
			lResult = new ArrayList<String>();
		}
		
		return lResult;
	}

	
	@Override
	public boolean isThereAtLeastOneNonFilterable() {
		return setOfInputInvalidInstancePID.size() > 0;
	}
	
	
	@Override
	public List<String> getListOfNonFilterableInstancePIDs() {
		
		List<String> lResult = null;
		
		if (isThereAtLeastOneNonFilterable()) {
			lResult = new ArrayList<String>(setOfInputInvalidInstancePID);
		}
		else {
			// we return an empty list
			lResult = new ArrayList<String>();
		}
		
		return lResult;
	}

	
	@Override
	public Map<String, ConfigUnifiedEffectivitiesReferenceData> getReferenceData() {
		// The live map is returned, not a copy.
		return mapOfReferenceData;
	}

	
	@Override
	public Map<String, ConfigUnifiedEffectivitiesInstanceData> getInstanceData() {
		return mapOfInstanceData;
	}

	
	@Override
	public boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context iContext) throws Exception {
		
		String logMethodName = "hasAnyFrozenCriteriaPresenceInEffectivities";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		// We read the instances data and get the effectivity entry points
		readData(iContext, false, DomainToProcess.EvolutionDomain);
		
		Map<String, EffectivityCfgData> lMapOfOldBinariesByInstancePID = new HashMap<String, EffectivityCfgData>();
		
		List<ExpressionCfgData> lListOfExpressionsData = new ArrayList<ExpressionCfgData>();
		HashSet<String> lSetDictionaryPIDs = new HashSet<String>();
		
		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : mapOfInstanceData.entrySet()) {
			
			String lInstancePID = entryInstance.getKey();
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = entryInstance.getValue();
			
			if (lInstanceData == null) {
				continue;
			}

			EffectivityCfgData lEffAppData = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			
			if (lEffAppData != null) {
				// the instance has evolution data
				ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " has effectivity");
				
				lMapOfOldBinariesByInstancePID.put(lInstancePID, lEffAppData);
				
				// We need to check each criteria of these effectivities and add them in the expression
				// We also need to add each model PID and each XRev Family PID
				ExpressionCfgData lExprCfgData = new ExpressionCfgData();
				
				// we loop on the result
				// we must not use the compiled expression, since this one could be impacted by other criteria, but we want only the criteria of the given instance
				for (int i=0;i<lEffAppData.coupleToModelToExpressionData.size(); i++) {
					
					List<ExpressionData> lListOfExpressionData = lEffAppData.coupleToModelToExpressionData.get(i);
					if (lListOfExpressionData == null) continue;
					
					for (int j=0;j<lListOfExpressionData.size();j++) {
						
						ExpressionData lExpressionData = lListOfExpressionData.get(j);
						if (lExpressionData == null) continue;
						
						// as soon as we encounter a criterion, we add it
						// we do not pay attention to its domain, we add all of them
						if (lExpressionData.variant_listOfOrderedCriteriaUUID != null && lExpressionData.variant_listOfOrderedCriteriaUUID.size() > 0) {
							ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : " + lExpressionData.variant_listOfOrderedCriteriaUUID);
							lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.variant_listOfOrderedCriteriaUUID);
						}
						if (lExpressionData.evolution_listOfOrderedCriteriaUUID != null && lExpressionData.evolution_listOfOrderedCriteriaUUID.size() > 0) {
							ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : " + lExpressionData.evolution_listOfOrderedCriteriaUUID);
							lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.evolution_listOfOrderedCriteriaUUID);
						}
						
						// we also check if there is a model coming from there and we get the modelPID as well
						if (lExpressionData.modelPID != null && !lExpressionData.modelPID.isEmpty()) {
							ConfigTrace.Trace(LOGGER, "modelPID : " + lExpressionData.modelPID);
							lExprCfgData.listOfOrderedCriteriaDictionaries.add(lExpressionData.modelPID);
							lSetDictionaryPIDs.add(lExpressionData.modelPID);
						}
						
						// we also check if there is an xRevPID coming from there and we get the xRevisionFamilyPID as well
						if (lExpressionData.xRevisionFamilyPID != null && !lExpressionData.xRevisionFamilyPID.isEmpty()) {
							ConfigTrace.Trace(LOGGER, "xRevisionFamilyPID : " + lExpressionData.xRevisionFamilyPID);
							lSetDictionaryPIDs.add(lExpressionData.xRevisionFamilyPID);
						}
					}
				}
				
				lListOfExpressionsData.add(lExprCfgData);
			}
			else {
				ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " does not have effectivity");
				// we add an entry even if there is no data:
				lMapOfOldBinariesByInstancePID.put(lInstancePID, null);
			}
		}
		

		boolean hasFrozenInEff = false;
		
		if (lMapOfOldBinariesByInstancePID.size() > 0) {
			// we call the underlying method to load in the engine the dictionaries of the provided instances
			try {
				// The returned context is discarded. The call is made only to load the
				// dictionaries that the frozen-criteria analysis relies on.
				computeExpressionContext(iContext, false, false, null, lSetDictionaryPIDs, null, lListOfExpressionsData, null);
			
			} catch (Exception e) {
				ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : ");
				ConfigTrace.Trace(LOGGER, e);
				throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
			}
			
			// The empty map stands for the new effectivities, since only the current ones are
			// inspected here.
			ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis lDataBeforeMultiModeCollection = 
											ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(iContext, mapOfReferenceData, lMapOfOldBinariesByInstancePID, 
																																new HashMap<String, EffectivityCfgData>());
			
			try {
				if (lDataBeforeMultiModeCollection.hasDataToAnalyze()) {
					ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");
					
					hasFrozenInEff = ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.doesAnyInstanceContainFrozenCriteria(iContext, lDataBeforeMultiModeCollection);
				}
			} catch (Exception e) {
				ConfigTrace.Trace(LOGGER, e.getMessage());
				ConfigTrace.Trace(LOGGER, e);
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
		}
		
		ConfigTrace.Trace(LOGGER, "Has any frozen criteria presence in effectivities : "+hasFrozenInEff);
		ConfigTrace.TraceOut(LOGGER);
		return hasFrozenInEff;
	}

	
	@Override
	public boolean hasInstancesToProcess() {
		
		boolean lAnswer = false;
		
		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : mapOfInstanceData.entrySet()) {
			
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = entryInstance.getValue();
			
			if (lInstanceData != null) {
				// Once lAnswer is true, the || operator skips isToBeProcessed for the remaining
				// entries, but the loop still runs to the end.
				lAnswer = lAnswer || lInstanceData.isToBeProcessed();
			}
		}
		
		return lAnswer;
	}

	
	@Override
	public Map<String, List<Criteria>> getUsedCriteriaTypes(Context iContext) throws Exception {
		
		String logMethodName = "getUsedCriteriaTypes";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext, CommandName.GET_USED_CRITERIA);
		}
		catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		// We read the instances data and get the effectivity entry points
		readData(iContext, false, DomainToProcess.EvolutionDomain);
		
		Map<String, String> lCompiledFormsByInstancePIDs = new HashMap<String, String>();
		
		for (String lInstancePID : mapOfInstanceData.keySet()) {
			
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = mapOfInstanceData.get(lInstancePID);			
			if (lInstanceData == null) {
				continue;
			}
			
			// The data is read for the evolution domain, but getBinaries() is called here without
			// a domain argument.
			EffectivityCfgData lEffAppData = lInstanceData.getBinaries();
			
			if (lEffAppData != null) {
				// the instance has data
				ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " has effectivity");
				
				// Only non-empty compiled forms are sent to the engine, so instances without one
				// are absent from the returned map.
				if (lEffAppData.exprCompiledForm != null && !lEffAppData.exprCompiledForm.isEmpty()) {
					lCompiledFormsByInstancePIDs.put(lInstancePID, lEffAppData.exprCompiledForm);
				}
			}
		}

		Map<String, List<Criteria>> lUsedCriteriaPIDsByInstancePID = null;
		
		if (lCompiledFormsByInstancePIDs.size() > 0) {
			
			ConfigTrace.Trace(LOGGER, "Number of instances with effectivity : "+lCompiledFormsByInstancePIDs.size());
			
			// we can call the engine to get the criteria list by instance
			lUsedCriteriaPIDsByInstancePID = new ConfigurationNavFactory().getIConfigExpressionsEngineServices().getEnabledCriteriaFromCompiledForm(iContext, lCompiledFormsByInstancePIDs);
		}
		else {
			ConfigTrace.Trace(LOGGER, "No instances with effectivity, returning an empty map");
			lUsedCriteriaPIDsByInstancePID = new HashMap<String, List<Criteria>>();
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return lUsedCriteriaPIDsByInstancePID;
	}

	
	@Override
	public IConfigPrivateNavUEListOfFilterables extractNonProcessableInstances(Context iContext) throws Exception {
		
		String logMethodName = "extractNonProcessableInstances";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		Set<String> lSetInstancePIDs = new HashSet<String>();
		
		// we browse the current instances to extract and remove them from the list
		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : mapOfInstanceData.entrySet()) {
			String lInstancePID = entryInstance.getKey();
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = entryInstance.getValue();
			
			// Instances with null data are not moved and stay in this list.
			if (lInstanceData != null && !lInstanceData.isToBeProcessed()) {
				// this instance must be removed from the current list
				ConfigTrace.Trace(LOGGER, "Removing this instance from the current list");
				lSetInstancePIDs.add(lInstancePID);
			}
		}
		
		// split moves the non-processable instances into the returned list, so this list keeps
		// only the processable ones.
		IConfigPrivateNavUEListOfFilterables lAnswer = split(lSetInstancePIDs);
		
		ConfigTrace.TraceOut(LOGGER);
		return lAnswer;
	}

	
	@Override
	public IConfigPrivateNavUEListOfFilterables split(Set<String> iSetInstancePIDs) throws Exception {
		
		String logMethodName = "split";
		ConfigTrace.TraceIn(LOGGER, logMethodName);

		ConfigTrace.Trace(LOGGER, "We are going to extract from this list: "+iSetInstancePIDs);
		
		// we create a new object
		ConfigUnifiedEffectivitiesImpl lNewInstance = new ConfigUnifiedEffectivitiesImpl();
		
		// Since we split the list, we shall carry on the domains we already read
		lNewInstance.alreadyReadDomains = new HashSet<>(this.alreadyReadDomains);
		
		for (String lInstancePID : iSetInstancePIDs) {
			
			// we write the data in the new object and we remove them from this one as well
			
			ConfigTrace.Trace(LOGGER, "Writing all the data of instance "+lInstancePID+" into the new split list");
			
			if (this.setOfInputValidInstancePID.remove(lInstancePID)) {
				lNewInstance.setOfInputValidInstancePID.add(lInstancePID);
			}
			if (this.setOfInputInvalidInstancePID.remove(lInstancePID)) {
				lNewInstance.setOfInputInvalidInstancePID.add(lInstancePID);
			}
			
			// If the PID is not in mapOfNavBus, remove returns null and the new list receives a
			// null entry for it.
			INavBusConnection lNavBusConnection = this.mapOfNavBus.remove(lInstancePID);
			lNewInstance.mapOfNavBus.put(lInstancePID, lNavBusConnection);
			
			// we remove the instance data
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = this.mapOfInstanceData.remove(lInstancePID);
			if (lInstanceData == null) {
				// skip it
				continue;
			}
			
			ConfigTrace.Trace(LOGGER, "   Moving the effectivity data into the split list");
			
			lInstanceData.display();
			
			// we store it into the other object
			lNewInstance.mapOfInstanceData.put(lInstancePID, lInstanceData);
			
			// Now, we need to update the reference data of the remaining of the list, we will duplicate part of the original info
			// We get the data of the reference of this instance
			String lParentReferencePID = lInstanceData.getParentReferencePID();
			// Every moved instance must have its parent reference in mapOfReferenceData, or
			// copyData below throws a NullPointerException. The reference entry is removed only
			// once it has no children left, so later instances of the same parent still find it.
			ConfigUnifiedEffectivitiesReferenceData lInitialReferenceData = this.mapOfReferenceData.get(lParentReferencePID);
			
			// We need to create an empty copy of the found reference data
			ConfigUnifiedEffectivitiesReferenceData lNewReferenceData = lInitialReferenceData.copyData();
			// The copy starts with no children, so the new list only knows the instances actually
			// moved into it.
			lNewReferenceData.getChildrenInstances().clear();
			
			// we remove its entry in the first list
			lInitialReferenceData.removeChildInstancePID(lInstancePID);
			
			if (lInitialReferenceData.getChildrenInstances().isEmpty()) {
				// if there are no longer child instances in the 1st list, we remove it
				ConfigTrace.Trace(LOGGER, "   Parent ref PID: "+lParentReferencePID+" has no longer child instances in the original list, we remove it from it");
				this.mapOfReferenceData.remove(lParentReferencePID);
			}
			
			// we add this instance we got from the initial list into this new list into the newly created empty copy of the reference data
			lNewInstance.mapOfReferenceData.computeIfAbsent(lParentReferencePID, k -> lNewReferenceData).addChildInstancePID(lInstancePID);
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return lNewInstance;
	}
	
	
	@Override
	public IConfigPrivateNavUEListOfFilterables deepCopyOfList(Context iContext) throws Exception {
		
		String logMethodName = "deepCopyOfList";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		// we create a new object of the same class
		ConfigUnifiedEffectivitiesImpl lNewInstance = new ConfigUnifiedEffectivitiesImpl();
		
		// the reference data is shared with the new list
		lNewInstance.mapOfReferenceData = this.mapOfReferenceData;
		
		lNewInstance.alreadyReadDomains = new HashSet<>(this.alreadyReadDomains);
		
		for (String lInstancePID : this.mapOfInstanceData.keySet()) {
			
			// we write the data in the new object
			
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = this.mapOfInstanceData.get(lInstancePID);
			
			// Only processable instances are copied, each through copyData. Here only the instance
			// data, the reference map and the read domains are set on the new list.
			if (lInstanceData == null || !lInstanceData.isToBeProcessed()) {
				// skip it
				continue;
			}
			
			ConfigTrace.Trace(LOGGER, "Copying this instance to the new list");
			
			lInstanceData.display();
			
			lNewInstance.mapOfInstanceData.put(lInstancePID, lInstanceData.copyData());
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return lNewInstance;
	}
	
	
	/**
	 * When pasting the binaries, the IConfigPrivateNavUEListOfFilterables is a list, we need to match the PIDs of the source to the PIDs of the target
	 * In this case, this is easy because we got a map as input
	 */
	@Override
	public void pasteEffectivities(Context iContext, IConfigPrivateNavUEListOfFilterables iListOfFilterables, Map<String, String> iMapSourceInstancePIDToTargetInstancePIDs) throws Exception {
		
		String logMethodName = "pasteEffectivities";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		// The cast throws a ClassCastException for any other implementation of
		// IConfigPrivateNavUEListOfFilterables.
		ConfigUnifiedEffectivitiesImpl lListOfFilterables = (ConfigUnifiedEffectivitiesImpl)iListOfFilterables;
		
		if (lListOfFilterables != null) {
			for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : lListOfFilterables.mapOfInstanceData.entrySet()) {
				
				String lSourceInstancePID = entryInstance.getKey();
				String lTargetInstancePID = iMapSourceInstancePIDToTargetInstancePIDs.get(lSourceInstancePID);
				
				ConfigUnifiedEffectivitiesInstanceData lSourceInstanceData = entryInstance.getValue();
				
				// Source instances with null or corrupted data, or with no target PID in the map,
				// are skipped.
				if (lSourceInstanceData == null || lSourceInstanceData.isCorrupted() || lTargetInstancePID == null || lTargetInstancePID.isEmpty()) {
					continue;
				}
				
				ConfigUnifiedEffectivitiesInstanceData lTargetInstanceData = this.mapOfInstanceData.get(lTargetInstancePID);
				
				if (lTargetInstanceData == null || lTargetInstanceData.isCorrupted()) {
					continue;
				}
				
				ConfigTrace.Trace(LOGGER, "Pasting the effectivity of");
				
				lSourceInstanceData.display();
				
				ConfigTrace.Trace(LOGGER, "to");
				
				lTargetInstanceData.display();
				
				lTargetInstanceData.pasteEffectivity(lSourceInstanceData);
			}
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}

	
	/**
	 * When pasting the binaries, the Map<String, EffectivityCfgData> iMapEffectivitiesByInstancePID has the target instance PID as key
	 */
	@Override
	public void pasteEffectivities(Context iContext, Map<String, EffectivityCfgData> iMapOfEffectivitiesByInstancePID) throws Exception {
		
		String logMethodName = "pasteEffectivities";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : this.mapOfInstanceData.entrySet()) {
			
			String lTargetInstancePID = entryInstance.getKey();
			ConfigUnifiedEffectivitiesInstanceData lTargetInstanceData = entryInstance.getValue();
			
			// Map entries whose PID is not an instance of this list are ignored.
			EffectivityCfgData lExportableEffectivityCfgData = iMapOfEffectivitiesByInstancePID.get(lTargetInstancePID);
			
			if (lTargetInstanceData == null || lTargetInstanceData.isCorrupted() || lExportableEffectivityCfgData == null) {
				continue;
			}
			
			ConfigTrace.Trace(LOGGER, "Pasting the effectivity defined by " + lExportableEffectivityCfgData.toString());
			
			ConfigTrace.Trace(LOGGER, "to");
			
			lTargetInstanceData.display();
			
			lTargetInstanceData.pasteEffectivity(lExportableEffectivityCfgData);
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}
	
	
	@Override
	public void rejectGivenChangeAction(Context iContext, String iChangeActionPID) throws Exception {
		
		String logMethodName = "rejectGivenChangeAction";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		ConfigTrace.Trace(LOGGER, "changeActionPID : "+iChangeActionPID);
		
		readData(iContext, false, DomainToProcess.EvolutionDomain);

		// The following two list contains data related to instances that will have their effectivity changed
		Map<String, String> lMapInstancePIDToInstanceName = new HashMap<String, String>();
		ConfigPartialLoaderUnifiedEffCriteriaMap lPartialLoader = new ConfigPartialLoaderUnifiedEffCriteriaMap();
		
		// Variables for the engine
		Map<String, EffectivityCfgData> lMapOfOldBinariesByInstancePID = new HashMap<String, EffectivityCfgData>();
		List<ExpressionCfgData> lListOfExpressionsData = new ArrayList<ExpressionCfgData>();
		HashSet<String> lSetDictionaryPIDs = new HashSet<String>();
		
		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : mapOfInstanceData.entrySet()) {
			
			String lInstancePID = entryInstance.getKey();
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = entryInstance.getValue();
			
			if (lInstanceData == null) {
				continue;
			}
			
			if (lInstanceData.isCorrupted()) {
				ConfigTrace.Trace(LOGGER, "Error while processing the instance " + lInstancePID + " : " + lInstanceData.getCorruptionMessage());
				continue;
			}

			// We need to check that the Change Action is used as an impacting criterion in the instance effectivity
			String lImpactingCrits = lInstanceData.getEffImpactingCrits();
			
			// This is a substring search on the raw comma-separated string, not a match against
			// the split list of criteria.
			if (lImpactingCrits != null && lImpactingCrits.indexOf(iChangeActionPID) != -1) {
				ConfigTrace.Trace(LOGGER, "the instance " + lInstancePID + " has the input ChangeAction as impacting criteria, proceed");
				
				lMapInstancePIDToInstanceName.put(lInstancePID, lInstanceData.getInstanceName());
				
				// The parent reference must be in mapOfReferenceData, or the trace below throws a
				// NullPointerException.
				ConfigUnifiedEffectivitiesReferenceData lReferenceData = mapOfReferenceData.get(lInstanceData.getParentReferencePID());
				ConfigTrace.Trace(LOGGER, "xRevisionMasterPID : " + lReferenceData.getxRevisionMasterPID());
				
				EffectivityCfgData lEvolutionBinaries = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
				
				if (lEvolutionBinaries != null) {
					ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " has evolution effectivity");
					
					lMapOfOldBinariesByInstancePID.put(lInstancePID, lEvolutionBinaries);
					
					// we also prepare the data needed for the call to the engine
					ExpressionCfgData lExprCfgData = new ExpressionCfgData();
					
					// we need to add the current impacting criteria list of the instance
					List<String> lListOfOrderedImpactingCriteria = ConfigUtil.split(lImpactingCrits, ",");
					// The full ordered impacting criteria are given to the engine along with the
					// binaries' criteria.
					lExprCfgData.listOfOrderedImpactingCriteria.addAll(lListOfOrderedImpactingCriteria);
					
					for (int i=0;i<lEvolutionBinaries.coupleToModelToExpressionData.size(); i++) {
						
						List<ExpressionData> lListOfExpressionData = lEvolutionBinaries.coupleToModelToExpressionData.get(i);
						if (lListOfExpressionData == null) continue;
						
						// we can loop on the entire binary in order to get its criteria
						for (int j=0;j<lListOfExpressionData.size();j++) {
							
							ExpressionData lExpressionData = lListOfExpressionData.get(j);
							if (lExpressionData == null) continue;
							
							// as soon as we encounter a criterion, we add it
							// we do not pay attention to its domain, we add all of them
							if (lExpressionData.variant_listOfOrderedCriteriaUUID != null && lExpressionData.variant_listOfOrderedCriteriaUUID.size() > 0) {
								ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : " + lExpressionData.variant_listOfOrderedCriteriaUUID);
								lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.variant_listOfOrderedCriteriaUUID);
							}
							if (lExpressionData.evolution_listOfOrderedCriteriaUUID != null && lExpressionData.evolution_listOfOrderedCriteriaUUID.size() > 0) {
								ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : " + lExpressionData.evolution_listOfOrderedCriteriaUUID);
								lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.evolution_listOfOrderedCriteriaUUID);
							}
							
							// we also check if there is a model coming from there and we get the modelPID as well
							if (lExpressionData.modelPID != null && !lExpressionData.modelPID.isEmpty()) {
								ConfigTrace.Trace(LOGGER, "modelPID : " + lExpressionData.modelPID);
								lExprCfgData.listOfOrderedCriteriaDictionaries.add(lExpressionData.modelPID);
								lSetDictionaryPIDs.add(lExpressionData.modelPID);
							}
							
							// we also check if there is an xRevPID coming from there and we get the xRevisionFamilyPID as well
							if (lExpressionData.xRevisionFamilyPID != null && !lExpressionData.xRevisionFamilyPID.isEmpty()) {
								ConfigTrace.Trace(LOGGER, "xRevisionFamilyPID : " + lExpressionData.xRevisionFamilyPID);
								lSetDictionaryPIDs.add(lExpressionData.xRevisionFamilyPID);
							}
						}
					}
					
					lListOfExpressionsData.add(lExprCfgData);
				}
				else {
					ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " does not have evolution effectivity");
				}
			}
			else {
				ConfigTrace.Trace(LOGGER, "the instance " + lInstancePID + " is not impacted by the input ChangeAction");
				// we ignore the operation on this instance
			}
		}

		if (lMapOfOldBinariesByInstancePID.size() > 0) {
			// There is at least one instance that has the input ChangeAction as impacting criteria, call the engine
			ConfigTrace.Trace(LOGGER, "There is at least one instance impacted by the input ChangeAction, call the engine");
			
			// We populate the partial loader with the input ranges
			lPartialLoader.setOldInstanceData(lMapInstancePIDToInstanceName, lMapOfOldBinariesByInstancePID);
			
			boolean error = false;
			
			ExpressionContext lExpressionContext = null;
			// We need to load the expression context
			try {
				// A failure here is raised as a load error, without calling the engine and
				// without saving anything for any instance.
				lExpressionContext = computeExpressionContext(iContext, true, false, null, lSetDictionaryPIDs, lPartialLoader, lListOfExpressionsData, null);
				
			} catch (Exception e) {
				ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : "+e);
				error = true;
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
			}
			
			if (!error) {
				// We have the object ExpressionContext to call the engine

				// We need to instantiate the RefData Object to complete the call
				// For it we get the applicabilityExpression object from the Change PID
				ConfigTrace.Trace(LOGGER, "We get the applicabilityExpression object from the Change PID");
				ApplicabilityExpression lApplicabilityExpression = new ApplicabilityExpression(iContext, new HolderBusExpression(iContext, iChangeActionPID));
				ChangeRefData lRefData = lApplicabilityExpression.generateChangeRefData(iContext);
				
				// The engine needs the reference data of the rejected Change inside the context
				// before rejectCAForGivenInstances runs.
				lExpressionContext.addChangeRefData(Arrays.asList(iChangeActionPID), Arrays.asList(lRefData));
				
				// we get the path to the xsd
				String xsdPath = ConfigExpressionXMLServices.getXSDPath(iContext);
				
				IConfigEngineEffectivityServices lEngineServices = ConfigServicesToolbox.getEffectivityServices(xsdPath);
				
				Map<String, EffectivityCfgData> mapNewEffectivities = lEngineServices.rejectCAForGivenInstances(lExpressionContext, iChangeActionPID, lMapOfOldBinariesByInstancePID);
				
				// We save in the loader all the data, the old ones and the new ones as well
				lPartialLoader.setNewInstanceData(mapNewEffectivities);
				lPartialLoader.display();								
								
				try {
					// we save the new effectivities
					saveEffectivities(iContext, mapNewEffectivities, lPartialLoader);
					
				} catch (CfgEngineException iCfgEngineException) {
					CfgException lCfgException = CfgException.buildFromCfgEngineException_withParameterizedNLSErrorMsg(iContext, iCfgEngineException, iChangeActionPID, null);
					ConfigTrace.TraceOut(LOGGER);
					throw lCfgException;
				} catch (Exception e) {
					ConfigTrace.Trace(LOGGER, "exception : " + e);
					ConfigTrace.Trace(LOGGER, e);
					// we catch the exception, it would indicate the save was not correctly done
					ConfigTrace.TraceOut(LOGGER);
					throw new CfgException(EnumCfgException.ErrorDuringSave, "Error during the save of the new effectivities");
				}
			}
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public List<InstanceInfo> getImpactedInstancesForStacking(Context iContext, String firstChangeActionPID, String secondChangeActionPID) throws Exception {
		
		String logMethodName = "getImpactedInstancesForStacking";
		ConfigTrace.TraceIn(LOGGER, logMethodName);
		
		ConfigTrace.Trace(LOGGER, "FirstCAPID  : "+firstChangeActionPID);
		ConfigTrace.Trace(LOGGER, "SecondCAPID : "+secondChangeActionPID);
		
		List<InstanceInfo> result = new ArrayList<InstanceInfo>();
		
		readData(iContext, false, DomainToProcess.EvolutionDomain);

		// The following two list contains data related to instances that will have their effectivity changed
		Map<String, String> lMapInstancePIDToInstanceName = new HashMap<String, String>();
		ConfigPartialLoaderUnifiedEffCriteriaMap lPartialLoader = new ConfigPartialLoaderUnifiedEffCriteriaMap();
		
		// Variables for the engine
		Map<String, EffectivityCfgData> lMapOfOldBinariesByInstancePID = new HashMap<String, EffectivityCfgData>();
		List<ExpressionCfgData> lListOfExpressionsData = new ArrayList<ExpressionCfgData>();
		HashSet<String> lSetDictionaryPIDs = new HashSet<String>();
		
		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entryInstance : mapOfInstanceData.entrySet()) {
			
			String lInstancePID = entryInstance.getKey();
			ConfigUnifiedEffectivitiesInstanceData lInstanceData = entryInstance.getValue();
			
			if (lInstanceData == null) {
				continue;
			}
			
			if (lInstanceData.isCorrupted()) {
				ConfigTrace.Trace(LOGGER, "Error while processing the instance " + lInstancePID + " : " + lInstanceData.getCorruptionMessage());
				continue;
			}

			ConfigTrace.Trace(LOGGER, "the instance " + lInstancePID + " has evolution data");
			
			lMapInstancePIDToInstanceName.put(lInstancePID, lInstanceData.getInstanceName());
			
			ConfigUnifiedEffectivitiesReferenceData lReferenceData = mapOfReferenceData.get(lInstanceData.getParentReferencePID());
			ConfigTrace.Trace(LOGGER, "xRevisionMasterPID : " + lReferenceData.getxRevisionMasterPID());
			
			EffectivityCfgData lEvolutionBinaries = lInstanceData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			
			if (lEvolutionBinaries != null) {
				ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " has evolution effectivity");
				
				lMapOfOldBinariesByInstancePID.put(lInstancePID, lEvolutionBinaries);
				
				// we also prepare the data needed for the call to the engine
				ExpressionCfgData lExprCfgData = new ExpressionCfgData();
				
				// we need to add the current impacting criteria list of the instance
				String lImpactingCrits = lInstanceData.getEffImpactingCrits();
				// Unlike the reject flow, an empty impacting criteria string is tolerated here and
				// adds nothing.
				if (lImpactingCrits != null && !lImpactingCrits.isEmpty()) {
					List<String> lListOfOrderedImpactingCriteria = ConfigUtil.split(lImpactingCrits, ",");
					lExprCfgData.listOfOrderedImpactingCriteria.addAll(lListOfOrderedImpactingCriteria);
				}
				
				
				for (int i=0;i<lEvolutionBinaries.coupleToModelToExpressionData.size(); i++) {
					
					List<ExpressionData> lListOfExpressionData = lEvolutionBinaries.coupleToModelToExpressionData.get(i);
					if (lListOfExpressionData == null) continue;
					
					// we can loop on the entire binary in order to get its criteria
					for (int j=0;j<lListOfExpressionData.size();j++) {
						
						ExpressionData lExpressionData = lListOfExpressionData.get(j);
						if (lExpressionData == null) continue;
						
						// as soon as we encounter a criterion, we add it
						// we do not pay attention to its domain, we add all of them
						if (lExpressionData.variant_listOfOrderedCriteriaUUID != null && lExpressionData.variant_listOfOrderedCriteriaUUID.size() > 0) {
							ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : " + lExpressionData.variant_listOfOrderedCriteriaUUID);
							lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.variant_listOfOrderedCriteriaUUID);
						}
						if (lExpressionData.evolution_listOfOrderedCriteriaUUID != null && lExpressionData.evolution_listOfOrderedCriteriaUUID.size() > 0) {
							ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : " + lExpressionData.evolution_listOfOrderedCriteriaUUID);
							lExprCfgData.listOfOrderedCriteriaUUID.addAll(lExpressionData.evolution_listOfOrderedCriteriaUUID);
						}
						
						// we also check if there is a model coming from there and we get the modelPID as well
						if (lExpressionData.modelPID != null && !lExpressionData.modelPID.isEmpty()) {
							ConfigTrace.Trace(LOGGER, "modelPID : " + lExpressionData.modelPID);
							lExprCfgData.listOfOrderedCriteriaDictionaries.add(lExpressionData.modelPID);
							lSetDictionaryPIDs.add(lExpressionData.modelPID);
						}
						
						// we also check if there is an xRevPID coming from there and we get the xRevisionFamilyPID as well
						if (lExpressionData.xRevisionFamilyPID != null && !lExpressionData.xRevisionFamilyPID.isEmpty()) {
							ConfigTrace.Trace(LOGGER, "xRevisionFamilyPID : " + lExpressionData.xRevisionFamilyPID);
							lSetDictionaryPIDs.add(lExpressionData.xRevisionFamilyPID);
						}
					}
				}
				
				lListOfExpressionsData.add(lExprCfgData);
			}
			else {
				ConfigTrace.Trace(LOGGER, "The instance " + lInstancePID + " does not have evolution effectivity");
			}
		}

		if (lMapOfOldBinariesByInstancePID.size() > 0) {
			// There is at least one instance with evolution effectivity, call the engine
			ConfigTrace.Trace(LOGGER, "There is at least one instance impacted by the input ChangeAction, call the engine");
			
			boolean error = false;
			
			ExpressionContext lExpressionContext = null;
			// We need to load the expression context
			try {
				// As in the reject flow, a context failure is raised as a load error.
				lExpressionContext = computeExpressionContext(iContext, true, false, null, lSetDictionaryPIDs, lPartialLoader, lListOfExpressionsData, null);
				
			} catch (Exception e) {
				ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : "+e);
				error = true;
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
			}
			
			if (!error) {
				// We have the object ExpressionContext to call the engine
				
				// we get the path to the xsd
				String xsdPath = ConfigExpressionXMLServices.getXSDPath(iContext);
				
				IConfigEngineEffectivityServices lEngineServices = ConfigServicesToolbox.getEffectivityServices(xsdPath);
				
				Map<String, List<IConfigExpressionOperationServices.ChangeOperationStack>> mapOfOperationStacks = 
						lEngineServices.getOrderedStackOfChanges2D(lExpressionContext, lMapOfOldBinariesByInstancePID,
						IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
				
				ConfigTrace.Trace(LOGGER, "mapOfOperationStacks : " + mapOfOperationStacks);
				
				// Operands are cached across all instances and stacks of this call, so each Change
				// is retrieved at most once when it is found.
				Map<String, IConfigOperand> operandsBuffer = new HashMap<String, IConfigOperand>();
				
				for (String instancePID : mapOfOperationStacks.keySet()) {
					ConfigTrace.Trace(LOGGER, "instancePID : "+instancePID);
					
					List<IConfigExpressionOperationServices.ChangeOperationStack> operationStacks = mapOfOperationStacks.get(instancePID);
					
					if (operationStacks == null || operationStacks.size() <= 0) {
						continue;
					}
					
					for (int i = 0; i < operationStacks.size(); i++) {
						IConfigExpressionOperationServices.ChangeOperationStack operationStack = operationStacks.get(i);
						if(operationStack == null){
							continue;
						}
						List<ChangeOperation> operations = operationStack.getOperationStack();
						if (operations != null && operations.size() > 0) {
							List<List<IConfigOperand>> objectOperands = new ArrayList<List<IConfigOperand>>();
							List<List<Boolean>> objectOperandsStatus = new ArrayList<List<Boolean>>();
							Boolean firstFound = false;
							Boolean secondFound = false;
							InstanceInfo instance = new InstanceInfo();
							instance.setInstancePID(instancePID);
							
							List<IConfigOperand> objectOperand = new ArrayList<IConfigOperand>();
							List<Boolean> objectOperandStatus = new ArrayList<Boolean>();
							for (int j = 0; j < operations.size(); j++) {
								ChangeOperation operation = operations.get(j);
								// we check if we found back the 2 ChangeActions inside the stack
								if (operation != null && operation.changePhysicalId != null && operation.changePhysicalId.equals(firstChangeActionPID)) {
									ConfigTrace.Trace(LOGGER, "  first operand found");
									firstFound = true;
								}
								else if (operation != null && operation.changePhysicalId != null && operation.changePhysicalId.equals(secondChangeActionPID)) {
									ConfigTrace.Trace(LOGGER, "  second operand found");
									secondFound = true;
								}
								
								boolean operandAdded = false;
								if (operation != null){
									IConfigOperand _operand = getOperand(iContext, operandsBuffer, operation.changePhysicalId);
									if(_operand != null){
										// Operations whose operand cannot be retrieved are skipped
										// here and in objectOperandStatus below, so the two lists
										// line up index by index.
										objectOperand.add(_operand);
										operandAdded = true;
									}
								}
								// Only CONSTRAIN operations get true. An operation without an
								// operand gets no entry.
								if(operandAdded && operation.operationType == CfgOperationType.CFG_OPERATION_CONSTRAIN){
									objectOperandStatus.add(true);
								}
								else if(operandAdded){
									objectOperandStatus.add(false);
								}
							}
							// we have stacked the 2 change actions
							if (firstFound && secondFound) {
								// Each stack that holds both Changes gives its own InstanceInfo
								// with a single operand list, so the same instance PID can appear
								// several times in the result.
								objectOperands.add(objectOperand);
								objectOperandsStatus.add(objectOperandStatus);
								ConfigTrace.Trace(LOGGER, "instance ok for stacking : " + instancePID);
								instance.setOperands(objectOperands);
								instance.setOperandsStatus(objectOperandsStatus);
								result.add(instance);
							}
							// we see that the first operand has not been found in the stack => stop the stacking
							else if (!firstFound) {
								ConfigTrace.Trace(LOGGER, "the first CA is not found in the stack");
								throw new Exception("first CA not found on "+instancePID);
							}
							else {
								// the second CA is not in this stack, we ignore it
								ConfigTrace.Trace(LOGGER, "the second CA is not found in the stack");
							}
						}
					}
				}
			}
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}


	private IConfigOperand getOperand(Context iContext, Map<String, IConfigOperand> operandsBuffer, String changePID) throws Exception
	{
		String methodName ="getOperand"; 
		ConfigTrace.TraceIn(LOGGER, methodName);
		
		IConfigOperand _operand = operandsBuffer.get(changePID);
		if(_operand == null){
			// the change action services are reached by reflection
			Class lCritFactoryClass = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
			Method lMethod = lCritFactoryClass.getDeclaredMethod("CreateChangeActionFactory");
			// The target is null because CreateChangeActionFactory is invoked as a static method.
			Object lCriteriaFactory =  lMethod.invoke(null, new Object[0]);
			Class lIChangeActionServicesClass = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
			try{
				lMethod = lIChangeActionServicesClass.getDeclaredMethod("retrieveChangeActionFromDatabase", Context.class, String.class);
				Object coCO = lMethod.invoke(lCriteriaFactory, iContext, changePID);
				if(coCO != null){
					// The retrieved object must implement IConfigOperand, or this cast throws.
					_operand = (IConfigOperand)coCO;
					operandsBuffer.put(changePID, _operand);
				}
			}
			catch(Exception e){
				ConfigTrace.Trace(LOGGER, "The change " +changePID+" does not exist or the current user cannot have access to it");
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return _operand;
	}

}
