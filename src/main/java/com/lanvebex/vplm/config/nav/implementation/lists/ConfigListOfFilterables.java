/*
 * Answers three questions on lists of instance ids: whether each holds an effectivity, whether
 * each is a relationship id, an xRevision instance or a plain instance, and which product
 * configuration its static mapping selects. Each public method hands its own select list to
 * readInstances, then walks its input list to build the answer. The first two methods answer every
 * input id, while getPCPhysicalIDsForInstances leaves unreadable ids out.
 */
package com.lanvebex.vplm.config.nav.implementation.lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.lists.IConfigListOfFilterables;

import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Services on a list of instance ids, read in one query on the instances.
 */
public class ConfigListOfFilterables implements IConfigListOfFilterables {

	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Public so callers can recognise it in the map returned by getPCPhysicalIDsForInstances,
	 * where it stands in place of a physical id.
	 */
	public static final String NO_STATIC_MAPPING = "NoStaticMapping";

	private static final String SELECT_PID = "physicalid";
	private static final String SELECT_ID = "id";
	private static final String SELECT_HAS_EFFECTIVITY = "attribute[PLMInstance.V_hasConfigEffectivity]";
	private static final String SELECT_UE_ITF = "interface[UnifiedEffectivity]";
	/**
	 * Only the value TRUE, in any case, sends an instance to the xRevision list in
	 * splitListOfInstances.
	 */
	private static final String SELECT_XREVISION_CONTEXT = "from.from[xRevisionContext]";
	private static final String SELECT_STATIC_MAPPING_ITF = "interface[ConfigStaticMapping]";
	/**
	 * Id of the path holding the selected filter; getPCPhysicalIDsForInstances then reads the
	 * physical id of that path's first element.
	 */
	private static final String SELECT_STATIC_MAPPING_PATH = "paths[SelectedConfigurationFilter].path.id";

	/** Reads the selects on each id; ids that cannot be read are left out. */
	private Map<String, RelationshipWithSelect> readInstances(Context context, List<String> ids, StringList selects) {
		Map<String, RelationshipWithSelect> result = new LinkedHashMap<>();
		for (String id : ids) {
			// Null, empty and already-read ids are skipped, so a duplicated id costs only one
			// query.
			if (id == null || id.isEmpty() || result.containsKey(id))
				continue;
			try {
				// One query per id keeps a failing id from losing the others, at the cost of one
				// round trip each.
				RelationshipWithSelectList list = Relationship.getSelectRelationshipData(context, new String[] { id }, selects);
				// an id that is no connection comes back without data
				if (list != null && list.size() > 0 && list.getElement(0).getSelectData(SELECT_PID) != null)
					result.put(id, list.getElement(0));
			} catch (Exception e) {
				// The failure is only traced; the id stays out of the map, and callers handle it
				// as unknown.
				ConfigTrace.Trace(LOGGER, "Instance " + id + " cannot be read : " + e.getMessage());
			}
		}
		return result;
	}

	@Override
	public Map<String, String> doInstancesHaveEffectivity(Context context, List<String> instancePIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doInstancesHaveEffectivity");
		Map<String, String> result = new LinkedHashMap<>();
		StringList selects = new StringList();
		selects.add(SELECT_PID);
		selects.add(SELECT_HAS_EFFECTIVITY);
		selects.add(SELECT_UE_ITF);
		Map<String, RelationshipWithSelect> data = readInstances(context, instancePIDs, selects);
		// Walks the input rather than the map, so an unreadable pid still gets an entry, while
		// duplicates collapse onto one key.
		for (String pid : instancePIDs) {
			RelationshipWithSelect rel = data.get(pid);
			// Either marker counts: attribute FALSE with interface TRUE gives "true", and an
			// unreadable pid gives "false".
			boolean hasEff = rel != null && ("TRUE".equalsIgnoreCase(rel.getSelectData(SELECT_HAS_EFFECTIVITY))
					|| "TRUE".equalsIgnoreCase(rel.getSelectData(SELECT_UE_ITF)));
			result.put(pid, Boolean.toString(hasEff));
		}
		ConfigTrace.Trace(LOGGER, "Instances with effectivity : " + result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	@Override
	public void splitListOfInstances(Context context, List<String> instanceIDs, List<String> relationshipIDs,
			List<String> xRevisionInstancePIDs, List<String> plainInstancePIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "splitListOfInstances");
		StringList selects = new StringList();
		selects.add(SELECT_PID);
		selects.add(SELECT_ID);
		selects.add(SELECT_XREVISION_CONTEXT);
		Map<String, RelationshipWithSelect> data = readInstances(context, instanceIDs, selects);
		// The tests run in order. An id whose physical id reads differently goes to
		// relationshipIDs before the xRevision test, even if it sits under an xRevision context.
		// The three lists are appended to and never cleared.
		for (String id : instanceIDs) {
			RelationshipWithSelect rel = data.get(id);
			if (rel == null) {
				// unknown id: left with the plain instances, the operation on it reports the error
				plainInstancePIDs.add(id);
			} else if (!id.equals(rel.getSelectData(SELECT_PID))) {
				// given by its relationship id, not by its physical id
				relationshipIDs.add(id);
			} else if ("TRUE".equalsIgnoreCase(rel.getSelectData(SELECT_XREVISION_CONTEXT))) {
				xRevisionInstancePIDs.add(id);
			} else {
				plainInstancePIDs.add(id);
			}
		}
		ConfigTrace.Trace(LOGGER, "relationships : " + relationshipIDs + ", xRevision instances : " + xRevisionInstancePIDs
				+ ", plain instances : " + plainInstancePIDs);
		ConfigTrace.TraceOut(LOGGER);
	}

	@Override
	public Map<String, String> getPCPhysicalIDsForInstances(Context context, List<String> instancePIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getPCPhysicalIDsForInstances");
		Map<String, String> result = new LinkedHashMap<>();
		StringList selects = new StringList();
		selects.add(SELECT_PID);
		selects.add(SELECT_STATIC_MAPPING_ITF);
		selects.add(SELECT_STATIC_MAPPING_PATH);
		Map<String, RelationshipWithSelect> data = readInstances(context, instancePIDs, selects);

		Map<String, String> pathByInstance = new LinkedHashMap<>();
		for (String pid : instancePIDs) {
			RelationshipWithSelect rel = data.get(pid);
			if (rel == null)
				continue; // not an instance: not relevant
			String pathID = rel.getSelectData(SELECT_STATIC_MAPPING_PATH);
			// Both the interface and a non-empty path id are required; an instance with the
			// interface but no path gets NoStaticMapping.
			if ("TRUE".equalsIgnoreCase(rel.getSelectData(SELECT_STATIC_MAPPING_ITF)) && pathID != null && !pathID.isEmpty())
				pathByInstance.put(pid, pathID);
			else
				result.put(pid, NO_STATIC_MAPPING);
		}

		if (!pathByInstance.isEmpty()) {
			List<String> pathIDs = new ArrayList<>(pathByInstance.values());
			StringList pathSelects = new StringList();
			pathSelects.add("id");
			pathSelects.add("element[0].physicalid");
			// Unlike readInstances, all paths are read in one query; two instances sharing a path
			// send its id twice.
			PathWithSelectList paths = Path.getSelectPathData(context, pathIDs.toArray(new String[0]), pathSelects);
			Map<String, String> filterByPath = new LinkedHashMap<>();
			for (Object one : paths) {
				PathWithSelect path = (PathWithSelect) one;
				filterByPath.put(path.getSelectData("id"), path.getSelectData("element[0].physicalid"));
			}
			for (Map.Entry<String, String> entry : pathByInstance.entrySet()) {
				String filterPID = filterByPath.get(entry.getValue());
				result.put(entry.getKey(), filterPID == null || filterPID.isEmpty() ? NO_STATIC_MAPPING : filterPID);
			}
		}
		ConfigTrace.Trace(LOGGER, "Configurations of the instances : " + result);
		ConfigTrace.TraceOut(LOGGER);
		// Unmapped instances are inserted first and mapped ones after them, so the map follows
		// input order only within each group.
		return result;
	}
}
