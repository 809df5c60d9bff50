package com.calnera.apps.modeler_integration;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;

import matrix.db.Context;

/**
 * A filterable with the members the synchronisation of the expressions needs.
 */
public interface IConfigNavInternalFilterableForSynchros extends IConfigNavFilterable
{
  public ExpressionCfgData getExprData(Context context) throws Exception;

  public boolean setExprData(Context context, ExpressionCfgData exprData) throws Exception;
}
