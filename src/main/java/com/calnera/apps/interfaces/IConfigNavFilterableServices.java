/*
 * Declares one lookup that turns an array of expression configuration data, read with a database
 * context, into a list of change reference data.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;

import java.util.List;

import matrix.db.Context;

/**
 * Services on the expressions of filterables.
 */
public interface IConfigNavFilterableServices
{
  public List<ChangeRefData> getChangeRefData(Context ctx, ExpressionCfgData[] listConfigData) throws Exception;
}
