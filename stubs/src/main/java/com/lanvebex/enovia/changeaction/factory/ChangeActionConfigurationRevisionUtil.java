// Stand-in for the platform's change action module: finds the change actions that impact the structure of a root
// reference. A change action impacts an instance when the instance's effectivity names it: a "Named Effectivity
// Usage" connection from the instance to the change action, or an "EffectivityImpactingCriteria" connection whose
// TargetPID is the change action; instances whose realized change was rejected do not count.
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeActionConfigurationRevisionUtil;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionForConfigurationRevision;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

public class ChangeActionConfigurationRevisionUtil implements IChangeActionConfigurationRevisionUtil {

	static final String REL_INSTANCE = "VPMInstance";
	static final String SELECT_NAMED_CHANGES = "frommid[Named Effectivity Usage].to.physicalid";
	static final String SELECT_UNIFIED_CHANGES = "frommid[EffectivityImpactingCriteria].attribute[EffectivityImpactingCriteria.TargetPID]";

	private final String rootReferencePID;
	private final Set<String> excludedChangeActions = new HashSet<>();
	private Set<String> explicitChangeActions = new HashSet<>();

	/** Change action PID to the PIDs of the structure instances it impacts. */
	private final Map<String, Set<String>> impactsByChange = new LinkedHashMap<>();
	/** Instance PID to its parent reference PID, for every instance of the structure. */
	private final Map<String, String> parentOfInstance = new LinkedHashMap<>();
	/** Change action PID to its current state. */
	private final Map<String, String> stateOfChange = new LinkedHashMap<>();

	/** operation only names what the caller computes. */
	public ChangeActionConfigurationRevisionUtil(String operation, String rootReferencePID, HashSet<String> excludedChangeActions) {
		this.rootReferencePID = rootReferencePID;
		if (excludedChangeActions != null) {
			this.excludedChangeActions.addAll(excludedChangeActions);
		}
	}

	@Override
	public void loadAMOs(Context context) throws Exception {
		impactsByChange.clear();
		parentOfInstance.clear();
		stateOfChange.clear();

		// the instances of the structure, level by level from the root reference
		StringList selects = new StringList();
		selects.add("from[" + REL_INSTANCE + "].physicalid");
		selects.add("from[" + REL_INSTANCE + "].to.physicalid");
		Set<String> seenReferences = new HashSet<>();
		List<String> level = new ArrayList<>();
		level.add(rootReferencePID);
		seenReferences.add(rootReferencePID);
		while (!level.isEmpty()) {
			BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, level.toArray(new String[0]), selects);
			List<String> next = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				BusinessObjectWithSelect bws = list.getElement(i);
				StringList instances = bws.getSelectDataList("from[" + REL_INSTANCE + "].physicalid");
				StringList children = bws.getSelectDataList("from[" + REL_INSTANCE + "].to.physicalid");
				if (instances == null) {
					continue;
				}
				for (int k = 0; k < instances.size(); k++) {
					parentOfInstance.put(instances.get(k), level.get(i));
					String child = children != null && k < children.size() ? children.get(k) : null;
					if (child != null && seenReferences.add(child)) {
						next.add(child);
					}
				}
			}
			level = next;
		}
		if (parentOfInstance.isEmpty()) {
			return;
		}

		// the change actions named by the effectivity of each instance
		StringList relSelects = new StringList();
		relSelects.add("physicalid");
		relSelects.add(SELECT_NAMED_CHANGES);
		relSelects.add(SELECT_UNIFIED_CHANGES);
		RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(context, parentOfInstance.keySet().toArray(new String[0]), relSelects);
		for (int i = 0; i < rels.size(); i++) {
			RelationshipWithSelect rws = rels.getElement(i);
			String instancePID = rws.getSelectData("physicalid");
			Set<String> changes = new LinkedHashSet<>();
			addAll(changes, rws.getSelectDataList(SELECT_NAMED_CHANGES));
			addAll(changes, rws.getSelectDataList(SELECT_UNIFIED_CHANGES));
			for (String change : changes) {
				if (!change.isEmpty() && !excludedChangeActions.contains(change)) {
					impactsByChange.computeIfAbsent(change, k -> new LinkedHashSet<>()).add(instancePID);
				}
			}
		}
		if (impactsByChange.isEmpty()) {
			return;
		}

		// keep the change actions only, without the instances whose realized change was rejected
		StringList busSelects = new StringList();
		busSelects.add("physicalid");
		busSelects.add("current");
		busSelects.add("type.kindof[" + ChangeAction.TYPE_CHANGE_ACTION + "]");
		busSelects.add(ChangeAction.SELECT_REJECTED_INSTANCES);
		BusinessObjectWithSelectList changes = BusinessObject.getSelectBusinessObjectData(context,
				impactsByChange.keySet().toArray(new String[0]), busSelects);
		Set<String> notChanges = new HashSet<>(impactsByChange.keySet());
		for (int i = 0; i < changes.size(); i++) {
			BusinessObjectWithSelect bws = changes.getElement(i);
			String changePID = bws.getSelectData("physicalid");
			if (!"TRUE".equalsIgnoreCase(bws.getSelectData("type.kindof[" + ChangeAction.TYPE_CHANGE_ACTION + "]"))) {
				continue;
			}
			notChanges.remove(changePID);
			stateOfChange.put(changePID, bws.getSelectData("current"));
			StringList rejected = bws.getSelectDataList(ChangeAction.SELECT_REJECTED_INSTANCES);
			if (rejected != null && impactsByChange.containsKey(changePID)) {
				impactsByChange.get(changePID).removeAll(rejected);
			}
		}
		impactsByChange.keySet().removeAll(notChanges);
		impactsByChange.values().removeIf(Set::isEmpty);
	}

	private static void addAll(Set<String> target, StringList values) {
		if (values != null) {
			for (Object value : values) {
				target.add((String) value);
			}
		}
	}

	@Override
	public void filterAMOsForTypes(Context context, List<String> references, List<String> types) throws Exception {
		if (parentOfInstance.isEmpty()) {
			return;
		}
		Set<String> kept = new HashSet<>();
		StringList selects = new StringList();
		selects.add("physicalid");
		for (String type : types) {
			selects.add("type.kindof[" + type + "]");
		}
		RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(context, parentOfInstance.keySet().toArray(new String[0]), selects);
		for (int i = 0; i < rels.size(); i++) {
			RelationshipWithSelect rws = rels.getElement(i);
			String instancePID = rws.getSelectData("physicalid");
			if (references != null && !references.isEmpty() && !references.contains(parentOfInstance.get(instancePID))) {
				continue;
			}
			for (String type : types) {
				if ("TRUE".equalsIgnoreCase(rws.getSelectData("type.kindof[" + type + "]"))) {
					kept.add(instancePID);
					break;
				}
			}
		}
		for (Set<String> items : impactsByChange.values()) {
			items.retainAll(kept);
		}
		impactsByChange.values().removeIf(Set::isEmpty);
	}

	@Override
	public void setExplicitChangeActionPhysicalIds(Set<String> explicitChangeActions) {
		this.explicitChangeActions = new LinkedHashSet<>(explicitChangeActions);
	}

	@Override
	public void addExcludedChangeAction(String changeActionPID) {
		excludedChangeActions.add(changeActionPID);
	}

	@Override
	public Set<String> getImpactingChangeActionsPhysicalIds(Context context, boolean onlyCompleted) throws Exception {
		Set<String> result = new LinkedHashSet<>();
		for (String changePID : impactsByChange.keySet()) {
			if (!onlyCompleted || ChangeAction.STATE_COMPLETE.equals(stateOfChange.get(changePID))) {
				result.add(changePID);
			}
		}
		return result;
	}

	@Override
	public List<IChangeActionForConfigurationRevision> compute(Context context) throws Exception {
		List<IChangeActionForConfigurationRevision> result = new ArrayList<>();
		for (String explicitPID : explicitChangeActions) {
			Set<String> items = impactsByChange.get(explicitPID);
			if (items == null || items.isEmpty()) {
				continue;
			}
			List<IChangeActionForConfigurationRevision> implicits = new ArrayList<>();
			for (Map.Entry<String, Set<String>> other : impactsByChange.entrySet()) {
				if (other.getKey().equals(explicitPID) || java.util.Collections.disjoint(items, other.getValue())) {
					continue;
				}
				implicits.add(new ChangeActionForConfigurationRevision(other.getKey(), explicitChangeActions.contains(other.getKey()),
						other.getValue(), new ArrayList<>()));
			}
			result.add(new ChangeActionForConfigurationRevision(explicitPID, true, items, implicits));
		}
		return result;
	}
}
