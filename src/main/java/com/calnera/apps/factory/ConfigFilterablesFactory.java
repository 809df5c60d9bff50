/*
 * Resolves, once when the class is initialised, the schema names of the effectivity interface and
 * its attributes through PropertyUtil, and wraps each name in an interface[...] or attribute[...]
 * select. Two further selects reach the physical ids of objects linked to the instance.
 * getNecessarySelectsForRelationshipToConfigure gathers these eleven selects into one list.
 * getConfigFilterablesFactory and createVariantManager each return a new object; the context
 * argument is never read.
 */
package com.calnera.apps.factory;

import com.lanvebex.plm.config.filterable.impl.ConfigFilterablesFactoryImpl;
import com.calnera.apps.domain.util.PropertyUtil;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Gives the factory of the filterables, and names the effectivity attributes and selects of an
 * instance (ER data).
 */
public class ConfigFilterablesFactory extends ConfigFilterablesFactoryImpl
{
  /**
   * Each name is looked up from its symbolic key when the class loads. These constants must stay
   * above the SELECT_ constants that read them, because Java initialises statics in textual order
   * and forbids reading a simple name before it is declared.
   */
  public static final String INTERFACE_EFFECTIVITY_FRAMEWORK = PropertyUtil.getSchemaProperty("interface_EffectivityFramework");
  public static final String ATTRIBUTE_EFFECTIVITY_EXPRESSION = PropertyUtil.getSchemaProperty("attribute_EffectivityExpression");
  public static final String ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = PropertyUtil.getSchemaProperty("attribute_EffectivityExpressionBinary");
  public static final String ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = PropertyUtil.getSchemaProperty("attribute_EffectivityCompiledForm");
  public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = PropertyUtil.getSchemaProperty("attribute_EffectivityOrderedCriteria");
  public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = PropertyUtil.getSchemaProperty("attribute_EffectivityOrderedCriteriaDictionary");
  public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = PropertyUtil.getSchemaProperty("attribute_EffectivityOrderedImpactingCriteria");
  public static final String ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES = PropertyUtil.getSchemaProperty("attribute_EffectivityVariableIndexes");
  public static final String ATTRIBUTE_EFFECTIVITY_TYPES = PropertyUtil.getSchemaProperty("attribute_EffectivityTypes");

  /**
   * Each select is built by string concatenation. For example, a resolved interface name X gives
   * the select interface[X], and an attribute name Y gives attribute[Y].
   */
  public static final String SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK = "interface[" + INTERFACE_EFFECTIVITY_FRAMEWORK + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION = "attribute[" + ATTRIBUTE_EFFECTIVITY_EXPRESSION + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = "attribute[" + ATTRIBUTE_EFFECTIVITY_COMPILED_FORM + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES = "attribute[" + ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES + "]";
  public static final String SELECT_ATTRIBUTE_EFFECTIVITY_TYPES = "attribute[" + ATTRIBUTE_EFFECTIVITY_TYPES + "]";
  /** The models attached to the parent reference of the instance. */
  public static final String SELECT_IDS_OF_CONFIGURATION_CONTEXT = "from.from[" + PropertyUtil.getSchemaProperty("relationship_ConfigurationContext") + "].to.physicalid";
  /** The change actions the effectivity of the instance is named by. */
  public static final String SELECT_IDS_OF_NAMED_EFFECTIVITY = "frommid[" + PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage") + "].to.physicalid";

  /**
   * Returns a new factory on every call; the context is not used to build it.
   */
  public static ConfigFilterablesFactory getConfigFilterablesFactory(Context context)
  {
    return new ConfigFilterablesFactory();
  }

  /**
   * Returns a new manager each time. ConfigVariantManager holds only static constants, so any two
   * instances behave the same.
   */
  public ConfigVariantManager createVariantManager()
  {
    return new ConfigVariantManager();
  }

  /**
   * Builds a new list on each call, so a caller may add to it without changing what later callers
   * get. The order follows the adds: the interface select first, then the nine attribute selects,
   * and the two physical id selects last.
   */
  public static StringList getNecessarySelectsForRelationshipToConfigure()
  {
    StringList selects = new StringList();
    selects.add(SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES);
    selects.add(SELECT_ATTRIBUTE_EFFECTIVITY_TYPES);
    selects.add(SELECT_IDS_OF_CONFIGURATION_CONTEXT);
    selects.add(SELECT_IDS_OF_NAMED_EFFECTIVITY);
    return selects;
  }
}
