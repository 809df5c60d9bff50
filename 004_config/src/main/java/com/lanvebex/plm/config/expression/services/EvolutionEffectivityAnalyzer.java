/*
 * Decides, for the instances of references grouped in a DataBundleForEvolAnalysis, whether their
 * evolution effectivities touch the frozen criteria filters stored on the related Models, and
 * whether those effectivities may be replaced. Both public analyses consult the
 * CFG_ImmutabilityDisabled flag, pool the Model PIDs of every reference and load three frozen
 * filters per Model in one query through getFiltersFrozenCriteriaForModels. For each reference
 * they blank the filters of criteria that are not enabled on it, then hand compiled forms and
 * filters to the expression operation service and map its positional booleans back to instances.
 * shouldExecuteImmutabilityAlgorithm separately lets callers skip the check based on the current
 * call stack.
 */
package com.lanvebex.plm.config.expression.services;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigDecouplingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.Pair;
import matrix.util.StringList;

public class EvolutionEffectivityAnalyzer {

	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Builds a new map on each call, from a fully qualified class name to the method names that
	 * exempt a caller from the immutability algorithm when that class and method appear together
	 * on the stack.
	 */
	private static Map<String, Set<String>> getClassNamesToCallersNotRequiringImmutability() {
		// Map<Class name, [Methods whose algorithm should not be executed]>
		Map<String, Set<String>> result = new HashMap<>();
		Set<String> callers4ConfigurationRuleClass = new HashSet<>();
		callers4ConfigurationRuleClass.add("copyCfgRules");
		callers4ConfigurationRuleClass.add("addAllocations");
		Set<String> callers4ConfigurationProductClass = new HashSet<>();
		callers4ConfigurationProductClass.add("create");
		Set<String> callers4ConfigurationVariantValueClass = new HashSet<>();
		callers4ConfigurationVariantValueClass.add("createVariantValue");
		result.put("com.lanvebex.enovia.configuration.modeler.Product", callers4ConfigurationProductClass);
		result.put("com.lanvebex.enovia.configuration.modeler.ConfigurationRule", callers4ConfigurationRuleClass);
		result.put("com.lanvebex.enovia.configuration.modeler.VariantValue", callers4ConfigurationVariantValueClass);
		return result;
	}

	/**
	 * Scans the current thread's stack from index 1 upward and returns false at the first frame
	 * whose class and method pair is in the exemption map, so a match anywhere up the call chain
	 * counts, not only the direct caller. Example: ConfigurationRule.copyCfgRules three frames up
	 * gives false, while ConfigurationRule.create gives true because create is exempt only for
	 * Product.
	 */
	public static boolean shouldExecuteImmutabilityAlgorithm() {
		ConfigTrace.TraceIn(LOGGER, "shouldExecuteImmutabilityAlgorithm");
		Map<String, Set<String>> classNamesToCallers = getClassNamesToCallersNotRequiringImmutability();
		boolean result = true;
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		Set<String> defaultEmptySet = new HashSet<>();
		for(int iStackElem=1; iStackElem < stackTraceElements.length; iStackElem++)
		{
			StackTraceElement element = stackTraceElements[iStackElem];
			String className = element.getClassName();
			String methodName  = element.getMethodName();
			ConfigTrace.Trace(LOGGER, "iStackElem: "+iStackElem+"  className(): "+ className+"  methodName(): "+methodName);
			// Classes absent from the map fall back to an empty set, so they never match and need
			// no null check.
			if(classNamesToCallers.getOrDefault(className, defaultEmptySet).contains(methodName)) {
				ConfigTrace.Trace(LOGGER, "The caller does not need immutability checks");
				result = false;
				break;
			}
		}
		ConfigTrace.Trace(LOGGER, "Should execute immutability algorithm: " + (result ? "yes" : "no"));
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Reduces the per-instance map from doInstancesContainFrozenCriteria to a single OR and stops
	 * at the first true; an empty map gives false. It inherits that method's exception for an
	 * empty bundle and its all-false answer when immutability is disabled.
	 */
	public static boolean doesAnyInstanceContainFrozenCriteria(final Context iContext, DataBundleForEvolAnalysis iDatBundle) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doesAnyInstanceContainFrozenCriteria");
		boolean result = false;
		try {
			Map<String, Boolean> mapRes_InstancePIDsToBool = doInstancesContainFrozenCriteria(iContext, iDatBundle);
			for(boolean resBool: mapRes_InstancePIDsToBool.values())
			{
				if(resBool) {
					result = true;
					ConfigTrace.Trace(LOGGER, "There is at least one compiled form intersecting with the frozen criteria filters of a Model. There is at least one frozen criterion contained by the range of availability of at least one instance.");
					break;
				}
			}
		}
		catch (Exception exception) {
			// TraceOut is called before rethrowing so that the TraceIn above is closed on the
			// error path too.
			ConfigTrace.TraceOut(LOGGER);
			throw exception;
		}
		ConfigTrace.Trace(LOGGER, "Result: "+result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Maps each instance PID to whether its effectivity contains at least one frozen criterion of the related Models.
	 */
	public static Map<String, Boolean> doInstancesContainFrozenCriteria(final Context iContext, DataBundleForEvolAnalysis iDatBundle) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doInstancesContainFrozenCriteria");
		Map<String, Boolean> result = new HashMap<>();
		// Here the empty-bundle check comes before the flag check, so an empty bundle throws even
		// when immutability is disabled; canReplaceCurrentEffsByNewOnes checks in the opposite
		// order.
		if(iDatBundle.hasDataToAnalyze()==false) {
			ConfigTrace.Trace(LOGGER, "Empty reference data bundle");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
		}

		/* CFG_ImmutabilityDisabled */
		final IConfigFlagManager oIImmutabilityDisabledFlagManager = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ImmutabilityDisabled);
		final boolean bImmutabilityDisabled = oIImmutabilityDisabledFlagManager.isFlagExisting(iContext);
		// When the flag exists, every instance of every reference is reported as false without
		// reading Models or calling the expression engine.
		if(bImmutabilityDisabled) {
			ConfigTrace.Trace(LOGGER, "Immutability topic is disabled. Nothing to do");
			/* We set for all instances of all references a result set to false */
			for (DataBundleForEvolAnalysis.RefDataBundle refDataBundle : iDatBundle.getRefPIDsToData().values()) {
				for (String instancePID : refDataBundle.getInstancePIDsToCompiledForms().keySet()) {
					result.put(instancePID, false);
				}
			}
			ConfigTrace.TraceOut(LOGGER);
			return result;
		}  
		// We retrieve the intersections between the instances compiled forms and frozen filters of the loaded Models
		Set<String> modelPIDsAllRefs = new HashSet<>();
		for(DataBundleForEvolAnalysis.RefDataBundle refDataBundle: iDatBundle.getRefPIDsToData().values())
		{
			modelPIDsAllRefs.addAll(refDataBundle.getModelPIDs());
		}
		Map<String, List<String>> mapModelPIDsToFiltersFrozenCriteria = getFiltersFrozenCriteriaForModels(iContext, modelPIDsAllRefs);
		// We iterate to the instances of each ref and report the most important built list object in the end of the method
		for(Entry<String,DataBundleForEvolAnalysis.RefDataBundle> pairRefPIDsToRefData: iDatBundle.getRefPIDsToData().entrySet())
		{
			// These two lists are filled in step, so position i of the PID list matches position i
			// of the compiled form list; the engine's positional results are mapped back to
			// instances through this at the end.
			List<String> listueInstanceAndRef = new ArrayList<>();
			List<String> currentListCompiledForm = new ArrayList<>();
			ConfigTrace.Trace(LOGGER, "Processing the reference PID: "+pairRefPIDsToRefData.getKey());
			// Computed once per reference, because the answer for an instance without effectivity
			// depends only on the reference's Models and enabled criteria, not on the instance; it
			// is evaluated even when every instance has a compiled form.
			boolean doesInstanceWithNoEncContainFrozenCriteria = doesInstanceContainFrozenIfNoEff(pairRefPIDsToRefData.getValue(), mapModelPIDsToFiltersFrozenCriteria);
			for(Entry<String,Pair<String, String>> pairInstanceToData: pairRefPIDsToRefData.getValue().getInstancePIDsToCompiledForms().entrySet())
			{
				ConfigTrace.Trace(LOGGER, "   Processing the instance PID: "+pairInstanceToData.getKey());
				// In this method the first element of the Pair is read as the compiled form.
				final String compiledForm = pairInstanceToData.getValue().getKey(); 
				if("".equals(compiledForm)) {
					/*
					 *  Example:
					 *  
					 *  If we have an instance (called Instance_Test) with an evolution (called Evol_Test) and that Evol_Test has an effectivity not defined.
					 *  Let's consider two Models for Evol_Test:
					 *  Model_1: 
					 *    Model Version Filter: ##FROZEN
					 *    Model Unit Filter:    ##FROZEN
					 *  Model_2: 
					 *    No Model Version Filter
					 *    Model Unit Filter: My_String
					 *  So Instance_Test will contain at least one frozen criterion
					 *  
					 */
					ConfigTrace.Trace(LOGGER,"   The instance does not have an effectivity. No need to call the engine, we can determine if it contains at least one frozen criterion or not by ourselves");
					ConfigTrace.Trace(LOGGER,"   The instance "+(doesInstanceWithNoEncContainFrozenCriteria ? "contains at least one " : "does not contain any ")+"frozen criterion by having no specified evolution");
					result.put(pairInstanceToData.getKey(), doesInstanceWithNoEncContainFrozenCriteria);
					continue;
				}
				ConfigTrace.Trace(LOGGER, "   The instance has a compiled form defined");
				listueInstanceAndRef.add(pairInstanceToData.getKey());
				currentListCompiledForm.add(compiledForm);
			}//we have prepared all instance only with compiled form not empty.
			Map<String, List<String>> mapModelPIDsToTheirFrozenFilters = new HashMap<>();
			DataBundleForEvolAnalysis.RefDataBundle refDataBundle = pairRefPIDsToRefData.getValue();
			for(String modelPIDStr: refDataBundle.getModelPIDs()) {
				// Each Model gets a three-slot list (states, manufacturing plans, units) that
				// starts blank, and only the slots for criteria enabled on this reference are
				// copied from the Model's stored filters. Example: with STATES and UNITS enabled
				// and stored filters [a, b, c], the list becomes [a, empty, c], so the
				// manufacturing plan filter is ignored.
				List<String> listFrozenFiltersOfTheModel = Arrays.asList("","","");
				// Every Model PID of the reference needs an entry in this map, since the list is
				// read below without a null check.
				List<String> modelFiltersFrozen = mapModelPIDsToFiltersFrozenCriteria.get(modelPIDStr) ;
				for(ConfigurationConstants.Criteria criterionEnabledForTheReference: refDataBundle.getEnabledCriteria()) {
					ConfigTrace.Trace(LOGGER, "Reporting the model ("+modelPIDStr+") filter of type "+criterionEnabledForTheReference+" because this criterion is enabled");
					// Any criterion other than STATES or MANUFACTURING_PLANS falls through to
					// index 2, the units slot.
					int indexListFrozenFilters = 2;
					if(ConfigurationConstants.Criteria.STATES==criterionEnabledForTheReference) {
						indexListFrozenFilters = 0;
					}else if(ConfigurationConstants.Criteria.MANUFACTURING_PLANS==criterionEnabledForTheReference) {
						indexListFrozenFilters = 1;
					}
					ConfigTrace.Trace(LOGGER, "   "+criterionEnabledForTheReference+" filter: " +modelFiltersFrozen.get(indexListFrozenFilters));
					listFrozenFiltersOfTheModel.set(indexListFrozenFilters, modelFiltersFrozen.get(indexListFrozenFilters));
				}
				mapModelPIDsToTheirFrozenFilters.put(modelPIDStr, listFrozenFiltersOfTheModel);
			}
			
			List<Boolean> listInstancesContainFrozenCriteria = null;
			try {
				IConfigDecouplingActivation decouplingParam = ConfigServicesToolbox.getDecouplingParam();
				// The trace is closed first, and any failure while building the service or running
				// the intersection is rethrown as a CfgException with ErrorInputParameter and the
				// original message.
				listInstancesContainFrozenCriteria = ConfigServicesToolbox.getExpressionOperationServices(iContext,
						ConfigExpressionXMLServices.getXSDPath(iContext), decouplingParam.isDecouplingActivated(iContext)) 
					.isEffIntersectingAFrozenCriteria(currentListCompiledForm, mapModelPIDsToTheirFrozenFilters);
			} catch (Exception exception) {
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(exception, EnumCfgException.ErrorInputParameter,
						exception.getMessage());
			}
			// Results are taken to come back one per compiled form, in the order they were sent.
			// The size of the returned list drives the loop, and instances without effectivity
			// were already recorded above.
			for(int iBoolean=0; iBoolean<listInstancesContainFrozenCriteria.size(); iBoolean++) {
				ConfigTrace.Trace(LOGGER, "Putting a result for the instance PID: "+listueInstanceAndRef.get(iBoolean)+", contains frozen criteria: "+listInstancesContainFrozenCriteria.get(iBoolean));
				result.put(listueInstanceAndRef.get(iBoolean), listInstancesContainFrozenCriteria.get(iBoolean));
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Tells whether an instance without effectivity contains a frozen criterion, i.e. whether one of the Models
	 * has a non-empty frozen filter for an enabled criterion of the reference.
	 */
	private static boolean doesInstanceContainFrozenIfNoEff(DataBundleForEvolAnalysis.RefDataBundle refDataBundle, Map<String, List<String>> iMapModelPIDsToFiltersFrozenCriteria) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doesInstanceContainFrozenIfNoEff");
		boolean result = false;
		// Returns true at the first enabled criterion for which any Model has a non-empty filter
		// in that criterion's slot; Models missing from the map count as three empty filters.
		// Example: with UNITS enabled, Model A [x, empty, empty] and Model B [empty, empty, y]
		// give true through B, while with MANUFACTURING_PLANS enabled the same Models give false.
		for (ConfigurationConstants.Criteria criterion : refDataBundle.getEnabledCriteria()) {
			for (String modelPID : refDataBundle.getModelPIDs()) {
				String frozenCriterionFilter = "";
				List<String> listFrozenFilters = iMapModelPIDsToFiltersFrozenCriteria.getOrDefault(modelPID,
						Arrays.asList(frozenCriterionFilter, frozenCriterionFilter, frozenCriterionFilter));
				// Criteria outside these three cases leave the filter empty, so they never make
				// the result true.
				switch (criterion) {
				case STATES:
					frozenCriterionFilter = listFrozenFilters.get(0);
					break;
				case MANUFACTURING_PLANS:
					frozenCriterionFilter = listFrozenFilters.get(1);
					break;
				case UNITS:
					frozenCriterionFilter = listFrozenFilters.get(2);
					break;
				}
				if (UIUtil.isNotNullAndNotEmpty(frozenCriterionFilter)) {
					result = true;
					ConfigTrace.Trace(LOGGER, "The Model PID: "+modelPID+" has a non-empty frozen filter binary for the criteria: "+criterion);
					break;
				}
			}//Iteration on models for a reference.
			// The inner break only leaves the Model loop; this one also stops the criteria loop.
			if(result)break;
		}//Iteration on criteria of a Reference.
		ConfigTrace.Trace(LOGGER,"Does an instance contain at least a frozen criterion if the instance has no effectivity? "+(result ? "YES" : "NO"));
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}


	/**
	 * <B>To determine if we can replace the current evolution effectivities by new ones, do we have at least one instance whose effectivity
	 * intersects positively with a frozen criterion defined in the frozen criteria filters of a Model. If so, we cannot replace the evolution
	 * effectivities by new ones.</B>.</br>
	 * 
	 * In other terms, we cannot have at least one instance that couples positively with a frozen criterion by comparing to the frozen filters of all related models.</br></br>
	 * 
	 * If there is a frozen criterion in a Model, we cannot change the evolution effectivity.
	 * 
	 * Only the frozen filters of the criterion types enabled on the reference (input) of this algorithm are taken into account.</br></br>
	 * 
	 * @return true ==> we can replace the current evolution effectivities by new ones
	 */
	public static boolean canReplaceCurrentEffsByNewOnes(final Context iContext, DataBundleForEvolAnalysis iDatBundle) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "canReplaceCurrentEffsByNewOnes");
		boolean result = true;

		/* CFG_ImmutabilityDisabled */
		final IConfigFlagManager oIImmutabilityDisabledFlagManager = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ImmutabilityDisabled);
		final boolean bImmutabilityDisabled = oIImmutabilityDisabledFlagManager.isFlagExisting(iContext);
		// Here the flag is checked first, so with immutability disabled the answer is true even
		// for an empty bundle, and nothing is thrown.
		if(bImmutabilityDisabled) {
			ConfigTrace.Trace(LOGGER, "Immutability topic is disabled. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return result;
		}
		if(iDatBundle.hasDataToAnalyze()==false) {
			ConfigTrace.Trace(LOGGER, "Empty reference data bundle");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
		}
		Set<String> modelPIDsAllRefs = new HashSet<>();
		for(DataBundleForEvolAnalysis.RefDataBundle refDataBundle: iDatBundle.getRefPIDsToData().values())
		{
			modelPIDsAllRefs.addAll(refDataBundle.getModelPIDs());
		}
		Map<String, List<String>> mapModelsToFilters = getFiltersFrozenCriteriaForModels(iContext, modelPIDsAllRefs);
		IConfigDecouplingActivation decouplingParam = ConfigServicesToolbox.getDecouplingParam();
		// The service is obtained once and reused for every reference, whereas
		// doInstancesContainFrozenCriteria builds it inside its per-reference loop.
		IConfigExpressionOperationServices expressionOderationService = ConfigServicesToolbox.getExpressionOperationServices(iContext,
				ConfigExpressionXMLServices.getXSDPath(iContext), decouplingParam.isDecouplingActivated(iContext));

		for(Entry<String,DataBundleForEvolAnalysis.RefDataBundle> pairRefPIDsToRefData: iDatBundle.getRefPIDsToData().entrySet())
		{
			ConfigTrace.Trace(LOGGER, "Processing the reference PID: "+pairRefPIDsToRefData.getKey());
			Map<String, List<String>> mapModelPIDsToTheirFrozenFilters = new HashMap<>();
			DataBundleForEvolAnalysis.RefDataBundle refDataBundle = pairRefPIDsToRefData.getValue();
			// Same three-slot filter building as in doInstancesContainFrozenCriteria: only the
			// enabled criteria keep their stored filter.
			for(String modelPIDStr: refDataBundle.getModelPIDs()) {
				List<String> listFrozenFiltersOfTheModel = Arrays.asList("","","");
				List<String> modelFiltersFrozen = mapModelsToFilters.get(modelPIDStr) ;
				for(ConfigurationConstants.Criteria criterionEnabledForTheReference: refDataBundle.getEnabledCriteria()) {
					ConfigTrace.Trace(LOGGER, "Reporting the model ("+modelPIDStr+") filter of type "+criterionEnabledForTheReference+" because this criterion is enabled");
					int indexListFrozenFilters = 2;
					if(ConfigurationConstants.Criteria.STATES==criterionEnabledForTheReference) {
						indexListFrozenFilters = 0;
					}else if(ConfigurationConstants.Criteria.MANUFACTURING_PLANS==criterionEnabledForTheReference) {
						indexListFrozenFilters = 1;
					}
					ConfigTrace.Trace(LOGGER, "   "+criterionEnabledForTheReference+" filter: " +modelFiltersFrozen.get(indexListFrozenFilters));
					listFrozenFiltersOfTheModel.set(indexListFrozenFilters, modelFiltersFrozen.get(indexListFrozenFilters));
				}
				mapModelPIDsToTheirFrozenFilters.put(modelPIDStr, listFrozenFiltersOfTheModel);
			}
			//We alimentate two lists for having the correspondence List1: instance PID List2: compiled form.
			List<String> listInstancePIDs = new ArrayList<>();
			List<String> listAllCompiledForms = new ArrayList<>();
			// Every instance is sent, including those with an empty compiled form, because there
			// is no separate no-effectivity shortcut here; the two components of each Pair go into
			// two parallel lists.
			for(Pair<String, String> pairInstanceToData: refDataBundle.getInstancePIDsToCompiledForms().values())
			{
				listInstancePIDs.add(pairInstanceToData.getKey());
				listAllCompiledForms.add(pairInstanceToData.getValue());
			}
			List<Boolean> listInstancesContainFrozenCriteria = null;
			try {
				// Uses the XOR variant of the engine check, which returns one boolean per entry; a
				// true for any entry blocks replacement.
				listInstancesContainFrozenCriteria = expressionOderationService.isXORIntersectingWithFrozenCriteriaFilters(listInstancePIDs, listAllCompiledForms, mapModelPIDsToTheirFrozenFilters);	
			} catch (Exception exception) {
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(exception, EnumCfgException.ErrorInputParameter,
						exception.getMessage());
			}
			ConfigTrace.Trace(LOGGER, "Analyzing the results for the instances under the ref PID: "+pairRefPIDsToRefData.getKey());
			boolean canReplaceEvolutionBool = true;
			for(Boolean instanceHasEvolutionIntersectingWithoutFrozenModel : listInstancesContainFrozenCriteria)
			{
				if(instanceHasEvolutionIntersectingWithoutFrozenModel) {
					canReplaceEvolutionBool = false;
					break;
				}
			}
			// The first reference with a blocking instance ends the whole analysis with false, and
			// the references after it are not sent to the engine. Example: with three references
			// where the second yields one true, there are two engine calls and the result is
			// false.
			if(!canReplaceEvolutionBool) {
				ConfigTrace.Trace(LOGGER, "There is at least one compiled form intersecting with the frozen criteria filters of a Model. We cannot replace the evolution.");
				ConfigTrace.Trace(LOGGER, "   Skipping the next refs (if any) since we detected that we already cannot replace the evolution.");
				result = false;
				break;
			}
		}
		ConfigTrace.Trace(LOGGER, "canReplace: "+result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * @param iContext
	 * @param iModelPIDs
	 * @return Key: model PID; Value: List of 3 strings (each for states, manufacturing plans, units) and note that each string could be an empty string
	 * @throws MatrixException
	 */
	private static Map<String, List<String>> getFiltersFrozenCriteriaForModels(Context iContext, Set<String> iModelPIDs) throws MatrixException {

		// Fetches physicalid and the three frozen filter attributes of all Models in one call, and
		// orders each list as Model Version, Manufacturing Plan, Unit; the callers map STATES to
		// index 0 on the basis of this order.
		ConfigTrace.TraceIn(LOGGER, "getFiltersFrozenCriteriaForModels");
		Map<String, List<String>> result = new HashMap<>();
		StringList selectables = new StringList("physicalid");
		selectables.add("attribute[CfgPreComputedInformation.Frozen Model Version FCB]");
		selectables.add("attribute[CfgPreComputedInformation.Frozen Manufacturing Plan FCB]");
		selectables.add("attribute[CfgPreComputedInformation.Frozen Unit FCB]");
		BusinessObjectWithSelectList modelsSelect = BusinessObject.getSelectBusinessObjectData(iContext, StringList.create(iModelPIDs), selectables, false);
		for (Object modelTmp : modelsSelect) {
			BusinessObjectWithSelect model = (BusinessObjectWithSelect) modelTmp;
			// The map is keyed by the physicalid read back from the database, so an input PID that
			// matches no object gets no entry.
			String modelPIDStr = model.getSelectData("physicalid");
			String frozenMVfilter = model.getSelectData("attribute[CfgPreComputedInformation.Frozen Model Version FCB]");
			String frozenMPfilter = model.getSelectData("attribute[CfgPreComputedInformation.Frozen Manufacturing Plan FCB]");
			String frozenUfilter = model.getSelectData("attribute[CfgPreComputedInformation.Frozen Unit FCB]");
			ConfigTrace.Trace(LOGGER, "Model PID: "+modelPIDStr);
			ConfigTrace.Trace(LOGGER, "  Filter MV frozen: "+frozenMVfilter);
			ConfigTrace.Trace(LOGGER, "  Filter MP frozen: "+frozenMPfilter);
			ConfigTrace.Trace(LOGGER, "  Filter Unit frozen: "+frozenUfilter);
			result.put(modelPIDStr, Arrays.asList(frozenMVfilter,frozenMPfilter,frozenUfilter));
		}
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
}
