/*
 * Caches attached models per entity: the first getAttachedModels call has the subclass fill
 * _attachedModels from the database, and later calls return that stored list.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.IConfiguredEntity;

import java.util.List;

import matrix.db.Context;

public abstract class ConfiguredEntity implements IConfiguredEntity {

	public ConfiguredEntity(HolderObjExpression myObject) {
		_myHolderObj = myObject;
	}

	@Override
	public List<String> getAttachedModels(Context ctx) throws CfgException {
		// If the subclass leaves _attachedModels null, this returns null and the next call queries
		// again.
		if (_attachedModels == null)
			getAttachedModelsFromDb(ctx);

		return _attachedModels;
	}


	/**
	 * Implementations must assign _attachedModels, since its result is read only from that field.
	 */
	protected abstract void getAttachedModelsFromDb(Context ctx) throws CfgException;


	protected List<String>	_attachedModels;
	protected HolderObjExpression _myHolderObj = null;


}
