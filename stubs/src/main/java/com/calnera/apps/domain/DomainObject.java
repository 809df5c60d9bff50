// Stand-in for the platform's application framework (domain objects): a business object of the kernel stand-in with the framework's read/write helpers.
package com.calnera.apps.domain;

import java.util.HashMap;
import java.util.Map;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DomainObject extends BusinessObject {

	public static final String SELECT_ID = "id";

	/** An object to be created by createObject. */
	public DomainObject() {
		super((String) null);
	}

	public DomainObject(String id) {
		super(id);
	}

	public DomainObject(BusinessObject object) {
		super(object.getObjectId());
	}

	public static DomainObject newInstance(Context context, String id) {
		return new DomainObject(id);
	}

	/** The first value of a select on this object ("" when it has none). */
	public String getInfo(Context context, String select) throws FrameworkException {
		try {
			return select(context, select);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** The first value of each select on this object. */
	public Map getInfo(Context context, StringList selects) throws FrameworkException {
		return getInfo(context, selects, null);
	}

	/** The first value of each select, and every value (a StringList) of each multi-valued select. */
	public Map getInfo(Context context, StringList selects, StringList multiValueSelects) throws FrameworkException {
		return getInfo(context, new String[] { getObjectId() }, selects, multiValueSelects).get(0);
	}

	/** One map per object id: the first value of each select. */
	public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
		return getInfo(context, ids, selects, null);
	}

	/** One map per object id: the first value of each select, every value of each multi-valued select. */
	public static MapList getInfo(Context context, String[] ids, StringList selects, StringList multiValueSelects)
			throws FrameworkException {
		StringList all = new StringList(selects);
		if (multiValueSelects != null) {
			all.addAll(multiValueSelects);
		}
		try {
			MapList result = new MapList();
			for (BusinessObjectWithSelect object : BusinessObject.getSelectBusinessObjectData(context, ids, all)) {
				result.add(toMap(object.getSelectData(), selects, multiValueSelects));
			}
			return result;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	static Map toMap(Map<String, java.util.List<String>> data, StringList selects, StringList multiValueSelects) {
		Map map = new HashMap();
		for (String select : selects) {
			java.util.List<String> values = data.get(select);
			if (values != null && !values.isEmpty()) {
				map.put(select, values.get(0));
			}
		}
		if (multiValueSelects != null) {
			for (String select : multiValueSelects) {
				java.util.List<String> values = data.get(select);
				if (values != null && !values.isEmpty()) {
					map.put(select, new StringList(values));
				}
			}
		}
		return map;
	}

	public boolean isKindOf(Context context, String type) throws FrameworkException {
		try {
			open(context);
			return Boolean.parseBoolean(select(context, "type.kindof[" + type + "]"));
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public void setName(Context context, String name) throws FrameworkException {
		MqlUtil.mqlCommand(context, "modify bus $1 name $2", getObjectId(), name);
	}

	public void setAttributeValues(Context context, Map attributes) throws FrameworkException {
		putAttributeValues(this, context, attributes);
	}

	/** Sets each attribute of the map (name to value) on a business object or connection. */
	static void putAttributeValues(ErrorObject<?> target, Context context, Map attributes) throws FrameworkException {
		try {
			for (Map.Entry entry : (java.util.Set<Map.Entry>) attributes.entrySet()) {
				target.setAttributeValue(context, (String) entry.getKey(), (String) entry.getValue());
			}
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** Creates the object and makes this DomainObject stand for it. */
	public void createObject(Context context, String type, String name, String revision, String policy, String vault)
			throws FrameworkException {
		try {
			BusinessObject created = new BusinessObject(type, name, revision, vault);
			created.create(context, policy);
			objectId = created.getObjectId();
			open(context);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/**
	 * The objects connected to this one through relationships of relPattern (from this object when getFrom,
	 * to it when getTo), one level, of a type kind of typePattern: one map per connection with the object
	 * selects under their names and the relationship selects under "select[connection]".
	 */
	public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere,
			String relationshipWhere, int limit) throws FrameworkException {
		String relFilter = relPattern + (relationshipWhere == null || relationshipWhere.isEmpty() ? "" : "|" + relationshipWhere);
		MapList result = new MapList();
		try {
			for (String direction : new String[] { "from", "to" }) {
				if (("from".equals(direction) && !getFrom) || ("to".equals(direction) && !getTo)) {
					continue;
				}
				String otherEnd = "from".equals(direction) ? "to.id" : "from.id";
				StringList relIds = select(context, new StringList(direction + "[" + relFilter + "].id"))
						.getSelectDataList(direction + "[" + relFilter + "].id");
				if (relIds == null) {
					continue;
				}
				StringList relSelects = new StringList(relationshipSelects);
				relSelects.add(otherEnd);
				RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(context, relIds.toStringArray(),
						relSelects);
				for (RelationshipWithSelect rel : rels) {
					String otherId = rel.getSelectData(otherEnd);
					if (otherId == null) {
						continue;
					}
					StringList objSelects = new StringList(objectSelects);
					objSelects.add("type.kindof[" + typePattern + "]");
					BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context,
							new String[] { otherId }, objSelects);
					BusinessObjectWithSelect object = objects.getElement(0);
					if (!"*".equals(typePattern) && !Boolean.parseBoolean(object.getSelectData("type.kindof[" + typePattern + "]"))) {
						continue;
					}
					Map map = toMap(object.getSelectData(), objectSelects, null);
					Map relMap = toMap(rel.getSelectData(), relationshipSelects, null);
					for (Object key : relMap.keySet()) {
						map.put(key + "[connection]", relMap.get(key));
					}
					result.add(map);
					if (limit > 0 && result.size() >= limit) {
						return result;
					}
				}
			}
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		return result;
	}
}
