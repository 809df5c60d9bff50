/*
 * Converts configurable and filterable beans into their exported output forms through the
 * IBeanExportVisitor callbacks. visitConfigurable copies version, context type, context PIDs and
 * enabled criteria into fresh collections. visitFilterable copies the version and builds an
 * exported effectivity by walking each expression couple. A shared helper converts each couple's
 * variant and evolution expressions and routes the result by a constant. The visitor holds no
 * mutable state, so one instance can serve several calls.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.visitors;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IEffectivity;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedEffectivity;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.visitors.IBeanExportVisitor;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.as_stream.webservices.impl.constants.FilterableBeanConstants;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeanExportVisitor implements IBeanExportVisitor {

	private static final String LOGGER = "CfgExprAsStreamModeler";
	
	public BeanExportVisitor() {
		super();
	}

	@Override
	public ExportedConfigurable visitConfigurable(IConfigurable configurable) {
		ConfigTrace.TraceIn(LOGGER, "visitConfigurable");
		ExportedConfigurable exportedConfigurable = new ExportedConfigurable();
		exportedConfigurable.version = configurable.getVersion();
		exportedConfigurable.contextType = configurable.getContextType();
		// Copied into a new ArrayList so the export keeps the source order without holding the
		// source collection.
		List<String> contextPIDs = new ArrayList<String>();
		for (String contextPID : configurable.getContextPIDs()) {
			contextPIDs.add(contextPID);
		}
		exportedConfigurable.contextPIDs = contextPIDs;
		// Gathered into a HashSet: duplicate criteria collapse to one and the source order is not
		// kept.
		Set<Criterion> enabledCriteria = new HashSet<Criterion>();
		for (Criterion criterion : configurable.getEnabledCriteria()) {
			enabledCriteria.add(criterion);
		}
		exportedConfigurable.enabledCriteria = enabledCriteria;
		ConfigTrace.TraceOut(LOGGER);
		return exportedConfigurable;
	}

	@Override
	public ExportedFilterable visitFilterable(IFilterable filterable) {
		ConfigTrace.TraceIn(LOGGER, "visitFilterable");
		IEffectivity effectivity = filterable.getEffectivity();
		ExportedFilterable exportedFilterable = new ExportedFilterable();
		exportedFilterable.version = filterable.getVersion();
		// Created empty; exportExpressionCouples fills its couple list in place.
		ExportedEffectivity exportedEffectivity = new ExportedEffectivity();
		exportExpressionCouples(effectivity, exportedEffectivity);
		exportedFilterable.effectivity = exportedEffectivity;
		ConfigTrace.TraceOut(LOGGER);
		return exportedFilterable;
	}

	private void exportExpressionCouples(IEffectivity effectivity, ExportedEffectivity exportedEffectivity) {
		// Appends to the list already held by the exported effectivity, so couples land there in
		// the source order.
		List<ExportedExpressionCouple> expressionCouples = exportedEffectivity.expressionCouples;
		for (IExpressionCouple couple : effectivity.getExpressionCouples()) {
			IExpression variantExpression = couple.getVariantExpression();
			IExpression evolutionExpression = couple.getEvolutionExpression();
			ExportedExpressionCouple exportedCouple = new ExportedExpressionCouple();
			exportedCouple.contextPID = couple.getContextPID();
			// couplePID is set only when present and non-empty; otherwise the exported field keeps
			// its default.
			if (ConfigUtil.isNotNullAndNotEmpty(couple.getCouplePID())) {
				exportedCouple.couplePID = couple.getCouplePID();
			}
			// A null variant or evolution expression is skipped, leaving that side of the couple
			// unset.
			exportExpression(exportedCouple, variantExpression, FilterableBeanConstants.VARIANT_EXPRESSION);
			exportExpression(exportedCouple, evolutionExpression, FilterableBeanConstants.EVOLUTION_EXPRESSION);
			expressionCouples.add(exportedCouple);
		}
	}
	
	private void exportExpression(ExportedExpressionCouple couple, IExpression expression,
			FilterableBeanConstants constants) {
		if (expression == null) {
			return;
		}
		ExportedExpression exportedExpression = new ExportedExpression();
		exportedExpression.expressionBinary = expression.getExpressionBinary();
		List<String> orderedCriteria = new ArrayList<>();
		List<String> orderedDictionaries = new ArrayList<>();
		// Both lists are copied element by element, preserving criterion and dictionary order.
		expression.getOrderedListOfCriteria().stream().forEach(criterion -> orderedCriteria.add(criterion));
		expression.getOrderedListOfDictionaries().stream().forEach(dictionary -> orderedDictionaries.add(dictionary));
		exportedExpression.orderedListOfCriteria = orderedCriteria;
		exportedExpression.orderedListOfDictionaries = orderedDictionaries;
		// Compared by identity; any value other than VARIANT_EXPRESSION, such as
		// EVOLUTION_EXPRESSION, fills the evolution side.
		if (FilterableBeanConstants.VARIANT_EXPRESSION == (constants)) {
			couple.variantExpression = exportedExpression;
		} else {
			couple.evolutionExpression = exportedExpression;
		}
	}
}
