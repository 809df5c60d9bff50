package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.impl.static_mapping.VPMCfgConfigurationFilterCfgFilter;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilterServices;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.entity.services.immutability.ConfiguredEntityImmutabilityServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigurationVPMProductStructureServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.modeler_services.TypeServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfiguredEntityVPLM extends ConfiguredEntity {

	/**
	 * Bitmask of enabled criteria, parsed from effectivityKind in both constructors and changed by
	 * enableCriterias and disableCriteria. Bit 0 is features and bit 1 is states; bits 4 to 8 are
	 * manufacturing plans, units, global date, contextual date and milestone. isCriteriaEnabled
	 * tests masks against it, so it must hold the same number as the effectivityKind string, which
	 * setEffectivityKind rewrites from it.
	 */
	private int effKind = 0;
	/**
	 * When true, isCriteriaEnabled runs the license and operation-access checks before answering.
	 * disablePOChecks clears it, and nothing in this class sets it back to true.
	 */
	private boolean executePOChecks = true;

	/**
	 * The base constructor must have filled effectivityKind and unifiedCfgRefItf from the business
	 * object. effectivityKind has to be decimal text here, because Integer.parseInt throws on
	 * null, empty or non-numeric input and the object is then never built.
	 */
	public ConfiguredEntityVPLM(final Context iContext, final BusinessObject iBusinessObject) throws Exception {

		super(iContext, iBusinessObject);

		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfiguredEntityVPLM");

		effKind = Integer.parseInt(effectivityKind);
		StructType = IConfiguredEntity.StructureType.IRPC;
		// A reference with the ConfiguredReference interface value "TRUE" is treated as having a
		// context, so the hasConfigContext "FALSE" tests in the criteria and model methods do not
		// stop early for it.
		if (unifiedCfgRefItf != null && unifiedCfgRefItf.equals("TRUE")) {
			hasConfigContext = unifiedCfgRefItf;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Builds the entity from values the caller has already read, without querying the database.
	 * The BusinessObject is only constructed from the id. iEffectivityKind is parsed into effKind
	 * unconditionally, so it must be decimal text even though the unifiedEffKind parse below is
	 * guarded against null and empty.
	 */
	public ConfiguredEntityVPLM(Context iContext, String iReferencePID, String iReferenceID, String iReferenceType,
			String iReferenceRevision, String iReferenceName, String iExternalID, String iEffectivityKind,
			String iHasConfigContext, String iReferenceV_Usage, String iReferenceXCAD,
			String iReferenceChangeHistory, String iReferenceAuthControl, String iUnifiedCfgRefItf,
			String iPathHasConfigContext) throws Exception {
		super(iContext);

		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfiguredEntityVPLM");

		ConfigTrace.Trace("ConfigExpressionModeler", "iReferencePID  : " + iReferencePID);
		ConfigTrace.Trace("ConfigExpressionModeler", "iReferenceID   : " + iReferenceID);
		ConfigTrace.Trace("ConfigExpressionModeler", "iReferenceType : " + iReferenceType);
		mBusinessObject = new BusinessObject(iReferenceID);
		ReferencePhysicalID = iReferencePID;
		referenceID = iReferenceID;
		effectivityKind = iEffectivityKind;
		hasConfigContext = iHasConfigContext;
		externalID = iExternalID;
		referenceName = iReferenceName;
		referenceRevision = iReferenceRevision;
		referenceType = iReferenceType;
		effKind = Integer.parseInt(effectivityKind);
		referenceV_Usage = iReferenceV_Usage;
		referenceXCAD = iReferenceXCAD;
		referenceChangeHistory = iReferenceChangeHistory;
		referenceAuthControl = iReferenceAuthControl;
		unifiedEffKindString = iEffectivityKind;
		// unifiedEffKind is parsed only from non-empty text; otherwise it keeps its inherited
		// value.
		if ((unifiedEffKindString != null) && !unifiedEffKindString.isEmpty()) {
			unifiedEffKind = Integer.parseInt(unifiedEffKindString);
		}
		unifiedCfgRefItf = iUnifiedCfgRefItf;
		if ((unifiedCfgRefItf != null) && unifiedCfgRefItf.equals("TRUE")) {
			hasConfigContext = unifiedCfgRefItf;
		}
		StructType = IConfiguredEntity.StructureType.IRPC;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * After this call, isCriteriaEnabled skips both checks for the rest of this object's life.
	 * isAnyCriteriaEnabled and the other operations still run their own checks.
	 */
	public void disablePOChecks() {
		executePOChecks = false;
	}

	@Override
	public void displayIdentifier(Context iContext) {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "displayIdentifier");

		ConfigTrace.Trace("ConfigExpressionModeler", "IRPC Configurable Reference");
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference type            : " + referenceType);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference name            : " + referenceName);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference revision        : " + referenceRevision);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference PLM External ID : " + externalID);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference id              : " + referenceID);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference physical id     : " + ReferencePhysicalID);
		ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity kind          : " + effectivityKind);
		ConfigTrace.Trace("ConfigExpressionModeler", "Has config context        : " + hasConfigContext);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference is a 3DPart     : " + referenceV_Usage);
		ConfigTrace.Trace("ConfigExpressionModeler", "Reference is XCAD         : " + referenceXCAD);
		ConfigTrace.Trace("ConfigExpressionModeler", "Has old  config context   : " + hasOldConfigContext);
		ConfigTrace.Trace("ConfigExpressionModeler", "Has path config context   : " + hasPathConfigContext);
		ConfigTrace.Trace("ConfigExpressionModeler", "Has xRev config context   : " + hasxRevConfigContext);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	protected String getConfigContext(Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getConfigContext");
		String sConfigured = "FALSE";
		// The flags are reset first, so a repeated call reports only the current database state.
		// unifiedCfgRefItf starts at "FALSE" and is raised only from the interface select below.
		hasOldConfigContext = false;
		hasPathConfigContext = false;
		hasxRevConfigContext = false;
		unifiedCfgRefItf = "FALSE";

		final StringList VPLMSelects = new StringList();
		VPLMSelects.add("attribute[PLMReference.V_hasConfigContext]");
		VPLMSelects.add("from[" + xRevisionStrings.relxRevisionContext + "]");
		VPLMSelects.add("interface[ConfiguredReference]");
		VPLMSelects.add("paths[Configuration Context].path.element[0]");
		// The select is made for the single physical id, so the loop normally sees one row. If it
		// sees none, hasConfigContext keeps the value it had before the call, and the final test
		// uses that value.
		BusinessObjectWithSelectList bowsListObj = BusinessObject.getSelectBusinessObjectData(iContext,
				new String[] { ReferencePhysicalID }, VPLMSelects);
		final int nbBus = bowsListObj.size();
		for (int iCpt = 0; iCpt < nbBus; iCpt++) {

			final BusinessObjectWithSelect bows = (BusinessObjectWithSelect) bowsListObj.getElement(iCpt);
			String localHasCfgContext = bows.getSelectData("attribute[PLMReference.V_hasConfigContext]");
			ConfigTrace.Trace("ConfigExpressionModeler", "read from database localHasCfgContext : " + localHasCfgContext);

			// hasConfigContext is overwritten at each stage that applies, so its final value comes
			// from the last source read: the attribute first, then the interface when a path
			// exists, then the xRevision relation.
			hasConfigContext = localHasCfgContext;

			if ((localHasCfgContext != null) && localHasCfgContext.equals("TRUE")) {
				hasOldConfigContext = true;
			}

			// The interface and path test runs only for types activated for ConfiguredReference.
			// The interface alone is not enough. Example: interface "TRUE" with one path element
			// sets hasPathConfigContext and sConfigured to "TRUE". Interface "TRUE" with no path
			// sets neither flag and leads on to the xRevision test below.
			if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(iContext, referenceType)) {

				String localHasCfgCtxtItf = bows.getSelectData("interface[ConfiguredReference]");
				StringList localHasCfgCtxtPath = bows
						.getSelectDataList("paths[Configuration Context].path.element[0]");

				ConfigTrace.Trace("ConfigExpressionModeler", "read from database localHasCfgCtxtItf : " + localHasCfgCtxtItf);

				if ((localHasCfgCtxtItf != null) && localHasCfgCtxtItf.equals("TRUE")) {

					if ((localHasCfgCtxtPath != null) && (localHasCfgCtxtPath.size() > 0)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "There is actually attached via a path");
						sConfigured = "TRUE";
						hasPathConfigContext = true;

						hasConfigContext = localHasCfgCtxtItf;
					} else {
						ConfigTrace.Trace("ConfigExpressionModeler", "Only the interface is there, could be for xRevision");
					}
				}

				// unifiedCfgRefItf takes the interface value whether or not a path exists. The
				// criteria methods then route to the unified implementation whenever it equals
				// "TRUE".
				unifiedCfgRefItf = localHasCfgCtxtItf;
			}

			// Only in xRevision case, in path case from[] is not done
			if (!hasOldConfigContext && !hasPathConfigContext) {
				// Here the interface is read again for any type, not only activated ones.
				// hasConfigContext takes the value of the xRevision relation select, which
				// replaces a "FALSE" read from the old attribute.
				unifiedCfgRefItf = bows.getSelectData("interface[ConfiguredReference]");
				localHasCfgContext = bows.getSelectData("from[" + xRevisionStrings.relxRevisionContext + "]");
				ConfigTrace.Trace("ConfigExpressionModeler", "read from database localHasxRevCfgContext : " + localHasCfgContext);

				hasConfigContext = localHasCfgContext;

				if ((localHasCfgContext != null) && localHasCfgContext.equals("TRUE")) {
					hasxRevConfigContext = true;
				}
			}
		}

		// The result is "TRUE" when a path context was found or when hasConfigContext ended as
		// "TRUE" ignoring case. hasConfigContext must not be null at this point.
		if (hasConfigContext.equalsIgnoreCase("TRUE"))
			sConfigured = "TRUE";

		ConfigTrace.Trace("ConfigExpressionModeler", "sConfigured : " + sConfigured);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return sConfigured;
	}

	/**
	 * Enables each requested criterion and returns a map from criterion to status text: TRUE on
	 * success, or ERROR followed by a reason. It throws on a missing license, a null list, an
	 * unknown criterion, or an evolution criterion while the reference is not unique in the
	 * database. Every other failure is reported in the map.
	 */
	public HashMap<ConfigurationConstants.Criteria, String> enableCriterias(
			final Context iContext,
			final List<ConfigurationConstants.Criteria> iCriteriaList) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "enableCriterias");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext, ConfigPandOService.CommandName.ENABLE_CRITERIAS);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// Unified references delegate entirely. The null-list, attached-model and uniqueness
		// checks below do not run for them.
		if ((unifiedCfgRefItf != null) && unifiedCfgRefItf.equals("TRUE")) {
			HashMap<ConfigurationConstants.Criteria, String> ctxMap;
			try {
				ctxMap = unifiedEnableCriterias(iContext, iCriteriaList);
			} catch (final Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return ctxMap;
		} else {
			final HashMap<ConfigurationConstants.Criteria, String> result = new HashMap<>();

			if (null == iCriteriaList) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Input criteriaList is not defined");
			} else {
				// Without an attached model, no bit changes and every requested criterion is
				// reported as ERROR with the reason, instead of the call throwing.
				if (hasConfigContext.equals("FALSE")) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Enabled criteria cannot be defined because there is no model attached");
					for (final ConfigurationConstants.Criteria crit : iCriteriaList) {
						result.put(crit, IConfiguredEntity.CriteriaStatus.ERROR.toString()
								+ ":Enabled criteria cannot be defined because there is no model attached");
					}
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					return result;
				}

				// When isUniqueInDB is false, only FEATURES may be enabled. Any other criterion in
				// the list makes the whole call throw before any bit is written. For example,
				// [FEATURES, STATES] throws, and FEATURES is not enabled either.
				if (!isUniqueInDB(iContext)) { // check Evolution Criterion Setting
					for (final ConfigurationConstants.Criteria crit : iCriteriaList) {
						switch (crit) {
							case FEATURES:
								ConfigTrace.Trace("ConfigExpressionModeler", "activating variant, it's allowed");
								break;
							default:
								ConfigTrace.TraceOut("ConfigExpressionModeler");
								throw new Exception("There are multiple revisions of the reference, it is forbidden to activate evolution criteria");
						}
					}
				}

				// Each criterion is set and persisted on its own, so a later failure does not undo
				// earlier ones. Example: effKind 1 (FEATURES) with input [STATES, UNITS] gives 1|2
				// = 3 and then 3|32 = 35, each written by setEffectivityKind. A repeated criterion
				// sets a bit that is already set and overwrites its map entry.
				for (final ConfigurationConstants.Criteria crit : iCriteriaList) {

					final int previousEffKind = effKind;
					switch (crit) {
						case FEATURES:
							effKind = effKind | (1 << 0);
							break;
						case STATES:
							effKind = effKind | (1 << 1);
							break;
						case MANUFACTURING_PLANS:
							effKind = effKind | (1 << 4);
							break;
						case UNITS:
							effKind = effKind | (1 << 5);
							break;
						case GLOBAL_DATE:
							effKind = effKind | (1 << 6);
							break;
						case CONTEXTUAL_DATE:
							effKind = effKind | (1 << 7);
							break;
						case MILESTONE:
							effKind = effKind | (1 << 8);
							break;
						default:
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new Exception("Unexpected input criteria " + crit);
					}

					try {
						// The immutability check runs after the bit is set in memory but before
						// the attribute is written. If the check or the write throws, effKind
						// returns to previousEffKind, the criterion gets ERROR with the exception
						// message, and the loop moves on to the next criterion.
						if (crit.isEvolutionCriterion()) {
							ConfiguredEntityImmutabilityServices
									.checkCanEnableEvolCriterionRegardingImmutability(iContext, this, crit);
						}
						setEffectivityKind(iContext, effKind);
						result.put(crit, IConfiguredEntity.CriteriaStatus.TRUE.toString());
					} catch (final Exception e) {
						ConfigTrace.Trace("ConfigExpressionModeler", e);
						effKind = previousEffKind;
						result.put(crit, IConfiguredEntity.CriteriaStatus.ERROR.toString() + ":" + e.getMessage());
					}
				}
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		}
	}

	@Override
	public boolean disableCriteria(final Context iContext, final ConfigurationConstants.Criteria iCriteria)
			throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "disableCriteria");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext, ConfigPandOService.CommandName.DISABLE_CRITERIA);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		if ((unifiedCfgRefItf != null) && unifiedCfgRefItf.equals("TRUE")) {
			try {
				final boolean ctxMap = unifiedDisableCriteria(iContext, iCriteria);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return ctxMap;
			} catch (final Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		} else {
			boolean status = false;

			if (null == iCriteria) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Input criteria is not defined");
			} else {
				// Without a model it returns false rather than throwing, unlike enableCriterias,
				// which reports ERROR statuses in its map.
				if (hasConfigContext.equals("FALSE")) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"Enabled criteria cannot be defined because there is no model attached");
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					return false;
				}

				// Check that the criteria is not used in the structure
				ConfigTrace.Trace("ConfigExpressionModeler", "check that the criteria is not used yet");
				// A criterion that effectivities in the structure already use cannot be cleared.
				// The method throws a CfgException of kind ErrorCriteriaUsedInEff whose message
				// names the criterion.
				if (isStructureConfiguredForCriteria(iContext, iCriteria)) {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"not possible to disable criteria " + iCriteria + " as it is already used in the structure");

					// critlabel selects the resource key for the criterion label. GLOBAL_DATE and
					// CONTEXTUAL_DATE both keep the default date key. The thrown exception carries
					// the localized message, plus, as additional NLS parameters, the non-localized
					// criterion name and an English message.
					String critlabel = "Criteria.Date";
					switch (iCriteria) {
						case FEATURES:
							critlabel = "Criteria.FeatureOption";
							break;
						case STATES:
							critlabel = "Criteria.Products";
							break;
						case MANUFACTURING_PLANS:
							critlabel = "Criteria.ManufacturingPlans";
							break;
						case UNITS:
							critlabel = "Criteria.Unit";
							break;
						case MILESTONE:
							critlabel = "Criteria.Milestone";
							break;
						default:
							break;
					}
					final String critType = iCriteria.getCleanNonNLSName(true);
					final String critLabelNLS = ConfigErrorMessageService.getNLSErrorMessage(iContext,
							"ExpressionStringResource", critlabel, critType);

					final Map<String, String> params = new HashMap<>();
					params.put("critType", critLabelNLS);

					final String cfgNlsErrorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(iContext,
							"ExpressionStringResource", "Expression.Error.CriteriaNotDisabled",
							"Failed to disable criteria on objects as one/more instances have " + critLabelNLS
									+ " effectivity defined",
							ReferencePhysicalID, params);

					final CfgException cfgExp = new CfgException(
							EnumCfgException.ErrorCriteriaUsedInEff,
							cfgNlsErrorMessage);

					final String errorMessage = "Failed to disable criteria on objects as one/more instances have "
							+ critType + " effectivity defined";
					ConfigTrace.Trace("ConfigExpressionModeler", "Putting in additional params for NLS the error: " + errorMessage);
					cfgExp.getAdditionalParamsForNLS().put("critType", critType);
					cfgExp.getAdditionalParamsForNLS().put("message", errorMessage);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw cfgExp;
				} else {
					// Example: effKind 35 (FEATURES, STATES, UNITS) with STATES disabled gives 35
					// & ~2 = 33. If the attribute write throws, both effKind and the
					// effectivityKind string are restored and false is returned instead of an
					// exception.
					final int previousEffKind = effKind;
					final String previousEffectivityKind = effectivityKind;
					switch (iCriteria) {
						case FEATURES:
							effKind = effKind & ~(1 << 0);
							break;
						case STATES:
							effKind = effKind & ~(1 << 1);
							break;
						case MANUFACTURING_PLANS:
							effKind = effKind & ~(1 << 4);
							break;
						case UNITS:
							effKind = effKind & ~(1 << 5);
							break;
						case GLOBAL_DATE:
							effKind = effKind & ~(1 << 6);
							break;
						case CONTEXTUAL_DATE:
							effKind = effKind & ~(1 << 7);
							break;
						case MILESTONE:
							effKind = effKind & ~(1 << 8);
							break;
						default:
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new Exception("Unexpected input criteria " + iCriteria);
					}
					try {
						setEffectivityKind(iContext, effKind);
						status = true;
					} catch (final Exception e) {
						effKind = previousEffKind;
						effectivityKind = previousEffectivityKind;
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						return false;
					}

					// This test reads the effectivityKind just written. If it is "0", the call
					// throws ErrorLastCriteriaCannotBeDisabled, so clearing the only enabled bit
					// ends in this exception. A model is attached here because hasConfigContext
					// was not "FALSE".
					if (!isAnyCriteriaEnabled(iContext)) {
						final String cfgNlsErrorMessage = ConfigErrorMessageService.getNLSErrorMessage(iContext,
								"ExpressionStringResource",
								"Expression.Error.LastCriteriaCannotBeDisabled",
								"Failed to disable criteria on objects as no more criteria would be enabled whereas there is still at least one model attached");

						final CfgException mxexp = new CfgException(
								EnumCfgException.ErrorLastCriteriaCannotBeDisabled,
								cfgNlsErrorMessage);

						ConfigTrace.Trace("ConfigExpressionModeler", cfgNlsErrorMessage);
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw mxexp;
					}
					// For evolution criteria, the immutability check comes last, and its exception
					// reaches the caller unchanged.
					try {
						if (iCriteria.isEvolutionCriterion()) {
							ConfiguredEntityImmutabilityServices.checkCanDisableEvolCriterionRegardingImmutability(
									iContext, this, iCriteria);
						}
					} catch (final Exception e) {
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw e;
					}
				}
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return status;
		}
	}

	/**
	 * Rewrites the string form before writing PLMReference.V_EffectivityKind; for example, 33
	 * becomes "33". Callers update effKind themselves and restore it when this throws.
	 */
	private void setEffectivityKind(Context iContext, int iEffKind) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "setEffectivityKind");

		ConfigTrace.Trace("ConfigExpressionModeler", "setting EffectivityKind to : " + iEffKind);
		effectivityKind = Integer.valueOf(iEffKind).toString();
		setAttribute(iContext, "PLMReference.V_EffectivityKind", effectivityKind);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Always runs the license and operation-access checks, whatever executePOChecks holds. On the
	 * non-unified path the answer comes from the effectivityKind string, not from effKind: null,
	 * empty or "0" means no criterion, and any other text means at least one.
	 */
	public boolean isAnyCriteriaEnabled(Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "isAnyCriteriaEnabled");

		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext, ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
			ConfigPandOService.checkCfgOperationAccessGranted(iContext,
					ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		if ((unifiedCfgRefItf != null) && unifiedCfgRefItf.equals("TRUE")) {
			final boolean isAnyUnifiedCriteriaEnabled = isAnyUnifiedCriteriaEnabled(iContext);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return isAnyUnifiedCriteriaEnabled;
		} else {
			boolean isAnyCriteriaEnabled = true;

			if ((effectivityKind == null) || effectivityKind.isEmpty() || effectivityKind.equals("0")) {
				ConfigTrace.Trace("ConfigExpressionModeler", "No criteria is set on this reference");
				isAnyCriteriaEnabled = false;
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return isAnyCriteriaEnabled;
		}
	}

	/**
	 * On the non-unified path, maps the criterion to its single bit and tests that bit in effKind.
	 * Example: UNITS uses 1 << 5 = 32, and effKind 33 gives 33 & 32 = 32, so UNITS is enabled,
	 * while STATES with mask 2 gives 0. There, a null criterion or one without a bit throws.
	 * Unified references are answered by isUnifiedCriteriaEnabled instead.
	 */
	@Override
	public boolean isCriteriaEnabled(final Context iContext, final ConfigurationConstants.Criteria iCriteria)
			throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "isCriteriaEnabled");
		ConfigTrace.Trace("ConfigExpressionModeler", "criteria : " + iCriteria);

		if (executePOChecks) {
			try {
				ConfigLicenseService.checkCfgLicenseGranted(iContext,
						ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
				ConfigPandOService.checkCfgOperationAccessGranted(iContext,
						ConfigPandOService.CommandName.GET_ENABLED_CRITERIA);
			} catch (final Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		}

		if ((unifiedCfgRefItf != null) && unifiedCfgRefItf.equals("TRUE")) {
			final boolean isUnifiedCriteriaEnabled = isUnifiedCriteriaEnabled(iContext, iCriteria);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return isUnifiedCriteriaEnabled;
		} else {
			boolean isCriteriaEnabled = false;

			int criteriaMask = 0;
			if (null == iCriteria) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Input criteria is not defined");
			} else {
				switch (iCriteria) {
					case FEATURES:
						criteriaMask = (1 << 0);
						break;
					case STATES:
						criteriaMask = (1 << 1);
						break;
					case MANUFACTURING_PLANS:
						criteriaMask = (1 << 4);
						break;
					case UNITS:
						criteriaMask = (1 << 5);
						break;
					case GLOBAL_DATE:
						criteriaMask = (1 << 6);
						break;
					case CONTEXTUAL_DATE:
						criteriaMask = (1 << 7);
						break;
					case MILESTONE:
						criteriaMask = (1 << 8);
						break;
					default:
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new Exception("Unexpected input criteria : " + iCriteria);
				}
				if (criteriaMask == (effKind & criteriaMask)) {
					isCriteriaEnabled = true;
				}
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "criteria : " + iCriteria + "  result : " + isCriteriaEnabled);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return isCriteriaEnabled;
		}
	}

	@Override
	public List<String> getAttachedModels(final Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getAttachedModels");

		final List<String> result = new ArrayList<>();

		if (hasConfigContext.equals("FALSE")) {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"No need to query, there is no config context on the reference, there is no attached model");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		}

		if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(iContext, referenceType)) {
			final List<String> listOfModels = getUnifiedAttachedModels(iContext);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return listOfModels;
		}

		// The where clause matches on the object id, so the query returns the row of this one
		// reference and its owned VPMCfgContext physical ids.
		StringBuffer bwhere = new StringBuffer();

		bwhere.append("id==\"");
		bwhere.append(referenceID);
		bwhere.append("\"");

		final String bselect = new String("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		final String bname = new String("*");
		final String brevision = new String("*");
		final String bdumpChar = "|";

		ConfigTrace.Trace("ConfigExpressionModeler", "temp query bus $1 $2 $3 where $4 select $5 dump $6 #" + referenceType
				+ "#" + bname + "#" + brevision + "#" + bwhere.toString() + "#" + bselect + "#" + bdumpChar);

		String strConnectionFull = MqlUtil.mqlCommand(iContext, "temp query bus $1 $2 $3 where $4 select $5 dump $6", true,
				new String[] { referenceType, bname, brevision, bwhere.toString(), bselect, bdumpChar });
		ConfigTrace.Trace("ConfigExpressionModeler", "strConnectionFull : " + strConnectionFull);

		final List<String> listCfgContextConnectionsPhysicalId = new ArrayList<>();
		if (strConnectionFull != null && !strConnectionFull.isEmpty()) {

			ConfigTrace.Trace("ConfigExpressionModeler", "Looking at the found connections");
			// skip the type, name and revision columns of the dump
			final int idx = strConnectionFull.indexOf(bdumpChar,
					strConnectionFull.indexOf(bdumpChar, strConnectionFull.indexOf(bdumpChar) + 1) + 1);
			// idx is the position of the third separator, just after the type, name and revision
			// columns. For example, for the output T|N|R|P1|P2 the content after it is P1|P2,
			// which the tokenizer splits into P1 and P2.
			if (idx >= 0) {
				String content = strConnectionFull.substring(idx + 1);
				final StringTokenizer sTok = new StringTokenizer(content, bdumpChar);

				while (sTok.hasMoreTokens()) {
					final String str = sTok.nextToken();
					ConfigTrace.Trace("ConfigExpressionModeler", "Found a VPMCfgContext pid : " + str);
					listCfgContextConnectionsPhysicalId.add(str);
				}
			}
		}
		int nbCfgContextConnections = listCfgContextConnectionsPhysicalId.size();
		// Exactly one context holder is expected. None means no attached model, and more than one
		// raises an exception instead of choosing one.
		if (nbCfgContextConnections == 0) {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"There is no config context on the reference, there is no attached model");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		} else if (nbCfgContextConnections == 1) {

			final String configContextPhysicalId = listCfgContextConnectionsPhysicalId.get(0);
			ConfigTrace.Trace("ConfigExpressionModeler", "Config context physical id : " + configContextPhysicalId);

			bwhere = new StringBuffer();
			bwhere.append("physicalid==\"");
			bwhere.append(configContextPhysicalId);
			bwhere.append("\"");
			// The second query selects, on the VPMCfgContext found above, the physical id of the
			// first element of each SemanticRelation path, one per pointed model. Its output is
			// parsed the same way as the first query's.
			final String bselectModels = new String("paths[SemanticRelation].path.element[0].physicalid");
			final String btype = new String("VPMCfgContext");

			ConfigTrace.Trace("ConfigExpressionModeler",
					"temp query bus $1 $2 $3 where $4 select $5 dump $6 #" + btype + "#" + bname + "#" + brevision + "#"
							+ bwhere.toString() + "#" + bselectModels + "#" + bdumpChar);

			String strCFGFull = MqlUtil.mqlCommand(iContext, "temp query bus $1 $2 $3 where $4 select $5 dump $6", true,
					new String[] { btype, bname, brevision, bwhere.toString(), bselectModels, bdumpChar });
			ConfigTrace.Trace("ConfigExpressionModeler", "strCFGFull : " + strCFGFull);

			if (strCFGFull != null && !strCFGFull.isEmpty()) {

				ConfigTrace.Trace("ConfigExpressionModeler", "Looking at the pointed Models");
				// skip the type, name and revision columns of the dump
				final int idx = strCFGFull.indexOf(bdumpChar,
						strCFGFull.indexOf(bdumpChar, strCFGFull.indexOf(bdumpChar) + 1) + 1);
				if (idx >= 0) {
					String content = strCFGFull.substring(idx + 1);
					final StringTokenizer sTok = new StringTokenizer(content, bdumpChar);

					while (sTok.hasMoreTokens()) {
						final String str = sTok.nextToken();
						ConfigTrace.Trace("ConfigExpressionModeler", "Found a Model pid : " + str);
						result.add(str);
					}
				}
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		} else {
			// should not occur.
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Error, we found " + nbCfgContextConnections + " contexts connections on the reference");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("Error, we found " + nbCfgContextConnections + " contexts connections on the reference");
		}
	}

	/**
	 * Attaches models on the non-unified path and fills oStatusMap in place: ALREADY_ATTACHED for
	 * models already there, statuses from the immutability check, and the results written by
	 * attachFinalListOfModels. Activated types go to internalUnifiedAttachModels, and oStatusMap
	 * is not used there.
	 */
	@Override
	protected HashMap<String, String> internalAttachModels(Context iContext, List<String> iModelList,
			HashMap<String, String> oStatusMap) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "internalAttachModels");

		if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(iContext, referenceType)) {
			final HashMap<String, String> result = internalUnifiedAttachModels(iContext, iModelList);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		} else {

			final List<String> modelsToAttach = new ArrayList<>();
			List<String> listOfAlreadyAttachedModels = getAttachedModels(iContext);
			// The count starts at the number already attached and grows by one for each new model,
			// so the limit applies to the total after the attach. Example: 2 attached and input [A
			// (attached), B, C] gives 4, which throws when the limit is 3, before anything is
			// written.
			int nbAttachedModels = listOfAlreadyAttachedModels.size();

			for (final String modelPhysicalId : iModelList) {
				if (listOfAlreadyAttachedModels.contains(modelPhysicalId)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "model " + modelPhysicalId + " is already attached");
					oStatusMap.put(modelPhysicalId, IConfiguredEntity.AttachStatus.ALREADY_ATTACHED.toString());
				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "model " + modelPhysicalId + " needs to be attached");
					modelsToAttach.add(modelPhysicalId);
					nbAttachedModels++;
				}
			}

			// Check the criteria number
			final String xsdPath = ConfigExpressionXMLServices.getXSDPath(iContext);
			final int criteriaMax = ConfigServicesToolbox.getExpressionServices(iContext, xsdPath)
					.getMaximumModelCriteriaNumberAllowed();
			if (nbAttachedModels > criteriaMax) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Error, trying to attach " + nbAttachedModels
						+ " when the limit is at " + criteriaMax);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error, trying to attach " + nbAttachedModels + " when the limit is at " + criteriaMax);
			}

			if (modelsToAttach.isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler", "All input models are already attached");
			} else {
				ConfiguredEntityImmutabilityServices
						.checkCanAttachModelsRegardingImmutability(iContext, this, modelsToAttach, oStatusMap);

				// The immutability check records a status for each model it refuses. Removing
				// every key of oStatusMap leaves only the models still to attach, and if none
				// remain the map is returned at once.
				modelsToAttach.removeAll(oStatusMap.keySet()); //only take the recoverable ones
				if (modelsToAttach.isEmpty()) {
					ConfigTrace.Trace("ConfigExpressionModeler", "There is no model that can be attached");
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					return oStatusMap;
				}

				String cfgCtxtPhysicalId = null;
				try {
					// When the reference has no context, getCfgContextConnection creates the
					// VPMCfgContext holder and sets V_hasConfigContext to TRUE. Otherwise it
					// returns the single existing holder.
					cfgCtxtPhysicalId = getCfgContextConnection(iContext);
				} catch (final Exception e) {
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}

				final VPMCfgContextImpl cfgCtxt = new VPMCfgContextImpl(iContext, cfgCtxtPhysicalId);
				// Only the new models are passed, together with oStatusMap, into which the holder
				// writes a result for each model.
				cfgCtxt.attachFinalListOfModels(iContext, modelsToAttach, oStatusMap);

				//Log an event the first time models are attached
				boolean attachHasFailedForEveryone = true;
				for (final String status : oStatusMap.values()) {
					if (!status.contains(IConfiguredEntity.AttachStatus.ERROR.toString())) { //contains bcs status can be (something like) ERROR:...
						attachHasFailedForEveryone = false;
						break;
					}
				}
				if (listOfAlreadyAttachedModels.isEmpty() && !attachHasFailedForEveryone) {
					ConfiguredEntitiesFactory.getConfiguredEntityLogEvent(iContext)
							.logFirstAttachContext(iContext, ReferencePhysicalID);
				}
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return oStatusMap;
		}
	}

	/**
	 * Detaches models and returns a map from model id to status. On the non-unified path, each
	 * input model ends as DETACHED, ALREADY_DETACHED, or ERROR with a reason. A model cannot be
	 * detached while an effectivity uses it, a static configuration uses it, a change action's
	 * expression uses it, or removing it would leave no model on a reference that has
	 * configuration revisions.
	 */
	public HashMap<String, String> detachModels(Context iContext, List<String> iModelList) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "detachModels");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext, ConfigPandOService.CommandName.DETACH_MODELS);
			ConfigPandOService.checkCfgOperationAccessGranted(iContext, ConfigPandOService.CommandName.DETACH_MODELS);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(iContext, referenceType)) {

			// For activated types, ConfiguredEntityModelDetacher does the detach and the checks.
			// Only the in-memory context fields and the enabled criteria are updated here
			// afterwards.
			final List<String> listOfAlreadyAttachedModels = getAttachedModels(iContext);
			final ConfiguredEntityModelDetacher cem = new ConfiguredEntityModelDetacher(iContext, "IRPC");
			final HashMap<String, String> result = cem.detachModels(this, ReferencePhysicalID, referenceType,
					iModelList, listOfAlreadyAttachedModels);

			//Update unified attribute effectivity
			//If all detached -> init them
			if (cem.haveAllModelsBeenDetached()) {
				hasConfigContext = "FALSE";
				unifiedEffKindString = "";
			} else { // Recompute
				final Set<String> finaleListOfAttachedModels = new HashSet<>(listOfAlreadyAttachedModels);
				for (final Map.Entry<String, String> entry : result.entrySet()) {
					if (IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString().equalsIgnoreCase(entry.getValue())
							|| IConfiguredEntity.DetachStatus.DETACHED.toString().equalsIgnoreCase(entry.getValue())) {
						finaleListOfAttachedModels.remove(entry.getKey());
					}
				}
				final List<String> finaleListOfAttachedModelsinList = new ArrayList<>(
						finaleListOfAttachedModels);

				alignEnabledCriteriaOnAttachedModels(iContext, finaleListOfAttachedModelsinList);
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		} else {
			final HashMap<String, String> result = new HashMap<>();

			// An empty input returns an empty map without any database read. A null list throws
			// here.
			if (iModelList.size() == 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Nothing to detach");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return result;
			}

			// Both calls add change action ids to the same set, which collects those referenced
			// from effectivity holders as well as from static configuration holders.
			final List<String> listOfAlreadyAttachedModels = getAttachedModels(iContext);
			HashSet<String> changeActionIds = new HashSet<>();
			final List<String> modelsUsedByARuleEffectivity = getListOfModelsUsedInConnections(
					iContext,
					"VPMCfgEffectivity",
					changeActionIds);
			final List<String> modelsUsedByAStaticMapping = getListOfModelsUsedInConnections(
					iContext,
					"VPMCfgConfiguration",
					changeActionIds);

			final List<String> modelsUsedThroughAChangeAction = new ArrayList<>();
			if (changeActionIds.size() > 0) {
				// Change action classes are resolved by name through reflection only when at least
				// one id was found, and Class.forName throws if they are not on the classpath.
				// Each retrieved action is cast to IConfigOperand, and every model of its
				// expression is added once to the used list.
				final Class<?> classCAServices = Class
						.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
				final Class<?> classFact = Class
						.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
				final Method getMethod = classFact.getDeclaredMethod("CreateChangeActionFactory");
				final Object factory = getMethod.invoke(null);

				for (final String changeActionId : changeActionIds) {
					final Method retrieveMethod = classCAServices.getDeclaredMethod(
							"retrieveChangeActionFromDatabase",
							Context.class,
							String.class);
					final Object changeAction = retrieveMethod.invoke(factory, iContext, changeActionId);
					if (changeAction != null) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"Retrieved a Change Action for " + changeActionId);
						final IConfigOperand caOperand = (IConfigOperand) changeAction;
						if (caOperand != null) {
							final IMasterExpression changeActionExpression = caOperand.getExpression(iContext);
							if (changeActionExpression != null) {
								final List<String> inputs = changeActionExpression.getAttachedModels(iContext);
								for (int i = 0; i < inputs.size(); i++) {
									if (modelsUsedThroughAChangeAction.indexOf(inputs.get(i)) == -1) {
										modelsUsedThroughAChangeAction.add(inputs.get(i));
									}
								}
							}
						}
					}
				}
			}

			final String notDetachableDueToModelUsedByAConfiguration = ConfigErrorMessageService
					.getNLSErrorMessage(
							iContext,
							"ExpressionStringResource",
							"Expression.Error.DetachNotPossible.ConfigurationUsage",
							"Model cannot be detached because it is used by a configuration");

			// The configuration and configuration-revision messages are localized. The effectivity
			// message is fixed English text and is also used for models reached through a change
			// action.
			final String notDetachableDueToModelUsedByARuleEffectivity = "Model cannot be detached because it is used by an effectivity expression";

			final String notDetachableDueToConfigurationRevision = ConfigErrorMessageService
					.getNLSErrorMessage(
							iContext,
							"ExpressionStringResource",
							"Expression.Error.DetachNotPossible.ConfigurationRevision",
							"Model cannot be detached because the reference has ConfigurationRevisions");

			final List<String> modelsToActuallyDetach = new ArrayList<>();
			// Statuses are decided in this order: used by an effectivity, used by a static
			// configuration, used through a change action, each giving ERROR with the model id and
			// reason. Then comes attached and unused, which is queued for detach, and finally not
			// attached, which is ALREADY_DETACHED. A model used in several ways gets only the
			// first matching message.
			for (final String modelPhysicalId : iModelList) {
				if (listOfAlreadyAttachedModels.contains(modelPhysicalId)) {
					if (modelsUsedByARuleEffectivity.contains(modelPhysicalId)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "model " + modelPhysicalId + " is used by an effectivity");
						result.put(modelPhysicalId,
								IConfiguredEntity.DetachStatus.ERROR.toString()
										+ ":" + modelPhysicalId + " " + notDetachableDueToModelUsedByARuleEffectivity);
					} else if (modelsUsedByAStaticMapping.contains(modelPhysicalId)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "model " + modelPhysicalId + " is used by a configuration");
						result.put(modelPhysicalId,
								IConfiguredEntity.DetachStatus.ERROR.toString()
										+ ":" + modelPhysicalId + " " + notDetachableDueToModelUsedByAConfiguration);
					} else if (modelsUsedThroughAChangeAction.contains(modelPhysicalId)) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"model " + modelPhysicalId + " is used by an effectivity through a Change Action");
						result.put(modelPhysicalId,
								IConfiguredEntity.DetachStatus.ERROR.toString()
										+ ":" + modelPhysicalId + " " + notDetachableDueToModelUsedByARuleEffectivity);
					} else {
						ConfigTrace.Trace("ConfigExpressionModeler", "model " + modelPhysicalId + " needs to be detached");
						modelsToActuallyDetach.add(modelPhysicalId);
					}
				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "model " + modelPhysicalId + " is already detached");
					result.put(modelPhysicalId, IConfiguredEntity.DetachStatus.ALREADY_DETACHED.toString());
				}
			}

			// This list holds what will remain attached: every attached model not queued for
			// detach, including the ones refused above.
			final List<String> finalListOfAttachedModels = new ArrayList<>();
			for (final String alreadyAttachedModel : listOfAlreadyAttachedModels) {
				if (modelsToActuallyDetach.contains(alreadyAttachedModel)) {
					continue;
				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "model " + alreadyAttachedModel + " will be kept");
					finalListOfAttachedModels.add(alreadyAttachedModel);
				}
			}

			boolean checkCriteriaUsage = true;
			// Removing every model is refused while the reference has configuration revisions.
			// Every input model still without a status gets ERROR, checkCriteriaUsage becomes
			// false, and the database is not changed by this call.
			if (finalListOfAttachedModels.size() == 0) { // we may detach all models, check if it is allowed
				ConfigTrace.Trace("ConfigExpressionModeler",
						"Before removing all Models, check if the reference has any ConfigurationRevision");
				final List<String> listOfCfgRevsPID = ConfigurationRevisionFactory
						.getConfigurationRevisionFactory(iContext)
						.getConfigurationRevisionServices(iContext)
						.getCfgRevsForReference(iContext, ReferencePhysicalID);
				if ((null != listOfCfgRevsPID) && (listOfCfgRevsPID.size() > 0)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "This reference has " + listOfCfgRevsPID.size()
							+ " ConfigurationRevision, Models cannot be detached");
					checkCriteriaUsage = false;

					// For remaining models, add error message
					for (final String individualModel : iModelList) {
						if (null == result.get(individualModel)) {
							result.put(individualModel,
									IConfiguredEntity.DetachStatus.ERROR.toString() + " : "
											+ notDetachableDueToConfigurationRevision);
						}
					}

				} else {
					ConfigTrace.Trace("ConfigExpressionModeler",
							"This reference does not have any ConfigurationRevision");
				}
			}

			if (checkCriteriaUsage) {

				if (modelsToActuallyDetach.size() == 0) {
					ConfigTrace.Trace("ConfigExpressionModeler", "All input models are already detached");
				} else {
					// The immutability check adds a status for each model it refuses, and removing
					// the map's keys leaves only the models that can still be detached.
					ConfiguredEntityImmutabilityServices
							.checkCanDetachModelsRegardingImmutability(iContext, this, modelsToActuallyDetach, result);

					modelsToActuallyDetach.removeAll(result.keySet()); //remove not recoverable ones

					//Check if some models that need to be kept have an error
					for (final Map.Entry<String, String> modelAndItsStatus : result.entrySet()) {
						final String modelUID = modelAndItsStatus.getKey();
						if (modelAndItsStatus.getValue().contains(IConfiguredEntity.DetachStatus.ERROR.toString())) {
							//it means that it has to be kept thus should be in the final list of models
							if (!finalListOfAttachedModels.contains(modelUID)) {
								ConfigTrace.Trace("ConfigExpressionModeler", "The model " + modelUID
										+ " is put in modelsToKeep because we must keep it since we cannot detach it");
								finalListOfAttachedModels.add(modelUID);
							}
						}
					}

					if (modelsToActuallyDetach.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler", "There is no model that can be detached");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						return result;
					}

					final ISRService srService = SemanticRelationsServices.getSRServices();

					// Detaching works by deleting every CFG_AttachedModelReference relation of the
					// context holder, then either deleting the holder when nothing remains or
					// attaching the final list again. Kept models are therefore rewritten rather
					// than left untouched.
					final String cfgCtxtConnPhysicalId = getCfgContextConnection(iContext);
					ConfigTrace.Trace("ConfigExpressionModeler", "Deleting the semantic relations pointing to models");
					srService.deleteSR(
							iContext,
							new Oxid(cfgCtxtConnPhysicalId, "VPMCfgContext", BaseKind.businessobject),
							"CFG_AttachedModelReference");

					if (finalListOfAttachedModels.size() == 0) {
						ConfigTrace.Trace("ConfigExpressionModeler",
								"All models have been detached, delete the connection");
						final HolderBusExpression cfgCntxtConnection = new HolderBusExpression(iContext,
								cfgCtxtConnPhysicalId);
						cfgCntxtConnection.delete(iContext);

						ConfigTrace.Trace("ConfigExpressionModeler",
								"Updating the PLMReference.V_hasConfigContext attribute to FALSE");
						// Both attributes are reset in the database and in memory, so later calls
						// in this object take the no-context paths and see no enabled criterion.
						setAttribute(iContext, "PLMReference.V_hasConfigContext", "FALSE");
						setAttribute(iContext, "PLMReference.V_EffectivityKind", "0");
						hasConfigContext = "FALSE";
						effectivityKind = "0";
					} else {
						ConfigTrace.Trace("ConfigExpressionModeler", "Some models are still attached");
						final VPMCfgContextImpl cfgCntxtConnection = new VPMCfgContextImpl(iContext,
								cfgCtxtConnPhysicalId);
						cfgCntxtConnection.attachFinalListOfModels(iContext, finalListOfAttachedModels, null);
						// After the kept models are attached again, the enabled criteria are
						// aligned on them.
						alignEnabledCriteriaOnAttachedModels(iContext, finalListOfAttachedModels);
					}
					// DETACHED is written only after the relation deletion and the holder update
					// have returned.
					for (final String modelPhysicalId : modelsToActuallyDetach) {
						result.put(modelPhysicalId, IConfiguredEntity.DetachStatus.DETACHED.toString());
					}
				}
			}
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		}
	}

	/**
	 * Returns the physical id of the reference's VPMCfgContext holder, creating it when
	 * hasConfigContext is "FALSE". On creation it also sets V_hasConfigContext and
	 * hasConfigContext to TRUE.
	 */
	private String getCfgContextConnection(Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getCfgContextConnection");
		String cfgCntxtConnPhysicalId = null;

		// get or create the Configuration context.
		if (hasConfigContext.equals("FALSE")) { // create the connection
			ConfigTrace.Trace("ConfigExpressionModeler", "The VPMCfgContext connection does not exist, create it");
			try {
				cfgCntxtConnPhysicalId = createConnection(iContext, "VPMCfgContext");
			} catch (final Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
			if (null != cfgCntxtConnPhysicalId) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Updating the PLMReference.V_hasConfigContext attribute to TRUE");
				setAttribute(iContext, "PLMReference.V_hasConfigContext", "TRUE");
				hasConfigContext = "TRUE";
			}

		} else { // get the connection
			final List<String> listOfCfgCtxtConnectionsPID = getConnectionsPID(iContext, "VPMCfgContext");
			ConfigTrace.Trace("ConfigExpressionModeler",
					"Number of VPMCfgContext connections : " + listOfCfgCtxtConnectionsPID.size());

			final int listSize = listOfCfgCtxtConnectionsPID.size();
			// Any count other than one throws with that count. This includes zero holders while
			// hasConfigContext is not "FALSE".
			if (listSize != 1) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Error, there should only be one VPMCfgContext connection");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Wrong number of VPMCfgContext connections : " + listOfCfgCtxtConnectionsPID.size());
			} else {
				cfgCntxtConnPhysicalId = listOfCfgCtxtConnectionsPID.get(0);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return cfgCntxtConnPhysicalId;
	}

	// collects the models pointed by CFG_CriteriaModelReference and the change actions pointed by
	// CFG_ExpressionImpactingCriteriaReference4 from the connections of the given type
	private List<String> getListOfModelsUsedInConnections(
			final Context iContext,
			final String iConnectionTypeName,
			HashSet<String> changeActionIds) throws Exception {

		// changeActionIds is an output: ids found here are added to the caller's set, which may
		// already hold ids from a call for another holder type. Models are collected without
		// duplicates, in order of first appearance, from the first element of each pointed-object
		// vector.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getListOfModelsUsedInConnections");
		List<String> listOfModels = new ArrayList<>();
		final List<String> listOfConnectionsPID = getConnectionsPID(iContext, iConnectionTypeName);
		ConfigTrace.Trace("ConfigExpressionModeler",
				"Number of " + iConnectionTypeName + " : " + listOfConnectionsPID.size());
		int nbConnection = listOfConnectionsPID.size();
		if (nbConnection > 0) {
			for (final String connectionPID : listOfConnectionsPID) {
				//CFG_CriteriaModelReference
				final List<Vector<String>> vVectorUsedModels = ConfiguredConnectionBaseImpl
						.getPointedObjectsBySRForRole(iContext,
								iConnectionTypeName,
								connectionPID,
								"CFG_CriteriaModelReference");
				for (final Vector<String> vectUsedModels : vVectorUsedModels) {
					final String usedModel = vectUsedModels.get(0);
					if (listOfModels.indexOf(usedModel) == -1) {
						listOfModels.add(usedModel);
					}
				}

				//CFG_ExpressionImpactingCriteriaReference4
				final List<Vector<String>> vVectorChangeActions = ConfiguredConnectionBaseImpl
						.getPointedObjectsBySRForRole(iContext,
								iConnectionTypeName,
								connectionPID,
								"CFG_ExpressionImpactingCriteriaReference4");
				for (final Vector<String> vectChangeActionId : vVectorChangeActions) {
					final String changeActionId = vectChangeActionId.elementAt(0);
					ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change Action : " + changeActionId);
					changeActionIds.add(changeActionId);
				}
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Used models : " + listOfModels);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return listOfModels;
	}

	/**
	 * Creates a holder of one of four fixed type names, owned by ReferencePhysicalID, with the
	 * policy returned by ConfigurationVPMProductStructureServices, and returns its physical id.
	 * VPMCfgContext and VPMCfgEffectivity holders are renamed to their own physical id, while the
	 * other two keep the name given at creation. Any other name creates nothing and returns null.
	 */
	public String createConnection(final Context iContext, final String iConnectionName) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createConnection");
		String connectionPID = null;
		try {
			if (iConnectionName.equals("VPMCfgContext")) {

				final String configPolicy = ConfigurationVPMProductStructureServices.getContextPolicy(iContext);

				final HolderBusExpression expressionConnection = HolderBusExpression.create(iContext,
						"VPMCfgContext", ReferencePhysicalID, configPolicy);
				expressionConnection.setName(iContext, expressionConnection.getPhysicalId(iContext));
				connectionPID = expressionConnection.getPhysicalId(iContext);
			} else if (iConnectionName.equals("VPMCfgConfiguration")) {

				final String configuredConfigurationPolicy = ConfigurationVPMProductStructureServices
						.getConfigurationConnectionPolicy(iContext);

				final HolderBusExpression mappingConnection = HolderBusExpression.create(iContext,
						"VPMCfgConfiguration", ReferencePhysicalID, configuredConfigurationPolicy);
				connectionPID = mappingConnection.getPhysicalId(iContext);
			} else if (iConnectionName.equals("VPMCfgInstanceConfiguration")) {

				final String configuredInstancePolicy = ConfigurationVPMProductStructureServices
						.getStaticMappingConnectionPolicy(iContext);

				final HolderBusExpression mappingConnection = HolderBusExpression.create(iContext,
						"VPMCfgInstanceConfiguration", ReferencePhysicalID, configuredInstancePolicy);
				connectionPID = mappingConnection.getPhysicalId(iContext);
			} else if (iConnectionName.equals("VPMCfgEffectivity")) {

				final String effPolicy = ConfigurationVPMProductStructureServices.getEffectivityConnectionPolicy(iContext);

				final HolderBusExpression expressionConnection = HolderBusExpression.create(iContext,
						"VPMCfgEffectivity", ReferencePhysicalID, effPolicy);
				expressionConnection.setName(iContext, expressionConnection.getPhysicalId(iContext));
				connectionPID = expressionConnection.getPhysicalId(iContext);
			}
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		ConfigTrace.Trace("ConfigExpressionModeler", "connectionPID : " + connectionPID);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return connectionPID;
	}

	/**
	 * Finds holders by referenceID and referenceType through ConfiguredEntityServices. Callers
	 * call size on the result without a null check.
	 */
	private List<String> getConnectionsPID(final Context iContext, final String iConnectionName)
			throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getConnectionsPID");

		final List<String> connectionsPID = ConfiguredEntityServices.getConnectionsPID(iContext,
				iConnectionName, referenceID, referenceType);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return connectionsPID;
	}

	/**
	 * Scans SemanticRelation paths that end at iOwnerPhysicalId and returns iSelect read from the
	 * first path whose RoleSemantics equals iRole, or null when none matches. iRole must not be
	 * null. A MatrixException is wrapped as a CfgException of kind ErrorGetSetData, and the
	 * iterator is closed in the finally block on every exit.
	 */
	public String queryConnectionPIDForPointingInstance(
			final Context iContext,
			final String iOwnerPhysicalId,
			final String iRole,
			final String iSelect) throws CfgException {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "queryConnectionPIDForPointingInstance");

		String connectionPID = null;

		final PathQuery pathQ = new PathQuery();
		pathQ.setVaultPattern("*");
		pathQ.setPathType("SemanticRelation");
		pathQ.setCriterion(PathQuery.ENDS_WITH, Arrays.asList(iOwnerPhysicalId));

		final StringList selects = new StringList();
		selects.add("attribute[RoleSemantics]");
		selects.add(iSelect);

		PathQueryIterator pathQueryIt = null;

		try {
			pathQueryIt = pathQ.getIterator(iContext, selects, (short) 60, null, false);
			while (pathQueryIt.hasNext()) {
				final PathWithSelect nextPath = (PathWithSelect) pathQueryIt.next();
				String pointingRole = nextPath.getSelectData("attribute[RoleSemantics]");

				if (iRole.equals(pointingRole)) {
					connectionPID = nextPath.getSelectData(iSelect);
					ConfigTrace.Trace("ConfigExpressionModeler", "Found the connection : " + connectionPID);
					break;
				}
			}
		} catch (final MatrixException the) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(the, EnumCfgException.ErrorGetSetData);
		} finally {
			if (null != pathQueryIt) {
				pathQueryIt.close();
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return connectionPID;
	}

	/**
	 * Returns the predefined configurations stored in the reference's VPMCfgConfiguration holders.
	 * When the CFG_ConfigurationFilterNoPCS flag is not enabled, the ids go as a set to the
	 * configuration filter service, which drops duplicates, and the order follows the returned
	 * map. When the flag is enabled, each id is wrapped in a VPMCfgConfigurationImpl in list
	 * order.
	 */
	public List<IProductConfiguration> getListOfPredefinedConfigurations(Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getListOfPredefinedConfigurations");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext,
					ConfigPandOService.CommandName.GET_LIST_OF_PREDEFINED_CONFIGURATIONS);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		final List<IProductConfiguration> result = new ArrayList<>();

		final List<String> listOfPredefinedConfigurationConnection = getConnectionsPID(iContext,
				"VPMCfgConfiguration");

		final IConfigFlagManager noPCSFlagManager = ConfigCommonServicesFactory
				.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ConfigurationFilterNoPCS);

		// canUseNoPCSArchitecture is the negation of the flag, so enabling the flag selects the
		// holder-based implementation.
		final boolean canUseNoPCSArchitecture = !noPCSFlagManager.isParameterEnabled(iContext);

		if (canUseNoPCSArchitecture) {
			final IConfigurationFilterServices serv = StaticMappingServicesFactory.getConfigurationFilterServices();
			final Set<String> listOfIDs = new HashSet<>();
			listOfIDs.addAll(listOfPredefinedConfigurationConnection);
			final Map<String, IConfigurationFilter> mapIDtoCF = serv.loadConfigurationFilters(iContext, listOfIDs);
			for (final Object element : mapIDtoCF.values()) {
				final IProductConfiguration fil = (IProductConfiguration) element;
				result.add(fil);
			}
		} else {
			for (final String preconfigurationConnectionPID : listOfPredefinedConfigurationConnection) {
				final VPMCfgConfigurationImpl predefinedConfig = new VPMCfgConfigurationImpl(iContext,
						preconfigurationConnectionPID);
				result.add(predefinedConfig);
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Number of Predefined Configurations : " + result.size());

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * User-defined configurations from getListOfProductConfigurations come first, followed by the
	 * predefined ones. The predefined call runs its own license check, so both checks must pass.
	 */
	@Override
	public List<IProductConfiguration> getListOfAllConfigurations(final Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getListOfAllConfigurations");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext,
					ConfigPandOService.CommandName.GET_LIST_OF_ALL_CONFIGURATIONS);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		final List<IProductConfiguration> result = new ArrayList<>();

		final List<IProductConfiguration> listOfUserDefinedConfigurations = getListOfProductConfigurations(iContext);
		for (final IProductConfiguration definedConfig : listOfUserDefinedConfigurations) {
			result.add(definedConfig);
		}

		final List<IProductConfiguration> listOfPredefinedConfigurations = getListOfPredefinedConfigurations(iContext);
		for (final IProductConfiguration preDefinedConfig : listOfPredefinedConfigurations) {
			result.add(preDefinedConfig);
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Number of Configurations : " + result.size());
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return result;
	}

	/**
	 * Creates a named predefined configuration from an XML filter. It checks its inputs and checks
	 * that every model the filter reads is attached. It then compiles the filter into expression
	 * data through the expression services and stores it, either through the configuration filter
	 * service or as a new VPMCfgConfiguration holder with semantic relations, using the same flag
	 * test as getListOfPredefinedConfigurations.
	 */
	public IProductConfiguration createPredefinedConfiguration(
			final Context iContext,
			final String iConfigName,
			final String iXMLExpr,
			final ConfigurationConstants.ExpressionView iView) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createPredefinedConfiguration");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext,
					ConfigPandOService.CommandName.CREATE_PREDEFINED_CONFIGURATION);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		String stringCfgExpressionView = null;

		if ((null == iConfigName) || iConfigName.isEmpty() || (null == iXMLExpr) || iXMLExpr.isEmpty()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Invalid input");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("Invalid input");
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "name      : " + iConfigName);
		ConfigTrace.Trace("ConfigExpressionModeler", "XMLFilter : " + iXMLExpr);

		// A reference without attached models cannot hold a predefined configuration, so the call
		// throws before the XML is read.
		final List<String> listOfAlreadyAttachedModels = getAttachedModels(iContext);
		if ((null == listOfAlreadyAttachedModels) || listOfAlreadyAttachedModels.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("No Model attached to this reference " + ReferencePhysicalID);

		}
		ConfigTrace.Trace("ConfigExpressionModeler", "attached models : " + listOfAlreadyAttachedModels);

		// Control input XMLFilter expression
		// For this , get model contexts
		Map mapResultContexts = ConfigurationNavigationServices
				.getModelContextIdsFromXML(iContext, iXMLExpr, true);

		List<String> listOfModelsFromExpression = new ArrayList<>();

		// Each map value is a StringList whose first element is the read status and whose second
		// is the model physical id. Only ReadSuccess entries count. Example: if the filter reads
		// M1 and M2 and only M1 is attached, the loop below throws and names M2.
		Set setContexts = mapResultContexts.keySet();
		for (Object strContextID : setContexts) {
			StringList strList = (StringList) mapResultContexts.get(strContextID);
			String strRead = strList.get(0);
			String strModelPID = strList.get(1);
			if (strRead.equals("ReadSuccess")) {
				listOfModelsFromExpression.add(strModelPID);
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "XML models : " + listOfModelsFromExpression);
		if ((null == listOfModelsFromExpression) || listOfModelsFromExpression.isEmpty()) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("No model retrieved from input XML expression " + iXMLExpr);
		}

		// Every model read from the expression must already be attached to this reference,
		// otherwise the call throws before anything is created.
		for (String modelPID : listOfModelsFromExpression) {
			if (!listOfAlreadyAttachedModels.contains(modelPID)) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Following Model has been found in the input XML expression but is not attached to the Reference " + modelPID);
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "generate the expression context");
		// A second read with the flag set to false gives the models whose dictionaries build the
		// expression context. The list is cleared and refilled rather than replaced.
		mapResultContexts = ConfigurationNavigationServices
				.getModelContextIdsFromXML(iContext, iXMLExpr, false);
		listOfModelsFromExpression.clear();

		setContexts = mapResultContexts.keySet();
		for (Object strContextID : setContexts) {
			StringList strList = (StringList) mapResultContexts.get(strContextID);
			String strRead = strList.get(0);
			String strModelPID = strList.get(1);
			if (strRead.equals("ReadSuccess")) {
				listOfModelsFromExpression.add(strModelPID);
			}
		}

		final ConfigDictionaryServices dicoServices = new ConfigDictionaryServices();
		final IConfigExpressionServices.ExpressionContext expContext = dicoServices
				.generateExpressionContextFromModels(iContext, listOfModelsFromExpression);

		final String xsdPath = ConfigExpressionXMLServices.getXSDPath(iContext);
		final IConfigExpressionServices service = ConfigServicesToolbox.getExpressionServices(iContext, xsdPath);

		// compute
		final IConfigExpressionServices.FilterXMLData data = new IConfigExpressionServices.FilterXMLData();
		data.xmlFilterExpression = iXMLExpr;

		ConfigTrace.Trace("ConfigExpressionModeler", "compute the expression data");
		IConfigExpressionServices.ExpressionCfgData expressionData = null;
		try {
			IConfigExpressionServices.CfgExpressionView cfgView = null;
			// Each supported view sets both the enum passed to the compiler and the code string
			// stored with the configuration. Any other view leaves both null. iView must not be
			// null, since toString is called on it.
			if (iView.toString().equalsIgnoreCase(
					IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT.toString())) {
				cfgView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;
				stringCfgExpressionView = "3";
			} else if (iView.toString().equalsIgnoreCase(
					IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE.toString())) {
				cfgView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE;
				stringCfgExpressionView = "1";
			} else if (iView.toString().equalsIgnoreCase(
					IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED.toString())) {
				cfgView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
				stringCfgExpressionView = "2";
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "calling generateFilterExpressionData");
			final IConfigExpressionServices.ExpressionCfgData[] result = service
					.generateFilterExpressionData(
							expContext,
							new IConfigExpressionServices.FilterXMLData[] { data },
							new IConfigExpressionServices.CfgExpressionView[] { cfgView });
			// One filter in must yield exactly one non-null result. Anything else throws, and no
			// holder is created.
			if (null == result || result.length != 1) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Unexpected size for generateFilterExpressionData output");
			}
			expressionData = result[0];
			ConfigTrace.Trace("ConfigExpressionModeler", "ExpressionData : " + expressionData);
			if (null == expressionData) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Null output returned by generateFilterExpressionData");
			}

		} catch (Exception eEx) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw eEx;
		}

		VPMCfgConfigurationImpl result = null;

		final IConfigFlagManager noPCSFlagManager = ConfigCommonServicesFactory
				.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ConfigurationFilterNoPCS);

		final boolean canUseNoPCSArchitecture = !noPCSFlagManager.isParameterEnabled(iContext);

		// With the flag not enabled, the filter service creates and returns the configuration
		// directly from the compiled form, definition, ordered dictionaries and UUIDs, and the
		// view code.
		if (canUseNoPCSArchitecture) {
			final IConfigurationFilterServices serv = StaticMappingServicesFactory.getConfigurationFilterServices();
			final IProductConfiguration configfil = (IProductConfiguration) serv
					.createAsVPMCfgConfiguration(
							iContext,
							ReferencePhysicalID,
							iConfigName,
							expressionData.exprCompiledForm,
							expressionData.exprDefinition,
							expressionData.listOfOrderedCriteriaDictionaries,
							expressionData.listOfOrderedCriteriaUUID,
							stringCfgExpressionView);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return configfil;
		} else {

			ConfigTrace.Trace("ConfigExpressionModeler", "create the connection");
			// create the predefined configuration.
			final String connectionPID = createConnection(iContext, "VPMCfgConfiguration");
			final VPMCfgConfigurationImpl preConfigurationConn = new VPMCfgConfigurationImpl(iContext, connectionPID);
			preConfigurationConn.setAttributes(iContext, iConfigName, expressionData, stringCfgExpressionView);

			preConfigurationConn.createSemanticRelations(iContext, expressionData, connectionPID);

			result = preConfigurationConn;

		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Deletes a predefined configuration and returns true on success. A null input throws. With
	 * the flag not enabled, the input must be a VPMCfgConfigurationFilterCfgFilter, since the cast
	 * fails for any other class.
	 */
	public boolean deletePredefinedConfiguration(final Context iContext,
			final IProductConfiguration iConfig)
					throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "deletePredefinedConfiguration");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext,
					ConfigPandOService.CommandName.DELETE_PREDEFINED_CONFIGURATION);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		boolean result = false;

		if (iConfig == null) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("ERROR: the input predefined configuration is null");
		}

		final IConfigFlagManager noPCSFlagManager = ConfigCommonServicesFactory
				.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ConfigurationFilterNoPCS);

		final boolean canUseNoPCSArchitecture = !noPCSFlagManager.isParameterEnabled(iContext);

		if (canUseNoPCSArchitecture) {
			final VPMCfgConfigurationFilterCfgFilter configfil = (VPMCfgConfigurationFilterCfgFilter) iConfig;
			configfil.delete(iContext);
			result = true;
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"First, delete all semantic relations from the predefined configuration connection");
			final ISRService srService = SemanticRelationsServices.getSRServices();
			final String predefinedConfigurationPID = iConfig.getPhysicalId(iContext);
			// The holder's semantic relations are deleted first, then the holder itself. A failure
			// deleting the relations is reported as "not a predefined configuration", and the
			// cause goes only to the trace.
			try {
				srService.deleteSR(iContext,
						new Oxid(predefinedConfigurationPID, "VPMCfgConfiguration", BaseKind.businessobject));
			} catch (final Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("ERROR: the input is not a predefined configuration");
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "Second, delete the connection");
			final VPMCfgConfigurationImpl preConfigurationConn = (VPMCfgConfigurationImpl) iConfig;
			if (null != preConfigurationConn) {
				preConfigurationConn.delete(iContext);
				result = true;
			}

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return result;
		}
	}

	/**
	 * Creates a VPMCfgInstanceConfiguration holder owned by the reference, sets its name, and
	 * creates its relations from the name and the given configuration. This happens only when
	 * static mapping is activated; otherwise it returns false without an error. It checks the same
	 * license command as deleteStaticMapping.
	 */
	public boolean createStaticMapping(final Context iContext,
			final String iName,
			final IProductConfiguration iConfig) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createStaticMapping");
		boolean result = false;

		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext,
					ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		if (ConfigServicesToolbox.getStaticMappingActivationParam().isStaticMappingEnabled(iContext)) {

			ConfigTrace.Trace("ConfigExpressionModeler", "The flag is on, create the connection");
			final String connectionPID = createConnection(iContext, "VPMCfgInstanceConfiguration");
			final VPMCfgInstanceConfigurationImpl preConfigurationConn = new VPMCfgInstanceConfigurationImpl(iContext,
					connectionPID);
			preConfigurationConn.setAttributes(iContext, iName);

			ConfigTrace.Trace("ConfigExpressionModeler", "create the semantic relations");
			preConfigurationConn.createSemanticRelations(iContext, iName, iConfig);

			result = true;
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler",
					"The flag is deactivated, it is forbidden to create static mapping");
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Finds the static mapping pointing at the instance through role
	 * CFG_ConfiguredInstanceReference7, reading owner.physicalid from the matching path. It
	 * deletes the mapping's relations and then the holder, and returns false when no mapping
	 * points at the instance. Unlike creation, it does not test the static mapping activation
	 * flag.
	 */
	public boolean deleteStaticMapping(Context iContext, String iOwnerPhysicalId) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteStaticMapping");

		boolean result = false;

		try {
			ConfigLicenseService.checkCfgLicenseGranted(iContext,
					ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
		} catch (final Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "get the connection");
		final String staticConfigurationPID = queryConnectionPIDForPointingInstance(iContext,
				iOwnerPhysicalId,
				"CFG_ConfiguredInstanceReference7",
				"owner.physicalid");

		if (staticConfigurationPID != null) {

			ConfigTrace.Trace("ConfigExpressionModeler", "delete the semantic relations");
			final ISRService srService = SemanticRelationsServices.getSRServices();
			try {
				srService.deleteSR(iContext, new Oxid(staticConfigurationPID,
						"VPMCfgInstanceConfiguration",
						BaseKind.businessobject));
			} catch (final Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"ERROR: during deletion of the semantic relations of the static mapping " + staticConfigurationPID);
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "delete the connection");
			final HolderBusExpression preConfigurationConn = new HolderBusExpression(iContext,
					staticConfigurationPID);
			preConfigurationConn.delete(iContext);
			result = true;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Starts from the inherited isConfigurable and can only clear it: for an XCAD value of "true"
	 * ignoring case, or a usage of exactly "3DPart". It never sets the field to true, so a false
	 * value stays false on later calls. Exceptions are traced and swallowed, and the current value
	 * is returned.
	 */
	@Override
	public boolean isConfigurable() throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "isConfigurable");

		try {
			ConfigTrace.Trace("ConfigExpressionModeler", "CAD interface exists? " + referenceXCAD);
			if ("true".equalsIgnoreCase(referenceXCAD)) {
				isConfigurable = false;
				ConfigTrace.Trace("ConfigExpressionModeler", "Is an XCAD reference ");
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "Is a 3DPart? " + referenceV_Usage);

			if ("3DPart".equals(referenceV_Usage)) {
				isConfigurable = false;
				ConfigTrace.Trace("ConfigExpressionModeler", "Is a " + referenceV_Usage);
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "isConfigurable ? " + isConfigurable);
		} catch (final Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error while retrieving attributes for XCADOrigin/3DPart");
			ConfigTrace.Trace("ConfigExpressionModeler", e);
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "isConfigurable = " + isConfigurable);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return isConfigurable;
	}

	@Override
	public String getID() {
		return referenceID;
	}

	@Override
	public String getPhysicalID() {
		return ReferencePhysicalID;
	}

	/**
	 * A change history value of "true", ignoring case, is enough on its own. Otherwise at least
	 * one enabled criterion and an authorization control value of "true" are both needed.
	 * isAnyCriteriaEnabled runs only when history is not "true", and its license checks can throw.
	 */
	public boolean isChangeValidationEnabled(Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "isChangeValidationEnabled");

		boolean result = false;

		if ("true".equalsIgnoreCase(referenceChangeHistory)) {
			result = true;
		} else if (isAnyCriteriaEnabled(iContext) && ("true".equalsIgnoreCase(referenceAuthControl))) {
			result = true;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Returns a map from instance physical id to instance type for the filterable instance types
	 * of this reference type, read from the reference's from-side connections in one select call.
	 * With no filterable type, it returns an empty map without a query.
	 */
	@Override
	public HashMap<String, String> getListOfInstancesLeafPID(Context iContext) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getListOfInstancesLeafPID");

		HashMap<String, String> result = new HashMap<>();

		final List<String> listOfFilterableInstanceTypes = TypeServices
				.getListOfIRPCFilterableInstanceTypesFromConfigurableReference(iContext, referenceType);

		ConfigTrace.Trace("ConfigExpressionModeler",
				"listOfFilterableInstanceTypes : " + listOfFilterableInstanceTypes);

		int iSize = listOfFilterableInstanceTypes.size();
		if (iSize > 0) {

			StringList slSelects = new StringList();
			String strInstanceType = null;
			String strPhysicalIdSelectable = null;
			String strInstanceTypeSelectable = null;

			// Each type adds two selects, one for physical ids and one for types, so they can be
			// paired below.
			for (String strInstance : listOfFilterableInstanceTypes) {
				slSelects.add("from[" + strInstance + "].physicalid");
				slSelects.add("from[" + strInstance + "].type");
			}

			final BusinessObjectWithSelectList bowsListObj = BusinessObject.getSelectBusinessObjectData(iContext,
					new String[] { referenceID }, slSelects);

			iSize = bowsListObj.size();
			for (int i = 0; i < iSize; i++) {
				final BusinessObjectWithSelect bows = (BusinessObjectWithSelect) bowsListObj.getElement(i);
				for (String strInstance : listOfFilterableInstanceTypes) {
					strInstanceType = strInstance;

					strPhysicalIdSelectable = "from[" + strInstanceType + "].physicalid";
					strInstanceTypeSelectable = "from[" + strInstanceType + "].type";

					StringList falPhysicalIds = bows.getSelectDataList(strPhysicalIdSelectable);
					StringList falInstanceTypes = bows.getSelectDataList(strInstanceTypeSelectable);

					// Ids and types are paired by position, so both lists must be non-empty and of
					// the same length, otherwise that type is skipped. An id found under several
					// types keeps the type written last.
					if ((falPhysicalIds != null) && (!falPhysicalIds.isEmpty())
							&& (falInstanceTypes != null) && (!falInstanceTypes.isEmpty())
							&& falPhysicalIds.size() == falInstanceTypes.size()) {

						ConfigTrace.Trace("ConfigExpressionModeler",
								"business object (" + (i + 1) + ") : " + falPhysicalIds + ", ref name : " + referenceName
										+ ", filterable instance type : " + strInstanceType);
						for (int j = 0; j < falPhysicalIds.size(); j++) {
							result.put(
									falPhysicalIds.get(j),
									falInstanceTypes.get(j));
						}
					}
				}
			}
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "no type to look for, no children instances");
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return result;
	}
}
