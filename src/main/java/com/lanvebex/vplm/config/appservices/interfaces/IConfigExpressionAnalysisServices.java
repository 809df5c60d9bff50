package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.List;

/**
 * Analysis of compiled expressions by the configuration engine: comparisons, intersections,
 * inclusions and models valuated.
 */
public interface IConfigExpressionAnalysisServices extends IConfigExpressionServices {

	public boolean isEqual(String compiledForm1, String compiledForm2, CfgExpressionView view1, CfgExpressionView view2)
			throws Exception;

	public boolean isIntersect(String compiledForm1, String compiledForm2, CfgExpressionView view1, CfgExpressionView view2)
			throws Exception;

	public String[] getModelPIDsValuatedInExpression(String compiledForm, CfgExpressionView view) throws Exception;

	/** For each included compiled form, whether the including one includes it on the given model. */
	public List<Boolean> isEvolutionExpressionsIncludingByModel(String includingCompiledForm, String[] includedCompiledForms,
			String modelPID, CfgExpressionView view) throws Exception;

	/** Whether the effectivity is valid (not false) on the domain in that view. */
	public boolean isEffectivityValidOnDomain(CfgDomain domain, String compiledForm, CfgExpressionView view) throws Exception;
}
