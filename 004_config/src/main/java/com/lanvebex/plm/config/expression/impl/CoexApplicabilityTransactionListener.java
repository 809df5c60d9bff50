/*
 * Sets up a commit-time listener that runs only the ConfigTransactionListenerForCA collector and
 * hands its data to a save object whose add methods have empty bodies. The inherited onCommit
 * collects through listenerImplementations, then calls save on the object returned by
 * getSaveObject.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.impl.coextl.ConfigTransactionListenerForCA;
import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class CoexApplicabilityTransactionListener extends com.lanvebex.plm.config.expression.impl.CoexTransactionListener
{
	/**
	 * save calls each add method once with null arguments. Because every add body is empty,
	 * nothing handed over by the collector is kept, and save never uses the context.
	 */
	private final class ConfigCoexSaveObjectForCA implements IConfigCoexSaveObject
	{
		@Override
		public void save(Context context) throws Exception 
		{
			addReferenceToFilterableMap(null,null);
			addConfigDomainObject(null,null);
			addConnexion(null,null);
		}
		
		@Override
		public void addConnexion(String uuid, INavBusConnection connexion)
		{			
		}
		
		@Override
		public void addConfigDomainObject(String _name, List<IConfigExpressionServices.CfgExpressionDomain> _configObject)
		{
		}
		
		@Override
		public void addReferenceToFilterableMap(String key, Map<String, List<String>> filterValued)
		{
		}
}

	/**
	 * One save object is created per listener instance and returned on every getSaveObject call.
	 */
	private final IConfigCoexSaveObject saveObject = new ConfigCoexSaveObjectForCA();
	
	public CoexApplicabilityTransactionListener(){
		
		// Fills the inherited array that onCommit iterates. It must be set here because the base
		// class only declares it.
		listenerImplementations = new IConfigTransactionListener[]{
				new ConfigTransactionListenerForCA()
				};
	}
	
	@Override
	protected IConfigCoexSaveObject getSaveObject() 
	{
		return saveObject;
	}
}
