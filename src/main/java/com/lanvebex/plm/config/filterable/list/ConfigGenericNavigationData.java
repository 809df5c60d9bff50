package com.lanvebex.plm.config.filterable.list;

/**
 * An object an effectivity points to (criterion, model ...), and the relationship it is reached by.
 */
public class ConfigGenericNavigationData
{
  public String pointedObjectPhysicalID = null;
  public String pointedObjectType = null;
  /** The kind of the object: "Configuration Option", "Model", "Milestone" ... */
  public String pointedObjectBasicType = null;
  public String relPhysicalID = null;
  public String relType = null;
}
