package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 * The Configuration filter
 */
public interface IConfigurationFilter {

	/**
	 * Possible types of configuration filter.
	 */
	public enum ConfigurationFilterType {
		/**
		 * A filter attached to a product configuration.
		 */
		PRODUCT_CONFIGURATION("Product Configuration"),

		/**
		 * A filter attached to a predefined filter.
		 */
		PREDEFINED_FILTER("VPMCfgConfiguration"),

		/**
		 * A filter attached to an evolution model/version.
		 */
		MODEL_VERSION("Products"),

		/**
		 * A filter attached to an xRevision.
		 */
		XREVISION("xRevisionElement");

		/** The name of this configuration filter type. */
		private String name;

		/**
		 * Make up a configuration filter type from the given parameters.
		 * 
		 * @param name
		 *            The name of the type.
		 */
		private ConfigurationFilterType(final String name) {
			// These names are the lookup keys for of(), so no two constants may share one.
			this.name = name;
		}

		/**
		 * Returns the name of this configuration filter type.
		 * 
		 * @return The name of this configuration filter type.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the configuration filter type corresponding to the given name if
		 * name is registered in the enum; throws an exception otherwise.
		 * 
		 * @param name
		 *            The name of the type.
		 * @return A configuration filter type.
		 * @throws CfgException
		 *             If name does not match any of the known configuration filter
		 *             type names.
		 */
		public static ConfigurationFilterType of(final String name) throws CfgException {
			// Matches the stored name exactly and case-sensitively, not the constant name. For
			// example, of("Products") gives MODEL_VERSION, but of("MODEL_VERSION") throws. A null
			// name matches nothing and also throws CfgException.
			for (ConfigurationFilterType t : ConfigurationFilterType.values()) {
				if (t.getName().equals(name)) {
					return t;
				}
			}

			throw new CfgException(EnumCfgException.ErrorInputParameter,
					"Unknown Configuration Filter type (" + name + ")");
		}
	}

	/**
	 * Returns the name of the configuration filter
	 * 
	 * @return the name of the configuration filter
	 */
	public String getName();

	/**
	 * Returns the Physical ID of the configuration filter
	 * 
	 * @return the Physical ID of the configuration filter
	 */
	public String getPhysicalID();

	/**
	 * Returns the type of the configuration filter.
	 * 
	 * @return the type of the configuration filter.
	 */
	public ConfigurationFilterType getType();

	/**
	 * Returns the compiled form of the configuration filter.
	 * 
	 * @return the compiled form of the configuration filter.
	 */
	public String getCompiledForm();

	/**
	 * Returns the expression of the configuration filter.
	 * 
	 * @return the expression of the configuration filter
	 */
	public String getExpressionBinary();

	/**
	 * Returns the Physical ID of the context associated with the configuration
	 * filter.
	 * 
	 * @return the Physical ID of the context associated with the configuration
	 *         filter.
	 */
	public String getAssociatedContextPID();

	/**
	 * Returns the list of selected criteria for the configuration filter.
	 * 
	 * @return the list of selected criteria for the configuration filter.
	 */
	public List<String> getSelectedCriteria();

	/**
	 * Returns the set of static mappings using this configuration filter.
	 * 
	 * @return the set of static mappings using this configuration filter.
	 */
	public Set<IStaticMapping> getStaticMappings();

	/**
	 * Returns the view applying to the configuration filter.
	 * 
	 * @return an {@link ConfigurationConstants.ExpressionView} view.
	 * @throws Exception
	 *             when an internal error occurs.
	 */
	public ConfigurationConstants.ExpressionView getApplyingView() throws Exception;

	public String getMajorID();

	public String getLogicalID();

	public String getUpdateStamp();

	/**
	 * Loads the set of static mappings using this configuration in order to have an
	 * up-to-date picture.
	 * 
	 * @param ctx
	 *            the user context.
	 * @throws Exception
	 *             if the data cannot be loaded.
	 */
	public void loadStaticMappings(Context ctx) throws Exception;

}
