package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer.ContextCall;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * The immutability of the frozen evolutions: an effectivity may neither gain nor lose a frozen
 * evolution of its models.
 */
public class ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer
{
  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * Whether the checks are made to define effectivities, as the expression modeler decides it (the
   * immutability setting, structure synchronization, the callers that need no check).
   */
  public static boolean mustRunImmutabilityChecksToDefineEffs(Context iContext) throws Exception
  {
    return new EvolutionEffectivityImmutabilityAnalyzer(ContextCall.JavaStack).mustRunImmutabilityChecksToDefineEffs(iContext);
  }

  /** Whether each new effectivity uses exactly the frozen evolutions the current one uses. */
  public static boolean canReplaceCurrentEffsByNewOnes(Context iContext, ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis iBundle)
  {
    for (String lInstancePID : iBundle.getInstancesAfter()) {
      if (!iBundle.getFrozenCriteriaUsedBefore(lInstancePID).equals(iBundle.getFrozenCriteriaUsedAfter(lInstancePID))) {
        ConfigTrace.Trace(LOGGER, "The new effectivity of " + lInstancePID + " changes the frozen evolutions it uses");
        return false;
      }
    }
    return true;
  }

  /** Whether one current effectivity at least uses a frozen evolution. */
  public static boolean doesAnyInstanceContainFrozenCriteria(Context iContext, ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis iBundle)
  {
    for (String lInstancePID : iBundle.getInstancesBefore()) {
      if (!iBundle.getFrozenCriteriaUsedBefore(lInstancePID).isEmpty())
        return true;
    }
    return false;
  }
}
