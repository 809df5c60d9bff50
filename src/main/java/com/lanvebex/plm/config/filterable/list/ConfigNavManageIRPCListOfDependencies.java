package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.plm.config.entity.impl.VPMCfgEffectivityImpl;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Writes the dependencies (semantic relations of the effectivity connection) of a list of IRPC
 * instances from their new binaries.
 */
public class ConfigNavManageIRPCListOfDependencies
{
  private Context context;

  /**
   * The objects the effectivities point to (listOfCriteria) are found again by each effectivity
   * connection.
   */
  public ConfigNavManageIRPCListOfDependencies(Context context, Map<String, ConfigGenericNavigationData> listOfCriteria)
  {
    this.context = context;
  }

  /**
   * For each instance with new binaries, rebuilds the dependencies of its effectivity connection:
   * the existing ones are deleted first when the connection held an effectivity already.
   */
  public void manageIRPCDependencies(StringList holdedEffectivityConnections, Map<String, String> effectivityConnectionPerInstance,
      Map<String, IConfigExpressionServices.ExpressionCfgData> newBinariesPerInstance) throws Exception
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "manageIRPCDependencies");
    for (Map.Entry<String, String> entry : effectivityConnectionPerInstance.entrySet()) {
      IConfigExpressionServices.ExpressionCfgData exprCfgData = newBinariesPerInstance.get(entry.getKey());
      if (exprCfgData == null)
        continue;
      VPMCfgEffectivityImpl effectivity = new VPMCfgEffectivityImpl(context, entry.getValue());
      if (holdedEffectivityConnections.contains(entry.getValue()))
        effectivity.deleteAllSemanticRelations(context);
      effectivity.createDependencies(context, exprCfgData, entry.getKey());
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }
}
