/*
 * Each call returns a new service object: the filterable copy service through a static getter, and
 * the effectivity analysis service only through an instance of this factory, since its getter is
 * not static.
 */
package com.calnera.apps.factory;

import com.calnera.apps.effectivity.ConfigEffectivityAnalysisServicesImpl;
import com.calnera.apps.effectivity.ConfigFilterableCopyServicesImpl;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices;

/**
 * Gives the copy and the effectivity analysis services of the expression modeler.
 */
public class ConfigExpressionModelerServicesFactory
{
  public static IConfigFilterableCopyServices getCopyServices()
  {
    return new ConfigFilterableCopyServicesImpl();
  }

  public IConfigEffectivityAnalysisServices getIConfigEffectivityAnalysisServices()
  {
    return new ConfigEffectivityAnalysisServicesImpl();
  }
}
