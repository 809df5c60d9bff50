/*
 * Plain data holder for one instance and the reference it points to, with only public String
 * fields that all start as null until a caller fills them in.
 */
package com.lanvebex.plm.config.filterable.impl;

/**
 * This class is primary used to get a list of reference
 */
public class ConfigNavListOfInstanceData
{
  // The Instance ID
  public String  instancePID              = null;
  public String  instanceID               = null;
  public String  instanceType             = null;
  /**
   * Held as a String, not a boolean, so callers must compare its text, and null means it was never
   * set.
   */
  public String  instanceHasConfigEffectivity = null;
  public String  instanceExternalID       = null;
  public String  instanceHasConfigStaticMapping = null;
  public String  instanceCompiledForm     = null;

  // The Reference ID
  public String  referencePID             = null;
  public String  referenceID              = null;
  public String  referenceType            = null;
  public String  referenceRevision        = null;
  public String  referenceName            = null;
  public String  referenceExternalID      = null;
  public String  referenceEffectivityKind = null;
  /**
   * A String like the instance flag above, so the same text comparison and null rule apply.
   */
  public String  referenceHasConfigContext= null;
  public String  referenceV_Usage         = null;
  public String  referenceXCAD            = null;
  public String  referenceChangeHistory   = null;
  public String  referenceAuthControl     = null;
  public String  referenceUnifiedCfgRefItf = null;
  public String  referencePathHasConfigContext = null;
}
