package com.lanvebex.plm.config.expression.services.immutability;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigDecouplingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.Pair;

/**
 * This class contains services to evaluate immutability of evolution effectivities using the engine.
 * 
 * It can be used in the two contexts described by ContextCall: from the Java stack or from a Save from CATIA.
 * 
 * All methods take in input the user context on which operations should be done.
 * 
 * For each method containing analysis of type immutability, we begin by testing if immutability topic is disabled or not
 * (see GeneralImmutabilityServices.isImmutabilityDisabled). If the immutability is disabled, there is nothing to check.
 */
public class EvolutionEffectivityImmutabilityAnalyzer {
	
	private static final String LOGGER = "ConfigExpressionModeler";
	
	/**
	 * Selects which checks apply. Only JavaStack consults the synchronization flag and the caller
	 * white list in mustRunImmutabilityChecksToDefineEffs and doInstancesContainFrozenCriteria.
	 * canReplaceCurrentEffsByNewOnes reads the synchronization flag in both contexts.
	 */
	public enum ContextCall{
		JavaStack,
		SaveFromCATIA
	}
	
	
	private ContextCall currentContext = null;
	/**
	 * Collects the PIDs of instances found to contain frozen criteria, across every call made on
	 * this analyzer. Nothing here ever clears it.
	 */
	private Set<String> setOfInstancePIDs = new HashSet<>();
	
	
	
	public EvolutionEffectivityImmutabilityAnalyzer(ContextCall fCurrentContext){
		this.currentContext = fCurrentContext;
	}
	
	

	
	/**
	 * Returns the live set itself, so later calls on this analyzer keep adding to the set the
	 * caller holds.
	 */
	public Set<String> getInstancesBreakingImmutability(){
		return this.setOfInstancePIDs;
	}
	
	
	
	/**
	 * Keys are fully qualified class names and values are method names. A stack frame matches only
	 * when both agree, and overloads are not told apart since only names are compared. The map is
	 * rebuilt on each call.
	 */
	private Map<String, Set<String>> getClassNamesToCallersNotRequiringChecksToDefineEffs(){
		Map<String, Set<String>> result = new HashMap<>();
		
		//Product
		Set<String> methodsProduct = new HashSet<>();
		methodsProduct.add("copyCfgRules");
		methodsProduct.add("addAllocations");
		methodsProduct.add("removeAllocations");
		methodsProduct.add("setCfgRules");
		
		//ConfigurationRule
		Set<String> methodsConfigurationRule = new HashSet<>();
		methodsConfigurationRule.add("create");
		
		//VariantValue
		Set<String> methodsVariantValue = new HashSet<>();
		methodsVariantValue.add("createVariantValue");
		

		//ConfigCheckerVariantValues
		Set<String> methodsConfigCheckerVariantValues = new HashSet<>();
		methodsConfigCheckerVariantValues.add("repairData");
		methodsConfigCheckerVariantValues.add("processData");
		
		//RecoverySetEffectivities
		Set<String> methodsRecoverySetEffectivities = new HashSet<>();
		methodsRecoverySetEffectivities.add("repairData");
		methodsRecoverySetEffectivities.add("processData");
		
		
		//Classes whose listed methods bypass the immutability checks
		result.put("com.lanvebex.enovia.configuration.modeler.Product", methodsProduct);
		result.put("com.lanvebex.enovia.configuration.modeler.ConfigurationRule", methodsConfigurationRule);
		result.put("com.lanvebex.enovia.configuration.modeler.VariantValue", methodsVariantValue);
		result.put("com.lanvebex.plm.config.checkers.tools.impl.ConfigCheckerVariantValues", methodsConfigCheckerVariantValues);
		result.put("com.lanvebex.plm.config.checkers.tools.impl.RecoverySetEffectivities", methodsRecoverySetEffectivities);
		
		return result;
	}
	
	
	/**
	 * Determines whether the immutability checks must be run to define effectivities.
	 * 
	 * The checks are not run when the immutability topic is disabled, when structures are being synchronized (Java stack only),
	 * or when one of the white-listed methods is found in the call stack (Java stack only).
	 * 
	 * @param fContext
	 * @return true when the immutability checks must be run to define effectivities
	 */
	
	public boolean mustRunImmutabilityChecksToDefineEffs(Context fContext) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"mustRunImmutabilityChecksToDefineEffs");
		
		boolean mustRunCheck;		
		mustRunCheck = !GeneralImmutabilityServices.isImmutabilityDisabled(fContext);
		
		//When synchronizing structures, no check is needed
		if(currentContext == ContextCall.JavaStack) {
			boolean isSynchronizing = GeneralImmutabilityServices.isSynchronizingStructures(fContext);
			mustRunCheck = mustRunCheck && !isSynchronizing;
		}
		
		
		if(mustRunCheck && currentContext == ContextCall.JavaStack){
		
			//Getting the classes whose methods do not require immutability checks
			Map<String, Set<String>> mapClassesThatDoNotRequireChecks = this.getClassNamesToCallersNotRequiringChecksToDefineEffs();
			
			//We check if a caller of the current method is in the white list of methods
			StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
			//trace elements: 0. getStackTrace 1. mustRunImmutabilityChecksToDefineEffs 2. The Caller
			
			Set<String> empty = new HashSet<>();
			
			// Starts past the getStackTrace frame and scans every frame up to the thread root. A
			// white-listed method anywhere in the call chain, not only the direct caller, turns
			// the checks off. Frame 1 is this method, which is not listed.
			for (int iStackElem = 1; iStackElem < traceElements.length; iStackElem++) {
				StackTraceElement stackElem = traceElements[iStackElem];
				String fClassName  = stackElem.getClassName();
				String fMethodName = stackElem.getMethodName();
				
				ConfigTrace.Trace(LOGGER, "iStackElem: "+iStackElem+"  className(): "+fClassName+"  methodName(): "+fMethodName);
				// Unlisted classes map to the shared empty set, so no null check is needed.
				Set<String> setOfMethods = mapClassesThatDoNotRequireChecks.getOrDefault(fClassName, empty);
				if(setOfMethods.contains(fMethodName)){
					ConfigTrace.Trace(LOGGER, "The caller does not need immutability checks to define effs");
					mustRunCheck = false;
					break;
				}
			}
		
		}//end If(...)
		
		
		ConfigTrace.Trace(LOGGER, "Must run immutability checks to define effectivities: "+(mustRunCheck ? "yes" : "no"));
		ConfigTrace.TraceOut(LOGGER);
		return mustRunCheck;
	}//end mustRunImmutabilityChecksToDefineEffs(...)
	
	
	
	
	
	/**
	 * Immutability checker used to know if any instance has a frozen criterion within its range. It is considered that
	 *    1. Either we have effectivity expressions and we call the engine to check if these effs have intersection with the frozen criteria.
	 *    
	 *    2. Either we do not have any effectivity expression and we must check if the frozen filter is empty or not.
	 *     
	 * @param fContext
	 * @param fRefToData
	 * @return boolean
	 */
	public boolean doesAnyInstanceContainFrozenCriteria(Context fContext, DataBundleForEvolAnalysis fRefToData) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"doesAnyInstanceContainFrozenCriteria");
		// Stays false when the map is empty or when every value is false.
		boolean result = false; //Result: when empty we return false

		try{			
			//Calling the internal method
			Map<String, Boolean> mapInstanceContainsFrozenCriteria = doInstancesContainFrozenCriteria(fContext, fRefToData, true);
			
			//Analyzing the mapping instance PID / contains frozen criteria
			for(Boolean contains : mapInstanceContainsFrozenCriteria.values()){
				if(contains){
					//If at least one result is at true, we do exit since there is at least one frozen criterion contained in the model
					ConfigTrace.Trace(LOGGER, "There is at least one compiled form intersecting with the frozen criteria filters of a Model. There is at least one frozen criterion contained by the range of availability of at least one instance.");
					result = true;
					break;
				}
			}
		}catch(Exception e){
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
	
		ConfigTrace.Trace(LOGGER, "Result: "+result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}//end doesAnyInstanceContainFrozenCriteria(...)
	
	
	
	
	
	
	
	
 	/**
	 * Given the data collected for a set of instances a set of models, and depending on the authorization of the user, the method returns a map linking each instance PID to a Boolean value reflecting if the instance's range of evolution (or the instance existence if no evolution is defined) is containing at least one frozen criteria
	 *     
	 *  
	 * @param fContext
	 * @param fRefToData
	 * @param fMustCheckDoesUserHaveImmutabiityRight
	 * @return
	 */
	public Map<String, Boolean> doInstancesContainFrozenCriteria(Context fContext, DataBundleForEvolAnalysis fRefToData, boolean fMustCheckDoesUserHaveImmutabiityRight) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doInstancesContainFrozenCriteria");
	
		Map<String, Boolean> instanceToContainsFrozenCriteria = new HashMap<>(); //Used to return result
		
		// Runs before the disabled and synchronization tests, so an empty bundle throws even when
		// no check would be done.
		if(!fRefToData.hasDataToAnalyze()){
			ConfigTrace.Trace(LOGGER, "Empty reference data bundle");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
		}
		
		boolean isFunctionalityDisabled = GeneralImmutabilityServices.isImmutabilityDisabled(fContext);
		
		boolean isSynchronizing = false;
		
		if(currentContext == ContextCall.JavaStack) {
			isSynchronizing = GeneralImmutabilityServices.isSynchronizingStructures(fContext);
		}
		
		if(!isFunctionalityDisabled && isSynchronizing == false){
			//From each DataBundle, getting the (instance PID --> CF) map and clean this map with regards to the evolution immutability checks (i.e. for the instance with an effectivity, apply the SPG, for the instance without effectivity, let the map unchanged)
			
			try{
				// Instance PIDs of all references are flattened into one list; the same PID under
				// two references appears twice.
				List<String> instancePIDs = fRefToData.getRefPIDsToData().values().stream().flatMap(bundle -> bundle.getInstancePIDsToCompiledForms().keySet().stream()).collect(Collectors.toList());
				boolean doImmutabilityChecks = true;
				// When the caller passes false, no authorization is asked and the checks always
				// run.
				if(fMustCheckDoesUserHaveImmutabiityRight){
					doImmutabilityChecks = ConfigPandOService.mustExecuteAlgorithm(fContext, ConfigPandOService.AlgoName.INST_CONTAIN_FROZEN_IMMUTABILITY_CHECKS, null, instancePIDs);
				}
				
				// On bypass every instance maps to false and setOfInstancePIDs is left unchanged.
				if(!doImmutabilityChecks){
					//every instance is reported as not containing frozen criteria
					ConfigTrace.Trace(LOGGER, "The user is authorized to bypass the immutability checks");
					
					for(DataBundleForEvolAnalysis.RefDataBundle refDataBundle : fRefToData.getRefPIDsToData().values()){
						Map<String, Pair<String, String>> instancePIDToCompiledForms = refDataBundle.getInstancePIDsToCompiledForms();
						for(String instPID : instancePIDToCompiledForms.keySet()){
							instanceToContainsFrozenCriteria.put(instPID, false);
						}
					}
					
					//Exit here
					ConfigTrace.TraceOut(LOGGER);
					return instanceToContainsFrozenCriteria;
				}
			}catch(Exception e){
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			
			// Union over references, so each model's filters are fetched once even when several
			// references share it.
			Set<String> setOfModelPIDsToAnalyze = new HashSet<>();
			for(DataBundleForEvolAnalysis.RefDataBundle refDataBundle : fRefToData.getRefPIDsToData().values()){
				//1. Building the set of models to analyze
				setOfModelPIDsToAnalyze.addAll(refDataBundle.getModelPIDs());
			}
			
			//2. With this set we get the frozen filter binaries for each model. Unlike the criteria enabled for the Style, the frozen filter binary includes the three criteria (States, MC, Units).  We shall extract ("build") a new frozen filter binary including the enabled criteria for the Style. (See below). 
			Map<String, List<String>> modelToFrozenFilterBinaries;
			try{
				modelToFrozenFilterBinaries = ModelImmutabilityServices.getFiltersFrozenCriteriaForModels(fContext, setOfModelPIDsToAnalyze);
				
				//Throwing an exception and exiting the entire service if the frozen criteria cannot be accessed
				if(ModelImmutabilityServices.isAnyFilterFrozenCriteriaDenied(modelToFrozenFilterBinaries)){//If only one filter is denied, the model is considered as denied
					ConfigTrace.Trace(LOGGER, "At least one filter is denied to the current user. We cannot perform immutability checks");
					String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(fContext, "ExpressionStringResource", "Expression.Error.DeniedModelFilters", "Impossible to perform the operation. At least one attached model is inaccessible because it is belonging to a restricted collaborative space");
					throw new CfgException(EnumCfgException.ErrorDeniedModelFilters, errorMessage);
				}
				
			}catch(Exception e){
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
				
			//3. We analyses the criteria enabled by the Style based on these filter binaries
			for(Map.Entry<String, DataBundleForEvolAnalysis.RefDataBundle> entryPID_AND_data : fRefToData.getRefPIDsToData().entrySet()){
				String refPID = entryPID_AND_data.getKey();
				DataBundleForEvolAnalysis.RefDataBundle refDataBundle = entryPID_AND_data.getValue();
				
				List<String> instancePIDsToProcess = new ArrayList<>(); //for a given model, instances requesting the engine (instances defining an effectivity)
				List<String> compiledFormsToProcess = new ArrayList<>(); //for a given model, compiled forms of the instances requesting the engine
				
				ConfigTrace.Trace(LOGGER, "Processing the reference PID: "+refPID);

				// Computed once per reference and reused for each of its instances that has no
				// effectivity.
				boolean mustDoFrozenFilterCheckAtInstanceLevel = doesInstanceContainFrozenIfNoEff(refDataBundle, modelToFrozenFilterBinaries);
				
				
				for(Map.Entry<String, Pair<String, String>> instPIDToCompiledForm : refDataBundle.getInstancePIDsToCompiledForms().entrySet()){
					ConfigTrace.Trace(LOGGER, "   Processing the instance PID: "+instPIDToCompiledForm.getKey());

					String cfEffOfCurrentInstance = instPIDToCompiledForm.getValue().getKey(); //only the key of the pair is the compiled form
					
					// Only the exact empty string counts as no effectivity. Any other value,
					// including one the engine cannot compile, goes to the engine.
					if("".equals(cfEffOfCurrentInstance)){//No expression for this instance
						//Do not call the engine and check ourselves if the instance is contained in the model for which there is a disabled filter from which a frozen criterion is defined
						ConfigTrace.Trace(LOGGER, "   The instance does not have an effectivity. No need to call the engine, we can determine if it contains at least one frozen criterion or not by ourselves");
						ConfigTrace.Trace(LOGGER, "   The instance "+(mustDoFrozenFilterCheckAtInstanceLevel ? "contains at least one " : "does not contain any ")+"frozen criterion by having no specified evolution");
						// An instance without effectivity is reported frozen exactly when some
						// enabled criterion of an attached model has a non-empty frozen filter.
						instanceToContainsFrozenCriteria.put(instPIDToCompiledForm.getKey(), mustDoFrozenFilterCheckAtInstanceLevel);	
						
						//In this case we add the current instance in the current COntext
						if(mustDoFrozenFilterCheckAtInstanceLevel) {
							this.setOfInstancePIDs.add(instPIDToCompiledForm.getKey());
						}
					}else{ //Expression can be compilable or not, but we have an effectivity
						ConfigTrace.Trace(LOGGER, "   The instance has a compiled form defined");
						instancePIDsToProcess.add(instPIDToCompiledForm.getKey());
						compiledFormsToProcess.add(cfEffOfCurrentInstance);
					}
				}//end for that traverses the instances (PID and context) under the current ref data context
				
				
				
				
				//----------------------- Now we build the map
				//   Getting the frozen filter binary, keeping only the criteria enabled for the current reference
				Map<String, List<String>>  modelToFrozenSet = new HashMap<>();
				DataBundleForEvolAnalysis.RefDataBundle currentDataBundle = entryPID_AND_data.getValue();
				
				for(String modelPID : currentDataBundle.getModelPIDs()){
					// Four slots, all empty by default: 0 is STATES, 1 is MANUFACTURING_PLANS and
					// 2 is any other criterion. Slot 3 is never filled here. Criteria not enabled
					// for the reference stay empty. Arrays.asList gives a fixed-size list, so set
					// works but add would throw.
					List<String> frozenSet = Arrays.asList( new String[]{ "", "", "", ""});
					
					// A model absent from the fetched map gets all-empty filters. A list present
					// in the map must have an entry at every index read below.
					List<String> frozenFilterBinaryOfCurrentModel = modelToFrozenFilterBinaries.getOrDefault(modelPID, Arrays.asList( new String[]{ "", "", "", ""}));
					
					for(ConfigurationConstants.Criteria criteria : currentDataBundle.getEnabledCriteria()){
						ConfigTrace.Trace(LOGGER, "Reporting the model ("+modelPID+") filter of type "+criteria+" because this criterion is enabled");
						// The default 2 covers UNITS and any criterion other than STATES and
						// MANUFACTURING_PLANS.
						int index = 2;
						if(criteria ==  ConfigurationConstants.Criteria.STATES){
							index = 0;
						}else if(criteria ==  ConfigurationConstants.Criteria.MANUFACTURING_PLANS){
							index = 1;
						}
						
						ConfigTrace.Trace(LOGGER, "   "+criteria+" filter: "+frozenFilterBinaryOfCurrentModel.get(index));
						frozenSet.set(index, frozenFilterBinaryOfCurrentModel.get(index));
					}
					
					modelToFrozenSet.put(modelPID, frozenSet);
				}
				
				
				//---------------- Calling the ConfigLibrary
				List<Boolean> contains;
				// A new engine service is obtained for each reference here, whereas
				// canReplaceCurrentEffsByNewOnes builds one for all references.
				IConfigExpressionOperationServices expressionOps = null;
				try{
						IConfigDecouplingActivation configDecouplingActivation = ConfigServicesToolbox.getDecouplingParam();
						String envDir = ConfigExpressionXMLServices.getXSDPath(fContext);
	
						expressionOps = ConfigServicesToolbox.getExpressionOperationServices(fContext, envDir, configDecouplingActivation.isDecouplingActivated(fContext));
						
						//Method taking the compiled forms and the models (as value) under which these instances belong. Models can be the same. The method will analyze the effectivity expression with regards to the frozen criteria filters
						contains = expressionOps.isEffIntersectingAFrozenCriteria(compiledFormsToProcess, modelToFrozenSet);
				}catch(Exception e){
					ConfigTrace.TraceOut(LOGGER);
					CfgException cfgException = new CfgException(e, EnumCfgException.ErrorInputParameter, e.getMessage());
					throw cfgException;		
				}
				
	
				//---------- Analyzing the results to fill the instance PID to Contain F C map LEVEL of the REF PID data context
				for(int indexResult=0; indexResult < contains.size(); indexResult++){
					ConfigTrace.Trace(LOGGER, "Putting a result for the instance PID: "+instancePIDsToProcess.get(indexResult)+", contains frozen criteria: "+contains.get(indexResult));
					instanceToContainsFrozenCriteria.put(instancePIDsToProcess.get(indexResult), contains.get(indexResult));
					
					//In this case we add the current instance in the current COntext
					if(contains.get(indexResult)) {
						this.setOfInstancePIDs.add(instancePIDsToProcess.get(indexResult));
					}
				}
				
				
			}
			
		}else{
			
			ConfigTrace.Trace(LOGGER, (isFunctionalityDisabled ? "Immutability topic is disabled. Nothing to do" : "Synchronizing in progress. Nothing to do"));
			
			// When disabled or synchronizing, every instance maps to false and setOfInstancePIDs
			// is unchanged.
			for(DataBundleForEvolAnalysis.RefDataBundle refDataBundle : fRefToData.getRefPIDsToData().values()){
				Map<String, Pair<String, String>> instancePIDToCompiledForms = refDataBundle.getInstancePIDsToCompiledForms();
				for(String instPID : instancePIDToCompiledForms.keySet()){
					instanceToContainsFrozenCriteria.put(instPID, false);
				}
			}
			
		}//end if(!isFunctionalityDisabled)
		
		ConfigTrace.TraceOut(LOGGER);
		return instanceToContainsFrozenCriteria;
	}//end doInstancesContainFrozenCriteria
	
	

	
	/**
 	 * @param refDataBundle
 	 * @param frozenFilterBinaries
 	 * @return boolean
 	 * 
 	 * When the instance does not declare any effectivity, we must run this check and return true as soon as we detect that at least one of the enabled criteria of the Style contains at least one non-empty frozen filter defined by one attached model
	 */
	private boolean doesInstanceContainFrozenIfNoEff(DataBundleForEvolAnalysis.RefDataBundle refDataBundle, Map<String, List<String>> frozenFilterBinaries) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"doesInstanceContainFrozenIfNoEff");
		// Both flags are set together and always end equal; the second only feeds the trace.
		boolean mustDoFrozenFilterCheckAtInstanceLevel;
		
		
		//We initialize at false: no non-empty frozen filter found yet
		mustDoFrozenFilterCheckAtInstanceLevel = false;
		
		boolean foundANonEmptyFrozenFilter = false;
		
		Set<ConfigurationConstants.Criteria> enabledCriteria = refDataBundle.getEnabledCriteria();
		
		enabledCriteriaLoop: for(ConfigurationConstants.Criteria criteria :  enabledCriteria){
			
			for(String modelPID : refDataBundle.getModelPIDs()){
				
				// This default has three entries, enough for indices 0 to 2 read below. STATES
				// reads 0, MANUFACTURING_PLANS reads 1 and UNITS reads 2. Any other criterion
				// leaves frozenFilterForCriterion as the empty string and never counts.
				List<String> frozenFilterBinary = frozenFilterBinaries.getOrDefault(modelPID, Arrays.asList( new String[]{ "", "", ""}));
				String frozenFilterForCriterion = "";
				switch(criteria){
				case STATES: 
					frozenFilterForCriterion = frozenFilterBinary.get(0);
					break;
				case UNITS: 
					frozenFilterForCriterion = frozenFilterBinary.get(2);
					break;
				case MANUFACTURING_PLANS: 
					frozenFilterForCriterion = frozenFilterBinary.get(1);
					break;
				default: break;
				}//end switch case
				
				if(ConfigUtil.isNotNullAndNotEmpty(frozenFilterForCriterion)){
					mustDoFrozenFilterCheckAtInstanceLevel = true;
					foundANonEmptyFrozenFilter = true;
					ConfigTrace.Trace(LOGGER, "The Model PID: "+modelPID+" has a non-empty frozen filter binary for the criteria: "+criteria);
					// The labelled break leaves both loops at the first non-empty filter found.
					break enabledCriteriaLoop;
				}
				
			}//end for that traverses the Model PIDs
			
		}//end for that traverses the criteria
		
		ConfigTrace.Trace(LOGGER, "Does an instance contain at least a frozen criterion if the instance has no effectivity? "+(foundANonEmptyFrozenFilter ? "YES" : "NO"));
		
		ConfigTrace.TraceOut(LOGGER);
		return mustDoFrozenFilterCheckAtInstanceLevel;
	}
	
	
	
	
	
	
	

	
	
	
	
	
	
	
	/**
	 * Method used in the context of the CATIA Save Command to analyze if the current Compiled Forms attached to a given set of instances (when we say instasnces, we also mean the contexts in which they are loaded since for a given instance, the effectivity expression and effectivity dates might be different per context) shall replace the current ones.
	 * 
	 * In the next sentence we use both the term Model and Filter to designate a same thing: a human-defined object defining criteria to be restrict usage of other objects.
	 * 
	 * In general, this requires to verify that the current Filter defined by the models attached to the instances do not contain any frozen criterion (contained by the range of the model)
	 * 
	 * 
	 * @param fContext
	 * @param fRefToData	Reference data to be considered to do the analyze. We assume that the compiled forms when activating or invoking this class method have been already identified
	 * @return true if the Compiled Forms and the effectivity dates when applicable shall replace the current ones (including if no CFs were found).  False else.
	 * @throws Exception
	 */
	public boolean canReplaceCurrentEffsByNewOnes(Context fContext, DataBundleForEvolAnalysis fRefToData) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"canReplaceCurrentEffsByNewOnes");
		// Starts true, so the disabled, synchronizing, bypass and no-frozen-hit paths all return
		// true.
		boolean result = true;
		
		
		boolean isFunctionalityDisabled     = GeneralImmutabilityServices.isImmutabilityDisabled(fContext);
		// Synchronization is read here whatever currentContext is, unlike in the other methods.
		boolean isCurrentlySynchronizing    = GeneralImmutabilityServices.isSynchronizingStructures(fContext);

		
		if(!isFunctionalityDisabled && isCurrentlySynchronizing == false){
			//Before anything we call the PandO!!!
			List<String> referenceIDs = new ArrayList<>();
			for(String refPID : fRefToData.getRefPIDsToData().keySet()){
				referenceIDs.add(refPID);
			}
			
			try{
				// Asked per reference PID with no instance list, and before the empty-bundle test,
				// so a bypass returns true even for an empty bundle.
				boolean doImmutabilityChecks = ConfigPandOService.mustExecuteAlgorithm(fContext, ConfigPandOService.AlgoName.SET_EVOLUTION_IMMUTABILITY_CHECKS, referenceIDs, null);
				ConfigTrace.Trace(LOGGER, "doImmutabilityChecks: "+doImmutabilityChecks);
				if(!doImmutabilityChecks){//the check is not required
					ConfigTrace.Trace(LOGGER, "The user is authorized to bypass the immutability checks");
					ConfigTrace.TraceOut(LOGGER);
					return result; //The current effectivities can be replaced
				}
			}catch(Exception e){
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
					
			
			if(!fRefToData.hasDataToAnalyze()){
				ConfigTrace.Trace(LOGGER, "Empty reference data bundle");
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
			}
			
			
			Set<String> setOfModelPIDsToAnalyze = new HashSet<>();
			for(DataBundleForEvolAnalysis.RefDataBundle refDataBundle : fRefToData.getRefPIDsToData().values()){
				//1. Building the set of models to analyze, in general there is only one model
				setOfModelPIDsToAnalyze.addAll(refDataBundle.getModelPIDs());
			}
			
			
			//2. With this set we get the frozen filter binaries for each model. Unlike the criteria enabled for the Style, the frozen filter binary may include the three criteria (States, MC, Units).  We shall extract ("build") a new frozen filter binary including the enabled criteria. (See below). 
			Map<String, List<String>> modelToFrozenFilterBinaries;
			try{
				// No denied-filter test is made here, unlike in doInstancesContainFrozenCriteria.
				modelToFrozenFilterBinaries = ModelImmutabilityServices.getFiltersFrozenCriteriaForModels(fContext, setOfModelPIDsToAnalyze);
			}catch(Exception e){
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			
			
			
			//----------------------- Starting the ENGINE
			IConfigDecouplingActivation configDecouplingActivation = ConfigServicesToolbox.getDecouplingParam();
		    String xsdPath = ConfigExpressionXMLServices.getXSDPath(fContext);
		    IConfigExpressionOperationServices expressionOps = ConfigServicesToolbox.getExpressionOperationServices(fContext, xsdPath, configDecouplingActivation.isDecouplingActivated(fContext));
			
			
		  //Now iterating over each ref data context (Ref PID) and each data bundle to analyze if the new expressions can replace the current effectivities



		  Iterator<Map.Entry<String,DataBundleForEvolAnalysis.RefDataBundle>> globallIterator = fRefToData.getRefPIDsToData().entrySet().iterator();//key: ref PID, value: ref data bundle
		

		  // Stops at the first instance found frozen. Only that PID is added to setOfInstancePIDs,
		  // and the remaining references are not analyzed.
		  analysisLoop: while(globallIterator.hasNext()){   	
		          //getting the data bundle for the current reference PID
		
		          Map.Entry<String, DataBundleForEvolAnalysis.RefDataBundle> refPIDToData = globallIterator.next();  		          
		          ConfigTrace.Trace(LOGGER, "Processing the reference PID: "+refPIDToData.getKey());
		                   
		          
		          Map<String, List<String>> modelToFrozenSet = new HashMap<>(); //The frozen filter binary, keep ONLY the criteria enabled for the current reference
		          DataBundleForEvolAnalysis.RefDataBundle refDataBundleOfCurrentModel = refPIDToData.getValue();
		          
		          
		          for(String modelPID : refDataBundleOfCurrentModel.getModelPIDs()){
		                  List<String> frozenSet = Arrays.asList( new String[]{ "", "", "", ""});
		
		                  List<String> frozenFilterBinaryOfCurrentModel = modelToFrozenFilterBinaries.getOrDefault(modelPID, Arrays.asList( new String[]{ "", "", "", ""}));
		                  
		                  
		                  for(ConfigurationConstants.Criteria criteria : refDataBundleOfCurrentModel.getEnabledCriteria()){
		                	  ConfigTrace.Trace(LOGGER, "Reporting the model ("+modelPID+") filter of type "+criteria+" because this criterion is enabled");
		                	  int index = 2;
		                	  if(criteria ==  ConfigurationConstants.Criteria.STATES){
		                			  index = 0;
		                	  }else if(criteria ==  ConfigurationConstants.Criteria.MANUFACTURING_PLANS){
		                		  index = 1;
		                	  }

		                	  ConfigTrace.Trace(LOGGER, "   "+criteria+" filter: "+frozenFilterBinaryOfCurrentModel.get(index));
		                	  frozenSet.set(index, frozenFilterBinaryOfCurrentModel.get(index));
		                  }

		                  modelToFrozenSet.put(modelPID, frozenSet);   		          
		          }
		          
		          
		          
		          
		          List<String> compiledForms 			= new ArrayList<>();
		          List<String> compiledFormDateValues 	= new ArrayList<>();
		          List<String> instancePIDs				= new ArrayList<>();
		          
		          Map<String, Pair<String, String>> instanceToCompiledForms = refDataBundleOfCurrentModel.getInstancePIDsToCompiledForms();//value: compiled form, compiled form date validity
		          // The three lists are filled in one pass over keySet, so index i in each refers
		          // to the same instance and matches engine result i.
		          for(String instPID : instanceToCompiledForms.keySet()){
		        	  instancePIDs.add(instPID);//We keep an order between PIDs and pairs of CF - dates
		        	  Pair<String, String> pairCFToCFDateValidity = instanceToCompiledForms.get(instPID);
		        	  compiledForms.add(pairCFToCFDateValidity.getKey()); //The key is the compiled form
		        	  compiledFormDateValues.add(pairCFToCFDateValidity.getValue());
		          }
		          


		          List<Boolean> doTheInstancesContainFrozenCriteria;
		          try{
		            	// Takes both the compiled forms and their date values, and returns one
		            	// Boolean per instance in input order.
		            	doTheInstancesContainFrozenCriteria  =  expressionOps.isXORIntersectingWithFrozenCriteriaFilters(compiledForms, compiledFormDateValues, modelToFrozenSet);
		          }catch(Exception e){
		            	ConfigTrace.TraceOut(LOGGER);
		            	CfgException ce = new CfgException(e, EnumCfgException.ErrorInputParameter, e.getMessage());
		            	throw ce;		
		          }

		          
		          
		          
		          
		          //---------- Analyzing the results
		          ConfigTrace.Trace(LOGGER, "Analyzing the results for the instances under the ref PID: "+refPIDToData.getKey());
		          
		          for(int index=0;index < doTheInstancesContainFrozenCriteria.size();index++){
		        	  if(doTheInstancesContainFrozenCriteria.get(index)){
		        		  ConfigTrace.Trace(LOGGER, "There is at least one compiled form intersecting with the frozen criteria filters of a Model. We cannot replace the evolution.");
						  ConfigTrace.Trace(LOGGER, "   Skipping the next refs (if any) since we detected that we already cannot replace the evolution.");
						  
						  //We store the instance breaking immutability so that callers can retrieve it
						  this.setOfInstancePIDs.add(instancePIDs.get(index));
						  result = false;
						  
						  break analysisLoop; //Do exit ALL THE process, we do not want to update any instances
					  }
		          }
		          
		  }//end while(it.hasNext())
		  
	  
	  
  }else{
  		ConfigTrace.Trace(LOGGER, (isFunctionalityDisabled ? "Immutability topic is disabled. Nothing to do" : ((isCurrentlySynchronizing == true ? "Synchronizing in progress. Nothing to do" : ""))));
  }//end if(!isFunctionalityDisabled)
	
	  
  ConfigTrace.Trace(LOGGER,"canReplace: "+result);
	ConfigTrace.TraceOut(LOGGER);
		return result;
	}//end canReplaceCurrentEffsByNewOnes()	
}
