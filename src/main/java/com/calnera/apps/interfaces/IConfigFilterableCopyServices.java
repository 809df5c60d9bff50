package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Copy of the effectivities of source instances onto target instances.
 */
public interface IConfigFilterableCopyServices
{
  /** What is copied. */
  public enum TypeOfCopy { FULLCOPY }

  public Map<String, String> copyEffectivities(Context context, TypeOfCopy typeOfCopy, List<INavBusConnection> sourceConnections, List<INavBusConnection> targetConnections) throws Exception;
}
