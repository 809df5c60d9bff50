package com.lanvebex.vplm.config.CVServices;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Finds the variant values available on model versions: the values (options) of the variants
 * (features) the model versions hold.
 */
public class ConfigCloudViewVariantValuesFinder {

	private static final String LOGGER = "ConfigExpressionModeler";

	private static final String[] SELECT_VARIANTS = { "from[Configuration Features].to.physicalid",
			"from[Varies By].to.physicalid" };
	private static final String SELECT_VALUE_PIDS = "from[Configuration Options].to.physicalid";
	private static final String SELECT_VALUE_NAMES = "from[Configuration Options].to.name";

	public ConfigCloudViewVariantValuesFinder() {
	}

	/**
	 * @param modelVersionPIDs model versions to look in
	 * @param otherInstanceFiltersByEffectivity values (PID to name) already selected through the
	 *        effectivities of other instances, left out of the result
	 * @param otherInstanceFiltersByOption values (PID to name) already selected through the options
	 *        of other instances, left out of the result
	 * @param singleOptionValues when given, only these values (PID to name) can be returned
	 * @return the available values, name to physical id
	 */
	public Map<String, String> getVariantValues(Context context, Set<String> modelVersionPIDs,
			Map<String, String> otherInstanceFiltersByEffectivity, Map<String, String> otherInstanceFiltersByOption,
			Map<String, String> singleOptionValues) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getVariantValues");
		Map<String, String> result = new LinkedHashMap<>();
		try {
			if (modelVersionPIDs == null || modelVersionPIDs.isEmpty()) {
				ConfigTrace.TraceOut(LOGGER);
				return result;
			}
			StringList selects = new StringList();
			for (String select : SELECT_VARIANTS)
				selects.add(select);
			BusinessObjectWithSelectList modelVersions = BusinessObject.getSelectBusinessObjectData(context,
					StringList.create(modelVersionPIDs), selects, false);
			Set<String> variantPIDs = new LinkedHashSet<>();
			for (Object one : modelVersions) {
				BusinessObjectWithSelect mv = (BusinessObjectWithSelect) one;
				for (String select : SELECT_VARIANTS) {
					StringList pids = mv.getSelectDataList(select);
					if (pids != null)
						variantPIDs.addAll(pids);
				}
			}
			if (!variantPIDs.isEmpty()) {
				StringList valueSelects = new StringList();
				valueSelects.add(SELECT_VALUE_PIDS);
				valueSelects.add(SELECT_VALUE_NAMES);
				BusinessObjectWithSelectList variants = BusinessObject.getSelectBusinessObjectData(context,
						StringList.create(variantPIDs), valueSelects, false);
				for (Object one : variants) {
					BusinessObjectWithSelect variant = (BusinessObjectWithSelect) one;
					StringList pids = variant.getSelectDataList(SELECT_VALUE_PIDS);
					StringList names = variant.getSelectDataList(SELECT_VALUE_NAMES);
					if (pids == null || names == null)
						continue;
					for (int i = 0; i < pids.size() && i < names.size(); i++) {
						String pid = pids.get(i);
						if (otherInstanceFiltersByEffectivity != null && otherInstanceFiltersByEffectivity.containsKey(pid))
							continue;
						if (otherInstanceFiltersByOption != null && otherInstanceFiltersByOption.containsKey(pid))
							continue;
						if (singleOptionValues != null && !singleOptionValues.isEmpty() && !singleOptionValues.containsKey(pid))
							continue;
						result.put(names.get(i), pid);
					}
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.Trace(LOGGER, "Available values : " + result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
}
