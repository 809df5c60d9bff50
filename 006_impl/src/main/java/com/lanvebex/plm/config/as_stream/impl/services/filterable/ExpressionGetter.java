/*
 * Computes the current effectivity expression of each filterable in a keyed map and returns the
 * expressions under the same keys. getFilterableExpressions builds one ExpressionCfgData per
 * filterable in key order and asks BinaryProducer for one expression context covering the
 * configurable and all of them. It then sends a single batch request for the requested domain to
 * the expression services. The engine's results are mapped back to the keys by position and, for
 * one expression type, reformatted to a compact view. The database context given to the
 * constructor is used by each of these steps.
 */
package com.lanvebex.plm.config.as_stream.impl.services.filterable;

import com.lanvebex.plm.config.as_stream.impl.services.BinaryProducer;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.GetExpressionsArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.GetExpressionsResults;
import com.lanvebex.plm.config.as_stream.itf.services.filterable.IExpressionGetter;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

public class ExpressionGetter implements IExpressionGetter {

	private static final String LOGGER = "CfgExprAsStreamModeler";

	/**
	 * Not checked in the constructor; a null context is rejected only when
	 * getFilterableExpressions runs.
	 */
	private Context context;

	public ExpressionGetter(Context context) {
		this.context = context;
	}

	public GetExpressionsResults getFilterableExpressions(GetExpressionsArgs args) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getFilterableExpressions");

		Objects.requireNonNull(this.context);
		Objects.requireNonNull(args);

		Map<String, String> expressions = new LinkedHashMap<>(args.getIndexesToFilterables().size());

		// With no filterables, an empty map is returned without creating a BinaryProducer or
		// calling the expression services.
		if (args.getIndexesToFilterables().isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return new GetExpressionsResults(expressions);
		}

		BinaryProducer binaryProducer = new BinaryProducer(this.context);

		Map<String, ExpressionCfgData> filterablesExpressionsCfgData = getFilterableExpressionsCfgData(
				args.getIndexesToFilterables());

		// Passes null where ExpressionSetter passes the new XML expression, so the context is
		// built from the configurable and the filterables' existing data.
		ExpressionContext expressionContext = binaryProducer.computeExpressionContext(args.getConfigurable(), null,
				filterablesExpressionsCfgData.values().stream().toList());

		IConfigExpressionServices.CfgDomain domainToGet = args.getDomainToGet();
		EnumTypeExpr typeToUse = args.getTypeExpressionToUse();
		
		Map<String, String> expressionsResults = computeExpressions(context, expressionContext, filterablesExpressionsCfgData, domainToGet, typeToUse);
		expressions.putAll(expressionsResults);

		ConfigTrace.TraceOut(LOGGER);

		return new GetExpressionsResults(expressions);
	}

	private Map<String, String> computeExpressions(Context context, ExpressionContext expressionContext,
			Map<String, ExpressionCfgData> filterablesExpressionsCfgData, CfgDomain domainToGet, EnumTypeExpr typeToUse) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "computeExpressions");
		Map<String, String> expressions = new LinkedHashMap<>(filterablesExpressionsCfgData.size());

		IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices(context,
				ConfigExpressionXMLServices.getXSDPath(context), true);

		ConfigTrace.Trace(LOGGER, "calling getByListXMLExpressionForEffectivities");
		// One batch call for all filterables, made with the single expression context, the cfg
		// data array in the map's key order, the current expression view and the one requested
		// domain.
		ConfigXMLExpressionWithIdentityCard[] xmlExpressionsWithIdentityCards = expressionServices
				.getByListXMLExpressionForEffectivities(new ExpressionContext[] { expressionContext },
						filterablesExpressionsCfgData.values().toArray(new ExpressionCfgData[0]),
						IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, new CfgDomain[] { domainToGet },
						true, true, null);

		fillExprsFromEngineResults(context, filterablesExpressionsCfgData, typeToUse, expressions, xmlExpressionsWithIdentityCards);

		ConfigTrace.TraceOut(LOGGER);

		return expressions;
	}

	private void fillExprsFromEngineResults(Context context, Map<String, ExpressionCfgData> filterablesExpressionsCfgData,
			EnumTypeExpr typeToUse, Map<String, String> expressions,
			ConfigXMLExpressionWithIdentityCard[] xmlExpressionsWithIdentityCards) throws Exception {
		// Results are paired with keys by position, so the i-th card belongs to the i-th key of
		// the LinkedHashMap. The engine must therefore return cards in input order. A card beyond
		// the key count would make next() throw NoSuchElementException.
		Iterator<String> filterableKeysIterator = filterablesExpressionsCfgData.keySet().iterator();
		for (int i = 0; i < xmlExpressionsWithIdentityCards.length; i++) {
			String expression = extractExprsFromEngineResults(context, typeToUse, xmlExpressionsWithIdentityCards, i);
			String curKey = filterableKeysIterator.next();
			ConfigTrace.Trace(LOGGER, "Expression computed for filterable " + curKey + ": " + expression);
			expressions.put(curKey, expression);
		}
	}

	private String extractExprsFromEngineResults(Context context, EnumTypeExpr typeToUse,
			ConfigXMLExpressionWithIdentityCard[] xmlExpressionsWithIdentityCards, int i) throws Exception {
		// Only the first XML expression of each card is read.
		String expression = xmlExpressionsWithIdentityCards[i].getXMLExpression()[0];
		// For TypeXSLTransformed, the raw XML goes through formatExpression with CompactView set
		// to true; any other type returns the engine's XML unchanged.
		if (typeToUse == EnumTypeExpr.TypeXSLTransformed) {
			Map<String, String> formatOptions = new HashMap<>();
			formatOptions.put("CompactView", Boolean.toString(true));
			expression = ConfigExpressionXMLServices.formatExpression(context, expression, formatOptions);
		}
		return expression;
	}

	private Map<String, ExpressionCfgData> getFilterableExpressionsCfgData(Map<String, IFilterable> indexesToFilterables) {
		// A LinkedHashMap keeps the caller's entry order, which fixes the order of the engine
		// request and therefore how results are matched back to keys.
		Map<String, ExpressionCfgData> filterableKeysToCfgData = new LinkedHashMap<>(indexesToFilterables.size());
		for (Map.Entry<String, IFilterable> curEntry : indexesToFilterables.entrySet()) {
			ExpressionCfgData curCfgData = curEntry.getValue().buildVariantExpressionCfgData();
			filterableKeysToCfgData.put(curEntry.getKey(), curCfgData);
		}
		return filterableKeysToCfgData;
	}
}
