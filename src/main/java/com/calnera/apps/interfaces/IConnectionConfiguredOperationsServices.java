package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;

import java.util.Hashtable;

import matrix.db.Context;

/**
 * Configured operations on an instance given as a connection.
 */
public interface IConnectionConfiguredOperationsServices
{
  public INavBusConnection EvolveInstance(final Context ctx, final INavBusConnection connection, final Hashtable<String, Object> params) throws ConfigObjectNeedsPhysicalOperation, ConfigInvalidOperationException, Exception;
}
