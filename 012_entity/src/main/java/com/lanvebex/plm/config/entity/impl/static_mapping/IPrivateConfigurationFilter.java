/*
 * Declares the mutating operations on a configuration filter: chainable setters, persistence
 * through reflectChanges, static mapping subscription, and a check of whether the filter may
 * define a static mapping in a given context.
 */
package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.IStaticMapping;

import java.util.List;

import matrix.db.Context;

public interface IPrivateConfigurationFilter {
	/**
	 * ConfigurationFilter narrows each setter's return type to itself for chaining.
	 */
	public IPrivateConfigurationFilter setCompiledForm(final String compiledForm);
	public IPrivateConfigurationFilter setExpressionBinary(final String expressionBinary);
	public IPrivateConfigurationFilter setAssociatedContextPID(final String associatedContextPID);
	public IPrivateConfigurationFilter setSelectedCriteria(List<String> selectedCriteria);
    public void reflectChanges(final Context context) throws Exception;
    public void subscribeStaticMapping(final IStaticMapping iStaticMap);
	public void unsubscribeStaticMapping(final IStaticMapping iStaticMap);
	public boolean canBeUsedToDefineStaticMapping(final Context context, final String ctxPID) throws Exception;

}
