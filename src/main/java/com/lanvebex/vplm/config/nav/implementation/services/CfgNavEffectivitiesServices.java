package com.lanvebex.vplm.config.nav.implementation.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Reads the effectivities stored on instances (and on variant values).
 */
public class CfgNavEffectivitiesServices {

	private static final String LOGGER = "ConfigExpressionModeler";

	public static final String SELECT_COMPILED_FORM = "attribute[PLMInstance.V_EffectivityCompiledForm]";
	public static final String SELECT_UE_COMPILED_FORM = "attribute[UnifiedEffectivity.EffCompiledForm]";
	public static final String SELECT_VALUE_COMPILED_FORM = "attribute[Effectivity Compiled Form]";

	private CfgNavEffectivitiesServices() {
	}

	/**
	 * @return for each instance PID that can be read, the compiled form of its effectivity (the
	 *         unified effectivity one when the instance has no classic one, the Effectivity Framework one of a
	 *         variant value), empty if none.
	 */
	public static Map<String, String> getCompiledBinaries(Context context, List<String> instancePIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getCompiledBinaries");
		Map<String, String> result = new LinkedHashMap<>();
		if (instancePIDs == null || instancePIDs.isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return result;
		}
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add(SELECT_COMPILED_FORM);
		selects.add(SELECT_UE_COMPILED_FORM);
		selects.add(SELECT_VALUE_COMPILED_FORM);
		try {
			RelationshipWithSelectList list = Relationship.getSelectRelationshipData(context,
					instancePIDs.toArray(new String[0]), selects);
			for (int i = 0; i < list.size(); i++) {
				RelationshipWithSelect rel = list.getElement(i);
				String compiledForm = rel.getSelectData(SELECT_COMPILED_FORM);
				if (compiledForm == null || compiledForm.isEmpty())
					compiledForm = rel.getSelectData(SELECT_UE_COMPILED_FORM);
				if (compiledForm == null || compiledForm.isEmpty())
					compiledForm = rel.getSelectData(SELECT_VALUE_COMPILED_FORM);
				result.put(rel.getSelectData("physicalid"), compiledForm == null ? "" : compiledForm);
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
}
