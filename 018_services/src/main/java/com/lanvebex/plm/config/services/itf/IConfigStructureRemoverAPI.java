package com.lanvebex.plm.config.services.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;

/**
 * API to remove configuration application.
 */
public interface IConfigStructureRemoverAPI {
  
  /**
   * Remove configuration structure
   * @param traceLevel : trace level
   * @param ctx        : current context
   * @param iBOsArr    : array of business object
   * @param iRelsArr   : array of Relationships
   * @param checkOnly  : do the check before delete no delete done
   * @return           : cleaning information
   */
  public String[] cleanConfigurationDataInfo(String traceLevel, Context ctx,   BusinessObject[] iBOsArr, Relationship[] iRelsArr, boolean checkOnly) throws CfgException;
}
