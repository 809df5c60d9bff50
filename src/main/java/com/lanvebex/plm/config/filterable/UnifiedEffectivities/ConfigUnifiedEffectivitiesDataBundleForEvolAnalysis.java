/*
 * Works out which frozen evolutions the current and the new effectivities of a set of instances
 * use, so that the two can be compared. build first gathers every model PID named by a couple of
 * either map, then asks ModelImmutabilityServices for the frozen criteria of those models and
 * keeps their physical ids per model. It then intersects the evolution criteria of each couple
 * with the frozen set of its model. The results go into two maps keyed by instance physical id;
 * build fills them once and the getters only read them.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.services.immutability.ModelImmutabilityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * The frozen evolutions (model versions, manufacturing plans, units of the models) that the
 * evolution part of effectivities uses, before and after a change of these effectivities.
 */
public class ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis
{
  /**
   * For each key of the effectivity map given to build, the frozen criteria it uses; an instance
   * with none still gets an empty set, so keySet lists every instance given.
   */
  private Map<String, Set<String>> frozenUsedBefore = new HashMap<String, Set<String>>();
  private Map<String, Set<String>> frozenUsedAfter = new HashMap<String, Set<String>>();
  /**
   * Set when any model returns a frozen evolution, whether or not an effectivity uses it.
   */
  private boolean anyFrozenEvolution = false;

  /**
   * The only way to get an instance is build.
   */
  private ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis()
  {
  }

  /**
   * Gathers, for the current and the new effectivities (by instance physical id), the frozen
   * evolutions of their models that their evolution criteria use.
   */
  public static ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis build(Context iContext, Map<String, ConfigUnifiedEffectivitiesReferenceData> iReferenceData,
      Map<String, EffectivityCfgData> iCurrentEffectivities, Map<String, EffectivityCfgData> iNewEffectivities) throws Exception
  {
    ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis lBundle = new ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis();
    Set<String> lModels = new HashSet<String>();
    collectModels(iCurrentEffectivities, lModels);
    collectModels(iNewEffectivities, lModels);
    // With no model, both maps stay empty, so the getters report no instances and hasDataToAnalyze
    // is false.
    if (lModels.isEmpty())
      return lBundle;
    Map<String, Set<String>> lFrozenPerModel = new HashMap<String, Set<String>>();
    // Only the lists of evolutions are merged; the inner key of each model is not read. A model
    // missing from the result gets no entry, and its couples are skipped later.
    Map<String, Map<String, List<Map<String, String>>>> lFrozenLists = ModelImmutabilityServices.getFrozenCriteriaListByModels(iContext, lModels);
    for (Map.Entry<String, Map<String, List<Map<String, String>>>> lModelEntry : lFrozenLists.entrySet()) {
      Set<String> lFrozen = new HashSet<String>();
      for (List<Map<String, String>> lEvolutions : lModelEntry.getValue().values()) {
        if (lEvolutions == null)
          continue;
        for (Map<String, String> lEvolution : lEvolutions) {
          // Only the physicalid of each evolution is kept; an evolution without one is ignored.
          if (lEvolution.get("physicalid") != null)
            lFrozen.add(lEvolution.get("physicalid"));
        }
      }
      lFrozenPerModel.put(lModelEntry.getKey(), lFrozen);
      // Any non-empty model makes it true: models A with {} and B with {x} give true.
      lBundle.anyFrozenEvolution = lBundle.anyFrozenEvolution || !lFrozen.isEmpty();
    }
    collectFrozenUsed(iCurrentEffectivities, lFrozenPerModel, lBundle.frozenUsedBefore);
    collectFrozenUsed(iNewEffectivities, lFrozenPerModel, lBundle.frozenUsedAfter);
    return lBundle;
  }

  /**
   * Skips null effectivities, null lists, null couples, and null or empty model PIDs, so a couple
   * with only an xRevision family adds no model.
   */
  private static void collectModels(Map<String, EffectivityCfgData> iEffectivities, Set<String> ioModels)
  {
    for (EffectivityCfgData lEffectivity : iEffectivities.values()) {
      if (lEffectivity == null)
        continue;
      for (List<ExpressionData> lCouples : lEffectivity.coupleToModelToExpressionData) {
        if (lCouples == null)
          continue;
        for (ExpressionData lCouple : lCouples) {
          if (lCouple != null && lCouple.modelPID != null && !lCouple.modelPID.isEmpty())
            ioModels.add(lCouple.modelPID);
        }
      }
    }
  }

  private static void collectFrozenUsed(Map<String, EffectivityCfgData> iEffectivities, Map<String, Set<String>> iFrozenPerModel, Map<String, Set<String>> ioFrozenUsed)
  {
    for (Map.Entry<String, EffectivityCfgData> lEntry : iEffectivities.entrySet()) {
      Set<String> lUsed = new HashSet<String>();
      if (lEntry.getValue() != null) {
        for (List<ExpressionData> lCouples : lEntry.getValue().coupleToModelToExpressionData) {
          if (lCouples == null)
            continue;
          for (ExpressionData lCouple : lCouples) {
            // A couple without evolution criteria or without a model PID adds nothing.
            if (lCouple == null || lCouple.evolution_listOfOrderedCriteriaUUID == null || lCouple.modelPID == null)
              continue;
            Set<String> lFrozen = iFrozenPerModel.get(lCouple.modelPID);
            if (lFrozen == null)
              continue;
            // Example: model M has frozen {e1, e2} and the couple lists [e2, v9], so only e2 is
            // added.
            for (String lCriterion : lCouple.evolution_listOfOrderedCriteriaUUID) {
              if (lFrozen.contains(lCriterion))
                lUsed.add(lCriterion);
            }
          }
        }
      }
      // Runs even for a null effectivity, which records an empty set.
      ioFrozenUsed.put(lEntry.getKey(), lUsed);
    }
  }

  /** Whether one of the models involved has a frozen evolution. */
  public boolean hasDataToAnalyze()
  {
    return anyFrozenEvolution;
  }

  /** The instances whose current effectivity was given. */
  public Set<String> getInstancesBefore()
  {
    return frozenUsedBefore.keySet();
  }

  /** The instances whose new effectivity was given. */
  public Set<String> getInstancesAfter()
  {
    return frozenUsedAfter.keySet();
  }

  /** The frozen evolutions the current effectivity of the instance uses. */
  public Set<String> getFrozenCriteriaUsedBefore(String iInstancePID)
  {
    // An unknown instance gets a new empty set. A known one gets the stored set itself, so a
    // caller that changes it changes the bundle.
    Set<String> lUsed = frozenUsedBefore.get(iInstancePID);
    return lUsed == null ? new HashSet<String>() : lUsed;
  }

  /** The frozen evolutions the new effectivity of the instance uses. */
  public Set<String> getFrozenCriteriaUsedAfter(String iInstancePID)
  {
    Set<String> lUsed = frozenUsedAfter.get(iInstancePID);
    return lUsed == null ? new HashSet<String>() : lUsed;
  }
}
