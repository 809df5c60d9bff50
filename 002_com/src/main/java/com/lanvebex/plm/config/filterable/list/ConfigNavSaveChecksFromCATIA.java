package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.util.ConfigContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * checks for effectivity operations on context when saving from CATIA
 *
 *
 */
public class ConfigNavSaveChecksFromCATIA {

  /**
   * logger id
   */
  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * is this pre process step
   */
  private boolean isPreProcess = true;

  /**
   * true if we have navigated to real configured references
   */
  private boolean isRealConfiguredReferences = false;

  /**
   * map to store the pids of the instances to process during the first check
   */
  private Map<String, Boolean> instancePIDsToProcessNewFrozen = new HashMap<String, Boolean>();

  /**
   * map to store the pids of the instances to process during the second check
   */
  private Map<String, Boolean> instancePIDsToProcessSameFrozen = new HashMap<String, Boolean>();

  /**
   * set to store the pids of the instances on which we do nothing
   */
  private HashSet<String> setNothingInstances = new HashSet<String>();

  /**
   * map to store the configured entities from PID of the references
   */
  private Map<String, IConfiguredEntity> refPIDsToConfiguredEntity = new HashMap<String, IConfiguredEntity>();

  /**
   * These maps are filled during validateEffectivities and never cleared in this class. A second
   * call on the same object starts from the data left by the first. Here the key is the reference
   * PID and the value is its model PIDs, taken from effectivity pointers or from its configuration
   * contexts.
   */
  private Map<String, List<String>> refPIDsToModelPIDs = new HashMap<String, List<String>>();
  /**
   * Maps a reference PID to the PIDs of its instances that the analysis looks at.
   */
  private Map<String, List<String>> refPIDsToInstancePIDs = new HashMap<String, List<String>>();
  /**
   * Maps an instance PID to the compiled form stored in the database.
   */
  private Map<String, IConfigExpressionServices.ExpressionCfgData> instancePIDsToCurrentEffs = new HashMap<String, IConfigExpressionServices.ExpressionCfgData>();
  /**
   * Maps an instance PID to the compiled form the save would set.
   */
  private Map<String, IConfigExpressionServices.ExpressionCfgData> instancePIDsToNewEffsToSet = new HashMap<String, IConfigExpressionServices.ExpressionCfgData>();

  /**
   * Maps a reference PID to the effectivity kind being set in the input. It overrides the database
   * kind in queryReferences.
   */
  private Map<String, String> mapOfModifiedEffKindForRef = new HashMap<String, String>();
  /**
   * Holds updated instances that change attributes other than the configuration ones. These also
   * get the first check.
   */
  private Set<String> setOfGloballyModifiedInstances = new HashSet<String>();

  /**
   * constructor
   */
  public ConfigNavSaveChecksFromCATIA() {
    final String METHOD_NAME = "ConfigNavSaveChecksFromCATIA";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * integrity checks on the effectivities regarding immutability
   *
   * @param context
   *              the user context
   * @param isPreProcess
   *              is this the pre process step
   * @param mapOfReferencesAttributes
   *              the attribute values on the references
   * @param mapOfInstancesAttributes
   *              the attribute values on the instances
   * @param mapOfEffectivitiesAttributes
   *              the attribute values on the effectivities
   * @return true if the checks are validated
   * @throws Exception
   *               if any problem occurs
   */
  public boolean validateEffectivities(final Context context, final Boolean isPreProcess, final Map<String, Map<String, Object>> mapOfReferencesAttributes, final Map<String, Map<String, Object>> mapOfInstancesAttributes,
                                       Map<String, Map<String, Object>> mapOfEffectivitiesAttributes) throws Exception {
    final String METHOD_NAME = "validateEffectivities";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    // A null isPreProcess fails on unboxing in the assignment below, and a null input map fails in
    // the trace loops. Both happen before the try, so those exceptions reach the caller instead of
    // turning into false.
    boolean result = true;

    /* init */
    this.isPreProcess = isPreProcess;

    ConfigTrace.Trace(LOGGER, "is pre process step : " + this.isPreProcess);

    /* display the input data */
    ConfigTrace.Trace(LOGGER, "Input data to check : ");
    for (String removedrefPID : mapOfReferencesAttributes.keySet()) {
      Map<String, Object> mapOfAttributes = mapOfReferencesAttributes.get(removedrefPID);
      if(mapOfAttributes != null && mapOfAttributes.size() > 0) {
        ConfigTrace.Trace(LOGGER, "Reference PID : " + removedrefPID);
        for (String attName : mapOfAttributes.keySet()) {
          Object value = mapOfAttributes.get(attName);
          if(value != null && value instanceof String) {
            ConfigTrace.Trace(LOGGER, "   Attribute name : " + attName + "  Attribute value : " + value);
          } else {
            ConfigTrace.Trace(LOGGER, "   Attribute name : " + attName + "  Attribute value : " + value);
          }
        }
      }
    }
    ConfigTrace.Trace(LOGGER, "");
    for (String removedInstancePID : mapOfInstancesAttributes.keySet()) {
      Map<String, Object> mapOfAttributes = mapOfInstancesAttributes.get(removedInstancePID);
      if(mapOfAttributes != null && mapOfAttributes.size() > 0) {
        ConfigTrace.Trace(LOGGER, "Instance PID : " + removedInstancePID);
        for (String attName : mapOfAttributes.keySet()) {
          Object value = mapOfAttributes.get(attName);
          if(value != null && value instanceof String) {
            ConfigTrace.Trace(LOGGER, "   Attribute name : " + attName + "  Attribute value : " + value);
          } else {
            ConfigTrace.Trace(LOGGER, "   Attribute name : " + attName + "  Attribute value : " + value);
          }
        }
      }
    }
    ConfigTrace.Trace(LOGGER, "");
    for (String effId : mapOfEffectivitiesAttributes.keySet()) {
      Map<String, Object> mapOfAttributes = mapOfEffectivitiesAttributes.get(effId);
      if(mapOfAttributes != null && mapOfAttributes.size() > 0) {
        ConfigTrace.Trace(LOGGER, "Effectivity PID : " + effId);
        for (String attName : mapOfAttributes.keySet()) {
          Object value = mapOfAttributes.get(attName);
          if(value != null && value instanceof String) {
            ConfigTrace.Trace(LOGGER, "   Attribute name : " + attName + "  Attribute value : " + value);
          } else {
            ConfigTrace.Trace(LOGGER, "   Attribute name : " + attName + "  Attribute value : " + value);
          }
        }
      }
    }
    ConfigTrace.Trace(LOGGER, "");

    try {
      /* fill the maps */
      HashSet<String> processedEffPids = null;
      // fillMaps runs inside the scope returned by switchToUserAgent. The resource is closed at
      // the end of this block, also when fillMaps throws, so the immutability analysis below runs
      // outside that scope with the context as passed in.
      try (@SuppressWarnings("unused")
        ConfigContextUtil ctx = ConfigContextUtil.switchToUserAgent(context, LOGGER) ) {
        processedEffPids = fillMaps(context, mapOfReferencesAttributes, mapOfInstancesAttributes, mapOfEffectivitiesAttributes);
      }
      /* check if new obsolescence criterias */
      if (instancePIDsToProcessNewFrozen.size() > 0 || instancePIDsToProcessSameFrozen.size() > 0) {
        // The checks run only when some effectivity carried a model pointer, or some reference
        // context led to an enabled effectivity kind. Otherwise the queued instances pass without
        // any analysis.
        if (this.isRealConfiguredReferences) {
          EvolutionEffectivityImmutabilityAnalyzer evoAnalyzer = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.SaveFromCATIA);

          // When the analyzer reports that no check is needed, result stays true and the cleanup
          // below still runs.
          if (evoAnalyzer.mustRunImmutabilityChecksToDefineEffs(context)) {
            if (instancePIDsToProcessNewFrozen.size() > 0) {
              // we check if we add new obsolescence criterias to the instances by overwriting the existing expressions
              DataBundleForEvolAnalysis data = DataBundleForEvolAnalysis.build(context, this.refPIDsToConfiguredEntity, this.refPIDsToModelPIDs, this.refPIDsToInstancePIDs,
                                                                               this.instancePIDsToProcessNewFrozen, this.instancePIDsToCurrentEffs, this.instancePIDsToNewEffsToSet);
              if (data.hasDataToAnalyze()) {
                ConfigTrace.Trace(LOGGER, "There is first data to analyze regarding the immutability");
                /* profiling data */
                ConfigTrace.Trace(LOGGER, "List of instances to check here");
                for (String instancePID : instancePIDsToProcessNewFrozen.keySet()) {
                  if (instancePIDsToProcessNewFrozen.get(instancePID).booleanValue()) {
                    ConfigTrace.Trace(LOGGER, "   instance PID : " + instancePID);
                  }
                }

                // The first check answers true when a frozen criterion is found, so its answer is
                // inverted: finding one refuses the save.
                boolean checkFrozenPart = evoAnalyzer.doesAnyInstanceContainFrozenCriteria(context, data);
                result = !checkFrozenPart;
              }
            } else {
              ConfigTrace.Trace(LOGGER, "No new created instance to check");
            }
            // The replacement check needs a result that is still true. Once the first check has
            // refused the save, it is skipped.
            if (result) {
              // we check if we can modify the existing instances
              if (instancePIDsToProcessSameFrozen.size() > 0) {
                DataBundleForEvolAnalysis data = DataBundleForEvolAnalysis.build(context, this.refPIDsToConfiguredEntity, this.refPIDsToModelPIDs, this.refPIDsToInstancePIDs,
                                                                                 this.instancePIDsToProcessSameFrozen, this.instancePIDsToCurrentEffs, this.instancePIDsToNewEffsToSet);
                if (data.hasDataToAnalyze()) {

                  ConfigTrace.Trace(LOGGER, "There is second data to analyze regarding the immutability");
                  /* profiling data */
                  ConfigTrace.Trace(LOGGER, "List of instances to check here");
                  for (String instancePID : instancePIDsToProcessSameFrozen.keySet()) {
                    if (instancePIDsToProcessSameFrozen.get(instancePID).booleanValue()) {
                      ConfigTrace.Trace(LOGGER, "   instance PID : " + instancePID);
                    }
                  }

                  // Here the analyzer's answer is taken as is: true means the current
                  // effectivities may be replaced by the new ones.
                  boolean checkFrozenPart = evoAnalyzer.canReplaceCurrentEffsByNewOnes(context, data);
                  result = checkFrozenPart;
                }
              } else {
                ConfigTrace.Trace(LOGGER, "No existing modified instance to check");
              }
            } else {
              ConfigTrace.Trace(LOGGER, "No need to check further, save is already forbidden");
            }
          } else {
            ConfigTrace.Trace(LOGGER, "Immutability checks are turned off");
          }
        } else {
          ConfigTrace.Trace(LOGGER, "Nothing to check as no configured reference was found");
        }

        // Only a validated pre process removes entries, and it removes them from the caller's maps
        // in place. A post process given the same maps then sees only the effectivities and
        // instances that were not handled here.
        if (result) {
          if (isPreProcess) {
            // cleaning up the input maps so that we do less work in the post process
            ConfigTrace.Trace(LOGGER, "cleaning up input maps from processed instances so that the post process has less things to do");
            // clean the input maps regarding the processed effectivities
            for (String effPID : processedEffPids) {
              mapOfEffectivitiesAttributes.remove(effPID);
              ConfigTrace.Trace(LOGGER, "   removing effectivity " + effPID);
            }
            // clean the input maps regarding the processed instances
            for (String instancePID : instancePIDsToProcessNewFrozen.keySet()) {
              mapOfInstancesAttributes.remove(instancePID);
              ConfigTrace.Trace(LOGGER, "   removing instance " + instancePID);
            }
            for (String instancePID : instancePIDsToProcessSameFrozen.keySet()) {
              mapOfInstancesAttributes.remove(instancePID);
              ConfigTrace.Trace(LOGGER, "   removing instance " + instancePID);
            }
          }
        }
      } else {
        ConfigTrace.Trace(LOGGER, "No instance to check");
      }

      // Instances in setNothingInstances are removed even when no instance had to be checked, as
      // long as the result is still true.
      if (result) {
        if (isPreProcess) {
          // cleaning up the input maps so that we do less work in the post process
          ConfigTrace.Trace(LOGGER, "cleaning up input maps from instances on which nothing is done so that the post process has less things to do");
          // clean the input maps regarding the instances on which nothing is done
          for (String instancePID : setNothingInstances) {
            mapOfInstancesAttributes.remove(instancePID);
            ConfigTrace.Trace(LOGGER, "   removing instance " + instancePID);
          }
        }
      }
    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, "exception caught : " + e);
      result = false;
    }

    if(!result) {
      ConfigTrace.Trace(LOGGER, "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
    } else {
      if(isPreProcess) {
        ConfigTrace.Trace(LOGGER, "Checks during pre process are validated for immutability");
      } else {
        ConfigTrace.Trace(LOGGER, "Checks during post process are validated for immutability");
      }
    }

    ConfigTrace.TraceOut(LOGGER);

    return result;
  }

  /**
   * get from the table all the data to analyze
   *
   * @param context
   *              the user context
   * @param mapOfReferencesAttributes
   *              the attribute values on the references
   * @param mapOfInstancesAttributes
   *              the attribute values on the instances
   * @param mapOfEffectivitiesAttributes
   *              the attribute values on the effectivities
   * @return the set of PID of effectivities to remove from the inputs
   * @throws Exception
   *               if any problem occurs
   */
  private HashSet<String> fillMaps(final Context context, final Map<String, Map<String, Object>> mapOfReferencesAttributes, final Map<String, Map<String, Object>> mapOfInstancesAttributes,
                                   Map<String, Map<String, Object>> mapOfEffectivitiesAttributes) throws Exception {
    final String METHOD_NAME = "fillMaps";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    /* init */
    HashSet<String> processedEffPids = new HashSet<String>();

    // pids of instances for which an effectivity is modified
    HashSet<String> setOfInstancesWithModifiedEff = new HashSet<String>();

    // instances without effectivity in the input data
    HashSet<String> aloneExistingInstances = new HashSet<String>();
    HashSet<String> aloneNewInstances = new HashSet<String>();

    // references for which we need to query their context
    HashSet<String> referencesToLoad = new HashSet<String>();

    /* retrieve from the database the attributes that the effectivities are missing */
    checkForMandatoryEffectivityAttributes(context, mapOfEffectivitiesAttributes);

    /* check if the effectivity kind is being set on the reference */
    checkForEffectivityKindModification(mapOfReferencesAttributes);

    /* check if any major modification is done in the instances */
    checkForInstanceModification(mapOfInstancesAttributes);

    // This loop relies on the three calls above. The effectivity maps must already hold V_Owner,
    // PointedInstance and PointedModelN fetched from the database, and
    // setOfGloballyModifiedInstances must be filled before it is read below.
    for (String effPID : mapOfEffectivitiesAttributes.keySet()) {
      Map<String, Object> mapOfAttributes = mapOfEffectivitiesAttributes.get(effPID);
      if(mapOfAttributes != null && mapOfAttributes.size() > 0) {
        String instancePID = null;
        String exprCompiledForm = null;
        String instanceCRUDOperation = null;
        Object potResult = mapOfAttributes.get("PointedInstance");
        if(potResult != null && potResult instanceof String ) {
          instancePID = (String) potResult;
        }
        Map<String, Object> mapOfAttributesOnInstance = null;
        if(instancePID != null) {
          mapOfAttributesOnInstance = mapOfInstancesAttributes.get(instancePID);
        }
        if(mapOfAttributesOnInstance != null && mapOfAttributesOnInstance.size() > 0) {
          potResult = mapOfAttributesOnInstance.get("V_EffectivityCompiledForm");
          if(potResult != null && potResult instanceof String ) {
            exprCompiledForm = (String) potResult;
          }
          potResult = mapOfAttributesOnInstance.get("CRUD");
          if(potResult != null && potResult instanceof String ) {
            instanceCRUDOperation = (String) potResult;
          }
        }
        String referencePID = null;
        potResult = mapOfAttributes.get("V_Owner");
        if(potResult != null && potResult instanceof String ) {
          referencePID = (String) potResult;
        }
        if(referencePID != null && !referencePID.isEmpty()) {
          referencesToLoad.add(referencePID);
        }
        HashSet<String> modelPIDs = new HashSet<String>();
        boolean found = true;
        // PointedModel1, PointedModel2 and so on are read until the first index that is missing or
        // not a String. With only PointedModel1 and PointedModel3 present, only the first is
        // taken. readSRs numbers models from 1 without gaps to match this.
        for (int j = 1; found; j++) {
          potResult = mapOfAttributes.get("PointedModel" + j);
          if(potResult != null && potResult instanceof String ) {
            // One model pointer on any effectivity is enough to enable the immutability checks for
            // the whole call.
            isRealConfiguredReferences = true;
            String pointedModelID = (String) potResult;
            modelPIDs.add(pointedModelID);
          } else {
            found = false;
          }
        }
        // An effectivity whose instance or reference is still unknown after the database lookup is
        // left out of every map. Its reference is still queried, and its model pointers still
        // enable the checks.
        if (instancePID != null && referencePID != null) { // we are dealing with normal case here
          setOfInstancesWithModifiedEff.add(instancePID);
          // Instances are queued only in pre process. A created instance gets the first check
          // only. Any other CRUD value, including none, gets the replacement check, and an
          // existing instance also changed in non-configuration attributes gets both checks.
          if (isPreProcess) {
            if ("Create".equals(instanceCRUDOperation)) {
              this.instancePIDsToProcessNewFrozen.put(instancePID, Boolean.TRUE);
              processedEffPids.add(effPID);
            } else {
              // existing instance: check if its current effectivity can be replaced
              this.instancePIDsToProcessSameFrozen.put(instancePID, Boolean.TRUE);
              processedEffPids.add(effPID);
              if (setOfGloballyModifiedInstances.contains(instancePID)) {
                this.instancePIDsToProcessNewFrozen.put(instancePID, Boolean.TRUE);
                ConfigTrace.Trace(LOGGER, "   has modification for other attributes than configuration ones, first type of check is also necessary");
              }
            }
          } else {
            ConfigTrace.Trace(LOGGER, "in prostprocess ignore this instance");
          }

          /* effectivity values that we want to set (postopened form) */
          ExpressionCfgData expCfgData = new ExpressionCfgData();
          // The value to set comes from the instance's V_EffectivityCompiledForm in the input, not
          // from the effectivity's own attributes.
          if (exprCompiledForm != null) {
            expCfgData.exprCompiledForm = exprCompiledForm;

          }
          this.instancePIDsToNewEffsToSet.put(instancePID, expCfgData);

          /* effectivities values that are set in the database (currentform) that we will check (DB) */
          expCfgData = new ExpressionCfgData();
          this.instancePIDsToCurrentEffs.put(instancePID, expCfgData);


          List<String> listOfInstances = refPIDsToInstancePIDs.get(referencePID);
          if(listOfInstances == null) {
            listOfInstances = new ArrayList<String>();
            refPIDsToInstancePIDs.put(referencePID, listOfInstances);
          }
          listOfInstances.add(instancePID);

          // Models found on the effectivities are merged into the reference's list, so the list
          // covers every effectivity of that reference read so far.
          List<String> listOfModels = refPIDsToModelPIDs.get(referencePID);
          if(listOfModels == null) {
            listOfModels = new ArrayList<String>();
            refPIDsToModelPIDs.put(referencePID, listOfModels);
          }
          if(listOfModels.size() > 0) {
            modelPIDs.removeAll(listOfModels);
          }
          listOfModels.addAll(modelPIDs);
        }
      }
    }

    /* query the modified instances so that we can have their effectivities */
    this.queryInstances(context);

    /* query the corresponding references */
    queryReferences(context, referencesToLoad, null);


    /* search if effectivities are missing */
    for (String instancePID : mapOfInstancesAttributes.keySet()) {
      // These are instances present in the input without any effectivity. CRUD "Create" leads to
      // the new-instance handling and any other CRUD value to the existing-instance handling.
      // Instances without a String CRUD are ignored.
      if (!setOfInstancesWithModifiedEff.contains(instancePID)) {
        String crudOperation = null;
        Map<String, Object> mapOfAttributesOnInstance = null;
        if(instancePID != null) {
          mapOfAttributesOnInstance = mapOfInstancesAttributes.get(instancePID);
        }
        if(mapOfAttributesOnInstance != null && mapOfAttributesOnInstance.size() > 0) {
          Object potResult = mapOfAttributesOnInstance.get("CRUD");
          if(potResult != null && potResult instanceof String ) {
            crudOperation = (String) potResult;
          }
        }
        if (crudOperation != null && crudOperation.equals("Create")) {
          aloneNewInstances.add(instancePID);
        } else if (crudOperation != null && !crudOperation.equals("Create")) {
          aloneExistingInstances.add(instancePID);
        }
      }
    }

    /* query the existing instances which effectivity is not in the input data */
    queryAloneExistingInstances(context, aloneExistingInstances, mapOfInstancesAttributes);

    /* process the new instances which effectivity is not in the input data */
    processAloneNewInstances(context, aloneNewInstances, mapOfInstancesAttributes, mapOfReferencesAttributes);

    ConfigTrace.TraceOut(LOGGER);

    return processedEffPids;
  }

  /**
   * retrieve from the database the attributes that the effectivities are missing
   * we may not have all the attributes of the effectivity so we need to retrieve them from
   * the database so better find the pid of the parent
   *
   * @param context
   *              the user context
   * @param mapOfEffectivitiesAttributes
   *              the attribute values on the effectivities
   * @throws Exception
   */
  private void checkForMandatoryEffectivityAttributes(final Context context, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes) throws Exception {
    final String METHOD_NAME = "checkForMandatoryEffectivityAttributes";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "mapOfEffectivitiesAttributes size : " + mapOfEffectivitiesAttributes.size());
    if(mapOfEffectivitiesAttributes.size() > 0) {
      HashSet<String> setOfEffWithoutOwner = new HashSet<String>();
      HashSet<String> setOfEffWithoutSR = new HashSet<String>();
      for (String effPID : mapOfEffectivitiesAttributes.keySet()) {
        Map<String, Object> mapOfAttributes = mapOfEffectivitiesAttributes.get(effPID);
        if(mapOfAttributes != null && mapOfAttributes.size() > 0) {
          Object potResult1 = mapOfAttributes.get("PointedInstance");
          // Only a missing key counts here. A value of another type is not fetched again and is
          // later ignored by fillMaps.
          if(potResult1 == null) {
            ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " does not have its instance");
            setOfEffWithoutSR.add(effPID);
          }
          potResult1 = mapOfAttributes.get("V_Owner");
          if(potResult1 == null) {
            ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " does not have its reference");
            setOfEffWithoutOwner.add(effPID);
          }
          // A missing instance and a missing model are both resolved through the effectivity's
          // semantic relations, so they share one set. Only PointedModel1 is tested.
          potResult1 = mapOfAttributes.get("PointedModel" + "1");
          if(potResult1 == null) {
            ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " does not have its Model");
            setOfEffWithoutSR.add(effPID);
          }
        }
      }

      if (setOfEffWithoutOwner.size() > 0) {
        getEffOwners(context, mapOfEffectivitiesAttributes, setOfEffWithoutOwner);
      }

      if (setOfEffWithoutSR.size() > 0) {
        getEffSRs(context, mapOfEffectivitiesAttributes, setOfEffWithoutSR);
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * check on the references which have the effectivity kind attribute modified for effectivity kind
   *
   * @param mapOfReferencesAttributes
   *              the attribute values on the references
   * @throws Exception
   *               if any problem occurs
   */
  private void checkForEffectivityKindModification(final Map<String, Map<String, Object>> mapOfReferencesAttributes) throws Exception {
    final String METHOD_NAME = "checkForEffectivityKindModification";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "mapOfReferencesAttributes size : " + mapOfReferencesAttributes.size());
    if(mapOfReferencesAttributes.size() > 0) {
      for (String refPID : mapOfReferencesAttributes.keySet()) {
        Map<String, Object> mapOfAttributes = mapOfReferencesAttributes.get(refPID);
        if(mapOfAttributes != null && mapOfAttributes.size() > 0) {

          String effKind = null;
          Object potResult = mapOfAttributes.get("V_EffectivityKind");
          if(potResult != null && potResult instanceof String ) {
            effKind = (String) potResult;
          }
          // An empty kind is ignored, so queryReferences keeps the database value for that
          // reference.
          if(effKind != null && !effKind.isEmpty()) {
            ConfigTrace.Trace(LOGGER, "The attribute " + "V_EffectivityKind" + " of the reference " + refPID + " is being set to " + effKind);
            mapOfModifiedEffKindForRef.put(refPID, effKind);
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * check on the instances if they are really modified in the UI
   *
   * @param mapOfInstancesAttributes
   *              the attribute values on the instances
   * @throws Exception
   *               if any problem occurs
   */
  private void checkForInstanceModification(final Map<String, Map<String, Object>> mapOfInstancesAttributes) throws Exception {
    final String METHOD_NAME = "checkForInstanceModification";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "mapOfInstancesAttributes size : " + mapOfInstancesAttributes.size());
    if(mapOfInstancesAttributes.size() > 0) {
      for (String instancePID : mapOfInstancesAttributes.keySet()) {
        Map<String, Object> mapOfAttributes = mapOfInstancesAttributes.get(instancePID);
        if(mapOfAttributes != null && mapOfAttributes.size() > 0) {

          String crudOperation = null;
          Object potResult = mapOfAttributes.get("CRUD");
          if(potResult != null && potResult instanceof String ) {
            crudOperation = (String) potResult;
          }
          // Only updates are inspected; created instances are routed later by their CRUD value.
          if(crudOperation != null && crudOperation.equals("Update")) {

            boolean otherAttributeModified = false;
            Iterator<String> itrName = mapOfAttributes.keySet().iterator();
            while (itrName.hasNext() && !otherAttributeModified ) {
              String attrName = itrName.next();
              // Any non-empty key other than these five names counts as a real modification. The
              // loop stops at the first one found.
              if(attrName != null && !attrName.isEmpty()
                  && !attrName.equals("CRUD")
                  && !attrName.equals("operation")
                  && !attrName.equals("V_EffectivityCompiledForm")
                  && !attrName.equals("V_hasConfigEffectivity")
                  && !attrName.equals("plmid")) {
                ConfigTrace.Trace(LOGGER, "intercepted a modification on the instance " + instancePID + " for attribute " + attrName);
                otherAttributeModified = true;
              }
            }
            if(otherAttributeModified) {
              ConfigTrace.Trace(LOGGER, "the instance " + instancePID + " is modified for something else than configuration attributes, checks are necessary");
              setOfGloballyModifiedInstances.add(instancePID);
            }
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * we query the effectivities to retrieve the parent reference for the ones that we don't know
   *
   * @param context
   *              the user context
   * @param mapOfEffectivitiesAttributes
   *              the attribute values on the effectivities
   * @param setOfEffWithoutOwner
   *              the set of effectivity without reference
   * @throws Exception
   *               if any problem occurs
   */
  private void getEffOwners(final Context context, final Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, final HashSet<String> setOfEffWithoutOwner) throws Exception {

    final String METHOD_NAME = "getEffOwners";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "setOfEffWithoutOwner size : " + setOfEffWithoutOwner.size());
    if(setOfEffWithoutOwner.size() > 0) {
      StringList listEffPids = new StringList();
      listEffPids.addAll(setOfEffWithoutOwner);
      StringList listSelect = new StringList();
      listSelect.add("physicalid");
      listSelect.add("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
      BusinessObjectWithSelectList effList = BusinessObject.getSelectBusinessObjectData(context, listEffPids, listSelect, false);
      for (int i = 0; i < effList.size(); i++) {
        BusinessObjectWithSelect bows = (BusinessObjectWithSelect) effList.getElement(i);
        String effPID = bows.getSelectData("physicalid");
        String refPID = bows.getSelectData("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
        // The owner is filled only for effectivities with a non-empty attribute map in the input,
        // and only when the database returns a non-empty owner PID.
        if(effPID != null && !effPID.isEmpty() && refPID != null && !refPID.isEmpty()) {
          Map<String, Object> mapOfAttributes = mapOfEffectivitiesAttributes.get(effPID);
          if(mapOfAttributes != null && mapOfAttributes.size() > 0) {
            ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " found its reference " + refPID);
            mapOfAttributes.put("V_Owner", refPID);
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * we query the effectivities to retrieve the corresponding terminal element for the ones that do not have it in the user interface data
   *
   * @param context
   *              the user context
   * @param mapOfEffectivitiesAttributes
   *              the attribute values on the effectivities
   * @param setOfEffWithoutSR
   *              the set of effectivity without instance or Model
   * @throws Exception
   *               if any problem occurs
   */
  private void getEffSRs(final Context context, final Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, final HashSet<String> setOfEffWithoutSR) throws Exception {

    final String METHOD_NAME = "getEffSRs";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "setOfEffWithoutSR size : " + setOfEffWithoutSR.size());
    if(setOfEffWithoutSR.size() > 0) {
      StringList allSRs = new StringList();
      Map<String, String> mapOfEffForSR = new HashMap<String, String>();

      StringList listEffPids = new StringList();
      listEffPids.addAll(setOfEffWithoutSR);
      StringList listSelect = new StringList();
      listSelect.add("physicalid");
      listSelect.add("paths[SemanticRelation].path.id");
      BusinessObjectWithSelectList effList = BusinessObject.getSelectBusinessObjectData(context, listEffPids, listSelect, false);
      for (int i = 0; i < effList.size(); i++) {
        BusinessObjectWithSelect bows = (BusinessObjectWithSelect) effList.getElement(i);
        String effPID = bows.getSelectData("physicalid");
        StringList SRsLists = bows.getSelectDataList("paths[SemanticRelation].path.id");
        allSRs.addAll(SRsLists);
        for (int j = 0; j < SRsLists.size(); j++) {
          // The key is the relation id and the value is the effectivity PID. If one relation is
          // returned for two effectivities, the later one wins.
          mapOfEffForSR.put(SRsLists.get(j), effPID);
        }
      }

      if(allSRs.size() > 0) {
        readSRs(context, mapOfEffectivitiesAttributes, allSRs, mapOfEffForSR);
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * query information from the SR
   *
   * @param context
   *              the user context
   * @param mapOfEffectivitiesAttributes
   *              the attribute values on the effectivities
   * @param allSRs
   *              list of SR
   * @param mapOfEffForSR
   *              the effectivity for each SR
   * @throws Exception
   *               if any problem occurs
   */
  private void readSRs(final Context context, final Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, final StringList allSRs, final Map<String, String> mapOfEffForSR) throws Exception {

    final String METHOD_NAME = "readSRs";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "allSRs size : " + allSRs.size());
    if(allSRs.size() > 0) {
      HashMap<String, String> mapOfIndexAttForEff = new HashMap<String, String>();

      StringList listSelect = new StringList();
      listSelect.add("id");
      listSelect.add("element[0].physicalid");
      listSelect.add("attribute[RoleSemantics]");
      for (Iterator<?> iterator = Path.getSelectPathData(context, allSRs.toArray(new String[allSRs.size()]), listSelect).iterator(); iterator.hasNext();) {
        PathWithSelect pws = (PathWithSelect) iterator.next();
        String srPID = pws.getSelectData("id");
        String terminalPID = pws.getSelectData("element[0].physicalid");
        String srRoleSemantics = pws.getSelectData("attribute[RoleSemantics]");
        if(srRoleSemantics != null && !srRoleSemantics.isEmpty()) {
          // A relation with this role gives the effectivity's instance and overwrites any
          // PointedInstance already present. Roles other than the two handled here are ignored.
          if (srRoleSemantics.equals("CFG_FilterableObjectReference7")) {
            String effPID = mapOfEffForSR.get(srPID);
            if(effPID != null && !effPID.isEmpty()) {
              Map<String, Object> mapOfEffAttributes = mapOfEffectivitiesAttributes.get(effPID);
              if(mapOfEffAttributes != null && mapOfEffAttributes.size() > 0) {
                ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " found its instance " + terminalPID);
                mapOfEffAttributes.put("PointedInstance", terminalPID);
              }
            }
          } else if (srRoleSemantics.equals("CFG_CriteriaModelReference")) {
            String effPID = mapOfEffForSR.get(srPID);
            if(effPID != null && !effPID.isEmpty()) {
              // Models are numbered per effectivity, starting at 1, in the order the paths are
              // returned. Two model relations for one effectivity give PointedModel1 and
              // PointedModel2. The numbering ignores keys already in the input, so an existing
              // PointedModel1 is overwritten.
              String potIndex = mapOfIndexAttForEff.get(effPID);
              if(potIndex == null) {
                potIndex = "1";
              }
              Map<String, Object> mapOfEffAttributes = mapOfEffectivitiesAttributes.get(effPID);
              if(mapOfEffAttributes != null && mapOfEffAttributes.size() > 0) {
                ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " found one Model " + terminalPID);
                mapOfEffAttributes.put("PointedModel" + potIndex, terminalPID);
                int index = new Integer(potIndex).intValue();
                index++;
                mapOfIndexAttForEff.put(effPID, "" + index);
              }
            }
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * query the new instances to get their current effectivities
   *
   * @param context
   *              the user context
   * @throws Exception
   *               if any problem occurs
   */
  private void queryInstances(final Context context) throws Exception {
    final String METHOD_NAME = "queryInstances";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "instancePIDsToCurrentEffs size : " + this.instancePIDsToCurrentEffs.size());
    if (this.instancePIDsToCurrentEffs.size() > 0) {
      StringList listInstance = new StringList();
      for (String instancePID : this.instancePIDsToCurrentEffs.keySet()) {
        listInstance.add(instancePID);
      }
      StringList listSelect = new StringList();
      listSelect.add("physicalid");
      listSelect.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
      RelationshipWithSelectList instances = Relationship.getSelectRelationshipData(context, listInstance, listSelect);
      for (int i = 0; i < instances.size(); i++) {
        RelationshipWithSelect instanceObject = (RelationshipWithSelect) instances.getElement(i);
        String instancePID = instanceObject.getSelectData("physicalid");
        String exprCompiledForm = instanceObject.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
        ConfigTrace.Trace(LOGGER, "previous compiled form for instance " + instancePID + " : " + exprCompiledForm);
        // An instance whose stored compiled form is empty or missing keeps the ExpressionCfgData
        // created in fillMaps.
        if(instancePID != null && !instancePID.isEmpty()
            && exprCompiledForm != null && !exprCompiledForm.isEmpty()) {
          ExpressionCfgData expConfig = this.instancePIDsToCurrentEffs.get(instancePID);
          if(expConfig != null) {
            expConfig.exprCompiledForm = exprCompiledForm;
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * retrieve the data on configured references
   *
   * @param context
   *              the user context
   * @param referencesToLoad
   *              the references to navigate to
   * @param modelPIDsByReference
   *              the models to get from the context
   * @throws Exception
   *               if any problem occurs
   */
  private void queryReferences(final Context context, final HashSet<String> referencesToLoad, final Map<String, List<String>> modelPIDsByReference) throws Exception {
    final String METHOD_NAME = "queryReferences";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "referencesToLoad size : " + referencesToLoad.size());
    if(referencesToLoad.size() > 0) {
      HashMap<String, String> mapOfReferenceForSR = new HashMap<String, String>();
      HashSet<String> mapOfContexts = new HashSet<String>();

      StringList listRefs = new StringList();
      listRefs.addAll(referencesToLoad);
      StringList listSelect = new StringList();
      listSelect.add("physicalid");
      listSelect.add("id");
      listSelect.add("type");
      listSelect.add("revision");
      listSelect.add("attribute[PLMEntity.V_Name]");
      listSelect.add("attribute[PLMEntity.PLM_ExternalID]");
      listSelect.add("attribute[PLMReference.V_EffectivityKind]");
      listSelect.add("attribute[PLMReference.V_hasConfigContext]");
      listSelect.add("attribute[PLMEntity.V_usage]");
      listSelect.add("interface[XCADExtension]");
      listSelect.add("attribute[PLMCoreReference.V_ChangeHistory]");
      listSelect.add("attribute[PLMReference.V_AuthorityControl]");
      // Callers pass null when only the configured entities are needed and no models should be
      // collected.
      if (modelPIDsByReference != null) { // no need to fetch the contexts if we won't ask for the models afterwards
        // we need as well the context that are connected to it
        listSelect.add("from[VPLMrel/PLMConnection/V_Owner].to.physicalid");
        listSelect.add("from[VPLMrel/PLMConnection/V_Owner].to.type.kindof[VPMCfgContext]");
      }
      BusinessObjectWithSelectList configuredRefs = BusinessObject.getSelectBusinessObjectData(context, listRefs, listSelect, false);
      for (int i = 0; i < configuredRefs.size(); i++) {
        BusinessObjectWithSelect bows = (BusinessObjectWithSelect) configuredRefs.getElement(i);
        String refPID = bows.getSelectData("physicalid");
        String refID = bows.getSelectData("id");
        String refType = bows.getSelectData("type");
        String refRev = bows.getSelectData("revision");
        String refName = bows.getSelectData("attribute[PLMEntity.V_Name]");
        String refExternalID = bows.getSelectData("attribute[PLMEntity.PLM_ExternalID]");
        String refEffKind = bows.getSelectData("attribute[PLMReference.V_EffectivityKind]");
        String refHasContext = bows.getSelectData("attribute[PLMReference.V_hasConfigContext]");
        String refV_usage = bows.getSelectData("attribute[PLMEntity.V_usage]");
        String refXCADExtension = bows.getSelectData("interface[XCADExtension]");
        String v_changeHistory = bows.getSelectData("attribute[PLMCoreReference.V_ChangeHistory]");
        String v_authorityControl = bows.getSelectData("attribute[PLMReference.V_AuthorityControl]");
        StringList contextPIDs = null;
        StringList isContext = null;
        if (modelPIDsByReference != null) {
          contextPIDs = bows.getSelectDataList("from[VPLMrel/PLMConnection/V_Owner].to.physicalid");
          isContext = bows.getSelectDataList("from[VPLMrel/PLMConnection/V_Owner].to.type.kindof[VPMCfgContext]");
        }

        if (refPID != null && !refPID.isEmpty() && refType != null && !refType.isEmpty()) {

          ConfigTrace.Trace(LOGGER, "storing reference " + refPID + " " + refType + "  effectivity kind (DB) : " + refEffKind);

          IConfiguredEntity refConfig = new ConfiguredEntityVPLM(context, refPID, refID, refType, refRev, refName, refExternalID, refEffKind, refHasContext, refV_usage, refXCADExtension, v_changeHistory, v_authorityControl,
                                                                 null, null);
          ((ConfiguredEntityVPLM) refConfig).disablePOChecks();
          // A reference queried more than once replaces its earlier entity.
          this.refPIDsToConfiguredEntity.put(refPID, refConfig);

          // The database kind must be non-empty even when the input sets a new kind; otherwise the
          // reference's contexts are not followed.
          if (modelPIDsByReference != null && contextPIDs != null && contextPIDs.size() > 0 && isContext != null && isContext.size() > 0 && refEffKind != null && !refEffKind.isEmpty()) {
            // we need to check if the ref has contexts
            for (int j = 0; j < contextPIDs.size(); j++) {
              // The two select lists are read by the same index, so their entries are taken as
              // pairs describing the same connection.
              String contextPID = contextPIDs.get(j);
              String isTRUE = isContext.get(j);
              if (contextPID != null && !contextPID.isEmpty() && isTRUE != null && !isTRUE.isEmpty() && isTRUE.equalsIgnoreCase("TRUE")) {
                // A kind being set in the input overrides the value stored in the database.
                String effKindToRefer = refEffKind;
                String modifiedEffectivityKind = this.mapOfModifiedEffKindForRef.get(refPID);
                if(modifiedEffectivityKind != null && !modifiedEffectivityKind.isEmpty()) {
                  effKindToRefer = modifiedEffectivityKind;
                  ConfigTrace.Trace(LOGGER, "the effectivity kind attribute of the reference is being changed to " + modifiedEffectivityKind);
                }
                // A kind of "0" leads to no navigation. Any other value sends the context to
                // navigateToModels and enables the checks.
                if (!effKindToRefer.equals("0")) {
                  ConfigTrace.Trace(LOGGER, "there is some criteria enabled, adding the VPMCfgContext " + contextPID + " to the reference " + refPID);
                  // we need to navigate the context to get the Model
                  mapOfReferenceForSR.put(contextPID, refPID);
                  mapOfContexts.add(contextPID);
                  this.isRealConfiguredReferences = true;
                } else {
                  ConfigTrace.Trace(LOGGER, "no criteria enabled, no further process");
                }
              }
            }
          }
        }
      }
      if (modelPIDsByReference != null && mapOfReferenceForSR.size() > 0 && mapOfContexts.size() > 0) {
        navigateToModels(context, modelPIDsByReference, mapOfReferenceForSR, mapOfContexts);
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * query the existing instances which does not have effectivity in the input data
   *
   * @param context
   *              the user context
   * @param aloneExistingInstances
   *              the instances to query the effectivities
   * @param mapOfInstancesAttributes
   *              the attribute values on the instances
   * @throws Exception
   *               if any problem occurs
   */
  private void queryAloneExistingInstances(final Context context, final HashSet<String> aloneExistingInstances, final Map<String, Map<String, Object>> mapOfInstancesAttributes) throws Exception {
    final String METHOD_NAME = "queryAloneExistingInstances";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "aloneExistingInstances size : " + aloneExistingInstances.size());
    if(aloneExistingInstances.size() > 0) {
      HashSet<String> referencesToLoad = new HashSet<String>();

      StringList listInstance = new StringList();
      listInstance.addAll(aloneExistingInstances);
      StringList listSelect = new StringList();
      listSelect.add("physicalid");
      listSelect.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
      listSelect.add("attribute[PLMInstance.V_hasConfigEffectivity]");
      listSelect.add("from.physicalid");
      RelationshipWithSelectList listRel = Relationship.getSelectRelationshipData(context, listInstance, listSelect);
      for (int i = 0; i < listRel.size(); i++) {
        RelationshipWithSelect rws = (RelationshipWithSelect) listRel.getElement(i);
        String instancePID = rws.getSelectData("physicalid");
        String compiledForm = rws.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
        String hasConfigEffAttrValue = rws.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");
        String refPID = rws.getSelectData("from.physicalid");
        ConfigTrace.Trace(LOGGER, "alone instance " + instancePID + " Compiled Form : " + compiledForm);
        ConfigTrace.Trace(LOGGER, "    has effectivity " + hasConfigEffAttrValue + "  Parent reference : " + refPID);
        referencesToLoad.add(refPID);
        // This is filled the same way as in fillMaps, so the analysis finds these instances under
        // their parent reference.
        List<String> listOfInstances = this.refPIDsToInstancePIDs.get(refPID);
        if(listOfInstances == null) {
          listOfInstances = new ArrayList<String>();
          this.refPIDsToInstancePIDs.put(refPID, listOfInstances);
        }
        listOfInstances.add(instancePID);

        String crudOperation = null;
        String stringListExprToSet = null;
        Map<String, Object> mapOfAttributesOnInstance = mapOfInstancesAttributes.get(instancePID);
        if(mapOfAttributesOnInstance != null && mapOfAttributesOnInstance.size() > 0) {
          Object potResult = mapOfAttributesOnInstance.get("CRUD");
          if(potResult != null && potResult instanceof String ) {
            crudOperation = (String) potResult;
          }
          potResult = mapOfAttributesOnInstance.get("V_EffectivityCompiledForm");
          if(potResult != null && potResult instanceof String ) {
            stringListExprToSet = (String) potResult;
          }
        }
        // The same queueing rules apply as for instances with an effectivity in the input. In post
        // process nothing is queued.
        if (isPreProcess) {
          if ("Create".equals(crudOperation)) {
            this.instancePIDsToProcessNewFrozen.put(instancePID, Boolean.TRUE);
          } else {
            // existing instance: check if its current effectivity can be replaced
            this.instancePIDsToProcessSameFrozen.put(instancePID, Boolean.TRUE);
            if (setOfGloballyModifiedInstances.contains(instancePID)) {
              this.instancePIDsToProcessNewFrozen.put(instancePID, Boolean.TRUE);
              ConfigTrace.Trace(LOGGER, "    has modification for other attributes than configuration ones, first type of check is also necessary");
            }
          }
        } else {
          ConfigTrace.Trace(LOGGER, "in prostprocess ignore this instance");
        }


        /* effectivity values that are set in the database (currentform) that we will check (DB) */
        ExpressionCfgData expCfgData = new ExpressionCfgData();
        if (compiledForm != null) {
          expCfgData.exprCompiledForm = compiledForm;
        }
        this.instancePIDsToCurrentEffs.put(instancePID, expCfgData);

        /* effectivity values that we want to set (postopened form) */
        expCfgData = new ExpressionCfgData();
        // With no new compiled form in the input, the stored form is used on both sides: for a
        // stored form F, current is F and new is F.
        if (stringListExprToSet != null) {
          expCfgData.exprCompiledForm = stringListExprToSet;
        } else {
          if (compiledForm != null) {
            expCfgData.exprCompiledForm = compiledForm;
          }
        }
        this.instancePIDsToNewEffsToSet.put(instancePID, expCfgData);
      }

      // Models for these references come from their configuration contexts, since no effectivity
      // in the input names them.
      queryReferences(context, referencesToLoad, this.refPIDsToModelPIDs);
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * returns the models along the contexts
   *
   * @param context
   *              the user context
   * @param modelPIDsByReference
   *              the map of models by reference
   * @param mapOfReferenceForSR
   *              the map of references for each SR
   * @param mapOfContexts
   *              the list of contexts
   * @throws Exception
   *               if any problem occurs
   */
  private void navigateToModels(final Context context, final Map<String, List<String>> modelPIDsByReference, final HashMap<String, String> mapOfReferenceForSR, final HashSet<String> mapOfContexts)
      throws Exception {

    final String METHOD_NAME = "navigateToModels";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "mapOfContexts size : " + mapOfContexts.size());
    if(mapOfContexts.size() > 0) {
      StringList allSRs = new StringList();
      Map<String, String> mapOfContextForSR = new HashMap<String, String>();

      StringList listObjectPIDs = new StringList();
      listObjectPIDs.addAll(mapOfContexts);
      StringList listSelect = new StringList();
      listSelect.add("physicalid");
      listSelect.add("paths[SemanticRelation].path.id");
      BusinessObjectWithSelectList objectList = BusinessObject.getSelectBusinessObjectData(context, listObjectPIDs, listSelect, false);
      for (int i = 0; i < objectList.size(); i++) {
        BusinessObjectWithSelect bows = (BusinessObjectWithSelect) objectList.getElement(i);
        String objectPID = bows.getSelectData("physicalid");
        StringList SRsLists = bows.getSelectDataList("paths[SemanticRelation].path.id");
        allSRs.addAll(SRsLists);
        for (int j = 0; j < SRsLists.size(); j++) {
          mapOfContextForSR.put(SRsLists.get(j), objectPID);
        }
      }

      if(allSRs.size() > 0) {
        readContextSRs(context, allSRs, mapOfContextForSR, mapOfReferenceForSR, modelPIDsByReference);
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * query information from the SR
   *
   * @param context
   *              the user context
   * @param allSRs
   *              list of SR
   * @param mapOfContextForSR
   *              the context for each SR
   * @param mapOfReferenceForContext
   *              the list of references
   * @param modelPIDsByReference
   *              the map of models by reference
   * @throws Exception
   *               if any problem occurs
   */
  private void readContextSRs(final Context context, final StringList allSRs, final Map<String, String> mapOfContextForSR, final HashMap<String, String> mapOfReferenceForContext,
                              final Map<String, List<String>> modelPIDsByReference) throws Exception {
    final String METHOD_NAME = "readContextSRs";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "allSRs size : " + allSRs.size());
    if(allSRs.size() > 0) {
      StringList listSelect = new StringList();
      listSelect.add("id");
      listSelect.add("element[0].physicalid");
      listSelect.add("attribute[RoleSemantics]");
      for (Iterator<?> iterator = Path.getSelectPathData(context, allSRs.toArray(new String[allSRs.size()]), listSelect).iterator(); iterator.hasNext();) {
        PathWithSelect pws = (PathWithSelect) iterator.next();
        String srPID = pws.getSelectData("id");
        String terminalPID = pws.getSelectData("element[0].physicalid");
        String srRoleSemantics = pws.getSelectData("attribute[RoleSemantics]");
        // Only attached-model relations give models; other roles are ignored.
        if (srRoleSemantics != null && !srRoleSemantics.isEmpty() && srRoleSemantics.equals("CFG_AttachedModelReference")) {

          String contextPID = mapOfContextForSR.get(srPID);
          if(contextPID != null && !contextPID.isEmpty()) {
            String refPID = mapOfReferenceForContext.get(contextPID);
            if(refPID != null && !refPID.isEmpty()) {
              HashSet<String> modelPIDs = new HashSet<String>();
              ConfigTrace.Trace(LOGGER, "Model " + terminalPID + " is associated to reference " + refPID);
              modelPIDs.add(terminalPID);
              List<String> listOfModels = modelPIDsByReference.get(refPID);
              if(listOfModels == null) {
                listOfModels = new ArrayList<String>();
                modelPIDsByReference.put(refPID, listOfModels);
              }
              // The model found here is merged with the models already listed for the reference.
              if(listOfModels.size() > 0) {
                modelPIDs.removeAll(listOfModels);
              }
              if(modelPIDs.size() > 0) {
                listOfModels.addAll(modelPIDs);
              }
            }
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * process the instances that are being created
   *
   * @param context
   *              the user context
   * @param aloneNewInstances
   *              list of instances for which no effectivity exists in the user interface data
   * @param mapOfInstancesAttributes
   *              the attribute values on the instances
   * @param mapOfReferencesAttributes
   *              the attribute values on the references
   * @throws Exception
   *               if any problem occurs
   */
  private void processAloneNewInstances(final Context context, final HashSet<String> aloneNewInstances, final Map<String, Map<String, Object>> mapOfInstancesAttributes,
                                        final Map<String, Map<String, Object>> mapOfReferencesAttributes) throws Exception {
    final String METHOD_NAME = "processAloneNewInstances";
    ConfigTrace.TraceIn(LOGGER, METHOD_NAME);

    ConfigTrace.Trace(LOGGER, "aloneNewInstances size : " + aloneNewInstances.size());
    if(aloneNewInstances.size() > 0) {
      HashSet<String> referencesToLoad = new HashSet<String>();

      for (String instancePID : aloneNewInstances) {
        String parentRefPID = null;
        Map<String, Object> mapOfAttributesOnInstance = mapOfInstancesAttributes.get(instancePID);
        if(mapOfAttributesOnInstance != null && mapOfAttributesOnInstance.size() > 0) {
          Object potResult = mapOfAttributesOnInstance.get("V_Owner");
          if(potResult != null && potResult instanceof String ) {
            parentRefPID = (String) potResult;
          }
        }
        // Without a String V_Owner in the input, the instance is skipped: it enters no map and
        // stays in the caller's input.
        if (parentRefPID != null) {
          String parentCRUDOperation = null;
          String parentRef_HasConfigContext = null;
          Map<String, Object> mapOfAttributesOnRef = mapOfReferencesAttributes.get(parentRefPID);
          if(mapOfAttributesOnRef != null && mapOfAttributesOnRef.size() > 0) {
            Object potResult = mapOfAttributesOnRef.get("CRUD");
            if(potResult != null && potResult instanceof String ) {
              parentCRUDOperation = (String) potResult;
            }
            potResult = mapOfAttributesOnRef.get("V_hasConfigContext");
            if(potResult != null && potResult instanceof String ) {
              parentRef_HasConfigContext = (String) potResult;
            }
          }
          /* we check if the parent reference is created */
          if ("Create".equals(parentCRUDOperation)) {
            ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has " + parentRefPID + " as parent reference that is being created");
            /* we check if the parent reference has a configuration context attached */
            if ("TRUE".equals(parentRef_HasConfigContext)) {
              if (isPreProcess) {
                ConfigTrace.Trace(LOGGER, "The parent reference " + parentRefPID + " has Model attached but we leave it for postprocess");
              } else {
                ConfigTrace.Trace(LOGGER, "The parent reference " + parentRefPID + " has Model attached, in postprocess we can run a query");
                referencesToLoad.add(parentRefPID);
                this.instancePIDsToProcessNewFrozen.put(instancePID, Boolean.TRUE);
              }
            } else {
              // These instances are removed from the caller's input after a validated pre process.
              ConfigTrace.Trace(LOGGER, "The parent reference " + parentRefPID + " does not have Model attached, no need to check anything");
              this.setNothingInstances.add(instancePID);
            }
          } else { /* the instance is new but the corresponding reference is not */
            // For a parent that already exists, the query works in pre process. The post process
            // skips the instance because it was handled then.
            if (isPreProcess) {
              ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has " + parentRefPID + " as parent reference that already exists, query is possible");
              referencesToLoad.add(parentRefPID);
              this.instancePIDsToProcessNewFrozen.put(instancePID, Boolean.TRUE);
            } else {
              ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has " + parentRefPID + " as parent reference that already exists, already checked during preprocess");
            }
          }

          List<String> listOfInstances = this.refPIDsToInstancePIDs.get(parentRefPID);
          if(listOfInstances == null) {
            listOfInstances = new ArrayList<String>();
            this.refPIDsToInstancePIDs.put(parentRefPID, listOfInstances);
          }
          listOfInstances.add(instancePID);

          /* effectivity values that are set in the database (currentform) that we will check (DB) */
          ExpressionCfgData expCfgData = new ExpressionCfgData();
          // A new instance without an effectivity in the input has no expression on either side,
          // so both forms are empty.
          expCfgData.exprCompiledForm = "";
          this.instancePIDsToCurrentEffs.put(instancePID, expCfgData);

          /* effectivities values that we want to set (postopened form) */
          expCfgData = new ExpressionCfgData();
          expCfgData.exprCompiledForm = "";
          this.instancePIDsToNewEffsToSet.put(instancePID, expCfgData);

        }
      }

      /* we read the parent references */
      queryReferences(context, referencesToLoad, this.refPIDsToModelPIDs);
    }

    ConfigTrace.TraceOut(LOGGER);
  }

}
