package com.calnera.apps.effectivity;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Context;

/**
 * An object or a connection that carries an effectivity (ER data), and the helpers on the
 * comma-delimited lists of its effectivity attributes.
 */
public class ConfiguredEntity
{
  /** The property of a type of the schema that lists the effectivity types enabled on it. */
  private static final String PROPERTY_EFFECTIVITY_TYPES = "EffectivityTypes";

  private static final String RELATIONSHIP_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_EffectivityUsage");

  protected String id;

  /** True when id names a business object, false when it names a connection. */
  protected boolean isBusinessObject;

  public ConfiguredEntity(Context context, String id, boolean isBusinessObject)
  {
    this.id = id;
    this.isBusinessObject = isBusinessObject;
  }

  protected String getAdminKind()
  {
    return isBusinessObject ? "bus" : "connection";
  }

  /**
   * The effectivity types enabled on a type of the schema ("type" or "relationship"), comma
   * separated, as its EffectivityTypes property holds them; empty when none.
   */
  public static String getConfiguredEffectivityTypes(Context context, String typeName, String adminKind) throws Exception
  {
    return MqlUtil.mqlCommand(context, "print " + ("type".equals(adminKind) ? "type" : "relationship") + " $1 select $2 dump $3",
        new String[] { typeName, "property[" + PROPERTY_EFFECTIVITY_TYPES + "].value", "," });
  }

  /** Writes the effectivity types of the entity. */
  public void setEffectivityTypes(Context context, String effectivityTypes) throws Exception
  {
    MqlUtil.mqlCommand(context, "modify " + getAdminKind() + " $1 $2 $3",
        new String[] { id, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_TYPES, effectivityTypes == null ? "" : effectivityTypes });
  }

  /**
   * Writes the effectivity expression of the entity in CFF form and returns it.
   */
  public String updateUsage(Context context, CFFEffectivityExpression expression) throws Exception
  {
    String actualExpression = expression.getActualExpr(context);
    MqlUtil.mqlCommand(context, "modify " + getAdminKind() + " $1 $2 $3",
        new String[] { id, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION, actualExpression });
    return actualExpression;
  }

  /** Deletes the Effectivity Usage connections from the entity to the criteria it uses. */
  public void removeAllUsages(Context context) throws Exception
  {
    String usages = MqlUtil.mqlCommand(context, "print " + getAdminKind() + " $1 select $2 dump $3",
        new String[] { id, (isBusinessObject ? "from[" : "frommid[") + RELATIONSHIP_EFFECTIVITY_USAGE + "].id", "|" });
    if (!usages.isEmpty()) {
      for (String usageID : usages.split("\\|"))
        MqlUtil.mqlCommand(context, "delete connection $1", new String[] { usageID });
    }
  }

  /** Removes the effectivity of the entity: its Effectivity Framework interface and the attributes that come with it. */
  public void removeEffectivity(Context context) throws Exception
  {
    MqlUtil.mqlCommand(context, "modify " + getAdminKind() + " $1 remove interface $2",
        new String[] { id, ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK });
  }

  /** The values of the list joined with commas. */
  public static String getDelimitedString(Context context, List<String> values) throws Exception
  {
    StringBuilder result = new StringBuilder();
    for (String value : values) {
      if (result.length() > 0)
        result.append(',');
      result.append(value);
    }
    return result.toString();
  }

  /** The comma separated values, empty ones dropped. */
  public static LinkedList<String> getListFromDelimitedString(Context context, String delimitedValues) throws Exception
  {
    LinkedList<String> result = new LinkedList<String>();
    StringTokenizer tokenizer = new StringTokenizer(delimitedValues, ",");
    while (tokenizer.hasMoreTokens())
      result.add(tokenizer.nextToken());
    return result;
  }
}
