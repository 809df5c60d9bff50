// Stand-in for the platform's modeler navigation services: builds navigation items over the kernel stand-in's objects and connections.
package com.lanvebex.platform.model.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;

class NavBusProvider implements INavBusProvider {

	/** The connection named by the Oxid's physical id, its type read from the kernel. */
	@Override
	public INavBusConnection createNavBusConnection(Context context, Oxid oxid) throws Exception {
		return (INavBusConnection) NavBusItem.of(context,
				IdentificationServicesProvider.getOxidService().getOxidFromPidAndKind(context, oxid.getPhysicalid(), BaseKind.connection));
	}

	@Override
	public INavBusConnection createNavBusConnection(Context context, Relationship relationship) throws Exception {
		return (INavBusConnection) NavBusItem.of(context, new Oxid(relationship.select(context, "physicalid"), relationship.select(context, "type"),
				BaseKind.connection));
	}

	/** One connection per Oxid, keyed by the Oxid given. */
	@Override
	public Map<Oxid, INavBusConnection> createNavBusConnections(Context context, List<Oxid> oxids) throws Exception {
		Map<Oxid, INavBusConnection> connections = new LinkedHashMap<Oxid, INavBusConnection>();
		for (Oxid oxid : oxids) {
			connections.put(oxid, createNavBusConnection(context, oxid));
		}
		return connections;
	}

	@Override
	public INavBusObject createNavBusObject(Context context, BusinessObjectWithSelect object) throws Exception {
		return (INavBusObject) NavBusItem.of(context, new Oxid(object.select(context, "physicalid"), object.select(context, "type"),
				BaseKind.businessobject));
	}
}
