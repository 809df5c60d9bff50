package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.List;

/**
 * Services of the configuration engine on compiled configuration filters.
 */
public interface IConfigFilteringServices {

	/** Mode of the filter (code read by ConfigurationConstants.FilterMode.of). */
	public int getFilterMode(String compiledForm) throws Exception;

	/** View the filter is applied in. */
	public IConfigExpressionServices.CfgExpressionView getFilterView(String compiledForm) throws Exception;

	public String[] getModelPIDsValuatedInFilter(String compiledForm) throws Exception;

	/** Rewrites each filter valuated on a model version (same position) on the given xRevision node instead. */
	public List<String> transformMVtoXRevInPC(List<String> compiledForms, List<String> modelVersionPIDs, List<String> nodeIndexes)
			throws Exception;

	/** The filter applied in the given mode (code of ConfigurationConstants.FilterMode). */
	public String changeFilterMode(String compiledForm, int mode) throws Exception;
}
