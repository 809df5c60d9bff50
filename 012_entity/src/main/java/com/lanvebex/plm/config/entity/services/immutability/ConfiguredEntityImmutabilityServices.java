package com.lanvebex.plm.config.entity.services.immutability;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.immutability.GeneralImmutabilityServices;
import com.lanvebex.plm.config.expression.services.immutability.ModelImmutabilityServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.Context;

/**
 * Checks on configured entities to guarantee frozen elements are not changed
 */
public class ConfiguredEntityImmutabilityServices {
	
	/**
	 * Trace category shared by every TraceIn, Trace and TraceOut call in this class. Each TraceIn
	 * is paired with a TraceOut on every return and throw path.
	 */
	static private final String LOGGER = "ConfigExpressionModeler";
	
	
	// Public services
	
	/**
	 * Check if we are able to attach the models to the configured entity
	 * Errors are reported in the error messages map.
	 * @param iContext:  the current context
	 * @param iConfiguredEntity:  the configured entity in which we try to attach the filters
	 * @param listOfModelsPID:  the list of models PIDs that we try to attach to the configured entity
	 * @param oErrorMessagesMap:  a Map of error message for each model PID => must be filled 
	 * @throws any exception that could happen
	 */
	static public void checkCanAttachModelsRegardingImmutability(Context iContext, IConfiguredEntity iConfiguredEntity, List<String> listOfModelsPID, HashMap<String, String> oErrorMessagesMap) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "checkCanAttachModelsRegardingImmutability");
		// Thin wrapper: attach mode is selected by passing true. Results come back only through
		// oErrorMessagesMap; nothing is thrown for a rejected model.
		checkCanAttachDetachModelsRegardingImmutability(iContext, iConfiguredEntity, listOfModelsPID, oErrorMessagesMap, true);
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Check if we are able to detach the models from the configured entity
	 * Errors are reported in the error messages map.
	 * @param iContext:  the current context
	 * @param iConfiguredEntity:  the configured entity from which we try to detach the filters
	 * @param listOfModelsPID:  the list of models IDs that we try to detach from the configured entity
	 * @param oErrorMessagesMap:  a Map of error message for each model PID => must be filled 
	 * @throws any exception that could happen
	 */
	static public void checkCanDetachModelsRegardingImmutability(Context iContext, IConfiguredEntity iConfiguredEntity, List<String> listOfModelsPID, HashMap<String, String> oErrorMessagesMap) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "checkCanDetachModelsRegardingImmutability");
		// Same check as attach, with false selecting detach mode, which only changes the message
		// key, text and status prefix.
		checkCanAttachDetachModelsRegardingImmutability(iContext, iConfiguredEntity, listOfModelsPID, oErrorMessagesMap, false);
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Check if we are able to enable the evolution criterion
	 * Throw an exception if it's not allowed.
	 * @param iContext:  the current context
	 * @param iConfiguredEntity:  the configured entity to consider
	 * @param iEvolCriterioType:  enum constant for the evolution criterion
	 * @throws any exception that could happen
	 */
	static public void checkCanEnableEvolCriterionRegardingImmutability(Context iContext, IConfiguredEntity iConfiguredEntity, Criteria iEvolCriterioType) throws Exception {
	
		ConfigTrace.TraceIn(LOGGER, "checkCanDisableEvolCriterionRegardingImmutability");
		// The catch rethrows unchanged. The finally block is what keeps the trace balanced when
		// the check throws its CfgException.
		try {
			checkCanEnableDisableEvolCriterionRegardingImmutability(iContext, iConfiguredEntity, true, iEvolCriterioType);
		}catch (Exception e1) {
			// throw the expected CfgException
			throw e1;
		}
		finally {
			ConfigTrace.TraceOut(LOGGER);
		}
	}
	
	/**
	 * Check if we are able to disable the evolution criterion
	 * Throw an exception if it's not allowed.
	 * @param iContext:  the current context
	 * @param iConfiguredEntity:  the configured entity to consider
	 * @param iEvolCriterioType:  enum constant for the evolution criterion
	 * @throws any exception that could happen
	 */
	static public void checkCanDisableEvolCriterionRegardingImmutability(Context iContext, IConfiguredEntity iConfiguredEntity, Criteria iEvolCriterioType) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "checkCanDisableEvolCriterionRegardingImmutability");
		// The catch rethrows unchanged. The finally block is what keeps the trace balanced when
		// the check throws its CfgException.
		try {
			checkCanEnableDisableEvolCriterionRegardingImmutability(iContext, iConfiguredEntity, false, iEvolCriterioType);
		}catch (Exception e1) {
			// throw the expected CfgException
			throw e1;
		}
		finally {
			ConfigTrace.TraceOut(LOGGER);
		}
	}
	
	
	// Private services
	
	/**
	 * Check if we are able to attach or detach the models from the configured entity
	 * Errors are reported in the error messages map.
	 * @param iContext:  the current context
	 * @param iConfiguredEntity:  the configured entity in which we try to attach/detach the filters
	 * @param listOfModelsPID:  the list of models PIDs that we try to attach/detach to the configured entity
	 * @param oErrorMessagesMap:  a Map of error message for each model PID => must be filled 
	 * @param bIsAttach:  true for attach mode, false for detach mode
	 * @throws any exception that could happen
	 */
	static private void checkCanAttachDetachModelsRegardingImmutability(Context iContext, IConfiguredEntity iConfiguredEntity, List<String> listOfModelsPID, HashMap<String, String> oErrorMessagesMap, boolean bIsAttach) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "checkCanAttachDetachModelsRegardingImmutability");
		
		// Conditions to bypass this check at all
		boolean isImmutabilityTopicDisabled = GeneralImmutabilityServices.isImmutabilityDisabled(iContext);
		// A structure synchronization in progress skips the check in the same way as a disabled
		// immutability topic.
		boolean isSynchronizingStructures = GeneralImmutabilityServices.isSynchronizingStructures(iContext);

		// bypass the checks if the Immutability topic is disabled
		if (isImmutabilityTopicDisabled || isSynchronizingStructures) {
			ConfigTrace.Trace(LOGGER, isImmutabilityTopicDisabled ? "Immutability topic is disabled. Nothing to do" : "Synchronizing in progress. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return;
		}
		
		// This try exists only so TraceOut runs before a failure from the privilege lookup
		// propagates.
		try
		{
			// bypass the checks if the user has enough privileges to bypass this check
			boolean toCheck = ConfigPandOService.mustExecuteAlgorithm(iContext, ConfigPandOService.AlgoName.ATTACH_DETACH_IMMUTABILITY_CHECKS, Arrays.asList(iConfiguredEntity.getID()), null);
			// mustExecuteAlgorithm returning false means the user may skip these checks, so false
			// is the early-exit case here.
			if (!toCheck) {
				// The user has enough privileges to bypass the immutability checks
				ConfigTrace.Trace(LOGGER, "The user is authorized to bypass the immutability checks");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
		} catch (Exception e1) {
			ConfigTrace.TraceOut(LOGGER);
			throw e1;
		}
		
		
		// evolution criterion must be enable
		Map<String, String> instancesPIDMap = new HashMap<String, String>();
		// The order matters here. Because of short-circuit evaluation, hasInstances runs only when
		// evolution is enabled. It is also the only place that fills instancesPIDMap, which is
		// read below.
		if (!isEvolCriterionEnabled(iContext, iConfiguredEntity) || !hasInstances(iContext, iConfiguredEntity, instancesPIDMap)) {
			ConfigTrace.Trace(LOGGER, "No evolution criterion is enabled or there is no instance to under this entity. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return;
		} 

		// get the list of evolution of the instances
		IConfigNavListOfFilterables listOfInstancesFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(iContext).createListOfFilterablesFromPIDs(iContext, new ArrayList<String>(instancesPIDMap.keySet()));

		// Get the list of frozen filters for the models
		Map<String, List<String>> frozenFiltersMap = ModelImmutabilityServices.getFiltersFrozenCriteriaForModels(iContext, new HashSet<String>(listOfModelsPID));
		
		// Here, the evolution criterion is configured as evolution and there are instances under it. We can now start checking each model
		for (Entry<String, List<String>> entrySet : frozenFiltersMap.entrySet()) {
			
			// check if the model has at least one frozen criterion or not. If not, nothing to do
			List<String> valuesList = entrySet.getValue();
			// Each value list must hold at least three entries, or get() throws. A model whose
			// first three entries are all null or empty has nothing frozen and is skipped.
			if (ConfigUtil.areAllNullOrEmpty(valuesList.get(0), valuesList.get(1), valuesList.get(2))) {
				ConfigTrace.Trace(LOGGER, "No frozen criterion in this model PID: "+entrySet.getKey());
				continue;
			}
			
			// check if we have some instances that does not have any effectivity defined
			Map<String, List<Criteria>> usedCriteriasType = listOfInstancesFilterables.getUsedCriteriaTypes(iContext);
			// An instance with no effectivity is missing from the used-criteria map, so a count
			// mismatch reveals it. Example: 5 instances and 3 map entries gives true. A null map
			// counts as 0 entries.
			boolean hasInstanceWithNoEff = listOfInstancesFilterables.size() != (usedCriteriasType != null ? usedCriteriasType.size() : 0);
			if (hasInstanceWithNoEff) {
				// we have an instance without any effectivity set. 
				
				// We return an error in this case
				String errorMsg = ConfigErrorMessageService.getParameterizedNLSErrorMessage(iContext,
														"ExpressionStringResource",
														bIsAttach ? "Expression.Error.AttachNotPossible.InstanceBecomesValidForFrozenCriteria" : "Expression.Error.DetachNotPossible.FrozenInstancesDefinedWithModel",
														bIsAttach ? ("Model PID: "+entrySet.getKey()+" cannot be attached because it contains frozen evolution criteria and at least one instance in the structure would become valid for those frozen criteria if we attach it") : ("Model PID: "+entrySet.getKey()+" cannot be detached because it contains frozen evolution criteria and at least one instance in the structure is frozen"),
														entrySet.getKey(),
														null);
				
				// In this case the model is rejected as a whole, without looking at individual
				// instances.
				ConfigTrace.Trace(LOGGER, errorMsg);
				ConfigTrace.Trace(LOGGER, "  We will not "+(bIsAttach ? "attach" : "detach")+" this model (PID: "+entrySet.getKey()+")");
				// The key is the model PID, and the value is the ERROR status name, a colon, then
				// the localized message.
				oErrorMessagesMap.put(entrySet.getKey(), (bIsAttach ? IConfiguredEntity.AttachStatus.ERROR.toString() : IConfiguredEntity.DetachStatus.ERROR.toString())+": "+errorMsg);
				// The per-instance evolution scan below is skipped for this model, since it is
				// already rejected.
				continue;
			}
			
			// check if there is at least one instance without evolution. If yes, we cannot allow the attach/detach
			for (Entry<String, List<Criteria>> entrySet2 : usedCriteriasType.entrySet()) {
				
				// An instance passes if at least one of its criteria is an evolution criterion.
				boolean hasEvolutionPart = false;
				for (Criteria criteria : entrySet2.getValue()) {
					if (criteria.isEvolutionCriterion()) {
						// There is an evolution reference, we can validate this instance
						hasEvolutionPart = true;
						// The first evolution criterion is enough to accept the instance.
						break;
					}
				}
				
				// no evolution criterion found on this instance, we have to reject the instance
				if (!hasEvolutionPart) {
					// We return an error in this case
					String errorMsg = ConfigErrorMessageService.getParameterizedNLSErrorMessage(iContext,
															"ExpressionStringResource",
															bIsAttach ? "Expression.Error.AttachNotPossible.InstanceBecomesValidForFrozenCriteria" : "Expression.Error.DetachNotPossible.FrozenInstancesDefinedWithModel",
															bIsAttach ? ("Model PID: "+entrySet.getKey()+" cannot be attached because it contains frozen evolution criteria and at least one instance in the structure would become valid for those frozen criteria if we attach it") : ("Model PID: "+entrySet.getKey()+" cannot be detached because it contains frozen evolution criteria and at least one instance in the structure is frozen"),
															entrySet.getKey(),
															null);
					
					ConfigTrace.Trace(LOGGER, errorMsg);
					ConfigTrace.Trace(LOGGER, "  We will not "+(bIsAttach ? "attach" : "detach")+" this model (PID: "+entrySet.getKey()+")");
					// There is no break or continue after this put. Every instance lacking
					// evolution rewrites the same model PID key with the same text, so each model
					// keeps one entry.
					oErrorMessagesMap.put(entrySet.getKey(), (bIsAttach ? IConfiguredEntity.AttachStatus.ERROR.toString() : IConfiguredEntity.DetachStatus.ERROR.toString())+": "+errorMsg);
				}
			}
		}
		ConfigTrace.TraceOut(LOGGER);
	}
	
	
	/**
	 * Check if we are able to enable/disable the evolution criterion
	 * Throw an exception if it's not allowed.
	 * @param iContext:  the current context
	 * @param iConfiguredEntity:  the configured entity to consider
	 * @param bIsEnableMode:  true when we try to enable the evolution criterion, false to disable it 
	 * @param iEvolCriterioType:  enum constant for the evolution criterion
	 * @throws any exception that could happen
	 */
	static private void checkCanEnableDisableEvolCriterionRegardingImmutability(Context iContext, IConfiguredEntity iConfiguredEntity, boolean bIsEnableMode, Criteria iEvolCriterioType) throws Exception {
	
		// Unlike attach/detach, this check reports failure by throwing a CfgException, not by
		// filling a map.
		ConfigTrace.TraceIn(LOGGER, "checkCanEnableDisableEvolCriterionRegardingImmutability");
		
		// Conditions to bypass this check at all
		boolean isImmutabilityTopicDisabled = GeneralImmutabilityServices.isImmutabilityDisabled(iContext);
		boolean isSynchronizingStructures = GeneralImmutabilityServices.isSynchronizingStructures(iContext);

		// bypass the checks if the Immutability topic is disabled
		if (isImmutabilityTopicDisabled || isSynchronizingStructures) {
			ConfigTrace.Trace(LOGGER, isImmutabilityTopicDisabled ? "Immutability topic is disabled. Nothing to do" : "Synchronizing in progress. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return;
		}
		
		// This try exists only so TraceOut runs before a failure from the privilege lookup
		// propagates.
		try
		{
			// bypass the checks if the user has enough privileges to bypass this check
			boolean toCheck = ConfigPandOService.mustExecuteAlgorithm(iContext, ConfigPandOService.AlgoName.ENABLE_DISABLE_CRITERION_IMMUTABILITY_CHECKS, Arrays.asList(iConfiguredEntity.getID()), null);
			if (!toCheck) {
				// The user has enough privileges to bypass the immutability checks
				ConfigTrace.Trace(LOGGER, "The user is authorized to bypass the immutability checks");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
		} catch (Exception e1) {
			ConfigTrace.TraceOut(LOGGER);
			throw e1;
		}
		
		
		// check if there are instances under the this configured entity
		boolean atLeastOneInstanceWithoutEff = false;
		boolean atLeastOneInstanceWithoutEvol = false;
		Map<String, String> instancesPIDMap = new HashMap<String, String>();
		// With no instances, nothing can become valid or frozen, so the call returns even if
		// frozen filters exist.
		if (!hasInstances(iContext, iConfiguredEntity, instancesPIDMap)) {
			ConfigTrace.Trace(LOGGER, "There is no instance under this entity. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return;
		}

		// check if there is at least one frozen element for the selected evolution criterion type
		boolean hasFrozenFilterForCriterion = hasFrozenFilterForCriterionType(iContext, iEvolCriterioType, iConfiguredEntity);
		
		// now there are instances under it. We can now check each instance
		IConfigNavListOfFilterables listOfInstancesFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(iContext).createListOfFilterablesFromPIDs(iContext, new ArrayList<String>(instancesPIDMap.keySet()));
		// The instance PIDs are the keys of instancesPIDMap as filled by hasInstances.
		Map<String, List<Criteria>> usedCriteriasType = listOfInstancesFilterables.getUsedCriteriaTypes(iContext);
		
		// check if we have some instances that does not have any effectivity defined
		atLeastOneInstanceWithoutEff = listOfInstancesFilterables.size() != (usedCriteriasType != null ? usedCriteriasType.size() : 0);
		
		// Now, check if we have some instances without evolution criterion
		for (Entry<String, List<Criteria>> entrySet2 : (usedCriteriasType != null ? usedCriteriasType : new HashMap<String, List<Criteria>>()).entrySet()) {
			
			boolean hasEvolutionPart = false;
			// This loop does not stop at the first evolution criterion. In disable mode, every
			// criterion of the instance must be compared with the one being disabled.
			for (Criteria currCriteria : entrySet2.getValue()) {
				
				// check if we have evolution criterion at instance level
				if (currCriteria.isEvolutionCriterion()) {
					// There is an evolution reference, we can validate this instance
					hasEvolutionPart = true;
				}
				
				// if we want to disable an evolution criterion type, check if it's used at instance level or not
				if (!bIsEnableMode) {
					// the criterion to disable must not be used. Otherwise it's KO
					if (currCriteria == iEvolCriterioType) {
						// The localized criterion name goes into the user message. The non-NLS
						// name is stored separately on the exception.
						String cleanCriterionName = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", iEvolCriterioType.getCorrespondingNLSKey(), iEvolCriterioType.name());
						Map<String, String> additionnalParams = new HashMap<String, String>();
						additionnalParams.put("critType", cleanCriterionName);
						String errorMsg = ConfigErrorMessageService.getParameterizedNLSErrorMessage(iContext,
								"ExpressionStringResource",
								"Expression.Error.CriteriaNotDisabled",
								"Failed to disable criteria on objects as one/more instances have "+cleanCriterionName+" effectivity defined",
								iConfiguredEntity.getPhysicalID(),
								additionnalParams);
						// There is no finally in this method, so the trace is closed by hand
						// before each throw.
						ConfigTrace.TraceOut(LOGGER);
						// Disabling a criterion that any scanned instance uses always fails,
						// whether or not frozen filters exist.
						CfgException error = new CfgException(EnumCfgException.ErrorCriteriaUsedInEff, errorMsg);
						// non-NLS parameters for the parameterized message
						error.getAdditionalParamsForNLS().put("critType", iEvolCriterioType.getCleanNonNLSName(true));
						error.getAdditionalParamsForNLS().put("message",  "Failed to disable criteria on objects as one/more instances have "+iEvolCriterioType.getCleanNonNLSName(true)+" effectivity defined");
												
						throw error;
					}
				}				
			}
			
			// The instance has no evolution criterion
			if (!hasEvolutionPart) {
				atLeastOneInstanceWithoutEvol = true;
				ConfigTrace.Trace(LOGGER, "The instance PID: "+entrySet2.getKey()+" has no evolution part");
				// In enable mode, scanning stops at the first instance without evolution. In disable
				// mode, later instances are still checked for use of the criterion being disabled.
				if (bIsEnableMode) {
					break;
				}
			}
		}
		ConfigTrace.Trace(LOGGER, "atLeastOneInstanceWithoutEff: "+atLeastOneInstanceWithoutEff+", atLeastOneInstanceWithoutEvol: "+atLeastOneInstanceWithoutEvol);
		ConfigTrace.Trace(LOGGER, "hasFrozenFilterForCriterion: "+hasFrozenFilterForCriterion);
		
		// if we are in disable mode, throw an error if an evolution criterion is not set at instance level for at least one instance and if there is at least one frozen criterion for that criterion type			 
		// if we are in enable mode, throw an error if at least one instance becomes valid for an frozen evolution criteria
		if ((atLeastOneInstanceWithoutEff || atLeastOneInstanceWithoutEvol) && hasFrozenFilterForCriterion) {
			// Disable-mode text, key and code are the defaults. Enable mode overrides all three
			// below.
			String errorMsg = "The evolution criterion cannot be disabled because it has some frozen elements that are valid for at least one instance";
			String ErrorMsgKey = "Expression.Error.EvolCriteriaCannotBeDisabled.FrozenInstance";
			EnumCfgException cfgErrorCode = EnumCfgException.ErrorEvolCriteriaCannotBeDisabled;
			
			if (bIsEnableMode) {
				errorMsg = "The evolution criterion cannot be enabled because it has some frozen elements that would become valid for at least one instance";
				ErrorMsgKey = "Expression.Error.EvolCriteriaCannotBeEnabled.FrozenInstance";
				cfgErrorCode = EnumCfgException.ErrorEvolCriteriaCannotBeEnabled;
			}
			// The key is looked up in ExpressionStringResource, with the English text passed along
			// with it.
			errorMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", ErrorMsgKey, errorMsg);
			ConfigTrace.Trace(LOGGER, errorMsg);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(cfgErrorCode, errorMsg);
		}
		ConfigTrace.TraceOut(LOGGER);
	}
	
	
	/**
	 * Check if the evolution criterion is enabled or not
	 * @param iContext:  the current context
	 * @param iConfiguredEntity: the configured entity to consider
	 * @return true when the evolution criterion is enabled, false otherwise
	 * @throws Exception: an exception to handle
	 */
	static private boolean isEvolCriterionEnabled(Context iContext, IConfiguredEntity iConfiguredEntity) throws Exception {
		
		if (iConfiguredEntity.isConfiguredIntentAsEvolution(iContext, false)) {
			return true;
		}else {
			// the evolution criterion is not enabled. Nothing to do
			ConfigTrace.Trace(LOGGER, "The evolution criterion is not enabled, nothing to do");
			return false;
		}
	}
	
	/**
	 * Check if there is at least one instance under the configured entity specified in entry, and return the instance pids
	 * @param iContext:  the current context
	 * @param iConfiguredEntity: the configured entity to consider
	 * @param oMapOfInstancePids: the Map which will contain all instance pids if any 
	 * @return true when there is at leas one instance, false otherwise
	 * @throws Exception: an exception to handle
	 */
	static private boolean hasInstances(Context iContext, IConfiguredEntity iConfiguredEntity, Map<String, String> oMapOfInstancePids) throws Exception {
		
		// Instance PIDs are merged into the caller's map; callers read its keys. The return value
		// is true exactly when the map is non-empty after the merge.
		oMapOfInstancePids.putAll(iConfiguredEntity.getListOfInstancesLeafPID(iContext));
		if (oMapOfInstancePids.isEmpty()) {
			// We have no instances under the Ref. Nothing to check
			ConfigTrace.Trace(LOGGER, "There is no instance under the reference, nothing to check");
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Check if there is at least one frozen filter for the evolution criterion type given in entry 
	 * @param iContext:  the current context
	 * @param iEvolCriterionType: the  evolution criterion type
	 * @param iConfiguredEntity: the configured entity to consider
	 * @return true when there is at least one frozen element, false otherwise
	 * @throws Exception: an exception to handle
	 */
	static private boolean hasFrozenFilterForCriterionType(Context iContext, Criteria iEvolCriterionType, IConfiguredEntity iConfiguredEntity) throws Exception {
		
		//TraceIn
		ConfigTrace.TraceIn(LOGGER, "hasFrozenFilterForCriterionType");
		
		Map<String, List<String>> frozenFiltersMap = null;
		// Frozen filters are read under the user agent. The switch lasts only for this try block,
		// because the resource is closed on exit.
		try (ConfigContextUtil cctx = ConfigContextUtil.switchToUserAgent(iContext)) { 
			// Read frozen filters using the user agent
			frozenFiltersMap = ModelImmutabilityServices.getFiltersFrozenCriteriaForModels(iContext, new HashSet<String>(iConfiguredEntity.getAttachedModels(iContext)));
		}    
		
		final Map<String, List<String>> finalFiltersMap = frozenFiltersMap;

		boolean hasFrozenFilterForCriterion = false;
		
		// check each model attached to the configured entity
		for (Entry<String, List<String>> entrySet : finalFiltersMap.entrySet()) {
			
			// check if the model has at least one frozen criterion or not. If not, nothing to do
			List<String> valuesList = entrySet.getValue();
			// Each value list must hold at least three entries, or get() throws. Models with all
			// three null or empty are skipped.
			if (ConfigUtil.areAllNullOrEmpty(valuesList.get(0), valuesList.get(1), valuesList.get(2))) {
				ConfigTrace.Trace(LOGGER, "No frozen criterion in this model PID: "+entrySet.getKey());
				continue;
			}
			
			// check if the model has at least one frozen criterion for the evolution criterion
			String frozenFilter = ModelImmutabilityServices.getFrozenFilterForCriterion(iEvolCriterionType, valuesList);
			// The flag is overwritten for each model, but the loop breaks on the first true. So
			// the result is true if any attached model has a frozen filter of this type.
			hasFrozenFilterForCriterion = ConfigUtil.isNotNullAndNotEmpty(frozenFilter);
			if (hasFrozenFilterForCriterion) {
				ConfigTrace.Trace(LOGGER, "We found a frozen filter of type "+iEvolCriterionType+" in the Model: "+entrySet.getKey());
				break;
			}
		}

		ConfigTrace.Trace(LOGGER, "Has frozen filter for criterion type "+iEvolCriterionType+": "+hasFrozenFilterForCriterion);
		ConfigTrace.TraceOut(LOGGER);
		return hasFrozenFilterForCriterion;
	}
}
