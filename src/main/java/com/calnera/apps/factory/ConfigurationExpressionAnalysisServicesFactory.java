/*
 * A single static getter returns a new analysis service for evolution expressions on each call.
 */
package com.calnera.apps.factory;

import com.calnera.apps.effectivity.ConfigurationExpressionAnalysisServicesImpl;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;

/**
 * Gives the analysis services of the evolution expressions.
 */
public class ConfigurationExpressionAnalysisServicesFactory
{
  public static IConfigurationExpressionAnalysisServices getConfigurationExpressionAnalysisServices()
  {
    return new ConfigurationExpressionAnalysisServicesImpl();
  }
}
