// Stand-in for the platform's modeler authoring services: duplicates a connection on the kernel stand-in, and gives this service for connections.
package com.lanvebex.platform.model.services;

import java.util.Map;

import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.IInternalConnectionAuthoringServices;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.StringList;

class ConnectionAuthoringServices implements IInternalConnectionAuthoringServices, IModelerImplementationAccess {

	/** This service for connections; null for any other service interface. */
	@Override
	public Object getModelerImplementation(Context context, INavBus item, Class<?> serviceInterface) {
		return serviceInterface == IInternalConnectionAuthoringServices.class && item instanceof INavBusConnection ? this : null;
	}

	/**
	 * A new connection of the same type between the same two objects, with the values of the attributes of
	 * its type copied from the original.
	 */
	@Override
	public INavBusConnection duplicate(Context context, INavBusConnection connection, Map<String, Object> params)
			throws Exception {
		Relationship original = new Relationship(connection.getOxid().getPhysicalid());
		String type = original.select(context, "type");
		Relationship copy = new BusinessObject(original.select(context, "from.id")).connect(context, new RelationshipType(type), true,
				new BusinessObject(original.select(context, "to.id")));
		StringList names = Relationship.getSelectRelationshipData(context, new String[] { copy.getName() }, new StringList("attribute"))
				.getElement(0).getSelectDataList("attribute");
		if (names != null) {
			for (String name : names) {
				copy.setAttributeValue(context, name, original.select(context, "attribute[" + name + "]"));
			}
		}
		return NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, copy);
	}
}
