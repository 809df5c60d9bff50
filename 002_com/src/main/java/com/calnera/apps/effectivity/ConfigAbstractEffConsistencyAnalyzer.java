/*
 * Holds the shared state and helper steps for effectivity consistency analyzers, with each
 * subclass supplying analyze(). The constructor copies the instance PID to compiled form map,
 * marks every instance as pending, creates an empty analysis result and sets up the expression
 * services and a data loader. The helpers move instances with an empty compiled form straight to
 * the consistent list and read the domains of pending instances. They also extract the positively
 * used options of each instance for a model and record inconsistencies per instance and per model.
 * reportAnalysisOutcome and reportConsistentInstances read inconsistentInstances, so they only
 * give a complete result once every reportInconsistency call is done.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

abstract class ConfigAbstractEffConsistencyAnalyzer {

  protected static final String LOGGER = "CFG_NAVSERVICES_TRACES";

  /**
   * Keys are instance PIDs and values are compiled effectivity forms; a null or empty value means
   * the instance has no effectivity.
   */
  protected Map<String, String> instancePIDsToCompiledForms = new HashMap<>();

  /**
   * Filled by readDomainsFromInstCompiledForms; an entry already present for an instance is kept
   * and never recomputed.
   */
  protected Map<String, Set<IConfigExpressionServices.CfgDomain>> instancePIDsToDomainsInEffs = new HashMap<>();

  /**
   * Starts with every key of the constructor map; reportConsistentInstWithoutEff removes instances
   * whose compiled form is empty.
   */
  protected Set<String> instancePIDsYetToAnalyze = new HashSet<>();

  protected IConfigExpressionServices.CfgExpressionView view;

  /**
   * When false, shouldStopAnalysis returns true as soon as one inconsistency has been reported.
   */
  protected boolean requireFullAnalysis;

  protected IConfigExpressionServices configExpressionServices;

  protected IConfigExpressionAnalysisServices configExpressionAnalysisServices;

  /**
   * Private, and only used by getUsedOptionsPerInstance.
   */
  private IConfigExpressionsEngineServices configExpressionEngineServices;

  protected Context context;

  protected ConfigEffConsistencyAnalysisDataLoader dataLoader;

  /**
   * The object on which analysis information are stored. Needs to be initialized as all its
   * structures are used
   */
  protected IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis analysis;

  /**
   * putAll copies the entries, so later changes to the caller's map do not reach
   * instancePIDsToCompiledForms or the pending set. The same XSD path is used to build both
   * expression services.
   */
  protected ConfigAbstractEffConsistencyAnalyzer(
      Context context,
      Map<String, String> instanceCompiledForm,
      IConfigExpressionServices.CfgExpressionView view,
      boolean requireFullAnalysis)
      throws Exception {
    this.instancePIDsToCompiledForms.putAll(instanceCompiledForm);
    this.instancePIDsYetToAnalyze.addAll(instanceCompiledForm.keySet());
    this.view = view;
    this.requireFullAnalysis = requireFullAnalysis;
    analysis = new IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis();
    this.context = context;
    dataLoader = new ConfigEffConsistencyAnalysisDataLoader(context);
    String schemaFilePath = ConfigExpressionXMLServices.getXSDPath(context);
    configExpressionServices = ConfigServicesToolbox.getExpressionServices(context, schemaFilePath, true);
    configExpressionAnalysisServices =
      ConfigServicesToolbox.getExpressionAnalysisServices(schemaFilePath);
    configExpressionEngineServices = new ConfigurationNavFactory().getIConfigExpressionsEngineServices();
  }

  abstract IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis analyze() throws Exception;

  /**
   * If a full analysis is not required, and on the contrary only information about
   * inconsistent instances are needed then we can stop the analysis as soon as an instance has been
   * found inconsistent.
   */
  protected boolean shouldStopAnalysis() {
    // For example, with one inconsistent instance recorded and requireFullAnalysis false this
    // returns true; with requireFullAnalysis true it is always false.
    boolean hasFoundAtLeastOneInconsistency = !this.analysis.inconsistentInstances.isEmpty();
    return hasFoundAtLeastOneInconsistency && !this.requireFullAnalysis;
  }

  /**
   * Check if the effectivity compiled form of an instance under analysis is null. Consider the
   * compiled form as a flag to know whether the instance has any effectivity or not. If the
   * compiled form is null, then there is no effectivity and the instance is consistent
   */
  protected void reportConsistentInstWithoutEff() {
    ConfigTrace.TraceIn(LOGGER, "reportConsistentInstWithoutEff");
    // An explicit iterator is needed so that entries can be removed during the loop; calling
    // remove on the set inside a for-each would throw ConcurrentModificationException.
    Iterator<String> leftInstancesIterator = this.instancePIDsYetToAnalyze.iterator();
    while (leftInstancesIterator.hasNext()) {
      String instancePID = leftInstancesIterator.next();
      
      // A PID with no entry in the map and a PID mapped to an empty string are both treated as
      // having no effectivity.
      if (ConfigUtil.isNullOrEmpty(this.instancePIDsToCompiledForms.get(instancePID))) { 
        ConfigTrace.Trace(LOGGER,"Instance PID: " + instancePID + " does not have any effectivity "
          + "and hence is considered as consistent");
        this.analysis.consistentInstances.add(instancePID);
        leftInstancesIterator.remove();
      }
    }
    ConfigTrace.TraceOut(LOGGER);
  }

  protected void reportInconsistency(String modelPID, String instancePID, String optionPID) {
    ConfigTrace.Trace(LOGGER,
      "   Found one inconsistency for instance PID: " + instancePID
      + " with Option PID: " + optionPID);
    // The Inconsistency object is created once per instance, and later reports add to it. For
    // example, reports (M1, I1, O1), (M1, I1, O2) and (M2, I1, O1) give one entry for I1 holding
    // M1→{O1, O2} and M2→{O1}. A repeated option is absorbed by the set.
    IConfigEffectivityAnalysisServices.Inconsistency inconsistency = this.analysis.inconsistentInstances.computeIfAbsent(instancePID,
      instPID -> {
        IConfigEffectivityAnalysisServices.Inconsistency i = new IConfigEffectivityAnalysisServices.Inconsistency();
        i.instancePID = instPID;
        return i;
      });
    inconsistency.modelPIDsToInconsistentOptions
      .computeIfAbsent(modelPID, key -> new HashSet<>())
      .add(optionPID);
  }

  protected void reportAnalysisOutcome() {
    // This reflects only the reports made before the call, so it must run after the last
    // reportInconsistency.
    if (this.analysis.inconsistentInstances.isEmpty()) {
      this.analysis.hasInconsistency = false;
    }
    else {
      this.analysis.hasInconsistency = true;
    }
  }

  protected void reportConsistentInstances() {
    // Instances stay in the pending set. Those removed earlier by reportConsistentInstWithoutEff
    // are already in consistentInstances, so they are not added a second time here.
    for (String instancePID : instancePIDsYetToAnalyze) {
      boolean isAConsitentInstance = !this.analysis.inconsistentInstances.containsKey(instancePID);
      if (isAConsitentInstance) {
        this.analysis.consistentInstances.add(instancePID);
      }
    }
  }

  protected void readDomainsFromInstCompiledForms() throws Exception {
    ConfigTrace.TraceIn(LOGGER, "readDomainsFromInstCompiledForms");
    for (String instancePID : instancePIDsYetToAnalyze) {
      String instanceCompiledForm = this.instancePIDsToCompiledForms.get(instancePID);
      // If reportConsistentInstWithoutEff ran first, only non-empty compiled forms reach
      // getDomainsFor.
      this.instancePIDsToDomainsInEffs.putIfAbsent(instancePID, getDomainsFor(instanceCompiledForm));
    }
    ConfigTrace.TraceOut(LOGGER);
  }

  protected Set<IConfigExpressionServices.CfgDomain> getDomainsFor(String instanceEffectivity) throws Exception {
    // The returned array is turned into a set, so domains that are equal collapse into one.
    return new HashSet<>(
      Arrays.asList(this.configExpressionServices.getValuatedDomainsFromBinary(instanceEffectivity, true)));
  }

  protected Map<String, Set<String>> getUsedOptionsPerInstance(
      String modelPID,
      Map<String, String> instanceCompiledForms)
      throws Exception {
    ConfigTrace.TraceIn(LOGGER, "getUsedOptionsPerInstance");
    final IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData criteriasFromInstancesData =
        new IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData(modelPID, instanceCompiledForms);
    // The result maps instance PIDs to a two-level array of option selections. Instances that do
    // not use modelPID may be missing from it.
    final Map<String, IConfigExpressionsEngineServices.optionsSelected[][]> instancePIDsToUsedOptionsPaths =
        this.configExpressionEngineServices.getCriteriasAndExpressionInfoFromInstances(
            this.context, false, criteriasFromInstancesData).getExpressionsForModel();
    final Map<String, Set<String>> instancePIDsToUsedOptionPIDs = new HashMap<>();
    // A null result and an empty result are handled the same way: an empty map is returned.
    if (instancePIDsToUsedOptionsPaths == null || instancePIDsToUsedOptionsPaths.isEmpty()) {
      ConfigTrace.Trace(LOGGER, "None of the instances given in argument is using the model PID: "
        + modelPID);
      ConfigTrace.TraceOut(LOGGER);
      return instancePIDsToUsedOptionPIDs;
    }
    for (Map.Entry<String, IConfigExpressionsEngineServices.optionsSelected[][]> instancePIDToUsedOptions : instancePIDsToUsedOptionsPaths.entrySet()) {
      ConfigTrace.Trace(LOGGER,"Extracting options on model PID = " + modelPID + " "
        + "for Instance PID = " + instancePIDToUsedOptions.getKey());
      String instancePID = instancePIDToUsedOptions.getKey();
      IConfigExpressionsEngineServices.optionsSelected[][] allPathsFortInstance = instancePIDToUsedOptions.getValue();
      for (int i = 0; i < allPathsFortInstance.length; ++i) {
        for (int j = 0; j < allPathsFortInstance[i].length; ++j) {
          ConfigTrace.Trace(LOGGER,"option used found => isNot ? " + allPathsFortInstance[i][j]._isNot
            + " " + allPathsFortInstance[i][j].toString());
          // A negated option is not recorded as used, but computeIfAbsent still creates the
          // instance's entry. An instance whose options are all negated therefore maps to an empty
          // set instead of being absent.
          if (allPathsFortInstance[i][j]._isNot) {
            ConfigTrace.Trace(LOGGER,"\"Is Not\" attribute detected, the option found "
              + "is not considered as an used options");
            instancePIDsToUsedOptionPIDs.computeIfAbsent(instancePID, k -> new HashSet<>());
          }
          else {
            instancePIDsToUsedOptionPIDs
              .computeIfAbsent(instancePID, k -> new HashSet<>())
              .add(allPathsFortInstance[i][j]._optionPID);
          }
        }
      }
    }
    ConfigTrace.TraceOut(LOGGER);
    return instancePIDsToUsedOptionPIDs;
  }

  protected Map<String, String> getSpecificInstancePIDsToCompiledForms(Set<String> instancePIDs) {
    Map<String, String> subResult = new HashMap<>();
    for (String instancePID : instancePIDs) {
      // A PID that is not in the stored map gets a null value here.
      subResult.put(instancePID, this.instancePIDsToCompiledForms.get(instancePID));
    }
    return subResult;
  }
}
