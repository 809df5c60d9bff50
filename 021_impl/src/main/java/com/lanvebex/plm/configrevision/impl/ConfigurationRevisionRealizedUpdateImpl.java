package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionRealizedUpdate;
import com.lanvebex.plm.configrevision.itf.RealizedForCPID;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**********************************************************************************************************************
 *
 * Class realizing service for the ConfigurationRevision
 * It is used to trigger the check of realized Configuration Revisions for updates
 */

public class ConfigurationRevisionRealizedUpdateImpl implements IConfigurationRevisionRealizedUpdate
{

  public ConfigurationRevisionRealizedUpdateImpl()
  {
    ConfigTrace.TraceIn( "ConfigRevisionModeler", "ConfigurationRevisionRealizedUpdateImpl");

    ConfigTrace.TraceOut( "ConfigRevisionModeler");
  }

  /**
   * Check the impact of a changeaction on a realized configuration revision
   * @param iContext              - Context of use
   * @param mapOfDetails          - List of objects representing the CPID related to the realized ConfigurationRevision and the CPID realizing the ConfigurationRevision
   */
  public void checkForCfgRevUpdates(Context iContext, List<RealizedForCPID> mapOfDetails )
  {
    ConfigTrace.TraceIn( "ConfigRevisionModeler", "checkForCfgRevUpdates");

    // Only active when the environment variable is set
    if ( System.getenv( "CGE_ActivateRealizedUpdate") != null )
    {
      // Try-with-resources closes the user-agent switch when the block exits, whether the job
      // succeeds or fails.
      try ( ConfigContextUtil changeFollowUpContext = ConfigContextUtil.switchToUserAgent(iContext, "ConfigRevisionModeler") )
      {
        try
        {
          Map<String,Object> map = new HashMap<String, Object>();
          // The job reads the list under this key. The list is passed as given, including null.
          map.put("mapOfDetails" ,mapOfDetails );
          ConfigJob checkJob = new ConfigJob( "ConfigurationRevisionUpdateRealized", "cfgRevUpdateRealized", map);
          checkJob.setTitle( "ConfigurationRevisionUpdateRealizedJob");
          checkJob.setDescription( "checking if configuration revisions need update");
          // The job is started with iContext. The returned job name is used only for tracing.
          String jobName = checkJob.run(iContext);
          ConfigTrace.Trace("ConfigRevisionModeler", "job name : " + jobName);

          // The commit follows the job launch, so a commit failure lands in the same catch below.
          iContext.commitWithCheck();
        }
        catch (Exception iExcp)
        {
          ConfigTrace.Trace( "ConfigRevisionModeler", "an error occurred during checkForCfgRevUpdates");
          ConfigTrace.Trace( "ConfigRevisionModeler", "exception : " + iExcp);
        }
      }
    }
    else
    {
      ConfigTrace.Trace( "ConfigRevisionModeler", "checkForCfgRevUpdates is not activated");
    }
    ConfigTrace.TraceOut( "ConfigRevisionModeler");
  }
}
