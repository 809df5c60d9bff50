package com.lanvebex.plm.config.dictionary.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.dictionary.itf.IDictionaryElement;

import matrix.db.Context;

/**
 * 
 * Class to interact with a business object of type dictionary element
 * 
 */
public abstract class DictionaryElement implements IDictionaryElement {
	
	/** expression holder */
	protected HolderObjExpression	mExpressionObjHolder = null;
	
	/**
	 * Constructor
	 * @param boCtx						context
	 * @param expressionBusObjHolder	helper to the business object of type dictionary element
	 */
	protected DictionaryElement(Context boCtx, HolderObjExpression expressionBusObjHolder) {
		super();
		// Only the holder is kept, not the context, so every call passes its own context.
		mExpressionObjHolder = expressionBusObjHolder;
	}
	
	/**
	 * Subclasses decide which paths count as a use of the element.
	 */
	public abstract boolean isUsedByExpression(Context boCtx) throws Exception;
}
