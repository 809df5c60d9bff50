/*
 * Sets or unsets the variant-change effectivity expression on a list of instance filterables,
 * handling them group by group according to their parent reference. For each group, when a
 * configuration is active, the instances are first evolved through
 * IConfiguredOperationsServices.EvolveInstance and the expression is changed on the evolved
 * copies; otherwise it is changed on the instances themselves. After each change, setVariantLogs
 * writes an update event for every instance that has an effectivity id, and each group's couples
 * are merged into one MapOfCouples. The Map-returning overloads run the same operations and turn
 * each couple into a CfgOpOnVariantResult.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityCBP;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.m1services.NotificationTools;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus;
import com.calnera.apps.modeler_services.MapOfCouples;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;

/**
 *                       Effectivity Operations Implementation 
 *                                 For configuration objects 
 *
 */

public class ConfiguredOperationsServicesOnVariantImpl implements IConfiguredOperationsServicesOnVariant
{
	/**
	 * Shared helper for both operations and for logging: it tells whether a configuration is
	 * active, answers isOperandCA, and writes the events.
	 */
	private ConfiguredOperationsTools _operationsTools = new ConfiguredOperationsTools();

	/**
	 * Creates or update a set of expressions.
	 * <ul>
	 * <li>When using a configuration, the objects linked to an {@link com.calnera.apps.interfaces.IConfiguredProductServices IConfiguredProductServices}
	 * are cloned and the expressions are defined on the clones.</li> 
	 * <li>When working on the master copy (not in an {@link com.calnera.apps.interfaces.IConfiguredProductServices IConfiguredProductServices} context),
	 *  the expressions are directly defined on the objects of the input. 
	 * </ul>
	 * 
	 * @param context The {@link matrix.db.Context Context} of the session.
	 * @param constrainedEntities An {@link IConfigNavListOfFilterables IConfigNavListOfFilterables} containing all the constrained objects.
	 * @param domainsLst A {@link Map Map&lt;String,CfgExpressionDomain&gt;} with an entry for each object containing the domain
	 * on which the expression should be set.
	 * @return A {@link MapOfCouples MapOfCouples&lt;IConfigFilterable,IConfigFilterable&gt;} containing the initial/final object pairs for the objects
	 * handled by the API. 
	 * @throws Exception if an error occurs
	 * @throws ConfigObjectNeedsPhysicalOperation if constrainedEntities is null
	 */
	@Override
	public MapOfCouples setVariantEffectivities(  Context context
			, IConfigNavListOfFilterables constrainedEntities
			, Map<String, CfgExpressionDomain> domainsLst) throws Exception
	{		

		ConfigTrace.TraceIn("ConfigExpressionModeler", "SetVariantEffectivityOnMultipleInstances");

		// Null input is rejected with an empty message before anything is read from domainsLst.
		if (constrainedEntities == null)
			throw new ConfigObjectNeedsPhysicalOperation("");

		/**
		 * 	If in variant change context, only manage the variant domain
		 */
		Set domainSet = new HashSet(); 
		// Every entry must carry the same domain. A map holding two different domains gives a set
		// of size 2, and an empty map gives size 0; both throw before any object is touched.
		for (String key : domainsLst.keySet())
		{
			domainSet.add(domainsLst.get(key).ExpressionDomain);
		}
		if ( domainSet.size() != 1)
			throw new Exception("Invalid domain : API takes only Variant domain");
		
		// Only the variant-change domain is accepted; any other single domain is named in the
		// message.
		CfgDomain domain = (CfgDomain) domainSet.iterator().next();
		if ( !domain.equals(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT ))
			throw new Exception("Invalid domain : " + domain );


		int instanceType = 0;
		MapOfCouples tuple = new MapOfCouples();
		MapOfCouples tupleRes = new MapOfCouples();

		// Instances are handled per parent reference: each key is a reference and its value is the
		// list of instance filterables under it. Groups are processed one after another, so an
		// exception in a later group is thrown after earlier groups were already changed in this
		// call.
		Map filterables_by_ref = ((IConfigPrivateNavListOfFilterables)constrainedEntities).getFilterablesByRef();
		String [] keysArray={};
		String [] keys = (String [])filterables_by_ref.keySet().toArray(keysArray);

		for (int jj = 0; jj < keys.length; jj++) 
		{
			List filterables = (List) filterables_by_ref.get(keys[jj]);

			// The parent reference of the first instance is used for the whole group; its concrete
			// class later decides the merge parameter.
			IConfiguredEntity cfg_entity_ref = ((IConfigNavFilterable) filterables.get(0)).getParentReference(context);

			// Connections are gathered so that a list for this group alone can be built when the
			// input spans several references.
			List instanceConnections = new ArrayList();
			for (  Iterator iterator = filterables
					.iterator(); iterator.hasNext(); ) {
				IConfigNavFilterable instance = (IConfigNavFilterable) iterator.next();
				instanceConnections.add(instance.getNavBusConnection(context));
			}

			IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
			IConfigNavListOfFilterables constrainedInstances = null;
			// With a single reference the input list already is the group, so it is reused instead
			// of being rebuilt from connections.
			if (keys.length==1){
				constrainedInstances = constrainedEntities;
			}
			else{
				constrainedInstances = filterablesFactory.createListOfFilterables(context,instanceConnections);
			}
			// Under a configuration the instances are evolved first and the expression goes on the
			// copies; otherwise the else branch sets it in place.
			if (_operationsTools.isWorkingUnderConfiguration(context)) { 
				Hashtable auxParamTable = new Hashtable();
				IConfiguredOperationsServices theServices = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
				// VPLM references are flagged for run merge and CBP references explicitly are not;
				// any other kind leaves the key out of the table.
				if (cfg_entity_ref instanceof ConfiguredEntityVPLM)
					auxParamTable.put ("PARAM_TOBECONSIDEREDFORRUNMERGE", true);
				else if (cfg_entity_ref instanceof ConfiguredEntityCBP)
					auxParamTable.put("PARAM_TOBECONSIDEREDFORRUNMERGE", false);

				// The returned couples are keyed by instance id, and the second value of each
				// couple is the evolved copy to edit.
				tuple = theServices.EvolveInstance(context, constrainedInstances, auxParamTable);
				
				List instanceConnections_new = new ArrayList();
				List constrainedInstances_list = ((IConfigPrivateNavListOfFilterables)constrainedInstances).getFilterables();
				

				// Walks the group's original instances in order and collects the connection of the
				// object that will actually receive the expression.
				for (int ii=0; ii < constrainedInstances.size(); ii++)
				{	
					try
					{
						// getSecondValue throws ConfigObjectNeedsPhysicalOperation when no evolved
						// copy exists. In that case the original instance is kept only if it has
						// model ids, otherwise it is reported as not configured. On the other two
						// exceptions the instance is dropped from the new list and only a stack
						// trace is printed.
						IConfigNavFilterable To_Instance = tuple.getSecondValue(((IConfigNavFilterable)constrainedInstances_list.get(ii)).getId());
						instanceConnections_new.add(To_Instance.getNavBusConnection(context));
						CfgExpressionDomain currentDomain = domainsLst.get(((IConfigNavFilterable)constrainedInstances_list.get(ii)).getId());
						// The copy gets the same domain as its original, stored under its own id,
						// so that setExpressions below finds it. This adds entries to the caller's
						// domainsLst.
						domainsLst.put(To_Instance.getId(), currentDomain);
					}
					catch (ConfigObjectNeedsPhysicalOperation e) {

						// Having no model ids means null or empty. The couple's result then
						// becomes CfgPartIsNotConfiguredException, which toVariantResults reports
						// as IGNORED_NO_CONFIGURATION_CONTEXT.
						if ( ((IConfigPrivateNavFilterable)constrainedInstances_list.get(ii)).getModelIds(context) != null &&
								((IConfigPrivateNavFilterable)constrainedInstances_list.get(ii)).getModelIds(context).size() != 0 )
						{
							instanceConnections_new.add(((IConfigNavFilterable)constrainedInstances_list.get(ii)).getNavBusConnection(context)); 
						}
						else
							tuple.put((IConfigNavFilterable)constrainedInstances_list.get(ii), new CfgPartIsNotConfiguredException(NotificationTools.getNoticeForKey(context, "Effectivity.Notice.ParentPartIsNotConfigured")));
					}
					catch (CfgPartIsNotConfiguredException e) {
						e.printStackTrace();
					}
					catch (ConfigInvalidOperationException e ) {
						e.printStackTrace();
					}
				}

				// Built even when empty, because its filterables drive the couple refresh below.
				IConfigNavListOfFilterables constrainedInstances_new = filterablesFactory.createListOfFilterables(context,instanceConnections_new);

				if ( !instanceConnections_new.isEmpty() )
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "AuthoringServicesJsonUtilities.setEffectivityOnMultipleInstances : set expression by list with version 1.1");

					// setExpressions takes a list of domains per id, so each single domain is
					// wrapped. Every entry of domainsLst is passed, including the originals' ids
					// and the entries of other groups.
					Map listOfDomains = new HashMap();

					for (String key : domainsLst.keySet())
					{
						listOfDomains.put(key, Arrays.asList(domainsLst.get(key)));
					}

					// A false result aborts the whole call with an exception, so logs are written
					// only after a successful set.
					boolean res = constrainedInstances_new.setExpressions(context, listOfDomains);
					if (!res)
					{
						ConfigTrace.Trace("ConfigExpressionModeler","AuthoringServicesJsonUtilities.setEffectivityOnMultipleInstances : Error while setting set expression by list with at least one instance");
						throw new Exception("Error while setting effectivity for at least one instance");
					}

					setVariantLogs(context, constrainedInstances_new);
				}
				
				List constrainedInstances_new_list = ((IConfigPrivateNavListOfFilterables)constrainedInstances_new).getFilterables();
				List keys_array = new ArrayList(tuple.keySet());

				// Couples are refreshed only when there is one new filterable per couple key.
				// Pairing is by position: the i-th filterable goes with the i-th key.
				if ( constrainedInstances_new_list.size() == tuple.keySet().size())
				{
					int indexKey = 0;
					IConfigNavFilterable newVersionOfObject = null;
					while (indexKey < constrainedInstances_new_list.size() )
					{
						newVersionOfObject = (IConfigNavFilterable)constrainedInstances_new_list.get(indexKey);
						String keyToUpdate = (String)keys_array.get(indexKey++);
						String id = newVersionOfObject.getId();

						// The id test tells an instance kept as is from an evolved copy. Example:
						// with keys [A, B] and a new list [A2, B2], if A2's id equals the id of
						// A's first value, that first value is replaced by A2; otherwise A's
						// second value is.
						if(tuple.getFirstValue(keyToUpdate) != null && id.equals(tuple.getFirstValue(keyToUpdate).getId())){
							tuple.updateFirstValue(keyToUpdate, newVersionOfObject);
						}

						else {
							tuple.updateSecondValue(keyToUpdate, newVersionOfObject);
						}
					}
				}
				
			}
			else { 
				// Outside a configuration the expression is set directly on the group's instances,
				// with the same list-of-domains shape and the same failure rule.
				ConfigTrace.Trace("ConfigExpressionModeler","The operand is empty");

				Map listOfDomains = new HashMap();

				for (String key : domainsLst.keySet())
				{
					listOfDomains.put(key, Arrays.asList(domainsLst.get(key)));
				}

				boolean res = constrainedInstances.setExpressions(context, listOfDomains);
				if (!res)
				{
					ConfigTrace.Trace("ConfigExpressionModeler","AuthoringServicesJsonUtilities.setEffectivityOnMultipleInstances : Error while setting set expression by list with at least one instance");
					throw new Exception("Error while setting effectivity for at least one instance");
				}
				
				setVariantLogs(context, constrainedInstances);

				List constrainedInstances_list = ((IConfigPrivateNavListOfFilterables)constrainedInstances).getFilterables();

				for (int ii=0; ii < constrainedInstances_list.size(); ii++)
				{		
					// Each instance is recorded with the marker exception instead of a copy, and
					// toVariantResults reads that marker as done in place.
					tuple.put( (IConfigNavFilterable)constrainedInstances_list.get(ii), new ConfigObjectNeedsPhysicalOperation((IConfigNavFilterable)constrainedInstances_list.get(ii)));
				}
			}
			// This group's couples are merged into the overall result returned at the end.
			tupleRes.addAll(tuple);
		}	
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return tupleRes;
	}

	/**
	 * Removal counterpart of setVariantEffectivities. It takes no domain map and does no domain
	 * check; the variant-change expression is unset on each final instance, with the same
	 * grouping, evolving, fallback and couple refresh.
	 */
	@Override
	public MapOfCouples  unsetVariantEffectivities(Context context, IConfigNavListOfFilterables constrainedEntities) throws Exception
	{		

		ConfigTrace.TraceIn("ConfigExpressionModeler", "UnsetVariantEffectivities");

		if (constrainedEntities == null)
			throw new ConfigObjectNeedsPhysicalOperation("");

		int indexKey;
		IConfigNavFilterable newVersionOfObject;

		MapOfCouples tuple = new MapOfCouples();
		MapOfCouples tupleRes = new MapOfCouples();

		Map filterables_by_ref = ((IConfigPrivateNavListOfFilterables)constrainedEntities).getFilterablesByRef();
		String [] keysArray={};
		String [] keys = (String [])filterables_by_ref.keySet().toArray(keysArray);

		for (int jj = 0; jj < keys.length; jj++) {//for each ref
			List filterables = (List) filterables_by_ref.get(keys[jj]);

			IConfiguredEntity cfg_entity_ref = ((IConfigNavFilterable) filterables.get(0)).getParentReference(context);

			List instanceConnections = new ArrayList();
			for (  Iterator iterator = filterables
					.iterator(); iterator.hasNext(); ) {
				IConfigNavFilterable instance = (IConfigNavFilterable) iterator.next();
				instanceConnections.add(instance.getNavBusConnection(context));
			}

			IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
			IConfigNavListOfFilterables constrainedInstances = null;
			if (keys.length==1){//all the instance filterables are linked to the same ref
				constrainedInstances = constrainedEntities;
			}
			else{
				constrainedInstances = filterablesFactory.createListOfFilterables(context,instanceConnections);
			}
			if (_operationsTools.isWorkingUnderConfiguration(context)) { 
				Hashtable auxParamTable = new Hashtable();
				IConfiguredOperationsServices theServices = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
				if (cfg_entity_ref instanceof ConfiguredEntityVPLM)
					auxParamTable.put ("PARAM_TOBECONSIDEREDFORRUNMERGE", true);
				else if (cfg_entity_ref instanceof ConfiguredEntityCBP)
					auxParamTable.put("PARAM_TOBECONSIDEREDFORRUNMERGE", false);

				// Same evolve step as in the set operation, with the same run-merge parameter.
				tuple = theServices.EvolveInstance(context, constrainedInstances, auxParamTable);

				List constrainedInstances_list = ((IConfigPrivateNavListOfFilterables)constrainedInstances).getFilterables();

				List instanceConnections_new = new ArrayList();

				// An instance whose evolved copy cannot be read, and which has no model ids, is
				// skipped and reported as not configured. Its expression is then left in place.
				for (int ii=0; ii < constrainedInstances.size(); ii++)
				{
					try
					{
						IConfigNavFilterable To_Instance = tuple.getSecondValue(((IConfigNavFilterable)constrainedInstances_list.get(ii)).getId());
						instanceConnections_new.add(To_Instance.getNavBusConnection(context));
					}
					catch (ConfigObjectNeedsPhysicalOperation e) {

						if ( ((IConfigPrivateNavFilterable)constrainedInstances_list.get(ii)).getModelIds(context) != null &&
								((IConfigPrivateNavFilterable)constrainedInstances_list.get(ii)).getModelIds(context).size() != 0 )
						{
							instanceConnections_new.add(((IConfigNavFilterable)constrainedInstances_list.get(ii)).getNavBusConnection(context));
						}
						else
							tuple.put((IConfigNavFilterable)constrainedInstances_list.get(ii), new CfgPartIsNotConfiguredException(NotificationTools.getNoticeForKey(context, "Effectivity.Notice.ParentPartIsNotConfigured")));
					}
					catch (CfgPartIsNotConfiguredException e) {
						e.printStackTrace();
					}
					catch (ConfigInvalidOperationException e ) {
						e.printStackTrace();
					}
				}

				IConfigNavListOfFilterables constrainedInstances_new = filterablesFactory.createListOfFilterables(context,instanceConnections_new);

				if ( !instanceConnections_new.isEmpty() )
				{
					ConfigTrace.Trace("ConfigExpressionModeler", "AuthoringServicesJsonUtilities.setEffectivityOnMultipleInstances : set expression by list with version 1.1");

					// Removal is done one filterable at a time and gives no result to check, so an
					// exception from one instance stops the remaining ones.
					for( IConfigNavFilterable To_Instance : ((IConfigPrivateNavListOfFilterables)constrainedInstances_new).getFilterables() )
					{
						To_Instance.unsetExpressions(context, Arrays.asList(new CfgDomain[]{CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT}) );
					}
					
					setVariantLogs(context, constrainedInstances_new);
				} 

				List constrainedInstances_new_list = ((IConfigPrivateNavListOfFilterables)constrainedInstances_new).getFilterables();
				List keys_array = new ArrayList(tuple.keySet());

				// Same positional refresh as in the set operation: the i-th new filterable is
				// matched with the i-th couple key.
				if ( constrainedInstances_new_list.size() == tuple.keySet().size())
				{
					indexKey = 0;
					newVersionOfObject = null;
					while (indexKey < constrainedInstances_new_list.size() )
					{
						newVersionOfObject = (IConfigNavFilterable)constrainedInstances_new_list.get(indexKey);
						String keyToUpdate = (String)keys_array.get(indexKey++);
						String id = newVersionOfObject.getId();

						if(tuple.getFirstValue(keyToUpdate) != null && id.equals(tuple.getFirstValue(keyToUpdate).getId())){
							tuple.updateFirstValue(keyToUpdate, newVersionOfObject);
						}

						else {
							tuple.updateSecondValue(keyToUpdate, newVersionOfObject);
						}
					}
				}
			}
			else { 
				ConfigTrace.Trace("ConfigExpressionModeler","The operand is empty");

				for( IConfigNavFilterable To_Instance : ((IConfigPrivateNavListOfFilterables)constrainedInstances).getFilterables() )
				{
					To_Instance.unsetExpressions(context, Arrays.asList(new CfgDomain[]{CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT}) );
				}
				
				setVariantLogs(context, constrainedInstances);

				List constrainedInstances_list = ((IConfigPrivateNavListOfFilterables)constrainedInstances).getFilterables();

				for (int ii=0; ii < constrainedInstances_list.size(); ii++)
				{		
					// As in the set operation, in-place removal is recorded with the marker
					// exception.
					tuple.put( (IConfigNavFilterable)constrainedInstances_list.get(ii), new ConfigObjectNeedsPhysicalOperation((IConfigNavFilterable)constrainedInstances_list.get(ii)));
				}
			}
			tupleRes.addAll(tuple);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return tupleRes;
	}
	
	//Filling of the event for logging
	private void setVariantLogs(Context context, IConfigNavListOfFilterables final_instances)throws Exception
	{
		// Groups the final instances by parent reference again, and looks each reference up in
		// getParentsReferences with the same key.
		Map filterables_by_ref_or = ((IConfigPrivateNavListOfFilterables)final_instances).getFilterablesByRef();
		String [] keysArray_or = {};
		String [] keys_or = (String [])filterables_by_ref_or.keySet().toArray(keysArray_or);

		for (int mm = 0; mm < keys_or.length; mm++) 
		{
			List filterables_or = (List) filterables_by_ref_or.get(keys_or[mm]);

			IConfiguredEntity cfg_entity_ref_or = ((IConfigPrivateNavListOfFilterables) final_instances).getParentsReferences(context).get(keys_or[mm]);			

			// Events are written only for references that exist and have at least one attached
			// model; the else-if chain below only traces which of these three tests failed.
			if (cfg_entity_ref_or != null && cfg_entity_ref_or.getAttachedModels(context) != null && !cfg_entity_ref_or.getAttachedModels(context).isEmpty())
			{
				for (  Iterator iterator = filterables_or.iterator(); iterator.hasNext(); ) {
					IConfigNavFilterable instance = (IConfigNavFilterable) iterator.next();
					String instanceID = instance.getId();
					ConfigTrace.Trace( "ConfigExpressionModeler",
							"Open the instance with instancePID : " + instanceID );	
					// The instance id is opened as a relationship to reach its from-side object,
					// whose physical id becomes the owner of the event.
					Relationship relationship = new Relationship(instanceID);
					if( !relationship.isOpen( ) )
					{
						relationship.open( context );
					}
					DomainObject fromObject = new DomainObject (relationship.getFrom().getObjectId());
					relationship.close( context );
					String parentRefPID = new HolderBusExpression(context, fromObject).getPhysicalId(context);
					ConfigTrace.Trace( "ConfigExpressionModeler",
							"Parent reference rootPID : " + parentRefPID );
					
					String effectivityId = ((IConfigPrivateNavFilterable)instance).getEffectivityID( context );
					ConfigTrace.Trace( "ConfigExpressionModeler",
							"effectivityId : "+effectivityId );
					// Without an effectivity id nothing is logged; the two traces only say which
					// context applies.
					if (effectivityId == null) {
						if (_operationsTools.isOperandCA()){
							ConfigTrace.Trace( "ConfigExpressionModeler","Not Filling the log with ER data anymore" ); 
						}
						else
							ConfigTrace.Trace( "ConfigExpressionModeler","Working under Authoring Context, no info to put in the log" );
					}
					else {
						ConfigTrace.Trace( "ConfigExpressionModeler","Filling the log with Product data" ); 
						List events = new ArrayList();
						// One update event per instance, tagged with the current CA and owned by
						// the parent reference's physical id.
						LWCEvent eventCP = new LWCEvent(instanceID, true, ConfiguredOperationsTools.EVENT_UPDATE, "");
                		_operationsTools.logCurrentCAInEvent(eventCP);
                		eventCP.setOwnerId(parentRefPID);
						events.add(eventCP);
						Date date = new Date();
            			// Seconds since the epoch, by integer division: 5,999 ms gives 5.
            			String logDate = new Long(date.getTime()/1000).toString();
						String logInfo = "Operation:'SETVARIANTATTRIBUTE',Date:"+logDate;
						// Each event list holds a single event and is logged with the UF_MODIFY
						// operation and this info string.
						_operationsTools.logEvents(context,ConfiguredOperationsTools.UF_MODIFY, events, logInfo);
						
					}	
				}
			}
			else if ( cfg_entity_ref_or == null){
				ConfigTrace.Trace( "ConfigExpressionModeler",
				"The structure is not configurable" );
			}
			else if ( cfg_entity_ref_or.getAttachedModels(context) == null){
				ConfigTrace.Trace( "ConfigExpressionModeler",
				"The list of models on the filterable is null" );
			}
			else if ( cfg_entity_ref_or.getAttachedModels(context).isEmpty()){
				ConfigTrace.Trace( "ConfigExpressionModeler",
				"The list of models on the filterable is empty" );
			}
		}
	}

	/**
	 * setVariantEffectivities with the result of each instance: set (on the instance or on its
	 * evolved copy), or why it was not.
	 */
	@Override
	public Map<String, CfgOpOnVariantResult> setVariantEffectivities(Context context, Map<String, CfgExpressionDomain> domainsLst, IConfigNavListOfFilterables constrainedEntities) throws Exception
	{
		// The swapped argument order picks the MapOfCouples overload. Its exceptions, such as the
		// domain checks, pass through unchanged.
		return toVariantResults(setVariantEffectivities(context, constrainedEntities, domainsLst), CfgOpOnVariantStatus.SET);
	}

	/**
	 * unsetVariantEffectivities with the result of each instance: unset (on the instance or on its
	 * evolved copy), or why it was not.
	 */
	@Override
	public Map<String, CfgOpOnVariantResult> unSetVariantEffectivities(Context context, IConfigNavListOfFilterables constrainedEntities) throws Exception
	{
		// Delegates to the MapOfCouples overload and maps every couple with UNSET as the done
		// status.
		return toVariantResults(unsetVariantEffectivities(context, constrainedEntities), CfgOpOnVariantStatus.UNSET);
	}

	/**
	 * The result of each couple: the final filterable, or ConfigObjectNeedsPhysicalOperation when
	 * the operation was done on the instance itself, mean done; the other exceptions mean not done.
	 */
	private Map<String, CfgOpOnVariantResult> toVariantResults(MapOfCouples couples, CfgOpOnVariantStatus doneStatus)
	{
		// The LinkedHashMap keeps the order of the couples' keys.
		Map<String, CfgOpOnVariantResult> results = new LinkedHashMap<String, CfgOpOnVariantResult>();
		for (String instancePID : couples.keySet()) {
			Object outcome = couples.getResult(instancePID);
			CfgOpOnVariantResult result;
			// A filterable result means done, and a new PID is set only when the final id differs.
			// Example: instance P1 evolved to P2 gives the done status with new PID P2, while P1
			// kept as is gives the done status with no new PID.
			if (outcome instanceof IConfigNavFilterable) {
				result = new CfgOpOnVariantResult(instancePID, doneStatus);
				String finalPID = ((IConfigNavFilterable) outcome).getId();
				if (!instancePID.equals(finalPID))
					result.optNewInstancePID = Optional.of(finalPID);
			} else if (outcome instanceof ConfigObjectNeedsPhysicalOperation) {
				// The in-place marker must be tested before the final branch, which would
				// otherwise report it as FAILED.
				result = new CfgOpOnVariantResult(instancePID, doneStatus);
			} else if (outcome instanceof CfgPartIsNotConfiguredException) {
				result = new CfgOpOnVariantResult(instancePID, CfgOpOnVariantStatus.IGNORED_NO_CONFIGURATION_CONTEXT);
				result.details = Optional.ofNullable(((Exception) outcome).getMessage());
			} else {
				// Anything else, including a null result or an object that is not an exception,
				// becomes FAILED; details are filled only from an exception's message.
				result = new CfgOpOnVariantResult(instancePID, CfgOpOnVariantStatus.FAILED);
				if (outcome instanceof Exception)
					result.details = Optional.ofNullable(((Exception) outcome).getMessage());
			}
			results.put(instancePID, result);
		}
		return results;
	}
}
