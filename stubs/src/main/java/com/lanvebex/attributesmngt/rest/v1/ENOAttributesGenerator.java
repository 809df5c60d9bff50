// Stand-in for the platform's attribute management module: the attributes of objects or connections of the kernel to
// display, as {"results":[one entry per id, in the order of the ids]}.
package com.lanvebex.attributesmngt.rest.v1;

import com.lanvebex.attributesmngt.JsonObjectMaker;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class ENOAttributesGenerator {

	/**
	 * Each entry holds the physicalid, then with withBasics the type, name and revision, with withState the current
	 * state, owner and modification date, and with withAttributes the attributes asked for (all of them when the
	 * list is empty).
	 */
	public static JsonObjectMaker getAttributesToDisplay(Context context, StringList ids, List<String> attributes, boolean withBasics,
			boolean withState, boolean withAttributes) throws Exception {
		JsonArrayBuilder results = Json.createArrayBuilder();
		for (Object idObject : ids) {
			String id = (String) idObject;
			boolean isObject = BusinessObject.exists(context, id);
			StringList names = new StringList();
			if (attributes == null || attributes.isEmpty()) {
				StringList all = select(context, id, isObject, "attribute");
				names.addAll(all);
			} else {
				names.addAll(attributes);
			}
			JsonObjectBuilder entry = Json.createObjectBuilder();
			entry.add("physicalid", first(select(context, id, isObject, "physicalid")));
			if (withBasics) {
				entry.add("type", first(select(context, id, isObject, "type")));
				entry.add("name", first(select(context, id, isObject, "name")));
				entry.add("revision", first(select(context, id, isObject, "revision")));
			}
			if (withState) {
				entry.add("state", first(select(context, id, isObject, "current")));
				entry.add("owner", first(select(context, id, isObject, "owner")));
				entry.add("modified", first(select(context, id, isObject, "modified")));
			}
			if (withAttributes) {
				JsonObjectBuilder values = Json.createObjectBuilder();
				for (Object name : names) {
					values.add((String) name, first(select(context, id, isObject, "attribute[" + name + "]")));
				}
				entry.add("attributes", values);
			}
			results.add(entry);
		}
		return new JsonObjectMaker(Json.createObjectBuilder().add("results", results).build());
	}

	private static StringList select(Context context, String id, boolean isObject, String expression) throws Exception {
		StringList selects = new StringList();
		selects.add(expression);
		StringList values;
		if (isObject) {
			values = BusinessObject.getSelectBusinessObjectData(context, new String[] { id }, selects).getElement(0)
					.getSelectDataList(expression);
		} else {
			values = Relationship.getSelectRelationshipData(context, new String[] { id }, selects).getElement(0)
					.getSelectDataList(expression);
		}
		return values == null ? new StringList() : values;
	}

	private static String first(StringList values) {
		return values.isEmpty() ? "" : values.get(0);
	}
}
