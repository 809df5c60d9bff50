/*
 * Gathers the physical ids around the options a product configuration selects, in two database
 * reads: first the connections its "Selected Options" connections point to, then, for each of
 * those, its own id and the ids of both its ends. The result keeps first-seen order and holds each
 * id once; a configuration without selections gives an empty list.
 */
package com.lanvebex.vplm.config.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.interfaces.IProductConfigurationObjectInfo;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Reads a product configuration: its selected options are "Selected Options" connections to the
 * feature/option connections ("Configuration Options") of the model.
 */
public class ProductConfigurationObjectInfo implements IProductConfigurationObjectInfo {

	private static final String TRACE_KEY = "ConfigWebServicesModeler";

	/**
	 * For each option the product configuration selects: the feature/option connection, its
	 * feature and its option, each physical id once, in the order of the selections.
	 */
	@Override
	public List<String> getPhysicalIdsArroundSelectedOptions(Context context, String productConfigurationPID) throws Exception {
		List<String> result = new ArrayList<String>();
		StringList selects = new StringList();
		// A "Selected Options" connection points to a connection, so torel gives the
		// feature/option connection, not an object.
		selects.add("from[Selected Options].torel.physicalid");
		List<String> links = new ArrayList<String>();
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(
				BusinessObject.getSelectBusinessObjectData(context, new String[] { productConfigurationPID }, selects));
		while (itr.next()) {
			BusinessObjectWithSelect bows = itr.obj();
			StringList values = bows.getSelectDataList("from[Selected Options].torel.physicalid");
			if (values != null)
				for (Object value : values)
					if (value != null && !((String) value).isEmpty() && !links.contains(value))
						links.add((String) value);
		}
		// With no selected option the second read is skipped and the empty result is traced and
		// returned.
		if (!links.isEmpty()) {
			StringList relSelects = new StringList();
			relSelects.add("physicalid");
			relSelects.add("from.physicalid");
			relSelects.add("to.physicalid");
			RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(context, links.toArray(new String[0]), relSelects);
			for (int i = 0; i < rels.size(); i++) {
				RelationshipWithSelect rws = rels.getElement(i);
				// For each connection the link itself comes first, then its from end (the
				// feature), then its to end (the option); an id already listed is not added again.
				for (String select : new String[] { "physicalid", "from.physicalid", "to.physicalid" }) {
					String pid = rws.getSelectData(select);
					if (pid != null && !pid.isEmpty() && !result.contains(pid))
						result.add(pid);
				}
			}
		}
		ConfigTrace.Trace(TRACE_KEY, "around the selected options of " + productConfigurationPID + " : " + result);
		return result;
	}
}
