/*
 * Reads, through batched select queries, the models of a reference, the variants of each model,
 * and the values and compiled effectivities of each variant, then builds a map per model from
 * value to variant. When a work under compiled form is given, each model's values are sent
 * together as one-element paths to the engine's intersection service, and those it marks Unvalid
 * are dropped. selectList is the single query helper: it pairs each object's physical id with the
 * list for one select.
 */
package com.calnera.apps.factory;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgPathElement;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Gives the variant values that can be chosen under the models of a reference: for each model, the
 * values of its variants (Configuration Features, then Variant Values), each mapped to its variant.
 */
public class ConfigVariantManager
{
  /**
   * SELECT_VALUES and SELECT_VALUE_EFFECTIVITIES walk the same relationship from a variant, and
   * the loop below reads their two lists together by index.
   */
  private static final String SELECT_VARIANTS = "from[Configuration Features].to.physicalid";
  private static final String SELECT_VALUES = "from[Variant Values].to.physicalid";
  private static final String SELECT_VALUE_EFFECTIVITIES = "from[Variant Values].attribute[Effectivity Compiled Form]";
  private static final String SELECT_MODELS_OF_REFERENCE = "from[Configuration Context].to.physicalid";

  /**
   * Returns model PID -> (variant value PID -> variant PID). The models are the given ones, or the
   * models attached to the reference when none is given. With a work under, only the values whose
   * Variant Values effectivity it allows (the engine's intersection with it) are kept. The change
   * or authoring context and the instances' compiled forms are traced only.
   */
  public Map<String, Map<String, String>> getAvailableVariantValues(Context context, String workUnderCompiledForm, String changeORAuthContextPID, String referencePID, Map mapOfInstancePIDWithBin, Set<String> models) throws Exception
  {
    ConfigTrace.TraceIn("ConfigVariantManager", "getAvailableVariantValues");
    try
    {
      ConfigTrace.Trace("ConfigVariantManager", "reference " + referencePID + ", work under " + workUnderCompiledForm + ", change/authoring context " + changeORAuthContextPID + ", instances " + (mapOfInstancePIDWithBin == null ? null : mapOfInstancePIDWithBin.keySet()));
      // A LinkedHashSet keeps the caller's order and drops duplicate models; the result map
      // follows that same order.
      Set<String> modelPIDs = new LinkedHashSet<String>();
      if (models != null)
        modelPIDs.addAll(models);
      // The models attached to the reference are read only when the caller gave none, whether
      // models was null or empty.
      if (modelPIDs.isEmpty())
        modelPIDs.addAll(selectList(context, new StringList(referencePID), SELECT_MODELS_OF_REFERENCE).get(referencePID));

      Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
      // One query fetches the variants of every model at once, keyed by model physical id.
      Map<String, StringList> variantsOfModels = selectList(context, new StringList(modelPIDs), SELECT_VARIANTS);
      for (String modelPID : modelPIDs)
      {
        Map<String, String> valueToVariant = new LinkedHashMap<String, String>();
        StringList variants = variantsOfModels.get(modelPID);
        // A model with no variants still gets an entry in the result, holding an empty map.
        if (variants != null && !variants.isEmpty())
        {
          // The values and their compiled effectivities come from two queries on the same
          // variants, so each variant's two lists are indexed together below.
          Map<String, StringList> valuesOfVariants = selectList(context, variants, SELECT_VALUES);
          Map<String, StringList> effectivitiesOfVariants = selectList(context, variants, SELECT_VALUE_EFFECTIVITIES);
          // One report per model collects one path for each value, with the work under as the
          // filter every path is intersected with.
          CfgOccurenceAndFilterIntersectionReport report = new CfgOccurenceAndFilterIntersectionReport();
          report.set_FilterCompiledForm(workUnderCompiledForm);
          for (String variantPID : variants)
          {
            StringList values = valuesOfVariants.get(variantPID);
            if (values != null)
              for (int i = 0; i < values.size(); i++)
              {
                // A value reached from two variants stays mapped to the variant processed last and
                // gets two paths. For example, if value V sits under variant A and then B, V maps
                // to B.
                valueToVariant.put(values.get(i), variantPID);
                // Each path holds a single element: the value's physical id paired with the
                // compiled effectivity at the same index i in its variant's effectivity list.
                report.addPath(List.of(new CfgPathElement(values.get(i), effectivitiesOfVariants.get(variantPID).get(i))));
              }
          }
          // The intersection is skipped when the work under is null or empty, or when the model
          // has no value, so in those cases every value is kept.
          if (workUnderCompiledForm != null && !workUnderCompiledForm.isEmpty() && !valueToVariant.isEmpty())
            keepValuesAllowed(context, report, valueToVariant);
        }
        // The map is stored after filtering, so it holds only the values that remain allowed.
        result.put(modelPID, valueToVariant);
      }
      return result;
    }
    finally
    {
      // Closes the trace opened at entry on every exit, including exits by a thrown exception.
      ConfigTrace.TraceOut("ConfigVariantManager");
    }
  }

  /** Removes the values whose effectivity the work under (the filter of the report) does not allow. */
  private static void keepValuesAllowed(Context context, CfgOccurenceAndFilterIntersectionReport report, Map<String, String> valueToVariant) throws Exception
  {
    // The engine intersects each path of the report with the report's filter compiled form and
    // writes its statuses back into the same report.
    new ConfigurationNavFactory().getConfigEffectivitiesIntersectionsServices().computeIntersectionsWithFilter(context, report, true, false);
    // Any result other than Succeeded aborts the whole call, so no partly filtered map is
    // returned.
    if (report.get_CalculsResult() != CfgEffectivityIntersectionCalculusResult.Succeeded)
      throw new Exception("The work under compiled form cannot be intersected with the effectivities of the variant values");
    // Each key marked Unvalid is removed from the value map; a key with any other validity leaves
    // its value in place.
    for (Map<String, CfgEffectivityValidity> status : report.get_statusInstanceByInstanceForOccList())
      for (Map.Entry<String, CfgEffectivityValidity> value : status.entrySet())
        if (value.getValue() == CfgEffectivityValidity.Unvalid)
          valueToVariant.remove(value.getKey());
  }

  /**
   * Loads physicalid and the one select for every given id in a single call, then maps each
   * returned object's physical id to that select's list. Ids the query does not return get no
   * entry, so a lookup on them gives null.
   */
  private static Map<String, StringList> selectList(Context context, StringList pids, String select) throws Exception
  {
    StringList selects = new StringList();
    selects.add("physicalid");
    selects.add(select);
    Map<String, StringList> result = new LinkedHashMap<String, StringList>();
    BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, pids, selects);
    for (int i = 0; i < list.size(); i++)
    {
      BusinessObjectWithSelect bows = list.getElement(i);
      result.put(bows.getSelectData("physicalid"), bows.getSelectDataList(select));
    }
    return result;
  }
}
