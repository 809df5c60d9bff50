/*
 * Declares how single filterables and lists of filterables are created, from navigation
 * connections or from instance physical ids, including the list and internal variants used by
 * synchronisation and configuration revision.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.List;

import matrix.db.Context;

/**
 * Creates the filterables and the lists of filterables.
 */
public interface IConfigFilterablesFactory
{
  public IConfigNavFilterable createFilterable(Context ctx, INavBusConnection navConnection) throws Exception;

  public IConfigNavFilterable createFilterable(Context ctx, String instancePID) throws Exception;

  /**
   * Has the same parameters and return type as createInternalFilterableForSynchro below; the
   * interface alone does not tell them apart.
   */
  public IConfigNavInternalFilterableForSynchros createInternalFilterable(Context ctx, String instancePID) throws Exception;

  public IConfigNavListOfFilterables createListOfFilterables(Context ctx, List<INavBusConnection> busConnections) throws Exception;

  public IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context ctx, List<String> instancePIDs) throws Exception;

  public IConfigNavInternalFilterableForSynchros createInternalFilterableForSynchro(Context ctx, String instancePID) throws Exception;

  public IConfigNavIntListOfFilterablesForSynchro createIntListOfFilterablesForSynchro(Context ctx, List<String> instancePIDs) throws Exception;

  /**
   * Although its name says filterable, the result is a list:
   * IConfigNavInternalFilterableForConfigurationRevision extends IConfigNavListOfFilterables.
   */
  public IConfigNavInternalFilterableForConfigurationRevision createInternalListOfFilterablesForCfgRev(Context ctx, List<String> instancePIDs) throws Exception;

  /**
   * ICVIndexListOfFilterables adds no member of its own, so callers can use the result as a plain
   * list of filterables.
   */
  public ICVIndexListOfFilterables createCVListOfFilterables(Context ctx, List<INavBusConnection> busConnections) throws Exception;
}
