package com.calnera.apps.factory;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
  private static final String SELECT_VARIANTS = "from[Configuration Features].to.physicalid";
  private static final String SELECT_VALUES = "from[Variant Values].to.physicalid";
  private static final String SELECT_MODELS_OF_REFERENCE = "from[Configuration Context].to.physicalid";

  /**
   * Returns model PID -> (variant value PID -> variant PID). The models are the given ones, or the
   * models attached to the reference when none is given. The work under, the change or authoring
   * context and the instances' compiled forms are traced only.
   */
  public Map<String, Map<String, String>> getAvailableVariantValues(Context context, String workUnderCompiledForm, String changeORAuthContextPID, String referencePID, Map mapOfInstancePIDWithBin, Set<String> models) throws Exception
  {
    ConfigTrace.TraceIn("ConfigVariantManager", "getAvailableVariantValues");
    try
    {
      ConfigTrace.Trace("ConfigVariantManager", "reference " + referencePID + ", work under " + workUnderCompiledForm + ", change/authoring context " + changeORAuthContextPID + ", instances " + (mapOfInstancePIDWithBin == null ? null : mapOfInstancePIDWithBin.keySet()));
      Set<String> modelPIDs = new LinkedHashSet<String>();
      if (models != null)
        modelPIDs.addAll(models);
      if (modelPIDs.isEmpty())
        modelPIDs.addAll(selectList(context, new StringList(referencePID), SELECT_MODELS_OF_REFERENCE).get(referencePID));

      Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
      Map<String, StringList> variantsOfModels = selectList(context, new StringList(modelPIDs), SELECT_VARIANTS);
      for (String modelPID : modelPIDs)
      {
        Map<String, String> valueToVariant = new LinkedHashMap<String, String>();
        StringList variants = variantsOfModels.get(modelPID);
        if (variants != null && !variants.isEmpty())
        {
          Map<String, StringList> valuesOfVariants = selectList(context, variants, SELECT_VALUES);
          for (String variantPID : variants)
          {
            StringList values = valuesOfVariants.get(variantPID);
            if (values != null)
              for (String valuePID : values)
                valueToVariant.put(valuePID, variantPID);
          }
        }
        result.put(modelPID, valueToVariant);
      }
      return result;
    }
    finally
    {
      ConfigTrace.TraceOut("ConfigVariantManager");
    }
  }

  private static Map<String, StringList> selectList(Context context, StringList pids, String select) throws Exception
  {
    StringList selects = new StringList();
    selects.add("physicalid");
    selects.add(select);
    Map<String, StringList> result = new LinkedHashMap<String, StringList>();
    BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, pids, selects);
    for (int i = 0; i < list.size(); i++)
    {
      BusinessObjectWithSelect bows = (BusinessObjectWithSelect) list.getElement(i);
      result.put(bows.getSelectData("physicalid"), bows.getSelectDataList(select));
    }
    return result;
  }
}
