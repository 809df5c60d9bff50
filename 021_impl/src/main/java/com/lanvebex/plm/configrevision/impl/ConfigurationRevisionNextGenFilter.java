package com.lanvebex.plm.configrevision.impl;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * The NextGen filter of a ConfigurationRevision: the filter object that the ConfigurationRevision
 * holds through the ConfigurationBaselineToNextGen relationship, one at most.
 */
public class ConfigurationRevisionNextGenFilter
{
    public ConfigurationRevisionNextGenFilter()
    {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "ConfigurationRevisionNextGenFilter");

        ConfigTrace.TraceOut( "ConfigRevisionModeler");
    }

    /*
    * Connects the ConfigurationRevision to the filter, in place of the filter it held; returns true.
    * @param context is the Matrix context
    * @param configRevPID is the PID of a ConfigurationRevision object
    * @param rootRefPID is the PID of a root reference
    * @param stringFilter is the filter
    */
    public boolean attachFilter(Context context, String configRevPID, String rootRefPID, String stringFilter)
    throws Exception
    {

      ConfigTrace.TraceIn( "ConfigRevisionModeler", "attachFilter");
      ConfigTrace.Trace( "ConfigRevisionModeler", "ConfigurationRevision PID : "+configRevPID);
      ConfigTrace.Trace( "ConfigRevisionModeler", "Root reference PID        : "+rootRefPID);
      ConfigTrace.Trace( "ConfigRevisionModeler", "Filter PID                : "+stringFilter);

      String currentFilterRel = getFilterInfo(context, configRevPID);
      MqlUtil.mqlCommand(context, "add connection $1 from $2 to $3", ConfigurationRevisionStrings.relCfgRevToNextGenType, configRevPID, stringFilter);
      if (currentFilterRel != null)
        MqlUtil.mqlCommand(context, "delete connection $1", currentFilterRel);

      boolean bSuccess = true;
      ConfigTrace.TraceOut( "ConfigRevisionModeler");
      return bSuccess;
    }

    /**
     * Returns the PID of the connection to the filter, or null when there is no filter.
     */
    private String getFilterInfo(Context context, String configRevPID)
    throws Exception
    {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "getFilterInfo");

        String info = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump $3", configRevPID,
            "from[" + ConfigurationRevisionStrings.relCfgRevToNextGenType + "].physicalid", "|");
        if (info.isEmpty())
            info = null;
        ConfigTrace.TraceOut( "ConfigRevisionModeler");
        return info;

    }
    /**
     * Returns the PID of the filter, or null when there is no filter.
     */
    public String getFilter(Context context, String configRevPID)
    throws Exception
    {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "getFilter");
        ConfigTrace.Trace( "ConfigRevisionModeler", "ConfigurationRevision PID : "+configRevPID);

        String bSuccess = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump $3", configRevPID,
            "from[" + ConfigurationRevisionStrings.relCfgRevToNextGenType + "].to.physicalid", "|");
        if (bSuccess.isEmpty())
            bSuccess = null;
        ConfigTrace.TraceOut( "ConfigRevisionModeler");
        return bSuccess;
    }
    /**
     * Removes the connection to the filter; returns false when there was no filter.
     */
    public boolean detachFilter(Context context, String configRevPID)
    throws Exception
    {
      ConfigTrace.TraceIn( "ConfigRevisionModeler", "detachFilter");
      ConfigTrace.Trace( "ConfigRevisionModeler", "ConfigurationRevision PID : "+configRevPID);

      String filterRel = getFilterInfo(context, configRevPID);
      boolean bSuccess = filterRel != null;
      if (bSuccess)
        MqlUtil.mqlCommand(context, "delete connection $1", filterRel);
      ConfigTrace.TraceOut( "ConfigRevisionModeler");
      return bSuccess;
    }
}
