/*
 * Configures the base commit flow for filters and expressions. On commit the filter collector runs
 * first and the expression collector second. Both feed one
 * ConfigCoexSaveObjectForExpressionFilter, which is saved once afterwards.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.impl.coextl.ConfigCoexSaveObjectForExpressionFilter;
import com.lanvebex.plm.config.expression.impl.coextl.ConfigTransactionListenerForExpression;
import com.lanvebex.plm.config.expression.impl.coextl.ConfigTransactionListenerForFilter;
import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;

/**
 * CoexExpressionTransactionListener is the specific TransactionListener for filter and expression
 * 
 */
public class CoexExpressionTransactionListener extends com.lanvebex.plm.config.expression.impl.CoexTransactionListener
{
	private IConfigCoexSaveObject	saveObject;
	
	public CoexExpressionTransactionListener(){

		saveObject = new ConfigCoexSaveObjectForExpressionFilter();
		
		// onCommit iterates this array in index order, so filter data reaches the shared save
		// object before expression data.
		listenerImplementations = new IConfigTransactionListener[]{
   				new ConfigTransactionListenerForFilter(),
   				new ConfigTransactionListenerForExpression()
   				};
	}
	
	@Override
	protected IConfigCoexSaveObject getSaveObject() 
	{
		return saveObject;
	}


}
