// Stand-in for the platform's configuration browse services: policy states and the variant dictionary of a Model as
// stored in the kernel (variants by "Configuration Features"/"Committed Configuration Features" from the model, their
// values by "Configuration Options").
package com.lanvebex.enovia.cfggovbrowseservice;

import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BrowseServiceCommon {

	static final String REL_VARIANTS = "Configuration Features,Committed Configuration Features";
	static final String REL_VALUES = "Configuration Options";

	/**
	 * The states of the policy (symbolic name) that come before the state (symbolic name state_Name), the state itself
	 * too when withState.
	 */
	public static StringList getPolicyStates(Context context, String policySymbolicName, String stateSymbolicName, boolean withState)
			throws MatrixException {
		String policy = PropertyUtil.getSchemaProperty(context, policySymbolicName);
		String[] states = MQLCommand.exec(context, "print policy $1 select $2 dump $3", policy, "states", "|").split(",");
		String stateName = stateSymbolicName.substring(stateSymbolicName.indexOf('_') + 1);
		StringList result = new StringList();
		for (String state : states) {
			if (state.replace(" ", "").equals(stateName)) {
				if (withState) {
					result.add(state);
				}
				return result;
			}
			result.add(state);
		}
		throw new MatrixException("The policy " + policy + " has no state " + stateName);
	}

	/**
	 * The variants of the model (level 1) each followed by its values (level 2) when depth is 0 or more than 1; each
	 * row holds its level, its relationship, the object selects on the variant or value and the relationship selects
	 * on the connection that reaches it.
	 */
	static MapList getDictionaryStructure(Context context, String modelPID, StringList objectSelects, StringList relSelects, short depth)
			throws MatrixException {
		MapList rows = new MapList();
		for (Map<String, String> variant : related(context, modelPID, REL_VARIANTS, objectSelects, relSelects)) {
			variant.put("level", "1");
			rows.add(variant);
			if (depth == 0 || depth > 1) {
				for (Map<String, String> value : related(context, variant.get("to.physicalid"), REL_VALUES, objectSelects, relSelects)) {
					value.put("level", "2");
					rows.add(value);
				}
			}
		}
		return rows;
	}

	private static List<Map<String, String>> related(Context context, String fromPID, String relationships, StringList objectSelects,
			StringList relSelects) throws MatrixException {
		String ids = MQLCommand.exec(context, "print bus $1 select $2 dump $3", fromPID, "from[" + relationships + "].physicalid", "|");
		List<Map<String, String>> rows = new ArrayList<>();
		if (ids.isEmpty()) {
			return rows;
		}
		StringList selects = new StringList();
		selects.add("type");
		selects.add("to.physicalid");
		selects.add("to.name");
		for (Object select : objectSelects) {
			selects.add("to." + select);
		}
		for (Object select : relSelects) {
			selects.add((String) select);
		}
		RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(context, ids.split("\\|"), selects);
		for (int i = 0; i < rels.size(); i++) {
			RelationshipWithSelect rel = rels.getElement(i);
			Map<String, String> row = new HashMap<>();
			row.put("relationship", rel.getSelectData("type"));
			row.put("to.physicalid", rel.getSelectData("to.physicalid"));
			row.put("name", rel.getSelectData("to.name"));
			for (Object select : objectSelects) {
				row.put((String) select, rel.getSelectData("to." + select));
			}
			for (Object select : relSelects) {
				row.put("rel." + select, rel.getSelectData((String) select));
			}
			rows.add(row);
		}
		return rows;
	}
}
