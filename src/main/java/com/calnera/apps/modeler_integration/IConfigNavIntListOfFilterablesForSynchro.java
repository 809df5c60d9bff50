package com.calnera.apps.modeler_integration;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;

import java.util.Map;

import matrix.db.Context;

/**
 * A list of filterables with the members the synchronisation of the expressions needs.
 */
public interface IConfigNavIntListOfFilterablesForSynchro extends IConfigNavListOfFilterables
{
  public ExpressionContext getUnifiedPartialContext(Context context) throws Exception;

  /** The effectivity binaries of the instances that have an effectivity, by instance physical id. */
  public Map<String, ExpressionCfgData> getMapOfBinaries() throws Exception;

  public boolean isInstanceControlledByCA(Context context, String instanceId) throws Exception;

  /** Saves these binaries on the instances, by instance physical id. */
  public void setNewBinaries(Context context, Map<String, ExpressionCfgData> newBinaries) throws Exception;
}
