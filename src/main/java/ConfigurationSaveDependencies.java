import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesDependencies;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**********************************************************************************************************************
 *
 * Job program started by name by ConfigUnifiedEffectivitiesCATIADependencyCreator.internalCreateDependencies.
 * Saves the expression criteria dependencies of the instances whose unified effectivities were saved
 * (the impacting criteria dependencies are saved before the job).
 */
public class ConfigurationSaveDependencies
{
  /**
   * @param context - Context of use
   * @param args    - the ConfigPartialLoaderUnifiedEffCriteriaMap under "unifiedEffCriteriaMap"
   *                  and the StringList of instance PIDs under "listOfInstancePID"
   */
  public void saveDependencies(Context context, Map<String, Object> args) throws Exception
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "saveDependencies");
    try
    {
      ConfigPartialLoaderUnifiedEffCriteriaMap unifiedEffCriteriaMap = (ConfigPartialLoaderUnifiedEffCriteriaMap) args.get("unifiedEffCriteriaMap");
      StringList listOfInstancePID = (StringList) args.get("listOfInstancePID");
      new ConfigUnifiedEffectivitiesDependencies().manageDependencies(context, listOfInstancePID, unifiedEffCriteriaMap);
    }
    finally
    {
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
    }
  }
}
