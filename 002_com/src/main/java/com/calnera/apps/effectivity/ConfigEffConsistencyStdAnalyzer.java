/*
 * Checks whether the options used in instance effectivities are consistent with those instances,
 * after first setting aside the instances that need no check. analyze runs a fixed sequence. It
 * reads each instance's domains and marks instances without a variant part as consistent. It then
 * groups the remaining instances under every model PID their compiled form valuates and flags each
 * instance by whether its effectivity has an evolution part. Next it loads Model Version filters,
 * the options used and their compiled forms and domains. Last, for each model and option, it tests
 * inclusion (evolution part) or intersection with the Model Version filters (no evolution part)
 * and reports mismatches. All steps share the two PID-keyed maps below plus the inherited instance
 * sets, so each step relies on the ones before it.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Per-model and per-option data live in two maps that analyze fills step by step; an instance is
 * tracked both in the inherited yet-to-analyze set and inside the instance map of each model it
 * uses.
 */
class ConfigEffConsistencyStdAnalyzer extends ConfigAbstractEffConsistencyAnalyzer {

	/**
	 * Trace category key passed to every ConfigTrace call in this class.
	 */
	private static final String CFG_NAVSERVICES_TRACES = "CFG_NAVSERVICES_TRACES";

	/**
	 * One entry per model PID, created when an instance compiled form valuates that model or,
	 * through computeIfAbsent, when a loader result names it; the same instance can appear under
	 * several models.
	 */
	private class DataPerModel {
		private DataPerModel(String modelPID) {
			this.modelPID = modelPID;
		}

		private String modelPID;
		private Map<String, DataPerInstance> instancesUsingThisModel_PIDsToData = new HashMap();
		/**
		 * Filled only for models used by at least one instance without an evolution part, since
		 * only those models are queried for filters.
		 */
		private List<String> modelVersionsCompiledForms = new ArrayList();
	}

	/**
	 * Holds the evolution flag and option set of one instance as seen from one model; the same
	 * instance has a separate object under each model it uses.
	 */
	private class DataPerInstance {
		private DataPerInstance(String instancePID) {
			this.instancePID = instancePID ;
		}
		
		private String instancePID;
		/**
		 * Stays false until setEvolPartInformation runs; after that it is true exactly when the
		 * instance's domains contain the evolution domain.
		 */
		private boolean evolutionPart = false;
		private Set<String> usedOptionPIDs = new HashSet<>();
	}

	/**
	 * Per-option data shared across models: the compiled form comes from the loader and the
	 * domains are read only for options used by an instance with an evolution part.
	 */
	private class DataPerOption {
		public DataPerOption(String optionPID) {
			this.optionPID = optionPID ;
		}

		private String optionPID ;
		private String compiledForm ;
		/**
		 * Stays empty for options used only by instances without an evolution part; the
		 * no-evolution path never reads it.
		 */
		private Set<CfgDomain> domains = new HashSet<>();
	}

	private Map<String, DataPerModel> modelPIDsToData = new HashMap<>(); // keys are model PIDs
	private Map<String, DataPerOption> optionPIDsToData = new HashMap<>(); // keys are option PIDs

	ConfigEffConsistencyStdAnalyzer(Context context, Map<String, String> progressData, CfgExpressionView view, boolean backToBackEfficiency) throws Exception {
		super(context, progressData, view, backToBackEfficiency);
	}

	@Override
	EffectivityConsistencyAnalysis analyze() throws Exception {
		// The order of the calls below matters: evolution flags need the model map, option domains
		// need those flags, and the final analysis needs everything loaded before it.
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "analyze");

		ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, "Starting a standard analysis on " + instancePIDsYetToAnalyze.size() + " instances");

		reportConsistentInstWithoutEff() ;

		// Read the domains used in the instances' compiled forms
		readDomainsFromInstCompiledForms();
		
		// Partition the instances by analysing the domains of instances' effectivity
		reportConsistentInstWithoutVariantPart() ;
		
		// Read the Model PIDs valuated in the instances' compiled forms
		readModelPIDsFromInstCompiledForms();
		
		// Load all Model Version filters from instances not using any evolution part in their effectivity filters
		loadMVFiltersForInstancesWithoutEvolPart();

		// Read the options per Model PID, keeping association with instances that are using them
		loadUsedOptions();

		//---------------- NOW THE REAL ANALYSIS CAN START
		performAnalysis() ;

		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
		return analysis;

	}

	/**
	 * Must run after readModelPIDsFromInstCompiledForms, because both the flag setting and the
	 * model lookup walk modelPIDsToData.
	 */
	private void loadMVFiltersForInstancesWithoutEvolPart() throws MatrixException {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "loadMVFiltersForInstancesWithoutEvolPart");

		// First, get all instance PIDs without evolution part in their effectivity
		Set<String> instancePIDsWithoutEvolPart = getInstancesWithNoEvolPart();
		setEvolPartInformation(instancePIDsWithoutEvolPart) ;

		// Only models used by instances without an evolution part need Model Version filters, so
		// the loader is called once for just that union.
		Set<String> modelPIDsToQueryForMVFilters = getModelPIDsToQueryForMVFilters(instancePIDsWithoutEvolPart);

		Map<String,List<String>> mvFiltersCompiledForms = dataLoader.loadAllMVFilterCompiledFormsFromModels(modelPIDsToQueryForMVFilters);

		setMVFilterCompiledForms(mvFiltersCompiledForms) ;
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Each instance still to analyze must have a domain set in instancePIDsToDomainsInEffs here,
	 * because get is used rather than getOrDefault.
	 */
	private Set<String> getInstancesWithNoEvolPart() {
		Set<String> instancePIDsWithoutEvolPart = new HashSet<>();
		for(String instancePID : instancePIDsYetToAnalyze) {
			boolean noEvolutionPartInCF = !instancePIDsToDomainsInEffs.get(instancePID).contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			if (noEvolutionPartInCF) {
				ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, "The instance PID: " + instancePID+" has no evolution part");
				instancePIDsWithoutEvolPart.add(instancePID);
			}
		}
		return instancePIDsWithoutEvolPart ;
	}
	
	/**
	 * Sets the flag on every per-model copy of an instance, so an instance listed under two models
	 * gets the same value in both.
	 */
	private void setEvolPartInformation(Set<String> instancePIDsWithoutEvolPart) {
		for(DataPerModel dataPerModel : modelPIDsToData.values()) {
			for(DataPerInstance dataPerInstance : dataPerModel.instancesUsingThisModel_PIDsToData.values()) {
				if (instancePIDsWithoutEvolPart.contains(dataPerInstance.instancePID)) {
					dataPerInstance.evolutionPart = false ;
				} else {
					dataPerInstance.evolutionPart = true ;
				}
			}
		}
	}

	/**
	 * Unions the models of each instance, e.g. I1 under M1 and M2 plus I2 under M2 gives {M1, M2}.
	 */
	private Set<String> getModelPIDsToQueryForMVFilters(Set<String> instancePIDsWithoutEvolPart) {
		Set<String> modelPIDsToQueryForMVFilters = new HashSet<>();
		for(String instancePID : instancePIDsWithoutEvolPart) {
			Set<String> modelsUsedByInstance = getModelsUsedByInstance(instancePID);
			modelPIDsToQueryForMVFilters.addAll(modelsUsedByInstance);
		}
		return modelPIDsToQueryForMVFilters ;
	}

	/**
	 * Scans every model's instance map once per instance, so the cost grows with models times
	 * instances.
	 */
	private Set<String> getModelsUsedByInstance(String instancePID) {
		Set<String> modelsUsedByInstance = new HashSet<>();
		for(Entry<String, DataPerModel> entry : modelPIDsToData.entrySet()) {
			DataPerModel dataPerModel = entry.getValue() ;
			if (dataPerModel.instancesUsingThisModel_PIDsToData.keySet().contains(instancePID)) {
				modelsUsedByInstance.add(entry.getKey()) ;
			}
		}
		return modelsUsedByInstance ;
	}

	/**
	 * Appends rather than replaces, so each model's filter list is expected to be loaded only once
	 * per analysis; computeIfAbsent adds a model entry if the loader returns one not yet known.
	 */
	private void setMVFilterCompiledForms(Map<String, List<String>> mvFiltersCompiledForms) {
		for(Entry<String, List<String>> entry : mvFiltersCompiledForms.entrySet()) {
			String modelPID = entry.getKey();
			DataPerModel dataPerModel = modelPIDsToData.computeIfAbsent(modelPID, model -> new DataPerModel(model)); // never remove instances
			dataPerModel.modelVersionsCompiledForms.addAll(entry.getValue());
		}
	}

	/**
	 * Removes instances through the iterator so the set can shrink while it is walked; an instance
	 * with no domain entry falls back to an empty set and so also counts as having no variant
	 * part.
	 */
	private void reportConsistentInstWithoutVariantPart() throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "reportConsistentInstWithoutVariantPart");

		Iterator<String> instPIDItr = this.instancePIDsYetToAnalyze.iterator() ;
		while(instPIDItr.hasNext()) {
			String instancePID = instPIDItr.next() ;
			boolean noVariantPartInCF = !instancePIDsToDomainsInEffs.getOrDefault(instancePID, Collections.emptySet()).contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
			if (noVariantPartInCF) {
				// no variant part in the effectivity: consistency is guaranteed in the Evolution domain
				ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, "Instance PID: " + instancePID+" does not have a variant part in its effectivity and hence is considered as consistent");
				this.analysis.consistentInstances.add(instancePID);
				instPIDItr.remove();
			}
		}
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Runs on the reduced set, so instances reported consistent earlier never enter the model map.
	 */
	private void readModelPIDsFromInstCompiledForms() throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "readModelPIDsFromInstCompiledForms");

		for(String instPID : instancePIDsYetToAnalyze) {
			String compiledForm = instancePIDsToCompiledForms.get(instPID); // get compiled form of the analyzed instance
			for(String modelPID : this.configExpressionAnalysisServices.getModelPIDsValuatedInExpression(compiledForm, this.view)) {
				DataPerModel dataForOneModel = this.modelPIDsToData.computeIfAbsent(modelPID, k -> new DataPerModel(k));
				// put creates a fresh DataPerInstance with evolutionPart false and no options;
				// this is safe only because flags and options are set later.
				dataForOneModel.instancesUsingThisModel_PIDsToData.put(instPID, new DataPerInstance(instPID));
			}
		}
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}


	/**
	 * Step 3 depends on the evolution flags set in loadMVFiltersForInstancesWithoutEvolPart and on
	 * the compiled forms loaded in step 2.
	 */
	private void loadUsedOptions() throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "loadUsedOptions");
		// Step 1 - look at compiled form of all candidate floating config items and get Option PIDs from it
		readOptionPIDsFromInstCompiledForms();

		// Step 2 - Read compiled forms for used options
		loadOptionCompiledForms();

		// Step 3 - Read domains of used options
		readOptionsDomains();// for instances with an evolution part

		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * For each model, the inherited helpers get the compiled forms of that model's instances and
	 * extract the options used per instance, which setUsedOptions then merges into the model's
	 * instance map.
	 */
	private void readOptionPIDsFromInstCompiledForms() throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "readOptionPIDsFromInstCompiledForms");
		for(Entry<String, DataPerModel> entry : modelPIDsToData.entrySet()) {
			Map<String, String> instancesCompiledForms = getSpecificInstancePIDsToCompiledForms(entry.getValue().instancesUsingThisModel_PIDsToData.keySet());
			String modelPID = entry.getKey();
			Map<String, Set<String>> optionsPIDsPerInstance = getUsedOptionsPerInstance(modelPID, instancesCompiledForms);
			setUsedOptions(modelPID, optionsPIDsPerInstance);
		}
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Adds to existing option sets; an instance returned by the helper but not yet under this
	 * model gets a new entry whose evolutionPart stays false, since flags are already set by now.
	 */
	private void setUsedOptions(String modelPID, Map<String, Set<String>> optionsPIDsPerInstance) {
		// no instance removal
		DataPerModel dataOfModelPID = modelPIDsToData.computeIfAbsent(modelPID, x -> new DataPerModel(x));
		for(Entry<String, Set<String>> entry : optionsPIDsPerInstance.entrySet()) {
			String instancePID = entry.getKey();
			DataPerInstance dataPerInstance = dataOfModelPID.instancesUsingThisModel_PIDsToData.computeIfAbsent(instancePID, y -> new DataPerInstance(y));
			dataPerInstance.usedOptionPIDs.addAll(entry.getValue());
		}
	}

	/**
	 * Gathers the union of options over all models and instances so that the loader is called only
	 * once.
	 */
	private void loadOptionCompiledForms() throws MatrixException {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "loadOptionCompiledForms");

		// first, collect the option PIDs to get their compiled forms
		Set<String> optionPIDsToLoadFormsFor = new HashSet<>();
		for(DataPerModel dataForOneModelPID : modelPIDsToData.values()) {
			Collection<DataPerInstance> datasForAllItsInstances = dataForOneModelPID.instancesUsingThisModel_PIDsToData.values();
			Set<String> options = datasForAllItsInstances.stream().map(x->x.usedOptionPIDs).flatMap(Collection::stream).collect(Collectors.toSet());
			optionPIDsToLoadFormsFor.addAll(options);
		}
		Map<String, String> optionCompiledFormsMap = dataLoader.loadOptionsCompiledForm(optionPIDsToLoadFormsFor);
		setOptionCompiledForms(optionCompiledFormsMap) ;
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Only options present in the loader's map get an entry; later steps look up every used option
	 * here, so the map is expected to cover each requested PID.
	 */
	private void setOptionCompiledForms(Map<String, String> optionCompiledFormsMap) {
		for(Entry<String, String> entry : optionCompiledFormsMap.entrySet()) {
			String optionPID = entry.getKey();
			DataPerOption dataPerOneOption = optionPIDsToData.computeIfAbsent(optionPID, option -> new DataPerOption(option));
			dataPerOneOption.compiledForm = entry.getValue();
		}
	}

	/**
	 * Reads domains only for options that some instance with an evolution part uses, because only
	 * isOptionConsistentWithEffectivities checks them.
	 */
	private void readOptionsDomains() throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "readOptionsDomains");

		// Keep only those for effectivity following an instance with an evolution part in their compiled forms
		Set<String> optionPIDsToGetDomainsFor = new HashSet<>();
		for(DataPerModel dataForOneModelPID : modelPIDsToData.values()) {
			Collection<DataPerInstance> datasForAllItsInstances = dataForOneModelPID.instancesUsingThisModel_PIDsToData.values();
			Set<String> options = datasForAllItsInstances.stream().filter(x->x.evolutionPart).map(x->x.usedOptionPIDs).flatMap(Collection::stream).collect(Collectors.toSet());
			optionPIDsToGetDomainsFor.addAll(options);
		}
		
		for(String optionPID : optionPIDsToGetDomainsFor) {
			DataPerOption dataPerOption = optionPIDsToData.get(optionPID);

			CfgDomain[] domains = configExpressionServices.getValuatedDomainsFromBinary(dataPerOption.compiledForm, false);
			dataPerOption.domains = new HashSet<>(Arrays.asList(domains));
		}
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	
	/**
	 * Uses a labelled break so that a stop request from shouldStopAnalysis leaves both loops at
	 * once, while the two reporting calls after the loops still run.
	 */
	private void performAnalysis() throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "performAnalysis");
		// loop on modelPIDs
		modelLoop:
		for(DataPerModel dataForOneModelPID : modelPIDsToData.values()) {
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, "Analyzing the consistency regarding the Model PID: " + dataForOneModelPID.modelPID);
			// Each model gets its own option-to-instance map, so the same option used under two
			// models is checked once for each model.
			Map<String, Set<String>> instPIDsPerOptPID = getOptPIDsToInstPIDsUsingOptPerModel(dataForOneModelPID);
			
			// loop on option Pids
			for(Entry<String, Set<String>> mapEntry : instPIDsPerOptPID.entrySet()) {
				String optionPID = mapEntry.getKey();
				ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, "Analyzing the consistency regarding the option PID: " + optionPID);
				Set<String> instPIDs = mapEntry.getValue();
				ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, instPIDs.size()+" instances are using the option in their effectivities");

				// first analyze the instances having an evolution part in their effectivity
				analyseInstancesWithEvolPart(dataForOneModelPID, optionPID, instPIDs) ;

				if (shouldStopAnalysis()) {
					break modelLoop;
				}

				// Runs for the same option after the evolution check, covering the instances of
				// this model that the first check skipped.
				analyzeInstanceWithNoEvolPart(dataForOneModelPID, optionPID, instPIDs);

				if (shouldStopAnalysis()) {
					break modelLoop;
				}
			}// loop on option Pids
		} // loop on modelPIDs

		// Report results
		reportAnalysisOutcome() ;

		reportConsistentInstances() ;

		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Inverts instance-to-options into option-to-instances, e.g. I1 using {O1, O2} and I2 using
	 * {O2} gives O1 to {I1} and O2 to {I1, I2}.
	 */
	private Map<String, Set<String>> getOptPIDsToInstPIDsUsingOptPerModel(DataPerModel dataForOneModelPID) {
		Map<String, Set<String>> instPIDsPerOptPID = new HashMap<>();
		for(DataPerInstance dataPerInstance : dataForOneModelPID.instancesUsingThisModel_PIDsToData.values()) {
			String instPID = dataPerInstance.instancePID;
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES, "Instance PID: " + instPID+" is using " + dataPerInstance.usedOptionPIDs.size()+" options from the Model PID: " + dataForOneModelPID.modelPID);
			for(String optionPID : dataPerInstance.usedOptionPIDs) {
				Set<String> instances = instPIDsPerOptPID.computeIfAbsent(optionPID, k -> new HashSet());
				instances.add(instPID);
			}
		}
		return instPIDsPerOptPID ;
	}

	/**
	 * The compiled-form list and the LinkedHashSet are filled in the same order, so the i-th
	 * Boolean result matches the i-th instance PID.
	 */
	private void analyseInstancesWithEvolPart(DataPerModel dataForOneModelPID, String optionPID, Set<String> instPIDs) throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "analyseInstancesWithEvolPart");
		List<String> instCompiledForms = new ArrayList<>();

		Set<String> filteredInstancePIDs = new LinkedHashSet<>();
		extractInstsDataWithEvolFromModel(dataForOneModelPID, instPIDs, instCompiledForms, filteredInstancePIDs);
		
		if (filteredInstancePIDs.isEmpty()) {
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Nothing to analyze here, since no instance has an effectivity with an evolution part");
			ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
			return ;
		}

		String optionCompiledForm = optionPIDsToData.get(optionPID).compiledForm ;
		ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Option compiled form: "+optionCompiledForm);
		List<Boolean> isCFCItemInstInCFCitemAsAList = isOptionConsistentWithEffectivities(dataForOneModelPID.modelPID, instCompiledForms, optionPID, optionCompiledForm);

		// loop on the instances that are using the option and check their result
		int instCounter = 0;

		// case of discrepancy: report the inconsistency
		for(String iPID : filteredInstancePIDs) {
			if (!isCFCItemInstInCFCitemAsAList.get(instCounter)) {
				reportInconsistency(dataForOneModelPID.modelPID, iPID, optionPID);		
			} 

			// Checked after each instance, so a stop request can leave the rest of this option's
			// instances unreported.
			if (shouldStopAnalysis()) {
				break;
			}

			instCounter++;
		} // loop on instances using the option
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Keeps the instances of this model that use the option and carry an evolution part, adding
	 * each PID and its compiled form to the two outputs in the same order.
	 */
	private void extractInstsDataWithEvolFromModel(DataPerModel dataForOneModelPID, Set<String> instPIDs, List<String> instCompiledForms, Set<String> filteredInstanceIDs) { 
		
		dataForOneModelPID.instancesUsingThisModel_PIDsToData.values().stream().filter(i -> instPIDs.contains(i.instancePID) && i.evolutionPart).forEach(dataForOneInstancePID -> {
			filteredInstanceIDs.add(dataForOneInstancePID.instancePID);
			String c = instancePIDsToCompiledForms.get(dataForOneInstancePID.instancePID);
			instCompiledForms.add(c);
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Instance PID: "+dataForOneInstancePID.instancePID+", compiled form: "+c);
		});
	}

	/**
	 * Returns one Boolean per instance compiled form, in input order; an option on the generic
	 * config change domain yields false for all without calling the service, otherwise one
	 * isEvolutionExpressionsIncludingByModel call covers every form.
	 */
	private List<Boolean> isOptionConsistentWithEffectivities(String modelPID, List<String> instCompiledForms, String optionPID, String optionCompiledForm) throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "isOptionConsistentWithEffectivities");
		List<Boolean> isCFCItemInstInCFCitemAsAList = new ArrayList<>();
		if (this.optionPIDsToData.get(optionPID).domains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)) {
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"The option CF is on the generic domain CONFIG CHANGE. It means it is not allocated to any Model Version, so isIncluding is set to false");
			instCompiledForms.forEach(x -> isCFCItemInstInCFCitemAsAList.add(false));
		}
		else {
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Using the isEvolutionExpressionsIncludingByModel API on the view: " + this.view);
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Option compiled form    should include    the instance compiled forms");
			isCFCItemInstInCFCitemAsAList.addAll(this.configExpressionAnalysisServices.isEvolutionExpressionsIncludingByModel(optionCompiledForm, instCompiledForms.toArray(new String[0]), modelPID, this.view));
		}
		ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"is including results: " + isCFCItemInstInCFCitemAsAList);
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
		return isCFCItemInstInCFCitemAsAList;
	}
	
	/**
	 * Makes a single model-level check for the option; if it fails, every instance without an
	 * evolution part that uses the option is reported, since none of their own forms is examined.
	 */
	private void analyzeInstanceWithNoEvolPart(DataPerModel dataForOneModelPID, String optionPID, Set<String> instPIDs) throws Exception {
		ConfigTrace.TraceIn(CFG_NAVSERVICES_TRACES, "analyzeInstanceWithNoEvolPart");

		Set<String> filteredInstanceIDs = new LinkedHashSet<>();
		// keep the instances of that model using the option and having no evolution part
		extractInstsDataWithNoEvolFromModel(dataForOneModelPID, instPIDs, filteredInstanceIDs) ;

		if (filteredInstanceIDs.isEmpty()) {
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Nothing to analyze here, since no instances have effectivities without an evolution part");
			ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
			return ;
		}

		ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Since we have instances with no evolution part, we will analyze the Model Version filter compiled forms");
		ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Let's analyze the Model Version compiled forms of the Model PID: "+ dataForOneModelPID.modelPID);

		if (!isOptionConsistentWithModelVersionFilters(dataForOneModelPID, optionPID)) {
			for(String instPID : filteredInstanceIDs) {
				reportInconsistency(dataForOneModelPID.modelPID, instPID, optionPID);	
			}
		}
		
		ConfigTrace.TraceOut(CFG_NAVSERVICES_TRACES);
	}

	/**
	 * Applies the same model and option filter as the evolution case but keeps only instances
	 * whose evolutionPart is false, collecting PIDs alone.
	 */
	private void extractInstsDataWithNoEvolFromModel(DataPerModel dataForOneModelPID, Set<String> instPIDs, Set<String> filteredInstanceIDs) { 
		
		dataForOneModelPID.instancesUsingThisModel_PIDsToData.values().stream().filter(i -> instPIDs.contains(i.instancePID) && !i.evolutionPart).forEach(dataForOneInstancePID -> {
			filteredInstanceIDs.add(dataForOneInstancePID.instancePID);
		});
	}

	/**
	 * Returns true when the model has no Model Version filters; otherwise the option must
	 * intersect every filter, and the loop stops at the first that fails, e.g. filters [F1, F2,
	 * F3] with F2 failing returns false without testing F3.
	 */
	private boolean isOptionConsistentWithModelVersionFilters(DataPerModel dataForOneModelPID, String optionPID) throws Exception {
		boolean isOK = true ;
		
		String optionCompiledForm =  this.optionPIDsToData.get(optionPID).compiledForm ;
		ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Option compiled form: "+optionCompiledForm);
		for(String mvFilterCompiledForm : dataForOneModelPID.modelVersionsCompiledForms) {
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"MV filter compiled form: "+mvFilterCompiledForm);

			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"Using the isIntersect API on the view: " + this.view);
			ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"MV filter compiled form    should intersect with    the option compiled form");
			isOK = this.configExpressionAnalysisServices.isIntersect(mvFilterCompiledForm, optionCompiledForm, this.view, this.view);
			if (!isOK) {
				ConfigTrace.Trace(CFG_NAVSERVICES_TRACES,"The option PID: " + optionPID+ " has an effectivity that does not match the compiled form of one of the Model Versions");
				break ;
			}
		}
		
		return isOK ;
	}

}
