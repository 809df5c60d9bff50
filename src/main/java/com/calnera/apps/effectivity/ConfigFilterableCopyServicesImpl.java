/*
 * Pastes effectivities pairwise, by list position, from source instances onto target instances.
 * copyEffectivities rejects empty lists and lists of different sizes, builds one filterable list
 * per side through ConfigFilterablesFactory, and counts how often each target occurs. It then
 * walks the pairs and gives each target one result message from a chain of checks; only a pair
 * that passes every check gets copyExpression. The private helpers read a physical id, turn the
 * Change Action check's exception into a boolean, and compare the models of the source expression
 * with those attached to the target's parent reference.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Copies the effectivity of each source instance onto the target instance at the same position;
 * the two lists must hold as many instances, at least one.
 */
public class ConfigFilterableCopyServicesImpl implements IConfigFilterableCopyServices
{
  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * The result of each target instance (by physical id) is a message: pasted, no effectivity, or
   * why the copy is not possible.
   */
  @Override
  public Map<String, String> copyEffectivities(Context context, TypeOfCopy typeOfCopy, List<INavBusConnection> sourceConnections,
      List<INavBusConnection> targetConnections) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "copyEffectivities");
    // The emptiness check comes first, so two empty lists report "Input list empty" rather than a
    // size mismatch.
    if (sourceConnections.isEmpty() || targetConnections.isEmpty()) {
      ConfigTrace.TraceOut(LOGGER);
      throw new Exception("Input list empty");
    }
    if (sourceConnections.size() != targetConnections.size()) {
      ConfigTrace.TraceOut(LOGGER);
      throw new Exception("The two input lists do not have the same number of instances");
    }
    // Results keep target order; a target listed twice is written twice under the same key with
    // the same error message.
    Map<String, String> results = new LinkedHashMap<String, String>();
    ConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
    IConfigNavListOfFilterables sources = factory.createListOfFilterables(context, sourceConnections);
    IConfigNavListOfFilterables targets = factory.createListOfFilterables(context, targetConnections);

    // Every target is counted before the loop so that each occurrence of a duplicate, the first
    // included, gets the error; e.g. targets [T1, T2, T1] give T1 a count of 2 and T2 a count of
    // 1.
    Map<String, Integer> targetCount = new HashMap<String, Integer>();
    for (INavBusConnection target : targetConnections)
      targetCount.merge(physicalID(target), 1, Integer::sum);

    for (int i = 0; i < targetConnections.size(); i++) {
      String targetPID = physicalID(targetConnections.get(i));
      String sourcePID = physicalID(sourceConnections.get(i));
      IConfigNavFilterable source = sources.getFilterable(sourcePID);
      IConfigNavFilterable target = targets.getFilterable(targetPID);
      String result;
      // The duplicate check runs first, so nothing is pasted onto a target that appears more than
      // once; get never returns null here because every target was counted.
      if (targetCount.get(targetPID) > 1) {
        result = "Error, target instance found multiple times";
      } else if (source == null || target == null || !source.hasEffectivity(context)) {
        result = "No Effectivity";
      } else if (isControlledByCA(context, sources, sourcePID)) {
        result = "The source instance is controlled by a Change Action, copy is not possible";
      } else if (isControlledByCA(context, targets, targetPID)) {
        result = "The target instance is controlled by a Change Action, paste is not possible";
      } else if (!areModelsCompatible(context, source, target)) {
        result = "Not possible to copy the effectivity because of incompatible attached Models";
      } else {
        ((IConfigPrivateNavFilterable) target).copyExpression(context, source.getEffectivity(context));
        result = "Effectivity pasted successfully";
      }
      ConfigTrace.Trace(LOGGER, sourcePID + " -> " + targetPID + " : " + result);
      results.put(targetPID, result);
    }
    ConfigTrace.TraceOut(LOGGER);
    return results;
  }

  private static String physicalID(INavBusConnection connection)
  {
    return ((IOxIdentifiable) connection).getOxid().getPhysicalid();
  }

  /** The check throws when the instance is controlled by a Change Action. */
  private static boolean isControlledByCA(Context context, IConfigNavListOfFilterables list, String instancePID)
  {
    // isInstanceControlledByCA reports control by throwing; any exception, whatever its cause,
    // counts as controlled and blocks the copy.
    try {
      ((IConfigPrivateNavListOfFilterables) list).isInstanceControlledByCA(context, instancePID);
      return false;
    } catch (Exception e) {
      return true;
    }
  }

  /** Whether the parent reference of the target has every model the source effectivity is written with. */
  private static boolean areModelsCompatible(Context context, IConfigNavFilterable source, IConfigNavFilterable target) throws Exception
  {
    ExpressionCfgData sourceData = ((IConfigPrivateNavFilterable) source).getExprData(context);
    IConfiguredEntity targetReference = target.getParentReference(context);
    // Missing expression data or a missing parent reference is treated as incompatible, so nothing
    // is pasted.
    if (sourceData == null || targetReference == null)
      return false;
    // the list builds its references without their ConfiguredReference data: the models are read from the reference itself
    IConfiguredEntity storedReference = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context)
        .CreateConfiguredEntity(context, targetReference.getPhysicalID());
    List<String> targetModels = storedReference == null ? null : storedReference.getAttachedModels(context);
    // Every dictionary of the source must be attached to the target reference: source [M1] against
    // target [M1, M2] passes, source [M1, M3] against target [M1] fails, and an empty source list
    // passes.
    return targetModels != null && targetModels.containsAll(sourceData.listOfOrderedCriteriaDictionaries);
  }
}
