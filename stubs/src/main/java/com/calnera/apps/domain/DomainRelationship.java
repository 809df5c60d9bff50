// Stand-in for the platform's application framework (domain objects): a connection of the kernel stand-in with the framework's connect/disconnect/read helpers.
package com.calnera.apps.domain;

import java.util.Map;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DomainRelationship extends Relationship {

	public DomainRelationship(String id) {
		super(id);
	}

	public DomainRelationship(Relationship relationship) {
		super(relationship.getName());
	}

	/** Connects fromId to toId with a new connection of relType. */
	public static DomainRelationship connect(Context context, String fromId, String relType, String toId, boolean preserve)
			throws FrameworkException {
		try {
			Relationship created = new BusinessObject(fromId).connect(context, new RelationshipType(relType), true,
					new BusinessObject(toId));
			return new DomainRelationship(created);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** Deletes the given connections. */
	public static void disconnect(Context context, String[] ids) throws FrameworkException {
		disconnect(context, ids, false);
	}

	public static void disconnect(Context context, String[] ids, boolean preserve) throws FrameworkException {
		try {
			for (String id : ids) {
				new Relationship(id).remove(context);
			}
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** One map per connection id: the first value of each select. */
	public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
		try {
			MapList result = new MapList();
			for (RelationshipWithSelect rel : Relationship.getSelectRelationshipData(context, ids, selects)) {
				result.add(DomainObject.toMap(rel.getSelectData(), selects, null));
			}
			return result;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public void setAttributeValues(Context context, Map attributes) throws FrameworkException {
		DomainObject.putAttributeValues(this, context, attributes);
	}
}
