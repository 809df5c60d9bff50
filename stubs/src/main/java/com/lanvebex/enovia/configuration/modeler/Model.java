// Stand-in for the platform's configuration modeler: a Model and its frozen evolution criteria, read from the kernel
// (model versions by "Main Product"/"Products", manufacturing plans of its manufacturing plan masters ("Series
// Master" to the model, "Managed Root"/"Managed Series" to the plans), builds by "Model Build").
package com.lanvebex.enovia.configuration.modeler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class Model {

	private final String modelPID;

	public Model(String modelPID) {
		this.modelPID = modelPID;
	}

	public List<Map<String, String>> getFrozenModelVersions(Context context, StringList selects) throws Exception {
		return frozen(context, selects, "from[Main Product].to.physicalid", "from[Products].to.physicalid");
	}

	public List<Map<String, String>> getFrozenManufacturingPlans(Context context, StringList selects) throws Exception {
		return frozen(context, selects, "to[Series Master].from.from[Managed Root].to.physicalid",
				"to[Series Master].from.from[Managed Series].to.physicalid");
	}

	public List<Map<String, String>> getFrozenBuilds(Context context, StringList selects) throws Exception {
		return frozen(context, selects, "from[Model Build].to.physicalid");
	}

	/** The frozen objects reached from the model by the navigations, each as its select values. */
	private List<Map<String, String>> frozen(Context context, StringList selects, String... navigations) throws Exception {
		StringList modelSelects = new StringList();
		for (String navigation : navigations) {
			modelSelects.add(navigation);
		}
		BusinessObjectWithSelect model = BusinessObject
				.getSelectBusinessObjectData(context, new String[] { modelPID }, modelSelects).getElement(0);
		Set<String> ids = new LinkedHashSet<>();
		for (String navigation : navigations) {
			StringList values = model.getSelectDataList(navigation);
			if (values != null) {
				for (Object value : values) {
					ids.add((String) value);
				}
			}
		}
		List<Map<String, String>> result = new ArrayList<>();
		if (ids.isEmpty()) {
			return result;
		}
		BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, ids.toArray(new String[0]), selects);
		int i = 0;
		for (String id : ids) {
			BusinessObjectWithSelect object = objects.getElement(i++);
			if (ConfigurationGovernanceCommon.isFrozenState(context, id)) {
				Map<String, String> values = new HashMap<>();
				for (Object select : selects) {
					values.put((String) select, object.getSelectData((String) select));
				}
				result.add(values);
			}
		}
		return result;
	}
}
