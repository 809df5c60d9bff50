package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Analysis of the consistency of the effectivities of instances.
 */
public interface IConfigEffectivityAnalysisServices
{
  /** The evolution axis the analysis is made on. */
  public enum EvolutionAxisType { MODEL_VERSION, MANUFACTURING_PLAN }

  /** The options of each model that an instance uses inconsistently. */
  public class Inconsistency
  {
    public String instancePID;
    public Map<String, Set<String>> modelPIDsToInconsistentOptions = new HashMap<String, Set<String>>();
  }

  /** Result of a consistency analysis. */
  public class EffectivityConsistencyAnalysis
  {
    public boolean hasInconsistency = false;
    public Set<String> consistentInstances = new HashSet<String>();
    public Map<String, Inconsistency> inconsistentInstances = new HashMap<String, Inconsistency>();
  }

  public EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context context, Map<String, String> instancePIDsToCompiledForms, boolean useEnumeratedLiterals, boolean requireFullAnalysis, CfgExpressionView view) throws Exception;

  public EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context context, Map<String, String> instancePIDsToCompiledForms, boolean useEnumeratedLiterals, boolean requireFullAnalysis, CfgExpressionView view, EvolutionAxisType evolutionAxis) throws Exception;
}
