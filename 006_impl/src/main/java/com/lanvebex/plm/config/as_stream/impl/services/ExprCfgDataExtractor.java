/*
 * Packs a compiled form, an expression definition and two ordered lists into a new
 * ExpressionCfgData, with an empty list of impacting criteria.
 */
package com.lanvebex.plm.config.as_stream.impl.services;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;

import java.util.ArrayList;
import java.util.List;

public class ExprCfgDataExtractor {

    private static final String LOGGER = "CfgExprAsStreamModeler";

    public ExpressionCfgData getExpressionCfgData(String compiledForm, String expressionDef, List<String> listOrderedCriteria,
            List<String> listOrderedDicos) {
        TraceIn(LOGGER, "getExprCfgDataFromFilterable");
        ExpressionCfgData expressionCfgData = new ExpressionCfgData();
        expressionCfgData.exprCompiledForm = compiledForm;
        expressionCfgData.exprDefinition = expressionDef;
        // The entries are appended to the lists the new object already holds, so it keeps its own
        // copies rather than the caller's lists.
        expressionCfgData.listOfOrderedCriteriaUUID.addAll(listOrderedCriteria);
        expressionCfgData.listOfOrderedCriteriaDictionaries.addAll(listOrderedDicos);
        expressionCfgData.listOfOrderedImpactingCriteria = new ArrayList<>(0);
        TraceOut(LOGGER);
        return expressionCfgData;
    }

}
