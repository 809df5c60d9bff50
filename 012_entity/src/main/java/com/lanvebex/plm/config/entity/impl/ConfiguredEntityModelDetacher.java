/*
 * Removes the links between a reference and the Models, or Model Versions, attached to it through
 * "Configuration Context" paths, and reports a status string per requested id. Both detach methods
 * split the request into not-attached ids (ALREADY_DETACHED) and candidates. They veto removing
 * the last attached items while the reference has ConfigurationRevisions, and check each
 * candidate's Model for effectivity and change-action use. They then delete the surviving paths in
 * one Path.remove call. When everything attached is removed, the ConfiguredReference interface is
 * dropped from the reference and a flag records it. The context and modeler type given at
 * construction are used by every database call.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.services.immutability.ConfiguredEntityImmutabilityServices;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.modeler_services.TypeServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.util.StringList;

public class ConfiguredEntityModelDetacher {
	private Context context = null;
	/**
	 * Only the value "ER" lets any detach checks pass; with any other value
	 * checkIfDetachIsPossible returns false and every candidate ends with an ERROR status.
	 */
	private String ModelerType = null;
	/**
	 * Set to true only after deleteInterface runs in one of the detach methods and never reset, so
	 * it stays true for later calls on the same instance.
	 */
	private boolean allModelsHaveBeenDetached = false;

	public ConfiguredEntityModelDetacher(Context ctx, String argModelerType) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfiguredEntityModelDetacher");
		this.context = ctx;
		this.ModelerType = argModelerType;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	public boolean haveAllModelsBeenDetached() {
		return this.allModelsHaveBeenDetached;
	}

	/**
	 * Returns model id to status: ALREADY_DETACHED, DETACHED or ERROR with a message. Example:
	 * attached {A,B}, request {A,C}: C gets ALREADY_DETACHED, A is a candidate. The
	 * ConfigurationRevision check is skipped because one candidate is fewer than two attached. If
	 * A passes the effectivity and change-action checks its path is removed and it gets DETACHED.
	 * The interface is kept because one removed is not two attached.
	 */
	public HashMap<String, String> detachModels(IConfiguredEntity entity, String refPhysicalId, String refBoType,
			List<String> modelsToDetach, List<String> detachableModels) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "detachModels");
		HashMap statusMap = new HashMap();
		// An empty request returns an empty map without any database access; detachableModels is
		// only read past this point and must then be non-null.
		if (ConfigUtil.isNullOrEmpty(modelsToDetach)) {
			ConfigTrace.Trace("ConfigExpressionModeler", "there is no Model to detach");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return statusMap;
		}

		Set<String> setOfDetachableModels = new HashSet();
		for (int i = 0; i < detachableModels.size(); ++i) {
			setOfDetachableModels.add(detachableModels.get(i));
		}

		List<String> listOfModelsToDetach = new ArrayList();

		for (String model : modelsToDetach) {
			if (setOfDetachableModels.contains(model))
				listOfModelsToDetach.add(model);
			else {
				ConfigTrace.Trace("ConfigExpressionModeler", "the Model " + model + " was not attached");
				statusMap.put(model, IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString());
			}

		}

		if (listOfModelsToDetach.size() > 0) {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"there are " + listOfModelsToDetach.size() + " Models to detach");

			// Gets the whole request so a veto can stamp ERROR on every requested id that has no
			// status yet. Ids already marked ALREADY_DETACHED keep that status. On a veto nothing
			// is removed and the map is returned as is.
			if (detachPossibleForCfgRev(modelsToDetach, listOfModelsToDetach, setOfDetachableModels, refPhysicalId,
					statusMap)) {
				try {
					// Maps each attached Model id to the id of the path linking it to this
					// reference; used to turn accepted Models into path ids.
					HashMap pathsToModels = getPathsToModels(refPhysicalId);

					String strErrorMsgModelUsedInEffectivity = "Model cannot be detached because it is used by an effectivity expression";

					List<String> pathsToRemove = new ArrayList();
					List<String> modelsToRemove = new ArrayList();
					for (int index = 0; index < listOfModelsToDetach.size(); ++index) {
						String model = listOfModelsToDetach.get(index);
						// A Model that fails is left out of both removal lists and gets an ERROR
						// status carrying the effectivity message, whichever of the two ER checks
						// failed.
						if (checkIfDetachIsPossible(model, refPhysicalId, refBoType)) {
							String path = (String) pathsToModels.get(model);
							pathsToRemove.add(path);
							modelsToRemove.add(model);
						} else {
							ConfigTrace.Trace("ConfigExpressionModeler", "the Model " + model + " cannot be detached");

							statusMap.put(model, IConfiguredEntity.DetachStatus.ERROR.toString() + ":" + model + " "
									+ strErrorMsgModelUsedInEffectivity);

						}

					}

					// The immutability service receives the accepted Models and the status map.
					// Any Model that ends up with a status is then dropped from modelsToRemove by
					// the removeAll below.
					ConfiguredEntityImmutabilityServices.checkCanDetachModelsRegardingImmutability(this.context, entity,
							modelsToRemove, statusMap);
					modelsToRemove.removeAll(statusMap.keySet());

					// Keeps pathsToRemove in step with modelsToRemove. Each id with an ERROR
					// status has its path taken out, so no path is deleted for a Model reported as
					// failed.
					for (Map.Entry entry : (Set<Map.Entry>) statusMap.entrySet()) {
						if (((String) entry.getValue()).contains("ERROR")) {
							pathsToRemove.remove((String) pathsToModels.get(entry.getKey()));
						}

					}

					// Both lists must be non-empty. All surviving paths go to a single Path.remove
					// call before any DETACHED status is written, so a failing removal leaves no
					// DETACHED entries.
					if ((pathsToRemove.size() > 0) && (modelsToRemove.size() > 0)) {
						String[] ids = pathsToRemove.toArray(new String[0]);
						Path.remove(this.context, ids);

						for (int index = 0; index < modelsToRemove.size(); ++index) {
							String model = modelsToRemove.get(index);
							ConfigTrace.Trace("ConfigExpressionModeler", "the Model " + model + " is detached");
							statusMap.put(model, IConfiguredEntity.DetachStatus.DETACHED.toString());

						}

						// Compares the count removed in this call with the total attached count.
						// Example: attached {A,B}, both removed: 2 == 2, so the interface is
						// deleted and the flag is set.
						if (modelsToRemove.size() == setOfDetachableModels.size()) {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"all Models are now detached, delete the interface");
							deleteInterface(refPhysicalId);
							this.allModelsHaveBeenDetached = true;
						}
					}
				} catch (Exception e) {
					ConfigTrace.Trace("ConfigExpressionModeler", "exception : " + e);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return statusMap;
	}

	/**
	 * Same flow as detachModels, but the ids are Model Versions. The ConfigurationRevision,
	 * effectivity and change-action checks run on each version's parent Model, and paths are
	 * looked up by parent Model. Statuses are keyed by version id. No immutability check is made
	 * here.
	 */
	public HashMap<String, String> detachModelVersions(String refPhysicalId, String refBoType,
			List<String> modelVersionToDetach, List<String> detachableModelVersions) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "detachModelVersions");

		HashMap statusMap = new HashMap();
		if ((modelVersionToDetach == null) || (modelVersionToDetach.size() == 0)) {
			ConfigTrace.Trace("ConfigExpressionModeler", "there is no Model Version to detach");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return statusMap;
		}

		Set<String> setOfDetachableModels = new HashSet();
		for (int i = 0; i < detachableModelVersions.size(); ++i) {
			setOfDetachableModels.add(detachableModelVersions.get(i));
		}

		List<String> listOfModelsToDetach = new ArrayList();

		for (String modelVersion : modelVersionToDetach) {
			if (setOfDetachableModels.contains(modelVersion))
				listOfModelsToDetach.add(modelVersion);
			else {
				ConfigTrace.Trace("ConfigExpressionModeler", "the Model Version " + modelVersion + " was not attached");
				statusMap.put(modelVersion, IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString());
			}

		}

		if (listOfModelsToDetach.size() > 0) {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"there are " + listOfModelsToDetach.size() + " Model Versions to detach");

			// Resolves parents for requested and attached versions in one query. It throws if any
			// of them has no parent Model or more than one, before any status is decided.
			HashMap modelsVsVersions = getParentModels(modelVersionToDetach, detachableModelVersions);

			// Parent Model of every requested version, including ALREADY_DETACHED ones.
			// detachPossibleForCfgRev uses it for its ERROR entries, so those statuses are keyed
			// by Model id, not version id.
			List<String> allDetachedModels = new ArrayList();
			for (int i = 0; i < modelVersionToDetach.size(); ++i) {
				allDetachedModels.add((String) modelsVsVersions.get(modelVersionToDetach.get(i)));
			}

			// Distinct parents of the candidate versions; compared below with the distinct parents
			// of all attached versions.
			List<String> modelsToDetach = new ArrayList();
			for (int i = 0; i < listOfModelsToDetach.size(); ++i) {
				String parentModel = (String) modelsVsVersions.get(listOfModelsToDetach.get(i));
				if (!modelsToDetach.contains(parentModel))
					modelsToDetach.add(parentModel);
			}

			// Counts distinct Models, not versions. Example: v1 and v2 both belong to M and both
			// are attached. A request for v1 alone gives {M} against {M}, so the
			// ConfigurationRevision check still runs.
			Set<String> setOfAttachedModels = new HashSet();
			for (String detachableVersion : setOfDetachableModels) {
				setOfAttachedModels.add((String) modelsVsVersions.get(detachableVersion));
			}

			if (detachPossibleForCfgRev(allDetachedModels, modelsToDetach, setOfAttachedModels, refPhysicalId,
					statusMap))
				try {
					HashMap pathsToModels = getPathsToModels(refPhysicalId);

					String strErrorMsgModelUsedInEffectivity = "Model cannot be detached because it is used by an effectivity expression";

					List<String> pathsToRemove = new ArrayList();
					List<String> versionsToRemove = new ArrayList();
					// Versions of the same Model share that Model's single path, so two versions
					// of M both add the same path id.
					for (String version : listOfModelsToDetach) {
						String model = (String) modelsVsVersions.get(version);
						if (checkIfDetachIsPossible(model, refPhysicalId, refBoType)) {
							String path = (String) pathsToModels.get(model);
							pathsToRemove.add(path);
							versionsToRemove.add(version);
						} else {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"the Model Version " + version + " cannot be detached");

							statusMap.put(version, IConfiguredEntity.DetachStatus.ERROR.toString() + ":" + version + " "
									+ strErrorMsgModelUsedInEffectivity);
						}

					}

					if ((pathsToRemove.size() > 0) && (versionsToRemove.size() > 0)) {
						String[] ids = pathsToRemove.toArray(new String[0]);
						Path.remove(this.context, ids);
						for (String version : versionsToRemove) {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"the Model Version " + version + " is detached");
							statusMap.put(version, IConfiguredEntity.DetachStatus.DETACHED.toString());
						}

						// Compares versions removed with attached versions. Example: v1 and v2 of
						// M attached, only v1 removed: 1 != 2, so the interface stays even though
						// M's path was removed.
						if (versionsToRemove.size() == setOfDetachableModels.size()) {
							ConfigTrace.Trace("ConfigExpressionModeler",
									"all Model Versions are now detached, delete the interface");
							deleteInterface(refPhysicalId);
							this.allModelsHaveBeenDetached = true;
						}
					}
				} catch (Exception e) {
					ConfigTrace.Trace("ConfigExpressionModeler", "exception : " + e);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return statusMap;
	}

	/**
	 * Returns version physicalid to parent Model physicalid. The id list is the attached versions
	 * plus any requested ones not already there, so each id is queried once.
	 */
	private HashMap<String, String> getParentModels(List<String> modelVersionToDetach,
			List<String> detachableModelVersions) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getParentModels");
		List<String> listOfVersions = new ArrayList();
		listOfVersions.addAll(detachableModelVersions);
		for (int i = 0; i < modelVersionToDetach.size(); ++i) {
			String version = modelVersionToDetach.get(i);
			if (!listOfVersions.contains(version)) {
				listOfVersions.add(version);
			}
		}

		HashMap data = new HashMap();

		String[] ids = listOfVersions.toArray(new String[0]);
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("to[Main Product].from.physicalid");
		selects.add("to[Products].from.physicalid");
		BusinessObjectWithSelectList bwsl = BusinessObject.getSelectBusinessObjectData(this.context, ids, selects,
				false);
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(bwsl);
		while (itr.next()) {
			BusinessObjectWithSelect bws = itr.obj();
			String objectId = bws.getSelectData("physicalid");
			StringList modelIds1 = bws.getSelectDataList("to[Main Product].from.physicalid");
			StringList modelIds2 = bws.getSelectDataList("to[Products].from.physicalid");
			StringList modelIds = modelIds1;
			// "Main Product" wins over "Products". Example: a version with Main Product from M1
			// and Products from M2 maps to M1; "Products" is only read when "Main Product" gives
			// nothing.
			if ((modelIds1 == null) || (modelIds1.size() == 0))
				modelIds = modelIds2;

			// Exactly one parent is required; zero or several parents abort the whole detach with
			// an exception.
			if ((modelIds == null) || (modelIds.size() != 1)) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Error, the Model Version " + objectId
						+ " is not connected to any Model or to more than one");
				throw new Exception("Error, the Model Version " + objectId
						+ " is not connected to any Model or to more than one");
			}
			String modelId = modelIds.get(0);
			data.put(objectId, modelId);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return data;
	}

	/**
	 * Removes every Configuration Context path of the reference without any effectivity,
	 * change-action, ConfigurationRevision or immutability check. It writes no statuses and
	 * neither removes the interface nor sets the flag.
	 */
	public void removeModels(String refPhysicalId) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "removeModels");
		HashMap pathsToModels = getPathsToModels(refPhysicalId);

		List pathsToRemove = new ArrayList();

		for (Object model : pathsToModels.keySet()) {
			String path = (String) pathsToModels.get(model);
			pathsToRemove.add(path);
		}

		String[] ids = (String[]) pathsToRemove.toArray(new String[0]);
		Path.remove(this.context, ids);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/* If not possible, the statuses of the Models is changed */
	private boolean detachPossibleForCfgRev(List<String> models, List<String> modelsToDetach,
			Set<String> detachableModel, String refPhysicalId, Map<String, String> statusMap) throws Exception {
		// The veto only applies when the request would leave nothing attached (non-empty and equal
		// in size to the attached set). Otherwise it returns true without querying
		// ConfigurationRevisions.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "detachPossibleForCfgRev");
		boolean possible = true;
		// Example: attached {A,B}. A request for {A} gives 1 != 2, so the check is skipped and
		// true is returned. A request for {A,B} gives 2 == 2, so the ConfigurationRevisions of the
		// reference are fetched.
		if ((modelsToDetach.size() > 0) && (modelsToDetach.size() == detachableModel.size())) {
			String strErrorMsg = ConfigErrorMessageService.getNLSErrorMessage(this.context, "ExpressionStringResource",
					"Expression.Error.DetachNotPossible.ConfigurationRevision",
					"Model cannot be detached because the reference has ConfigurationRevisions");

			ConfigTrace.Trace("ConfigExpressionModeler",
					"Before removing all Models, check if the reference has any ConfigurationRevision");

			List cfgRevs = ConfigurationRevisionFactory.getConfigurationRevisionFactory(this.context)
					.getConfigurationRevisionServices(this.context).getCfgRevsForReference(this.context, refPhysicalId);
			if ((cfgRevs != null) && (cfgRevs.size() > 0)) {
				ConfigTrace.Trace("ConfigExpressionModeler", "This reference has " + cfgRevs.size()
						+ " ConfigurationRevision, Models cannot be detached");
				possible = false;
				for (int i = 0; i < models.size(); ++i) {
					String model = models.get(i);
					// Only ids without a status are stamped, so earlier ALREADY_DETACHED or ERROR
					// entries survive the veto.
					if (statusMap.get(model) == null) {
						statusMap.put(model, IConfiguredEntity.DetachStatus.ERROR.toString() + " : " + strErrorMsg);
					}

				}

			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "This reference does not have any ConfigurationRevision");
			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return possible;
	}

	/**
	 * Reads all Configuration Context paths of the reference. Two select lists are paired by
	 * index: element[0] text and path id. The element text is split on commas and its third field
	 * (index 2) is taken as the Model id. Elements with fewer than three fields are skipped. A
	 * Model seen twice keeps the last path id.
	 */
	private HashMap<String, String> getPathsToModels(String refPhysicalId) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getPathsToModels");
		HashMap pathsToModels = new HashMap();

		String[] ids = new String[] { refPhysicalId };
		StringList selects = new StringList();
		selects.add("paths[Configuration Context].path.element[0]");
		selects.add("paths[Configuration Context].path.id");

		BusinessObjectWithSelectList bwsl = BusinessObject.getSelectBusinessObjectData(this.context, ids, selects,
				false);
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(bwsl);
		while (itr.next()) {
			BusinessObjectWithSelect bws = itr.obj();
			StringList pathids = bws.getSelectDataList("paths[Configuration Context].path.id");

			StringList paths = bws.getSelectDataList("paths[Configuration Context].path.element[0]");
			if (null != paths) {
				for (int i = 0; i < paths.size(); ++i) {
					String pathId = pathids.get(i);
					String path = paths.get(i);

					String[] fields = path.split(",");
					if ((fields != null) && (fields.length >= 3)) {
						String model = fields[2];
						pathsToModels.put(model, pathId);
					}
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return pathsToModels;
	}

	/**
	 * Runs a parameterised MQL command that binds the object id and interface name to $1 and $2.
	 * The command output is only traced.
	 */
	private void deleteInterface(String boId) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteInterface");

		String mqlResult = MqlUtil.mqlCommand(this.context, "modify bus $1 remove interface $2",
				new String[] { boId, "ConfiguredReference" });

		ConfigTrace.Trace("ConfigExpressionModeler", "commandResult : " + mqlResult);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Dispatches on the modeler type. Only "ER" runs real checks, so for any other type this
	 * returns false and no Model can be detached.
	 */
	private boolean checkIfDetachIsPossible(String modelToDetach, String refPhysicalId, String referenceBoType)
			throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkIfDetachIsPossible");
		ConfigTrace.Trace("ConfigExpressionModeler", "modelToDetach       : " + modelToDetach);
		ConfigTrace.Trace("ConfigExpressionModeler", "ReferencePhysicalID : " + refPhysicalId);
		ConfigTrace.Trace("ConfigExpressionModeler", "ReferenceType       : " + referenceBoType);

		boolean result = false;

		if (this.ModelerType.equals("ER")) {
			result = checkIfDetachIsERPossible(modelToDetach, refPhysicalId, referenceBoType);
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "result : " + result);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * The change-action check, which may load many change actions, runs only if no effectivity
	 * ties the Model to the reference.
	 */
	private boolean checkIfDetachIsERPossible(String modelToDetach, String refPhysicalId, String referenceBoType)
			throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkIfDetachIsERPossible");
		boolean result = checkModelForEREffectivities(modelToDetach, refPhysicalId);
		if (result) {
			result = checkModelForERChangeActions(modelToDetach, refPhysicalId, referenceBoType);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Returns false if any Effectivity Usage link of the Model comes from a relationship whose
	 * from-object is this reference. The loop stops at the first such match; no links means true.
	 */
	private boolean checkModelForEREffectivities(String modelToDetach, String refPhysicalId) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkModelForEREffectivities");
		boolean result = true;

		String[] ids = new String[] { modelToDetach };

		StringList selects = new StringList();
		selects.add("to[Effectivity Usage].fromrel.from.physicalid");

		BusinessObjectWithSelectList bwsl = BusinessObject.getSelectBusinessObjectData(this.context, ids, selects,
				false);

		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(bwsl);
		while (itr.next()) {
			BusinessObjectWithSelect bws = itr.obj();
			StringList nsl = bws.getSelectDataList("to[Effectivity Usage].fromrel.from.physicalid");
			if ((nsl != null) && (nsl.size() > 0)) {
				for (int i = 0; (i < nsl.size()) && (result); ++i) {
					if (refPhysicalId.equals(nsl.get(i))) {
						result = false;
						ConfigTrace.Trace("ConfigExpressionModeler",
								"There is an effectivity between the Model " + modelToDetach
										+ " and the reference " + refPhysicalId);
					}
				}

			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Gathers change-action ids from the "Effectivity Ordered Impacting Criteria" attribute on the
	 * reference's instance relationships of ER-filterable types. It loads each change action and
	 * collects the Models attached to its expression. Returns false when the Model to detach is
	 * among them.
	 */
	private boolean checkModelForERChangeActions(String modelToDetach, String refPhysicalId, String referenceBoType)
			throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkModelForERChangeActions");

		boolean result = true;

		ConfigTrace.Trace("ConfigExpressionModeler",
				"checking for the Change Actions impacting the instances of that reference");

		HashSet<String> changeActionIds = new HashSet<>();

		List<String> listOfFilterableInstanceTypes = TypeServices
				.getListOfERFilterableInstanceTypesFromConfigurableReference(this.context, referenceBoType);

		ConfigTrace.Trace("ConfigExpressionModeler",
				"listOfFilterableInstanceTypes : " + listOfFilterableInstanceTypes);

		// With no filterable instance types there are no criteria to read, so the change-action
		// set stays empty and the result stays true.
		if (listOfFilterableInstanceTypes.size() > 0) {
			StringList selects = new StringList();
			for (String childType : listOfFilterableInstanceTypes) {
				// Three selects per relationship type. They are read back per type and paired by
				// position, so their lists must have equal lengths.
				selects.add("from[" + childType + "].physicalid");
				selects.add("from[" + childType + "].type");
				selects.add("from[" + childType + "].attribute[Effectivity Ordered Impacting Criteria]");
			}

			BusinessObjectWithSelectList bwsl = BusinessObject.getSelectBusinessObjectData(
					this.context, new String[] { refPhysicalId }, selects);
			int size = bwsl.size();
			for (int i = 0; i < size; ++i) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsl.getElement(i);

				for (String childType : listOfFilterableInstanceTypes) {
					StringList childIds = bws.getSelectDataList("from[" + childType + "].physicalid");
					StringList childTypes = bws.getSelectDataList("from[" + childType + "].type");
					StringList impactingCriterias = bws
							.getSelectDataList("from[" + childType + "].attribute[Effectivity Ordered Impacting Criteria]");

					// A type whose id and type lists are missing or of unequal length is skipped
					// entirely.
					if ((childIds == null) || (childIds.isEmpty()) || (childTypes == null) || (childTypes.isEmpty())
							|| (childIds.size() != childTypes.size())) {
						continue;
					}

					ConfigTrace.Trace("ConfigExpressionModeler", "Reference (" + (i + 1) + ") : " + refPhysicalId
							+ ", filterable instance type : " + childType);
					ConfigTrace.Trace("ConfigExpressionModeler", "   children : " + childIds);

					// Criteria must line up one-to-one with the child ids, or the index pairing
					// below would mix up instances; otherwise the type is skipped.
					if ((impactingCriterias == null) || (impactingCriterias.isEmpty())
							|| (impactingCriterias.size() != childIds.size())) {
						continue;
					}

					for (int instanceNum = 0; instanceNum < impactingCriterias.size(); ++instanceNum) {
						String childId = childIds.get(instanceNum);
						String impactingCriteria = impactingCriterias.get(instanceNum);

						if ((impactingCriteria == null) || (impactingCriteria.isEmpty())) {
							continue;
						}

						ConfigTrace.Trace("ConfigExpressionModeler",
								"   instance : " + childId + "  impacting criteria : " + impactingCriteria);

						// Splits the attribute value into change-action ids. The HashSet makes an
						// id shared by several instances load only once.
						List changeActionsForInstance = com.calnera.apps.effectivity.ConfiguredEntity
								.getListFromDelimitedString(this.context, impactingCriteria);

						for (int indexCA = 0; indexCA < changeActionsForInstance.size(); ++indexCA) {
							changeActionIds.add((String) changeActionsForInstance.get(indexCA));
						}
					}
				}

			}

		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "no type to look for, no children instances");
		}

		HashSet setOfModels = new HashSet();

		if (changeActionIds.size() > 0) {
			// The change-action classes are looked up by name at run time, only when at least one
			// id was found. A lookup failure propagates as an exception.
			Class ichangeActionClass = Class
					.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
			Class changeActionFactoryClass = Class
					.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");

			Method createChangeActionMethod = changeActionFactoryClass.getDeclaredMethod("CreateChangeActionFactory",
					new Class[0]);

			// The factory comes from a static no-argument method, hence the null target in invoke.
			Object changeActionFactory = createChangeActionMethod.invoke(null, new Object[0]);

			for (String changeActionId : changeActionIds) {
				Method retrieveChangeActionFromDatabaseMethod = ichangeActionClass
						.getDeclaredMethod("retrieveChangeActionFromDatabase", new Class[] { Context.class,
								String.class });
				Object changeActionServices = retrieveChangeActionFromDatabaseMethod
						.invoke(changeActionFactory, new Object[] { this.context, changeActionId });

				// An id that yields no change action is ignored and adds no Models.
				if (changeActionServices == null)
					continue;
				ConfigTrace.Trace("ConfigExpressionModeler", "Retrieved a Change Action for " + changeActionId);

				// The loaded change action is cast to IConfigOperand. An object of another type
				// throws ClassCastException.
				IConfigOperand operand = (IConfigOperand) changeActionServices;
				if (operand != null) {
					IMasterExpression expression = operand.getExpression(this.context);
					if (expression != null) {
						List attachedModels = expression.getAttachedModels(this.context);
						for (int i = 0; i < attachedModels.size(); ++i) {
							setOfModels.add((String) attachedModels.get(i));
						}
					}
				}

			}

		}

		// Only Models named by a change action's expression block the detach; an empty set leaves
		// the result true.
		if (setOfModels.contains(modelToDetach)) {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"The input Model is used in one Change Action, cannot detach");
			result = false;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}
}
