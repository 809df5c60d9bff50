package com.calnera.apps.modeler_services;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Tells which types of the schema are configurable references and filterable instances.
 * IRPC data: the instances are kinds of VPMInstance under kinds of VPMReference.
 * ER data: the instances are the other relationships the Effectivity Framework interface applies
 * to, under the types these relationships start from.
 */
public class TypeServices
{
  private static final String IRPC_INSTANCE_TYPE = "VPMInstance";
  private static final String IRPC_REFERENCE_TYPE = "VPMReference";

  /** Reads one select of an admin object of the schema; an unknown name gives an empty value. */
  private static String printAdmin(Context context, String adminKind, String name, String select)
  {
    try {
      return MqlUtil.mqlCommand(context, "print " + adminKind + " $1 select $2 dump $3", new String[] { name, select, "," });
    } catch (Exception e) {
      return "";
    }
  }

  private static List<String> split(String values)
  {
    List<String> result = new ArrayList<String>();
    if (values != null && !values.isEmpty()) {
      for (String value : values.split(",")) {
        if (!value.isEmpty())
          result.add(value);
      }
    }
    return result;
  }

  private static boolean isKindOf(Context context, String adminKind, String type, String parentType)
  {
    if (type == null || type.isEmpty())
      return false;
    if (type.equals(parentType))
      return true;
    return "TRUE".equalsIgnoreCase(printAdmin(context, adminKind, type, "kindof[" + parentType + "]"));
  }

  /** The relationship types of the IRPC instances: VPMInstance and the types derived from it. */
  private static List<String> getListOfIRPCFilterableRelationships(Context context)
  {
    List<String> result = new ArrayList<String>();
    result.add(IRPC_INSTANCE_TYPE);
    for (String derived : split(printAdmin(context, "relationship", IRPC_INSTANCE_TYPE, "derivative")))
      if (!result.contains(derived))
        result.add(derived);
    return result;
  }

  /** The relationships of the list whose from side accepts the reference type. */
  private static List<String> getRelationshipsFromReference(Context context, List<String> relationships, String referenceType)
  {
    List<String> result = new ArrayList<String>();
    for (String relationship : relationships) {
      for (String fromType : split(printAdmin(context, "relationship", relationship, "fromtype"))) {
        if ("all".equalsIgnoreCase(fromType) || isKindOf(context, "type", referenceType, fromType)) {
          result.add(relationship);
          break;
        }
      }
    }
    return result;
  }

  /** The ER filterable relationship types, comma separated (empty when none exists in the database). */
  public static String getListOfERFilterableRelationships(Context context)
  {
    List<String> result = new ArrayList<String>();
    for (String relationship : split(printAdmin(context, "interface", ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK, "relationship"))) {
      if (!isInstanceTypeIRPCFilterable(context, relationship))
        result.add(relationship);
    }
    return String.join(",", result);
  }

  public static boolean isInstanceTypeERFilterable(Context context, String instanceType)
  {
    if (isInstanceTypeIRPCFilterable(context, instanceType))
      return false;
    for (String relationship : split(getListOfERFilterableRelationships(context))) {
      if (isKindOf(context, "relationship", instanceType, relationship))
        return true;
    }
    return false;
  }

  public static boolean isInstanceTypeIRPCFilterable(Context context, String instanceType)
  {
    return isKindOf(context, "relationship", instanceType, IRPC_INSTANCE_TYPE);
  }

  public static boolean isReferenceTypeIRPCConfigurable(Context context, String referenceType)
  {
    return isKindOf(context, "type", referenceType, IRPC_REFERENCE_TYPE);
  }

  public static boolean isReferenceTypeERConfigurable(Context context, String referenceType)
  {
    return !getListOfERFilterableInstanceTypesFromConfigurableReference(context, referenceType).isEmpty();
  }

  public static List<String> getListOfERFilterableInstanceTypesFromConfigurableReference(Context context, String referenceType)
  {
    return getRelationshipsFromReference(context, split(getListOfERFilterableRelationships(context)), referenceType);
  }

  public static List<String> getListOfIRPCFilterableInstanceTypesFromConfigurableReference(Context context, String referenceType)
  {
    if (!isReferenceTypeIRPCConfigurable(context, referenceType))
      return new ArrayList<String>();
    return getRelationshipsFromReference(context, getListOfIRPCFilterableRelationships(context), referenceType);
  }

  public static List<String> getListOfAllFilterableTypes(Context context)
  {
    List<String> result = new ArrayList<String>(split(getListOfERFilterableRelationships(context)));
    result.addAll(getListOfIRPCFilterableRelationships(context));
    return result;
  }
}
