package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.util.Optional;

import matrix.db.Context;

/**
 * Represents a static mapping in the ecosystem.
 */
public interface IStaticMapping {

	public enum StaticMappingAttrType {
		/**
		 * Each attribute name begins with the value of STATIC_MAPPING_ITF.
		 */
		MODE("ConfigStaticMapping.Mode"), VIEW("ConfigStaticMapping.View"), COMPILED_FORM("ConfigStaticMapping.CompiledForm");

		private String attributeName;

		StaticMappingAttrType(String attrName) {
			attributeName = attrName;
		}

		public String getAttributeName() {
			return attributeName;
		}
	}

	public static final String STATIC_MAPPING_ITF = "ConfigStaticMapping";

	public String getCompiledForm();

	/**
	 * Optional because a mapping may carry no mode. getUsageMode throws instead when no eligible
	 * mode exists.
	 */
	public Optional<ConfigurationConstants.FilterMode> getMode();

	/**
	 * After changing the mode, call recomputeCompiledForm to keep the compiled form consistent, as
	 * that method's contract requires.
	 */
	public IStaticMapping setMode(ConfigurationConstants.FilterMode mode);

	/**
	 * Optional for the same reason as getMode. getUsageView throws when no eligible view exists.
	 */
	public Optional<ConfigurationConstants.ExpressionView> getView();

	/**
	 * After changing the view, recomputeCompiledForm is needed as well.
	 */
	public IStaticMapping setView(ConfigurationConstants.ExpressionView view);

	public String getInstancePID();

	public IConfigurationFilter getConfigurationFilter(Context ctx) throws Exception;

	public void onConfigFilterCompiledFormChanged(Context ctx, String newCompiledForm) throws Exception;

	/**
	 * Reflects all the changes initiated from this static mapping side.
	 * 
	 * @param ctx
	 *            the user context.
	 * @throws Exception
	 *             if an error occurs: static mapping cannot be reflected.
	 */
	public void reflectChanges(Context ctx) throws Exception;

	/**
	 * Recomputes the compiled form. To use when filter mode or view are modified in
	 * order to keep consistency.
	 * 
	 * @param ctx
	 *            the user context.
	 * @throws Exception
	 *             if an error occurs: e.g it cannot be reloaded or written.
	 */
	public void recomputeCompiledForm(Context ctx) throws Exception;

	/**
	 * @return the {@link ConfigurationConstants.ExpressionView} for this static mapping.
	 * @throws Exception
	 *             if {@link ConfigurationConstants.ExpressionView} cannot be get or view isn't eligible.
	 */
	public ConfigurationConstants.ExpressionView getUsageView(Context ctx) throws Exception;

	/**
	 * @return the {@link ConfigurationConstants.FilterMode} for this static mapping.
	 * @throws Exception
	 *             if {@link ConfigurationConstants.FilterMode} cannot be get or mode isn't eligible.
	 */
	public ConfigurationConstants.FilterMode getUsageMode(Context ctx) throws Exception;

	/**
	 * Deletes this static mapping from database.
	 * 
	 * @param ctx
	 *            the user context.
	 * @throws Exception
	 *             if static mapping cannot be deleted.
	 */
	public void delete(Context ctx) throws Exception;

	/**
	 * Changes the associated {@link IConfigurationFilter} for this static mapping.
	 * 
	 * @param ctx
	 *            the user context.
	 * @param newConfigurationFilter
	 *            the new {@link IConfigurationFilter} to change to.
	 * @throws Exception
	 *             if configuration filter cannot be changed.
	 */
	public void changeConfigurationFilter(Context ctx, IConfigurationFilter newConfigurationFilter) throws Exception;
}
