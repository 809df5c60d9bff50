// Stand-in for the platform's modeler identification services: the Oxid of a kernel item read from the kernel stand-in.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

class OxidService implements IOxidService {

	@Override
	public Oxid getOxidFromPid(Context context, String physicalid) throws Exception {
		if (BusinessObject.exists(context, physicalid)) {
			return getOxidFromPidAndKind(context, physicalid, BaseKind.businessobject);
		}
		return getOxidFromPidAndKind(context, physicalid, BaseKind.connection);
	}

	/** Reads the physical id and type of the item (id or physical id); fails when no item of that kind has it. */
	@Override
	public Oxid getOxidFromPidAndKind(Context context, String physicalid, BaseKind kind) throws Exception {
		if (kind == BaseKind.businessobject) {
			BusinessObject object = new BusinessObject(physicalid);
			return new Oxid(object.select(context, "physicalid"), object.select(context, "type"), kind);
		}
		if (!Relationship.exists(context, physicalid)) {
			throw new MatrixException("No business object or connection has the id '" + physicalid + "'");
		}
		Relationship connection = new Relationship(physicalid);
		return new Oxid(connection.select(context, "physicalid"), connection.select(context, "type"), kind);
	}
}
