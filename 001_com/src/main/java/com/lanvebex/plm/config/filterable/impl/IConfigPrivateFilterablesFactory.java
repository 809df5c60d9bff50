package com.lanvebex.plm.config.filterable.impl;

import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import matrix.db.Context;

/**
 * This interface capsulates the methods used to create filterable objects.
 */
public interface IConfigPrivateFilterablesFactory
{
  /**
   * Builds one filterable for the given ID; any failure reaches the caller as a checked Exception.
   */
  public IConfigNavFilterable createFilterable(Context pContext, String pFilterableID) throws Exception;
}
