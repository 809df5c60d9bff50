package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionConfigurationRevisionUtil;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionForConfigurationRevision;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.ConfigNavEffExtractForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Maintains the ConfigurationBaselineEffectivity rels ("photos") that link instances to one
 * ConfigurationRevision. Each compute method follows the same plan: read the existing rels, sort
 * them with computeOperations, create, update the attributes, then delete. On an update failure
 * only the creations of the same call are rolled back.
 */
public class ConfigurationRevisionEffectivityManager
{
  private String cfgRevPID            = null;
  private String rootReferencePID     = null;

  /**
   * Neither PID is checked. cfgRevPID selects the effectivities that are read and is the target of
   * new ones. rootReferencePID is the only parent reference accepted for added instances, and it
   * is also handed to the change-action tool.
   */
  public ConfigurationRevisionEffectivityManager(String id, String referencePID)
  {
    ConfigTrace.TraceIn("ConfigRevisionModeler", "ConfigurationRevisionEffectivityManager");
    cfgRevPID        = id;
    rootReferencePID = referencePID;
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }
  
  /**
   * Recomputes this ConfigurationRevision's effectivities from change actions. It returns false
   * without writing anything when the effectivity relationship type is not declared, while the
   * instance-based methods throw in that case. The order is create, update, delete: created rels
   * must exist before the update fills their attributes, and deletions run only after every update
   * succeeded. explicitlySelectedInstancePIDs and itemsOfAmoToRevise must be non-null.
   */
  public boolean computeEffectivitiesFromChangeActions(Context context, HashSet<String> explicitlySelectedInstancePIDs, HashMap<String, HashMap<String, String>> itemsOfAmoToRevise, HashSet<String> setOfDeltaPlusCAs, HashSet<String> setOfDeltaMinusCAs) throws Exception
  {
    ConfigTrace.TraceIn("ConfigRevisionModeler", "computeEffectivitiesFromChangeActions");
    // if there is a delta, log it for easier debugging
    if (setOfDeltaPlusCAs!=null)
      ConfigTrace.Trace("ConfigRevisionModeler", "setOfDeltaPlusCAs  : "+setOfDeltaPlusCAs);
    if (setOfDeltaMinusCAs!=null)
      ConfigTrace.Trace("ConfigRevisionModeler", "setOfDeltaMinusCAs : "+setOfDeltaMinusCAs);
    // check if the relationship type is declared, if not we cannot continue
    ConfigurationRevisionTools dataTool = new ConfigurationRevisionTools();
    if (!dataTool.isCfgRevEffRelationshipTypeDeclared(context)) 
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "the effectivities cannot be computed because their type is not declared");
      return false; // STOP HERE
    }

    HashSet<String> impactedInstancePIDs = new HashSet<String>();
    // this set is used to manage impacted instance which are not impacted anymore when the delta is removed
    HashSet<String> unchangedInstancePIDs = new HashSet<String>();
    HashSet<String> instancePIDsToUpdate = new HashSet<String>();

    // the *explicit* Change Actions may impact some instance
    // just keep a list of all instances and of associated Change Actions
    HashMap<String, ArrayList<String>> finalImpactedItemsForModifedAMO = null;
    // With an empty itemsOfAmoToRevise no CA is evaluated, not even the delta-plus ones.
    // impactedInstancePIDs then stays empty and finalImpactedItemsForModifedAMO stays null, so any
    // update later writes UserSelection "TRUE" and clears SelectedFromChanges.
    if (itemsOfAmoToRevise.size()>0)
    {
      for (String impactedAMO : itemsOfAmoToRevise.keySet())
      {
        instancePIDsToUpdate.add(impactedAMO);
        // retrieve implicits modified Items
        HashMap<String, String> impactedInstancesForImplicitAMO = itemsOfAmoToRevise.get(impactedAMO);
        for (String impactedItem : impactedInstancesForImplicitAMO.keySet())
        {
          String explicitAMOFromWhereImpactedItemComes = impactedInstancesForImplicitAMO.get(impactedItem);
          instancePIDsToUpdate.add(impactedItem);
        }
      }
      // Both the outer and the inner keys of itemsOfAmoToRevise go in as explicit change-action
      // PIDs. getImpactedInstances also adds the delta-plus CAs to instancePIDsToUpdate, and the
      // set is later passed on as the visited instances for the effectivity data.
      finalImpactedItemsForModifedAMO = getImpactedInstances(context, instancePIDsToUpdate, impactedInstancePIDs, setOfDeltaPlusCAs, unchangedInstancePIDs);
    }
    // add all instances which are explicitely selected
    instancePIDsToUpdate.addAll(explicitlySelectedInstancePIDs);
    
    // now access the effectivity relationship between the root reference and the instances (a comp of this comp...)
    // during the 1st save operation, it is normal to not have any existing effectivity relationship there
    Map<String, ConfigurationRevisionEffectivity> allCurrentEffectivityPIDs = dataTool.getExistingCfgRevEffFromCfgRev(context, cfgRevPID);
    
    // based on what exists/must exist, decide what has to be created, updated or deleted
    ArrayList<String>           effectivityPIDsToDelete = new ArrayList<String>();
    HashMap<String, String>     effectivityPIDsToUpdate = new HashMap<String, String>();
    HashSet<String>             instancePIDsToCreate    = new HashSet<String>();
    // fromChangeActionProcess is true and the delta-minus CAs are passed as removedSetOfCA, so an
    // inherited CA effectivity that references a removed CA is updated instead of kept.
    computeOperations(
        // OUT
        effectivityPIDsToDelete, effectivityPIDsToUpdate, instancePIDsToCreate,
        // IN
        context, true, allCurrentEffectivityPIDs, impactedInstancePIDs, unchangedInstancePIDs, false, setOfDeltaMinusCAs
    );

    // perform effectivity relationships creation if necessary
    ArrayList<String> createdEffectivityPIDs = createConfigurationRevisionEffectivities(context, instancePIDsToCreate, effectivityPIDsToUpdate);
    
    // perform effectivity relationships update if necessary
    try
    {
      // On failure only the rels created in this call are removed. Updates already applied stay,
      // and the planned deletions are not run.
      updateConfigurationRevisionEffectivities(context, effectivityPIDsToUpdate, instancePIDsToUpdate, finalImpactedItemsForModifedAMO, null, instancePIDsToCreate);
    }
    catch (Exception e)
    {
      // there was a pb while updating the created photos, so we antecede the issue, and delete what we created
      ConfigTrace.Trace("ConfigRevisionModeler", "There was an issue while updating the instances, so we delete all photos that got created here");
      deleteConfigurationRevisionEffectivities(context, createdEffectivityPIDs);
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      throw e; // THROW
    }

    // perform effectivity relationships deletion if necessary
    deleteConfigurationRevisionEffectivities(context, effectivityPIDsToDelete);
    
    // exit
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return true; // NORMAL END
  }

  /**************************************************************************************/
  /*
   * For a set of change action PIDs, get the list of impacted instances, keeping for each
   * instance the list of the change actions impacting it
   */
  private HashMap<String, ArrayList<String>> getImpactedInstances(Context context, HashSet<String> setOfChangeActionPIDs, HashSet<String> impactedInstancePIDs, HashSet<String> setOfDeltaPlusCAs, HashSet<String> unchangedInstancePIDs) throws Exception
  {
    // Expands the given explicit CAs with their implicit CAs through the change-action tool. It
    // fills impactedInstancePIDs with every instance they impact, and unchangedInstancePIDs with
    // those impacted only by CAs outside the delta-plus set. It returns, per instance, the PIDs of
    // the CAs impacting it, one entry per impact, so duplicates are possible; convertListToString
    // removes them before storage. The map may be empty but is never null.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "getImpactedInstances");

    // this map will be filled up but remember it is a unique list, in case several CAs target the same instance !
    // the unchanged flag will be true by default... unless one CA is marking this instance as changed...
    HashMap<String, Boolean> currentImpactedInstances = new HashMap<String, Boolean>();
    
    // Change Actions may impact several instances, keep an array associated to each instance
    HashMap<String, ArrayList<String>> changeActionsForInstances = new HashMap<String, ArrayList<String>>();

    // instantiate tool
    IChangeActionConfigurationRevisionUtil amoTool = ChangeActionFactory.CreateChangeActionFactory().createConfigurationRevisionUtil("getImplicitChanges", rootReferencePID, new HashSet<String>());
    amoTool.loadAMOs(context);
    // only filter types here
    List<String> listOfAllFilterableTypes = TypeServices.getListOfAllFilterableTypes(context);
    List<String> listOfReferencesToFilter = new ArrayList<String>();
    amoTool.filterAMOsForTypes(context, listOfReferencesToFilter, listOfAllFilterableTypes);

    // add the delta CAs to the explicit change actions
    if (setOfDeltaPlusCAs!=null)
    {
      // setOfChangeActionPIDs is the caller's set, so the caller sees the delta-plus CAs in it
      // afterwards. When setOfDeltaPlusCAs is null, every impact below counts as a change and
      // unchangedInstancePIDs stays empty.
      ConfigTrace.Trace("ConfigRevisionModeler", "adding a list of CA from the delta");
      setOfChangeActionPIDs.addAll(setOfDeltaPlusCAs);
    }
    // set the explicit change actions
    amoTool.setExplicitChangeActionPhysicalIds(setOfChangeActionPIDs);

    // compute implicit AMO from explicit AMO 
    List<IChangeActionForConfigurationRevision> activeListOfChangeActions = amoTool.compute(context);
    // A null result leaves both output sets untouched and returns an empty map.
    if (activeListOfChangeActions!=null)
    {
      for (int i=0, s=activeListOfChangeActions.size(); i<s; i++)
      {
        IChangeActionForConfigurationRevision curChangeAction = activeListOfChangeActions.get(i);
        ConfigTrace.Trace("ConfigRevisionModeler", "current ChangeAction PID : "+curChangeAction.getPhysicalId());
        // check if the change action is explicit or implicit
        if (!setOfChangeActionPIDs.contains(curChangeAction.getPhysicalId()))
          continue; // CONTINUE only, ignore implicit at first as we want to take only explicit
        // explicit CA are added first
        Set<String> impactedInstances = (Set<String>) (Set) curChangeAction.getImpactedItems();
        Iterator<String> itImpactedInstances = impactedInstances.iterator();
        while (itImpactedInstances.hasNext())
        {
          String currentItemPID = itImpactedInstances.next();
          ConfigTrace.Trace("ConfigRevisionModeler", "   impacted instance PID : "+currentItemPID);
          impactedInstancePIDs.add(currentItemPID);
          // if several CA are impacting on instance, it will be added for each CA
          ArrayList<String> changeActionForThisInstance = changeActionsForInstances.get(currentItemPID);
          if (changeActionForThisInstance==null)
          {
            changeActionForThisInstance = new ArrayList<String>();
            changeActionsForInstances.put(currentItemPID, changeActionForThisInstance);
          }
          changeActionForThisInstance.add(curChangeAction.getPhysicalId());
          // true means unchanged and false means changed. false is always written, while true is
          // written only when the instance has no entry yet, so false wins in any order. CA1 (not
          // in the delta) then CA2 (in the delta) gives false, and CA2 then CA1 also gives false.
          if ((setOfDeltaPlusCAs!=null) && (!setOfDeltaPlusCAs.contains(curChangeAction.getPhysicalId())))
          {
            if (currentImpactedInstances.get(currentItemPID)==null)
            { // for optimization, only set the unchanged flag if one does not exist yet, else ignore as we keep the 1st value
              ConfigTrace.Trace("ConfigRevisionModeler", "      this instance is not logged yet, so add it assuming it will be unchanged");
              currentImpactedInstances.put(currentItemPID, true);
            }
            else
              ConfigTrace.Trace("ConfigRevisionModeler", "      this instance is logged already but its status cannot be changed");
          }
          else
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "      this instance has changed (whether the instance is already logged or not, doesn't matter)");
            // Written unconditionally so that a delta-plus CA overrides an earlier "unchanged"
            // mark.
            currentImpactedInstances.put(currentItemPID, false);
          }
        }
        
        // for efficiency, deal with it now, even is the CA has no impacted items
        List<IChangeActionForConfigurationRevision> listOfImplicitChangeActions = curChangeAction.getImplicitChanges(true);
        // The returned list's size is read directly, so it must not be null.
        for (int l=0, t=listOfImplicitChangeActions.size(); l<t; l++)
        {
          IChangeActionForConfigurationRevision curImplicitChangeAction = listOfImplicitChangeActions.get(l);
          ConfigTrace.Trace("ConfigRevisionModeler", "   current implicit ChangeAction PID : "+curImplicitChangeAction.getPhysicalId());
          // implicit CA are added after their parent CA
          Set<String> impactedInstancesImplicit = (Set<String>) (Set) curImplicitChangeAction.getImpactedItems();
          Iterator<String> itImpactedInstancesImplicit = impactedInstancesImplicit.iterator();
          while (itImpactedInstancesImplicit.hasNext())
          {
            String currentItemPID = itImpactedInstancesImplicit.next();
            ConfigTrace.Trace("ConfigRevisionModeler", "      impacted instance PID : "+currentItemPID);
            impactedInstancePIDs.add(currentItemPID);
            // if several CA are impacting on instance, it will be added for each CA
            ArrayList<String> changeActionForThisInstance = changeActionsForInstances.get(currentItemPID);
            if (changeActionForThisInstance==null)
            {
              changeActionForThisInstance = new ArrayList<String>();
              changeActionsForInstances.put(currentItemPID, changeActionForThisInstance);
            }
            changeActionForThisInstance.add(curImplicitChangeAction.getPhysicalId());
            // For an implicit CA the flag depends on the implicit CA's own PID being in the
            // delta-plus set, not on its parent's PID.
            if ((setOfDeltaPlusCAs!=null) && (!setOfDeltaPlusCAs.contains(curImplicitChangeAction.getPhysicalId())))
              if (currentImpactedInstances.get(currentItemPID)==null)
              { // for optimization, only set the unchanged flag if one does not exist yet, else ignore as we keep the 1st value
                ConfigTrace.Trace("ConfigRevisionModeler", "         this instance is not logged yet, so add it assuming it will be unchanged");
                currentImpactedInstances.put(currentItemPID, true);
              }
              else
                ConfigTrace.Trace("ConfigRevisionModeler", "         this instance is logged already but its status cannot be changed");
            else
            {
              ConfigTrace.Trace("ConfigRevisionModeler", "         this instance has changed (whether the instance is already logged or not, doesn't matter)");
              currentImpactedInstances.put(currentItemPID, false);
            }
          }
        }
      }
    }
    // the list of instances impacted by EXPLICIT AND IMPLICIT change actions is now complete
    
    // now we have the final list of unchanged instance, thus a list of instance to add to the list of CA
    for (String curInstId : currentImpactedInstances.keySet())
    {
      // Values are never null because every put above stores true or false, so this unboxing
      // cannot fail.
      if (currentImpactedInstances.get(curInstId))
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "   unchanged instance PID : "+curInstId);
        unchangedInstancePIDs.add(curInstId);
      }
    }

    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return changeActionsForInstances;
  }
  
  /**************************************************************************************/
  @Deprecated
  /**
   * Use the version taking a list of instances to add and a list of instances to remove.
   */
  public void computeEffectivitiesFromInstances(Context context, List<String> newInstancePIDs, boolean acceptUncontrolled) throws Exception
  {
    // The set to save is built from newInstancePIDs only. Existing effectivities of unlisted
    // instances are kept when inherited (localModification "FALSE") and deleted otherwise, unless
    // acceptUncontrolled keeps those with userSelection "FALSE". This method throws, rather than
    // returning false, when the relationship type is not declared.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "computeEffectivitiesFromInstances");

    ConfigurationRevisionTools dataTool = new ConfigurationRevisionTools();
    // check if the relationship type is declared, if not we cannot continue
    if (!dataTool.isCfgRevEffRelationshipTypeDeclared(context)) 
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "the effectivities cannot be computed because their type is not declared");
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      throw new Exception("the effectivities cannot be computed because their type is not declared");
    }
    
    // first make sure the list of instances is valid (log them in the process)
    // even if the list is null we can continue if we have instances to delete
    HashSet<String> listedPIDs = new HashSet<String>();
    IConfigNavInternalFilterableForConfigurationRevision cfgNavFilterables = null;
    if ((newInstancePIDs!=null) && (newInstancePIDs.size()>0))
    {
      cfgNavFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, newInstancePIDs);
      if (!acceptUncontrolled)
      {
        // for debug
        ConfigTrace.Trace("ConfigRevisionModeler", "any instance is accepted, with or without effectivity, but only if they are now defined positively by a CA");
        // Only the first controlled instance is needed; the loop stops there.
        int breakLoop = 0;
        // check if at least one instance is linked to a CA
        for (int i=0, s=newInstancePIDs.size(); (i<s)&&(breakLoop==0); i++)
        {
          String curInstPID = newInstancePIDs.get(i);
          int thereWasAControlledInstanceFound = 0;
          // The result of isInstanceControlledByCA is not read. An exception from the call is what
          // marks the instance as controlled, and a normal return means it is not.
          try { cfgNavFilterables.isInstanceControlledByCA(context, curInstPID); }
          catch (Exception e) { thereWasAControlledInstanceFound = 1; }
          if (thereWasAControlledInstanceFound==1)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPID+" is controlled by a CA, check the operation stack for all instances to add");
            breakLoop = 1;
          }
        }
        if (breakLoop==1)
        { // if any instance is positively defined by a CA, this cannot be saved
          // The whole stack is scanned, so any instance with a "Positive" operation rejects the
          // call, not only the one that stopped the loop.
          Map<String, String> operationStack = cfgNavFilterables.getOperationsStackForCfgRev(context);
          Iterator<String> itInstOfOs = operationStack.keySet().iterator();
          while (itInstOfOs.hasNext())
          {
            String curInstPID = itInstOfOs.next();
            String operation  = operationStack.get(curInstPID);
            // Only the exact operation "Positive" rejects the call; other or null operations pass.
            if ((operation!=null) && (operation.equals("Positive")))
            {
              ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPID+" is defined by a CA to constrain its effectivity, it cannot be manually added to the ConfigurationRevision");
              ConfigTrace.TraceOut("ConfigRevisionModeler");
              throw new Exception("the instance "+curInstPID+" is defined by a CA to constrain its effectivity, it cannot be manually added to the ConfigurationRevision");
            }
          }
        }
      }
      else
      { // if uncontrolled are accepted, then no instance must have an effectivity defined by a CA
        // for debug
        ConfigTrace.Trace("ConfigRevisionModeler", "any instance is accepted, with or without effectivity, if it is not controlled by a CA");
        // In this mode a single controlled instance rejects the whole call before anything is
        // written.
        for (int i=0, s=newInstancePIDs.size(); i<s; i++)
        {
          String curInstPID = newInstancePIDs.get(i);
          int thereWasAControlledInstanceFound = 0;
          try { cfgNavFilterables.isInstanceControlledByCA(context, curInstPID); }
          catch (Exception e) { thereWasAControlledInstanceFound = 1; }
          if (thereWasAControlledInstanceFound==1)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPID+" is controlled by a CA, it cannot be manually added to the ConfigurationRevision");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            throw new Exception("the instance "+curInstPID+" is controlled by a CA, it cannot be manually added to the ConfigurationRevision");
          }
        }
      }
      // finally check from which parent the object is selected. This info is needed since we must check that it is derives from the correct reference object
      // here we can only accept one reference and this one must be the same as the root reference of the ConfigurationRevision
      Set parentReferencePIDs = cfgNavFilterables.getListOfInstancesPerReference().keySet();
      // Exactly one parent reference is accepted, so none (size 0) also fails here. That one
      // reference must equal rootReferencePID.
      if (parentReferencePIDs.size()!=1)
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "the instances are coming from multiple parent references");
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        throw new Exception("the instances are coming from multiple parent references");
      }
      Iterator<String> itParentReferencePIDs = parentReferencePIDs.iterator();
      while (itParentReferencePIDs.hasNext())
      {
        String parentReferencePID = itParentReferencePIDs.next();
        if (!rootReferencePID.equals(parentReferencePID))
        {
          ConfigTrace.Trace("ConfigRevisionModeler", "the instances are coming the parent reference "+parentReferencePID+" while the ConfigurationRevision is coming from the reference "+rootReferencePID);
          ConfigTrace.TraceOut("ConfigRevisionModeler");
          throw new Exception("the instances are coming the parent reference "+parentReferencePID+" while the ConfigurationRevision is coming from the reference "+rootReferencePID);
        }
      }
      // transform this list in a hashset as the elements are not supposed to be doubled
      for (int i=0, s=newInstancePIDs.size(); i<s; i++)
        listedPIDs.add(newInstancePIDs.get(i));
    }
    
    // now access the effectivity relationship between the root reference and the instances (a comp of this comp...)
    // during the 1st save operation, it is normal to not have any existing effectivity relationship there
    Map<String, ConfigurationRevisionEffectivity> allCurrentEffectivityPIDs   = dataTool.getExistingCfgRevEffFromCfgRev(context, cfgRevPID);
    
    // based on what exists/must exist, decide what has to be created, updated or deleted
    ArrayList<String>           effectivityPIDsToDelete = new ArrayList<String>();
    HashMap<String, String>     effectivityPIDsToUpdate = new HashMap<String, String>();
    HashSet<String>             instancePIDsToCreate    = new HashSet<String>();
    computeOperations(
        // OUT
        effectivityPIDsToDelete, effectivityPIDsToUpdate, instancePIDsToCreate,
        // IN
        context, false, allCurrentEffectivityPIDs, listedPIDs, new HashSet<String>(), acceptUncontrolled, null
    );
    
    // perform effectivity relationships creation if necessary
    ArrayList<String> createdEffectivityPIDs = createConfigurationRevisionEffectivities(context, instancePIDsToCreate, effectivityPIDsToUpdate);
    
    // perform effectivity relationships update if necessary
    try
    {
      // cfgNavFilterables is null when no instance was added, and the update then builds it from
      // the instances in the update map.
      updateConfigurationRevisionEffectivities(context, effectivityPIDsToUpdate, null, null, cfgNavFilterables, instancePIDsToCreate);
    }
    catch (Exception e)
    {
      // there was a pb while updating the created photos, so we antecede the issue, and delete what we created
      ConfigTrace.Trace("ConfigRevisionModeler", "There was an issue while updating the instances, so we delete all photos that got created here");
      deleteConfigurationRevisionEffectivities(context, createdEffectivityPIDs);
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      throw e; // THROW
    }

    // perform effectivity relationships deletion if necessary
    deleteConfigurationRevisionEffectivities(context, effectivityPIDsToDelete);
    
    // exit
    ConfigTrace.TraceOut("ConfigRevisionModeler");
  }

  /**************************************************************************************/
  public void computeEffectivitiesFromInstances(Context context, List<String> instancesToAdd, List<String> instancesToRemove, boolean acceptUncontrolledObjects) throws Exception
  {
    // The target set is the instances with an existing effectivity, plus instancesToAdd, minus
    // instancesToRemove. Every instance left in the set is updated and every new one is created,
    // while a removed one is kept, updated or deleted by the rules of computeOperations. Either
    // list may be null or empty; with both empty, every existing effectivity is simply updated.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "computeEffectivitiesFromInstances");

    ConfigurationRevisionTools dataTool = new ConfigurationRevisionTools();
    // check if the relationship type is declared, if not we cannot continue
    if (!dataTool.isCfgRevEffRelationshipTypeDeclared(context)) 
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "the effectivities cannot be computed because their type is not declared");
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      throw new Exception("the effectivities cannot be computed because their type is not declared");
    }

    // do not include duplicates
    HashSet<String> instanceSetToSave   = new HashSet<String>();
    // first make sure the list of instances is valid (log them in the process)
    // even if the list is null we can continue if we have instances to delete
    IConfigNavInternalFilterableForConfigurationRevision cfgNavFilterables = null;
    // Validation covers instancesToAdd only; instancesToRemove is checked neither for CA control
    // nor for its parent reference.
    if ((instancesToAdd!=null) && (instancesToAdd.size()>0))
    {
      cfgNavFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, instancesToAdd);
      if (!acceptUncontrolledObjects)
      {
        // for debug
        ConfigTrace.Trace("ConfigRevisionModeler", "any instance is accepted, with or without effectivity, but only if they are now defined positively by a CA");
        int breakLoop = 0;
        // check if at least one instance is linked to a CA
        for (int i=0, s=instancesToAdd.size(); (i<s)&&(breakLoop==0); i++)
        {
          String curInstPID = instancesToAdd.get(i);
          int thereWasAControlledInstanceFound = 0;
          try { cfgNavFilterables.isInstanceControlledByCA(context, curInstPID); }
          catch (Exception e) { thereWasAControlledInstanceFound = 1; }
          if (thereWasAControlledInstanceFound==1)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPID+" is controlled by a CA, check the operation stack for all instances to add");
            breakLoop = 1;
          }
        }
        if (breakLoop==1)
        { // if any instance is positively defined by a CA, this cannot be saved
          Map<String, String> operationStack = cfgNavFilterables.getOperationsStackForCfgRev(context);
          Iterator<String> itInstOfOs = operationStack.keySet().iterator();
          while (itInstOfOs.hasNext())
          {
            String curInstPID = itInstOfOs.next();
            String operation  = operationStack.get(curInstPID);
            if ((operation!=null) && (operation.equals("Positive")))
            {
              ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPID+" is defined by a CA to constrain its effectivity, it cannot be manually added to the ConfigurationRevision");
              ConfigTrace.TraceOut("ConfigRevisionModeler");
              throw new Exception("the instance "+curInstPID+" is defined by a CA to constrain its effectivity, it cannot be manually added to the ConfigurationRevision");
            }
          }
        }
      }
      else
      { // if uncontrolled are accepted, then no instance must have an effectivity defined by a CA
        // for debug
        ConfigTrace.Trace("ConfigRevisionModeler", "any instance is accepted, with or without effectivity, if it is not controlled by a CA");
        for (int i=0, s=instancesToAdd.size(); i<s; i++)
        {
          String curInstPID = instancesToAdd.get(i);
          int thereWasAControlledInstanceFound = 0;
          try { cfgNavFilterables.isInstanceControlledByCA(context, curInstPID); }
          catch (Exception e) { thereWasAControlledInstanceFound = 1; }
          if (thereWasAControlledInstanceFound==1)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPID+" is controlled by a CA, it cannot be manually added to the ConfigurationRevision");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            throw new Exception("the instance "+curInstPID+" is controlled by a CA, it cannot be manually added to the ConfigurationRevision");
          }
        }
      }
      // finally check from which parent the object is selected. This info is needed since we must check that it is derives from the correct reference object
      // here we can only accept one reference and this one must be the same as the root reference of the ConfigurationRevision
      Set parentReferencePIDs = cfgNavFilterables.getListOfInstancesPerReference().keySet();
      if (parentReferencePIDs.size()!=1)
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "the instances are coming from multiple parent references");
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        throw new Exception("the instances are coming from multiple parent references");
      }
      Iterator<String> itParentReferencePIDs = parentReferencePIDs.iterator();
      while (itParentReferencePIDs.hasNext())
      {
        String parentReferencePID = itParentReferencePIDs.next();
        if (!rootReferencePID.equals(parentReferencePID))
        {
          ConfigTrace.Trace("ConfigRevisionModeler", "the instances are coming the parent reference "+parentReferencePID+" while the ConfigurationRevision is coming from the reference "+rootReferencePID);
          ConfigTrace.TraceOut("ConfigRevisionModeler");
          throw new Exception("the instances are coming the parent reference "+parentReferencePID+" while the ConfigurationRevision is coming from the reference "+rootReferencePID);
        }
      }
    }
    
    // now access the existing effectivity relationship between the ConfigurationRevision and the instances (a comp of this comp...)
    // during the 1st save operation, it is normal to not have any existing effectivity relationship there
    Map<String, ConfigurationRevisionEffectivity> dbConfigRevisionEffectivities = dataTool.getExistingCfgRevEffFromCfgRev(context, cfgRevPID);
    // save the data in the instance set to save
    for (String curInstPID : dbConfigRevisionEffectivities.keySet())
    {
      ConfigurationRevisionEffectivity curInstData = dbConfigRevisionEffectivities.get(curInstPID);
      if (curInstData!=null)
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "adding the instance "+curInstData.instancePID+" to the set of instances as existing instance");
        instanceSetToSave.add(curInstData.instancePID);
      }
    }
    // add the list listed in parameters
    if ((instancesToAdd!=null) && (instancesToAdd.size()>0))
      for (int i=0, s=instancesToAdd.size(); i<s; i++)
      {
        String curInstId = instancesToAdd.get(i);
        ConfigTrace.Trace("ConfigRevisionModeler", "adding the instance "+curInstId+" to the set of instances as new instance (if not already there)");
        instanceSetToSave.add(curInstId);
      }
    // remove the list listed in parameters
    if ((instancesToRemove!=null) && (instancesToRemove.size()>0))
      for (int i=0, s=instancesToRemove.size(); i<s; i++)
      {
        String curInstId = instancesToRemove.get(i);
        ConfigTrace.Trace("ConfigRevisionModeler", "removing the instance "+curInstId+" from the set of instances (if already there)");
        // Removal runs after the additions, so it wins for an instance that appears in both lists.
        instanceSetToSave.remove(curInstId);
      }
    
    // based on what exists/must exist, decide what has to be created, updated or deleted
    ArrayList<String>           effectivityPIDsToDelete = new ArrayList<String>();
    HashMap<String, String>     effectivityPIDsToUpdate = new HashMap<String, String>();
    HashSet<String>             instancePIDsToCreate    = new HashSet<String>();
    computeOperations(
        // OUT
        effectivityPIDsToDelete, effectivityPIDsToUpdate, instancePIDsToCreate,
        // IN
        context, false, dbConfigRevisionEffectivities, instanceSetToSave, new HashSet<String>(), acceptUncontrolledObjects, null
    );
    
    // perform effectivity relationships creation if necessary
    ArrayList<String> createdEffectivityPIDs = createConfigurationRevisionEffectivities(context, instancePIDsToCreate, effectivityPIDsToUpdate);
    
    // perform effectivity relationships update if necessary
    try
    {
      updateConfigurationRevisionEffectivities(context, effectivityPIDsToUpdate, null, null, null, instancePIDsToCreate);
    }
    catch (Exception e)
    {
      // there was a pb while updating the created photos, so we antecede the issue, and delete what we created
      ConfigTrace.Trace("ConfigRevisionModeler", "There was an issue while updating the instances, so we delete all photos that got created here");
      deleteConfigurationRevisionEffectivities(context, createdEffectivityPIDs);
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      throw e; // THROW
    }

    // perform effectivity relationships deletion if necessary
    deleteConfigurationRevisionEffectivities(context, effectivityPIDsToDelete);
    
    // exit
    ConfigTrace.TraceOut("ConfigRevisionModeler");
  }

  /**************************************************************************************/
  /* Updates the effectivities of the instances of this ConfigurationRevision after a revise.
     keepChangeActions is passed to computeOperations as the acceptance of uncontrolled objects.
   */
  /**************************************************************************************/ 
  public void updateInstancesAfterRevise(Context context, boolean keepChangeActions, HashSet<String> impactedInstancesForRevise ) throws Exception {
    // After a revise, rewrites only the three expression attributes of every existing effectivity;
    // nothing is created or deleted. With no effectivity the method only traces.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "updateInstancesAfterRevise");
    /* Get the current conditions for established instances */
    ConfigurationRevisionTools dataTool = new ConfigurationRevisionTools();
    Map<String, ConfigurationRevisionEffectivity> allCurrentEffectivityPIDs = dataTool.getExistingCfgRevEffFromCfgRev(context, cfgRevPID);
    List<String> listImpactedInstancesForRevise = new ArrayList<String>();
    HashSet<String> instancePIDsToUpdate = new HashSet<String>();
    /* Get Imported Instances PIDs */
    for (String curInstPID : allCurrentEffectivityPIDs.keySet()) {
      ConfigurationRevisionEffectivity curInstData = allCurrentEffectivityPIDs.get(curInstPID );
      listImpactedInstancesForRevise.add(curInstData.instancePID);
      instancePIDsToUpdate.add(curInstData.instancePID);
    }
    /* If the CfgRev has photos */
    if (listImpactedInstancesForRevise.size() > 0) {
      /* Re-calculating Instances Filterables */
      IConfigNavInternalFilterableForConfigurationRevision cfgNavFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, listImpactedInstancesForRevise);
      ArrayList<String>           effectivityPIDsToDelete = new ArrayList<String>();
      HashMap<String, String>     effectivityPIDsToUpdate = new HashMap<String, String>();
      // Every existing instance is in the set to save, so every effectivity lands in the update
      // map, and the delete list and creation set stay empty.
      computeOperations(
          // OUT
          effectivityPIDsToDelete, effectivityPIDsToUpdate, new HashSet<String>(),
          // IN
          context, false, allCurrentEffectivityPIDs, instancePIDsToUpdate, new HashSet<String>(), keepChangeActions, (HashSet<String>)null
      );
      try
      { // setting instances conditions
        // A null impactedInstancesForRevise becomes an empty list of visited instances.
        updateConfigurationRevisionEffectivitiesAfterRevise(context, effectivityPIDsToUpdate, cfgNavFilterables, impactedInstancesForRevise);
      } catch (Exception e) {
        // The catch only emits TraceOut before rethrowing, which keeps the trace nesting paired.
        // Keep that on any new exit path.
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        throw e; // THROW
      }
    } else {
      ConfigTrace.Trace("ConfigRevisionModeler", "This configuration revision doesn't have photos");
    }
    ConfigTrace.TraceOut("ConfigRevisionModeler");
  }

  /**************************************************************************************/
  /* To get the list of effectivities to delete, to update and the instances to create */
  private void computeOperations(
    // Lists for the kind of operation needed
    ArrayList<String>           effectivityPIDsToDelete, 
    HashMap<String, String>     effectivityPIDsToUpdate, 
    HashSet<String>             instancePIDsToCreate,
    // Infos about the instances to add and their current effectivity
    Context                     context, 
    boolean                     fromChangeActionProcess, 
    Map<String, ConfigurationRevisionEffectivity> dbConfigurationRevisionEffectivities, 
    HashSet<String>             instancePIDSetToSave, 
    HashSet<String>             implicitChangedInstanceSet,
    boolean                     acceptUncontrolledObjects,
    HashSet<String>             removedSetOfCA
  ) throws Exception {
    // Sorts every existing effectivity of this ConfigurationRevision into keep, update or delete.
    // It then marks for creation each instance of instancePIDSetToSave that has no effectivity
    // yet. The three output collections are only added to, never cleared. effectivityPIDsToUpdate
    // is keyed by instance PID with the effectivity PID as value, so a second effectivity of the
    // same instance replaces the first there. userSelection and localModification are compared
    // with equals, so they must be non-null, and only the exact strings "TRUE" and "FALSE" steer
    // the branches.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "computeOperations");
    
    // set of all instances which already have an effectivity
    HashSet<String> allExistingInstances = new HashSet<String>();
    // existing effectivities: keep, update or delete
    Iterator<String> itExistingEffPIDs = dbConfigurationRevisionEffectivities.keySet().iterator();
    while (itExistingEffPIDs.hasNext())
    {
      String curEffPID = itExistingEffPIDs.next();
      ConfigurationRevisionEffectivity curEff = dbConfigurationRevisionEffectivities.get(curEffPID);
      String curInstancePID = curEff.instancePID;
      allExistingInstances.add(curInstancePID);
      // A wanted instance is updated unless the caller listed it in implicitChangedInstanceSet.
      // Callers pass the unchanged instances from getImpactedInstances there, and those
      // effectivities are left exactly as stored.
      if (instancePIDSetToSave.contains(curInstancePID))
      {
        if (implicitChangedInstanceSet.contains(curInstancePID))
        {
          ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) did not change, does not have to be updated : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
          // if the selected instance is part of the 'impactedByCA unimpacted' set then it should be unchanged, nothing to do
          continue; // CONTINUE !!!
        }
        // remember that the instance has to be changed
        ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to update : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
        effectivityPIDsToUpdate.put(curInstancePID, curEff.PID);
        continue; // CONTINUE
      }
      // in the change action process, an instance selected by the user is left as is
      if (fromChangeActionProcess && (curEff.userSelection.equals("TRUE")))
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to leave as selected by the user : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
        continue; // CONTINUE
      }
      // from that point, the instance is
      //   * either not selected (from CA)
      //   * or not selected (from explicit selection adding an instance to the CfgRev)
      // if the instance has no local modification, we can take the decision for the delete or update operation
      if (curEff.localModification.equals("FALSE"))
      { // the instance is inherited, does it have to be deleted OR updated ?
        if (fromChangeActionProcess)
        { // 1st step is to know where the instance comes from, either from a CA or it is explicitly selected
          // userSelection is not "TRUE" here, because that case left at the check above; any value
          // other than "FALSE" falls to the else branch and is updated.
          if (curEff.userSelection.equals("FALSE"))
          { // the instance comes from a CA, so check if it is impacted by a former CA to remove
            boolean currentInstanceShallBeUpdated = false;
            // listOfChangeActions is the comma-separated string written by convertListToString, so
            // "A,B" gives [A, B]. A single match in removedSetOfCA is enough, though the loop
            // still runs to the end for the trace. A null removedSetOfCA means no CA was removed,
            // and the effectivity is kept.
            ArrayList<String> changeActionSettingCurrentInstanceAsChanged = convertStringToList(curEff.listOfChangeActions);
            for (int j=0; j<changeActionSettingCurrentInstanceAsChanged.size(); j++)
            {
              String curOldLocalSpecChangeActionPID = changeActionSettingCurrentInstanceAsChanged.get(j);
              if ((removedSetOfCA!=null) && removedSetOfCA.contains(curOldLocalSpecChangeActionPID))
              {
                currentInstanceShallBeUpdated = true;
                ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) impacted by a former to-be-removed CA "+curOldLocalSpecChangeActionPID+", update is necessary");
              }
            }
            if (currentInstanceShallBeUpdated)
            {
              ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to update after a modif of definition from a CA to remove : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
              effectivityPIDsToUpdate.put(curInstancePID, curEff.PID);
              continue; // CONTINUE for the instance loop 
            }
            else
            {
              ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to leave as impacted by a former CA (not included in the local specs) : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
              continue; // CONTINUE for the instance loop
            }
          }
          else
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to update after a modif of definition from CA : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
            effectivityPIDsToUpdate.put(curInstancePID, curEff.PID);
            continue; // CONTINUE for the instance loop
          }
        }
        else
        {
          ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to leave as inherited : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
          continue; // CONTINUE for the instance loop
        }
      }
      else
      { // the instance is modified
        if (acceptUncontrolledObjects)
        { // know where the instance comes from, either from a CA or it is explicitly selected
          if (curEff.userSelection.equals("FALSE"))
          { // the instance comes from a CA, it stays a part of the configuration
            ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to leave as added by a CA : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
            continue; // CONTINUE
          }
        }
      }
      // delete the rel in any other case
      ConfigTrace.Trace("ConfigRevisionModeler", "existing instance (rel) to delete : "+curInstancePID+"   ConfigurationRevisionEffectivity PID : "+curEff.PID);
      effectivityPIDsToDelete.add(curEff.PID);
    }

    // list of effectivities to create
    Iterator<String> itSelectedInstancePIDs = instancePIDSetToSave.iterator();
    while (itSelectedInstancePIDs.hasNext())
    {
      String curInstancePID = itSelectedInstancePIDs.next();
      // Creation is decided by instance PID, so an instance that already has any effectivity is
      // never created again, whatever the decision above was.
      if (!allExistingInstances.contains(curInstancePID))
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "new instance (rel) to create      : "+curInstancePID);
        instancePIDsToCreate.add(curInstancePID);
      }
    }
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }

  /**************************************************************************************/
  // delete all given effectivities
  //
  public void deleteConfigurationRevisionEffectivities(Context context, List<String> effectivityPIDsToDelete) throws Exception
  {
    // Removes the given effectivity rels in a single disconnect call. The list must be non-null,
    // and an empty list makes no database call. The compute methods also use it to undo their own
    // creations.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "deleteConfigurationRevisionEffectivities");

    int nbRelsToDelete = effectivityPIDsToDelete.size();
    if (nbRelsToDelete>0)
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "deleting "+nbRelsToDelete+" relationships");
      String[] effectivityPIDsToDelArray = new String[nbRelsToDelete];
      for (int i=0; i<nbRelsToDelete; i++)
      {
        effectivityPIDsToDelArray[i] = effectivityPIDsToDelete.get(i);
      }
      DomainRelationship.disconnect(context, effectivityPIDsToDelArray, false);
    }
    else
      ConfigTrace.Trace("ConfigRevisionModeler", "nothing to delete");
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }

  /**************************************************************************************/
  // create all given effectivities
  //
  private ArrayList<String> createConfigurationRevisionEffectivities(Context context, HashSet<String> createdEffectivityPIDs, HashMap<String, String> effectivityPIDsToUpdate) throws Exception
  {
    // Creates one ConfigurationBaselineEffectivity connection per instance, from the instance rel
    // (fromrel) to this ConfigurationRevision, owned by the logged-in user. createdEffectivityPIDs
    // holds instance PIDs. Each new rel's physicalid goes into effectivityPIDsToUpdate under its
    // instance, which is how the following update fills its attributes, and is also returned for
    // rollback. The returned list is empty when nothing is created.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "createConfigurationRevisionEffectivities");
    ArrayList<String> relIds = new ArrayList<String>();
    int nbRelsToCreate = createdEffectivityPIDs.size();
    if (nbRelsToCreate>0)
    {
      String addConnectionCommand = "add connection $1 owner $2 fromrel $3 to $4 select $5 dump $6";
      ConfigTrace.Trace("ConfigRevisionModeler", "creating "+nbRelsToCreate+" relationships");
      String user = ConfigContextUtil.getLoggedInUsername(context);
      Iterator<String> it = createdEffectivityPIDs.iterator();
      while (it.hasNext())  {
        String curInstancePID = it.next();
        ConfigTrace.Trace("ConfigRevisionModeler", "relationship creation order  : "+addConnectionCommand+" with ConfigurationBaselineEffectivity, "+user+", "+curInstancePID+", "+cfgRevPID);
        // The command output is used as is as the PID of the new rel, which is why only physicalid
        // is selected.
        String newEffectiviveID = MqlUtil.mqlCommand(context, addConnectionCommand, true
            , new String[] { "ConfigurationBaselineEffectivity", user, curInstancePID, cfgRevPID, "physicalid", "|" });
        ConfigTrace.Trace("ConfigRevisionModeler", "relationship creation result : "+newEffectiviveID);
        // remember the PID of the created relationship so that it gets updated too
        effectivityPIDsToUpdate.put(curInstancePID, newEffectiviveID);
        relIds.add(newEffectiviveID);
      }
    }
    else
      ConfigTrace.Trace("ConfigRevisionModeler", "nothing to create");
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return relIds;
  }

  /**************************************************************************************/
  /* Rebuild a string with the list and ID of the Change Actions */
  private String convertListToString(ArrayList<String> listOfChangeActionPIDs) throws Exception
  {
    // convert array list in comma separated list as a string

    //remove doubles
    String listOfChangeActionPIDsAsString = "";
    // Joins the PIDs with commas after removing duplicates. The order follows HashSet iteration,
    // not the input, so ["A","B","A"] gives "A,B" or "B,A". A null or empty list gives "". A PID
    // containing a comma would be split apart by convertStringToList.
    if (listOfChangeActionPIDs!=null)
    {
      HashSet<String> setReadyForStorage = new HashSet<String>(listOfChangeActionPIDs);
      int nbPid = setReadyForStorage.size();
      int i = 0;
      Iterator<String> itPid = setReadyForStorage.iterator();
      while (itPid.hasNext())
      {
        if (i>0)
          listOfChangeActionPIDsAsString += ","; 
        String curPid = itPid.next();
        listOfChangeActionPIDsAsString += curPid;
        i++;
      }
    }
    return listOfChangeActionPIDsAsString;
  }
  
  /**************************************************************************************/
  /* Rebuild the List of Change Actions from a String */
  //
  private ArrayList<String> convertStringToList(String listAsString) throws Exception
  {
    // The inverse of convertListToString: "A,B" gives [A, B], and null or "" gives an empty list.
    // String.split drops trailing empty tokens, so "A," gives [A], while ",A" gives ["", A].
    ArrayList<String> res = new ArrayList<String>();
    if ((listAsString!=null) && (!listAsString.isEmpty()))
    {
      String[] tokens = listAsString.split(",");
      for (int i=0; i<tokens.length; i++)
        res.add(tokens[i]);
    }
    return res;
  }

  /**************************************************************************************/
  // update all given effectivities
  //
  private void updateConfigurationRevisionEffectivities(Context context, HashMap<String, String> effectivityPIDsToUpdate, HashSet<String> selectedInstancePIDs, HashMap<String, ArrayList<String>> finalImpactedItemsForModifedAMO, IConfigNavInternalFilterableForConfigurationRevision cfgNavFilterables, HashSet<String> instancePIDsToCreate) throws Exception
  {
    // Writes the computed attributes on every effectivity in effectivityPIDsToUpdate.
    // selectedInstancePIDs may be null and becomes the visited instances for
    // getCfgRevEffectivityData. A non-null finalImpactedItemsForModifedAMO selects the
    // change-action writing in MQLUpdate, and null selects the explicit-selection writing.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "updateConfigurationRevisionEffectivities");
    int nbRelsToUpdate = effectivityPIDsToUpdate.size();
    if (nbRelsToUpdate>0)
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "updating "+nbRelsToUpdate+" relationships");
      List<String> visitedInstances = new ArrayList<String>();
      if (selectedInstancePIDs!=null)
      {
        Iterator<String> itVisitedInst = selectedInstancePIDs.iterator();
        while (itVisitedInst.hasNext())
        {
          String nextVisitedInst = itVisitedInst.next();
          visitedInstances.add(nextVisitedInst);
        }
      }

      // only calculate the data when necessary
      if (cfgNavFilterables==null)
      {
        List<String> instancePIDs  = new ArrayList<String>();
        // Keys of the update map are instance PIDs, including those of rels created just before.
        Iterator<String> itInstPID = effectivityPIDsToUpdate.keySet().iterator();
        while (itInstPID.hasNext())
          instancePIDs.add(itInstPID.next());
        cfgNavFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, instancePIDs);
      }

      try
      {
        // update all instances handled in the context of this CfgRev
        // first we must retrieve the instance and CA data !
        MQLUpdate(context, effectivityPIDsToUpdate, finalImpactedItemsForModifedAMO, cfgNavFilterables.getCfgRevEffectivityData(context, visitedInstances), instancePIDsToCreate);
      }
      catch (Exception e)
      {
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        throw e; // THROW
      }
    }
    else
      ConfigTrace.Trace("ConfigRevisionModeler", "nothing to update");
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }
  
  /* Retrieves the effectivity data of the instances and updates the effectivities after the revise */
  private void updateConfigurationRevisionEffectivitiesAfterRevise(Context context, HashMap<String, String> effectivityPIDsToUpdate, IConfigNavInternalFilterableForConfigurationRevision cfgNavFilterables, HashSet<String> impactedInstancesForRevise) throws Exception {
    // Same flow as updateConfigurationRevisionEffectivities, but without CA data. It always uses
    // the filterables the caller built from all existing instances and writes through
    // MQLUpdateAfterRevise.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "updateConfigurationRevisionEffectivitiesAfterRevise");
    int nbRelsToUpdate = effectivityPIDsToUpdate.size();
    if (nbRelsToUpdate>0) {
      ConfigTrace.Trace("ConfigRevisionModeler", "updating "+nbRelsToUpdate+" relationships");
      List<String> visitedInstances = new ArrayList<String>();
      if (impactedInstancesForRevise != null) {
        Iterator<String> itVisitedInst = impactedInstancesForRevise.iterator();
        while (itVisitedInst.hasNext())
        {
          String nextVisitedInst = itVisitedInst.next();
          visitedInstances.add(nextVisitedInst);
        }
      }
      try
      {
        MQLUpdateAfterRevise(context, effectivityPIDsToUpdate, cfgNavFilterables.getCfgRevEffectivityData(context, visitedInstances));
      }
      catch (Exception e)
      {
        ConfigTrace.TraceOut("ConfigRevisionModeler");
        throw e; // THROW
      }
    } else
      ConfigTrace.Trace("ConfigRevisionModeler", "nothing to update");
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }

  /**************************************************************************************/
  /* To update effectivities using database pokes */
  private void MQLUpdate(Context context, HashMap<String, String> effectivityPIDsToUpdate, HashMap<String, ArrayList<String>> finalImpactedItemsForModifedAMO, Map<String, ConfigNavEffExtractForConfigurationRevision> dbEffectivityData, HashSet<String> instancePIDsToCreate) throws Exception
  {
    // Fills the attributes of each effectivity in the update map from dbEffectivityData. On the
    // change-action path (finalImpactedItemsForModifedAMO non-null) it writes UserSelection
    // "FALSE" and sets SelectedFromChanges to the instance's deduplicated CA list. On the
    // explicit-selection path (null) it writes UserSelection "TRUE" and clears
    // SelectedFromChanges. On both paths LocalModification is set to "TRUE" only for rels created
    // in this run, and ConfigurationRevCompositionBinary is always cleared.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "MQLUpdate");

    if (finalImpactedItemsForModifedAMO!=null)
    {
      // The placeholders are the rel PID followed by name/value pairs: 1 + 7 pairs = 15 with
      // LocalModification, and 1 + 6 pairs = 13 without it.
      String mqlUpdateWithChangeActions = "mod connection $1 $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15";
      String mqlUpdateWithoutChangeActions = "mod connection $1 $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13";
      Iterator<String> itEff = effectivityPIDsToUpdate.keySet().iterator();
      while (itEff.hasNext())
      {
        String instancePID = itEff.next();
        String effectivityPID = effectivityPIDsToUpdate.get(instancePID);
        ConfigNavEffExtractForConfigurationRevision instanceEffectivityData = dbEffectivityData.get(instancePID);
        // An instance missing from the map yields null, which convertListToString turns into "",
        // so SelectedFromChanges is cleared.
        String changeActionPIDs     = convertListToString(finalImpactedItemsForModifedAMO.get(instancePID));
        // Entries without an effectivity PID or without effectivity data are skipped, with no
        // trace and no error.
        if ((effectivityPID!=null) && (!effectivityPID.isEmpty()) && (instanceEffectivityData!=null))
        {
          // The throw stops the loop. Rels updated earlier, in HashMap order, keep their new
          // values, and callers remove only the rels they created.
          if (!instanceEffectivityData.isDecouplable)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "The instance "+instancePID+" has a non decouplable effectivity, this is not supported");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            throw new Exception("The instance "+instancePID+" has a non decouplable effectivity, this is not supported");
          }
          // A newly created rel is marked as locally modified. An existing rel keeps its stored
          // LocalModification, which drives computeOperations on the next run.
          if (instancePIDsToCreate.contains(instancePID))
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "update : "+mqlUpdateWithChangeActions);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - relCfgRevEffPID                                                    : "+effectivityPID);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EffectivityCompiledForm           : "+instanceEffectivityData.compiledForm);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EvolutionExprAttr                 : "+instanceEffectivityData.evolutionExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.VariantExpression                 : "+instanceEffectivityData.variantExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.UserSelection                     : FALSE");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.LocalModification                 : TRUE");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.SelectedFromChanges               : "+changeActionPIDs);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary : <empty>");
            MqlUtil.mqlCommand(context, mqlUpdateWithChangeActions, true
                , new String[] { effectivityPID
                                , "ConfigurationBaselineEffectivity.EffectivityCompiledForm"
                                , instanceEffectivityData.compiledForm
                                , "ConfigurationBaselineEffectivity.EvolutionExprAttr"
                                , instanceEffectivityData.evolutionExpression
                                , "ConfigurationBaselineEffectivity.VariantExpression"
                                , instanceEffectivityData.variantExpression
                                , "ConfigurationBaselineEffectivity.UserSelection"
                                , "FALSE"
                                , "ConfigurationBaselineEffectivity.LocalModification"
                                , "TRUE"
                                , "ConfigurationBaselineEffectivity.SelectedFromChanges"
                                , changeActionPIDs
                                , "ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary"
                                , ""
                              });
          }
          else
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "update : "+mqlUpdateWithoutChangeActions);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - relCfgRevEffPID                                                    : "+effectivityPID);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EffectivityCompiledForm           : "+instanceEffectivityData.compiledForm);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EvolutionExprAttr                 : "+instanceEffectivityData.evolutionExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.VariantExpression                 : "+instanceEffectivityData.variantExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.UserSelection                     : FALSE");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.LocalModification                 : <not updated>");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.SelectedFromChanges               : "+changeActionPIDs);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary : <empty>");
            MqlUtil.mqlCommand(context, mqlUpdateWithoutChangeActions, true
                , new String[] { effectivityPID
                                , "ConfigurationBaselineEffectivity.EffectivityCompiledForm"
                                , instanceEffectivityData.compiledForm
                                , "ConfigurationBaselineEffectivity.EvolutionExprAttr"
                                , instanceEffectivityData.evolutionExpression
                                , "ConfigurationBaselineEffectivity.VariantExpression"
                                , instanceEffectivityData.variantExpression
                                , "ConfigurationBaselineEffectivity.UserSelection"
                                , "FALSE"
                                , "ConfigurationBaselineEffectivity.SelectedFromChanges"
                                , changeActionPIDs
                                , "ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary"
                                , ""
                              });
          }
        }
      }
    }
    else
    {
      String mqlUpdate = "mod connection $1 $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15";
      String mqlUpdateSimplified = "mod connection $1 $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13";
      Iterator<String> itEff = effectivityPIDsToUpdate.keySet().iterator();
      while (itEff.hasNext())
      {
        String instancePID = itEff.next();
        String effectivityPID = effectivityPIDsToUpdate.get(instancePID);
        ConfigNavEffExtractForConfigurationRevision instanceEffectivityData = dbEffectivityData.get(instancePID);
        if ((effectivityPID!=null) && (!effectivityPID.isEmpty()) && (instanceEffectivityData!=null))
        {
          if (!instanceEffectivityData.isDecouplable)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "The instance "+instancePID+" has a non decouplable effectivity, this is not supported");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            throw new Exception("The instance "+instancePID+" has a non decouplable effectivity, this is not supported");
          }
          if (instancePIDsToCreate.contains(instancePID))
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "update : "+mqlUpdate);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - relCfgRevEffPID                                                    : "+effectivityPID);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EffectivityCompiledForm           : "+instanceEffectivityData.compiledForm);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EvolutionExprAttr                 : "+instanceEffectivityData.evolutionExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.VariantExpression                 : "+instanceEffectivityData.variantExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.UserSelection                     : TRUE");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.LocalModification                 : TRUE");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.SelectedFromChanges               : <empty>");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary : <empty>");
            MqlUtil.mqlCommand(context, mqlUpdate, true
                , new String[] { effectivityPID
                                , "ConfigurationBaselineEffectivity.EffectivityCompiledForm"
                                , instanceEffectivityData.compiledForm
                                , "ConfigurationBaselineEffectivity.EvolutionExprAttr"
                                , instanceEffectivityData.evolutionExpression
                                , "ConfigurationBaselineEffectivity.VariantExpression"
                                , instanceEffectivityData.variantExpression
                                , "ConfigurationBaselineEffectivity.UserSelection"
                                , "TRUE"
                                , "ConfigurationBaselineEffectivity.LocalModification"
                                , "TRUE"
                                , "ConfigurationBaselineEffectivity.SelectedFromChanges"
                                , ""
                                , "ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary"
                                , ""
                              });
          }
          else
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "update : "+mqlUpdateSimplified);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - relCfgRevEffPID                                                    : "+effectivityPID);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EffectivityCompiledForm           : "+instanceEffectivityData.compiledForm);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EvolutionExprAttr                 : "+instanceEffectivityData.evolutionExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.VariantExpression                 : "+instanceEffectivityData.variantExpression);
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.UserSelection                     : TRUE");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.LocalModification                 : <not updated>");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.SelectedFromChanges               : <empty>");
            ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary : <empty>");
            MqlUtil.mqlCommand(context, mqlUpdateSimplified, true
                , new String[] { effectivityPID
                                , "ConfigurationBaselineEffectivity.EffectivityCompiledForm"
                                , instanceEffectivityData.compiledForm
                                , "ConfigurationBaselineEffectivity.EvolutionExprAttr"
                                , instanceEffectivityData.evolutionExpression
                                , "ConfigurationBaselineEffectivity.VariantExpression"
                                , instanceEffectivityData.variantExpression
                                , "ConfigurationBaselineEffectivity.UserSelection"
                                , "TRUE"
                                , "ConfigurationBaselineEffectivity.SelectedFromChanges"
                                , ""
                                , "ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary"
                                , ""
                              });
          }
        }
      }
    }
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }

  /**************************************************************************************/
  /* Run the updates after a revise */
  private void MQLUpdateAfterRevise(Context context, HashMap<String, String> effectivityPIDsToUpdate, Map<String, ConfigNavEffExtractForConfigurationRevision> dbEffectivityData) throws Exception {
    // Writes only the compiled form and the evolution and variant expressions: 1 rel PID + 3
    // name/value pairs = 7 placeholders. UserSelection, LocalModification, SelectedFromChanges and
    // the composition binary keep their stored values.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "MQLUpdateAfterRevise");
      String mqlUpdate = "mod connection $1 $2 $3 $4 $5 $6 $7";
      Iterator<String> itEff = effectivityPIDsToUpdate.keySet().iterator();
      while (itEff.hasNext())
      {
        String instancePID = itEff.next();
        String effectivityPID = effectivityPIDsToUpdate.get(instancePID);
        ConfigNavEffExtractForConfigurationRevision instanceEffectivityData = dbEffectivityData.get(instancePID);
        if ((effectivityPID!=null) && (!effectivityPID.isEmpty()) && (instanceEffectivityData!=null))
        {
          if (!instanceEffectivityData.isDecouplable)
          {
            ConfigTrace.Trace("ConfigRevisionModeler", "The instance "+instancePID+" has a non decouplable effectivity, this is not supported");
            ConfigTrace.TraceOut("ConfigRevisionModeler");
            throw new Exception("The instance "+instancePID+" has a non decouplable effectivity, this is not supported");
          }
          ConfigTrace.Trace("ConfigRevisionModeler", "update : "+mqlUpdate);
          ConfigTrace.Trace("ConfigRevisionModeler", "    - relCfgRevEffPID                                                    : "+effectivityPID);
          ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EffectivityCompiledForm           : "+instanceEffectivityData.compiledForm);
          ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.EvolutionExprAttr                 : "+instanceEffectivityData.evolutionExpression);
          ConfigTrace.Trace("ConfigRevisionModeler", "    - ConfigurationBaselineEffectivity.VariantExpression                 : "+instanceEffectivityData.variantExpression);
          MqlUtil.mqlCommand(context, mqlUpdate, true
              , new String[] { effectivityPID
                              , "ConfigurationBaselineEffectivity.EffectivityCompiledForm"
                              , instanceEffectivityData.compiledForm
                              , "ConfigurationBaselineEffectivity.EvolutionExprAttr"
                              , instanceEffectivityData.evolutionExpression
                              , "ConfigurationBaselineEffectivity.VariantExpression"
                              , instanceEffectivityData.variantExpression
                            });
        }
      }
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }

  /**************************************************************************************/
  public void updateImpactedInstances(Context context, HashSet<String> instanceSetToSave, HashMap<String, HashMap<String, String>> finalImpactedItemsForModifedAMO, String changeActionPID, ArrayList<String> affectedInstances) throws Exception
  {
    // Refreshes the effectivities of affectedInstances for change action changeActionPID. Affected
    // instances without an effectivity get one, and those with one are updated, all through the
    // change-action writing of MQLUpdate, since the CA map passed on is never null. No effectivity
    // is deleted here. finalImpactedItemsForModifedAMO and instanceSetToSave must be non-null when
    // affectedInstances is not empty.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "updateImpactedInstances");

    // nothing to do without affected instances
    if ((affectedInstances==null) || (affectedInstances.size()<=0))
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "no instance to update");
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      return;
    }

    ConfigurationRevisionTools dataTool = new ConfigurationRevisionTools();

    HashSet<String> instanceSetToUpdate = new HashSet<String>();
    HashSet<String> affectedInstancesSet = new HashSet<String>();
    
    if (finalImpactedItemsForModifedAMO.size()>0)
    {
      for (String impactedAMO : finalImpactedItemsForModifedAMO.keySet())
      {
        // The outer and inner keys, plus instanceSetToSave, serve only as the visited instances
        // for getCfgRevEffectivityData.
        instanceSetToUpdate.add(impactedAMO);
        // retrieve implicits modified Items
        HashMap<String, String> impactedInstancesForImplicitAMO = finalImpactedItemsForModifedAMO.get(impactedAMO);
        for (String impactedItem : impactedInstancesForImplicitAMO.keySet())
        {
          String explicitAMOFromWhereImpactedItemComes = impactedInstancesForImplicitAMO.get(impactedItem);
          instanceSetToUpdate.add(impactedItem);
        }
      }
    }
    // add all instances which are explicitely selected
    instanceSetToUpdate.addAll(instanceSetToSave);
    
    // Built from affectedInstances, which is also the set to save, so the effectivity data covers
    // exactly the instances that can be updated or created here.
    IConfigNavInternalFilterableForConfigurationRevision cfgNavFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, affectedInstances);
    // remember the list
    for (int i=0, s=affectedInstances.size(); i<s; i++)
      affectedInstancesSet.add(affectedInstances.get(i));
    
    // now access the existing effectivity relationship between the ConfigurationRevision and the instances (a comp of this comp...)
    // during the 1st save operation, it is normal to not have any existing effectivity relationship there
    Map<String, ConfigurationRevisionEffectivity> allCurrentEffectivityPIDs = dataTool.getExistingCfgRevEffFromCfgRev(context, cfgRevPID);
    
    HashMap<String, ArrayList<String>> finalImpactedItemsForModifedAMO2 = new HashMap<String, ArrayList<String>>();
    // for the affected instances which already have a photo, keep their list of impacting change actions
    // thus when later on called 'convertListToString' the correct data will be transmitted to the data layer
    for (String curInstId : allCurrentEffectivityPIDs.keySet())
    {
      ConfigurationRevisionEffectivity curInstData = allCurrentEffectivityPIDs.get(curInstId);
      // allCurrentEffectivityPIDs is keyed by effectivity PID, so the match uses the stored
      // instancePID. Existing photos keep their stored CA list as is; changeActionPID is not added
      // to it.
      if (affectedInstancesSet.contains(curInstData.instancePID))
      {
        ConfigTrace.Trace("ConfigRevisionModeler", "instance "+curInstData.instancePID+" has list of impacting CAs converted : "+convertStringToList(curInstData.listOfChangeActions));
        finalImpactedItemsForModifedAMO2.put(curInstData.instancePID, convertStringToList(curInstData.listOfChangeActions));
      }
    }
    
    // based on what exists/must exist, decide what has to be created, updated or deleted
    ArrayList<String>           effectivityPIDsToDelete = new ArrayList<String>();
    HashMap<String, String>     effectivityPIDsToUpdate = new HashMap<String, String>();
    HashSet<String>             instancePIDsToCreate    = new HashSet<String>();
    // With fromChangeActionProcess and acceptUncontrolledObjects both false, an existing
    // effectivity of a non-affected instance counts as kept only when it is inherited.
    computeOperations(
        // OUT
        effectivityPIDsToDelete, effectivityPIDsToUpdate, instancePIDsToCreate,
        // IN
        context, false, allCurrentEffectivityPIDs, affectedInstancesSet, new HashSet<String>(), false, null
    );
    
    // perform effectivity relationships creation if necessary
    ArrayList<String> createdEffectivityPIDs = createConfigurationRevisionEffectivities(context, instancePIDsToCreate, effectivityPIDsToUpdate);
    
    for (String curInstPIDToCreate : instancePIDsToCreate)
    {
      ConfigTrace.Trace("ConfigRevisionModeler", "the instance "+curInstPIDToCreate+" doesnt have a photo yet, it is only impacted by ChangeAction "+changeActionPID);
      // we must also update the map
      finalImpactedItemsForModifedAMO2.put(curInstPIDToCreate, convertStringToList(changeActionPID));
    }
    
    // perform effectivity relationships update if necessary
    try
    {
      updateConfigurationRevisionEffectivities(context, effectivityPIDsToUpdate, instanceSetToUpdate, finalImpactedItemsForModifedAMO2, cfgNavFilterables, instancePIDsToCreate);
    }
    catch (Exception e)
    {
      // there was a pb while updating the created photos, so we antecede the issue, and delete what we created
      ConfigTrace.Trace("ConfigRevisionModeler", "There was an issue while updating the instances, so we delete all photos that got created here");
      deleteConfigurationRevisionEffectivities(context, createdEffectivityPIDs);
      ConfigTrace.TraceOut("ConfigRevisionModeler");
      throw e; // THROW
    }
    
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }

  /**************************************************************************************/
  /* Updates ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary on the given CfgRev effectivities */
  /* When isExpand is false, the attribute is cleared */
  public void updateCfgRevEffForNextLevelComposition(Context context, ArrayList<ConfigurationRevisionEffectivity> immediateSubInstances, String cfgRevCompositionBinary, boolean isExpand) throws Exception
  {
    // Writes ConfigurationRevCompositionBinary on each given effectivity, one command per rel.
    // With isExpand false the attribute is cleared whatever cfgRevCompositionBinary holds.
    // immediateSubInstances must be non-null, and null entries or entries without a PID are
    // skipped.
    ConfigTrace.TraceIn("ConfigRevisionModeler", "updateCfgRevEffForNextLevelComposition");
    int nbInstancesToRefresh = immediateSubInstances.size();
    ConfigTrace.Trace("ConfigRevisionModeler", "number of CfgRev effectivities to update : "+nbInstancesToRefresh);
    if (nbInstancesToRefresh>0)
    {
      // 1 rel PID + 1 name/value pair = 3 placeholders.
      String mqlUpdate = "mod connection $1 $2 $3";
      String theCfgRevData = cfgRevCompositionBinary;
      if (!isExpand)
        theCfgRevData = "";
      for (int i=0; i<nbInstancesToRefresh; i++)
      {
        ConfigurationRevisionEffectivity curInst = immediateSubInstances.get(i);
        if ((curInst==null) || (curInst.PID==null))
          continue; // CONTINUE for unconfigured instances...
        ConfigTrace.Trace("ConfigRevisionModeler", mqlUpdate+" "+curInst.PID+" ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary "+theCfgRevData);
        MqlUtil.mqlCommand(context, mqlUpdate, true, new String[] {curInst.PID, "ConfigurationBaselineEffectivity.ConfigurationRevCompositionBinary", theCfgRevData });
      }
    }
    ConfigTrace.TraceOut("ConfigRevisionModeler");
    return;
  }
  
}
