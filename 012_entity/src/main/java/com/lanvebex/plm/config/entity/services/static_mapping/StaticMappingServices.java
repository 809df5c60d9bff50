/*
 * Manages the static mapping that links an instance, addressed by its relationship physical ID, to
 * a configuration filter: create, load, test, delete and replace the filter. For create
 * (three-argument form), has, delete and change, needNewModelization chooses per call between the
 * StaticMapping entity and an older path. The older path works through filterables and
 * SemanticRelation paths, and first requires the static mapping feature to be enabled and the
 * instance not to be frozen. The loads and the five-argument create always go straight to
 * StaticMapping. Most methods pair ConfigTrace.TraceIn with TraceOut, also calling TraceOut on
 * exception paths before rethrowing.
 */
package com.lanvebex.plm.config.entity.services.static_mapping;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.impl.VPMCfgInstanceConfigurationImpl;
import com.lanvebex.plm.config.entity.impl.static_mapping.StaticMapping;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.IStaticMapping;
import com.lanvebex.plm.config.entity.itf.IStaticMappingServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class StaticMappingServices implements IStaticMappingServices {

	/**
	 * Trace channel name given as the first argument to each ConfigTrace call in this class.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Method to know if we have to use the old modelization (old code) or the new
	 * modelization
	 */
	public static boolean needNewModelization(Context context, String instancePID) throws Exception {

		// When the CFG_STATIC_MAPPING_PATH flag is enabled, every instance uses the new model; the
		// per-instance check below runs only when the flag is off.
		IConfigFlagManager configFlagManager = ConfigCommonServicesFactory
				.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_STATIC_MAPPING_PATH);
		boolean activationNewModel = configFlagManager.isParameterEnabled(context);

		if (!activationNewModel) {
			// Check if the modelization is compliant or not
			Relationship rel = new Relationship(instancePID);
			if (rel.exists(context)) {
				String value = rel.select(context,
						"to.from[" + xRevisionStrings.relxRevisionContext + "]");
				activationNewModel = "TRUE".equalsIgnoreCase(value);
			}
		}
		return activationNewModel;
	}

	/**
	 * On the new model this returns the StaticMapping created by StaticMapping.create; on the old
	 * model the configuration is attached through the instance's filterable and null is returned,
	 * because configTree is not assigned on that path.
	 */
	public IStaticMapping createStaticMapping(Context context, String instancePID, IConfigurationFilter configuration)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "createStaticMapping");
		StaticMapping configTree = null;
		try {
			if (needNewModelization(context, instancePID)) {
				configTree = StaticMapping.create(context, instancePID, configuration);
			} else {
				// Old Static Mapping code
				ConfigTrace.Trace(LOGGER, "Using the old Static Mapping code");
				// The old path throws CfgException ErrorStaticMappingNotEnabled when the feature
				// is off, before the instance is looked up.
				checkStaticMappingActivation(context);

				// Check if the instance is frozen or not.
				IConfigNavListOfFilterables ilist = ConfigFilterablesFactory.getConfigFilterablesFactory(context)
						.createListOfFilterablesFromPIDs(context, List.of(instancePID));
				// An instance with frozen criteria in its effectivities cannot hold a mapping; the
				// error text is looked up in ExpressionStringResource under a key, with the
				// English message passed along.
				if (ilist.hasAnyFrozenCriteriaPresenceInEffectivities(context)) {
					ConfigTrace.Trace(LOGGER, "The instance (PID: " + instancePID
							+ ") cannot be used to hold a Static Mapping because it is frozen");
					String message = "Impossible to create a static mapping on this instance because the latter is frozen";
					String cause = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
							"StaticMapping.Error.FrozenInstanceCantCreateStaticMapping", message);
					throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantCreateStaticMapping, cause);
				}

				IConfigNavFilterable itemFilterable = ilist.getFilterable(instancePID);
				boolean success = false;
				if (itemFilterable != null) {
					// openRel is called on the filterable before setConfiguration; the filter is
					// cast to IProductConfiguration, so it must implement that type.
					itemFilterable.openRel(context);
					success = itemFilterable.setConfiguration(context, (IProductConfiguration) configuration);
				} else {
					ConfigTrace.Trace(LOGGER, "The filterable is null (instance PID: " + instancePID + ")");
					String message = "The instance PID: " + instancePID
							+ " is not filterable, we cannot proceed";
					throw new CfgException(EnumCfgException.ErrorInstancesNotFilterable, message);
				}
				// A false result from setConfiguration becomes a plain Exception rather than a
				// CfgException.
				if (!success) {
					throw new Exception("Old code setConfiguration did not returned 'success'");
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return configTree;
	}

	/**
	 * This variant always calls StaticMapping.create with the given filter mode and expression
	 * view; it runs no modelization, activation or frozen check of its own.
	 */
	public IStaticMapping createStaticMapping(Context context, String instancePID,
			IConfigurationFilter configuration, ConfigurationConstants.FilterMode filterMode,
			ConfigurationConstants.ExpressionView expressionView) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "createStaticMapping");
		StaticMapping configTree = null;

		try {
			configTree = StaticMapping.create(context, instancePID, configuration, filterMode, expressionView);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return configTree;
	}

	/**
	 * Delegates to StaticMapping.load; deleteStaticMapping and changeConfigurationFilter treat an
	 * empty Optional as an instance with no mapping and turn it into
	 * ErrorStaticMappingNotExisting.
	 */
	public Optional<IStaticMapping> loadStaticMapping(Context context, String instancePID, boolean forUpdate)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "loadStaticMapping");
		Optional<IStaticMapping> configTree = null;
		try {
			configTree = StaticMapping.load(context, instancePID, forUpdate);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return configTree;
	}

	/**
	 * Batch form of loadStaticMapping: the result is keyed by instance PID, forUpdate is passed
	 * through, and there is no modelization check.
	 */
	public Map<String, Optional<IStaticMapping>> loadStaticMappings(Context context, Set<String> instancePIDs,
			boolean forUpdate) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "loadStaticMappings");
		Map<String, Optional<IStaticMapping>> configTrees = null;
		try {
			configTrees = StaticMapping.load(context, instancePIDs, forUpdate);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return configTrees;
	}

	/**
	 * Batch load that passes a configuration filter to StaticMapping.load instead of a forUpdate
	 * flag.
	 */
	@Override
	public Map<String, Optional<IStaticMapping>> loadStaticMappings(final Context context,
			final Set<String> instancePIDs, final IConfigurationFilter configurationFilter) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "loadStaticMappings");
		Map<String, Optional<IStaticMapping>> configTrees = null;
		try {
			configTrees = StaticMapping.load(context, instancePIDs, configurationFilter);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return configTrees;
	}

	/**
	 * Answers for one instance by building a map on either path and then reading this PID from it.
	 */
	public boolean hasStaticMapping(Context context, String instancePID) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "hasStaticMapping");
		boolean hasStaticMapping = false;
		Set<String> instanceSet = new HashSet<>();
		instanceSet.add(instancePID);

		Map<String, Boolean> mapResult = null;
		try {
			if (needNewModelization(context, instancePID)) {
				// The new path wraps the PID in a one-element set, so it also needs the license
				// that haveStaticMapping checks.
				mapResult = haveStaticMapping(context, instanceSet);
			} else {
				// Old Static Mapping code
				ConfigTrace.Trace(LOGGER, "Using the old Static Mapping code");
				// The old path builds a navigation connection on the relationship and asks its
				// filterable; unlike create and delete, a null filterable counts as no mapping and
				// raises no error.
				INavBusConnection conn = NavigationServicesProvider.getNavBusProvider()
						.createNavBusConnection(context, new Relationship(instancePID));
				IConfigNavFilterable filterable = ConfigFilterablesFactory.getConfigFilterablesFactory(context)
						.createFilterable(context, conn);
				hasStaticMapping = (filterable != null) ? filterable.hasConfiguration(context) : false;

				mapResult = new HashMap<>();
				mapResult.put(instancePID, hasStaticMapping);
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);

		return mapResult.get(instancePID);
	}

	/**
	 * Reads, in one database call for all the given relationship PIDs, each one's physicalid and
	 * whether it carries the ConfigStaticMapping interface, and maps the physicalid read back to
	 * that flag.
	 */
	public Map<String, Boolean> haveStaticMapping(Context context, Set<String> instancePIDs) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "hasStaticMapping");
		try {
			// Check that the user is allowed to insert a product configuration
			ConfigLicenseService.checkCfgLicenseGranted(context,
					ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		Map<String, Boolean> mapResult = new HashMap<>();

		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("interface[ConfigStaticMapping]");

		RelationshipWithSelectList relWithSelectList;
		try {
			// Any MatrixException from the batch select is reported as an unknown instance through
			// CfgException ErrorInputParameter; the original message goes only to the trace.
			relWithSelectList = Relationship.getSelectRelationshipData(context, StringList.create(instancePIDs),
					selects, false);
		} catch (MatrixException matrixEx) {
			ConfigTrace.Trace(LOGGER, "Matrix error: " + matrixEx.getMessage());
			String message = "There is at least one unknown instance in the PID list";
			ConfigTrace.Trace(LOGGER, message);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, message);
		}
		Iterator<RelationshipWithSelect> iterator = relWithSelectList.iterator();
		while (iterator.hasNext()) {
			RelationshipWithSelect rws = iterator.next();

			// Boolean.valueOf gives true only for the text true in any case; for example "TRUE"
			// maps to true, while "FALSE" or a null select value maps to false.
			mapResult.put(rws.getSelectData("physicalid"),
					Boolean.valueOf(rws.getSelectData("interface[ConfigStaticMapping]")));
		}
		ConfigTrace.TraceOut(LOGGER);
		return mapResult;
	}

	/**
	 * On the new model the mapping is loaded with forUpdate false and deleted through the entity,
	 * with an absent mapping raising ErrorStaticMappingNotExisting. On the old model the same
	 * activation, frozen and filterable checks as in createStaticMapping come before
	 * deleteConfiguration.
	 */
	public void deleteStaticMapping(Context context, String instancePID) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "deleteStaticMapping");

		try {
			if (needNewModelization(context, instancePID)) {
				final Optional<IStaticMapping> configTree = loadStaticMapping(context, instancePID, false);
				if (!configTree.isPresent()) {
					String message = "The instance PID provided (" + instancePID
							+ ") cannot be used to delete its Static Mapping because it does not have any Static Mapping defined";
					ConfigTrace.TraceOut(LOGGER);
					throw new CfgException(EnumCfgException.ErrorStaticMappingNotExisting, message);
				}
				configTree.get().delete(context);
			} else {
				// Old Static Mapping code
				ConfigTrace.Trace(LOGGER, "Using the old Static Mapping code");
				checkStaticMappingActivation(context);

				// Check if the instance is frozen or not.
				IConfigNavListOfFilterables ilist = ConfigFilterablesFactory.getConfigFilterablesFactory(context)
						.createListOfFilterablesFromPIDs(context, Arrays.asList(instancePID));
				if (ilist.hasAnyFrozenCriteriaPresenceInEffectivities(context)) {
					ConfigTrace.Trace(LOGGER,
							"The instance (PID: " + instancePID + ") is frozen and its Static Mapping cannot be removed");
					String message = "Impossible to delete the static mapping on this instance because the latter is frozen";
					String cause = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
							"StaticMapping.Error.FrozenInstanceCantDeleteStaticMapping", message);
					throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantDeleteStaticMapping, cause);
				}

				IConfigNavFilterable itemFilterable = ilist.getFilterable(instancePID);
				boolean success = false;
				if (itemFilterable != null) {
					ConfigTrace.Trace(LOGGER, "The filterable is not null");
					// As in createStaticMapping, a false result from deleteConfiguration becomes a
					// plain Exception.
					success = itemFilterable.deleteConfiguration(context);
				} else {
					ConfigTrace.Trace(LOGGER, "The filterable is null (instance PID: " + instancePID + ")");
					String message = "The instance PID: " + instancePID
							+ " is not filterable, we cannot proceed";
					throw new CfgException(EnumCfgException.ErrorInstancesNotFilterable, message);
				}
				if (!success) {
					throw new Exception("Old code deleteConfiguration did not returned 'success'");
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);

	}

	/**
	 * On the new model the loaded StaticMapping replaces its own filter. On the old model the
	 * filter is first checked against the child reference, the feature and freeze state are
	 * verified, and then the SemanticRelation paths of the owning instance configuration are
	 * rebuilt to point at the new filter.
	 */
	public void changeConfigurationFilter(Context context, String instancePID, IConfigurationFilter newConfigFilter)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "changeConfigurationFilter");

		try {
			if (needNewModelization(context, instancePID)) {

				Optional<IStaticMapping> configTree = loadStaticMapping(context, instancePID, false);
				if (!configTree.isPresent()) {
					String message = "The instance PID provided (" + instancePID
							+ ") cannot be used to load the Static Mapping because it does not have any Static Mapping defined";
					throw new CfgException(EnumCfgException.ErrorStaticMappingNotExisting, message);
				}
				configTree.get().changeConfigurationFilter(context, newConfigFilter);

			} else {
				// Old Static Mapping code
				checkStaticMappingActivation(context);

				// Check if the new configuration filter is known by the child reference or not
				checkCanConfigFilterBeUsedWithChildRef(context, instancePID, newConfigFilter);

				// Check if the instance is frozen or not.
				IConfigNavListOfFilterables ilist = ConfigFilterablesFactory.getConfigFilterablesFactory(context)
						.createListOfFilterablesFromPIDs(context, Arrays.asList(instancePID));
				// This runs after the activation and child-reference checks, so a filter unknown
				// to the child reference is reported before a frozen instance.
				if (ilist.hasAnyFrozenCriteriaPresenceInEffectivities(context)) {
					ConfigTrace
							.Trace(LOGGER, "The instance (PID: " + instancePID
									+ ") is frozen and its Static Mapping cannot be changed, so we cannot change the Configuration Filter used by this Static Mapping");
					String message = "Impossible to change the static mapping on this instance because the latter is frozen";
					String cause = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
							"StaticMapping.Error.FrozenInstanceCantChangeFilterUsedByStaticMapping", message);
					throw new CfgException(EnumCfgException.ErrorFrozenInstanceCantReplaceFilterOfStaticMapping, cause);
				}

				// Let's modify the SemanticRelation links
				// Get the owner of the first SemanticRelation instance
				PathQuery pathQuery = new PathQuery();
				// The query searches all vaults for SemanticRelation paths that contain the
				// instance, selecting only the physical ID of each path's owner.
				pathQuery.setVaultPattern("*");
				pathQuery.setPathType("SemanticRelation");
				pathQuery.setCriterion(PathQuery.QueryKind.CONTAINS_ANY, Arrays.asList(instancePID));

				StringList selectables = new StringList();
				selectables.add("owner.physicalid");

				String configInstancePID = "";
				PathQueryIterator iterator = null;
				try {
					// Only the first path found is read, and its owner is taken as the instance
					// configuration; finding no path at all is reported as
					// ErrorStaticMappingNotExisting.
					iterator = pathQuery.getIterator(context, selectables, (short) 60, null, false);
					if (iterator.hasNext()) {
						PathWithSelect info = iterator.next();
						configInstancePID = info.getSelectData("owner.physicalid");
					} else {
						String message = "The instance PID provided (" + instancePID
								+ ") cannot be used to load the Static Mapping because it does not have any Static Mapping defined";
						throw new CfgException(EnumCfgException.ErrorStaticMappingNotExisting, message);
					}
				} finally {
					// The finally block closes the iterator and the query whether an owner was
					// found or the not-existing exception was thrown.
					if (iterator != null) {
						iterator.close();
					}
					pathQuery.close(context);
				}

				VPMCfgInstanceConfigurationImpl newVPMCfgInstancConfiguration = new VPMCfgInstanceConfigurationImpl(
						context, configInstancePID);

				// Remove the old configuration filter PID owned by the instance configuration
				// PID
				final String OLD_CONFIGURATION_RELATION = "SemanticRelation";
				// Every SemanticRelation path owned by the instance configuration is removed
				// first; createSemanticRelations then builds new ones for instancePID towards the
				// new filter, which is cast to IProductConfiguration.
				newVPMCfgInstancConfiguration.removePaths(context, OLD_CONFIGURATION_RELATION);

				// Create the new configuration filter PID owned by the instance configuration
				// PID
				ConfigTrace.Trace(LOGGER, "recreating the semantic relations towards the new configuration filter PID: "
						+ newConfigFilter.getPhysicalID());
				newVPMCfgInstancConfiguration.createSemanticRelations(context, instancePID,
						(IProductConfiguration) newConfigFilter);
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Reads the child reference at the to end of the instance relationship, lists all
	 * configurations known to it, and returns on the first one whose physical ID matches the new
	 * filter; otherwise it throws ErrorStaticMappingConfigFilterUnknownToChildRef. An empty list
	 * always ends in that exception.
	 */
	private void checkCanConfigFilterBeUsedWithChildRef(Context context, String parentPID,
			IConfigurationFilter newConfigFilter) throws Exception {
		Relationship rel = new Relationship(parentPID);
		String childRefPID = rel.select(context, "to.physicalid");

		// Get the list of filterable configuration filters on a VPMReference
		List<IProductConfiguration> listOfFilters = (List<IProductConfiguration>) (List) ConfiguredEntitiesFactory
				.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, childRefPID)
				.getListOfAllConfigurations(context);
		Iterator<IProductConfiguration> iFilter = listOfFilters.iterator();
		while (iFilter.hasNext()) {
			IProductConfiguration filter = iFilter.next();

			String filterPID = filter.getPhysicalId(context);
			if (filterPID.equals(newConfigFilter.getPhysicalID())) {
				// OK, this filter can be used
				return;
			}
		}
		String message = "The configuration filter PID: " + newConfigFilter.getPhysicalID()
				+ " is unknown to the child reference PID: " + childRefPID
				+ ". We cannot set this new the Configuration Filter";
		ConfigTrace.Trace(LOGGER, message);
		throw new CfgException(EnumCfgException.ErrorStaticMappingConfigFilterUnknownToChildRef,
				"The configuration filter PID: " + newConfigFilter.getPhysicalID() + " is unknown to the reference PID: "
						+ childRefPID + ". We cannot set this new the Configuration Filter");
	}

	/**
	 * Check if the Static Mapping feature is enabled or not, and throw a
	 * CfgException if it is disabled
	 */
	public static void checkStaticMappingActivation(Context context) throws Exception, CfgException {
		// Within this class it is called only on the old-model paths of create, delete and change;
		// when the feature is disabled it throws CfgException ErrorStaticMappingNotEnabled, with
		// text looked up under StaticMapping.Error.Disabled.
		if (!ConfigServicesToolbox.getStaticMappingActivationParam().isStaticMappingEnabled(context)) {
			String message = "Static Mapping is disabled on this environment";
			ConfigTrace.Trace(LOGGER, message);
			String cause = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
					"StaticMapping.Error.Disabled", message);
			throw new CfgException(EnumCfgException.ErrorStaticMappingNotEnabled, cause);
		}
	}
}
