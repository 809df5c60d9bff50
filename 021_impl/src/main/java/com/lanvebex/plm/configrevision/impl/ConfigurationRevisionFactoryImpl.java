package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionRealizedUpdate;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

public class ConfigurationRevisionFactoryImpl implements IConfigurationRevisionFactory
{
      public ConfigurationRevisionFactoryImpl()
      {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "ConfigurationRevisionFactoryImpl");

        ConfigTrace.TraceOut( "ConfigRevisionModeler");
      }
	
      /**
       * Retrieves the services related to ConfigurationRevision for the specified Context
       * @param iContext - Context of use
       * @return an instance of IConfigurationRevisionServices
       * @exception Exception if error
      */
	@Override
	public IConfigurationRevisionServices getConfigurationRevisionServices(Context iContext)
		throws Exception
	{
	    ConfigTrace.TraceIn( "ConfigRevisionModeler", "getConfigurationRevisionServices");

        // Each call builds a new services object, so no state is shared between calls or contexts.
        IConfigurationRevisionServices crServices = new ConfigurationRevisionServicesImpl();

        ConfigTrace.TraceOut( "ConfigRevisionModeler");
		return crServices;
	}

      /**
       * Retrieves the ConfigurationRevision with the specified ID or physicalid.
       * @param iContext           - Context of use
       * @param iConfigRevisionID  - ID of ConfigurationRevision (ID or physicalid)
       * @return an instance of IConfigurationRevision
       * @exception Exception if error
       * <br> - if iConfigRevisionID is null
       * <br> - if the ConfigurationRevision cannot be retrieved
       */
      @Override
      public IConfigurationRevision getConfigurationRevision(Context iContext, String iConfigRevisionID)
        throws Exception
      {
        ConfigTrace.TraceIn( "ConfigRevisionModeler", "getConfigurationRevision");

        // Rejected up front because the contains() call below would otherwise throw a
        // NullPointerException.
        if (iConfigRevisionID == null)
        {
          ConfigTrace.Trace( "ConfigRevisionModeler", "Error, the input argument is null");
          // TraceOut runs before every exit, including throws, so each TraceIn stays paired.
          ConfigTrace.TraceOut( "ConfigRevisionModeler");
          throw new Exception("Error, the input argument is null"); 
        }


        IConfigurationRevision configurationRevision = null;
        // A dot in the value is taken as an object ID and anything else as a physicalid. This only
        // changes the trace label, because both kinds go to the same constructor.
        if ( iConfigRevisionID.contains(".") )
        {
          ConfigTrace.Trace( "ConfigRevisionModeler", "configurationRevision ID : "+iConfigRevisionID);
        }
        else
        {
          ConfigTrace.Trace( "ConfigRevisionModeler", "configurationRevisionPID : "+iConfigRevisionID);
        }

        Object cachedObject = null;
        try
        {
          configurationRevision = new ConfigurationRevisionImpl(iContext, iConfigRevisionID);
        }
        catch (Exception iExcp)
        {
          ConfigTrace.Trace( "ConfigRevisionModeler", "Error while retrieving the ConfigurationRevision with PID : "+iConfigRevisionID);
          ConfigTrace.TraceOut( "ConfigRevisionModeler");
          throw iExcp;
        }

        ConfigTrace.TraceOut( "ConfigRevisionModeler");
        return configurationRevision;
      }

      /**
       * Retrieves the IConfigurationRevisionRealizedUpdate for the specified Context
       * @param iContext - Context of use
       * @return an instance of IConfigurationRevisionRealizedUpdate
       * @exception Exception if error
      */
  @Override
  public IConfigurationRevisionRealizedUpdate getConfigurationRevisionRealizedUpdate(Context iContext) throws Exception
  {
    ConfigTrace.TraceIn( "ConfigRevisionModeler", "getConfigurationRevisionRealizedUpdate");

    // Each call returns a new instance.
    IConfigurationRevisionRealizedUpdate crRealizedUpdate = new ConfigurationRevisionRealizedUpdateImpl();

    ConfigTrace.TraceOut( "ConfigRevisionModeler");
    return crRealizedUpdate;
  }
}
