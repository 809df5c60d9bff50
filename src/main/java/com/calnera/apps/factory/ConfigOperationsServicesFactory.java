/*
 * Each static getter returns a new implementation object, one for the general configured
 * operations and one for the operations on the variant domain; no state is kept between calls.
 */
package com.calnera.apps.factory;

import com.calnera.apps.effectivity.ConfiguredOperationsServicesImpl;
import com.calnera.apps.effectivity.ConfiguredOperationsServicesOnVariantImpl;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;

/**
 * Gives the services of the configured operations.
 */
public class ConfigOperationsServicesFactory
{
  public static IConfiguredOperationsServices getConfiguredOperationsServices()
  {
    return new ConfiguredOperationsServicesImpl();
  }

  public static IConfiguredOperationsServicesOnVariant getVariant()
  {
    return new ConfiguredOperationsServicesOnVariantImpl();
  }
}
