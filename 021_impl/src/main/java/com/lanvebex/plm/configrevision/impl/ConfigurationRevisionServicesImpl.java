/*
 * Answers configuration-revision queries and keeps configuration-revision effectivity records (the
 * "photos" on instance connections) in step with changes to instances, change actions and
 * expansions. Almost every public method switches the session to a user agent in a
 * try-with-resources block, then hands the work to ConfigurationRevisionTools,
 * ConfigurationRevisionImpl or ConfigurationRevisionEffectivityManager. The effectivity-update
 * methods share one pipeline. First the tools find the photos on the changed instances and collect
 * the impacting change action ids into a set. Then computeExpressionsToUpdate builds new
 * expressions per instance, and updateCfgRevEffectivities writes them with an MQL "mod connection"
 * on every photo of that instance. The only shared state is the constant trace and agent name.
 */
package com.lanvebex.plm.configrevision.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionConfigurationRevisionUtil;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionForConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigDecouplingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgPartialEffectivityFromCAs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.EffStatusForConfigRev;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices.completionSetting;
import com.calnera.apps.modeler_integration.ConfigNavEffExtractForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.StringList;

 /**
  * Stateless service object: apart from the constant name there are no fields, so one instance can
  * serve any sequence of calls, and each call builds its own tools and helper objects.
  */
 public class ConfigurationRevisionServicesImpl implements IConfigurationRevisionServices
 {
    /**
     * Serves both as the trace channel for almost every trace in this class and as the name given
     * to ConfigContextUtil.switchToUserAgent. Renaming it changes both the trace output and the
     * agent switch.
     */
    private static final String configRevisionModelerName = "ConfigRevisionModeler";

    /**
     * Constructor
     */
    public ConfigurationRevisionServicesImpl()
    {
       // The constructor only emits an entry and exit trace; there is nothing to initialise.
       ConfigTrace.TraceIn(configRevisionModelerName,"ConfigurationRevisionServicesImpl");
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
    /**
     * Returns, per instance physical id, the list of configuration revisions found by
     * ConfigurationRevisionTools. The lookup runs inside the agent switch, and the switch object
     * is closed when the block exits, whether normally or by an exception from the tools.
     */
    @Override
    public Map<String,List<String>> getListOfConfigRevisionForListOfInstances(matrix.db.Context context, List<String> listOfPIDs)
          throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"getListOfConfigRevisionForListOfInstances");
       // Stays null only if the block is left by an exception, and in that case the exception
       // propagates and this value is never returned.
       Map<String,List<String>> retour = null;
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
          retour = configRevTools.getListOfConfigRevisionForListOfInstances(context, listOfPIDs);
       }
 
       // Reached only on normal completion; when the delegate throws, no exit trace is written for
       // this method.
       ConfigTrace.TraceOut(configRevisionModelerName);
       return retour;
    }
 
    /**
     * Same shape as the previous method but asks the tools only for frozen configuration
     * revisions. The result map comes straight from the tools call.
     */
    @Override
    public Map<String,List<String>> getListOfFrozenConfigRevisionForListOfInstances(matrix.db.Context context, List<String> listOfPIDs)
          throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"getListOfFrozenConfigRevisionForListOfInstances");
       Map<String,List<String>> retour = null;
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
          retour = configRevTools.getListOfFrozenConfigRevisionForListOfInstances(context, listOfPIDs);
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
       return retour;
    }
 
    /**
     * Returns, for each instance PID, a flag computed by the tools for the single given
     * configuration revision. The revision PID is traced before the switch so it appears even if
     * the switch fails.
     */
    @Override
    public Map<String,Boolean> doInstancesHaveConfigurationRevisionEffectivity(matrix.db.Context context, List<String> instancesPID, String configurationRevisionPID) 
          throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"doInstancesHaveConfigurationRevisionEffectivity");
       ConfigTrace.Trace(configRevisionModelerName,"configurationRevisionPID : " + configurationRevisionPID);
       Map<String,Boolean> retour = null;
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
          retour = configRevTools.doInstancesHaveConfigurationRevisionEffectivity(context, instancesPID, configurationRevisionPID);
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
       return retour;
    }
 
    /*
     * Return the list of Change Actions that appear as modifier implicitly or explicitly of the structure associated to the given ConfigurationRevision
     * @param context is the user session context
     * @param configurationRevisionPID is a physical id of a ConfigurationRevision
     * @param withImplicit is the boolean saying if we want to have CA that do not appear in the ConfigurationRevision CA tab (only CA implicitly modifying the structure)
     * @return the list of change actions that are explicitly or implicitly modifying the structure
     */
    @Override
    public Map<String,List<String>> getListOfChangeActionForStructure(matrix.db.Context context, String configurationRevisionPID, boolean withImplicit) throws Exception
    {
       // Builds the result from two sets: the CAs listed on the revision (getFullChangesSpec) and
       // the CAs the change-action utility reports as impacting the revision's parent reference.
       // The map is created before the agent switch and filled only when the impacting set is
       // non-null, so the caller gets an empty map, never null, when nothing impacts the
       // structure.
       ConfigTrace.TraceIn(configRevisionModelerName,"getListOfChangeActionForStructure");
       ConfigTrace.Trace(configRevisionModelerName,"configurationRevisionPID : " + configurationRevisionPID);
       Map<String,List<String>> returnedChanges = new HashMap<String,List<String>>();
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          // Loads the configuration revision by PID; its parent reference PID is the structure
          // whose impacting change actions are computed below.
          ConfigurationRevisionImpl configRev = new ConfigurationRevisionImpl(context, configurationRevisionPID);
          
          // We get the list of Change Actions in complete state and in work (that are all in the Change Actions tab of the Configuration Revision).
          HashSet<String> listOfExplicitCAPIDs = configRev.getFullChangesSpec();
          
          // The utility starts with an empty exclusion set, so the first loadAMOs and the
          // impacting query below see every change action on the parent reference.
          IChangeActionConfigurationRevisionUtil changeActionUtil =  ChangeActionFactory.CreateChangeActionFactory().createConfigurationRevisionUtil(
                "getListOfChangeActionForStructure", 
                configRev.getParentReferencePID(),
                new HashSet<String>());
          // Must run before getImpactingChangeActionsPhysicalIds, which works on the loaded data.
          changeActionUtil.loadAMOs(context);
          
          ConfigTrace.Trace(configRevisionModelerName, "We compute for the all ChangeActions, complete or in work");
          Set<String> listOfImpactingChangeActionsPhysicalIds = changeActionUtil.getImpactingChangeActionsPhysicalIds(
                   context,
                   false /* we want all the Change Actons */ );
          
          if ( listOfImpactingChangeActionsPhysicalIds != null )
          {
             for ( String CAPhysicalID : listOfImpactingChangeActionsPhysicalIds)
             {
                ConfigTrace.Trace(configRevisionModelerName,"impactingCAPID : " + CAPhysicalID);
             }
             
             // With implicit CAs requested, each key of the result is a CA returned by compute and
             // its value lists the ids of its implied CAs. For example, a CA X implying Y and Z
             // yields X -> [Y, Z], and a CA W implying none yields W -> null.
             if (withImplicit)
             {
                if ( listOfExplicitCAPIDs != null )
                {
                   for ( String CAPid : listOfExplicitCAPIDs )
                   {
                      // Every CA already shown in the revision's CA tab is registered as excluded
                      // before the data is loaded again, so the compute step works without them.
                      changeActionUtil.addExcludedChangeAction(CAPid);
                   }
                   // Loading is repeated only when there were explicit CAs to exclude; with a null
                   // explicit set the first load is reused as is.
                   changeActionUtil.loadAMOs(context);
                }
                
                // The full impacting set, computed before the exclusions, is handed to the utility
                // as the explicit list; compute and getImplicitChanges use it to decide which
                // implied CAs to report.
                changeActionUtil.setExplicitChangeActionPhysicalIds(listOfImpactingChangeActionsPhysicalIds);
                
                List<IChangeActionForConfigurationRevision> computeChanges = changeActionUtil.compute(context);
                if ( computeChanges != null )
                {
                   int changeActionsSize = computeChanges.size();
                   for ( int i = 0 ; i < changeActionsSize ; i++ )
                   {
                      IChangeActionForConfigurationRevision a_changeAction = computeChanges.get(i);
                      String CAPID = a_changeAction.getPhysicalId();
                      ConfigTrace.Trace(configRevisionModelerName,"CA PID : " + CAPID + "  is explicit : " + a_changeAction.isExcplicit());
                      List<IChangeActionForConfigurationRevision> impliedChangeActions = a_changeAction.getImplicitChanges(
                            true /* we are intered in the impliedChangeAction that are not taken in explicitChangeAction */ );
                      // A null or empty implied list is stored as a null value rather than an
                      // empty list, so callers must treat null as "no implicit CA".
                      if ( (impliedChangeActions != null ) && (impliedChangeActions.size() > 0 ) )
                      {
                         List<String> returnedInfosImplCA = new ArrayList<String>(); 
                         for ( int j = 0 ; j < impliedChangeActions.size() ; j++ )
                         {
                            IChangeActionForConfigurationRevision impliedCA = impliedChangeActions.get(j);
                            String implCAPID = impliedCA.getPhysicalId();
                            ConfigTrace.Trace(configRevisionModelerName,"   implicit CA PID : " + implCAPID + "  is explicit : " + impliedCA.isExcplicit());
                            returnedInfosImplCA.add(implCAPID);
                         }
                         returnedChanges.put(CAPID, returnedInfosImplCA);
                      }
                      else 
                      { 
                         ConfigTrace.Trace(configRevisionModelerName,"   no implicit CA");
                         // The key is still added so that every CA returned by compute appears in
                         // the map.
                         returnedChanges.put(CAPID, null);
                      }
                   }
                }
             }
             else
             {
                // we want to return only the directly impacting Change Actions.
                ConfigTrace.Trace(configRevisionModelerName,"only asking for explicit CA");
                // Without implicit CAs, the result holds the impacting CAs that are not in the
                // revision's CA tab, each mapped to null. For example, impacting {A, B, C} with
                // tab {B} gives {A: null, C: null}; a null tab set keeps all three.
                Iterator<String> listOfCAIter = listOfImpactingChangeActionsPhysicalIds.iterator();
                while (listOfCAIter.hasNext())
                {
                   String CAPID = listOfCAIter.next();
                   if ( listOfExplicitCAPIDs != null )
                   {
                      if ( !listOfExplicitCAPIDs.contains(CAPID))
                      {
                         ConfigTrace.Trace(configRevisionModelerName,"   adding CA : " + CAPID);
                         returnedChanges.put(CAPID, null);
                      }
                   }
                   else
                   {
                         ConfigTrace.Trace(configRevisionModelerName,"   adding CA : " + CAPID);
                         returnedChanges.put(CAPID, null);
                   }
                }
             }
          }
       }
         
       ConfigTrace.TraceOut(configRevisionModelerName);
       return returnedChanges;
    }
    
    /**
     * @param context is the user context
     * @param changeActionPID is the Change Action being modified - it needs to be a physicalid
     * @param mapEffsChanged contains the original and new effectivities, supposedly
     *        accessible for the Change Action
     * @param modifyingChangeActionExpressionContext is the context to consider for the expression computation once the modification has been done
     * @throws Exception 
     */
    @Override
    public void updateCfgRevEffAfterChangeActionModification(matrix.db.Context context, String changeActionPID,
          Map<String,  ExpressionCfgData> mapEffsChanged, ExpressionContext modifyingChangeActionExpressionContext) throws Exception
    {
       // Reacts to a change of one change action's applicability. The instances are the keys of
       // mapEffsChanged, and only their photos linked to that change action are recomputed and
       // rewritten. Nothing is written when none of the instances has a photo.
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevEffAfterChangeActionModification");
       ConfigTrace.Trace(configRevisionModelerName,"Updating ConfigurationRevision effectivities after modifying ChangeAction applicability of PID : " + changeActionPID);
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          Set<String> instancesPIDs = mapEffsChanged.keySet();
               
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
          // we get ConfigurationRevisionEffectivity of the instance(s) using the Change Action and possibily other Change Action
          HashSet<String> listOfCAPhysicalIds = new HashSet<String>();
          // listOfCAPhysicalIds is passed in empty and read only after this call, so it acts as an
          // output parameter. It collects the change actions impacting the found photos, and that
          // set drives the expression computation.
          Map<String, List<ConfigurationRevisionEffectivity>> cfgRevEffectivities = configRevTools.getCfgRevEffForChangeAction(context, instancesPIDs, changeActionPID, listOfCAPhysicalIds);
          
          if ( cfgRevEffectivities.size() > 0 )
          {
             ConfigTrace.Trace(configRevisionModelerName,"listOfImpactingChangeActions : " + listOfCAPhysicalIds);
             
             // The keys of mapEffsChanged are the same instance PIDs used to find the photos, so
             // the expressions returned here line up with the keys of cfgRevEffectivities.
             Map<String,ConfigNavEffExtractForConfigurationRevision> effectivitiesToUpdate = computeExpressionsToUpdate(context, mapEffsChanged , listOfCAPhysicalIds, modifyingChangeActionExpressionContext);
             // Passing false writes only the three expression attributes and leaves the
             // SelectedFromChanges list on each photo unchanged.
             updateCfgRevEffectivities(context, cfgRevEffectivities, effectivitiesToUpdate, false /* explicit Change Actions have not been modified */);
          }
          else
          {
             ConfigTrace.Trace(configRevisionModelerName,"none of the instances have photos");
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
    /**
     * Compute the last valid expression fo compliance to be updated in the ConfigurationRevisionEffectivities impacted with the modification 
     * of the partial context or the change action of an instance.
     * 
     * @param context is the user session context
     * @param mapEffsChanged contains the original and new effectivities of the modified instances
     * @param setOfImpactingCAPIDs are the change actions physical ids containing the modification(s) that impact the compliance
     * @param modifyingChangeActionExpressionContext is the context to consider for the expression computation once the modification has been done
     * @return the expressions to update in a map ofr the instances PID 
     * @throws Exception 
     */
    private Map<String,ConfigNavEffExtractForConfigurationRevision> computeExpressionsToUpdate(matrix.db.Context context, 
                                                                               Map<String,  ExpressionCfgData> mapEffsChanged, 
                                                                               HashSet<String> setOfImpactingCAPIDs, 
                                                                               ExpressionContext modifyingChangeActionExpressionContext) throws Exception
    {
       // Produces, per instance PID, the compiled form and the evolution and variant XML
       // expressions to store on that instance's photos. They are obtained from
       // computePartialEffectivitiesFromCAList in the projected view, restricted to the given
       // change actions and evaluated in the supplied expression context.
       ConfigTrace.TraceIn(configRevisionModelerName,"computeExpressionsToUpdate");
       IConfigExpressionServices expressionServices = null;
       
       // Defaults to true, so if reading the decoupling parameter throws, the exception is only
       // traced and the expression services are still built with decoupling on.
       boolean isDecouplingActivated = true;
       try
       {
          isDecouplingActivated = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
       }
       catch ( Exception ex1 )
       {
          ConfigTrace.Trace(configRevisionModelerName,ex1);
       }
       
       if ( isDecouplingActivated)
       {
          ConfigTrace.Trace(configRevisionModelerName,"Decoupling is activated");
       }
       else
       {
          ConfigTrace.Trace(configRevisionModelerName,"Decoupling is not activated");
       }
       
       try
       {
          // A failure here is traced and then propagated to the caller.
          expressionServices = ConfigServicesToolbox.getExpressionServices(context, ConfigExpressionXMLServices.getXSDPath(context), isDecouplingActivated);   
       }
       catch ( Exception ex )
       {
          ConfigTrace.Trace(configRevisionModelerName,ex);
          throw ex;
       }
       
       // We compute the new compliances of all changed instances considering the modification done
       List<String> listOfCAidsTemp = new ArrayList<String>();
       if ( setOfImpactingCAPIDs != null )
       {
          Iterator<String> CAidsIter = setOfImpactingCAPIDs.iterator();
          while ( CAidsIter.hasNext())
          {
             listOfCAidsTemp.add(CAidsIter.next());
          }
       }
       
       ConfigTrace.Trace(configRevisionModelerName,"List of CAs : " + listOfCAidsTemp);
       String[] listOfCAids = listOfCAidsTemp.toArray(new String[0]);
       
       // Output map filled by the expression service with a status for each incoherent instance;
       // here it is only traced and does not affect what is returned.
       Map<String, EffStatusForConfigRev> setOfInstancesStatusIncoherent = new HashMap<String, EffStatusForConfigRev>();
       
       Map<String, CfgPartialEffectivityFromCAs> incoherentInstantsPIDs = expressionServices.computePartialEffectivitiesFromCAList(
                       modifyingChangeActionExpressionContext,
                       mapEffsChanged,
                       listOfCAids, 
                       CfgExpressionView.CFG_EXPRVIEW_PROJECTED,
                       setOfInstancesStatusIncoherent);
             
       // These traces go to the "ConfigExpressionModeler" channel rather than the class's own
       // channel, so they appear under that name.
       Iterator<String> incoherentPIDs = setOfInstancesStatusIncoherent.keySet().iterator();
       while ( incoherentPIDs.hasNext() )
       {
          String PIDIncoherent = incoherentPIDs.next();
          ConfigTrace.Trace("ConfigExpressionModeler","**** Incoherent instance " + PIDIncoherent + " : " + setOfInstancesStatusIncoherent.get(PIDIncoherent));
       }

       
       Map<String,ConfigNavEffExtractForConfigurationRevision> returnedExpressionsToUpdate = new HashMap<String,ConfigNavEffExtractForConfigurationRevision>();
       // The result is keyed by whatever instances the expression service returned, not by the
       // keys of mapEffsChanged.
       Set<String> instancesPIDsIncoherent = incoherentInstantsPIDs.keySet();
       Iterator<String> instancesIter = instancesPIDsIncoherent.iterator();
       while ( instancesIter.hasNext() )
       {
          String currentInstancePID = instancesIter.next();
          CfgPartialEffectivityFromCAs newPartialEffForInstance = incoherentInstantsPIDs.get(currentInstancePID);
          
          // An instance mapped to null is left out of the result, and updateCfgRevEffectivities
          // then leaves its photos untouched.
          if ( newPartialEffForInstance != null )
          {
             String newEvolutionXMLEffectivityForInstance = newPartialEffForInstance.evolutionXML;
             String newVariantXMLEffectivityForInstance = newPartialEffForInstance.variantXML;
             String newCompiledFormForInstance = newPartialEffForInstance.effCompiledForm;
             ConfigTrace.Trace("ConfigExpressionModeler","   current instance PID : " + currentInstancePID);
             ConfigTrace.Trace("ConfigExpressionModeler","          compiled form : " + newCompiledFormForInstance);
             ConfigTrace.Trace("ConfigExpressionModeler","          evolution XML : " + newEvolutionXMLEffectivityForInstance);
             ConfigTrace.Trace("ConfigExpressionModeler","          variant XML   : " + newVariantXMLEffectivityForInstance);
                   
             // Copies only the compiled form and the two XML strings; the three fields are the
             // whole payload that updateCfgRevEffectivities writes.
             ConfigNavEffExtractForConfigurationRevision expressionToUpdate = new ConfigNavEffExtractForConfigurationRevision();
             
             expressionToUpdate.compiledForm  = newCompiledFormForInstance;
             expressionToUpdate.evolutionExpression = newEvolutionXMLEffectivityForInstance;
             expressionToUpdate.variantExpression   = newVariantXMLEffectivityForInstance;
             
             returnedExpressionsToUpdate.put(currentInstancePID,expressionToUpdate);
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
       return returnedExpressionsToUpdate;
    }  
    
    
    /**
     * @param context is the user context to use for the modification(s)
     * @param cfgRevEffectivitiesForInstances contains the list of ConfigurationRevisionEffectivity that may have been impacted by the object (CA or partial context)
     *        modification
     * @param cfgRevEffectivityExpressionsToUpdate is the collection containing the new expressions that must replace the existing ones. It is indexed by the
     *        instances PIDs
     * @param updateChangeActionsList is a boolean saying if the list of Change Actions must be modified in cfgRevEff.
     * @throws Exception 
     */
    private void updateCfgRevEffectivities(
          matrix.db.Context context, 
          Map<String, List<ConfigurationRevisionEffectivity>> cfgRevEffectivitiesForInstances,
          Map<String, ConfigNavEffExtractForConfigurationRevision> cfgRevEffectivityExpressionsToUpdate, 
          boolean updateChangeActionsList) throws Exception
    {
       // Drives the loop from the expression map. Photos of instances with no expression, or with
       // a null expression, are never written. For each remaining instance, every non-null photo
       // in its list gets the same three values. For example, an instance with photos P1 and P2
       // produces two "mod connection" commands that differ only in the connection PID.
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevEffectivities");
       
       // Positional MQL template: $1 is the photo connection PID, and $2 to $7 are three
       // attribute-name/value pairs. The nine-argument form adds a fourth pair for
       // SelectedFromChanges. The argument arrays below must keep exactly this order and count.
       String mqlRequestWithoutCAList = "mod connection $1 $2 $3 $4 $5 $6 $7";
       String mqlRequestWithCAList    = "mod connection $1 $2 $3 $4 $5 $6 $7 $8 $9";
       
       Iterator<String> instancesPIDIter = cfgRevEffectivityExpressionsToUpdate.keySet().iterator();
       while (instancesPIDIter.hasNext())
       {
          String currentInstancePID = instancesPIDIter.next();
          ConfigNavEffExtractForConfigurationRevision expressionToUpdate = cfgRevEffectivityExpressionsToUpdate.get(currentInstancePID);
          if ( expressionToUpdate == null )
          {
             continue;
          }
          
          List<ConfigurationRevisionEffectivity> cfgRevEffsList = cfgRevEffectivitiesForInstances.get(currentInstancePID);
          
          // An instance present in the expression map but with no photo list, or an empty one, is
          // skipped silently.
          if ( ( cfgRevEffsList != null ) && ( cfgRevEffsList.size() > 0 ))
          {
             int sizeList = cfgRevEffsList.size();
             ConfigTrace.Trace(configRevisionModelerName,"number of ConfigurationBaselineEffectivity to update for instance " + currentInstancePID + " : " + sizeList);
             for ( int i = 0 ; i < sizeList ; i++ )
             {
                ConfigurationRevisionEffectivity currentCfgRevEffectivity = cfgRevEffsList.get(i);
                if ( currentCfgRevEffectivity == null )
                {
                   continue;
                }
                // Only the true branch rewrites SelectedFromChanges, and it takes the value the
                // photo already carries in listOfChangeActions, not one computed from the new
                // expressions.
                if ( updateChangeActionsList ) 
                {
                   // Only the template and the photo PID are traced; the expression values
                   // themselves are not logged here.
                   ConfigTrace.Trace(configRevisionModelerName,mqlRequestWithCAList + " with (CA) " + currentCfgRevEffectivity.PID + ",...,...,...");
                   
                   MqlUtil.mqlCommand(
                         context,
                         mqlRequestWithCAList,
                         true,
                         new String[]
                         {
                           currentCfgRevEffectivity.PID,
                           "ConfigurationBaselineEffectivity.EffectivityCompiledForm",
                           expressionToUpdate.compiledForm,
                           "ConfigurationBaselineEffectivity.EvolutionExprAttr",
                           expressionToUpdate.evolutionExpression,
                           "ConfigurationBaselineEffectivity.VariantExpression",
                           expressionToUpdate.variantExpression,
                           "ConfigurationBaselineEffectivity.SelectedFromChanges",
                           currentCfgRevEffectivity.listOfChangeActions
                         }
                         );
                }
                else
                {
                   ConfigTrace.Trace(configRevisionModelerName,mqlRequestWithoutCAList + " with " + currentCfgRevEffectivity.PID + ",...,...,...");
                   
                   MqlUtil.mqlCommand(
                         context,
                         mqlRequestWithoutCAList,
                         true,
                         new String[]
                         {
                           currentCfgRevEffectivity.PID,
                           "ConfigurationBaselineEffectivity.EffectivityCompiledForm",
                           expressionToUpdate.compiledForm,
                           "ConfigurationBaselineEffectivity.EvolutionExprAttr",
                           expressionToUpdate.evolutionExpression,
                           "ConfigurationBaselineEffectivity.VariantExpression",
                           expressionToUpdate.variantExpression
                         }
                         );
                }
             }
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
    
    /**
     * Method called when some effectivities of instances having CfgRev Effectivities have been modified
     * 
     * @param context is the user context having to be used for the bus updates
     * @param mapOfBinaries2Update indexes the ExpressionCfgData of the modified instances
     * @param modifiedPartialContext is the context to consider for the expression computation once the modification has been done
     * @throws Exception
     */
    @Override
    public void updateCfgRevEffAfterEffectivityModification(matrix.db.Context context, 
          Map<String,  ExpressionCfgData> mapOfBinaries2Update, 
          ExpressionContext modifiedPartialContext) throws Exception
    {
       // Same pipeline as the change-action case, but the photos are looked up without filtering
       // on a change action. Every photo on the given instances is a candidate, and the
       // expressions are computed in the supplied partial context.
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevEffAfterEffectivityModification");
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          Set<String> instancesPIDs = mapOfBinaries2Update.keySet();
          
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
          // we get the list of ConfigurationRevisionEffectivity for all the impacted instances (those having a ConfigurationRevisionEffectivity)
          HashSet<String> listOfCAPhysicalIds = new HashSet<String>();
          // listOfCAPhysicalIds is again an output parameter, filled with the change actions found
          // on those photos.
          Map<String, List<ConfigurationRevisionEffectivity>> cfgRevEffectivities = configRevTools.getCfgRevEffForEffectivityModification(context, instancesPIDs, listOfCAPhysicalIds);
          
          if ( cfgRevEffectivities.size() > 0 )
          {
             ConfigTrace.Trace(configRevisionModelerName,"listOfImpactingChangeActions : " + listOfCAPhysicalIds);

             Map<String,ConfigNavEffExtractForConfigurationRevision> effectivitiesToUpdate = computeExpressionsToUpdate(context, mapOfBinaries2Update, listOfCAPhysicalIds, modifiedPartialContext);
             updateCfgRevEffectivities(context, cfgRevEffectivities, effectivitiesToUpdate, false /* explicit Change Actions have not been modified */);
          }
          else
          {
             ConfigTrace.Trace(configRevisionModelerName,"none of the instances have photos");
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
    
    /**
     * Variant for callers that supply only instance PIDs. The expression data and the evaluation
     * context are rebuilt from filterables created for those instances, and the filterables are
     * built only after photos have been found.
     */
    @Override
    public void updateCfgRevEffAfterEffectivityModificationFromCATIA(matrix.db.Context context, 
          Set<String> instancesPIDs) throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevEffAfterEffectivityModificationFromCATIA");

       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();

          // we get the list of ConfigurationRevisionEffectivity for all the impacted instances (those having a ConfigurationRevisionEffectivity)
          HashSet<String> listOfCAPhysicalIds = new HashSet<String>();
          Map<String, List<ConfigurationRevisionEffectivity>> cfgRevEffectivities = configRevTools.getCfgRevEffForEffectivityModification(context, instancesPIDs, listOfCAPhysicalIds);
          
          if ( cfgRevEffectivities.size() > 0 )
          {
             ConfigTrace.Trace(configRevisionModelerName,"listOfImpactingChangeActions : " + listOfCAPhysicalIds);

             // The filterables factory takes a List, so the set is copied. The resulting order is
             // the set's iteration order.
             List<String> listOfPIDs = new ArrayList<String>();
             Iterator<String> instancesPIDIter = instancesPIDs.iterator();
             while ( instancesPIDIter.hasNext())
             {
                listOfPIDs.add(instancesPIDIter.next());
             }
             
             IConfigNavInternalFilterableForConfigurationRevision filterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, listOfPIDs);
             
             // For the expression computation, the context is taken from the filterables of the instances
             IConfigExpressionServices.ExpressionContext evaluationContext = filterables.getUnifiedPartialContext(context);

             // The binaries passed to computeExpressionsToUpdate come from the filterables, not
             // from the caller, and they are evaluated in the unified partial context obtained
             // just above.
             updateCfgRevEffectivities(context, 
                   cfgRevEffectivities, 
                   computeExpressionsToUpdate(context, filterables.getMapOfBinaries(), listOfCAPhysicalIds, evaluationContext), 
                   false);
          }
          else
          {
             ConfigTrace.Trace(configRevisionModelerName,"none of the instances have photos");
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
 
    
    /**
     * Clears the expressions of the photos on the given instances instead of recomputing them, so
     * no expression service is involved.
     */
    @Override
    public void updateCfgRevEffAfterEffectivityDeletion(matrix.db.Context context, 
          List<String> instancesPIDs) throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevEffAfterEffectivityDeletion");
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          // Copying into a HashSet drops duplicates. For example, [I1, I1, I2] becomes {I1, I2},
          // so each instance's photos are looked up once.
          HashSet<String> instancesPIDsTemp = new HashSet<String>();
          for ( int i = 0 ; i < instancesPIDs.size() ; i++ )
          {
             instancesPIDsTemp.add(instancesPIDs.get(i));
          }
          
          ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
          // we get the list of ConfigurationRevisionEffectivity for all the impacted instances (those having a ConfigurationRevisionEffectivity)
          HashSet<String> listOfCAPhysicalIds = new HashSet<String>();
          // The collected CA ids are only traced here, because the new values do not depend on any
          // change action.
          Map<String, List<ConfigurationRevisionEffectivity>> cfgRevEffectivities = configRevTools.getCfgRevEffForEffectivityModification(context, instancesPIDsTemp, listOfCAPhysicalIds);
          
          if ( cfgRevEffectivities.size() > 0 )
          {
             ConfigTrace.Trace(configRevisionModelerName,"listOfImpactingChangeActions : " + listOfCAPhysicalIds);

             Map<String, ConfigNavEffExtractForConfigurationRevision> cfgRevEffsExpressionAfterDelete = new HashMap<String, ConfigNavEffExtractForConfigurationRevision>();
             
             // Only instances that actually have photos receive an entry. Each gets empty strings
             // for the compiled form and both expressions, which updateCfgRevEffectivities then
             // writes on every one of its photos.
             Set<String> listOfImpactedInstances = cfgRevEffectivities.keySet();
             Iterator<String> impactedInstances  = listOfImpactedInstances.iterator();
             while (impactedInstances.hasNext())
             {
                String instancePID = impactedInstances.next();
                
                ConfigNavEffExtractForConfigurationRevision emptyExpression = new ConfigNavEffExtractForConfigurationRevision();
                emptyExpression.compiledForm = "";
                emptyExpression.evolutionExpression = "";
                emptyExpression.variantExpression = "";
                cfgRevEffsExpressionAfterDelete.put(instancePID, emptyExpression);
             }

             updateCfgRevEffectivities(context, 
                   cfgRevEffectivities, 
                   cfgRevEffsExpressionAfterDelete,
                   false);
          }
          else
          {
             ConfigTrace.Trace(configRevisionModelerName,"none of the instances have photos");
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
    
    /**
     * Delegates with updateOperation set to true; resetNextCPIDForExpand is the same call with
     * false.
     */
    @Override
     public void  updateNextCPIDForExpand(matrix.db.Context context, String configurationRevisionParentPID, String configurationRevPIDtoExpand) 
                                throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"updateNextCPIDForExpand");
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          computeNextCPIDForExpand(context, configurationRevisionParentPID, configurationRevPIDtoExpand, true);
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
    
    /**
     * Reset counterpart of updateNextCPIDForExpand; the only difference is the false flag passed
     * down.
     */
    @Override
    public void  resetNextCPIDForExpand(matrix.db.Context context, String configurationRevisionParentPID, String configurationRevPIDToUnexpand) 
          throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"resetNextCPIDForExpand");

       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          computeNextCPIDForExpand(context, configurationRevisionParentPID, configurationRevPIDToUnexpand, false);
       }

       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
    /*
     * @param context is the user session context
     * @param configurationRevisionParentPID is the PID of the parent Configuration Revision from which we read the ConfigRev effectivity informations
     * @param configurationRevPIDtoUpdateOrReset is a the PID of the Configuration Revision we need to compute (or reset) the linked 
     *        ConfigurationRevisionEffectivity values
     * @param updateOperation is true if we need to update, false if we need to reset
     * @throws Exception 
     */
    private void computeNextCPIDForExpand(matrix.db.Context context, String configurationRevisionParentPID, String configurationRevPIDtoUpdateOrReset, boolean updateOperation) 
                                throws Exception 
    {
       // Selects, among the photos of the parent configuration revision, those whose instance
       // points to the same child reference as the revision being expanded or unexpanded. It then
       // passes that list to the effectivity manager together with the update/reset flag.
       ConfigTrace.TraceIn(configRevisionModelerName,"computeNextCPIDForExpand");
       ConfigTrace.Trace(configRevisionModelerName,"configurationRevisionParentPID : " + configurationRevisionParentPID);
       ConfigTrace.Trace(configRevisionModelerName,"configurationRevisionChildPID  : " + configurationRevPIDtoUpdateOrReset);
       ConfigTrace.Trace(configRevisionModelerName,"updateOperation                : " + updateOperation);
    
       // We get the childReference PID of the Configuration Revision to modify
       String childRefPID = new ConfigurationRevisionImpl(context, configurationRevPIDtoUpdateOrReset).getParentReferencePID();
       ConfigTrace.Trace(configRevisionModelerName,"childRefPID : " + childRefPID);
       
       ConfigurationRevisionTools configRevTools = new ConfigurationRevisionTools();
       Map<String, ConfigurationRevisionEffectivity> map_sourceCfgRevEffectivities = configRevTools.getExistingCfgRevEffFromCfgRev(
          context, 
          configurationRevisionParentPID);
       
       // We start by getting the list of instances having photos from the parent Configuration Revision
       HashSet<String> instancesHavingPhotos = new HashSet<String>();
       // Only the values' instancePID fields are used to build instancesHavingPhotos; null values
       // are skipped.
       Set<String> instancesPIDs = map_sourceCfgRevEffectivities.keySet();
       Iterator<String> instancesPIDsIter = instancesPIDs.iterator();
       while ( instancesPIDsIter.hasNext() )
       {
          ConfigurationRevisionEffectivity a_cfgRevEffectivity = map_sourceCfgRevEffectivities.get(instancesPIDsIter.next());
          if ( a_cfgRevEffectivity != null )
          {
             instancesHavingPhotos.add(a_cfgRevEffectivity.instancePID);
          }
       }
       
       // We get the childreferences PIDs linked to the instances
       Map<String,String> mapInstanceChildRefPID = 
          configRevTools.getChildReferencePIDs(
                context, 
                instancesHavingPhotos );
       
       // We compute the list of ConfigurationRevisionEffectivities for which we need to compute the next condiguration revision
       ArrayList<ConfigurationRevisionEffectivity> listOfCfgRevEffsToUpdate = new ArrayList<ConfigurationRevisionEffectivity>();
       // Iterates the source map again rather than instancesHavingPhotos, so each photo is checked
       // against the child reference of its own instance.
       Iterator<String> intanceHavingPhotosIter = instancesPIDs.iterator();
       while ( intanceHavingPhotosIter.hasNext())
       {
          String instancePID = intanceHavingPhotosIter.next();
          ConfigurationRevisionEffectivity a_cfgRevEffectivity = map_sourceCfgRevEffectivities.get(instancePID);
          if ( a_cfgRevEffectivity != null )
          {
             String instancePID2 = a_cfgRevEffectivity.instancePID;
             
             String linkedChildRef = mapInstanceChildRefPID.get(instancePID2);
             // Instances with no child reference, or an empty one, are skipped without any trace.
             // Only a non-empty mismatch is logged.
             if ( ( linkedChildRef != null ) && ( !linkedChildRef.isEmpty()))
             {
                // is the childRef of the photo the same as the childRef of the Configuration Revision to update?
                if ( linkedChildRef.equals(childRefPID))
                {
                   // childReference is identical -> we will update the photo
                   ConfigTrace.Trace(configRevisionModelerName,"the CfgRevEff of the instance " + instancePID2 + " will be updated");
                   
                   // Example: the parent has photos for I1 (child ref R1) and I2 (child ref R2),
                   // and the revision being expanded has parent reference R1. Only I1's photo is
                   // added.
                   listOfCfgRevEffsToUpdate.add(a_cfgRevEffectivity);
                   continue;
                }
                else
                {
                   ConfigTrace.Trace(configRevisionModelerName,"the CfgRevEff of the instance " + instancePID2 + " will not be updated, the child reference is not the good one");
                }
             }
          }
       }
       
       ConfigurationRevisionEffectivityManager configRevEffMgr = new ConfigurationRevisionEffectivityManager("", "");
       // Called even when no photo matched, in which case the manager receives an empty list.
       configRevEffMgr.updateCfgRevEffForNextLevelComposition(context, listOfCfgRevEffsToUpdate, configurationRevPIDtoUpdateOrReset, updateOperation);
          
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
    
    /**
     * Returns the tools' StringList as the declared List<String>; the list is built inside the
     * agent switch and returned after it is closed.
     */
    @Override
    public List<String> getCfgRevsForReference(matrix.db.Context context, String referencePID)
          throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"getCfgRevsForReference");
       ConfigTrace.Trace(configRevisionModelerName,"referencePID : " + referencePID);
       StringList listOfConfigRevisions = null;
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
          
          listOfConfigRevisions = tools.getCfgRevsForReference(context, referencePID);
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
       return listOfConfigRevisions;
    }
    
    /**
     * Each open configuration revision that the tools relate to the deleted change action is
     * loaded and updates itself. The revisions are processed one by one in list order, and a
     * failure stops the remaining ones.
     */
    @Override
    public void updateCfgRevsAfterChangeActionDeletion(matrix.db.Context context,
          String changeActionPID) throws Exception
    {
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevsAfterChangeActionDeletion");
       ConfigTrace.Trace(configRevisionModelerName,"changeActionPID : " + changeActionPID);
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
          // We retrieve the list of the open ConfigurationRevions that can be impacted by the deletion of the Change Action
          StringList openConfigRevisionsList = tools.getOpenCfgRevsForChangeAction(context, changeActionPID);
          for (int i = 0 ; i < openConfigRevisionsList.size() ; i++ )
          {
             String configRevPID = openConfigRevisionsList.get(i);
             ConfigTrace.Trace(configRevisionModelerName,"updating ConfigurationRevision : " + configRevPID);
             
             ConfigurationRevisionImpl configRev = new ConfigurationRevisionImpl(context, configRevPID);
             configRev.updateAfterChangeActionDeletion(context, changeActionPID);
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
    /*
       Updates the open Configuration Revisions using the source Change Action after its realized changes have been transferred.
    
       @param context is the user session context
       @param sourceChangeAction is the physical id of the Change Action the realized changes are transferred from
       @param targetChangeAction is the physical id of the Change Action the realized changes are transferred to
       @param instancePID is the physical id of the instance concerned by the transfer
       @param transferSetting gives how the algorithm should operate
    */
    @Override
    public void updateCfgRevEffAfterTransferOfRealizedChanges(matrix.db.Context context, String sourceChangeAction, String targetChangeAction, String instancePID, completionSetting transferSetting) 
                throws Exception
    {
       // Same per-revision loop as the deletion case, keyed on the source change action. Each open
       // revision receives the target CA, the instance and the transfer setting unchanged.
       ConfigTrace.TraceIn(configRevisionModelerName,"updateCfgRevEffAfterTransferOfRealizedChanges");
       ConfigTrace.Trace(configRevisionModelerName,"sourceChangeActionPID : " + sourceChangeAction);
       ConfigTrace.Trace(configRevisionModelerName,"targetChangeActionPID : " + targetChangeAction);
       ConfigTrace.Trace(configRevisionModelerName,"instancePID           : " + instancePID);
       ConfigTrace.Trace(configRevisionModelerName,"transferSetting       : " + transferSetting);
       
       try (ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(context, configRevisionModelerName))
       {
          ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
          // We retrieve the list of the open ConfigurationRevions that can be impacted by the transfer from the source Change Action
          StringList openConfigRevisionsList = tools.getOpenCfgRevsForChangeAction(context, sourceChangeAction);
          
          // The size check only chooses which trace to emit; an empty list would skip the loop
          // anyway.
          if ( openConfigRevisionsList.size() > 0 )
          {
             ConfigTrace.Trace(configRevisionModelerName,"there are " + openConfigRevisionsList.size() + " configuration revisions to update");
             
             for (int i = 0 ; i < openConfigRevisionsList.size() ; i++ )
             {
                String configRevPID = openConfigRevisionsList.get(i);
                ConfigTrace.Trace(configRevisionModelerName,"updating ConfigurationRevision : " + configRevPID);
                
                ConfigurationRevisionImpl configRev = new ConfigurationRevisionImpl(context, configRevPID);
                configRev.updateAfterTransferOfRealizedChanges(context, sourceChangeAction, targetChangeAction, instancePID, transferSetting);
             }  
          }
          else
          {
             ConfigTrace.Trace(configRevisionModelerName,"there are no configuration revision to update");
          }
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }    
    
    /**
     * 
     * This method should be called when CA are Rejected to verify the impacted instances and the impact on their 
     * CfgRev effectivities
     * If the CA still a listed as an explicit change or an implicit change, we keep the end expression as it is
     * otherwise we can remove it
     * 
     * @param context
     * @param mapPIDsChanges2CheckOnCfgRev
     * @param changeTargetExpressionContext
     * @throws Exception
     */
    @Override
    public void manageImpactOfRejectCAOnCfgRevs(matrix.db.Context context, Map<String,  ExpressionCfgData> mapPIDsChanges2CheckOnCfgRev, ExpressionContext changeTargetExpressionContext) throws Exception
    {
       // Unlike the other entry points, runs with the caller's context and does not switch to the
       // user agent. Decoupling and expression-service lookups are not guarded here, so their
       // exceptions propagate. Each photo on the given instances is classified as either kept and
       // rewritten, or deleted.
       ConfigTrace.TraceIn(configRevisionModelerName,"manageImpactOfRejectCAOnCfgRevs");
       
       ConfigurationRevisionTools tools = new ConfigurationRevisionTools();
       
       IConfigDecouplingActivation decouplingParam = ConfigServicesToolbox.getDecouplingParam();
       String pathToXSD = ConfigExpressionXMLServices.getXSDPath(context);
       boolean isDecouplingActivated = decouplingParam.isDecouplingActivated(context);
       IConfigExpressionOperationServices expressionOperationServices = ConfigServicesToolbox.getExpressionOperationServices(context, pathToXSD, isDecouplingActivated);
       
       HashSet<String> listOfAllImpactingChangeActions = new HashSet<String>();
       
       // Fills listOfAllImpactingChangeActions as an output set; later it restricts the expression
       // computation for the kept photos.
       Map<String, List<ConfigurationRevisionEffectivity>> mapOfCfgRevEffsOnPIDs = tools.getCfgRevEffForEffectivityModification(context, mapPIDsChanges2CheckOnCfgRev.keySet(), listOfAllImpactingChangeActions);
       
       Map<String,ExpressionCfgData> mapBinaries2Update = new HashMap<String,ExpressionCfgData>();
       Set<String> setToDelete = new HashSet<String>();
       
       if ( mapOfCfgRevEffsOnPIDs.isEmpty() )
       {
          ConfigTrace.Trace(configRevisionModelerName,"No photos to update");
       }
       
       for( Entry<String, List<ConfigurationRevisionEffectivity>> a_PIDEntry : mapOfCfgRevEffsOnPIDs.entrySet())
       {
          String currentInstancePID = a_PIDEntry.getKey();
          ConfigTrace.Trace(configRevisionModelerName,"Processing instance " + currentInstancePID);
          ConfigTrace.Trace(configRevisionModelerName,"   it has " + a_PIDEntry.getValue().size() + " photos");
          
          for (ConfigurationRevisionEffectivity a_cfgRevEff : a_PIDEntry.getValue())
          {
             // Looked up by instance PID, so all photos of one instance are judged against the
             // same expression data.
             ExpressionCfgData changeCfgData = mapPIDsChanges2CheckOnCfgRev.get(currentInstancePID);
             ConfigTrace.Trace(configRevisionModelerName,"ExprCfgData: "+changeCfgData);
             ConfigTrace.Trace(configRevisionModelerName,"cfgRevEff: "+a_cfgRevEff.display(false));
             ConfigTrace.Trace(configRevisionModelerName,"Photo PID: "+a_cfgRevEff.PID);
             ConfigTrace.Trace(configRevisionModelerName,"   User selection of the photo: "+a_cfgRevEff.userSelection);
             // A photo selected by the user ("TRUE", in any letter case) is always kept.
             // putIfAbsent records the instance once, however many of its photos qualify.
             if ("TRUE".equalsIgnoreCase(a_cfgRevEff.userSelection))
             {
                mapBinaries2Update.putIfAbsent(currentInstancePID, changeCfgData);
                ConfigTrace.Trace(configRevisionModelerName,"This photo has been added manually to the ConfigRev PID: "+a_cfgRevEff.configurationRevisionPID);
                ConfigTrace.Trace(configRevisionModelerName,"This photo needs to be updated");
                continue;
             }

             ConfigTrace.Trace(configRevisionModelerName,"   Local modification of the photo: "+a_cfgRevEff.localModification);
             // A photo whose localModification is "FALSE" came from inheritance and is kept. Any
             // other value, including null, falls through to the change-stack check below.
             if ("FALSE".equalsIgnoreCase(a_cfgRevEff.localModification))
             {
                mapBinaries2Update.putIfAbsent(currentInstancePID, changeCfgData);
                ConfigTrace.Trace(configRevisionModelerName,"This photo has been added thanks to CfgRev inheritance to the ConfigRev PID: "+a_cfgRevEff.configurationRevisionPID);
                ConfigTrace.Trace(configRevisionModelerName,"This photo needs to be updated");
                continue;
             }

             // The photo is associated to an automatic modification - we need to check the presence of the Change Actions in the current view
             ConfigTrace.Trace(configRevisionModelerName,"Getting the Change Actions used in the current view");

             // Asks for the ordered change stack of this instance in the current view. Only the
             // first stack is inspected, since exactly one ExpressionCfgData is passed in.
             ChangeOperationStack[] changeStacksOnFilterable_textIDs = expressionOperationServices.getOrderedStackOfChanges_old(changeTargetExpressionContext, new ExpressionCfgData[] {changeCfgData}, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
             if ( ( changeStacksOnFilterable_textIDs.length > 0 ) && ( changeStacksOnFilterable_textIDs[0].getOperationStack().size() > 0 ))
             {
                // the Change Action is still in the current view - the photo is kept alive
                mapBinaries2Update.putIfAbsent(currentInstancePID, changeCfgData);
                ConfigTrace.Trace(configRevisionModelerName,"There is at least one Change Actions present in the current view");
                ConfigTrace.Trace(configRevisionModelerName,"This photo needs to be updated because the Changes in the current view are Changes in the implicit or explicit list of CfgRev's CA list, keeping the photo alive");
                continue;
             }
             else
             {
                // The Change Action effect in the context is not present in the view : we remove the photo
                ConfigTrace.Trace(configRevisionModelerName,"This photo needs to removed");
                // Deletion is queued by photo connection PID, not by instance. Example: an
                // instance with photo P1 (userSelection TRUE) and photo P2 (localModification
                // TRUE, empty stack) puts the instance in the update map and P2 in setToDelete.
                setToDelete.add(a_cfgRevEff.PID);
             }
          }
       }
       
       if(! mapBinaries2Update.isEmpty())
       {
          Map<String, ConfigNavEffExtractForConfigurationRevision> instancesPIDToCfgRevEffectivities = computeExpressionsToUpdate(context, mapBinaries2Update, listOfAllImpactingChangeActions, changeTargetExpressionContext);
          ConfigTrace.Trace(configRevisionModelerName,"There are photos to update");
          // Updates run before deletions. updateCfgRevEffectivities writes every photo listed for
          // a kept instance, so in the example above P2 is rewritten first and then deleted by the
          // next step.
          updateCfgRevEffectivities(context, mapOfCfgRevEffsOnPIDs, instancesPIDToCfgRevEffectivities, false);
       }
       if(! setToDelete.isEmpty())
       {
          ConfigTrace.Trace(configRevisionModelerName,"There are " + setToDelete.size() + " photos to delete");
          ConfigurationRevisionEffectivityManager configurationRevisionEffectivityManager = new ConfigurationRevisionEffectivityManager("", "");
          // The manager takes a List, so the set of photo PIDs is collected into one; the set has
          // already removed duplicates.
          configurationRevisionEffectivityManager.deleteConfigurationRevisionEffectivities(context, setToDelete.stream().collect(Collectors.toList()));
       }
       
       ConfigTrace.TraceOut(configRevisionModelerName);
    }
 
 }
