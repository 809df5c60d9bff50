// Stand-in for the platform's change action module: the change actions that impact the structure of a root reference.
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

public interface IChangeActionConfigurationRevisionUtil {

	/** Reads, for every change action not excluded, the instances of the structure it impacts. */
	void loadAMOs(Context context) throws Exception;

	/** Keeps the impacted instances of these types (and, when references are given, under these references). */
	void filterAMOsForTypes(Context context, List<String> references, List<String> types) throws Exception;

	void setExplicitChangeActionPhysicalIds(Set<String> explicitChangeActions);

	void addExcludedChangeAction(String changeActionPID);

	/** The change actions impacting the structure; with onlyCompleted, those in the Complete state only. */
	Set<String> getImpactingChangeActionsPhysicalIds(Context context, boolean onlyCompleted) throws Exception;

	/** The explicit change actions that impact the structure, each with its implicit change actions. */
	List<IChangeActionForConfigurationRevision> compute(Context context) throws Exception;
}
