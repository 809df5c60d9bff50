package com.calnera.apps.effectivity;

import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.implementation.services.CfgNavEffectivitiesServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Analysis of the evolution expressions: their bounds per model, and the instances whose
 * effectivity uses given model versions.
 */
public class ConfigurationExpressionAnalysisServicesImpl implements IConfigurationExpressionAnalysisServices
{
  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * The model version bounds of the evolution expression of each holder (instance), by model. A
   * holder that is an instance without evolution bounds gets a warning; an unknown one gets nothing.
   */
  @Override
  public CfgEvolutionExpressionBoundsInfos getEvolutionExpressionBoundAnalysis(Context context, Set<String> holderPIDs, boolean leaf) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "getEvolutionExpressionBoundAnalysis");
    Map<String, CfgEvolutionExpressionBounds> expressions = new LinkedHashMap<String, CfgEvolutionExpressionBounds>();
    Map<String, String> warnings = new LinkedHashMap<String, String>();
    IConfigNavListOfFilterables list = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, new ArrayList<String>(holderPIDs));
    ExpressionContext expressionContext = ((IConfigPrivateNavListOfFilterables) list).getUnifiedPartialContext(context);
    IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(context, ConfigExpressionXMLServices.getXSDPath(context));
    for (String holderPID : holderPIDs) {
      IConfigNavFilterable filterable = list.getFilterable(holderPID);
      if (filterable == null)
        continue;
      ExpressionCfgData data = filterable.hasEffectivity(context) ? ((IConfigPrivateNavFilterable) filterable).getExprData(context) : null;
      CfgEvolutionBounds[] bounds = data == null ? new CfgEvolutionBounds[0]
          : services.getExpressionBoundsForEvolution(expressionContext, new ExpressionCfgData[] { data }, false, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
      Map<String, List<CfgBounds>> boundsPerModel = new LinkedHashMap<String, List<CfgBounds>>();
      for (CfgEvolutionBounds bound : bounds == null ? new CfgEvolutionBounds[0] : bounds) {
        // an expression without evolution criteria has neither bound
        if (bound.lowerBound == null && bound.upperBound == null)
          continue;
        CfgBoundElement from = new CfgBoundElement(bound.lowerBound, null, true);
        CfgBoundElement to = new CfgBoundElement(bound.upperBound, null, bound.upperBound != null && leaf);
        boundsPerModel.computeIfAbsent(bound.modelPID, k -> new ArrayList<CfgBounds>()).add(new CfgBounds(bound.units ? ConfigurationConstants.Criteria.UNITS : ConfigurationConstants.Criteria.STATES, from, to));
      }
      if (boundsPerModel.isEmpty()) {
        warnings.put(holderPID, "The expression holder has no evolution expression");
        continue;
      }
      Map<String, CfgBounds[]> modelExpressions = new LinkedHashMap<String, CfgBounds[]>();
      for (Map.Entry<String, List<CfgBounds>> entry : boundsPerModel.entrySet())
        modelExpressions.put(entry.getKey(), entry.getValue().toArray(new CfgBounds[0]));
      expressions.put(holderPID, new CfgEvolutionExpressionBounds(modelExpressions, new HashMap<String, String>()));
    }
    ConfigTrace.TraceOut(LOGGER);
    return new CfgEvolutionExpressionBoundsInfos(expressions, warnings);
  }

  /**
   * The instances whose effectivity names each evolution (model version): on the ER data, in the
   * compiled form of the instance and on the evolution part of the unified effectivities. An
   * expression holds its evolutions one by one (no ranges), so an evolution it names is both
   * mentioned and included: each instance found is given with the usage asked (BOTH: each of the two).
   */
  @Override
  public Map<String, List<ModelVersionUsageResult>> getModelVersionUsageInEffectivities(Context context, Set<String> evolutionPIDs, EvolutionCriterionUsage usage) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "getModelVersionUsageInEffectivities");
    EvolutionCriterionUsage[] asked = usage == EvolutionCriterionUsage.BOTH
        ? new EvolutionCriterionUsage[] { EvolutionCriterionUsage.MENTIONED, EvolutionCriterionUsage.INCLUDED } : new EvolutionCriterionUsage[] { usage };
    Map<String, List<ModelVersionUsageResult>> result = new LinkedHashMap<String, List<ModelVersionUsageResult>>();
    for (String evolutionPID : evolutionPIDs) {
      List<ModelVersionUsageResult> usages = new ArrayList<ModelVersionUsageResult>();
      String holds = " ~~ \"*" + evolutionPID + "*\"";
      addMentioningInstances(context, "attribute[" + ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY + "]" + holds
          + " || " + CfgNavEffectivitiesServices.SELECT_COMPILED_FORM + holds, "", asked, usages);
      addMentioningInstances(context, "attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]" + holds, "fromrel.", asked, usages);
      result.put(evolutionPID, usages);
    }
    ConfigTrace.TraceOut(LOGGER);
    return result;
  }

  /** Adds the instances found by the query, once per usage; prefix leads from the connection found to the instance. */
  private static void addMentioningInstances(Context context, String where, String prefix, EvolutionCriterionUsage[] asked, List<ModelVersionUsageResult> usages) throws Exception
  {
    String found = MqlUtil.mqlCommand(context, "query connection where $1 select $2 $3 $4 dump $5",
        new String[] { where, prefix + "physicalid", prefix + "from.physicalid", prefix + "to.physicalid", "|" });
    if (found.isEmpty())
      return;
    for (String line : found.split("\n")) {
      String[] values = line.split("\\|");
      if (values.length < 3 || isListed(usages, values[values.length - 3]))
        continue;
      for (EvolutionCriterionUsage one : asked) {
        ModelVersionUsageResult usage = new ModelVersionUsageResult();
        usage.instancePID = values[values.length - 3];
        usage.parentRefPID = values[values.length - 2];
        usage.childRefPID = values[values.length - 1];
        usage.evolutionCriterionUsage = one;
        usages.add(usage);
      }
    }
  }

  /** Whether the instance is already among the usages found. */
  private static boolean isListed(List<ModelVersionUsageResult> usages, String instancePID)
  {
    for (ModelVersionUsageResult usage : usages)
      if (instancePID.equals(usage.instancePID))
        return true;
    return false;
  }
}
