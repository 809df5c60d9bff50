package com.lanvebex.plm.config.dictionary.impl;

import com.lanvebex.plm.config.baseentity.impl.EnumDirection;
import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;

import matrix.db.Context;

/**
 * 
 * Class to interact with a business object of type dictionary element
 * 
 */
public class DictionaryGenericElement extends DictionaryElement {
	
	protected DictionaryGenericElement(Context boCtx, HolderObjExpression expressionBusObjHolder) {
		super(boCtx, expressionBusObjHolder);
	}

	/**
	 * Returns if the object is used by an expression or a semantic relation
	 * 
	 * @param boCtx						context
	 * @throws Exception				if the paths cannot be retrieved
	 */
	@Override
	public boolean isUsedByExpression(Context boCtx) throws Exception {

		// Get the path object
		return ! mExpressionObjHolder.getPaths(boCtx, "Expression Criteria", EnumDirection.TO).isEmpty() ||
			! mExpressionObjHolder.getPaths(boCtx, "SemanticRelation", EnumDirection.TO).isEmpty();
	}
}
