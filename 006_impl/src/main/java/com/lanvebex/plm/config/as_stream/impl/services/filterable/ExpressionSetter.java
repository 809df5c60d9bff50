/*
 * Sets one variant or evolution expression on every filterable of a configurable, or creates a
 * filterable carrying it when the configurable has none. setExpression checks the version and
 * validates the incoming XML against the configurable's enabled criteria. It then builds an
 * expression context from the new XML plus all filterables' current data. The change is rejected
 * if that context is read-only and the protection override flag is off, or if the context mentions
 * dictionaries not attached to the configurable. Finally, new expression data is computed per
 * filterable through the shared BinaryProducer and written into each filterable's effectivity.
 */
package com.lanvebex.plm.config.as_stream.impl.services.filterable;

import com.lanvebex.plm.config.as_stream.impl.beans.configurable.Configurable;
import com.lanvebex.plm.config.as_stream.impl.beans.filterable.Expression;
import com.lanvebex.plm.config.as_stream.impl.beans.filterable.Filterable;
import com.lanvebex.plm.config.as_stream.impl.services.BinaryProducer;
import com.lanvebex.plm.config.as_stream.impl.services.UtilServices;
import com.lanvebex.plm.config.as_stream.impl.services.XMLChecker;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IEffectivity;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.SetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.SetExpressionArgs.ExpressionType;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.SetExpressionResults;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.as_stream.itf.services.filterable.IExpressionSetter;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigFlagManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import matrix.db.Context;

public class ExpressionSetter implements IExpressionSetter {

	private static final String LOGGER = "CfgExprAsStreamModeler";

	private Context context;

	/**
	 * Created once per setter from the same database context and reused to collect data, build the
	 * expression context and compile each filterable's new expression.
	 */
	private BinaryProducer binaryProducer;

	public ExpressionSetter(Context context) {
		Objects.requireNonNull(context);
		this.context = context;
		this.binaryProducer = new BinaryProducer(context);
	}

	public SetExpressionResults setExpression(SetExpressionArgs args) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "setExpression");

		Objects.requireNonNull(args);

		IConfigurable configurable = args.getConfigurable();
		Objects.requireNonNull(configurable);
		ConfigTrace.Trace(LOGGER, "Configurable loaded: " + configurable);

		List<IFilterable> updatedFilterables = new ArrayList<>();

		try {
			UtilServices.checkVersion(configurable.getVersion(), args.getVersion());

			List<IFilterable> filterables = configurable.getFilterables();

			// The current data of all filterables feeds into the expression context alongside the
			// new XML.
			List<ExpressionCfgData> currentExprsCfgData = binaryProducer.collectExprCfgData(filterables);

			// The XML is validated before the expression context is computed, so invalid input
			// fails before any context work is done.
			String xmlExpression = getXmlExpression(args, configurable); 
            ExpressionContext expressionContext = getExpressionContext(configurable, currentExprsCfgData, xmlExpression);

			// VARIANT maps to the variant change domain; any other type, including null, maps to
			// the evolution domain.
			CfgDomain domain = (args.getExpressionType() == ExpressionType.VARIANT)
					? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT
					: CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;

			// With no filterables, one new filterable is created and returned; otherwise every
			// existing filterable is updated and the same list is returned.
			if (filterables.isEmpty()) {
				updatedFilterables
						.add(setExpressionOnNewFilterable(configurable, updatedFilterables, xmlExpression,
								expressionContext, domain));
			} else {
				updatedFilterables.addAll(setExpressionOnFilterables(filterables, xmlExpression, expressionContext, domain));
			}

		} catch (Exception e) {
			// Any failure from the checks or updates above is traced, and the trace is closed
			// before the exception is rethrown unchanged.
			ConfigTrace.Trace(LOGGER, "Error: " + e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return new SetExpressionResults(updatedFilterables);
	}

	private String getXmlExpression(SetExpressionArgs args, IConfigurable configurable) throws CfgException {
		// Non-variant types, including null, are checked against the MODEL_VERSION criterion.
		Criterion criterion = (args.getExpressionType() == ExpressionType.VARIANT) ? Criterion.VARIANT
				: Criterion.MODEL_VERSION;
		XMLChecker xmlChecker = new XMLChecker(args.getXmlExpression());
		return xmlChecker.checkThenGetXML(criterion, configurable.getEnabledCriteria());
	}

	private ExpressionContext getExpressionContext(IConfigurable configurable,
			List<ExpressionCfgData> currentExprsCfgData, String xmlExpression) throws CfgException {
		ExpressionContext expressionContext;
		ConfigTrace.Trace(LOGGER, "Producing the expression context...");

		expressionContext = binaryProducer.computeExpressionContext(configurable, xmlExpression, currentExprsCfgData);
		// The read-only check runs before the dictionary check, so a read-only context is reported
		// even when the dictionaries also mismatch.
		checkExpressionContextState(context, expressionContext);
		checkDictionaries(configurable, expressionContext);
		return expressionContext;
	}

	private void checkDictionaries(IConfigurable configurable, ExpressionContext expressionContext) throws CfgException {
		// Every dictionary key in the context must match the configurable's attached contexts.
		// Because of the cast, an IConfigurable that is not a Configurable fails here with a
		// ClassCastException.
		Set<String> dictionaries = expressionContext.getXMLDictionariesMap().keySet();
		if (!((Configurable) configurable).matchAttachedContextsWithOtherContexts(dictionaries)) {
			ConfigTrace.Trace(LOGGER,
					"The configurable does not have all of the following contexts attached: " + dictionaries);
			ConfigTrace.Trace(LOGGER, "We cannot perform the set of variant in this case");
			throw CfgExceptionAsStreamBuilder.buildErrorModelNotAttachedException(dictionaries.toString());
		}
	}

	private void checkExpressionContextState(Context context, ExpressionContext expressionContext)
			throws CfgException {
		// A writable context skips the flag lookup. A read-only context is refused unless
		// CFG_DISABLE_PNO_EFF_PROTECTION is enabled for this database context.
		boolean isContextReadOnly = expressionContext
				.getUsageMode() == IConfigExpressionServices.ExpressionCtxtUsageMode.READ_ONLY;
		if (isContextReadOnly) {
			IConfigFlagManager flagManager = new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION);
			boolean isSettingForbidden = !flagManager
					.isParameterEnabled(context);
			if (isSettingForbidden) {
				ConfigTrace.Trace(LOGGER,
						"The expression context has been loaded with the 'read-only' mode due to P&O restriction");
				ConfigTrace.Trace(LOGGER,
						"We cannot perform the set of variant as we cannot overwrite the existing effectivities");
				throw CfgExceptionAsStreamBuilder.buildErrorReadOnlyModeException();
			}
		}
	}

	private IFilterable setExpressionOnNewFilterable(IConfigurable configurable, List<IFilterable> filterables,
			String xmlExpression, ExpressionContext expressionContext, CfgDomain domain)
			throws CfgException, Exception {
		ConfigTrace.Trace(LOGGER, "No filterables provided, we are going to create one");

        // No current data is passed because the filterable is only created on the next line from
        // this result.
        ExpressionCfgData newExprCfgData =  binaryProducer.computeExpressionCfgData(expressionContext,
				xmlExpression, null, domain);

		return Filterable.createFilterableForConfigurable(configurable, newExprCfgData);
	}

	private List<IFilterable> setExpressionOnFilterables(List<IFilterable> filterables, String xmlExpression,
			ExpressionContext expressionContext, CfgDomain domain)
			throws CfgException, Exception {

		for (IFilterable filterable : filterables) {
			// Each filterable's new data is computed from its own current data, the shared
			// context, the new XML and the chosen domain.
			ExpressionCfgData currentExprCfgData = filterable.buildVariantExpressionCfgData();

			ConfigTrace.Trace(LOGGER, "Updating the filterable " + filterable.getKey());
			ConfigTrace.Trace(LOGGER, "currentExprCfgData " + currentExprCfgData);

			ExpressionCfgData newExprCfgData = binaryProducer.computeExpressionCfgData(expressionContext,
					xmlExpression, currentExprCfgData, domain);

			IEffectivity effectivity = filterable.getEffectivity();

			// Both the compiled form and the variant expression are replaced. Only the first
			// expression couple is updated, and get(0) requires the effectivity to hold at least
			// one couple.
			effectivity.updateCompiledForm(newExprCfgData.exprCompiledForm);

			Expression newExpression = new Expression(newExprCfgData.exprDefinition,
					newExprCfgData.listOfOrderedCriteriaUUID, newExprCfgData.listOfOrderedCriteriaDictionaries);

			IExpressionCouple expressionCouple = effectivity.getExpressionCouples().get(0);

			expressionCouple.updateVariantExpression(newExpression);
		}
		// Returns the list it was given, with its elements changed in place.
		return filterables;
	}
}
