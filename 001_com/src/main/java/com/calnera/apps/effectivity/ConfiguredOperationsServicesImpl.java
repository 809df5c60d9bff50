package com.calnera.apps.effectivity;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.IInternalConnectionAuthoringServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.platform.model.services.MdEventLogServices;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.impl.ConfigEffectivityMasterExpressionImpl;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.filterable.impl.ConfigFilterablesFactoryImpl;
import com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesImpl;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.m1services.NotificationTools;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.MapOfCouples;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * Configured operations on the instances of the Product Structure
 */
public class ConfiguredOperationsServicesImpl implements
		IConfiguredOperationsServices {

	/**
	 * Every operation reads the current operand from the session through this object. A null
	 * operand makes each operation take its no-operation or physical-operation path.
	 */
	private ConfiguredOperationsTools _operationsTools = new ConfiguredOperationsTools();

	/**
	 * Constructor
	 */
	public ConfiguredOperationsServicesImpl() {
		_operationsTools.resetWorkUnder();
	}

	/**
	 * Add a single filterable instance (from a reference) to a model into the
	 * Product Structure
	 * 
	 * @param context
	 * @param filterable
	 *            : the instance impacted by the operation
	 * 
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public void Add(Context context, IConfigNavFilterable filterable) throws ConfigInvalidOperationException, Exception {   
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Add");

		// A null instance is ignored silently, unlike Delete and Evolve, which throw.
		if (filterable == null) {
			return;
		}
		// Cast it into a PrivateFilterable
		IConfigPrivateNavFilterable privateFilterable = (IConfigPrivateNavFilterable) filterable;

		// Refresh if list empty, just in case due to a modeling operation
		if (privateFilterable.getModelIds(context) == null
				|| privateFilterable.getModelIds(context).isEmpty()) {
			// The model ids are refreshed once. If they are still missing afterwards, nothing is
			// added.
			privateFilterable.resetAndGetModelIds(context);
		}

		// Get the current operand (stored in the session data)
		IConfigOperand currentOperation = _operationsTools
				.getWorkUnderOperand(context);

		// If the list of models is still empty or the current operation is
		// empty, there is nothing to do
		if (privateFilterable.getModelIds(context) == null
				|| privateFilterable.getModelIds(context).isEmpty()
				|| currentOperation == null) {
			if (currentOperation == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The operand is empty");
			}
			if (privateFilterable.getModelIds(context) == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is null");
			} else if (privateFilterable.getModelIds(context).isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is empty");
			}

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		ConfigTrace.Trace("ConfigExpressionModeler",
				"Checking the validity of the operation");
		// Check if the operation is valid
		_operationsTools.checkOperationValidity(context, currentOperation,
				filterable);

		// Check if this configured instance allows the operation
		_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(
				context, filterable);

		// Simply add it to the filterable
		ConfigTrace.Trace("ConfigExpressionModeler",
				"Calling addOperation on the filterable");
		// The operation is added only after both checks pass. A check failure propagates before
		// the expression is changed.
		privateFilterable.addOperation(context, currentOperation);

		// get the physicalId of the parent part reference of the instance to
		// create it
		String objectInstID = filterable.getId();
		ConfigTrace.Trace("ConfigExpressionModeler",
				"Open the instance with instancePID : " + objectInstID);

		Relationship model_inst = new Relationship(objectInstID);
		if (!model_inst.isOpen()) {
			model_inst.open(context);
		}
		// The from side of the instance relationship is the parent reference. Its physical id
		// becomes the owner of the event.
		DomainObject model_inst_from = new DomainObject(model_inst.getFrom()
				.getObjectId());
		model_inst.close(context);
		HolderBusExpression model_inst_from_HBEx = new HolderBusExpression(
				context, model_inst_from);
		String rootPID = model_inst_from_HBEx.getPhysicalId(context);

		ConfigTrace.Trace("ConfigExpressionModeler",
				"Parent reference rootPID : " + rootPID);
		// From the effectivity in the session keep the ER physicalid to fill
		// the log with the product physicalid
		String effectivityID = privateFilterable.getEffectivityID(context);

		ConfigTrace.Trace("ConfigExpressionModeler", "effectivityId : "
				+ effectivityID);

		// No effectivity id means no event is logged, whether or not the operand is a CA.
		if (effectivityID == null) {
			if (_operationsTools.isOperandCA()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Not Filling the log with ER data anymore");
			} else {
				ConfigTrace.Trace(
						"ConfigExpressionModeler",
						"Working under Authoring Context, no info to put in the log");
			}
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Filling the log with Product data");
			HolderBusExpression effectivity_HBex = new HolderBusExpression(
					context, effectivityID);
			String effectivityInstPID = effectivity_HBex
					.getPhysicalId(context);

			List<LWCEvent> myEvents = new ArrayList<LWCEvent>();
			// Event : Create(Product) C AddedInstanceUuid
			LWCEvent myEvent = new LWCEvent(effectivityInstPID,
					false, ConfiguredOperationsTools.EVENT_CREATE, "");
			_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
			myEvent.setOwnerId(rootPID);

			myEvents.add(myEvent);

			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_MODIFY, myEvents, null);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return;
	}

	/**
	 * Add a list of filterable instances (grouped by reference) to a model
	 * into the Product Structure
	 * 
	 * @param context
	 * @param filterables
	 *            : the instances impacted by the operation
	 * 
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public void Add(Context context, IConfigNavListOfFilterables filterables) throws ConfigInvalidOperationException, Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Add");

		if (filterables == null) {
			return;
		}

		// Get the current operand (stored in the session data)
		IConfigOperand currentOperation = _operationsTools
				.getWorkUnderOperand(context);

		// Get the map containing list of filterables by their parent Id

		Map<String, List<IConfigNavFilterable>> filterablesByRef = ((IConfigPrivateNavListOfFilterables) filterables)
				.getFilterablesByRef();

		// One partial context is shared by the validity checks of every instance in the list.
		IConfigExpressionServices.ExpressionContext expressionContext = ((IConfigPrivateNavListOfFilterables) filterables)
				.getUnifiedPartialContext(context);

		// If the current operation is empty, there is nothing to do
		if (currentOperation == null) {
			if (currentOperation == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The operand is empty");
			}
			// This trace runs only when the operand is null. With an operand and an empty map, the
			// loop below simply runs zero times.
			if (filterablesByRef.isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"No filterable instances");
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}


		String[] temporaryArray = new String[0];
		String[] myRefIDs = filterablesByRef.keySet().toArray(temporaryArray);
		List<IConfigNavFilterable> refFilterables = null;
		for (int i = 0; i < myRefIDs.length; i++) {
			refFilterables = filterablesByRef.get(myRefIDs[i]);

			IConfiguredEntity parentReference = ((IConfigPrivateNavListOfFilterables) filterables)
					.getParentsReferences(context).get(myRefIDs[i]);

			// A reference without attached models is skipped with a trace, and the other
			// references are still processed.
			if (parentReference != null && parentReference.getAttachedModels(context) != null
					&& !parentReference.getAttachedModels(context).isEmpty()) {

				//create conns list for factory
				List<INavBusConnection> conns = new ArrayList<INavBusConnection>();
				for (IConfigNavFilterable filterable : refFilterables) {
					conns.add(filterable.getNavBusConnection(context));
				}
				IConfigFilterablesFactory factory = ConfigFilterablesFactory
						.getConfigFilterablesFactory(context);

				final IConfigNavListOfFilterables refListOfFilterables;

				// With a single reference, the original list already holds exactly these instances
				// and is reused.
				if (myRefIDs.length == 1) {
					refListOfFilterables = filterables;
				} else {
					refListOfFilterables = factory.createListOfFilterables(context, conns);
				}

				ConfigTrace.Trace("ConfigExpressionModeler",
						"Checking the validity of the operation");
				// Check if the operation is valid
				for (IConfigNavFilterable currentFilterable : refFilterables) {

					String objectInstID = currentFilterable.getId();

					ConfigTrace.Trace("ConfigExpressionModeler",
							"Check if the instance " + objectInstID
							+ " is controlled by a CA");

					boolean hasAgreements = ((IConfigPrivateNavListOfFilterables) filterables)
							.isInstanceControlledByCA(context, objectInstID);

					// A failing check propagates out of the loop. References handled in earlier
					// iterations keep the operation already added to them.
					_operationsTools.checkOperationValidityPCS(context,
							currentOperation, currentFilterable,
							expressionContext, hasAgreements);

					// Check if this configured instance allows the operation
					_operationsTools
					.checkConfiguredOperationAllowedOnObjectForChange(
							context, currentFilterable);
				}

				// Simply add it to the filterable
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Calling addOperation on the filterable");
				((IConfigPrivateNavListOfFilterables) refListOfFilterables)
				.addOperation(context, currentOperation);

				// loop on all filterables from current reference 
				for (int j = 0; j < refFilterables.size(); j++) {

					// get the physicalId of the parent part reference of the
					// instance to create it
					String objectInstID = refFilterables.get(j)
							.getId();
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Open the instance with instancePID : "
									+ objectInstID);

					// Each instance relationship is opened only to reach its parent reference,
					// whose physical id becomes the event owner.
					Relationship model_inst = new Relationship(objectInstID);
					if (!model_inst.isOpen()) {
						model_inst.open(context);
					}
					DomainObject model_inst_from = new DomainObject(
							model_inst.getFrom().getObjectId());
					model_inst.close(context);
					HolderBusExpression model_inst_from_HBEx = new HolderBusExpression(
							context, model_inst_from);
					String rootPID = model_inst_from_HBEx
							.getPhysicalId(context);

					ConfigTrace.Trace("ConfigExpressionModeler",
							"Parent reference rootPID : " + rootPID);
					// From the effectivity in the session keep the ER physicalid
					// to fill
					// the log with the product physicalid
					String effectivityID = ((IConfigPrivateNavFilterable) refFilterables
							.get(j)).getEffectivityID(context);

					ConfigTrace.Trace("ConfigExpressionModeler",
							"effectivityId : " + effectivityID);

					// No effectivity id means no event is logged for that instance.
					if (effectivityID == null) {
						if (_operationsTools.isOperandCA()) {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"Not Filling the log with ER data anymore");
						} else {
							ConfigTrace.Trace(
									"ConfigExpressionModeler",
									"Working under Authoring Context, no info to put in the log");
						}
					} else {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"Filling the log with Product data");
						HolderBusExpression effectivity_HBex = new HolderBusExpression(
								context, effectivityID);
						String effectivityInstPID = effectivity_HBex
								.getPhysicalId(context);

						List<LWCEvent> myEvents = new ArrayList<LWCEvent>();
						// Event : Create(Product) C AddedInstanceUuid
						LWCEvent myEvent = new LWCEvent(
								effectivityInstPID, false,
								ConfiguredOperationsTools.EVENT_CREATE,
								"");
						_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
						myEvent.setOwnerId(rootPID);

						myEvents.add(myEvent);

						_operationsTools.logEvents(context,
								ConfiguredOperationsTools.UF_MODIFY, myEvents,
								null);
					}
				}

			} else {
				if (parentReference == null) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"The structure is not configurable");
				} else if (parentReference.getAttachedModels(context) == null) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"The list of models on the filterable is null");
				} else if (parentReference.getAttachedModels(context).isEmpty()) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"The list of models on the filterable is empty");
				}

				ConfigTrace.TraceOut("ConfigExpressionModeler");
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return;
	}

	/**
	 * Delete a single filterable instance (from a reference) to a model into
	 * the Product Structure
	 * 
	 * @param context
	 * @param filterable
	 *            : the instance impacted by the operation
	 * 
	 * @throws ConfigObjectNeedsPhysicalOperation
	 *             : if the instance must be physically deleted
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public void Delete(Context context, IConfigNavFilterable filterable) throws ConfigObjectNeedsPhysicalOperation, ConfigInvalidOperationException, Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Delete");

		// A null instance is answered with ConfigObjectNeedsPhysicalOperation, so the caller
		// deletes it physically.
		if (filterable == null) {
			throw new ConfigObjectNeedsPhysicalOperation(filterable);
		}
		// Cast it into a PrivateFilterable
		IConfigPrivateNavFilterable privateFilterable = (IConfigPrivateNavFilterable) filterable;

		// Refresh if list empty, just in case due to a modeling operation
		if (privateFilterable.getModelIds(context) == null
				|| privateFilterable.getModelIds(context).isEmpty()) {
			// The model ids are refreshed only once. If they are still missing afterwards, the
			// configured delete is abandoned below.
			privateFilterable.resetAndGetModelIds(context);
		}

		// Get the current operand (stored in the session data)
		IConfigOperand currentOperation = _operationsTools
				.getWorkUnderOperand(context);

		// If the list of models is still empty or the current operation is
		// empty, delete the expression
		if (privateFilterable.getModelIds(context) == null
				|| privateFilterable.getModelIds(context).isEmpty()
				|| currentOperation == null) {
			if (currentOperation == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The operand is empty");
			}
			if (privateFilterable.getModelIds(context) == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is null");
			} else if (privateFilterable.getModelIds(context).isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is empty");
			}

			// With no models or no operand, the instance's expression is deleted and the caller is
			// told to delete physically. No events are logged.
			privateFilterable.deleteExpression(context);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigObjectNeedsPhysicalOperation(filterable);
		}

		// Check if the operation is valid
		_operationsTools.checkOperationValidity(context, currentOperation,
				filterable);

		// Check if this configured instance allows the operation
		_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(
				context, filterable);

		Relationship configurationInstance = null;
		String ConfigInstanceId = null;

		// set the configuration instance id
		ConfigInstanceId = filterable.getId();

		configurationInstance = new Relationship(ConfigInstanceId);

		if (!configurationInstance.isOpen()) {
			configurationInstance.open(context);
		}

		// infer the eventType
		String eventType = null;
		// Read before the cut, so the event reflects whether the instance had an effectivity
		// before this delete.
		if (filterable.hasEffectivity(context) == false)
			eventType = ConfiguredOperationsTools.EVENT_CREATE;
		else
			eventType = ConfiguredOperationsTools.EVENT_UPDATE;

		// Only ConfigObjectNeedsPhysicalOperation is caught. In that case the expression is
		// deleted and a fresh exception for this filterable is thrown without logging. Other
		// exceptions propagate and leave the expression in place.
		try {
			// Simply cut it from the filterable
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Calling cutOperation on the filterable");
			privateFilterable.cutOperation(context, currentOperation);
		} catch (ConfigObjectNeedsPhysicalOperation e) {
			privateFilterable.deleteExpression(context);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigObjectNeedsPhysicalOperation(filterable);
		}

		String ParentPart_HBexRootPID = null;
		String ChildPart_HBexRootPID = null;

		// from model look for root pid
		DomainObject duplication_D = new DomainObject(
				configurationInstance.getFrom().getObjectId());// from relation
		// is the Model
		HolderBusExpression duplication_HBex = new HolderBusExpression(
				context, duplication_D);
		ParentPart_HBexRootPID = duplication_HBex.getPhysicalId(context);

		// to model look for description
		DomainObject duplicationDescifiable_D = new DomainObject(
				configurationInstance.getTo().getObjectId());// to relation is
		// the
		// Description
		HolderBusExpression duplicationDescifiable_HBex = new HolderBusExpression(
				context, duplicationDescifiable_D);
		ChildPart_HBexRootPID = duplicationDescifiable_HBex
				.getPhysicalId(context);

		List<LWCEvent> myEvents = new ArrayList<LWCEvent>();


		// decide the expression context
		String userfactName;
		String effectivityID = privateFilterable.getEffectivityID(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "effectivityId : "
				+ effectivityID);

		// instanceName receives the type from the connection's oxid.
		String instanceName = ((IOxIdentifiable) filterable.getNavBusConnection(context)).getOxid().getType();
		// An effectivity id means the event on the effectivity is logged and UF_SPLIT is chosen.
		// Without one, no effectivity event is logged and UF_SPLITER is chosen.
		if (effectivityID != null) { // if working in IRPC context
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Filling the log with Product data");
			HolderBusExpression effectivity_HBex = new HolderBusExpression(
					context, effectivityID);
			String effectivityInstPID = effectivity_HBex
					.getPhysicalId(context);

			// Event : Create or Update(Product) C ChangedInstanceUuid
			LWCEvent myEvent = new LWCEvent(effectivityInstPID,
					false, eventType,
					"");
			_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
			myEvent.setOwnerId(ParentPart_HBexRootPID);

			myEvents.add(myEvent);

			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_MODIFY, myEvents,
					null);

			ConfigTrace.Trace("ConfigExpressionModeler",
			"Working under Authoring Context, no info to put in the log");

			userfactName = ConfiguredOperationsTools.UF_SPLIT;

		} else { // working EBOM
			// log split event
			userfactName = ConfiguredOperationsTools.UF_SPLITER;
		}

			// Create events for the usefact here: create instance Orig, update
			// orig instance with
			// ToBeDeleted=True, ID=old_instance_physicalID

		myEvents = new ArrayList<LWCEvent>();
		// UPDATE(instance of Product) C ChangedInstanceUuid
		LWCEvent myEvent = new LWCEvent(ConfigInstanceId, true,
				ConfiguredOperationsTools.EVENT_UPDATE, "");
		_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
		myEvent.setOwnerId(ParentPart_HBexRootPID);
		myEvent.setInstanceOf(ChildPart_HBexRootPID);

		myEvents.add(myEvent);

		// The delete is logged as a split: the original is updated, and a new instance with a
		// generated id and derived from it is created. Then that same new instance is logged as
		// deleted in UF_MODIFY. The generated id exists only in these events.
		String newinstancePhysicalID = UUID.getNewUUIDHEXString();
		// CREATE(instance of Product) derived from the original instance
		myEvent = new LWCEvent(newinstancePhysicalID, ConfigInstanceId,
				newinstancePhysicalID, instanceName, true,
				ConfiguredOperationsTools.EVENT_CREATE,
				"");
		_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
		myEvent.setOwnerId(ParentPart_HBexRootPID);
		myEvent.setInstanceOf(ChildPart_HBexRootPID);
		myEvent.setDerivedFromId(ConfigInstanceId);

		myEvents.add(myEvent);

		// The update and the create go in one user fact, chosen above from whether an effectivity
		// id exists.
		_operationsTools.logEvents(context, userfactName, myEvents, null);

		myEvents = new ArrayList<LWCEvent>();
		// DELETE instance of Product
		myEvent = new LWCEvent(newinstancePhysicalID, ConfigInstanceId,
				newinstancePhysicalID, instanceName, true,
				ConfiguredOperationsTools.EVENT_DELETE, "");
		_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
		myEvent.setOwnerId(ParentPart_HBexRootPID);
		myEvent.setInstanceOf(ChildPart_HBexRootPID);

		myEvents.add(myEvent);
		_operationsTools.logEvents(context,
				ConfiguredOperationsTools.UF_MODIFY, myEvents, null);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return;
	}

	/**
	 * Delete a list of filterable instances; not implemented
	 * 
	 * @param context
	 * @param filterablesList
	 *            : the instances impacted by the operation
	 * 
	 * @throws ConfigObjectNeedsPhysicalOperation
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 *             : always
	 */
	public void Delete(Context context, IConfigNavListOfFilterables filterablesList) throws ConfigObjectNeedsPhysicalOperation, ConfigInvalidOperationException, Exception {
		throw new Exception("not yet implemented");

	}

	/**
	 * Evolve one filterable instance (from a reference) into the Product
	 * Structure: the current operation is cut from the instance, the instance
	 * is duplicated and the operation is added to the duplicate
	 * 
	 * @param context
	 * @param filterable
	 *            : the instance impacted by the operation
	 * @param params
	 *            : the duplication parameters
	 * @return the filterable of the new instance
	 * 
	 * @throws ConfigObjectNeedsPhysicalOperation
	 *             : if the operand is empty
	 * @throws CfgPartIsNotConfiguredException
	 *             : if the parent part is not configured
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	@Override
	public IConfigNavFilterable EvolveInstance(Context context,
			IConfigNavFilterable filterable, Hashtable<String, Object> params)
					throws ConfigObjectNeedsPhysicalOperation,
					ConfigInvalidOperationException, Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "EvolveInstance");

		if (filterable == null) {
			throw new ConfigObjectNeedsPhysicalOperation(filterable);
		}
		// Cast it into a PrivateFilterable
		IConfigPrivateNavFilterable privateFilterable = (IConfigPrivateNavFilterable) filterable;

		// Refresh if list empty, just in case due to a modeling operation
		if (privateFilterable.getModelIds(context) == null
				|| privateFilterable.getModelIds(context).isEmpty()) {
			privateFilterable.resetAndGetModelIds(context);
		}

		// Get the current operand (stored in the session data)
		IConfigOperand currentOperation = _operationsTools
				.getWorkUnderOperand(context);

		// The operand is checked before the models, so an empty operand always yields
		// ConfigObjectNeedsPhysicalOperation, even on an unconfigured part.
		if (currentOperation == null) {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"The operand is empty");
			throw new ConfigObjectNeedsPhysicalOperation(filterable);
		}

		// If the list of models is still empty throw an exception.
		if (privateFilterable.getModelIds(context) == null
				|| privateFilterable.getModelIds(context).isEmpty()) {
			if (privateFilterable.getModelIds(context) == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is null");
			} else if (privateFilterable.getModelIds(context).isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is empty");
			}
			// An unconfigured parent part raises CfgPartIsNotConfiguredException. Replace with one
			// filterable turns this into ConfigObjectNeedsPhysicalOperation.
			String message = NotificationTools.getNoticeForKey(context,
					"Effectivity.Notice.ParentPartIsNotConfigured");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgPartIsNotConfiguredException(message);
		}

		// Check if the operation is valid
		_operationsTools.checkOperationValidity(context, currentOperation,
				filterable);

		// Check if this configured instance allows the operation
		_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(
				context, filterable);

		// infer the eventType
		String eventType = null;
		// This is read before cutOperation, so it reflects whether the instance had an effectivity
		// before this operation. It selects CREATE or UPDATE for the previous effectivity event.
		if (filterable.hasEffectivity(context) == false)
			eventType = ConfiguredOperationsTools.EVENT_CREATE;
		else
			eventType = ConfiguredOperationsTools.EVENT_UPDATE;

		// Get xsd path from context
		String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);

		ConfigEffectivityMasterExpressionImpl masterExpression = null;
		// Build the master expression from the current effectivity
		IConfigPrivateExpression privateExpression = (IConfigPrivateExpression) filterable
				.getEffectivity(context);
		// The master expression is built before the cut, so the duplicate receives the expression
		// as it was before the operation. It stays null when the instance has no effectivity.
		if (privateExpression != null) {
			masterExpression = new ConfigEffectivityMasterExpressionImpl(
					context, xsdPath, privateExpression);
		}

		// Simply cut it from the filterable
		try {
			// If the cut fails, the exception is rethrown after tracing and no duplicate is made.
			privateFilterable.cutOperation(context, currentOperation);
		} catch (Exception e) {
			{
				ConfigTrace.Trace("ConfigExpressionModeler",
						"caught an exception : " + e);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		}

		Relationship configurationInstance = null;
		String ConfigInstanceId = null;

		// set the configuration instance id
		ConfigInstanceId = filterable.getId();

		configurationInstance = new Relationship(ConfigInstanceId);

		if (!configurationInstance.isOpen()) {
			configurationInstance.open(context);
		}

		String toBeAddedRelationshipPhysicalId = null;
		String newInstancePhysicalID = null;
		String ParentPart_HBexRootPID = null;
		String ChildPart_HBexRootPID = null;

		String type = null;

		IInternalConnectionAuthoringServices connectionAuthoringServices = null;

		// check if it must be taken into account for run merge
		boolean isConsideredForRunMerge = true;
		Object tmpParameter = params
				.get(ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE);
		// Absent means true. A String goes through Boolean.parseBoolean, so only "true" in any
		// case gives true. Any other type throws before the user fact is opened.
		if (tmpParameter != null) {
			if (tmpParameter instanceof Boolean)
				isConsideredForRunMerge = ((Boolean) tmpParameter).booleanValue();
			else if (tmpParameter instanceof String)
				isConsideredForRunMerge = Boolean
				.parseBoolean((String) tmpParameter);
			else {
				throw new Exception(
						"The input parameter : "
								+ ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE
								+ " is neither a boolean or a string ... ");
			}
		}

		// Find the impl and do the operation
		IModelerImplementationAccess impl = InternalAuthoringServicesProvider
				.getIModelerImplementationAccess(context,
						filterable.getNavBusConnection(context));
		if (impl != null) {
			connectionAuthoringServices = (IInternalConnectionAuthoringServices) impl
					.getModelerImplementation(
							context,
							filterable.getNavBusConnection(context),
							IInternalConnectionAuthoringServices.class);
		}

		// from model look for root pid
		DomainObject duplication_D = new DomainObject(
				configurationInstance.getFrom().getObjectId());// from relation
		// is the Model
		HolderBusExpression duplication_HBex = new HolderBusExpression(
				context, duplication_D);
		ParentPart_HBexRootPID = duplication_HBex.getPhysicalId(context);

		// to model look for description
		DomainObject duplicationDescifiable_D = new DomainObject(
				configurationInstance.getTo().getObjectId());// to relation is
		// the
		// Description
		HolderBusExpression duplicationDescifiable_HBex = new HolderBusExpression(
				context, duplicationDescifiable_D);
		ChildPart_HBexRootPID = duplicationDescifiable_HBex
				.getPhysicalId(context);

		// To keep the cut,updated duplicate in a single user fact
		if (isConsideredForRunMerge) {
			ConfigTrace.Trace("ConfigExpressionModeler", "IRPC Product case");
			LWCServices.beginUserfact(context,
					ConfiguredOperationsTools.UF_SPLIT, null);
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "ER EBOM case");
			LWCServices.beginUserfact(context,
					ConfiguredOperationsTools.UF_SPLITER, null);
		}

		INavBusConnection evolveRelationship = null;
		try {
		evolveRelationship = connectionAuthoringServices.duplicate(
				context,
				filterable.getNavBusConnection(context),
				params);

		// Manage the creation of the new instance
		if (params.get("fakeID") == null) {
			// Without a fakeID, the creation is logged from the real duplicated connection. With
			// one, a CREATE event under the fake id is logged instead, derived from the original
			// instance.
			MdEventLogServices
			.logCreateEvent(
					context,
					"A Duplicate related operation has been performed.",
					evolveRelationship, evolveRelationship.getFrom(),
					evolveRelationship.getTo(), filterable
					.getNavBusConnection(context), true, params);
		} else {
			// type holds the type of the original connection's oxid and is used as the event type
			// name.
			type = ((IOxIdentifiable) filterable
					.getNavBusConnection(context)).getOxid().getType();
			// set the newInstancePhysicalID to the value passed in the params under the key of  "fakeID" 
			// for cascading and bulk cases fake is one single fake id for all instances
			newInstancePhysicalID = (String) params.get("fakeID");

			boolean valid = true;

			List<LWCEvent> myEvents = new ArrayList<LWCEvent>();
			// CREATE(instance of Product)
			LWCEvent myEvent = new LWCEvent(newInstancePhysicalID,
					newInstancePhysicalID, newInstancePhysicalID, type,
					valid, ConfiguredOperationsTools.EVENT_CREATE,
					"");
			myEvent.setOwnerId(ParentPart_HBexRootPID);
			myEvent.setInstanceOf(ChildPart_HBexRootPID);
			myEvent.setDerivedFromId(ConfigInstanceId);
			myEvents.add(myEvent);
			LWCServices.logEvents(context, myEvents);
			// The fakeID key stays set, so later calls sharing these params reuse the same id.
			params.put("fakeID", newInstancePhysicalID);
		}

		// Manage the update of the original instance
		MdEventLogServices
		.logUpdateEvent(
				context,
				"A Duplicate related operation has been performed.",
				filterable.getNavBusConnection(context),
				filterable.getNavBusConnection(context).getFrom(),
				filterable.getNavBusConnection(context).getTo(), true,
				params);

		} finally {
		// This closes the user fact opened above. Filterable creation and the effectivity logs
		// that follow are outside it.
		LWCServices.endUserfact(context);
		}

		// Create a new filterable for the evolved instance
		ConfigTrace.Trace("ConfigExpressionModeler",
				"Create a filterable for the new instance");
		IConfigNavFilterable createdFilterable = new ConfigFilterablesFactoryImpl()
		.createFilterable(context, evolveRelationship);

		// copyExpression runs before addOperation, so the current operation is added on top of the
		// pre-cut expression copied onto the new instance.
		IConfigPrivateNavFilterable privatCreatedFilterables = (IConfigPrivateNavFilterable) createdFilterable;

		// Set the filterable expression to the Master expression
		privatCreatedFilterables.copyExpression(context, masterExpression);

		// Open the relationship of the new instance
		toBeAddedRelationshipPhysicalId = createdFilterable.getId();

		Relationship instanceOriginForRel = new Relationship(
				toBeAddedRelationshipPhysicalId);
		if (!instanceOriginForRel.isOpen()) {
			instanceOriginForRel.open(context);
		}

		// Add the current operation to the new instance
		privatCreatedFilterables.addOperation(context, currentOperation);


		// decide the expression context
		String effectivityID = privateFilterable.getEffectivityID(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "effectivityId : "
				+ effectivityID);

		// Effectivity events are logged only when there is an effectivity id. The original's
		// physical id is captured first because effectivityID is then reassigned to the new
		// instance's effectivity.
		if (effectivityID != null) { // if working in IRPC context
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Filling the log with Product data");
			HolderBusExpression effectivity_HBex = new HolderBusExpression(
					context, effectivityID);
			String effectivityInstPID = effectivity_HBex
					.getPhysicalId(context);

			// From the *new* effectivity in the session keep the ER physicalid
			// to fill
			// the log with the product physicalid
			effectivityID = privatCreatedFilterables.getEffectivityID(context);

			// This is the effectivity of the new instance, which exists once addOperation has run.
			effectivity_HBex = new HolderBusExpression(context,
					effectivityID);
			String newEffectivityInstPID = effectivity_HBex
					.getPhysicalId(context);

			// fill the log of the new effectivity
			List<LWCEvent> myEvents = new ArrayList<LWCEvent>();
			// Event : create instance of product
			LWCEvent myEvent = new LWCEvent(newEffectivityInstPID,
					false, ConfiguredOperationsTools.EVENT_CREATE,
					"");
			_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
			myEvent.setOwnerId(ParentPart_HBexRootPID);

			myEvents.add(myEvent);

			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_MODIFY, myEvents, null);

			// fill the log of the previous effectivity

			myEvents = new ArrayList<LWCEvent>();

			// The previous effectivity gets CREATE or UPDATE according to whether the instance had
			// an effectivity before the cut.
			myEvent = new LWCEvent(effectivityInstPID, false,
					eventType,
					"");
			_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
			myEvent.setOwnerId(ParentPart_HBexRootPID);

			myEvents.add(myEvent);

			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_MODIFY, myEvents, null);

		}// end IRPC context

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return createdFilterable;
	}

	/**
	 * a safe operation that creates the cloned relationship
	 * 
	 * @param context
	 * @param duplicationService
	 * @param connectionToDuplicate
	 * @param params
	 * @return the duplicated connection
	 * @throws Exception
	 */
	private INavBusConnection localDuplicateInstance(Context context,
			IInternalConnectionAuthoringServices duplicationService,
			INavBusConnection connectionToDuplicate,
			Hashtable<String, Object> params) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "localDuplicateInstance");
		// Only adds tracing around duplicate. Exceptions from duplicate propagate unchanged.
		INavBusConnection outputRelationship = duplicationService.duplicate(context, connectionToDuplicate, params);
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return outputRelationship;

	}

	/**
	 * Fetches, in one query over all given instances, the physical id, the effectivity flag and
	 * the physical ids of both ends. Callers read the result by the position of each filterable in
	 * the list passed in.
	 */
	private RelationshipWithSelectList getAdditionalAttributes(Context context, List<IConfigNavFilterable> filterables) throws Exception	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","getAdditionalAttributes");
		// modelIds holds the ids of the given filterables, in list order.
		String modelIds[] = new String[filterables.size()];
		for (int i = 0; i < filterables.size(); i++) {
			modelIds[i] = filterables.get(i).getId();
		}
		StringList sl = new StringList();
		sl.add("physicalid");
		sl.add("attribute[PLMInstance.V_hasConfigEffectivity]");
		sl.add("from.physicalid");
		sl.add("to.physicalid");
		RelationshipWithSelectList rwsList= Relationship.getSelectRelationshipData(context, modelIds, sl);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return rwsList;
	}

	/**
	 * Evolve a list of filterable instances (grouped by reference) into the
	 * Product Structure: the current operation is cut from the instances, the
	 * instances are duplicated and the operation is added to the duplicates
	 * 
	 * @param context
	 * @param filterablesList
	 *            : the instances impacted by the operation
	 * @param params
	 *            : the duplication parameters
	 * @return for each instance, its new filterable or the error raised
	 * 
	 * @throws ConfigObjectNeedsPhysicalOperation
	 *             : if the list is null
	 * @throws Exception
	 */
	@Override
	public MapOfCouples  EvolveInstance(Context context,
			IConfigNavListOfFilterables filterablesList,
			Hashtable<String, Object> params) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "EvolveInstance (bulk)");

		// A null list is rejected with an empty-string argument, since there is no filterable to
		// attach.
		if (filterablesList == null) {
			throw new ConfigObjectNeedsPhysicalOperation("");
		}

		MapOfCouples mapOfCouples = new MapOfCouples(); // Will be returned
		Object[] resultsList = null;


		String xsdPath = ((IConfigPrivateNavListOfFilterables) filterablesList).getXSDPath();

		boolean isFeatEnabledEffSet = ((IConfigPrivateNavListOfFilterables) filterablesList).isDecouplingOn();

		IConfigExpressionServices.ExpressionContext pContext = ((IConfigPrivateNavListOfFilterables) filterablesList).getUnifiedPartialContext(context);

		// Get the current operand (stored in the session data)
		IConfigOperand currentOperation = _operationsTools
				.getWorkUnderOperand(context);

		// Get the map containing list of filterables by their parent Id

		Map<String, List<IConfigNavFilterable>> filterablesByRef = ((IConfigPrivateNavListOfFilterables) filterablesList)
				.getFilterablesByRef();

		// If there is no children or no specified operation, every instance
		// needs a physical operation
		if (currentOperation == null || filterablesByRef.isEmpty()) {
			// With no operand or no grouped instances, nothing is cut. Every raw filterable is
			// mapped to ConfigObjectNeedsPhysicalOperation so the caller handles it physically.
			List<IConfigNavFilterable> rawFilterables = ((IConfigPrivateNavListOfFilterables) filterablesList)
					.getFilterables();

			ConfigTrace.Trace("ConfigExpressionModeler",
					"The operand is empty");

			for (int i = 0; i < rawFilterables.size(); i++) {
				mapOfCouples.put(
						rawFilterables.get(i),
						new ConfigObjectNeedsPhysicalOperation(rawFilterables
								.get(i)));
			}

			return mapOfCouples;
		}

		String[] temporaryArray = new String[0];
		String[] myRefIDs = filterablesByRef.keySet().toArray(temporaryArray);
		List<IConfigNavFilterable> refFilterables = null;
		for (int i = 0; i < myRefIDs.length; i++) {
			refFilterables = filterablesByRef.get(myRefIDs[i]);

			// Results of the operation for the instances of this reference
			Map<IConfigNavFilterable, Object> resultsByFilterable = new LinkedHashMap<IConfigNavFilterable, Object>(
					refFilterables.size());

			IConfiguredEntity parentReference = ((IConfigPrivateNavListOfFilterables) filterablesList)
					.getParentsReferences(context).get(myRefIDs[i]);


			Exception exp = null;
			// Check if configured operation is allowed on instance
			if (!refFilterables.isEmpty()) {
				// Only the first instance of the reference is checked, and its outcome applies to
				// every instance of that reference.
				try{
					_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(
							context, refFilterables.get(0));
				}
				catch (Exception e) {
					exp=e;
				}
			}

			// A failure for one reference is recorded per instance in mapOfCouples instead of
			// being thrown, and the remaining references are still processed. The original
			// exception is wrapped as a ConfigInvalidOperationException that keeps only its
			// message.
			if (exp!=null) {	
				for (IConfigNavFilterable fil : refFilterables) {
					mapOfCouples.put(fil, new ConfigInvalidOperationException(exp.getMessage()));
				}
				continue; //do not break here, continue to next instance
			} else if (parentReference == null || parentReference.getAttachedModels(context) == null
					|| parentReference.getAttachedModels(context).isEmpty()) {
				if (parentReference == null) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"The structure is not configurable");
				} else if (parentReference.getAttachedModels(context) == null) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"The list of models on the filterable is null");
				} else if (parentReference.getAttachedModels(context)
						.isEmpty()) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"The list of models on the filterable is empty");
				}

				for (IConfigNavFilterable fil : refFilterables) {
					String message = NotificationTools.getNoticeForKey(context,
							"Effectivity.Notice.ParentPartIsNotConfigured");
					mapOfCouples.put(fil,new CfgPartIsNotConfiguredException(message));

				}
				continue; //do not break here, continue to next instance
			}

			// Evolve needs the Features criteria on the parent reference. Without it, every
			// instance of the reference gets a ConfigInvalidOperationException and nothing is cut.
			if (!parentReference
					.isCriteriaEnabled(
							context,
							ConfigurationConstants.Criteria.FEATURES)) {
				// Features criteria is disabled
				for (IConfigNavFilterable fil : refFilterables) {
					String message = NotificationTools.getNoticeForKey(context,
							"Effectivity.Error.UnsupportedCriteriaType");
					mapOfCouples.put(fil, new ConfigInvalidOperationException(message));
				}
				continue; //do not break here, continue to next instance
			}

			// Expressions of the instances, kept before the cut to be copied
			// on the duplicates
			Map<IConfigNavFilterable, ConfigEffectivityMasterExpressionImpl> expressionsByFilterable = new LinkedHashMap<IConfigNavFilterable, ConfigEffectivityMasterExpressionImpl>();

			//Start with bulk processing
			IConfigNavFilterable filterable = null;

			// Prepare a session, get all expressions
			boolean hasAgreements = false; 

			for (IConfigNavFilterable fil : refFilterables) {
				filterable = fil;
				// Check if there is an Agreement on the instance

				String Id = filterable.getId();
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Check if the instance " + Id
						+ " is controlled by a CA");

				// The agreement flag is computed per instance and is passed into that instance's
				// master expression, which is built before the cut.
				hasAgreements = ((IConfigPrivateNavListOfFilterables) filterablesList)
						.isInstanceControlledByCA(context, Id);

				// Copy expression from xml
				IConfigPrivateExpression privateExpression = (IConfigPrivateExpression) filterable
						.getEffectivity(context);
				if (privateExpression != null) {
					expressionsByFilterable.put(filterable,
							new ConfigEffectivityMasterExpressionImpl(context,
									xsdPath, privateExpression,
									isFeatEnabledEffSet, pContext,
									hasAgreements));
				}
				else {
					expressionsByFilterable.put(filterable,null);
				}
			}

			List<INavBusConnection> rls = new ArrayList<INavBusConnection>();
			for (IConfigNavFilterable entry : refFilterables) {
				rls.add(entry.getNavBusConnection(context));
			}

			IConfigFilterablesFactory factory = ConfigFilterablesFactory
					.getConfigFilterablesFactory(context);

			IConfigNavListOfFilterables filterableList = null;
			// With a single reference, the incoming list already holds exactly these instances, so
			// it is reused instead of being rebuilt from the connections.
			if (myRefIDs.length == 1) { // refFilterables & filterablesList are equivalent
				filterableList = filterablesList;
			} else { // create filterables from the list of instances
				filterableList = factory.createListOfFilterables(context, rls);
			}

			// Retrieving attributes on following structure links
			RelationshipWithSelectList relationSelectList = getAdditionalAttributes(context, refFilterables);

			// bulk cut
			resultsList = ((IConfigPrivateNavListOfFilterables) filterableList)
					.cutOperation(context, currentOperation);

			// align filterable instances with results
			List<IConfigNavFilterable> currentListOfFilterables = ((IConfigPrivateNavListOfFilterables) filterableList)
					.getFilterables();
			// Cut results are paired with filterables by position. resultsList needs one entry per
			// filterable, in the order getFilterables() returns them. An entry that is an
			// Exception marks an instance whose cut failed.
			for (int kk = 0; kk < currentListOfFilterables.size(); kk++) {
				resultsByFilterable.put(currentListOfFilterables.get(kk),resultsList[kk]);
			}

			// Manage the creation of the new instance and update of
			// the original instances
			IInternalConnectionAuthoringServices connectionAuthoringServices = null;

			// check if must be taken into account for run merge
			boolean isConsideredForRunMerge = true;
			// Absent means true. A Boolean is used as is, and a String goes through
			// Boolean.parseBoolean, so only "true" in any case gives true. Any other type aborts
			// the whole bulk call, even after earlier references have already been cut and
			// duplicated.
			Object tmpParameter = params
					.get(ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE);
			if (tmpParameter != null) {
				if (tmpParameter instanceof Boolean)
					isConsideredForRunMerge = ((Boolean) tmpParameter)
					.booleanValue();
				else if (tmpParameter instanceof String)
					isConsideredForRunMerge = Boolean
					.parseBoolean((String) tmpParameter);
				else {
					throw new Exception(
							"The input parameter : "
									+ ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE
									+ " is neither a boolean or a string ... ");
				}
			}

			// Find the impl and do the operation
			IModelerImplementationAccess impl = InternalAuthoringServicesProvider
					.getIModelerImplementationAccess(context,
							rls.get(0));
			if (impl != null) {
				connectionAuthoringServices = (IInternalConnectionAuthoringServices) impl
						.getModelerImplementation(
								context,
								rls.get(0),
								IInternalConnectionAuthoringServices.class);
			}

			// Create duplicates of all instances of this ref
			List<INavBusConnection> duplicateIIs = new ArrayList<INavBusConnection>(); // new
			// instance
			List<IConfigNavFilterable> goodFilterables = new ArrayList<IConfigNavFilterable>(); // already
			// duplicated
			// filterables
			// (success)

			Map<IConfigNavFilterable, INavBusConnection> duplicatedFilterablesMap = new LinkedHashMap<IConfigNavFilterable, INavBusConnection>();

			// Index kk addresses resultsList, currentListOfFilterables, rls and relationSelectList
			// together, so all four must list the instances in the same order. rls follows
			// refFilterables, which means filterableList.getFilterables() and the bulk select have
			// to keep that same order too.
			for (int kk = 0; kk < rls.size(); kk++) { // we loop on all
				// connections (filterables &
				// child from filterable bus

				if (!(resultsList[kk] instanceof Exception)) {

					// To keep these duplicated filterables in a single user
					// fact
					if (isConsideredForRunMerge) {
						// Each successful instance gets its own user fact, holding its duplicate
						// creation and the update log of its original. isConsideredForRunMerge
						// picks UF_SPLIT when true and UF_SPLITER when false.
						ConfigTrace.Trace("ConfigExpressionModeler",
								"IRPC Product case");
						LWCServices.beginUserfact(context,
								ConfiguredOperationsTools.UF_SPLIT, null);
					} else {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"ER EBOM case");
						LWCServices.beginUserfact(context,
								ConfiguredOperationsTools.UF_SPLITER, null);
					}

					goodFilterables.add(currentListOfFilterables.get(kk)); // keep filterable context

					INavBusConnection duplicatedBEOElement = null;
					try {
					duplicatedBEOElement = localDuplicateInstance(
							context, connectionAuthoringServices,
							rls.get(kk), params);

					// Manage the creation of the new instance

					if (params.get("fakeID") == null) {
						MdEventLogServices
						.logCreateEvent(
								context,
								"A Duplicate related operation has been performed.",
								duplicatedBEOElement,
								duplicatedBEOElement.getFrom(),
								duplicatedBEOElement.getTo(),
								currentListOfFilterables.get(kk)
								.getNavBusConnection(context),
								true, params);

					} else {

						// With a fakeID in params, every instance of the batch is logged as
						// created under that same id, and MdEventLogServices.logCreateEvent is not
						// called.
						String type = ((IOxIdentifiable) currentListOfFilterables
								.get(kk).getNavBusConnection(context))
								.getOxid().getType();

						String fakeNewInstancePhysicalID = (String) params
								.get("fakeID");

						LWCEvent myEvent = new LWCEvent(
								fakeNewInstancePhysicalID,
								fakeNewInstancePhysicalID,
								fakeNewInstancePhysicalID, type, true,
								ConfiguredOperationsTools.EVENT_CREATE, "");

						// Owner, instanceOf and derivedFrom come from the preloaded select data
						// for instance kk, so no relationship is opened inside the loop.
						RelationshipWithSelect rws = (RelationshipWithSelect) (relationSelectList.getElement(kk));
						myEvent.setOwnerId(rws.getSelectData("from.physicalid"));
						myEvent.setInstanceOf(rws.getSelectData("to.physicalid"));
						myEvent.setDerivedFromId(rws.getSelectData("physicalid"));

						List<LWCEvent> events = new ArrayList<LWCEvent>();
						events.add(myEvent);

						LWCServices.logEvents(context, events);
						params.put("fakeID", fakeNewInstancePhysicalID);

					}

					// Manage the update of the original instance
					MdEventLogServices
					.logUpdateEvent(
							context,
							"A Duplicate related operation has been performed.",
							currentListOfFilterables.get(kk)
							.getNavBusConnection(context),
							currentListOfFilterables.get(kk)
							.getNavBusConnection(context).getFrom(),
							currentListOfFilterables.get(kk)
							.getNavBusConnection(context).getTo(),
							true, params);

					} finally {
					LWCServices.endUserfact(context); // end duplicates UF (create
					// + update logs)
					}

					// Duplicated instances (from its original instances)
					duplicateIIs.add(duplicatedBEOElement);
					duplicatedFilterablesMap.put(
							currentListOfFilterables.get(kk),
							duplicatedBEOElement);
				} else { // cut failed : put null
					// A null value marks an instance whose cut failed. Later loops use it to skip
					// both logging and the expression copy.
					duplicatedFilterablesMap.put(
							currentListOfFilterables.get(kk), null);
				}
			} // end : for every filterables

			// Create filterables for all ref's duplicated instances
			if (!duplicateIIs.isEmpty()) {
				IConfigNavListOfFilterables duplicatedFilterables = factory
						.createListOfFilterables(context, duplicateIIs);

				// Expressions are collected in currentListOfFilterables order and failed instances
				// are skipped, so entry i lines up with duplicate i in duplicatedFilterables. A
				// null entry stands for an original that had no effectivity and is passed on
				// unchanged.
				List expressionsList = new ArrayList();
				for (IConfigNavFilterable filterable2 : currentListOfFilterables) {
					// Filter out the filterables that are not duplicated
					if (duplicatedFilterablesMap.get(filterable2) != null) {
						expressionsList.add(expressionsByFilterable
								.get(filterable2));
					}
				}

				((IConfigPrivateNavListOfFilterables) duplicatedFilterables)
						.copyExpressionsPCS(context, expressionsList);

				// Add operation to all *new* instances created
				((IConfigPrivateNavListOfFilterables) duplicatedFilterables)
				.addOperation(context, currentOperation);
				List<IConfigNavFilterable> dupliFilterableList = ((IConfigPrivateNavListOfFilterables) duplicatedFilterables).getFilterables();
				int kProd = 0;
				// kProd advances only for instances that were duplicated, because
				// dupliFilterableList holds only the duplicates, in the order the successful cuts
				// came. For example, cut results [ok, error, ok] give k = 0, 1, 2 but kProd = 0,
				// (skipped), 1, so the third original is paired with the second duplicate.
				for (int k = 0; k < currentListOfFilterables.size(); k++) {
					IConfigNavFilterable filterable2 = currentListOfFilterables.get(k);

					if (duplicatedFilterablesMap.get(filterable2) != null) {
						// From the effectivity in the session keep the ER
						// physicalid to fill
						// the log with the product physicalid
						String effectivityID = ((IConfigPrivateNavFilterable) filterable2)
								.getEffectivityID(context);
						ConfigTrace.Trace("ConfigExpressionModeler",
								"effectivityId : " + effectivityID);

						if (effectivityID != null) {

							// if working in IRPC context
							ConfigTrace.Trace("ConfigExpressionModeler",
									"Filling the log with Product data");
							HolderBusExpression effectivity_HBex = new HolderBusExpression(
									context, effectivityID);
							String effectivityInstPID = effectivity_HBex
									.getPhysicalId(context);

							RelationshipWithSelect rws = null; // the relationship between model and instance

							// The bulk select data is read by the position in
							// currentListOfFilterables (k), while the duplicate's effectivity is
							// read by kProd. These are two different indexes over two different
							// lists.
							rws = (RelationshipWithSelect) (relationSelectList.getElement(k));
							String rootPID = rws.getSelectData("from.physicalid");

							// effectivity of the duplicated instance
							String myEInstanceID = ((IConfigPrivateNavFilterable) dupliFilterableList
									.get(kProd)).getEffectivityID(context);
							HolderBusExpression model_inst_from_HBEx1 = new HolderBusExpression(
									context, myEInstanceID);
							String myEffectivityInstPID = model_inst_from_HBEx1
									.getPhysicalId(context);

							// Any value other than "TRUE" (in any case) counts as having no
							// effectivity before the operation and yields a CREATE event for the
							// previous effectivity.
							String hasEffectivityExpression = rws.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");

							// infer the eventType
							String eventType = null;
							if (!hasEffectivityExpression.equalsIgnoreCase("TRUE"))
								eventType = ConfiguredOperationsTools.EVENT_CREATE;
							else
								eventType = ConfiguredOperationsTools.EVENT_UPDATE;

							List<LWCEvent> myEvents = new ArrayList<LWCEvent>();

							LWCEvent myEvent = new LWCEvent(
									myEffectivityInstPID, false,
									ConfiguredOperationsTools.EVENT_CREATE,
									"");
							_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
							myEvent.setOwnerId(rootPID);
							myEvents.add(myEvent);

							_operationsTools.logEvents(context,
									ConfiguredOperationsTools.UF_MODIFY,
									myEvents, null);

							// #2- filling the log for the product case
							// only including the previous effectivity
							myEvents = new ArrayList<LWCEvent>();

							myEvent = new LWCEvent(
									effectivityInstPID, false, eventType,
									"");
							_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
							myEvent.setOwnerId(rootPID);
							myEvents.add(myEvent);

							_operationsTools.logEvents(context,
									ConfiguredOperationsTools.UF_MODIFY,
									myEvents, null);

						}// end if IRPC context
						kProd++;
					}

				}

				// Populate results for bulk duplicate of children
				for (int p = 0; p < goodFilterables.size(); p++) {
					resultsByFilterable.put(goodFilterables.get(p),dupliFilterableList.get(p));
				}

			}

			// Each reference contributes its own ordered map. An entry holds either the new
			// filterable or the Exception from the cut.
			mapOfCouples.put(resultsByFilterable);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return mapOfCouples;
	}

	/**
	 * Replace an instance by evolving it, using a new fake instance id
	 * 
	 * @param context
	 * @param filterable
	 *            : the instance impacted by the operation
	 * @param params
	 *            : the duplication parameters
	 * @return the filterable of the new instance
	 * 
	 * @throws ConfigObjectNeedsPhysicalOperation
	 *             : if the parent part is not configured
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public IConfigNavFilterable Replace(Context context,
			IConfigNavFilterable filterable, Hashtable<String, Object> params)
					throws ConfigObjectNeedsPhysicalOperation,
					ConfigInvalidOperationException, Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Replace");
		// Any fakeID already in params is overwritten. The caller can read the generated id from
		// params afterwards.
		params.put("fakeID", UUID.getNewUUIDHEXString());
		IConfigNavFilterable returnValue;
		try {
			returnValue = EvolveInstance(context, filterable, params);
		} catch (CfgPartIsNotConfiguredException e1) {
			// For this call, an unconfigured parent part is reported as needing a physical
			// operation.
			throw new ConfigObjectNeedsPhysicalOperation(filterable);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return returnValue;
	}

	/**
	 * Replace a single filterable instance by another one into the Product
	 * Structure
	 * 
	 * @param context
	 * @param fromFilterable
	 *            : the instance to replace
	 * @param toFilterable
	 *            : the replacing instance
	 * @param params
	 *            : the operation parameters
	 * 
	 * @throws ConfigObjectNeedsPhysicalOperation
	 *             : if the instance needs a physical operation
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public void Replace(Context context, IConfigNavFilterable fromFilterable,
			IConfigNavFilterable toFilterable, Hashtable<String, Object> params)
					throws ConfigObjectNeedsPhysicalOperation,
					ConfigInvalidOperationException, Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Replace");

		// Either side being null stops the call. The exception carries toFilterable, which may
		// itself be null.
		if (fromFilterable == null || toFilterable == null) {
			throw new ConfigObjectNeedsPhysicalOperation(toFilterable);
		}
		// Cast it into a PrivateFilterable
		IConfigPrivateNavFilterable fromPrivateFilterable = (IConfigPrivateNavFilterable) fromFilterable;
		IConfigPrivateNavFilterable toPrivateFilterable = (IConfigPrivateNavFilterable) toFilterable;

		// Refresh if list empty, just in case due to a modeling operation
		if (fromPrivateFilterable.getModelIds(context) == null
				|| fromPrivateFilterable.getModelIds(context).isEmpty()) {
			// Only the source instance's models are refreshed and checked. The target is validated
			// later by checkOperationValidity.
			fromPrivateFilterable.resetAndGetModelIds(context);
		}

		// Get the current operand (stored in the session data)
		IConfigOperand currentOperation = _operationsTools
				.getWorkUnderOperand(context);

		// If the list of models is still empty, the instance needs a physical
		// operation
		if (fromPrivateFilterable.getModelIds(context) == null
				|| fromPrivateFilterable.getModelIds(context).isEmpty()) {
			if (fromPrivateFilterable.getModelIds(context) == null) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is null");
			} else if (fromPrivateFilterable.getModelIds(context).isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"The list of models on the filterable is empty");
			}

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigObjectNeedsPhysicalOperation(fromFilterable);
		}

		// Without an operand, the source expression is moved: it is copied onto the target, then
		// deleted from the source, and the caller must replace physically.
		if (currentOperation == null) {
			// Get xsd path from context
			String xsdPath = ConfigExpressionXMLServices
					.getXSDPath(context);
			ConfigEffectivityMasterExpressionImpl masterExpression = null;
			// Build the master expression from the current effectivity
			IConfigPrivateExpression privateExpression = (IConfigPrivateExpression) fromFilterable
					.getEffectivity(context);
			if (privateExpression != null) {
				masterExpression = new ConfigEffectivityMasterExpressionImpl(
						context, xsdPath, privateExpression);
			}
			// Simply copy the expression
			toPrivateFilterable.copyExpression(context, masterExpression);

			// set physical impact
			fromPrivateFilterable.deleteExpression(context);
			ConfigTrace.Trace("ConfigExpressionModeler",
					"The operand is empty");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigObjectNeedsPhysicalOperation(fromFilterable);
		}

		// Check if the operation is valid
		_operationsTools.checkOperationValidity(context, currentOperation,
				fromFilterable);
		// Both instances must accept the operation before anything is changed on either of them.
		_operationsTools.checkOperationValidity(context, currentOperation,
				toFilterable);

		// Check if this configured instance allows the operation
		_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(
				context, fromFilterable);
		_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(
				context, toFilterable);

		// Get xsd path from context
		String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);

		ConfigEffectivityMasterExpressionImpl masterExpression = null;
		// Build the master expression from the current effectivity
		IConfigPrivateExpression privateExpression = (IConfigPrivateExpression) fromFilterable
				.getEffectivity(context);
		if (privateExpression != null) {
			masterExpression = new ConfigEffectivityMasterExpressionImpl(
					context, xsdPath, privateExpression);
		}

		// infer the eventType
		String eventType = null;
		// Read before the cut, so it reflects the source effectivity before this replace.
		if (fromFilterable.hasEffectivity(context) == false)
			eventType = ConfiguredOperationsTools.EVENT_CREATE;
		else
			eventType = ConfiguredOperationsTools.EVENT_UPDATE;

		// copy the original expression, before the cut outside a CA, after
		// the cut when working under a CA

		try {
			// Outside a CA the target gets the source expression before the cut. Under a CA it
			// gets it after the cut. Either way the target receives masterExpression, which was
			// built before the cut.
			if (!_operationsTools.isOperandCA()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Calling copyExpression on the original filterable");
				toPrivateFilterable.copyExpression(context, masterExpression);
			}

			// Simply cut it from the filterable
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Calling cutOperation on the filterable");
			fromPrivateFilterable.cutOperation(context, currentOperation);

			// if working under a CA, copy the current CA
			if (_operationsTools.isOperandCA()) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Calling copyExpression on the original filterable");
				toPrivateFilterable.copyExpression(context, masterExpression);
			}

			// Add the operation to the new one
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Calling addOperation on the filterable");
			toPrivateFilterable.addOperation(context, currentOperation);
		} catch (ConfigObjectNeedsPhysicalOperation e) {
			// Under a CA the expression was not yet copied, so it is copied here before the source
			// expression is deleted. Outside a CA the copy already happened before the cut.
			if (_operationsTools.isOperandCA()) {
				toPrivateFilterable.copyExpression(context, masterExpression);
			}
			// set physical impact
			fromPrivateFilterable.deleteExpression(context);

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigObjectNeedsPhysicalOperation(fromFilterable);
		}

		Relationship configurationInstance = null;
		String ConfigInstanceId = null;

		// set the configuration instance id
		ConfigInstanceId = fromFilterable.getId();

		configurationInstance = new Relationship(ConfigInstanceId);

		if (!configurationInstance.isOpen()) {
			configurationInstance.open(context);
		}

		String ParentPart_HBexRootPID = null;

		// #1- fill the correct Product
		List<LWCEvent> myEvents = new ArrayList<LWCEvent>();

		// from model look for root pid
		DomainObject duplication_D = new DomainObject(
				configurationInstance.getFrom().getObjectId());// from relation
		// is the Model
		HolderBusExpression duplication_HBex = new HolderBusExpression(
				context, duplication_D);
		ParentPart_HBexRootPID = duplication_HBex.getPhysicalId(context);

		// Get the child reference
		DomainObject instanceTargetDomainObject = new DomainObject(
				configurationInstance.getTo().getObjectId());
		String targetPPhysicalId  = null;

		targetPPhysicalId =
				new HolderBusExpression(context, instanceTargetDomainObject).getPhysicalId(context);

		String instanceName = ((IOxIdentifiable) fromFilterable
				.getNavBusConnection(context)).getOxid().getType();

		// Create events for the usefact here: update orig instance, create
		// the new instance derived from it

		// UPDATE(instance of Product) C ChangedInstanceUuid
		LWCEvent myEvent = new LWCEvent(ConfigInstanceId,
				true,
				ConfiguredOperationsTools.EVENT_UPDATE,
				"");		
		_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
		myEvent.setOwnerId(ParentPart_HBexRootPID);
		myEvent.setInstanceOf(targetPPhysicalId);

		myEvents.add(myEvent);

		// The generated id only names the created instance in the events. It is also returned to
		// the caller through params["fakeID"] at the end.
		String newinstancePhysicalID = UUID.getNewUUIDHEXString();

		// CREATE(instance of Product) derived from the original instance
		myEvent = new LWCEvent(newinstancePhysicalID, // instance physical id
				newinstancePhysicalID, newinstancePhysicalID,
				instanceName, true, ConfiguredOperationsTools.EVENT_CREATE,
				"");
		_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
		myEvent.setOwnerId(ParentPart_HBexRootPID);
		myEvent.setInstanceOf(targetPPhysicalId);
		myEvent.setDerivedFromId(ConfigInstanceId);

		myEvents.add(myEvent);

		// If present, this must be a Boolean, since any other type fails the cast. True logs under
		// UF_SPLITER. False or absent logs under UF_SPLIT.
		Boolean isBatchProcess = (Boolean) params
				.get(ConfiguredOperationsTools.PARAM_USERFACT_IGNORED_BYCCM);
		if (isBatchProcess != null) {
			if (isBatchProcess.booleanValue()) {
				_operationsTools.logEvents(context,
						ConfiguredOperationsTools.UF_SPLITER, myEvents,
						null);
				// ER case
			} else {
				_operationsTools.logEvents(context,
						ConfiguredOperationsTools.UF_SPLIT, myEvents,
						null);
			}
		} else {
			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_SPLIT, myEvents, null);
		}

		String effectivityID = fromPrivateFilterable.getEffectivityID(context);

		ConfigTrace.Trace("ConfigExpressionModeler", "effectivityId : "
				+ effectivityID);

		// Effectivity events are logged only when the source has an effectivity id. The target's
		// effectivity id is read after addOperation has run on it.
		if (effectivityID != null) {

			// if working in IRPC context
			HolderBusExpression effectivity_HBex = new HolderBusExpression(
					context, effectivityID);
			String effectivityInstPID = effectivity_HBex
					.getPhysicalId(context);

			String newEffectivityID = toPrivateFilterable.getEffectivityID(context);
			HolderBusExpression newEffectivity_HBex = new HolderBusExpression(
					context, newEffectivityID);
			String newEffectivityInstPID = newEffectivity_HBex
					.getPhysicalId(context);

			// fill the log of the new effectivity
			myEvents = new ArrayList<LWCEvent>();
			myEvent = new LWCEvent(newEffectivityInstPID, false,
					ConfiguredOperationsTools.EVENT_CREATE, "");
			_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
			myEvent.setOwnerId(ParentPart_HBexRootPID);

			myEvents.add(myEvent);

			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_MODIFY, myEvents, null);

			// fill the log of the previous effectivity
			myEvents = new ArrayList<LWCEvent>();
			myEvent = new LWCEvent(effectivityInstPID, false,
					eventType, "");
			_operationsTools.logCurrentCAInEvent(myEvent); // log also now the CA information when present
			myEvent.setOwnerId(ParentPart_HBexRootPID);
			myEvents.add(myEvent);

			_operationsTools.logEvents(context,
					ConfiguredOperationsTools.UF_MODIFY, myEvents, null);

		}

		// This publishes the id used in the CREATE event for the caller.
		params.put("fakeID", newinstancePhysicalID);

		return;
	}

	/**
	 * Reparent an evolved instance
	 * 
	 * @param context
	 * @param currentReferent2Instance
	 *            : instance of reference 2
	 * @param currentReferent3
	 *            : target referent 3
	 * @param keepExpression
	 *            : true to keep the expression
	 * @return currentReferent3
	 * @throws ConfigObjectNeedsPhysicalOperation
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public IConfigNavFilterable Reparent(Context context,
			IConfigNavFilterable currentReferent2Instance,
			IConfigNavFilterable currentReferent3,
			boolean keepExpression) throws ConfigObjectNeedsPhysicalOperation,
			ConfigInvalidOperationException, Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Reparent");

		// Either side being null asks for a physical operation, carrying currentReferent3.
		if (currentReferent2Instance == null || currentReferent3 == null) {
			throw new ConfigObjectNeedsPhysicalOperation(currentReferent3);
		}
		// Cast it into a PrivateFilterable
		IConfigPrivateNavFilterable privateFilterable = (IConfigPrivateNavFilterable) currentReferent3;

		// Without keepExpression, the target takes the instance's expression, or null if it has
		// none, before Add. The current operation is then added on top of that expression. With
		// keepExpression, Add works on the target's own expression. Add returns silently when
		// there is no operand or no model, so the target is still returned.
		if (!keepExpression) {
			// Get xsd path from context
			String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);
			ConfigEffectivityMasterExpressionImpl masterExpression = null;
			// Build the master expression from the current effectivity
			IConfigPrivateExpression privateExpression = (IConfigPrivateExpression) currentReferent2Instance
					.getEffectivity(context);
			if (privateExpression != null) {
				masterExpression = new ConfigEffectivityMasterExpressionImpl(
						context, xsdPath, privateExpression);
			}
			// Simply copy the expression
			privateFilterable.copyExpression(context, masterExpression);
		}

		// create the instance and log information
		Add(context, currentReferent3);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return currentReferent3;
	}

	/**
	 * EvolveInstance on a list: the result of each evolved instance, with the instance added for
	 * it; an instance that could not be evolved has no result.
	 */
	@Override
	public ConfiguredOperationGlobalResult EvolveInstance(Context context, Hashtable<String, Object> params, IConfigNavListOfFilterables filterablesList) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "EvolveInstance (global result)");
		MapOfCouples couples = EvolveInstance(context, filterablesList, params);
		ConfiguredOperationGlobalResult globalResult = new ConfiguredOperationGlobalResult();
		for (String instancePID : couples.keySet()) {
			Object evolved = couples.getResult(instancePID);
			if (evolved instanceof IConfigNavFilterable) {
				ConfiguredOperationResult result = toOperationResult(instancePID, evolved);
				result.newInstanceCreatedResult = Optional.of(new ConfiguredOperationResult(((IConfigNavFilterable) evolved).getId(), ConfiguredOperationStatus.CONFIGURED));
				globalResult.results.put(instancePID, result);
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return globalResult;
	}

	/**
	 * Extends the effectivity of the instances with the current operand (the Change of the work
	 * under), reference by reference, after the checks Add runs, as Add does with a constraint.
	 */
	@Override
	public ConfiguredOperationGlobalResult Extend(Context context, IConfigNavListOfFilterables filterables, CfgExtendType extendType) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "Extend");
		ConfiguredOperationGlobalResult globalResult = new ConfiguredOperationGlobalResult();
		IConfigOperand currentOperation = _operationsTools.getWorkUnderOperand(context);
		Map<String, List<IConfigNavFilterable>> filterablesByRef = ((IConfigPrivateNavListOfFilterables) filterables).getFilterablesByRef();
		for (String refID : filterablesByRef.keySet()) {
			List<IConfigNavFilterable> refFilterables = filterablesByRef.get(refID);
			IConfiguredEntity parentReference = ((IConfigPrivateNavListOfFilterables) filterables).getParentsReferences(context).get(refID);
			Exception refusal = null;
			if (currentOperation == null) {
				refusal = new ConfigObjectNeedsPhysicalOperation("There is no Change to extend the effectivity with");
			} else if (parentReference == null || parentReference.getAttachedModels(context) == null || parentReference.getAttachedModels(context).isEmpty()) {
				refusal = new CfgPartIsNotConfiguredException(NotificationTools.getNoticeForKey(context, "Effectivity.Notice.ParentPartIsNotConfigured"));
			}
			if (refusal != null) {
				for (IConfigNavFilterable filterable : refFilterables) {
					globalResult.results.put(filterable.getId(), toOperationResult(filterable.getId(), refusal));
				}
				continue;
			}
			// the checks Add runs: an instance refused keeps its refusal as its result
			List<INavBusConnection> conns = new ArrayList<INavBusConnection>();
			for (IConfigNavFilterable filterable : refFilterables) {
				try {
					_operationsTools.checkOperationValidity(context, currentOperation, filterable);
					_operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, filterable);
					conns.add(filterable.getNavBusConnection(context));
				} catch (Exception e) {
					globalResult.results.put(filterable.getId(), toOperationResult(filterable.getId(), e));
				}
			}
			if (conns.isEmpty()) {
				continue;
			}
			IConfigNavListOfFilterables refListOfFilterables = filterables;
			if (filterablesByRef.size() > 1 || conns.size() < refFilterables.size()) {
				refListOfFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterables(context, conns);
			}
			Map<String, Object> extended = ((ConfigNavListOfFilterablesImpl) refListOfFilterables).extendOperation(context, currentOperation);
			for (String instancePID : extended.keySet()) {
				globalResult.results.put(instancePID, toOperationResult(instancePID, extended.get(instancePID)));
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return globalResult;
	}

	/** The result of an operation on an instance, from what the operation gave for it. */
	private static ConfiguredOperationResult toOperationResult(String instancePID, Object outcome) {
		ConfiguredOperationResult result;
		if (outcome == null || outcome instanceof IConfigNavFilterable) {
			result = new ConfiguredOperationResult(instancePID, ConfiguredOperationStatus.CONFIGURED);
		} else {
			if (outcome instanceof ConfigObjectNeedsPhysicalOperation) {
				result = new ConfiguredOperationResult(instancePID, ConfiguredOperationStatus.NEEDS_PHYSICAL_OPERATION);
			} else if (outcome instanceof CfgPartIsNotConfiguredException) {
				result = new ConfiguredOperationResult(instancePID, ConfiguredOperationStatus.NOT_CONFIGURED);
			} else {
				result = new ConfiguredOperationResult(instancePID, ConfiguredOperationStatus.INVALID_OPERATION);
			}
			String message = (outcome instanceof Exception) ? ((Exception) outcome).getMessage() : outcome.toString();
			result.details = Optional.of(message == null ? outcome.getClass().getSimpleName() : message);
		}
		return result;
	}
}
