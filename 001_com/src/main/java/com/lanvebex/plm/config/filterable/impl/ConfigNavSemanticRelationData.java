package com.lanvebex.plm.config.filterable.impl;

/**
 * This class modelizes navigated data from a semantic relation.
 *
 */
public class ConfigNavSemanticRelationData
{
  public String  targetPhysicalID         = null;
  public String  targetLogicalID          = null;
  public String  targetType               = null;

  /**
   * Only Config Options criteria read these; targetSecondPhysicalID becomes their criterion ID.
   */
  public String  targetSecondPhysicalID   = null;
  public String  targetSecondLogicalID    = null;
  public String  targetSecondType         = null;
}
