/*
 * Declares the internal operations on a list of instances with unified effectivities, beyond those
 * of the public list interface. They cover splitting the instances into filterable and
 * non-filterable ones, reading the reference and instance data held per PID, and detaching part of
 * the list. They also cover copying and pasting effectivities, rejecting a change action and
 * finding the instances impacted when two change actions are stacked. split,
 * extractNonProcessableInstances and deepCopyOfList each return another list of this type, so
 * their result can be passed back into pasteEffectivities with a map from source to target
 * instance PIDs.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices.InstanceInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * The internal members of a list of instances with unified effectivities.
 */
public interface IConfigPrivateNavUEListOfFilterables extends IConfigNavUEListOfFilterables
{
  public void unsetEffectivity(Context context, String instancePID) throws Exception;

  public boolean isThereAtLeastOneFilterable();

  public List<String> getListOfFilterableInstancePIDs();

  public boolean isThereAtLeastOneNonFilterable();

  public List<String> getListOfNonFilterableInstancePIDs();

  public Map<String, ConfigUnifiedEffectivitiesReferenceData> getReferenceData();

  public Map<String, ConfigUnifiedEffectivitiesInstanceData> getInstanceData();

  public boolean hasInstancesToProcess();

  public IConfigPrivateNavUEListOfFilterables extractNonProcessableInstances(Context context) throws Exception;

  public IConfigPrivateNavUEListOfFilterables split(Set<String> instancePIDs) throws Exception;

  public IConfigPrivateNavUEListOfFilterables deepCopyOfList(Context context) throws Exception;

  /**
   * Pastes from another list, using the map to find the target instance PID for each source
   * instance PID.
   */
  public void pasteEffectivities(Context context, IConfigPrivateNavUEListOfFilterables listOfFilterables, Map<String, String> sourceInstancePIDToTargetInstancePIDs) throws Exception;

  /**
   * Pastes effectivity data already keyed by target instance PID, with no source list involved.
   */
  public void pasteEffectivities(Context context, Map<String, EffectivityCfgData> effectivitiesByInstancePID) throws Exception;

  public void rejectGivenChangeAction(Context context, String changeActionPID) throws Exception;

  /**
   * Both change action PIDs are needed to report which instances the pair affects.
   */
  public List<InstanceInfo> getImpactedInstancesForStacking(Context context, String firstChangeActionPID, String secondChangeActionPID) throws Exception;
}
