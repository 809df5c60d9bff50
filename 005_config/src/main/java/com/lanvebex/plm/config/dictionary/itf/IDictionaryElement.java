package com.lanvebex.plm.config.dictionary.itf;

import matrix.db.Context;

/**
 * Element of a configuration dictionary
 *
 *
 *
 */
public interface IDictionaryElement  {



	/**
	 * Tell whether this dictionary element is used by an expression.
	 *
	 * 
	 */
	public boolean isUsedByExpression(Context context) throws Exception;
	
	

}
