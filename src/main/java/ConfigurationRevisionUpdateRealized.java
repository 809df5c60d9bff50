import com.lanvebex.plm.configrevision.impl.ConfigurationRevisionImpl;
import com.lanvebex.plm.configrevision.impl.ConfigurationRevisionTools;
import com.lanvebex.plm.configrevision.itf.RealizedForCPID;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**********************************************************************************************************************
 *
 * Job program started by name by ConfigurationRevisionRealizedUpdateImpl.checkForCfgRevUpdates.
 * For each root of the list, the open ConfigurationRevisions of the root that hold a change action
 * get the instances impacted by that change action updated.
 */
public class ConfigurationRevisionUpdateRealized
{
  /**
   * @param context - Context of use
   * @param args    - the list of RealizedForCPID under "mapOfDetails"
   */
  @SuppressWarnings("unchecked")
  public void cfgRevUpdateRealized(Context context, Map<String, Object> args) throws Exception
  {
    ConfigTrace.TraceIn( "ConfigRevisionModeler", "cfgRevUpdateRealized");
    try
    {
      List<RealizedForCPID> mapOfDetails = (List<RealizedForCPID>) args.get("mapOfDetails");
      ConfigurationRevisionTools tools = new ConfigurationRevisionTools();

      for (RealizedForCPID realized : mapOfDetails)
      {
        String rootPID = realized.getRootPID();
        HashSet<String> roots = new HashSet<String>();
        roots.add(rootPID);
        // null when the root has no ConfigurationRevision
        HashMap<String, StringList> openCfgRevs = tools.findOpenedConfigurationRevision(context, roots);
        if (openCfgRevs == null || openCfgRevs.get(rootPID) == null)
        {
          ConfigTrace.Trace( "ConfigRevisionModeler", "no open ConfigurationRevision for the root " + rootPID);
          continue;
        }

        for (Map.Entry<String, RealizedForCPID.ImpactedElements> change : realized.getChangePIDToImpactedElements().entrySet())
        {
          StringList cfgRevsOfChange = tools.getOpenCfgRevsForChangeAction(context, change.getKey());
          for (String cfgRevPID : openCfgRevs.get(rootPID))
          {
            if (cfgRevsOfChange.contains(cfgRevPID))
            {
              ConfigTrace.Trace( "ConfigRevisionModeler", "updating ConfigurationRevision " + cfgRevPID + " for the ChangeAction " + change.getKey());
              new ConfigurationRevisionImpl(context, cfgRevPID).updateImpactedInstances(context, change.getKey(), change.getValue());
            }
          }
        }
      }
    }
    finally
    {
      ConfigTrace.TraceOut( "ConfigRevisionModeler");
    }
  }
}
