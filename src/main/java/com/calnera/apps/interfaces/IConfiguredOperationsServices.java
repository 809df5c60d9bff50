/*
 * Declares the add, delete, evolve and extend operations on filterables, each taking the database
 * context. Evolve comes in a single-instance form and in two list forms that return different
 * result types. Extend and the list form of evolve that puts params first return a global result
 * of per-instance outcomes.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.MapOfCouples;

import java.util.Hashtable;

import matrix.db.Context;

/**
 * Configured operations (add, delete, evolve, extend) on the instances of the product structure.
 */
public interface IConfiguredOperationsServices
{
  /** The kinds of extension of the effectivities. */
  public enum CfgExtendType { Cfg_Extend }

  /** Who asks for the operation: the value of the parameter named key. */
  public enum CFG_OPERATION_CALLER
  {
    /**
     * WS_SPLIT is the only caller value this enum defines.
     */
    WS_SPLIT;

    public static final String key = "PARAM_CFG_OPERATION_CALLER";
  }

  public void Add(Context context, IConfigNavFilterable filterable) throws ConfigInvalidOperationException, Exception;

  /**
   * Delete and the single-instance EvolveInstance are the two members that declare
   * ConfigObjectNeedsPhysicalOperation, so callers must handle it for these two.
   */
  public void Delete(Context context, IConfigNavFilterable filterable) throws ConfigObjectNeedsPhysicalOperation, ConfigInvalidOperationException, Exception;

  public IConfigNavFilterable EvolveInstance(Context context, IConfigNavFilterable filterable, Hashtable<String, Object> params) throws ConfigObjectNeedsPhysicalOperation, ConfigInvalidOperationException, Exception;

  /**
   * The two list overloads differ only in the order of the list and params. That order decides
   * whether a MapOfCouples or a ConfiguredOperationGlobalResult comes back.
   */
  public MapOfCouples EvolveInstance(Context context, IConfigNavListOfFilterables filterablesList, Hashtable<String, Object> params) throws Exception;

  public ICfgOperationImplementer.ConfiguredOperationGlobalResult EvolveInstance(Context context, Hashtable<String, Object> params, IConfigNavListOfFilterables filterablesList) throws Exception;

  /**
   * The extend type picks the kind of extension; Cfg_Extend is the only value CfgExtendType
   * defines.
   */
  public ICfgOperationImplementer.ConfiguredOperationGlobalResult Extend(Context context, IConfigNavListOfFilterables filterablesList, CfgExtendType extendType) throws Exception;
}
