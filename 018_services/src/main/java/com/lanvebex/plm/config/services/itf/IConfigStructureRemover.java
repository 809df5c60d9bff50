package com.lanvebex.plm.config.services.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;

/**
 * API to remove configuration application.
 */
public interface IConfigStructureRemover {

  /**
   * Main entry point to remove configuration structure.
   */
  public String[] cleanConfigurationDataInfo2(Context ctx, BusinessObject[] iBOsArr, Relationship[] iRelsArr) throws CfgException;
  
  /**
   * Takes the same inputs and returns the same kind of result as cleanConfigurationDataInfo2.
   */
  public String[] checkCleanConfigurationDataInfo(Context ctx, BusinessObject[] iBOsArr, Relationship[] iRelsArr) throws CfgException;
}
