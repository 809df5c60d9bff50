package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.plm.config.filterable.impl.ConfigERDependencyManager;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Writes the dependencies (effectivity usages) of a list of ER instances from their new binaries.
 */
public class ConfigNavManageERListOfDependencies
{
  private Context context;

  /**
   * The objects the effectivities point to (listOfCriteria) are found again by the dependency
   * manager of each instance.
   */
  public ConfigNavManageERListOfDependencies(Context context, Map<String, ConfigGenericNavigationData> listOfCriteria)
  {
    this.context = context;
  }

  /**
   * For each input instance with new binaries, updates its dependencies (looking for the existing
   * ones when it held an effectivity already) and stores the variable indexes they give.
   */
  public void manageERDependencies(StringList holdedEffectivityInstances, StringList inputInstances,
      Map<String, IConfigExpressionServices.ExpressionCfgData> newBinariesPerInstance) throws Exception
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "manageERDependencies");
    for (int i = 0; i < inputInstances.size(); i++) {
      String instanceID = inputInstances.get(i);
      IConfigExpressionServices.ExpressionCfgData exprCfgData = newBinariesPerInstance.get(instanceID);
      if (exprCfgData == null)
        continue;
      String variableIndexes = new ConfigERDependencyManager(instanceID).updateDependencies(context, exprCfgData,
          holdedEffectivityInstances.contains(instanceID));
      MqlUtil.mqlCommand(context, "modify connection $1 $2 $3",
          new String[] { instanceID, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES, variableIndexes });
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }
}
