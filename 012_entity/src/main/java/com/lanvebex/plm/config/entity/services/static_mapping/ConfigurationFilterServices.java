/*
 * Wraps the configuration filter entity classes behind the service interface: loading one filter
 * or a batch by physical ID, creating a VPMCfg configuration, and rewriting a filter's expression
 * data. The update loads the filter for update, sets four values through one setter chain and
 * applies them with reflectChanges. It pairs ConfigTrace.TraceIn with TraceOut on both the normal
 * and the exception exit.
 */
package com.lanvebex.plm.config.entity.services.static_mapping;

import com.lanvebex.plm.config.entity.impl.static_mapping.ConfigurationFilter;
import com.lanvebex.plm.config.entity.impl.static_mapping.IPrivateConfigurationFilter;
import com.lanvebex.plm.config.entity.impl.static_mapping.VPMCfgConfigurationFilterCfgFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilterServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class ConfigurationFilterServices implements IConfigurationFilterServices {

	/**
	 * Trace channel name given as the first argument to each ConfigTrace call; it is the same
	 * string StaticMappingServices uses.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	public IConfigurationFilter loadConfigurationFilter(Context context, String physicalID, boolean forUpdate)
			throws Exception {
		return ConfigurationFilter.load(context, physicalID, forUpdate);
	}

	@Override
	public Map<String, IConfigurationFilter> loadConfigurationFilters(Context context, Set<String> physicalIDs)
			throws Exception {
		return ConfigurationFilter.load(context, physicalIDs);
	}

	@Override
	public IConfigurationFilter createAsVPMCfgConfiguration(Context context, String configurationName, String title,
			String description, String altId, List<String> staticSelectedCfgCriteria,
			List<String> frozenSelectedCfgCriteria, String compiledForm) throws Exception {
		return VPMCfgConfigurationFilterCfgFilter.create(context, configurationName, title, description, altId,
				staticSelectedCfgCriteria, frozenSelectedCfgCriteria, compiledForm);
	}

	public void updateExprCfgDataForConfigurationFilter(Context context, String configurationFilterPid,
			String expression, String binaryExpression, String associatedContextPID,
			List<String> selectedCriteria) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "updateExprCfgDataForConfigurationFilter");

		// Loaded with forUpdate set to true because the setters below write to it; the result is
		// cast to IPrivateConfigurationFilter to reach those setters.
		IPrivateConfigurationFilter config = (IPrivateConfigurationFilter) this.loadConfigurationFilter(context,
				configurationFilterPid, true);
		try {
			// Each setter returns the filter, so the calls chain; reflectChanges(context) comes
			// last, after all four values are set.
			config.setCompiledForm(expression).setExpressionBinary(binaryExpression).setAssociatedContextPID(associatedContextPID).setSelectedCriteria(selectedCriteria).reflectChanges(context);
		} catch (Exception e) {
			// TraceOut runs here and after the try, so the TraceIn above gets its TraceOut whether
			// the update succeeds or fails; the exception is rethrown unchanged.
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
	}
}
