/*
 * Reads configuration data for many objects in a few bulk calls. Compiled forms are delegated to
 * CfgNavEffectivitiesServices. Change object applicabilities are read in two passes: first the
 * objects with their path ids, then all those paths in one call to resolve the first element of
 * each. Instances are found from evolutions by querying two connection types for each evolution.
 * Each traced method pairs TraceIn with a TraceOut on both its normal and its exception path.
 */
package com.lanvebex.vplm.config.CVServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.implementation.services.CfgNavEffectivitiesServices;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.StringList;

/**
 * Reads configuration data in bulk from the index: compiled forms of instances, applicabilities of
 * change objects, instances whose effectivity uses evolutions.
 */
public class ConfigCloudViewServices {

	/**
	 * Trace key passed to every ConfigTrace call in this class.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/** Dependencies from an instance effectivity to the criteria it uses. */
	private static final String[][] CRITERIA_DEPENDENCIES = {
			{ "EffectivityExprCriteria", "EffectivityExprCriteria.TargetPID" },
			{ "EffectivityImpactingCriteria", "EffectivityImpactingCriteria.TargetPID" } };

	/** An instance found from an evolution. */
	public static class InstanceInformation {
		private final String instancePID;

		public InstanceInformation(String instancePID) {
			this.instancePID = instancePID;
		}

		public String getInstancePID() {
			return instancePID;
		}

		@Override
		public String toString() {
			return instancePID;
		}
	}

	public ConfigCloudViewServices() {
	}

	/** @return for each instance PID read, the compiled form of its effectivity. */
	public Map<String, String> getCompiledForms(Context context, List<String> instancePIDs) throws Exception {
		return CfgNavEffectivitiesServices.getCompiledBinaries(context, instancePIDs);
	}

	/**
	 * Reads the type and the applicability (expression, compiled form, dictionaries and criteria
	 * in order) of change objects. Objects that cannot be read get no entry.
	 */
	public void getChangeActionData(Context context, List<String> changeObjectPIDs, Map<String, String> pidToType,
			Map<String, ExpressionCfgData> pidToExpressionData) throws Exception {
		// The caller's two maps are filled in place and both use the same pid keys. Entries
		// already in them are kept unless a read pid overwrites them.
		ConfigTrace.TraceIn(LOGGER, "getChangeActionData");
		try {
			StringList selects = new StringList();
			selects.add("physicalid");
			selects.add("type");
			selects.add("attribute[Master Expression]");
			selects.add("attribute[Compiled Expression]");
			selects.add("paths[Expression Context].path.id");
			selects.add("paths[Expression Criteria].path.id");
			BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context,
					StringList.create(changeObjectPIDs), selects, false);

			// Collects the path ids of all objects first, so the paths are resolved by a single
			// Path.getSelectPathData call instead of one per object.
			List<String> allPathIDs = new ArrayList<>();
			for (Object one : objects) {
				BusinessObjectWithSelect bo = (BusinessObjectWithSelect) one;
				for (String select : new String[] { "paths[Expression Context].path.id", "paths[Expression Criteria].path.id" }) {
					StringList ids = bo.getSelectDataList(select);
					if (ids != null)
						allPathIDs.addAll(ids);
				}
			}
			// Maps each path id to the physicalid of its first element, which is the dictionary or
			// criterion put into the applicability lists.
			Map<String, String> pathToElement = new LinkedHashMap<>();
			if (!allPathIDs.isEmpty()) {
				StringList pathSelects = new StringList();
				pathSelects.add("id");
				pathSelects.add("element[0].physicalid");
				PathWithSelectList paths = Path.getSelectPathData(context, allPathIDs.toArray(new String[0]), pathSelects);
				for (Object one : paths) {
					PathWithSelect path = (PathWithSelect) one;
					pathToElement.put(path.getSelectData("id"), path.getSelectData("element[0].physicalid"));
				}
			}

			for (Object one : objects) {
				BusinessObjectWithSelect bo = (BusinessObjectWithSelect) one;
				String pid = bo.getSelectData("physicalid");
				String type = bo.getSelectData("type");
				if (pid == null || pid.isEmpty() || type == null || type.isEmpty())
					continue;
				ExpressionCfgData data = new ExpressionCfgData();
				data.exprDefinition = bo.getSelectData("attribute[Master Expression]");
				data.exprCompiledForm = bo.getSelectData("attribute[Compiled Expression]");
				StringList contextPaths = bo.getSelectDataList("paths[Expression Context].path.id");
				if (contextPaths != null) {
					for (String pathID : contextPaths)
						data.listOfOrderedCriteriaDictionaries.add(pathToElement.get(pathID));
				}
				StringList criteriaPaths = bo.getSelectDataList("paths[Expression Criteria].path.id");
				if (criteriaPaths != null) {
					for (String pathID : criteriaPaths)
						data.listOfOrderedCriteriaUUID.add(pathToElement.get(pathID));
				}
				pidToType.put(pid, type);
				pidToExpressionData.put(pid, data);
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * @return for each evolution PID, the instances whose effectivity depends on it (through the
	 *         criteria dependencies of the effectivity). Evolutions used by none get no entry.
	 */
	public Map<String, List<InstanceInformation>> navigateFromEvolutionsToInstances(Context context, Set<String> evolutionPIDs)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "navigateFromEvolutionsToInstances");
		Map<String, List<InstanceInformation>> result = new LinkedHashMap<>();
		try {
			// Runs one query per dependency type for each evolution, so 3 evolutions cost 6 MQL
			// commands.
			for (String evolutionPID : evolutionPIDs) {
				// A set, so an instance reached through both dependency types is listed once.
				Set<String> instancePIDs = new LinkedHashSet<>();
				for (String[] dependency : CRITERIA_DEPENDENCIES) {
					// Matches connections whose target-PID attribute equals the evolution PID
					// exactly.
					String where = "attribute[" + dependency[1] + "] == '" + evolutionPID + "'";
					String output = MqlUtil.mqlCommand(context, "query connection type $1 where $2 select $3 dump $4", true,
							new String[] { dependency[0], where, "fromrel.physicalid", "|" });
					if (output == null)
						continue;
					// Each line keeps the text after its last '|', where fromrel.physicalid is the
					// last dumped field, e.g. "x|y|P1" gives "P1".
					for (String line : output.split("\n")) {
						line = line.trim();
						if (!line.isEmpty())
							instancePIDs.add(line.substring(line.lastIndexOf('|') + 1));
					}
				}
				// An evolution with no matching instance gets no key in the result, not an empty
				// list.
				if (!instancePIDs.isEmpty()) {
					List<InstanceInformation> infos = new ArrayList<>();
					for (String instancePID : instancePIDs)
						infos.add(new InstanceInformation(instancePID));
					result.put(evolutionPID, infos);
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		// Logs the whole result as PID lists, using InstanceInformation.toString.
		ConfigTrace.Trace(LOGGER, "Instances by evolution : " + result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
}
