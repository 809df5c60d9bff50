package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.Pair;

/**
 * Class DataBundleForEvolAnalysis
 * a class to gather, per reference, the data needed to analyse the evolution
 * of the expressions set on its instances.
 */
public class DataBundleForEvolAnalysis {

  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * RefDataBundle for store information which has been used for evolution.
   */
  public static class RefDataBundle {

    // List of Model Physical Id.
    private Set<String> modelPIDs;
    private Set<Criteria> enabledCriteria;
    /**
     * Keyed by instance PID. The first value is the compiled form in place now and the second is
     * the one to set. An absent form is the empty string.
     */
    private Map<String /* instance PID */, Pair<String /* the current compiled form in string */, String /* the compiled form to set in string */> /* pair between the current compile form in string and the compiled form to set on the instance after the update in string */> instancePIDsToCompiledForms;

    /**
     * Constructor
     */
    public RefDataBundle() {
      modelPIDs = new HashSet<String>();
      enabledCriteria = new HashSet<Criteria>();
      instancePIDsToCompiledForms = new HashMap<String, Pair<String, String>>();
    }

    /**
     * @return the modelPIDs
     */
    public Set<String> getModelPIDs() {
      return modelPIDs;
    }

    /**
     * @return the enabledCriteria
     */
    public Set<Criteria> getEnabledCriteria() {
      return enabledCriteria;
    }

    /**
     * @return the instancePIDsToCompiledForms
     */
    public Map<String, Pair<String, String>> getInstancePIDsToCompiledForms() {
      return instancePIDsToCompiledForms;
    }
  }//end RefDataBundle

  // List of bundles.
  private Map<String /* reference PID */, RefDataBundle> refPIDsToData;

  /**
   * @return the refDatabundles
   */
  public Map<String, RefDataBundle> getRefPIDsToData() {
    return refPIDsToData;
  }

  /**
   * @return true if there is relevant data to analyze
   */
  public boolean hasDataToAnalyze()      {
    return !getRefPIDsToData().isEmpty();
  }

  /**
   * Constructor
   */
  private DataBundleForEvolAnalysis() {
    // Instances come only from build, which fills this map.
    refPIDsToData = new HashMap<String, RefDataBundle>();
  }

  /**
   * Build a DataBundleForEvolAnalysis.
   * @param context the user context
   * @param refPIDsToEntities mapping between reference PIDs and entities
   * @param refPIDsToListOfModelPIDs mapping between reference PIDs and list of attached model PIDs (non-shared)
   * @param refPIDsToListOfInstancePIDs mapping between reference PIDs and list of attached instance PIDs
   * @param instancePIDsToSensitivity mapping between instance PIDs and the their sensitivity flag
   * @param oldInstancePIDsToExpressionCfgDatas mapping between instance PIDs and associated expression configuration data before the evol,
   * @param newInstancePIDsToExpressionCfgDatas mapping between instance PIDs and associated expression configuration data with the new evol.
   * @throws Exception when issue.
   */
  public static DataBundleForEvolAnalysis build(Context context,
      Map<String, IConfiguredEntity> refPIDsToEntities,

      Map<String, List<String>> refPIDsToListOfModelPIDs,
      Map<String, List<String>> refPIDsToListOfInstancePIDs,

      Map<String, Boolean> instancePIDsToSensitivity,

      Map<String, ExpressionCfgData> oldInstancePIDsToExpressionCfgDatas,
      Map<String, ExpressionCfgData> newInstancePIDsToExpressionCfgDatas) throws Exception {

    final String LOCAL_METHOD = "build";
    ConfigTrace.TraceIn(LOGGER, LOCAL_METHOD);

    DataBundleForEvolAnalysis result = new DataBundleForEvolAnalysis();

    // Only references that have an instance list are processed. Entries in the other maps with no
    // instance list are ignored.
    List<String> listOfProcessingRefPIDs = new ArrayList<String>(refPIDsToListOfInstancePIDs.keySet());

    for (int i = 0 ; i < listOfProcessingRefPIDs.size() ; ++i) {
      String processingRefPID = listOfProcessingRefPIDs.get(i);
      IConfiguredEntity processingRef = refPIDsToEntities.get(processingRefPID);

      // Initialization of data bundle
      RefDataBundle dataBundle = new RefDataBundle();

      // We add the model (non-shared)
      List<String> listOfModelDependenciesPIDs = refPIDsToListOfModelPIDs.get(processingRefPID);

      // A reference is kept only if it has at least one model, one enabled criterion and one
      // sensitized instance. Otherwise it is left out of the result entirely.
      if (listOfModelDependenciesPIDs == null || listOfModelDependenciesPIDs.isEmpty()) {
        ConfigTrace.Trace(LOGGER, "No model attached for the reference "+processingRefPID);
        ConfigTrace.Trace(LOGGER, "   We skip this reference");

        continue; // => Go to the next reference
      }

      // We add the model
      dataBundle.getModelPIDs().addAll(listOfModelDependenciesPIDs);

      // We retrieve the enabled evolution criterion for the current reference
      List<Criteria> evolutionCriteria = Arrays.asList(new Criteria[] {
        Criteria.STATES, 
        Criteria.MANUFACTURING_PLANS, 
        Criteria.UNITS});

      for (Criteria criterion : evolutionCriteria) {
        try {
          boolean enabled = processingRef.isCriteriaEnabled(context, criterion);
          if (enabled) {
            dataBundle.getEnabledCriteria().add(criterion);
          }
        } catch (Exception ex) {
          // TraceOut runs before the rethrow so the trace stays balanced. One failing criterion
          // check aborts the whole build.
          ConfigTrace.TraceOut(LOGGER);
          throw ex;
        }
      }

      if (dataBundle.getEnabledCriteria().isEmpty()) {
        ConfigTrace.Trace(LOGGER, "No enabled evolution criterion for the reference "+processingRefPID);
        ConfigTrace.Trace(LOGGER, "   We skip this reference");

        continue; // => Go to the next reference
      }

      // We retrieve the instance PIDs which need to be managed and their associated compiled forms (current and new one)
      Set<String> processedInstances = new HashSet<String>();
      List<String> instancePIDs = refPIDsToListOfInstancePIDs.get(processingRefPID);

      for (String instancePID : instancePIDs) {
        // An instance missing from the sensitivity map counts as not sensitized and is ignored.
        boolean isSensitized = instancePIDsToSensitivity.getOrDefault(instancePID, false);

        // We process the instance if,  it can be sensitized
        if (isSensitized) {

          processedInstances.add(instancePID);

          // We access to the old and new expressions to later analyse the evolution
          ExpressionCfgData oldExpressionCfgData = oldInstancePIDsToExpressionCfgDatas.get(instancePID);
          // A missing expression or an empty compiled form is stored as the empty string, so
          // neither side of the pair is ever null.
          String oldCompiledForm = "";

          ExpressionCfgData newExpressionCfgData = newInstancePIDsToExpressionCfgDatas.get(instancePID);
          String newCompiledForm = "";

          if	(oldExpressionCfgData != null && ConfigUtil.isNotNullAndNotEmpty(oldExpressionCfgData.exprCompiledForm)) {
            oldCompiledForm = oldExpressionCfgData.exprCompiledForm;
          }

          if (newExpressionCfgData != null && ConfigUtil.isNotNullAndNotEmpty(newExpressionCfgData.exprCompiledForm)) {
            newCompiledForm = newExpressionCfgData.exprCompiledForm;
          }

          // We record the data
          ConfigTrace.Trace(LOGGER, "Registering the instance PID: "+instancePID);
          ConfigTrace.Trace(LOGGER, "   Current Compiled Form: "+oldCompiledForm);
          ConfigTrace.Trace(LOGGER, "   New Compiled Form to set: "+newCompiledForm);
          // The pair holds the current compiled form first and the one to set second. A repeated
          // instance PID keeps the last pair.
          dataBundle.getInstancePIDsToCompiledForms().put(instancePID, Pair.make(oldCompiledForm,newCompiledForm));
        }
      }

      if (processedInstances.isEmpty()) {
        ConfigTrace.Trace(LOGGER, "No instances to process for the reference "+processingRefPID);
        ConfigTrace.Trace(LOGGER, "   We skip this reference");

        continue; // => Go to the next reference
      }

      // We register
      ConfigTrace.Trace(LOGGER, "We register the ref ("+processingRefPID+") and its data into the map");
      // A reference lands here only after passing all three skip checks, so hasDataToAnalyze is
      // false when every reference was skipped.
      result.getRefPIDsToData().put(processingRefPID, dataBundle);
    }

    ConfigTrace.TraceOut(LOGGER);

    return result;
  }

  /**
   * Build a DataBundleForEvolAnalysis.
   * @param context the user context
   * @param refEntity the reference entity
   * @param listOfModelDependenciesPIDs the list of attached model PIDs (non-shared)
   * @param instancePID the processed instance PID
   * @param oldExpressionCfgData the expression with old level
   * @param newExpressionCfgData the expression with the new level
   * @return a DataBundleForEvolAnalysis
   * @throws Exception when issue.
   */
  public static DataBundleForEvolAnalysis unitaryBuild(Context context, 
      IConfiguredEntity refEntity,
      List<String> listOfModelDependenciesPIDs,
      String instancePID, 
      ExpressionCfgData oldExpressionCfgData,
      ExpressionCfgData newExpressionCfgData) throws Exception {
    final String refPID = refEntity.getPhysicalID();

    Map<String, IConfiguredEntity> refPIDsToEntities = new HashMap<String, IConfiguredEntity>();
    refPIDsToEntities.put(refPID, refEntity);

    Map<String, List<String>> refPIDsToListOfModelPIDs = new HashMap<String, List<String>>();
    refPIDsToListOfModelPIDs.put(refPID, listOfModelDependenciesPIDs);
    Map<String, List<String>> refPIDsToListOfInstancePIDs = new HashMap<String, List<String>>();
    // The single instance is forced to be sensitized. It is still dropped if the reference has no
    // models or no enabled evolution criterion.
    refPIDsToListOfInstancePIDs.put(refPID, Arrays.asList(instancePID));

    Map<String, Boolean> instancePIDsToSensitivity = new HashMap<String, Boolean>();
    instancePIDsToSensitivity.put(instancePID, true);

    Map<String, ExpressionCfgData> oldInstancePIDsToExpressionCfgDatas = new HashMap<String, ExpressionCfgData>();
    oldInstancePIDsToExpressionCfgDatas.put(instancePID, oldExpressionCfgData);
    Map<String, ExpressionCfgData> newInstancePIDsToExpressionCfgDatas = new HashMap<String, ExpressionCfgData>();
    newInstancePIDsToExpressionCfgDatas.put(instancePID, newExpressionCfgData);

    return DataBundleForEvolAnalysis.build(context, refPIDsToEntities, refPIDsToListOfModelPIDs, refPIDsToListOfInstancePIDs, 
        instancePIDsToSensitivity,
        oldInstancePIDsToExpressionCfgDatas,
        newInstancePIDsToExpressionCfgDatas);
  }

}
