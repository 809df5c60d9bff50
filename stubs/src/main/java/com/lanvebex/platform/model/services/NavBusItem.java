// Stand-in for the platform's modeler navigation services: navigation items over the kernel stand-in's business objects and connections.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

abstract class NavBusItem implements INavBus {

	private final Oxid oxid;

	private NavBusItem(Oxid oxid) {
		this.oxid = oxid;
	}

	/** The item for the Oxid: an object item or a connection item after its kind. */
	static NavBusItem of(Context context, Oxid oxid) {
		return oxid.getKind() == BaseKind.connection ? new Connection(context, oxid) : new BusObject(oxid);
	}

	@Override
	public Oxid getOxid() {
		return oxid;
	}

	@Override
	public String toString() {
		return oxid.toString();
	}

	static final class BusObject extends NavBusItem implements INavBusObject {

		BusObject(Oxid oxid) {
			super(oxid);
		}
	}

	static final class Connection extends NavBusItem implements INavBusConnection {

		private final Context context;

		Connection(Context context, Oxid oxid) {
			super(oxid);
			this.context = context;
		}

		/** The from end (an object, or a connection for a connection between connections), read from the kernel. */
		@Override
		public INavBus getFrom() throws Exception {
			return end("from");
		}

		@Override
		public INavBus getTo() throws Exception {
			return end("to");
		}

		private INavBus end(String side) throws Exception {
			StringList selects = StringList.create(side + ".physicalid", side + ".type", side + "rel.physicalid", side + "rel.type");
			RelationshipWithSelect rel = Relationship
					.getSelectRelationshipData(context, new String[] { getOxid().getPhysicalid() }, selects).getElement(0);
			if (rel.getSelectData(side + ".physicalid") != null) {
				return of(context, new Oxid(rel.getSelectData(side + ".physicalid"), rel.getSelectData(side + ".type"),
						BaseKind.businessobject));
			}
			return of(context, new Oxid(rel.getSelectData(side + "rel.physicalid"), rel.getSelectData(side + "rel.type"),
					BaseKind.connection));
		}
	}
}
