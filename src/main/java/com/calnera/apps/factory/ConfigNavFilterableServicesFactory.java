package com.calnera.apps.factory;

import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.calnera.apps.interfaces.IConfigNavFilterableServices;

/**
 * Gives the services on the expressions of filterables.
 */
public class ConfigNavFilterableServicesFactory
{
  public static IConfigNavFilterableServices getFilterableServices()
  {
    return new ConfigNavFilterableServices();
  }
}
