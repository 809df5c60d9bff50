/*
 * Stores and reads the applicability expression of a change through the superclass and its holder
 * object, and checks and synchronizes it. Reads take the attached model ids and the stored
 * compiled data, build a partial dictionary context and ask the expression engine for one XML
 * result, which is returned raw or XSL-transformed. Writes check the new XML's contexts, compile
 * it, store it, and then resynchronize impacted instances, but only while the publication status
 * is unpublished. finalizeAll and changeStatusCheck enforce the validation rules before a final
 * status is written. The decoupling flag set in the constructor selects the engine variant and the
 * accepted domain for every call, and each read that finds attached models refreshes the read-only
 * flag.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumPublicationStatus;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.plm.config.expression.services.OrderedString;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgDetailedFalseExpressionInEffectivity;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.FalseStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgChangeRefPublicationStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgReturnStatusGlobal;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ResultGetXML;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.XMLAndStatus;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.exceptions.ImmutabilityException;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * 
 * XML applicability Expression
 * 
 *
 */
public class ApplicabilityExpression extends ConfigEngineExpression implements IApplicabilityExpression {
	/**
	 * Name of the holder attribute that keeps the publication status. getPublicationStatus reads
	 * it and setPublicationStatus writes it, so both depend on this one name.
	 */
	private static final String ATTRIBUTE_NAME_PUBLICATION_STATUS = "Publication Status";
	/**
	 * Read once in the constructor. It is passed to every expression-engine lookup and picks the
	 * domain setExpressions accepts: change-evolution when true, plain change when false. If
	 * reading the parameter throws, it stays false.
	 */
	private boolean _decoupling = false;
	/**
	 * Cleared and then recomputed by each getInternalExpression call that finds attached models,
	 * so it reflects only the latest read. A read that returns early because no model is attached
	 * leaves the previous value in place. isApplicabilityReadOnlyForCurrentUser returns it.
	 */
	private boolean ReadOnlyApplicabilityForCurrentUser = false;

	/**
	 * Constructor
	 * 
	 * @param context Current context
	 * @param objExpr Corresponding object holder
	 */
	public ApplicabilityExpression(final Context context, final HolderObjExpression objExpr) {
		// The superclass receives the holder first, because getExpressionObjHolder and the
		// inherited set and generate methods rely on it.
		super(context, objExpr);
		ConfigTrace.TraceIn("MasterExpression", "ApplicabilityExpression");
		ConfigTrace.Trace("MasterExpression",
				"Partial load of the dictionary based on XML and expression Cfg data is activated");
		ConfigTrace.Trace("MasterExpression",
				"New faster way to save ER effectivities and dependencies, going through expression modeler code");
		// A failure to read the decoupling parameter is only traced, so construction never fails
		// here and the instance uses the non-decoupled engine and domain.
		try {
			_decoupling = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	/**
	 * get expression without P-O
	 * 
	 */
	public String getExpressionWithoutPAndOIssues(final Context context, final EnumTypeExpr inExpType)
			throws CfgException {
		// Delegates with withoutPAndOIssues set to true and without descriptions. Reads on this
		// path never overwrite the cached XML expression.
		ConfigTrace.TraceIn("MasterExpression", "getExpressionWithoutPAndOIssues");

		String result = getInternalExpression(context, inExpType, false, true);

		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	/**
	 * get expression
	 * 
	 */
	@Override
	public String getExpression(final Context context, final EnumTypeExpr inExpType) throws CfgException {
		// Same as getExpressionAndDescription without descriptions. Because withoutPAndOIssues is
		// false, this path also refreshes the cached XML.
		ConfigTrace.TraceIn("MasterExpression", "getExpression");

		String result = getInternalExpression(context, inExpType, false, false);

		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	public String getExpression(final Context context, final CfgDomain inDomain, final EnumTypeExpr inExpType)
			throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "getExpression");
		String result = null;
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	public String getExpressionAndDescription(final Context context, final EnumTypeExpr inExpType,
			boolean withDescription) throws CfgException {
		// withDescription is forwarded both to the partial dictionary loader and to the engine's
		// XML generation. getExpressionAsJson calls this method twice with true.
		ConfigTrace.TraceIn("MasterExpression", "getExpressionAndDescription");

		String result = getInternalExpression(context, inExpType, withDescription, false);

		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	/**
	 * Rebuilds the expression from the stored compiled data rather than from a stored text. It
	 * retrieves the attached model ids, computes a partial expression context, asks the engine for
	 * exactly one XML result, optionally caches it, and returns it in the requested form. Every
	 * exit, normal or exceptional, traces out first.
	 */
	private String getInternalExpression(final Context context, final EnumTypeExpr inExpType, boolean withDescription,
			boolean withoutPAndOIssues) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "getInternalExpression");

		String result = null;
		if (null == result) {
			try {
				// If no model id is attached, the method returns an empty string for any
				// inExpType. It does not consult the engine, update the cache or change the
				// read-only flag.
				List<String> attachedModels = getExpressionObjHolder().retrieveExpressionModelIds(context);
				// Initialize expression as empty, NO Expression in XML case
				if (null == attachedModels || attachedModels.isEmpty()) {
					ConfigTrace.TraceOut("MasterExpression");
					return "";
				} else {
					// The compiled data of the stored expression. It feeds both the dictionary
					// loader and the engine, so only what this expression uses gets loaded.
					ExpressionCfgData apllicabilityData = generateExpressionConfigData(context);
					// Cleared before the loader runs, so a read-only result from an earlier read
					// cannot carry over into this one.
					ReadOnlyApplicabilityForCurrentUser = false;
					ExpressionContext exprContext = new ExpressionContext();
					ConfigPartialDictionaryLoader dictionaryLoader = new ConfigPartialDictionaryLoader(withDescription,
							withoutPAndOIssues);
					// The null argument takes the place of new expression texts, so the context is
					// built from the stored data and the attached model ids only.
					dictionaryLoader.computePartialExpressionContext(context, exprContext, null, apllicabilityData,
							attachedModels);
					ConfigTrace.Trace("MasterExpression", "expressionContext : " + exprContext);
					// A READ_ONLY usage mode only sets the flag. The read still goes on and
					// returns the XML.
					if (exprContext.getUsageMode() == ExpressionCtxtUsageMode.READ_ONLY) {
						ReadOnlyApplicabilityForCurrentUser = true;
						ConfigTrace.Trace("MasterExpression",
								"The applicability is 'read-only' for the current user as it is using criteria not accessible to the user");
					}

					IConfigExpressionServices engine = ConfigServicesToolbox.getExpressionServices(context,
							ConfigExpressionXMLServices.getXSDPath(context), _decoupling);
					ExpressionCfgData[] inXmlExprs = { apllicabilityData };
					ResultGetXML inXmls = engine.getXMLExpressionForChange(exprContext, inXmlExprs, withDescription);
					// Any global status other than CFG_ALL_OK is treated as an engine error, even
					// if the result list was filled.
					if (inXmls.globalStatus != CfgReturnStatusGlobal.CFG_ALL_OK) {
						ConfigTrace.Trace("MasterExpression", "getXMLExpressionForChange returns : " + inXmls.globalStatus);
						ConfigTrace.TraceOut("MasterExpression");
						throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,
								"Retrieved an error for the computed XML applicability expression");
					}
					// One input was sent, so exactly one entry is expected back. An empty list, a
					// null list or a list with several entries all raise ErrorConfigEngineOutput.
					if (null == inXmls.XmlAndStatusList || 1 != inXmls.XmlAndStatusList.size()) {
						ConfigTrace.Trace("MasterExpression",
								"Retrieved a null or not expected list size for the computed XML applicability expression");
						ConfigTrace.TraceOut("MasterExpression");
						throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,
								"Retrieved a null or not expected list size for the computed XML applicability expression");
					}
					XMLAndStatus xmlAndStatus = inXmls.XmlAndStatusList.get(0);
					if (null == xmlAndStatus) {
						ConfigTrace.Trace("MasterExpression",
								"Retrieved a null for the computed XML applicability expression");
						ConfigTrace.TraceOut("MasterExpression");
						throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,
								"Retrieved a null for the computed XML applicability expression");
					}
					result = xmlAndStatus.xml;
					if (null == result) {
						ConfigTrace.TraceOut("MasterExpression");
						throw new CfgException(EnumCfgException.ErrorConfigEngineOutput,
								"Retrieved a null XML expression for applicability");
					}
				}

				// Only reads that keep P and O issues refresh the cache. withDescription does not
				// gate this, so a read with descriptions also overwrites the cached XML.
				if (!withoutPAndOIssues) {
					// Save the computed XML expression in the cache
					setCachedXMLExpression(result);
				}
			} catch (CfgException exc) {
				// A CfgException is rethrown unchanged to keep its code. Any other exception from
				// the block is wrapped as ErrorInitializingEngine.
				ConfigTrace.Trace("MasterExpression", exc);
				ConfigTrace.TraceOut("MasterExpression");
				throw exc;
			} catch (Exception exc) {
				ConfigTrace.Trace("MasterExpression", exc);
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(exc, EnumCfgException.ErrorInitializingEngine);
			}
		}
		ConfigTrace.Trace("MasterExpression", "XML expression : " + result);
		// TypeXML returns the raw XML. TypeXSLTransformed goes through formatExpression, and its
		// failures become ErrorXMLTransformation. Any other type is refused. A null inExpType
		// makes the switch throw NullPointerException outside the try.
		switch (inExpType) {
		case TypeXML:
			ConfigTrace.TraceOut("MasterExpression");
			return result;
		case TypeXSLTransformed:
			try {
				ConfigTrace.TraceOut("MasterExpression");
				return ConfigExpressionXMLServices.formatExpression(context, result);
			} catch (Exception e) {
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(e, EnumCfgException.ErrorXMLTransformation);
			}
		default:
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Input type expression isn't supported");
		}
	}

	/**
	 * Only the change and change-evolution domains are accepted, checked before any read. The
	 * result object carries contexts, expressionTXT and expressionXML, or an error member if any
	 * later step fails.
	 */
	public JsonObjectBuilder getExpressionAsJson(final Context context, final CfgDomain inDomain) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "getExpressionAsJson");
		JsonObjectBuilder result = Json.createObjectBuilder();

		if ((inDomain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
				&& (inDomain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)) {
			CfgException exc = new CfgException(EnumCfgException.ErrorNotUsingCorrectDomain,
					"ERROR : input domain is not support for Applicability(" + inDomain + ")");
			ConfigTrace.TraceOut("MasterExpression");
			throw exc;
		}
		try {
			// Both reads ask for descriptions, so each also refreshes the cached XML. The raw XML
			// is used for the context lookup and is returned as expressionXML.
			String xML = getExpressionAndDescription(context, EnumTypeExpr.TypeXML, true);

			String expression = getExpressionAndDescription(context, EnumTypeExpr.TypeXSLTransformed, true);

			// Keys are attachment ids. Each value list holds a read status at index 0 and a model
			// name at index 1.
			Map<String, StringList> contextsListMap = ConfigurationNavigationServices
					.getModelContextIdsAndNamesFromXML(context, xML, false);

			// first we collect this list into a map (key,value) => (attachmentId,modelName)
			// only the contexts that could be read are kept
			Map<String, String> modelIdAndNames = new HashMap<String, String>();
			for (String attachmentID : contextsListMap.keySet()) {
				StringList tmpStringList = contextsListMap.get(attachmentID);
				String status = tmpStringList.get(0);
				String modelName = tmpStringList.get(1);

				// Contexts whose status is not ReadSuccess are dropped silently here, whereas
				// computeExpressionConfigData refuses them.
				if (status.equals("ReadSuccess")) {
					modelIdAndNames.put(attachmentID, modelName);
				}
			}

			JsonArrayBuilder contexts = Json.createArrayBuilder();
			// modelIdAndNames is a HashMap, so the order of the contexts array is not defined.
			for (Entry<String, String> model : modelIdAndNames.entrySet()) {
				String modelName = model.getValue();
				String modelId = model.getKey();
				JsonObjectBuilder currentModel = Json.createObjectBuilder();

				currentModel.add("name", modelName);
				currentModel.add("id", modelId);

				contexts.add(currentModel);
			}
			result.add("contexts", contexts); // Add the array to JsonObjectBuilder
			result.add("expressionTXT", expression);
			result.add("expressionXML", xML);

		} catch (Exception e) {
			// Any failure in the try is reported as a localized error member instead of being
			// thrown, and the builder keeps whatever members were added before the failure.
			ConfigTrace.Trace("MasterExpression", "Exception : " + e);
			result.add("error", ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
					"Change.Error.ApplicabilityRead", "Error while reading the applicability"));
		}
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	@Override
	public boolean setExpression(final Context context, final String inExpr) throws CfgException {
		// The expression is stored first. Only when the superclass returns true is the publication
		// status checked and the impacted instances resynchronized. The status check therefore
		// runs after the superclass call has written the expression.
		ConfigTrace.TraceIn("MasterExpression", "setExpression");
		// Used only for the trace of how many filterables the synchronization touched.
		int impactedInstances = 0;
		boolean result = false;
		// Update the expression in database
		try {
			result = super.setExpression(context, inExpr);
		} catch (CfgException exc) {
			ConfigTrace.Trace("MasterExpression", exc);
			ConfigTrace.TraceOut("MasterExpression");
			throw exc;
		}
		// Then we have to recompute the effectivities of all the instances attached to
		// the apply
		if (result) {
			ConfigTrace.Trace("MasterExpression",
					"We have to recompute the effectivities of the instances even if the input applicability is empty");

			// The status read here is also the one passed to synchronizeAll, so synchronization
			// runs against the unpublished state.
			EnumPublicationStatus status = getPublicationStatus(context);
			if (status != EnumPublicationStatus.Applicability_Unpublished) {
				CfgException exc = new CfgException(EnumCfgException.ErrorGetSetData,
						"ERROR : it is not allowed to edit the applicability of a validated or rejected change.");
				// If posting the MQL notice fails, that is only traced; the exception is thrown
				// either way.
				if (!exc.toMqlNotice(context)) {
					ConfigTrace.Trace("MasterExpression", "warning creation of Notice failed");
				}
				ConfigTrace.TraceOut("MasterExpression");
				throw exc;
			}

			// With migration mode set in the context's custom data, the method returns true
			// without synchronizing anything.
			if (isMigrationModeNoSynchronize(context)) {
				ConfigTrace.Trace("MasterExpression",
						"Migration Mode activated, no synchronization done");
			} else {
				impactedInstances = synchronizeAll(context, status, false);
				ConfigTrace.Trace("MasterExpression", "nb filterables impacted by set applicability : "
						+ impactedInstances);
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	@Override
	public boolean setExpressions(Context context, CfgExpressionDomain[] expressions) throws CfgException {
		// Accepts exactly one expression whose domain matches the decoupling mode and returns
		// false otherwise without storing. Example: with decoupling on, a single
		// CFG_DOMAIN_CONFIG_CHANGE entry gives false; with decoupling off, the same entry is
		// stored.
		ConfigTrace.TraceIn("MasterExpression", "setExpressions");
		boolean result = false;
		int impactedInstances = 0;
		// An empty array or one with two or more entries returns false at once, before any domain
		// check.
		if (expressions.length != 1) {
			ConfigTrace.TraceOut("MasterExpression");
			return result;
		}
		if (_decoupling) {
			if (expressions[0].ExpressionDomain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
				ConfigTrace.TraceOut("MasterExpression");
				return result;
			}
		} else {
			if (expressions[0].ExpressionDomain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
				ConfigTrace.TraceOut("MasterExpression");
				return result;
			}
		}
		ConfigTrace.Trace("MasterExpression", expressions[0].toString());
		// Update the expression in database
		try {
			// Uses the superclass overload that takes the domain-tagged expression. The rest
			// mirrors setExpression, with an extra trace of the refusal message.
			result = super.setExpression(context, expressions[0]);
		} catch (CfgException exc) {
			ConfigTrace.Trace("MasterExpression", exc);
			ConfigTrace.TraceOut("MasterExpression");
			throw exc;
		}
		// Then we have to recompute the effectivities of all the instances attached to
		// the apply
		if (result) {
			ConfigTrace.Trace("MasterExpression",
					"We have to recompute the effectivities of the instances even if the input applicability is empty");

			EnumPublicationStatus status = getPublicationStatus(context);
			// Same rule as setExpression: any status other than Applicability_Unpublished is
			// refused after the store has returned true.
			if (status != EnumPublicationStatus.Applicability_Unpublished) {
				CfgException exc = new CfgException(EnumCfgException.ErrorGetSetData,
						"ERROR : it is not allowed to edit the applicability of a validated or rejected change.");
				ConfigTrace.Trace("MasterExpression", "setExpressions failed [" + exc.getMessage() + "]");
				if (!exc.toMqlNotice(context)) {
					ConfigTrace.Trace("MasterExpression", "warning creation of Notice failed");
				}
				ConfigTrace.TraceOut("MasterExpression");
				throw exc;
			}

			if (isMigrationModeNoSynchronize(context)) {
				ConfigTrace.Trace("MasterExpression",
						"Migration Mode activated, no synchronization done");
			} else {
				// Update the Filterables impacted by the set
				impactedInstances = synchronizeAll(context, status, false);
				ConfigTrace.Trace("MasterExpression", "nb filterables impacted by set applicability : "
						+ impactedInstances);
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	/**
	 * Get the publication status attribute of the expression
	 * 
	 * @param context The input context
	 * @return The current publication status of the expression
	 * @throws CfgException publication status not valid
	 */
	protected EnumPublicationStatus getPublicationStatus(final Context context) throws CfgException {
		// Reads the attribute text from the holder and maps it with
		// EnumPublicationStatus.fromValue. The value is not cached, so each call reads the holder
		// again.
		ConfigTrace.TraceIn("MasterExpression", "getPublicationStatus");

		String status = this.getExpressionObjHolder().getAttribute(context, ATTRIBUTE_NAME_PUBLICATION_STATUS)
				.getValue();

		ConfigTrace.TraceOut("MasterExpression");
		return EnumPublicationStatus.fromValue(status);
	}

	/**
	 * Set the publication status attribute of the expression
	 * 
	 * @param context The input context
	 * @param status  The status to set
	 * @throws CfgException publication status not valid
	 */
	private void setPublicationStatus(final Context context, final EnumPublicationStatus status) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "setPublicationStatus");

		// Writes the enum's stored value, which is the inverse of the mapping in
		// getPublicationStatus.
		this.getExpressionObjHolder().setAttribute(context, ATTRIBUTE_NAME_PUBLICATION_STATUS, status.getValue());

		ConfigTrace.TraceOut("MasterExpression");
	}

	/**
	 * Synchronize all the objects impacted by a change of applicability
	 * 
	 * @param context    Current context
	 * @param status     Publication status to synchronize with
	 * @param finalizing true when called while finalizing the applicability
	 * @return the number of impacted instances
	 * @throws CfgException
	 */
	private int synchronizeAll(final Context context, final EnumPublicationStatus status, final boolean finalizing)
			throws CfgException {
		// Runs the synchronization under the user agent context. Because of try-with-resources,
		// the previous context is restored when the block exits, on success or on failure. The
		// manager is given this expression and the finalizing flag, and the count it returns is
		// passed back to the caller.
		ConfigTrace.TraceIn("MasterExpression", "synchronizeAll");
		int nbImpactedInstances = 0;

		// Switch to user agent context
		try (ConfigContextUtil clo = ConfigContextUtil.switchToUserAgent(context, "MasterExpression")) {
			// Use of try WithResource will guaranty that the close command will be
			// processed, we don't need a try catch here
			try {
				ApplicabilitySynchronizationManager synchroManager = new ApplicabilitySynchronizationManager(context,
						this, finalizing);
				nbImpactedInstances = synchroManager.synchronizeImpactedInstances(context, status);
			} catch (Exception e) {
				ConfigTrace.Trace("MasterExpression", e);
				throw e;
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
		return nbImpactedInstances;
	}

	/**
	 * Finalize the synchronize all the objects impacted by a change
	 * 
	 * @param context     Current context
	 * @param finalStatus Final publication status to set
	 * @throws CfgException
	 */
	public int finalizeAll(final Context context, final EnumPublicationStatus finalStatus) throws CfgException {
		// The target must be a final state and the stored state must not be, and a stored
		// expression must not be false or partially false. The new status is written before
		// synchronization; if either step fails, the previous status is written back and the error
		// rethrown. Returns the number of filterables synchronized.
		ConfigTrace.TraceIn("MasterExpression", "finalizeAll");
		// Check the validity of the publication Status
		if (!finalStatus.isFinalState()) {
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorInputParameter,
					"Input publication status isn't a final state : " + finalStatus);
		}

		// Backup the current status to be able to reset it in case of error
		EnumPublicationStatus currentStatus = getPublicationStatus(context);

		// a) Check the status of the applicability
		if (currentStatus.isFinalState()) {
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorInputParameter,
					"Applicability expression is already in a final state : " + currentStatus);
		}

		// b) Check if the applicability is not "false" or "false partially"
		ExpressionCfgData data = generateExpressionConfigData(context);
		// A null compiled form means there is no expression. That case skips the falseness check
		// and still finalizes.
		if (null == data) {
			ConfigTrace.Trace("MasterExpression", "There is no applicability expression");
		} else {
			FalseStatus eRes = FalseStatus.Expression_Valid;
			try {
				IConfigExpressionOperationServices cfgExprOpeServices = ConfigServicesToolbox
						.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context));
				CfgDetailedFalseExpressionInEffectivity cfgDetailedFalse = new CfgDetailedFalseExpressionInEffectivity();
				ConfigTrace.Trace("MasterExpression",
						"Applicability compiled form to check : " + data.exprCompiledForm);
				// Same check as notFalseExpression, but it fails with a fixed message instead of a
				// localized one.
				eRes = cfgExprOpeServices.getFalseExpressionDetailsInApplicability(data.exprCompiledForm,
						cfgDetailedFalse);
			} catch (Exception e) {
				ConfigTrace.Trace("MasterExpression", "exception : " + e);
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(EnumCfgException.ErrorExpressionInvalidated, e.getMessage());
			}
			if ((eRes == FalseStatus.Expression_False) || (eRes == FalseStatus.Expression_PartiallyFalse)) {
				ConfigTrace.Trace("MasterExpression",
						"Error, The applicability expression is false or partially false, cannot validate the Change Action");
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(EnumCfgException.ErrorExpressionInvalidated,
						"The applicability expression is false or partially false, cannot validate the Change Action");
			}
		}

		int nbFilterables = 0;
		try {
			// step 1: update publication status.
			try (ConfigContextUtil clo = ConfigContextUtil.switchToUserAgent(context)) {
				// Written before the synchronization, so the manager runs against the final status
				// already stored in the database.
				setPublicationStatus(context, finalStatus);
			}

			// Step 2: call synchronize all : consider all the impacted instances even
			// for those that are validated
			nbFilterables = this.synchronizeAll(context, finalStatus, true);
		} catch (Exception exc) {
			ConfigTrace.Trace("MasterExpression", exc);
			// The restore also runs under the user agent. If it fails, a new UnknownError is
			// thrown and the original exception survives only in the trace.
			try (ConfigContextUtil clo = ConfigContextUtil.switchToUserAgent(context)) {
				ConfigTrace.Trace("MasterExpression",
						"Resetting the publication status in the DB. Value used: " + currentStatus);
				this.setPublicationStatus(context, currentStatus);
			} catch (Exception exc2) {
				ConfigTrace.Trace("MasterExpression", exc2);
				ConfigTrace.TraceOut("MasterExpression");
				throw new CfgException(exc2, EnumCfgException.UnknownError,
						"Unable to reset the publication status : " + exc2.getMessage());
			}
			ConfigTrace.TraceOut("MasterExpression");
			// A CfgException keeps its own code; anything else is wrapped as UnknownError with its
			// message.
			if (exc instanceof CfgException) {
				throw (CfgException) exc;
			}
			throw new CfgException(exc, EnumCfgException.UnknownError, exc.getMessage());
		}

		ConfigTrace.TraceOut("MasterExpression");
		return nbFilterables;
	}

	@Override
	protected boolean createExtensionInterface(final Context context) throws CfgException {
		// Adds the named extension interface to the holder and returns the holder's own result.
		return this.getExpressionObjHolder().addInterface(context, "Applicability Expression");
	}

	/**
	 * True when at least one attached context is of a GenericPLMItem kind and not a Model kind.
	 * The attached models are collected but ignored.
	 */
	public boolean isxRevision(Context context) throws CfgException {
		boolean result = false;
		HashSet<String> attachedModels = new HashSet<String>();
		HashSet<String> attachedXRevisions = new HashSet<String>();
		this.getAttachedContexts(context, attachedModels, attachedXRevisions);
		if (attachedXRevisions.size() > 0) {
			ConfigTrace.Trace("MasterExpression", "The applicability contains xRevision graphs");
			result = true;
		}
		return result;
	}

	@Override
	protected ExpressionCfgData computeExpressionConfigData(final Context context, final String inNewExpr,
			final ExpressionContext exprContext) throws CfgException {
		// Checks a new XML expression before it is stored, then compiles it. It snapshots the
		// current attachments and reads the contexts named in the new XML. It refuses unreadable
		// contexts, a mix of Models and xRevision graphs, used graphs that would be removed, and
		// duplicated graph UUIDs. It then builds a partial context and asks the engine for the
		// compiled data.
		ConfigTrace.TraceIn("MasterExpression", "computeExpressionConfigData");
		ConfigTrace.Trace("MasterExpression", "inNewExpr : " + inNewExpr);

		HashSet<String> attachedModels = new HashSet<String>();
		HashSet<String> attachedXRevisions = new HashSet<String>();
		// The snapshot comes from the holder before the new expression is stored, so
		// attachedXRevisions lists the graphs attached now. checkForRemovedGraphs compares it with
		// the new XML.
		this.getAttachedContexts(context, attachedModels, attachedXRevisions);
		if (attachedModels.size() > 0) {
			ConfigTrace.Trace("MasterExpression",
					"Before setting the new applicability, the attached Models are : " + attachedModels);
		} else if (attachedXRevisions.size() > 0) {
			ConfigTrace.Trace("MasterExpression",
					"Before setting the new applicability, the attached xRevision graphs are : " + attachedXRevisions);
		} else {
			ConfigTrace.Trace("MasterExpression",
					"Before setting the new applicability, there is no attached contexts (Model or xRevision) on the applicability");
		}
		ExpressionCfgData outExprCfgData = null;

		List<String> modelIds = new ArrayList<String>();
		HashMap<String, String> refAndUUIDs = new HashMap<String, String>();

		try {
			boolean containsModel = false;
			boolean containsxRevisions = false;
			HashSet<String> xRevisionsIds = new HashSet<String>();
			// Retrieve the list of the models IDs
			Map<String, StringList> contextsListMap = ConfigurationNavigationServices.getModelContextIdsFromXML(context,
					inNewExpr, true, null, null, null, refAndUUIDs);

			// Each value lists the status, name and kind at indices 0, 1 and 2. The call also
			// fills refAndUUIDs with reference-to-graph-UUID pairs. The index 1 value is what goes
			// into modelIds and xRevisionsIds.
			for (String attachmentID : contextsListMap.keySet()) {
				StringList tmpStringList = contextsListMap.get(attachmentID);
				String status = tmpStringList.get(0);
				String modelName = tmpStringList.get(1);
				String modelKind = tmpStringList.get(2);
				if (status.equals("ReadSuccess")) {
					modelIds.add(modelName);
					// A readable context of any other kind is still added to modelIds, but sets
					// neither flag.
					if (modelKind.equals("isxRevision")) {
						containsxRevisions = true;
						xRevisionsIds.add(modelName);
					} else if (modelKind.equals("isModel")) {
						containsModel = true;
					}
				} else {
					// Any context that was not read successfully aborts the whole set, unlike
					// getExpressionAsJson, which skips it.
					throw new Exception("The Model " + attachmentID
							+ " has been found in the input XML expression but is not accessible or does not exist");
				}
			}
			// Example: one isModel entry plus one isxRevision entry sets both flags and the
			// expression is refused.
			if ((containsxRevisions == true) && (containsModel == true)) {
				ConfigTrace.Trace("MasterExpression",
						"The applicability is using xRevision graph and Model, it is not supported");
				throw new Exception(
						"The applicability is using xRevision graph and Model, it is not supported");
			}
			// Methodology to set the applicability expression is the following:
			// If the user tries to remove a graph (xRevision of other) that is already
			// attached to a CA that
			// has at least one. Set of the expression will be refused.
			checkForRemovedGraphs(context, attachedXRevisions, xRevisionsIds);
		} catch (Exception exc) {
			// Every failure in this block, including a CfgException raised by
			// checkForRemovedGraphs, is rewrapped as AccessDeniedInContext with the original text.
			ConfigTrace.Trace("MasterExpression", exc);
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(exc, EnumCfgException.AccessDeniedInContext, exc.toString());
		}

		// Check if there are no duplicated xRevisions graphs in the applicability
		if (refAndUUIDs.size() > 0) {
			HashSet<String> xRevisionsGraphsUUIDs = new HashSet<String>();
			for (String referencesPId : refAndUUIDs.keySet()) {
				String xRevisionGraphUUID = refAndUUIDs.get(referencesPId);
				if ((null == referencesPId) || (referencesPId.isEmpty()) || (null == xRevisionGraphUUID)
						|| (xRevisionGraphUUID.isEmpty())) {
					//Do not consider this empty entrries
					continue;
				}
				if (xRevisionsGraphsUUIDs.contains(xRevisionGraphUUID)) {
					// Duplicate found!
					ConfigTrace.Trace("MasterExpression", "The graph identified by the reference " + referencesPId + " is already in the applicability");
					ConfigTrace.TraceOut("MasterExpression");
					throw new CfgException(EnumCfgException.ErrorGetSetData,
							"The graph identified by the reference " + referencesPId + " is already in the applicability");
				} else {
					xRevisionsGraphsUUIDs.add(xRevisionGraphUUID);
				}
			}
		} 

		ConfigTrace.Trace("MasterExpression", "model IDs as list : " + modelIds.toString());

		// Compute the map of the configuration data
		try {
			IConfigExpressionServices engine = ConfigServicesToolbox.getExpressionServices(context,
					ConfigExpressionXMLServices.getXSDPath(context), _decoupling);
			ConfigPartialDictionaryLoader dictionaryLoader = new ConfigPartialDictionaryLoader(false);
			String[] inNewExpressions = { inNewExpr };
			dictionaryLoader.setCheckFrozenCriteriaInExpr(0);
			try {
				// The reference map is handed over before computing the context, so the loader can
				// resolve the graphs named in the new XML.
				dictionaryLoader.setMapReferenceToxRevisionGraph(refAndUUIDs);
				// Here the new expression text is given and the stored data is null, the reverse
				// of a read. The model ids come from the new XML, not from the current
				// attachments.
				dictionaryLoader.computePartialExpressionContext(context, exprContext, inNewExpressions, null, modelIds);
			} catch (CfgException exc) {
				ConfigTrace.Trace("MasterExpression", exc);
				throw exc;
			}

			ExpressionCfgData[] outExprDatas = engine.generateChangeExpressionData(exprContext,
					new String[] { inNewExpr });

			// Exactly one non-null compiled result is required for the one input expression.
			if ((null == outExprDatas) || (outExprDatas.length != 1) || ((null == outExprDatas[0]))) {
				throw new CfgException(new Exception(), EnumCfgException.ErrorInitializingEngine);
			}
			outExprCfgData = outExprDatas[0];
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", e);
			ConfigTrace.TraceOut("MasterExpression");
			// An ImmutabilityException is reported as ErrorFrozenEvolutionImpacted. Any other
			// exception, including a CfgException raised inside this try, is wrapped as
			// ErrorConfigEngineOutput.
			if (e instanceof ImmutabilityException) {
				throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, e.getLocalizedMessage());
			}
			throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput);
		}

		ConfigTrace.Trace("MasterExpression", "Output ExpressionCfgData : " + outExprCfgData);

		ConfigTrace.TraceOut("MasterExpression");
		return outExprCfgData;
	}

	public ChangeRefData generateChangeRefData(final Context context) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "generateChangeRefData");
		// Fills the change reference from the holder: physical id, name, publication status
		// converted through its stored value, an empty description, and the compiled data. The
		// compiled data can be null when no expression is stored, as the check in finalizeAll
		// allows.
		ChangeRefData result = new ChangeRefData();
		result.UUID = this.getExpressionObjHolder().getPhysicalId(context);
		ConfigTrace.Trace("MasterExpression", "PID : " + result.UUID);
		result.description = "";
		result.publicationStatus = CfgChangeRefPublicationStatus
				.fromPublicationStatusValue(getPublicationStatus(context).getValue());
		ConfigTrace.Trace("MasterExpression", "calling this.getExpressionObjHolder().getName");
		result.name = this.getExpressionObjHolder().getName(context);
		ConfigTrace.Trace("MasterExpression", "Name : " + result.name);
		result.binaryExpression = generateExpressionConfigData(context);
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	/**
	 * Switches to the user agent only when useUserAgentContext is true, and restores the context
	 * on exit. The synchronization manager fills the list.
	 */
	public List<String> getImpactedFilterables(final Context context, final boolean useUserAgentContext)
			throws Exception {
		List<String> impactedFilterables = new ArrayList<String>();
		ConfigTrace.TraceIn("MasterExpression", "getImpactedFilterables");

		try (ConfigContextUtil clo = ConfigContextUtil.switchToUserAgentIfRequested(context, useUserAgentContext,
				"MasterExpression");) {
			ApplicabilitySynchronizationManager synchroManager = new ApplicabilitySynchronizationManager(context, this,
					false);
			synchroManager.getImpactedFilterables(impactedFilterables);
		}

		ConfigTrace.TraceOut("MasterExpression");
		return impactedFilterables;
	}

	@Override
	public List<String> getAttachedModels(final Context context) throws CfgException {
		// Returns the UUIDs of every Expression Context path in the OrderedString sort order,
		// whatever its type, so xRevision graphs are included too.
		ConfigTrace.TraceIn("MasterExpression", "getAttachedModels");
		List<String> modelIds = new ArrayList<String>();
		List<OrderedString> orderedContexts = this.getExpressionObjHolder().getPaths(context, "Expression Context");
		Collections.sort(orderedContexts);
		for (OrderedString currentContext : orderedContexts) {
			modelIds.add(currentContext._UUID);
		}
		ConfigTrace.TraceOut("MasterExpression");
		return modelIds;
	}

	private void getAttachedContexts(final Context context, HashSet<String> attachedModelsIds,
			HashSet<String> attachedxRevisionsIds) throws CfgException {
		// Sorts the attachments into two sets. The Model kind is tested first, so a type that is a
		// kind of both lands in the models set. Types of neither kind, and paths whose type check
		// throws, are skipped and only traced.
		ConfigTrace.TraceIn("MasterExpression", "getAttachedContexts");

		List<OrderedString> orderedContexts = this.getExpressionObjHolder().getPaths(context, "Expression Context");
		Collections.sort(orderedContexts);
		for (OrderedString currentContext : orderedContexts) {
			ConfigTrace.Trace("MasterExpression", "currentPath : " + currentContext);
			try {
				if (ConfigInfraDicoAccess.isKindOfType(context, currentContext.type, "Model")) {
					attachedModelsIds.add(currentContext._UUID);
				} else if (ConfigInfraDicoAccess.isKindOfType(context, currentContext.type,
						"GenericPLMItem")) {
					attachedxRevisionsIds.add(currentContext._UUID);
				}
			} catch (Exception e) {
				ConfigTrace.Trace("MasterExpression", "exception checking the type");
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	public ExpressionContext getExpressionContext(final Context context) throws CfgException {
		return new ExpressionContext();
	}

	public CfgEvolutionBounds getExpressionBoundsForEvolution(final Context context, boolean doLightCheck)
			throws Exception {
		// Returns null when there is no stored expression. Otherwise it builds a context from the
		// stored data and the holder's attached contexts, and asks the engine for bounds in the
		// current view. A missing result or any count other than one throws a plain Exception.
		CfgEvolutionBounds result = null;
		ConfigTrace.TraceIn("MasterExpression", "getExpressionBoundsForEvolution");
		ExpressionCfgData appliData = generateExpressionConfigData(context);
		if ((null == appliData)) {
			ConfigTrace.Trace("MasterExpression", "There is no applicability expression");
			ConfigTrace.TraceOut("MasterExpression");
			return result;
		}
		ConfigTrace.Trace("MasterExpression", "get Evolution Bounds for applicability: " + appliData.toString());
		ExpressionContext exprContext = new ExpressionContext();
		// In this case we only needs the impacted models
		ConfigPartialDictionaryLoader dictionaryLoader = new ConfigPartialDictionaryLoader(false, false);
		dictionaryLoader.computePartialExpressionContext(context, exprContext, null, appliData,
				this.getAttachedModels(context));
		ConfigTrace.Trace("MasterExpression", "expressionContext : " + exprContext);
		IConfigExpressionServices engine = ConfigServicesToolbox.getExpressionServices(context,
				ConfigExpressionXMLServices.getXSDPath(context), _decoupling);
		ExpressionCfgData[] inExprData = { appliData };
		CfgEvolutionBounds[] outExprBounds = engine.getExpressionBoundsForEvolution(exprContext, inExprData,
				doLightCheck, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		if ((null != outExprBounds) && (1 == outExprBounds.length)) {
			ConfigTrace.Trace("MasterExpression", "The expression of evolution is: " + outExprBounds[0].toString());
			ConfigTrace.TraceOut("MasterExpression");
			result = outExprBounds[0];
		}
		if (null == result) {
			ConfigTrace.TraceOut("MasterExpression");
			throw new Exception("getExpressionBoundsForEvolution failed.");
		}
		return result;
	}

	/**
	 * Only the exact, case-sensitive value TRUE under this custom data key turns synchronization
	 * off; null or any other value leaves it on.
	 */
	private boolean isMigrationModeNoSynchronize(final Context context) {
		ConfigTrace.TraceIn("MasterExpression", "isMigrationModeNoSynchronize");
	    boolean ret = false;
	    String migrationModeCustomData = context.getCustomData("SetExpressionModeNoSynchronize");
	    if (migrationModeCustomData != null) {
	         if (migrationModeCustomData.equals("TRUE")) {
	        	 ret = true;
	         }
	    }
		ConfigTrace.TraceOut("MasterExpression");
	    return ret;
	}

	/**
	 * Reflects the most recent getInternalExpression call that found attached models; it is false
	 * until such a call runs.
	 */
	public boolean isApplicabilityReadOnlyForCurrentUser() {
		return ReadOnlyApplicabilityForCurrentUser;
	}
	
	public void changeStatusCheck(Context context) throws CfgException {
		// Runs the checks in order under the user agent. The final-state and falseness checks
		// always run. The empty-expression, at-least-one-context and all-contexts checks run only
		// when the manager reports impacted instances. The first failing check's exception
		// propagates unchanged.
		ConfigTrace.TraceIn("MasterExpression", "changeStatusCheck");
		try (ConfigContextUtil clo = ConfigContextUtil.switchToUserAgent(context, "MasterExpression")) {
			try {
				ConfigTrace.Trace("MasterExpression", "Check 01 : the applicability is not in a final state yet");
				this.notFinalStateYet(context);
				ConfigTrace.Trace("MasterExpression", "Check 02 : the applicability expression, if defined, is not partially or completely false");
				ExpressionCfgData appliData = this.generateExpressionConfigData(context);
				// A null compiled form skips the falseness check, because notFalseExpression reads
				// its compiled form directly.
				if (null != appliData) {
					this.notFalseExpression(context, appliData);
				}
				ApplicabilitySynchronizationManager synchroManager = new ApplicabilitySynchronizationManager(context, this, false);
				if (synchroManager.getNumberOfImpactedInstances() > 0) {
					ConfigTrace.Trace("MasterExpression", "Check 03 : if there are impacted instances, the applicability expression is not empty");
					// appliData can still be null here, and that is exactly the case this check
					// refuses when instances are impacted.
					this.notEmptyExpression(context, appliData);
					ConfigTrace.Trace("MasterExpression", "Check 04 : if there are impacted instances, the impacted structures must have at least one Model or one xRevision graph attached");
					this.atLeastOneContextAttached(synchroManager);
					ConfigTrace.Trace("MasterExpression", "Check 05 : if there are impacted instances, and if the ChangeAction is in control, the impacted structures must have all of the Models of the CA attached");
					this.allContextsAttached(context, synchroManager);
				}
			} catch (Exception e) {
				ConfigTrace.TraceOut("MasterExpression");
				throw e;
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	public void notFinalStateYet(Context context) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "notFinalStateYet");
		// Throws a localized ErrorInputParameter when the stored status is already final, which is
		// the same condition finalizeAll refuses.
		EnumPublicationStatus currentStatus = this.getPublicationStatus(context);
		if (currentStatus.isFinalState()) {
			// NLS: Change.Error.FinalState
			// The applicability expression is already in a final state.
			ConfigTrace.Trace("MasterExpression", "The applicability expression is already in a final state : " + currentStatus);
			ConfigTrace.TraceOut("MasterExpression");
			String strError = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Change.Error.FinalState",
					"The applicability expression is already in a final state.");
			throw new CfgException(EnumCfgException.ErrorInputParameter, strError);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	public void notEmptyExpression(Context context, ExpressionCfgData appliData) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "notEmptyExpression");
		// Null compiled data is what counts as an empty expression here.
		if (null == appliData) {
			// NLS: Change.Error.EmptyExpression
			// The applicability expression is empty.
			ConfigTrace.Trace("MasterExpression", "The applicability expression is empty");
			ConfigTrace.TraceOut("MasterExpression");
			String strError = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Change.Error.EmptyExpression",
					"The applicability expression is empty.");
			throw new CfgException(EnumCfgException.ErrorInputParameter, strError);
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	public void notFalseExpression(Context context, ExpressionCfgData appliData) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "notFalseExpression");
		// Requires a non-null appliData. Any failure while querying the operation services is
		// rethrown as ErrorExpressionInvalidated with the original message. Both the false and the
		// partially false results are refused.
		FalseStatus eRes = FalseStatus.Expression_Valid;
		try {
			IConfigExpressionOperationServices cfgExprOpeServices = ConfigServicesToolbox
					.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context));
			CfgDetailedFalseExpressionInEffectivity cfgDetailedFalse = new CfgDetailedFalseExpressionInEffectivity();
			ConfigTrace.Trace("MasterExpression", "Applicability compiled form to check : " + appliData.exprCompiledForm);
			eRes = cfgExprOpeServices.getFalseExpressionDetailsInApplicability(appliData.exprCompiledForm,cfgDetailedFalse);
		} catch (Exception e) {
			ConfigTrace.Trace("MasterExpression", "exception : " + e);
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorExpressionInvalidated, e.getMessage());
		}
		if ((eRes == FalseStatus.Expression_False) || (eRes == FalseStatus.Expression_PartiallyFalse)) {
			// NLS: Change.Error.FalseExpression
			// The applicability is partially or completely false.
			ConfigTrace.Trace("MasterExpression", "The applicability expression is false or partially false");
			ConfigTrace.TraceOut("MasterExpression");
			String strError = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Change.Error.FalseExpression",
					"A Model is defined in the applicability of the Change Action but an exact applicability is not defined.");
			throw new CfgException(EnumCfgException.ErrorExpressionInvalidated, strError);
		}
		ConfigTrace.TraceOut("MasterExpression");
		return;
	}

	public void atLeastOneContextAttached(ApplicabilitySynchronizationManager synchroManager) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "atLeastOneContextAttached");
		try {
			// Any exception from the manager becomes ErrorInputParameter, carrying the original
			// message.
			synchroManager.atLeastOneContextAttached();
		} catch (Exception ex) {
			ConfigTrace.Trace("MasterExpression", "exception : " + ex);
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorInputParameter, ex.getMessage());
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	public void allContextsAttached(Context context, ApplicabilitySynchronizationManager synchroManager) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "allContextsAttached");
		try {
			HashSet<String> attachedModels = new HashSet<String>();
			HashSet<String> attachedxRevisions = new HashSet<String>();
			// Only attached Models are passed to the manager for the check. Applicabilities with
			// only xRevision graphs, or with no contexts, pass without a check.
			this.getAttachedContexts(context, attachedModels, attachedxRevisions);
			if (attachedModels.size() > 0) {
				ConfigTrace.Trace("MasterExpression", "the attached Models are : " + attachedModels);
				synchroManager.allContextsAttached(context, new ArrayList<String>(attachedModels));
			} else if (attachedxRevisions.size() > 0) {
				ConfigTrace.Trace("MasterExpression", "the attached xRevision graphs are : " + attachedxRevisions + ", nothing to check here for xRevision");
			} else {
				ConfigTrace.Trace("MasterExpression", "there is no attached contexts (Model or xRevision) on the applicability");
			}
		} catch (Exception ex) {
			ConfigTrace.Trace("MasterExpression", "exception : " + ex);
			ConfigTrace.TraceOut("MasterExpression");
			throw new CfgException(EnumCfgException.ErrorInputParameter, ex.getMessage());
		}
		ConfigTrace.TraceOut("MasterExpression");
	}

	private void checkForRemovedGraphs(Context context, HashSet<String> attachedxRevisionsIds, HashSet<String> xRevisionsIds) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "checkForRemovedGraphs");
		// Methodology to set the applicability expression is the following:
		// If the user tries to remove a graph (xRevision of other) that is already
		// attached to a CA that
		// has at least one. Set of the expression will be refused.
		if (attachedxRevisionsIds.size() > 0) {
			// removeAll changes the caller's set, leaving only the graphs missing from the new
			// expression. Example: attached {A, B} and new {B} leave {A}. The manager is built for
			// the whole applicability, so {A} is refused whenever the impacted-instance count is
			// above zero.
			attachedxRevisionsIds.removeAll(xRevisionsIds);
			if (attachedxRevisionsIds.size() > 0) {
				ConfigTrace.Trace("MasterExpression",
						"the following xRevision graphs have been removed from the applicability : " + attachedxRevisionsIds);
				ApplicabilitySynchronizationManager synchroManager = new ApplicabilitySynchronizationManager(
						context, this, false);
				if (synchroManager.getNumberOfImpactedInstances() > 0) {
					ConfigTrace.Trace("MasterExpression",
							"The xRevision graphs " + attachedxRevisionsIds + " cannot be removed from the applicability expression because they are used");
					ConfigTrace.TraceOut("MasterExpression");
					throw new CfgException(EnumCfgException.ErrorExpressionInvalidated,
							"The xRevision graphs " + attachedxRevisionsIds + " cannot be removed from the applicability expression because they are used");
				}
			}
		}
		ConfigTrace.TraceOut("MasterExpression");
		return;
	}
}
