package com.lanvebex.plm.config.entity.impl.static_mapping;

import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IStaticMapping;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.entity.services.static_mapping.StaticMappingServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigFilteringServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.ExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.FilterMode;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import matrix.db.AddPathParams;
import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static Mapping: links an instance with a Configuration Filter through a path of type
 * "SelectedConfigurationFilter", and stores the resulting compiled form (and optional mode and view)
 * as attributes on the instance.
 */
public class StaticMapping implements IStaticMapping {
	private static final String LOGGER = "ConfigExpressionModeler";

	private String parentRefPID;
	private String instancePID;
	private String childRefPID;
	private String pathID;
	private IConfigurationFilter configurationFilter;
	private String compiledForm;
	/**
	 * Never null itself. Empty means none is set on the mapping, so the filter's own mode or view
	 * applies.
	 */
	private Optional<FilterMode> mode;
	private Optional<ExpressionView> view;
	/**
	 * This must match the literal in the "paths[SelectedConfigurationFilter]" select used by load.
	 */
	private static final String PATH_TYPE = "SelectedConfigurationFilter";

	/**
	 * Instances come only from load and create. The filter may be null when loaded without it.
	 */
	private StaticMapping(final String parentRefPID,
			final String instancePID,
			final String childRefPID,
			final String pathID,
			final IConfigurationFilter configurationFilter,
			final String compiledForm,
			final FilterMode mode,
			final ExpressionView view) {
		this.parentRefPID = parentRefPID;
		this.instancePID = instancePID;
		this.childRefPID = childRefPID;
		this.pathID = pathID;
		this.configurationFilter = configurationFilter;
		this.compiledForm = compiledForm;
		this.mode = Optional.ofNullable(mode);
		this.view = Optional.ofNullable(view);
	}

	/**
	 * Method retrieving the Static Mapping pointed by the instance PID parameter, if this
	 * static mapping exists.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param instancePID physical ID of the instance to get the Static Mapping for
	 * @param loadFilter if the Configured Filter should be loaded as well
	 * @return the Static Mapping if present, empty otherwise
	 * @throws Exception platform exceptions
	 */
	public static Optional<IStaticMapping> load(final Context context, final String instancePID, final boolean loadFilter) throws Exception {
		// This delegates to the batch load so a single PID follows the same checks and errors.
		ConfigTrace.TraceIn(LOGGER, "load");

		Set<String> instances = new HashSet<>();
		instances.add(instancePID);

		Map<String, Optional<IStaticMapping>> instancePIDToStaticMapping = null;
		try {
			instancePIDToStaticMapping = StaticMapping.load(context, instances, loadFilter);
		} catch (final Exception e) {
			// TraceOut before every rethrow or return keeps TraceIn and TraceOut paired. The other
			// methods follow the same rule.
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return instancePIDToStaticMapping.get(instancePID);
	}

	/**
	 * Method ensuring that the Static Mapping(s) under the PID provided as input parameter
	 * is built.
	 * <br>
	 * This method will either return a map containing (only) filled Optional(s) or empty Optional(s).
	 * <br>
	 * If loadFilter is set, the Configuration Filter(s) of the found Static Mapping(s) are loaded as well.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param instancePIDs list of instance PIDs on which we want to load the Static Mapping
	 * @param loadFilter if the Configured Filter should be loaded as well
	 * @return a map from instance PID to an Optional, filled if a Static Mapping has been found for that instance, {@link Optional#empty} otherwise
	 * @throws Exception platform exceptions
	 */
	public static Map<String, Optional<IStaticMapping>> load(
			final Context context,
			final Set<String> instancePIDs,
			final boolean loadFilter) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "load");

		try {
			// Activation is checked before the empty-input shortcut, so even an empty request
			// fails when Static Mapping is not activated.
			StaticMappingServices.checkStaticMappingActivation(context);
		} catch (final CfgException e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		Map<String, Optional<IStaticMapping>> results = new HashMap<>();

		// Empty input gives an empty map without querying the DB.
		if (instancePIDs.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "Nothing to load");
			ConfigTrace.TraceOut(LOGGER);
			return results;
		}

		ConfigTrace.Trace(LOGGER, "Loading static mapping(s)... Loading Configuration Filter aswell? " + loadFilter);

		// Each key is read back with the same string. The attribute selects must match the names
		// used when reading rows below.
		StringList select = new StringList();
		select.add("physicalid");
		select.add("type");
		select.add("from.physicalid");
		select.add("to.physicalid");
		select.add("interface[ConfigStaticMapping]");
		select.add("paths[SelectedConfigurationFilter].path.id");
		select.add("attribute[" + StaticMappingAttrType.COMPILED_FORM.getAttributeName() + "]");
		select.add("attribute[" + StaticMappingAttrType.MODE.getAttributeName() + "]");
		select.add("attribute[" + StaticMappingAttrType.VIEW.getAttributeName() + "]");

		RelationshipWithSelectList relationshipsList = null;
		try {
			// One query for the whole set. A single unknown PID fails the entire batch with
			// ErrorInputParameter and returns no partial result.
			relationshipsList = Relationship.getSelectRelationshipData(
					context,
					StringList.create(instancePIDs),
					select,
					false);
		} catch (final MatrixException e) {
			ConfigTrace.Trace(LOGGER, "Matrix error: " + e.getMessage());
			ConfigTrace.Trace(LOGGER, "There is at least one unknown instance in the PID list");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "There is at least one unknown instance in the PID list");
		}

		ConfigNavFilterableServices instanceServices = new ConfigNavFilterableServices();

		// Results are keyed by the physicalid read back from the DB, not by the input strings.
		for (RelationshipWithSelect oneRelationshipWithSelect : relationshipsList) {
			String oneInstancePID = oneRelationshipWithSelect.getSelectData("physicalid");
			String oneInstanceType = oneRelationshipWithSelect.getSelectData("type");
			String oneReferencePID = oneRelationshipWithSelect.getSelectData("from.physicalid");
			String oneChildPID = oneRelationshipWithSelect.getSelectData("to.physicalid");

			// One empty physicalid aborts the whole batch, even if other instances were already
			// handled.
			if (ConfigUtil.isNullOrEmpty(oneInstancePID)) {
				ConfigTrace.Trace(LOGGER, "There is at least one instance PID that is incorrect, after the "
						+ "query in the DB, we got an empty PID");
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorInstancePIDsIncorrect, "There is at least "
						+ "one instance PID that is incorrect");
			}

			// Filterability is tested first, so a non-filterable instance maps to empty even if it
			// carries the ConfigStaticMapping interface.
			if (!instanceServices.isInstanceFilterable(context, oneInstancePID, oneInstanceType)) {
				ConfigTrace.Trace(LOGGER, "The instance PID: " + oneInstancePID + " is not filterable, "
						+ "hence the instance does not have any static mapping");
				results.put(oneInstancePID, Optional.empty());
			} else if (Boolean.valueOf(oneRelationshipWithSelect.getSelectData("interface[ConfigStaticMapping]"))) {
				String oneRelationshipPathID = oneRelationshipWithSelect.getSelectData("paths[SelectedConfigurationFilter].path.id");
				String compiledForm = oneRelationshipWithSelect.getSelectData(
						"attribute[" + StaticMappingAttrType.COMPILED_FORM.getAttributeName() + "]");

				String modeAsString = oneRelationshipWithSelect.getSelectData(
						"attribute[" + StaticMappingAttrType.MODE.getAttributeName() + "]");
				String viewAsString = oneRelationshipWithSelect.getSelectData(
						"attribute[" + StaticMappingAttrType.VIEW.getAttributeName() + "]");

				// An empty attribute means unset. A non-empty value must equal a constant name, or
				// valueOf throws IllegalArgumentException. reflectChanges writes name(), so values
				// it stored read back.
				FilterMode mode = ConfigUtil.isNotNullAndNotEmpty(modeAsString) ? FilterMode.valueOf(modeAsString) : null;
				ExpressionView view = ConfigUtil.isNotNullAndNotEmpty(viewAsString) ? ExpressionView.valueOf(viewAsString) : null;
				// The filter is left null here. It is set below when loadFilter is true, otherwise
				// getConfigurationFilter loads it on first use.
				results.put(oneInstancePID, Optional.of(new StaticMapping(
						oneReferencePID, oneInstancePID, oneChildPID,
						oneRelationshipPathID, null,
						compiledForm, mode, view)));
				ConfigTrace.Trace(LOGGER, "The instance PID: " + oneInstancePID + " has a Static Mapping that has been loaded");
			} else {
				ConfigTrace.Trace(LOGGER, "The instance PID: " + oneInstancePID + " does not have a Static Mapping");
				results.put(oneInstancePID, Optional.empty());
			}
		}

		if (loadFilter) {
			ConfigTrace.Trace(LOGGER, "We will load the associated Configuration Filter(s)");

			// The map is keyed by path ID so each path row returned below can be traced back to
			// its instance.
			Map<String, String> pathIDToInstancePID = new HashMap<>();
			for (Entry<String, Optional<IStaticMapping>> oneEntry : results.entrySet()) {
				oneEntry.getValue().ifPresent(oneMapping -> {
					pathIDToInstancePID.put(((StaticMapping)oneMapping).pathID, ((StaticMapping)oneMapping).instancePID);
				});
			}
			// With no mapping found there is no path to resolve, so the path query is skipped.
			if (!pathIDToInstancePID.isEmpty()) {
				loadConfigurationFiltersFromPathIDs(context, results, pathIDToInstancePID);
			}
		}

		ConfigTrace.TraceOut(LOGGER);
		return results;
	}

	/**
	 * Two batched queries: path IDs to the filter PID in element 0, then all filters at once.
	 * Mappings are updated in place, and a mapping whose filter is not resolved gets null.
	 */
	private static void loadConfigurationFiltersFromPathIDs(
			final Context context,
			final Map<String, Optional<IStaticMapping>> instancePIDToStaticMapping,
			final Map<String, String> pathIDToInstancePID) throws MatrixException, Exception {
		ConfigTrace.TraceIn(LOGGER, "loadConfigurationFiltersFromPathIDs");

		Map<String, String> instancePIDToConfigurationFilterPID = new HashMap<>();

		// Element 0 is the filter, as written by create and changeConfigurationFilter.
		StringList selectPathData = StringList.create("id", "element[0].physicalid");
		PathWithSelectList selectedPath = Path.getSelectPathData(
				context,
				pathIDToInstancePID.keySet().toArray(new String[pathIDToInstancePID.size()]),
				selectPathData, false);

		for (PathWithSelect oneSelect : selectedPath) {
			String onePathID = oneSelect.getSelectData("id");
			String oneConfigurationFilterPID = oneSelect.getSelectData("element[0].physicalid");
			instancePIDToConfigurationFilterPID.put(pathIDToInstancePID.get(onePathID), oneConfigurationFilterPID);
		}

		// The set collapses duplicates, so a filter shared by several instances is loaded once.
		Map<String, IConfigurationFilter> configurationFilters = loadConfigurationFilters(
				context,
				new HashSet<>(instancePIDToConfigurationFilterPID.values()));

		for (Entry<String, Optional<IStaticMapping>> oneEntry : instancePIDToStaticMapping.entrySet()) {
			IConfigurationFilter filter = configurationFilters.get(instancePIDToConfigurationFilterPID.get(oneEntry.getKey()));

			// Empty Optionals are skipped. Every present mapping is overwritten, with null when
			// its instance had no resolved path.
			oneEntry.getValue().ifPresent(oneMapping -> {
				((StaticMapping)oneMapping).configurationFilter = filter;
			});
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	private static Map<String, IConfigurationFilter> loadConfigurationFilters(
			final Context context,
			final Set<String> configurationFilterPIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "loadConfigurationFilters");
		Map<String, IConfigurationFilter> retVal = null;
		try {
			retVal = StaticMappingServicesFactory.getConfigurationFilterServices().loadConfigurationFilters(context, configurationFilterPIDs);
		} catch (final Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return retVal;
	}

	/**
	 * Method ensuring that the Static Mapping(s) under the PID provided as input parameter
	 * is built. This method will either return a map containing (only) filled Optional(s) or empty Optional(s).
	 * <br>
	 * <b>It is the responsibility of the caller to ensure the Configuration Filter provided to this method
	 * is correct</b>
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param instancePIDs list of instance PIDs on which we want to load the Static Mapping
	 * @param configurationFilter a specific Configuration Filter to set on all the Static Mappings
	 * @return a map from instance PID to an Optional, filled if a Static Mapping has been found for that instance, {@link Optional#empty} otherwise
	 * @throws Exception platform exceptions
	 */
	public static Map<String, Optional<IStaticMapping>> load(
			final Context context,
			final Set<String> instancePIDs,
			final IConfigurationFilter configurationFilter) throws Exception {
		// Loaded without filters so no path query runs. The caller's filter is then put on every
		// mapping found, without comparing it to the stored path.
		Map<String, Optional<IStaticMapping>> unloadedFiltersMappings = load(
				context,
				instancePIDs,
				false);

		//Updating the config filter objects common to all the static mappings
		for (Optional<IStaticMapping> oneMappingOpt : unloadedFiltersMappings.values()) {
			if (oneMappingOpt.isPresent()) {
				((StaticMapping)oneMappingOpt.get()).configurationFilter = configurationFilter;
			}
		}

		return unloadedFiltersMappings;
	}

	/**
	 * Method creating a Static Mapping associating a Configuration Filter with the instance provided
	 * as input parameter.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param instancePID physical ID of the instance that will hold the Static Mapping
	 * @param configurationFilter the Configuration Filter linked to the Static Mapping
	 * @return the created Static Mapping
	 * @throws Exception platform exceptions, including when the instance already has a Static Mapping
	 */
	public static StaticMapping create(
			final Context context,
			final String instancePID,
			final IConfigurationFilter configurationFilter) throws Exception {
		return create(context, instancePID, configurationFilter, null, null);
	}

	/**
	 * Method creating a Static Mapping associating a Configuration Filter with the instance provided
	 * as input parameter, optionally with a specific mode and view.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param instancePID physical ID of the instance that will hold the Static Mapping
	 * @param configurationFilter the Configuration Filter linked to the Static Mapping
	 * @param mode the mode of the Static Mapping, may be null
	 * @param view the view of the Static Mapping, may be null
	 * @return the created Static Mapping
	 * @throws Exception platform exceptions, including when the instance already has a Static Mapping
	 */
	public static StaticMapping create(
			final Context context,
			final String instancePID,
			final IConfigurationFilter configurationFilter,
			final FilterMode mode,
			final ExpressionView view) throws Exception {
		// All checks (license, access, non-null filter, activation, modelization, frozen,
		// existence, filterability, duplicate, filter compatibility) run before the first write. A
		// failing check therefore leaves the instance unchanged.
		ConfigTrace.TraceIn(LOGGER, "create");

		try {
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
			ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
			// This is inside the try so a null filter is traced out like the other failed checks,
			// then rethrown as a NullPointerException.
			Objects.requireNonNull(configurationFilter);
			StaticMappingServices.checkStaticMappingActivation(context);
		} catch (final Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		if (!StaticMappingServices.needNewModelization(context, instancePID)) {
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "The new Static Mapping code is disabled on this environment");
		}

		RelationshipWithSelectList foundRelationships = null;
		try {
			ConfigNavFilterableServices instanceServices = new ConfigNavFilterableServices();

			if (instanceServices.isInstanceFrozen(context, instancePID)) {
				ConfigTrace.Trace(LOGGER, "The instance (PID: " + instancePID + ") cannot be used to hold "
						+ "a Static Mapping because it is frozen");

				String errMsg = ConfigErrorMessageService.getNLSErrorMessage(
						context,
						"ExpressionStringResource",
						"StaticMapping.Error.FrozenInstanceCantCreateStaticMapping",
						"Impossible to create a static mapping on this instance because the latter is frozen");
				throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantCreateStaticMapping, errMsg);
			}

			StringList select = StringList.create(
					"physicalid",
					"type",
					"from.physicalid",
					"to.physicalid",
					"interface[ConfigStaticMapping]");
			// For a single PID, an unknown instance surfaces here as the raw platform exception,
			// traced and rethrown, and not translated into ErrorInputParameter as in load.
			foundRelationships = Relationship.getSelectRelationshipData(context, StringList.create(instancePID), select, false);
		} catch (final Exception e) {
			ConfigTrace.Trace(LOGGER, "Error: " + e.getMessage());
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		RelationshipWithSelect uniqueFoundReference = foundRelationships.get(0);

		ConfigNavFilterableServices instanceServices = new ConfigNavFilterableServices();
		// Checks run in this order: empty PID, then filterability, then an already existing
		// mapping.
		if (ConfigUtil.isNullOrEmpty(uniqueFoundReference.getSelectData("physicalid"))) {
			ConfigTrace.Trace(LOGGER, "The instance PID: " + instancePID + " is incorrect, after "
					+ "the query in the DB, we got an empty result");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInstancePIDsIncorrect, "The instance PID: " + instancePID
					+ " is incorrect, after the query in the DB, we got an empty result");
		} else if (!instanceServices.isInstanceFilterable(context, instancePID, uniqueFoundReference.getSelectData("type"))) {
			ConfigTrace.Trace(LOGGER, "The instance PID: " + instancePID + " is not filterable, "
					+ "we cannot proceed");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInstancesNotFilterable, "The instance PID: " + instancePID
					+ " is not filterable, we cannot proceed");
		} else if (Boolean.valueOf(uniqueFoundReference.getSelectData("interface[ConfigStaticMapping]"))) {
			String errMsg = "The instance PID: " + instancePID + " already has a Static Mapping defined. "
					+ "Impossible to set another one";
			ConfigTrace.Trace(LOGGER, errMsg);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorStaticMappingAlreadyExists, errMsg);
		}

		String parentRefPID = uniqueFoundReference.getSelectData("from.physicalid");
		String childRefPID = uniqueFoundReference.getSelectData("to.physicalid");
		// The filter must also implement IPrivateConfigurationFilter. Any other implementation
		// fails here with a ClassCastException.
		IPrivateConfigurationFilter privateConfigurationFilter = ((IPrivateConfigurationFilter)configurationFilter);

		// The filter has to be usable for the child reference of the instance. This is the last
		// check before the first write to the DB.
		if (!privateConfigurationFilter.canBeUsedToDefineStaticMapping(context, childRefPID)) {
			String errMsg = "The configuration filter PID: " + configurationFilter.getPhysicalID()
					+ " is unknown to the child reference PID: " + childRefPID + ". "
					+ "We cannot create the Static Mapping";
			ConfigTrace.Trace(LOGGER, errMsg);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorStaticMappingConfigFilterUnknownToChildRef, errMsg);
		}

		ConfigTrace.Trace(LOGGER, "Adding the interface \"ConfigStaticMapping\" to "
				+ "the instance PID: " + instancePID);
		// The selected relationship is reused as the write handle. Interface, path and attributes
		// all go onto this same instance relationship.
		Relationship relationship = foundRelationships.get(0);
		relationship.addBusinessInterface(context, BusinessInterface.getBusinessInterfaces(context).find("ConfigStaticMapping"));

		ConfigTrace.Trace(LOGGER, "Creating a Path from the instance PID: " + instancePID + " to the "
				+ "Configuration Filter PID: " + configurationFilter.getPhysicalID());
		AddPathParams addPathParams = new AddPathParams();
		addPathParams.setOwningObjectId(instancePID).setPathType(PATH_TYPE);
		// The path holds a single element at index 0 pointing to the filter by type, physical,
		// major and logical IDs and update stamp. The load side reads element[0] back.
		addPathParams.addPathElement(new Path.Element(0, 1, configurationFilter.getType().getName(), configurationFilter.getPhysicalID(), configurationFilter.getMajorID(), configurationFilter.getLogicalID(), configurationFilter.getUpdateStamp(), true));
		String pathID = relationship.addPath(context, addPathParams);

		ConfigTrace.Trace(LOGGER, "The path of type \"" + PATH_TYPE + "\" has been created, ID: " + pathID);

		String compiledForm = configurationFilter.getCompiledForm();
		StaticMapping createdStaticMapping = new StaticMapping(
				parentRefPID, instancePID,
				childRefPID, pathID,
				configurationFilter, compiledForm,
				mode, view);

		// Subscribing makes the filter call onConfigFilterCompiledFormChanged on this mapping when
		// its compiled form changes.
		privateConfigurationFilter.subscribeStaticMapping(createdStaticMapping);
		// With no mode or view, the filter's compiled form is stored as is and only COMPILED_FORM
		// is written. Otherwise the form is rebuilt and all three attributes are written, with the
		// frozen check run again.
		if (mode == null && view == null) {
			//Only set directly if no specific mode and/or view is provided
			relationship.setAttributeValue(context, StaticMappingAttrType.COMPILED_FORM.getAttributeName(), createdStaticMapping.getCompiledForm());
		} else {
			createdStaticMapping.recomputeCompiledForm(context);
			createdStaticMapping.reflectChanges(context);
		}

		ConfigTrace.TraceOut(LOGGER);
		return createdStaticMapping;
	}

	/***************************************
	 ***************PUBLIC APIS*************
	 ***************************************/

	/**
	 * @return the compiledForm of the Static Mapping
	 */
	public String getCompiledForm() {
		return this.compiledForm;
	}

	/**
	 * @param compiledForm the compiledForm to set
	 */
	private void setCompiledForm(final String compiledForm) {
		this.compiledForm = compiledForm;
	}

	/**
	 * @return the mode
	 */
	public Optional<FilterMode> getMode() {
		return mode;
	}

	/**
	 * Sets the mode of the Static Mapping, null to unset it.
	 *
	 * @param mode the mode to set
	 * @return this Static Mapping
	 */
	public IStaticMapping setMode(FilterMode mode) {
		this.mode = Optional.ofNullable(mode);
		return this;
	}

	/**
	 * @return the view
	 */
	public Optional<ExpressionView> getView() {
		return view;
	}

	/**
	 * Sets the view of the Static Mapping, null to unset it.
	 *
	 * @param view the view to set
	 * @return this Static Mapping
	 */
	public IStaticMapping setView(ExpressionView view) {
		this.view = Optional.ofNullable(view);
		return this;
	}

	@Override
	public String getInstancePID() {
		return this.instancePID;
	}

	/**
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @return the Configuration Filter of the Static Mapping
	 * @throws Exception platform exceptions
	 */
	@Override
	public IConfigurationFilter getConfigurationFilter(final Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getConfigurationFilter");

		// The filter is loaded lazily only when it is absent and a path is known. After delete,
		// pathID is empty, so this returns null without querying.
		if (this.configurationFilter == null && ConfigUtil.isNotNullAndNotEmpty(this.pathID)) {
			ConfigTrace.Trace(LOGGER, "Loading the Configuration Filter pointed by the path ID: " + this.pathID);

			Map<String, Optional<IStaticMapping>> instancePIDToStaticMapping = new HashMap<>(1);
			Map<String, String> pathIDToInstancePID = new HashMap<>(1);

			instancePIDToStaticMapping.put(this.instancePID, Optional.of(this));
			pathIDToInstancePID.put(pathID, this.instancePID);

			try {
				loadConfigurationFiltersFromPathIDs(context, instancePIDToStaticMapping, pathIDToInstancePID);
				// The helper has just stored the resolved filter, possibly null, on this very object,
				// so the field is read back directly without querying again.
				this.configurationFilter = ((StaticMapping)instancePIDToStaticMapping.get(this.instancePID).get()).configurationFilter;
			} catch (final Exception e) {
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
		}

		ConfigTrace.TraceOut(LOGGER);
		return this.configurationFilter;
	}


	/**
	 * Notification method called by the Configuration Filter if its Compiled Form changed.<br>
	 * Updates the Static Mapping compiled form to reflect the change.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param newCompiledForm new compiled form for the Static Mapping
	 * @throws Exception platform exceptions
	 */
	@Override
	public void onConfigFilterCompiledFormChanged(Context context, String newCompiledForm) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "onConfigFilterCompiledFormChanged");
		ConfigTrace.Trace(LOGGER, "The Static Mapping on the instance PID: " + this.instancePID + " "
				+ "has been notified of a Configuration Filter compiled form change");

		setCompiledForm(newCompiledForm);
		// The new form is stored before the recompute because the recompute starts from
		// getCompiledForm() and only reapplies this mapping's mode and view on top of it.
		if (this.view.isPresent() || this.mode.isPresent()) {
			//View or mode set on static mapping, need to recompute the compiled form
			//according to them
			recomputeCompiledForm(context);
		}
		try {
			// Immutability checks are off, so a change on the filter still reaches the mapping of
			// a frozen instance.
			reflectChanges(context, false);
		} catch (final Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Method reflecting the changes of the Static Mapping in the DB
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @throws Exception platform exceptions
	 */
	public void reflectChanges(final Context context) throws Exception {
		reflectChanges(context, true);
	}

	/**
	 * MODE, VIEW and COMPILED_FORM are written together in one call. An unset mode or view is
	 * written as "", which load reads back as unset.
	 */
	private void reflectChanges(final Context context, final boolean doImmutabilityChecks) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "reflectChanges");
		ConfigTrace.Trace(LOGGER, "Will do immutability checks: " + doImmutabilityChecks);

		ConfigNavFilterableServices instanceServices = new ConfigNavFilterableServices();

		// Only the public entry point checks immutability. Internal callers pass false after
		// checking it themselves, or to propagate filter changes.
		if (doImmutabilityChecks && instanceServices.isInstanceFrozen(context, this.instancePID)) {
			ConfigTrace.Trace(LOGGER, "The instance (PID: " + this.instancePID + ") is frozen and its Static Mapping cannot be changed");

			String errMsg = ConfigErrorMessageService.getNLSErrorMessage(
					context,
					"ExpressionStringResource",
					"StaticMapping.Error.FrozenInstanceCantChangeStaticMapping",
					"Impossible to change the static mapping on this instance because the latter is frozen");

			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantChangeStaticMappingData, errMsg);
		}

		Relationship relationship = new Relationship(this.instancePID);

		AttributeList listOfAttributeToUpdate = new AttributeList();
		AttributeType mode = new AttributeType(StaticMappingAttrType.MODE.getAttributeName());
		AttributeType view = new AttributeType(StaticMappingAttrType.VIEW.getAttributeName());
		AttributeType compiledForm = new AttributeType(StaticMappingAttrType.COMPILED_FORM.getAttributeName());

		String modeAsString = "";
		String viewAsString = "";

		if (this.mode.isPresent()) {
			modeAsString = this.mode.get().name();
		}

		if (this.view.isPresent()) {
			viewAsString = this.view.get().name();
		}

		listOfAttributeToUpdate.add(new Attribute(mode, modeAsString));
		listOfAttributeToUpdate.add(new Attribute(view, viewAsString));
		listOfAttributeToUpdate.add(new Attribute(compiledForm, getCompiledForm()));

		ConfigTrace.Trace(LOGGER, "Reflecting the changes of the Static Mapping on the instance PID: "
				+ this.instancePID + " in the DB");
		relationship.setAttributes(context, listOfAttributeToUpdate);

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Recompute the Compiled Form following the mode and view set on this
	 * Static Mapping object, falling back on those of the Configuration Filter.
	 * Please note that the compiled form on the DB IS NOT UPDATED.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @throws Exception platform exceptions
	 */
	public void recomputeCompiledForm(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "recomputeCompiledForm");

		try {
			final IConfigFilteringServices configFiltering = ConfigServicesToolbox.getFilteringServices(null);
			final boolean isPLMSpacesSite = true;
			final IConfigExpressionOperationServices frameworkOperations = ConfigServicesToolbox.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context), isPLMSpacesSite);

			FilterMode modeToUse = null;

			// The fallback mode is read from the filter's own compiled form, not from this
			// mapping's form. This may trigger the lazy filter load.
			if (this.mode.isPresent()) {
				ConfigTrace.Trace(LOGGER, "Using the mode of the Static Mapping to recompute the Compiled Form");
				modeToUse = this.mode.get();
			} else {
				ConfigTrace.Trace(LOGGER, "Getting the mode of the Configuration Filter to use it to recompute the Compiled Form");
				int modeFromFilteringAngine = configFiltering.getFilterMode(this.getConfigurationFilter(context).getCompiledForm());
				modeToUse = FilterMode.of(modeFromFilteringAngine);
			}

			ExpressionView viewToUse = null;

			if (this.view.isPresent()) {
				ConfigTrace.Trace(LOGGER, "Using the view of the Static Mapping to recompute the Compiled Form");
				viewToUse = this.view.get();
			} else {
				ConfigTrace.Trace(LOGGER, "Getting the view of the Configuration Filter to use it to recompute the Compiled Form");
				var viewFromFilteringEngine = configFiltering.getFilterView(this.getConfigurationFilter(context).getCompiledForm());

				viewToUse = ExpressionView.of(viewFromFilteringEngine);
			}

			// The mode is applied first, then the view on that result. Both start from the
			// mapping's current compiled form.
			ConfigTrace.Trace(LOGGER, "Now recomputing the compiled form for the Static Mapping with the mode: " + modeToUse.name() + " and the view: " + viewToUse.name());

			//First we set the mode on what we have
			String compiledFormWithMode = configFiltering.changeFilterMode(this.getCompiledForm(), modeToUse.toFilterSelectionMode());
			//Then we switch the view on what we have
			String compiledFormWithMode_andView = frameworkOperations.setViewOnFilters(new String[]{compiledFormWithMode}, viewToUse.toCfgExpressionView())[0];

			//Yielding the final compiled form
			setCompiledForm(compiledFormWithMode_andView);

			ConfigTrace.Trace(LOGGER, "New Compiled Form for the Static Mapping, binary: " + this.getCompiledForm());
		} catch (final Exception e) {
			// Engine exceptions are turned into CfgException with a localized message. Other
			// exceptions are rethrown unchanged.
			Exception decoratedException = e;

			if (e instanceof CfgEngineException) {
				decoratedException = CfgException.buildFromCfgEngineException_withNLSErrorMsg(context, (CfgEngineException) e);
			}

			ConfigTrace.TraceOut(LOGGER);
			throw decoratedException;
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/***************************************
	 ****************TOOLS******************
	 ***************************************/

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		StaticMapping other = (StaticMapping) obj;
		if (instancePID == null) {
			if (other.instancePID != null) {
				return false;
			}
		} else if (!instancePID.equals(other.instancePID)) {
			return false;
		}
		if (parentRefPID == null) {
			if (other.parentRefPID != null) {
				return false;
			}
		} else if (!parentRefPID.equals(other.parentRefPID)) {
			return false;
		}
		if (childRefPID == null) {
			if (other.childRefPID != null) {
				return false;
			}
		} else if (!childRefPID.equals(other.childRefPID)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash uses the same three fields as equals, so equal mappings hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((instancePID == null) ? 0 : instancePID.hashCode());
		result = prime * result + ((parentRefPID == null) ? 0 : parentRefPID.hashCode());
		result = prime * result + ((childRefPID == null) ? 0 : childRefPID.hashCode());
		return result;
	}

	/***************************************
	 **************DESTRUCTOR***************
	 ***************************************/

	@Override
	public void delete(Context context) throws Exception {
		// Order: license, activation, modelization, frozen, unsubscribe, remove the path, blank
		// the attributes, remove the interface, then reset the fields.
		ConfigTrace.TraceIn(LOGGER, "delete");

		try {
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
			StaticMappingServices.checkStaticMappingActivation(context);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		if (!StaticMappingServices.needNewModelization(context, this.instancePID)) {
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "The new Static Mapping code is disabled on this environment");
		}

		ConfigNavFilterableServices instanceServices = new ConfigNavFilterableServices();

		if (instanceServices.isInstanceFrozen(context, this.instancePID)) {
			ConfigTrace.Trace(LOGGER, "The instance (PID: " + this.instancePID + ") is frozen and its Static Mapping cannot be removed");

			String errMsg = ConfigErrorMessageService.getNLSErrorMessage(
					context,
					"ExpressionStringResource",
					"StaticMapping.Error.FrozenInstanceCantDeleteStaticMapping",
					"Impossible to delete the static mapping on this instance because the latter is frozen");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantDeleteStaticMapping, errMsg);
		}

		ConfigTrace.Trace(LOGGER, "Deleting the Static Mapping for the instance PID: " + this.instancePID);
		// A mapping whose filter was never loaded has nothing subscribed, so unsubscribe is
		// skipped.
		if (this.configurationFilter != null) {
			((IPrivateConfigurationFilter)this.configurationFilter).unsubscribeStaticMapping(this);
		}

		ConfigTrace.Trace(LOGGER, "   Deleting the path ID: " + this.pathID + " of type " + PATH_TYPE);
		Path.remove(context, new String[] { this.pathID });

		Relationship relationship = new Relationship(this.instancePID);

		ConfigTrace.Trace(LOGGER, "   Unsetting the attributes");
		AttributeList listOfAttributeToUpdate = new AttributeList();
		AttributeType mode = new AttributeType(StaticMappingAttrType.MODE.getAttributeName());
		AttributeType view = new AttributeType(StaticMappingAttrType.VIEW.getAttributeName());
		AttributeType compiledForm = new AttributeType(StaticMappingAttrType.COMPILED_FORM.getAttributeName());

		listOfAttributeToUpdate.add(new Attribute(mode, ""));
		listOfAttributeToUpdate.add(new Attribute(view, ""));
		listOfAttributeToUpdate.add(new Attribute(compiledForm, ""));
		relationship.setAttributes(context, listOfAttributeToUpdate);

		ConfigTrace.Trace(LOGGER, "   Removing the interface \"ConfigStaticMapping\"");
		relationship.removeBusinessInterface(context, BusinessInterface.getBusinessInterfaces(context).find("ConfigStaticMapping"));

		//The object is no longer backed by the DB: reset all its fields
		this.pathID = "";
		this.instancePID = "";
		this.parentRefPID = "";
		this.childRefPID = "";
		this.compiledForm = "";
		this.mode = Optional.empty();
		this.view = Optional.empty();
		this.configurationFilter = null;

		ConfigTrace.Trace(LOGGER, "The Static Mapping has been successfully deleted");
		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * This is the effective view: the mapping's own view if set, otherwise the view read from the
	 * filter's compiled form.
	 */
	public ExpressionView getUsageView(final Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getUsageView");

		ExpressionView convertedView = null;
		if (this.view.isPresent()) {
			convertedView = this.view.get();
		} else {
			convertedView = ExpressionView.of(ConfigServicesToolbox.getFilteringServices(null).getFilterView(this.getConfigurationFilter(context).getCompiledForm()));
		}
		ConfigTrace.TraceOut(LOGGER);

		return convertedView;
	}

	/**
	 * This is the effective mode: the mapping's own mode if set, otherwise the mode read from the
	 * filter's compiled form.
	 */
	public FilterMode getUsageMode(final Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getUsageMode");

		FilterMode convertedMode = null;
		if (this.mode.isPresent()) {
			convertedMode = this.mode.get();
		} else {
			convertedMode = FilterMode.of(ConfigServicesToolbox.getFilteringServices(null).getFilterMode(this.getConfigurationFilter(context).getCompiledForm()));
		}
		ConfigTrace.TraceOut(LOGGER);

		return convertedMode;
	}

	/**
	 * Switch the Configuration Filter used by the Static Mapping with the provided one in the parameter.
	 * This method changes the filter plugged to the path structure present
	 * on the Static Mapping.<br>
	 * This method also updates the compiled form cached in-objects and accessible from {@link #getCompiledForm()}.
	 *
	 * @param context user context to be used to resolve user rights and fetch the appropriate data
	 * @param newConfigurationFilter the new Configuration Filter used by the Static Mapping
	 * @throws Exception platform exceptions
	 */
	@Override
	public void changeConfigurationFilter(
			final Context context,
			final IConfigurationFilter newConfigurationFilter) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "changeConfiguredFilter");

		try {
			StaticMappingServices.checkStaticMappingActivation(context);
		} catch (final CfgException e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Compatibility with the child reference is checked before the frozen state, and both
		// before the path is modified.
		if (!((IPrivateConfigurationFilter)newConfigurationFilter).canBeUsedToDefineStaticMapping(context, childRefPID)) {
			ConfigTrace.Trace(LOGGER, "The configuration filter PID: " + newConfigurationFilter.getPhysicalID()
					+ " is unknown to the child reference PID: " + this.childRefPID + ". "
					+ "We cannot set this new the Configuration Filter");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorStaticMappingConfigFilterUnknownToChildRef,
					"The configuration filter PID: " + newConfigurationFilter.getPhysicalID()
					+ " is unknown to the reference PID: " + this.parentRefPID + ". "
					+ "We cannot set this new the Configuration Filter");
		}

		ConfigNavFilterableServices instanceServices = new ConfigNavFilterableServices();

		if (instanceServices.isInstanceFrozen(context, this.instancePID)) {
			ConfigTrace.Trace(LOGGER, "The instance (PID: " + this.instancePID + ") is frozen "
					+ "and its Static mapping cannot be changed, so we cannot change the Configuration Filter "
					+ "used by this Static Mapping");

			String errMsg = ConfigErrorMessageService.getNLSErrorMessage(
					context,
					"ExpressionStringResource",
					"StaticMapping.Error.FrozenInstanceCantChangeFilterUsedByStaticMapping",
					"Impossible to change the filter used by the static mapping on this instance "
							+ "because the latter is frozen");

			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantReplaceFilterOfStaticMapping, errMsg);
		}

		Path pathToUpdate = new Path(this.pathID);
		List<Path.Element> newPathSequence = Arrays.asList(
				new Path.Element(0, 1, newConfigurationFilter.getType().getName(), newConfigurationFilter.getPhysicalID(),
						newConfigurationFilter.getMajorID(), newConfigurationFilter.getLogicalID(),
						newConfigurationFilter.getUpdateStamp(), true));

		ConfigTrace.Trace(LOGGER, "Modifying the path: it will now point the configuration filter PID: "+ newConfigurationFilter.getPhysicalID());
		// Index 0 is the only element of a "SelectedConfigurationFilter" path, as built in create,
		// so replacing it repoints the mapping to the new filter.
		pathToUpdate.modifyPath(context, new int[] { 0 }, newPathSequence);

		// The field is replaced before the recompute below, so any fallback mode or view comes
		// from the new filter and not from the old one.
		this.configurationFilter = newConfigurationFilter;
		ConfigTrace.Trace(LOGGER, "Now updating the static mapping compiled form accordingly...");
		String newCompiledForm = newConfigurationFilter.getCompiledForm();
		String oldCompiledForm = this.compiledForm;
		setCompiledForm(newCompiledForm);

		// Runs the recompute, which rebuilds from the new filter's compiled form set just above
		// and falls back on the new filter's mode and view when the Static Mapping holds none.
		if (this.mode != null || this.view != null) {
			//Recompute the compiled form of the new Filter with the mode and view in use
			recomputeCompiledForm(context);
		}

		// Immutability checks are skipped because the frozen state was already checked above,
		// before the path was modified.
		reflectChanges(context, false);
		ConfigTrace.Trace(LOGGER, "Update is done:");
		ConfigTrace.Trace(LOGGER, "   Old static mapping compiled form: " + oldCompiledForm);
		ConfigTrace.Trace(LOGGER, "   Updated static mapping compiled form: " + this.compiledForm);

		ConfigTrace.TraceOut(LOGGER);
	}
}
