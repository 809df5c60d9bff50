package com.calnera.apps.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import java.util.List;

import matrix.db.Context;

/**
 * Creates the lists of filterables with unified effectivities.
 */
public class ConfigUnifiedEffectivitiesFactory
{
  public static ConfigUnifiedEffectivitiesFactory getConfigUnifiedEffectivitiesFactory(Context context)
  {
    return new ConfigUnifiedEffectivitiesFactory();
  }

  public IConfigNavUEListOfFilterables createListOfFilterables(Context context, List<INavBusConnection> connections) throws Exception
  {
    // The implementation is loaded by name, as the other factories of the product do.
    return (IConfigNavUEListOfFilterables) Class
        .forName("com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesImpl")
        .getConstructor(Context.class, List.class).newInstance(context, connections);
  }
}
