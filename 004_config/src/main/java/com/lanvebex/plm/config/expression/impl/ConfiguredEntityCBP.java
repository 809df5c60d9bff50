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

		// The list is created and filled only after the query succeeds, so if the query fails,
		// it is left untouched and later calls query again.
		List<String> sels = new ArrayList<>();
		sels.add("from[Configuration Context].to.physicalid");

		try {
			Map<?, ?> m = _myHolderObj.getSelectables(ctx, sels);
			List<String> found = new ArrayList<String>();
			// Each map value is treated as a list of physical ids. All are merged, and duplicates
			// are kept.
			for (Object olist : m.values()) {
				List<String> list = (List<String>) olist;
				found.addAll(list);
			}
			if (_attachedModels == null)
				_attachedModels = new ArrayList<String>();
			_attachedModels.addAll(found);
		}
		catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.UnknownError, "DB Error occured");
		}
	}

}
