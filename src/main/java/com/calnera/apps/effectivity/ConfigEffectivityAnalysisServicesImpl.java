/*
 * Builds a consistency analysis of instance effectivities from a map of instance physical ids to
 * compiled forms. The five-argument overload delegates to the six-argument one with the model
 * version axis. The latter either keeps the given compiled forms or replaces each with the form
 * read through CfgNavEffectivitiesServices.getCompiledBinaries, failing when any instance has
 * none. The resulting map goes to ConfigEffConsistencyStdAnalyzer, and the result of its analyze()
 * is returned.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.implementation.services.CfgNavEffectivitiesServices;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Consistency analysis of the effectivities of instances, made by the standard analyzer on the
 * model versions of their models.
 */
public class ConfigEffectivityAnalysisServicesImpl implements IConfigEffectivityAnalysisServices
{
  private static final String LOGGER = "CFG_NAVSERVICES_TRACES";

  @Override
  public EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context context, Map<String, String> instancePIDsToCompiledForms,
      boolean useEnumeratedLiterals, boolean requireFullAnalysis, CfgExpressionView view) throws Exception
  {
    return performEffConsistencyAnalysis(context, instancePIDsToCompiledForms, useEnumeratedLiterals, requireFullAnalysis, view, EvolutionAxisType.MODEL_VERSION);
  }

  /**
   * With useEnumeratedLiterals, the compiled forms are the ones given; otherwise they are read
   * from the instances. The manufacturing plan axis is analyzed as the model version one.
   */
  @Override
  public EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context context, Map<String, String> instancePIDsToCompiledForms,
      boolean useEnumeratedLiterals, boolean requireFullAnalysis, CfgExpressionView view, EvolutionAxisType evolutionAxis) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "performEffConsistencyAnalysis");
    // The copy keeps the caller's key order and lets read forms overwrite values without changing
    // the caller's map.
    Map<String, String> compiledForms = new LinkedHashMap<String, String>(instancePIDsToCompiledForms);
    if (!useEnumeratedLiterals) {
      List<String> instancePIDs = new ArrayList<String>(instancePIDsToCompiledForms.keySet());
      // Instances missing from the returned map have no stored compiled form; they are gathered
      // below instead of failing on the first one.
      Map<String, String> readForms = CfgNavEffectivitiesServices.getCompiledBinaries(context, instancePIDs);
      List<String> unknownPIDs = new ArrayList<String>();
      for (String instancePID : instancePIDs) {
        if (readForms.containsKey(instancePID))
          compiledForms.put(instancePID, readForms.get(instancePID));
        else
          unknownPIDs.add(instancePID);
      }
      // All unknown ids are collected first, so the message lists each of them, e.g. [a, b];
      // TraceOut runs before the throw because no finally pairs it with TraceIn.
      if (!unknownPIDs.isEmpty()) {
        ConfigTrace.TraceOut(LOGGER);
        throw new Exception("Unknown instance PIDs were provided without their compiled forms: " + unknownPIDs);
      }
    }
    // The analyzer sees the forms in the caller's order, each replaced by its read form when
    // literals are not enumerated.
    EffectivityConsistencyAnalysis analysis = new ConfigEffConsistencyStdAnalyzer(context, compiledForms, view, requireFullAnalysis).analyze();
    ConfigTrace.TraceOut(LOGGER);
    return analysis;
  }
}
