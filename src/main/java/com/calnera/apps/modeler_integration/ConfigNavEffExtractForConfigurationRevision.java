package com.calnera.apps.modeler_integration;

/**
 * The effectivity of an instance as a configuration revision stores it: compiled form, evolution
 * and variant expressions, and whether the two domains can be stored apart.
 */
public class ConfigNavEffExtractForConfigurationRevision
{
  public String compiledForm = "";
  public String evolutionExpression = "";
  public String variantExpression = "";
  public boolean isDecouplable = false;
}
