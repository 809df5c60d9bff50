/*
 * Works out, per instance, the status of each criterion of its unified effectivity by comparing
 * the old and new effectivity data given to setOldInstanceData and setNewInstanceData. Both
 * setters merge into the held maps, so they must run before statuses are read, and a later call
 * replaces the entry of an instance id it repeats. statuses walks the union of instance ids and
 * labels each criterion, or each impacting criterion, toCreate, toDelete or unchanged.
 * getAllCriteria and getAllDictionaries give the ids to load, and getListOfCriteriaData hands out
 * the criteriaData map itself, so entries the loader puts there are seen by display.
 */
package com.lanvebex.vplm.config.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;

/**
 * The criteria of the unified effectivities of instances, before (old) and after (new) a change:
 * per instance, each criterion (model, xRevision family, variant or evolution criterion) or
 * impacting criterion gets a status, toCreate when only the new effectivity uses it, toDelete when
 * only the old one does, unchanged otherwise. A partial dictionary loader given this map (see
 * ConfigPartialDictionaryLoader.activateInstanceCriteriaMap) loads these criteria and records what
 * each one is (modelData / modelItemData) in getListOfCriteriaData.
 */
public class ConfigPartialLoaderUnifiedEffCriteriaMap {

	private static final String TRACE_KEY = "ConfigExpressionModeler";

	/**
	 * Instance id to instance name, read only by display to label its trace lines; a missing name
	 * prints as null.
	 */
	private Map<String, String> instanceNames = new HashMap<String, String>();
	/**
	 * Effectivity per instance id before the change; an instance found only in newData has no
	 * criteria on this side, so all its criteria come out toCreate.
	 */
	private Map<String, EffectivityCfgData> oldData = new HashMap<String, EffectivityCfgData>();
	/**
	 * Effectivity per instance id after the change; an instance found only in oldData has no
	 * criteria on this side, so all its criteria come out toDelete.
	 */
	private Map<String, EffectivityCfgData> newData = new HashMap<String, EffectivityCfgData>();
	private Map<String, Object> criteriaData = new HashMap<String, Object>();

	public void setOldInstanceData(Map<String, String> iInstanceNames, Map<String, EffectivityCfgData> iOldData) {
		if (iInstanceNames != null)
			instanceNames.putAll(iInstanceNames);
		if (iOldData != null)
			oldData.putAll(iOldData);
	}

	public void setNewInstanceData(Map<String, EffectivityCfgData> iNewData) {
		if (iNewData != null)
			newData.putAll(iNewData);
	}

	/** criterion id -&gt; modelData or modelItemData, as filled by the loader */
	public Map<String, Object> getListOfCriteriaData() {
		return criteriaData;
	}

	public Map<String, HashSet<ConfigPartialLoaderCriteriaData>> getListOfCriteriaPerInstance() {
		return statuses(false);
	}

	public Map<String, HashSet<ConfigPartialLoaderCriteriaData>> getListOfImpactingCriteriaPerInstance() {
		return statuses(true);
	}

	/** every criterion of the old and new effectivities */
	Set<String> getAllCriteria() {
		// The LinkedHashSet keeps first-seen order, old effectivities before new ones, and keeps a
		// criterion used by several instances only once.
		Set<String> result = new LinkedHashSet<String>();
		for (EffectivityCfgData data : oldData.values())
			result.addAll(criteriaOf(data));
		for (EffectivityCfgData data : newData.values())
			result.addAll(criteriaOf(data));
		return result;
	}

	/** every dictionary (model or xRevision family) of the old and new effectivities */
	Set<String> getAllDictionaries() {
		Set<String> result = new LinkedHashSet<String>();
		// Both maps are walked, so a dictionary used only before or only after the change is still
		// listed.
		for (Map<String, EffectivityCfgData> map : List.of(oldData, newData))
			for (EffectivityCfgData data : map.values())
				for (ExpressionData couple : couples(data)) {
					if (couple.modelPID != null && !couple.modelPID.isEmpty())
						result.add(couple.modelPID);
					if (couple.xRevisionFamilyPID != null && !couple.xRevisionFamilyPID.isEmpty())
						result.add(couple.xRevisionFamilyPID);
				}
		return result;
	}

	/**
	 * A new map and new sets are built on each call, so changing a returned set does not change
	 * this object. For example, before {A, B} and after {B, C} give C toCreate, B unchanged and A
	 * toDelete.
	 */
	private Map<String, HashSet<ConfigPartialLoaderCriteriaData>> statuses(boolean impacting) {
		Map<String, HashSet<ConfigPartialLoaderCriteriaData>> result = new HashMap<String, HashSet<ConfigPartialLoaderCriteriaData>>();
		Set<String> instances = new HashSet<String>(oldData.keySet());
		instances.addAll(newData.keySet());
		for (String instance : instances) {
			// get returns null for an instance missing on one side, and criteriaOf and impactingOf
			// both return an empty set for null.
			Set<String> before = impacting ? impactingOf(oldData.get(instance)) : criteriaOf(oldData.get(instance));
			Set<String> after = impacting ? impactingOf(newData.get(instance)) : criteriaOf(newData.get(instance));
			HashSet<ConfigPartialLoaderCriteriaData> set = new HashSet<ConfigPartialLoaderCriteriaData>();
			// Criteria of the new side come first; the second loop adds only those absent from it,
			// so no physical id appears twice, which also holds because entries are equal by
			// physical id alone.
			for (String criterion : after)
				set.add(new ConfigPartialLoaderCriteriaData(criterion,
						before.contains(criterion) ? ConfigPartialLoaderCriteriaStatus.unchanged : ConfigPartialLoaderCriteriaStatus.toCreate));
			for (String criterion : before)
				if (!after.contains(criterion))
					set.add(new ConfigPartialLoaderCriteriaData(criterion, ConfigPartialLoaderCriteriaStatus.toDelete));
			result.put(instance, set);
		}
		return result;
	}

	/**
	 * Impacting criteria come only from listOfOrderedImpactingCriteria, with null and empty ids
	 * dropped.
	 */
	private static Set<String> impactingOf(EffectivityCfgData data) {
		Set<String> result = new LinkedHashSet<String>();
		if (data != null && data.listOfOrderedImpactingCriteria != null)
			for (String criterion : data.listOfOrderedImpactingCriteria)
				if (criterion != null && !criterion.isEmpty())
					result.add(criterion);
		return result;
	}

	/**
	 * Each couple adds its model, its xRevision family, then its variant and evolution criteria,
	 * in that order, skipping null or empty ids.
	 */
	private static Set<String> criteriaOf(EffectivityCfgData data) {
		Set<String> result = new LinkedHashSet<String>();
		for (ExpressionData couple : couples(data)) {
			add(result, couple.modelPID);
			add(result, couple.xRevisionFamilyPID);
			if (couple.variant_listOfOrderedCriteriaUUID != null)
				for (String criterion : couple.variant_listOfOrderedCriteriaUUID)
					add(result, criterion);
			if (couple.evolution_listOfOrderedCriteriaUUID != null)
				for (String criterion : couple.evolution_listOfOrderedCriteriaUUID)
					add(result, criterion);
		}
		return result;
	}

	private static void add(Set<String> set, String value) {
		if (value != null && !value.isEmpty())
			set.add(value);
	}

	/**
	 * Flattens the nested lists of couples, skipping null lists and null couples, so callers never
	 * meet a null couple.
	 */
	private static List<ExpressionData> couples(EffectivityCfgData data) {
		List<ExpressionData> result = new java.util.ArrayList<ExpressionData>();
		if (data != null && data.coupleToModelToExpressionData != null)
			for (List<ExpressionData> list : data.coupleToModelToExpressionData)
				if (list != null)
					for (ExpressionData couple : list)
						if (couple != null)
							result.add(couple);
		return result;
	}

	public void display() {
		// Returning early when traces are off avoids building both status maps just to print them.
		if (!ConfigTrace.areTracesOn(TRACE_KEY))
			return;
		ConfigTrace.Trace(TRACE_KEY, "Criteria of the unified effectivities :");
		for (Map.Entry<String, HashSet<ConfigPartialLoaderCriteriaData>> entry : getListOfCriteriaPerInstance().entrySet())
			ConfigTrace.Trace(TRACE_KEY, "  instance " + entry.getKey() + " (" + instanceNames.get(entry.getKey()) + ") criteria : " + entry.getValue());
		for (Map.Entry<String, HashSet<ConfigPartialLoaderCriteriaData>> entry : getListOfImpactingCriteriaPerInstance().entrySet())
			ConfigTrace.Trace(TRACE_KEY, "  instance " + entry.getKey() + " (" + instanceNames.get(entry.getKey()) + ") impacting criteria : " + entry.getValue());
		for (Map.Entry<String, Object> entry : criteriaData.entrySet())
			ConfigTrace.Trace(TRACE_KEY, "  criterion " + entry.getKey() + " : " + entry.getValue());
	}
}
