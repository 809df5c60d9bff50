package com.calnera.apps.modeler_integration;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * A list of filterables with the members the configuration revisions need.
 */
public interface IConfigNavInternalFilterableForConfigurationRevision extends IConfigNavListOfFilterables
{
  public ExpressionContext getUnifiedPartialContext(Context context) throws Exception;

  public Map<String, ExpressionCfgData> getMapOfBinaries() throws Exception;

  public boolean isInstanceControlledByCA(Context context, String instanceId) throws Exception;

  /** The instances of the list, by physical id of their parent reference. */
  public Map<String, List<String>> getListOfInstancesPerReference();

  /** For each instance, "Positive" when the last operation of its stack adds it, "Negative" when it cuts it. */
  public Map<String, String> getOperationsStackForCfgRev(Context context) throws Exception;

  /** The effectivity of the given instances, as a configuration revision stores it. */
  public Map<String, ConfigNavEffExtractForConfigurationRevision> getCfgRevEffectivityData(Context context, List<String> instancePIDs) throws Exception;
}
