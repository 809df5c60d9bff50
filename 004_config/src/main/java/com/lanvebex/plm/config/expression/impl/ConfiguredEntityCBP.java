package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfiguredEntityCBP extends ConfiguredEntity {

	public ConfiguredEntityCBP(HolderBusExpression myBusExp)
	{
		super(myBusExp);
	}

	@Override
	protected void getAttachedModelsFromDb(Context ctx) throws CfgException {

		// The list is created before the query, so if the query fails, later calls return this
		// list and never query again.
		if (_attachedModels == null)
			_attachedModels = new ArrayList<String>();

		List<String> sels = new ArrayList<>();
		sels.add("from[Configuration Context].to.physicalid");

		try {
			Map<?, ?> m = _myHolderObj.getSelectables(ctx, sels);
			// Each map value is treated as a list of physical ids. All are merged, and duplicates
			// are kept.
			for (Object olist : m.values()) {
				List<String> list = (List<String>) olist;
				_attachedModels.addAll(list);
			}
		}
		catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.UnknownError, "DB Error occured");
		}
	}

}
