/*
 * Exposes configuration operations on a configurable reference: attaching and detaching models,
 * enabling criteria, and reporting configuration details for a list of objects. Each public method
 * validates its inputs and builds an IConfiguredEntity through ConfiguredEntitiesFactory. It then
 * delegates to that entity and translates the entity's status strings or Criteria values into the
 * exposed text and the Criterias enum. Every public method opens with ConfigTrace.TraceIn and
 * closes with TraceOut in a finally block under the same key, so the pair balances on both return
 * and throw. Unexpected exceptions surface as CfgExposedException with ERR_CFG_0000.
 */
package com.lanvebex.plm.config.exposed.implementation;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.AttachStatus;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.CriteriaStatus;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.DetachStatus;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.StructureType;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.exposed.constants.Criterias;
import com.lanvebex.plm.config.exposed.exception.CfgExposedException;
import com.lanvebex.plm.config.exposed.exception.EnumCfgExposedException;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedConfigurables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Contains the implementation of Exposed Java APIs related to Configuration.
 */
public class ConfigurationExposedConfigurablesImpl implements IConfigurationExposedConfigurables {

	/*
	 * API to be used for attach models to input reference
	 */
	public Map<String, String> attachModels(Context context, String refPid, List<String> modelPids)
			throws CfgExposedException {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "attachModels");
		ConfigTrace.TraceUserDetails("ConfigModelerExposedAPI", context);

		Map<String, String> outputMap = new HashMap<String, String>();

		try {

			// Validation order decides which error code the caller sees: here the model list is
			// checked before the reference, so a call with both null reports ERR_CFG_0004.
			if (modelPids == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004, "ERROR : Input list is null.");
			}

			if (modelPids.isEmpty()) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005, "ERROR : Input list is empty.");
			}

			if (refPid == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0008,
						"ERROR : Input reference is null.");
			}

			if (refPid.isEmpty()) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0009,
						"ERROR : Input reference is empty.");
			}

			// A null entity from the factory is treated as a non-configurable reference and
			// reported as ERR_CFG_0010.
			IConfiguredEntity cEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context)
					.CreateConfiguredEntity(context, refPid);

			if (cEntity == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0010,
						"ERROR : Input reference is non configurable.");
			}

			// The returned map is keyed by model physical id and holds a status string per model.
			HashMap<String, String> modelMap = cEntity.attachModels(context, modelPids);

			ConfigTrace.Trace("ConfigModelerExposedAPI",
					"Attach models operation details - " + modelMap.toString());

			// The loop walks the caller's list rather than the returned map. Each requested id
			// gets an output entry unless its status is unrecognised, in which case it is only
			// traced and left out. Duplicate ids collapse into one key.
			for (String strPhysId : modelPids) {

				// An id that the entity did not report on is marked invalid instead of failing the
				// whole call.
				if (modelMap.get(strPhysId) == null) {

					ConfigTrace.Trace("ConfigModelerExposedAPI", "The input physical id - " + strPhysId + " is not valid");
					
					outputMap.put(strPhysId, "Error : The input physical id is not valid");
					
					continue;
				}

				String strStatus = modelMap.get(strPhysId);

				// Success statuses are matched exactly, but the error status is matched with
				// contains because it carries detail text. For example, a status containing both
				// ERROR and "is not a type of Model" becomes "Error : This physical id is not a
				// type of Model.".
				if (strStatus.equals(AttachStatus.ATTACHED.toString())) {

					outputMap.put(strPhysId, "Attached");

				} else if (strStatus.equals(AttachStatus.ALREADY_ATTACHED.toString())) {

					outputMap.put(strPhysId, "AlreadyAttached");

				} else if (strStatus.contains(AttachStatus.ERROR.toString())) {

					outputMap.put(strPhysId, getExposedErrorMessage("Attach", strStatus));

				} else {

					ConfigTrace.Trace("ConfigModelerExposedAPI",
							"WARNING : Unexpected status found - " + strStatus + " in the output map, for model - " + strPhysId);
				}
			}

		} catch (CfgExposedException e) {

			// This also catches the validation exceptions thrown above and rethrows them as a new
			// exception with the same type and message.
			ConfigTrace.Trace("ConfigModelerExposedAPI", "Type - CfgExposedException, ERROR - " + e.getMessage());

			throw new CfgExposedException(e.getExceptionType(), e.getMessage());
		} catch (Exception e) {

			ConfigTrace.Trace("ConfigModelerExposedAPI", "Type - Exception, ERROR - " + e.getMessage());

			// Any other exception whose message mentions "Business Object Does Not Exist" is
			// reported as a missing reference (ERR_CFG_0011). All others become ERR_CFG_0000, and
			// their original message reaches only the trace.
			if (e.getMessage() != null && e.getMessage().contains("Business Object Does Not Exist")) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0011,
						"ERROR: Input reference physical id does not exist.");
			}

			throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
					"ERROR: Failure detected during exposed API usage.");
		} finally {

			ConfigTrace.TraceOut("ConfigModelerExposedAPI");
		}

		return outputMap;

	}

	/*
	 * API to be used for detach models from input reference
	 */
	public Map<String, String> detachModels(Context context, String refPid, List<String> modelPids)
			throws CfgExposedException {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "detachModels");
		ConfigTrace.TraceUserDetails("ConfigModelerExposedAPI", context);

		Map<String, String> outputMap = new HashMap<String, String>();

		try {

			// Unlike attachModels, the reference is validated before the model list, so a call
			// with both null reports ERR_CFG_0008 here.
			if (refPid == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0008,
						"ERROR : Input reference physical id is null.");
			}

			if (refPid.isEmpty()) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0009,
						"ERROR : Input reference physical id is empty.");
			}

			if (modelPids == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004,
						"ERROR : Input models list is null.");
			}

			if (modelPids.isEmpty()) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005,
						"ERROR : Input models list is empty.");
			}

			ConfigTrace.Trace("ConfigModelerExposedAPI", "Input Reference Pid :" + refPid);
			ConfigTrace.Trace("ConfigModelerExposedAPI", "Input List of Models Pid :" + modelPids.toString());

			IConfiguredEntity cEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context)
					.CreateConfiguredEntity(context, refPid);

			if (cEntity == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0010,
						"ERROR : Input reference is non configurable.");
			}

			HashMap<String, String> modelMap = cEntity.detachModels(context, modelPids);

			ConfigTrace.Trace("ConfigModelerExposedAPI",
					"Detached model status details map :" + modelMap.toString());

			for (String strPhysId : modelPids) {

				if (modelMap.get(strPhysId) == null) {

					ConfigTrace.Trace("ConfigModelerExposedAPI", "The input physical id - " + strPhysId + " is not valid");
					
					outputMap.put(strPhysId, "Error : The input physical id is not valid");
					
					continue;
					
				}

				String strStatus = modelMap.get(strPhysId);
				

				// The constant is placed on the left of equals; the null case has already been
				// handled just above.
				if (DetachStatus.DETACHED.toString().equals(strStatus))
					outputMap.put(strPhysId, "Detached");

				else if (DetachStatus.ALREADY_DETACHED.toString().equals(strStatus))
					outputMap.put(strPhysId, "AlreadyDetached");

				else if (strStatus.contains(AttachStatus.ERROR.toString()))
					outputMap.put(strPhysId, getExposedErrorMessage("Detach", strStatus));

				else
					ConfigTrace.Trace("ConfigModelerExposedAPI",
							"ERROR : Unexpected detach status \"" + strStatus + "\" found for Model" + strPhysId);

			}

			// Traces the entity's raw status map, not the translated outputMap.
			ConfigTrace.Trace("ConfigModelerExposedAPI", "Output of detachModels API :" + modelMap.toString());

		} catch (CfgExposedException e) {

			ConfigTrace.Trace("ConfigModelerExposedAPI", "ERROR :" + e.getMessage());
			// Besides the message, the full exception is passed to the trace.
			ConfigTrace.Trace("ConfigModelerExposedAPI", e);

			throw new CfgExposedException(e.getExceptionType(), e.getMessage());

		} catch (Exception e) {
			
			String strMessage = e.getMessage();

			ConfigTrace.Trace("ConfigModelerExposedAPI", "ERROR :" + strMessage);
			
			ConfigTrace.Trace("ConfigModelerExposedAPI", e);

			if (strMessage != null && strMessage.contains("Business Object Does Not Exist")) {
				
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0011,
						"ERROR: Input reference physical id does not exist.");
				
			}

			throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
					"ERROR: Failure detected during exposed API usage.");
			
		} finally {
			ConfigTrace.TraceOut("ConfigModelerExposedAPI");
		}

		return outputMap;
	}

	/*
	 * API to enable configuration criterias to any configurable
	 */
	public Map<Criterias, String> enableCriterias(Context context, String inputPhysicalId,
			Set<Criterias> criteriaSet) throws CfgExposedException {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "enableCriterias");
		ConfigTrace.TraceUserDetails("ConfigModelerExposedAPI", context);

		Map<Criterias, String> outputMap = new HashMap<Criterias, String>();

		try {

			if (inputPhysicalId == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0008,
						"ERROR : Input reference physical id is null.");
			}

			if (inputPhysicalId.isEmpty()) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0009,
						"ERROR : Input reference physical id is empty.");
			}

			// The set type means each criterion appears at most once in the request.
			if (criteriaSet == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004,
						"ERROR : Input criteria list is null.");
			}

			if (criteriaSet.isEmpty()) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005,
						"ERROR : Input criteria list is empty.");
			}

			ConfigTrace.Trace("ConfigModelerExposedAPI", "Inputs : Reference Pid - " + inputPhysicalId
					+ " , Criteria list - " + criteriaSet.toString());

			IConfiguredEntity cEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context)
					.CreateConfiguredEntity(context, inputPhysicalId);

			if (cEntity == null) {
				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0010,
						"ERROR : Input reference is non configurable.");
			}

			List<ConfigurationConstants.Criteria> cfgCriteriaList = new ArrayList<ConfigurationConstants.Criteria>();

			// Each exposed criterion is converted before any entity call. An unmapped value throws
			// ERR_CFG_0012 from getCFGCriteria, and that exception propagates unchanged through
			// the catch below.
			for (Criterias criteria : criteriaSet) {

				cfgCriteriaList.add(getCFGCriteria(criteria));

			}

			// The structure type selects the branch: IRPC, or a type with configured reference
			// activated, actually enables criteria; ER only reports the current state; any other
			// type traces a warning and returns an empty map.
			StructureType modelerType = cEntity.getStructureType();

			ConfigTrace.Trace("ConfigModelerExposedAPI", "Structure Type - " + modelerType.toString());

			if (modelerType == StructureType.IRPC
					|| ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, cEntity.getType())) {

				HashMap<Criteria, String> outputMapForErrorHandling = cEntity.enableCriterias(context,
						cfgCriteriaList);

				// If the entity returns null, nothing is added and the caller receives an empty
				// map.
				if (outputMapForErrorHandling != null) {

					ConfigTrace.Trace("ConfigModelerExposedAPI",
							"Enable criteria operation details - " + outputMapForErrorHandling.toString());

					// Results are read per requested criterion: a missing entry is reported as
					// invalid, TRUE as Success, and any other value as a failed enable.
					for (Criteria criteria : cfgCriteriaList) {

						String strValue = outputMapForErrorHandling.get(criteria);

						if (strValue == null) {

							ConfigTrace.Trace("ConfigModelerExposedAPI",
									"The criteria - " + criteria.toString() + " is not valid.");
							outputMap.put(getExposedCriteria(criteria), "Error : The input criteria is not valid");
							
						} else if (strValue.equals(CriteriaStatus.TRUE.toString())) {

							outputMap.put(getExposedCriteria(criteria), "Success");
							
						} else {

							outputMap.put(getExposedCriteria(criteria), "Error : Enable criteria operation failed");
							
						}
					}
				}

			} else if (modelerType == StructureType.ER) {
				// ER structures only report the current criteria state
				for (Criteria criteria : cfgCriteriaList) {

					// On ER structures nothing is changed; "Success" only means the criterion is
					// already enabled.
					if (cEntity.isCriteriaEnabled(context, criteria)) {

						outputMap.put(getExposedCriteria(criteria), "Success");
						
					} else {

						outputMap.put(getExposedCriteria(criteria), "Error : Enable criteria operation failed");
						
					}
				}

			} else {
				ConfigTrace.Trace("ConfigModelerExposedAPI", "WARNING : Unsupported modeler - " + modelerType.toString());
			}

		} catch (CfgExposedException e) {
			
			ConfigTrace.Trace("ConfigModelerExposedAPI", "Type - CfgExposedException , Error : " + e.getMessage());
			
			// The same exception object is rethrown here, whereas attachModels and detachModels
			// wrap it in a new one.
			throw e;
			
		} catch (Exception e) {
			
			ConfigTrace.Trace("ConfigModelerExposedAPI", "Type - Exception , Error : " + e.getMessage());
			
			// This method has no "Business Object Does Not Exist" mapping, so a missing reference
			// ends as ERR_CFG_0000.
			throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
					"ERROR: Failure detected during exposed API usage.");
			
		} finally {
			
			ConfigTrace.TraceOut("ConfigModelerExposedAPI");
			
		}

		return outputMap;
	}

	/**
	 * Returns, for each input PID, a map that always holds isConfigurable, isCriteriaEnabled and
	 * hasConfigContext. It adds enabledCriterias, configContexts or configurations only when the
	 * matching flag is true.
	 */
	public Map<String, Map<String, Object>> getConfigurableInformation(Context context,
			List<String> configurableObjectPIDs, boolean isCriteriasRequired, boolean isContextsRequired,
			boolean isConfigurationsRequired) throws CfgExposedException {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "getConfigurableInformation");
		ConfigTrace.TraceUserDetails("ConfigModelerExposedAPI", context);

		Map<String, Map<String, Object>> outputMap = new HashMap<String, Map<String, Object>>();

		try {

			// Only the list itself is checked; individual PIDs go straight to the factory.
			if (configurableObjectPIDs == null) {

				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004, "ERROR: Input list is null.");
			}

			if (configurableObjectPIDs.isEmpty()) {

				throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005, "ERROR: Input list is empty.");
			}

			ConfigTrace.Trace("ConfigModelerExposedAPI",
					"Input arguments configurableObjectPIDs - " + configurableObjectPIDs + ", isCriteriasRequired - "
							+ isCriteriasRequired + ", isContextsRequired - " + isContextsRequired
							+ ", isConfigurationsRequired - " + isConfigurationsRequired);

			for (String configObjectPID : configurableObjectPIDs) {

				// A single non-configurable id aborts the whole call with ERR_CFG_0010, discarding
				// the results already gathered for earlier ids.
				IConfiguredEntity cEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context)
						.CreateConfiguredEntity(context, configObjectPID);

				if (cEntity == null) {
					throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0010,
							"ERROR: Input reference is non configurable.");
				}

				HashMap<String, Object> cfgInfoMap = new HashMap<String, Object>();

				// Add isConfigurable key in the Map
				cfgInfoMap.put("isConfigurable", cEntity.isConfigurable());

				// Add Criterias and isCriteriaEnabled information
				boolean isCriteriaEnabled = false;

				// With criteria requested, isCriteriaEnabled is derived from five individual
				// checks. For example, FEATURES and UNITS enabled give ["Variant", "Unit"] and
				// true. Otherwise the single isAnyCriteriaEnabled call supplies it.
				if (isCriteriasRequired) {

					List<String> enabledCriterias = new ArrayList<String>();

					if (cEntity.isCriteriaEnabled(context, ConfigurationConstants.Criteria.FEATURES)) {
						enabledCriterias.add(Criterias.Variant.toString());
					}

					if (cEntity.isCriteriaEnabled(context, ConfigurationConstants.Criteria.STATES)) {
						enabledCriterias.add(Criterias.ModelVersion.toString());
					}

					if (cEntity.isCriteriaEnabled(context, ConfigurationConstants.Criteria.UNITS)) {
						enabledCriterias.add(Criterias.Unit.toString());
					}
					if (cEntity.isCriteriaEnabled(context, ConfigurationConstants.Criteria.CONTEXTUAL_DATE)) {
						enabledCriterias.add(Criterias.ContextualDate.toString());
					}
					if (cEntity.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MANUFACTURING_PLANS)) {
						enabledCriterias.add(Criterias.ManufacturingPlan.toString());
					}

					cfgInfoMap.put("enabledCriterias", enabledCriterias);

					if (enabledCriterias.size() > 0)
						isCriteriaEnabled = true;

				} else {

					isCriteriaEnabled = cEntity.isAnyCriteriaEnabled(context);
				}

				cfgInfoMap.put("isCriteriaEnabled", isCriteriaEnabled);

				boolean hasConfigContext = false;

				// Mirrors the criteria logic: listing attached models also decides
				// hasConfigContext, and otherwise the entity's own flag is used.
				if (isContextsRequired) {
					// Collect PID of the Model object(s) in configContexts
					List<String> listOfAttachedModels = cEntity.getAttachedModels(context);

					cfgInfoMap.put("configContexts", listOfAttachedModels);

					if (listOfAttachedModels.size() > 0)
						hasConfigContext = true;

				} else {
					hasConfigContext = cEntity.hasConfigurationContext();
				}

				cfgInfoMap.put("hasConfigContext", hasConfigContext);

				if (isConfigurationsRequired) {
					// Collect PID of the Configuration object(s)

					List<String> listOfConfigurationContexts = new ArrayList<String>();

					// Each configuration is reduced to its physical id, in the order the entity
					// returns them.
					List<IProductConfiguration> listOfAllConfigurations = cEntity.getListOfAllConfigurations(context);

					for (int i = 0; i < listOfAllConfigurations.size(); i++) {

						listOfConfigurationContexts
								.add(listOfAllConfigurations.get(i).getPhysicalId(context));

					}

					cfgInfoMap.put("configurations", listOfConfigurationContexts);
				}

				// A PID repeated in the input overwrites its earlier entry with an equal result.
				outputMap.put(configObjectPID, cfgInfoMap);
			}

		} catch (CfgExposedException e) {

			ConfigTrace.Trace("ConfigModelerExposedAPI", "Type - CfgExposedException , Error : " + e.getMessage());

			throw e;

		} catch (Exception e) {

			ConfigTrace.Trace("ConfigModelerExposedAPI", "Type - Exception , Error : " + e.getMessage());

			throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
					"ERROR: Failure detected during exposed API usage.");

		} finally {

			ConfigTrace.TraceOut("ConfigModelerExposedAPI");
		}

		return outputMap;
	}

	/**
	 * Maps internal criteria back to the exposed enum, the inverse of getCFGCriteria. An
	 * unrecognised value is only traced and yields null, which enableCriterias then uses as the
	 * output key.
	 */
	private Criterias getExposedCriteria(Criteria criteria) throws Exception {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "getExposedCriteria");

		Criterias outputCriteria = null;

		switch (criteria) {

		case UNITS:
			outputCriteria = Criterias.Unit;
			break;

		case STATES:
			outputCriteria = Criterias.ModelVersion;
			break;

		case FEATURES:
			outputCriteria = Criterias.Variant;
			break;

		case CONTEXTUAL_DATE:
			outputCriteria = Criterias.ContextualDate;
			break;

		case MANUFACTURING_PLANS:
			outputCriteria = Criterias.ManufacturingPlan;
			break;

		default:
			ConfigTrace.Trace("ConfigModelerExposedAPI", "WARNING : Unexpected criteria - " + criteria.toString() + " found.");
			break;
		}

		ConfigTrace.TraceOut("ConfigModelerExposedAPI");

		return outputCriteria;
	}

	/**
	 * Maps exposed criteria to internal ones. Unlike getExposedCriteria, an unrecognised value
	 * fails with ERR_CFG_0012 instead of returning null.
	 */
	private Criteria getCFGCriteria(Criterias criteria) throws Exception {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "getCFGCriteria");

		Criteria outputCriteria = null;

		switch (criteria) {

		case Unit:
			outputCriteria = Criteria.UNITS;
			break;

		case Variant:
			outputCriteria = Criteria.FEATURES;
			break;

		case ModelVersion:
			outputCriteria = Criteria.STATES;
			break;

		case ContextualDate:
			outputCriteria = Criteria.CONTEXTUAL_DATE;
			break;

		case ManufacturingPlan:
			outputCriteria = Criteria.MANUFACTURING_PLANS;
			break;

		default:
			// There is no finally block here, so TraceOut is called before the throw to keep it
			// balanced with TraceIn.
			ConfigTrace.TraceOut("ConfigModelerExposedAPI");
			throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0012,
					"ERROR : Unexpected criteria found in the input.");
		}

		ConfigTrace.TraceOut("ConfigModelerExposedAPI");

		return outputCriteria;
	}

	/**
	 * Turns a raw error status into caller-facing text by substring matching, shared by attach and
	 * detach.
	 */
	private String getExposedErrorMessage(String strOperation, String strStatus) {

		ConfigTrace.TraceIn("ConfigModelerExposedAPI", "getExposedErrorMessage");

		String strError = "";

		try {
			// Checks run in order and the first match wins. The fallback names the operation, so
			// ("Detach", "ERROR: x") gives "Error : Detach operation failed.".
			if (strStatus.contains("is not a type of Model")) {
				strError = "Error : This physical id is not a type of Model.";
			} else if (strStatus.contains("is used by an effectivity")) {
				strError = "Error : Model cannot be detached because it is used by an effectivity expression.";
			} else if (strStatus.contains("is used by a configuration")) {
				strError = "Error : Model cannot be detached because it is used by a configuration.";
			} else {
				strError = "Error : " + strOperation + " operation failed.";
			}

		} catch (Exception e) {

			ConfigTrace.Trace("ConfigModelerExposedAPI", "ERROR : Execution Failed.");
			ConfigTrace.Trace("ConfigModelerExposedAPI", e);

			throw e;

		} finally {
			ConfigTrace.TraceOut("ConfigModelerExposedAPI");
		}

		return strError;
	}
}
