package com.lanvebex.vplm.config.nav.interfaces.lists;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Services on a list of instance ids that are not yet turned into filterables.
 */
public interface IConfigListOfFilterables {

	/**
	 * @return for each instance PID, "true" if the instance holds an effectivity, "false" otherwise.
	 */
	Map<String, String> doInstancesHaveEffectivity(Context context, List<String> instancePIDs) throws Exception;

	/**
	 * Splits the input ids in three lists: ids of relationships that are not instances (resolved
	 * later through their physical id), instances under an xRevision context, plain instances.
	 */
	void splitListOfInstances(Context context, List<String> instanceIDs, List<String> relationshipIDs,
			List<String> xRevisionInstancePIDs, List<String> plainInstancePIDs) throws Exception;

	/**
	 * @return for each instance PID, the physical id of the product configuration of its static
	 *         mapping, or "NoStaticMapping".
	 */
	Map<String, String> getPCPhysicalIDsForInstances(Context context, List<String> instancePIDs) throws Exception;
}
