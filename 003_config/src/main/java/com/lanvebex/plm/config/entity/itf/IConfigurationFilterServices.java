package com.lanvebex.plm.config.entity.itf;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Obtained from StaticMappingServicesFactory.getConfigurationFilterServices, which returns a new
 * instance per call. Filters are addressed by physical ID here, alone or as a set.
 */
public interface IConfigurationFilterServices {

	public IConfigurationFilter loadConfigurationFilter(Context context, String filterPID, boolean refresh)
			throws Exception;

	public Map<String, IConfigurationFilter> loadConfigurationFilters(Context ctx, Set<String> filterPIDs)
			throws Exception;

	/**
	 * Creates a new VPMCfgConfiguration with the passed expression.
	 * 
	 * @param context
	 *            the user context.
	 * @param name
	 *            the name of the VPMCfgConfiguration to create.
	 * @param type
	 *            the type of the VPMCfgConfiguration to create.
	 * @param policy
	 *            the policy of the VPMCfgConfiguration to create.
	 * @param description
	 *            the description of the VPMCfgConfiguration to create.
	 * @param expression
	 *            the expression of the VPMCfgConfiguration to create.
	 * @return the VPMCfgConfiguration created.
	 * @throws Exception
	 *             if the VPMCfgConfiguration cannot be created or if the expression
	 *             cannot be attached to the VPMCfgConfiguration.
	 */
	public IConfigurationFilter createAsVPMCfgConfiguration(Context context, String name, String type, String policy,
			String description, List<String> expression, List<String> criterionNames, String xRevisionPID)
			throws Exception;

	/**
	 * Takes the compiled form's PID, whereas the load methods take filter PIDs.
	 */
	public void updateExprCfgDataForConfigurationFilter(Context ctx, String compiledFormPID, String newExpression,
			String filterName, String description, List<String> criterionNames) throws Exception;

}
