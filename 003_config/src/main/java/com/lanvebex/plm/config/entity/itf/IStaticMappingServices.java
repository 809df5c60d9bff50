package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Obtained from StaticMappingServicesFactory.getStaticMappingServices. This is the replacement
 * that IConfiguredEntity's deprecated static-mapping methods point to.
 */
public interface IStaticMappingServices {

	/**
	 * Creates a new static mapping between the instance PID and the configuration
	 * filter specified.
	 * 
	 * @param context
	 *            The user's context
	 * @param instancePID
	 *            The Physical ID of the instance to statically map.
	 * @param configurationFilter
	 *            the IConfigurationFilter that will be linked to the instance.
	 * @return the static mapping object that has been created.
	 * @throws Exception
	 */
	IStaticMapping createStaticMapping(Context context, String instancePID, IConfigurationFilter configurationFilter) throws Exception;

	/**
	 * Overload that also fixes mode and view when the mapping is created.
	 */
	IStaticMapping createStaticMapping(Context context, String instancePID, IConfigurationFilter configurationFilter,
			ConfigurationConstants.FilterMode mode, ConfigurationConstants.ExpressionView view) throws Exception;

	Optional<IStaticMapping> loadStaticMapping(Context context, String instancePID, boolean reverseConnection) throws Exception;

	Map<String, Optional<IStaticMapping>> loadStaticMappings(Context context, Set<String> instancePIDs, boolean reverseConnection)
			throws Exception;

	Map<String, Optional<IStaticMapping>> loadStaticMappings(Context context, Set<String> instancePIDs,
			IConfigurationFilter configurationFilter) throws Exception;

	boolean hasStaticMapping(Context ctx, String instancePID) throws Exception;

	/**
	 * Batch form of hasStaticMapping over a set of instance PIDs.
	 */
	Map<String, Boolean> haveStaticMapping(Context context, Set<String> instancePIDs) throws Exception;

	void deleteStaticMapping(Context context, String instancePID) throws Exception;

	/**
	 * Keyed by instance PID, whereas IStaticMapping.changeConfigurationFilter acts on a mapping
	 * already loaded.
	 */
	void changeConfigurationFilter(Context context, String instancePID, IConfigurationFilter staticMappingFilter) throws Exception;

}
