package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * No method here reads the Context or writes data. Each one traces its arguments and returns a
 * fixed value.
 */
public class ConfigurationRevisionNextGenFilter
{
    public ConfigurationRevisionNextGenFilter()
    {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "ConfigurationRevisionNextGenFilter");

        ConfigTrace.TraceOut( "ConfigRevisionModeler");
    }

    /*
    * Always returns false: attaching a filter is not performed.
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

      boolean bSuccess = false;
      ConfigTrace.TraceOut( "ConfigRevisionModeler");
      return bSuccess;
    }

    private String getFilterInfo(Context context, String configRevPID)
    throws Exception
    {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "getFilterInfo");

        String info = null;
        ConfigTrace.TraceOut( "ConfigRevisionModeler");
        return info;

    }
    /**
     * Always returns null, so callers must handle a missing filter.
     */
    public String getFilter(Context context, String configRevPID)
    throws Exception
    {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "getFilter");
        ConfigTrace.Trace( "ConfigRevisionModeler", "ConfigurationRevision PID : "+configRevPID);

        String bSuccess = null;
        ConfigTrace.TraceOut( "ConfigRevisionModeler");
        return bSuccess;
    }
    /**
     * Always returns false. Callers cannot use the result to confirm that a filter was detached.
     */
    public boolean detachFilter(Context context, String configRevPID)
    throws Exception
    {
      ConfigTrace.TraceIn( "ConfigRevisionModeler", "detachFilter");
      ConfigTrace.Trace( "ConfigRevisionModeler", "ConfigurationRevision PID : "+configRevPID);

      boolean bSuccess = false;
      ConfigTrace.TraceOut( "ConfigRevisionModeler");
      return bSuccess;
    }
}
