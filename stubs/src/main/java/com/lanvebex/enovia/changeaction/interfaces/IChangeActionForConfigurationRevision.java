// Stand-in for the platform's change action module: a change action as seen in the structure of a root reference.
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;
import java.util.Set;

public interface IChangeActionForConfigurationRevision {

	String getPhysicalId();

	boolean isExcplicit();

	/** Physical ids of the instances of the structure that the change action impacts. */
	Set<String> getImpactedItems();

	/** The change actions that impact the same instances; with onlyNotExplicit, the explicit ones are left out. */
	List<IChangeActionForConfigurationRevision> getImplicitChanges(boolean onlyNotExplicit);
}
