/*
 * Declares a listener over configuration expression objects, together with the schema selectables
 * it relies on. getSchemaInfo tells whether the listener works on business objects or on
 * relationships, and prepare takes only the session context. collectData receives one object id
 * and an IConfigCoexSaveObject handler, whose interface offers methods to gather data and a save
 * method. The constants are query strings built by concatenation, so each SELECT_ value depends on
 * the interface name constants above it.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;

import matrix.db.Context;

public interface IConfigTransactionListener {
  public static enum SchemaInfo {
    businessobject, relationship;
  }

  public static final String MASTER_EXPRESSION = "MasterExpression";
  public static final String ERROR_EXCEPTION_LISTENER =
      "CoexApplicabilityTransactionListener failed : ";
  public static final String INTERFACE_CoexApplicabilityExpression =
      "CoexApplicabilityExpression";
  public static final String INTERFACE_CoexEffectivityExpression = "CoexEffectivityExpression";
  public static final String INTERFACE_CoexLegacyExpression = "CoexLegacyExpression";
  public static final String INTERFACE_CoexFilterExpression = "CoexFilterExpression";
  /**
   * Evaluates to interface[CoexApplicabilityExpression]; the interface name constant and its
   * SELECT_ form stay in step because one is built from the other.
   */
  public static final String SELECT_INTERFACE_CoexApplicabilityExpression =
      "interface[" + INTERFACE_CoexApplicabilityExpression + "]";
  public static final String SELECT_INTERFACE_CoexEffectivityExpression =
      "interface[" + INTERFACE_CoexEffectivityExpression + "]";
  public static final String SELECT_INTERFACE_CoexLegacyExpression =
      "interface[" + INTERFACE_CoexLegacyExpression + "]";
  public static final String SELECT_INTERFACE_CoexFilterExpression =
      "interface[" + INTERFACE_CoexFilterExpression + "]";
  /**
   * Attribute names are qualified by their interface, for example
   * attribute[CoexEffectivityExpression.EvolutionExpression] for the evolution attribute below.
   */
  public static final String SELECT_ATTRIBUTE_CoexApplicabilityExpr = "attribute["
      + INTERFACE_CoexApplicabilityExpression + ".CoexApplicabilityExpr" + "]";
  public static final String SELECT_ATTRIBUTE_EvolutionExpression =
      "attribute[" + INTERFACE_CoexEffectivityExpression + ".EvolutionExpression" + "]";
  public static final String SELECT_ATTRIBUTE_VariantExpression =
      "attribute[" + INTERFACE_CoexEffectivityExpression + ".VariantExpression" + "]";
  public static final String SELECT_ATTRIBUTE_LegacyExpression =
      "attribute[" + INTERFACE_CoexLegacyExpression + ".LegacyExpression" + "]";
  public static final String SELECT_ATTRIBUTE_FilterExpression =
      "attribute[" + INTERFACE_CoexFilterExpression + ".FilterExpression" + "]";
  /**
   * Navigates from the object through its incoming VPLMrel/PLMConnection/V_Owner relationship to
   * the physicalid of the object at the from end.
   */
  public static final String SELECT_PHYSICAL_ID_FROM_PARENT =
      "to[VPLMrel/PLMConnection/V_Owner].from.physicalid";
  public static final String TYPE_CHANGE_ACTION = "Change Action";
  public static final String TYPE_VPMCfgConfiguration = "VPMCfgConfiguration";
  public static final String IS_KIND_OF_TYPE_VPMCfgConfiguration =
      "type.kindof[VPMCfgConfiguration]";
  public static final String IS_KIND_OF_REL_PLMCoreInstance = "type.kindof[PLMCoreInstance]";
  public static final String PHYSICAL_ID = "physicalid";
  public static final String UNSET = "<UNSET>";

  public abstract SchemaInfo getSchemaInfo();

  public abstract void prepare(Context context) throws Exception;

  public abstract void collectData(Context context, String objectId,
      IConfigCoexSaveObject coexObjectHandler) throws Exception;
}
