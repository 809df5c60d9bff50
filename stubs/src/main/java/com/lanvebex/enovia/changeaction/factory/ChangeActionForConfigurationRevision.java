// Stand-in for the platform's change action module: a change action with the structure instances it impacts and the
// change actions implied by it (those impacting the same instances).
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeActionForConfigurationRevision;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ChangeActionForConfigurationRevision implements IChangeActionForConfigurationRevision {

	private final String physicalId;
	private final boolean explicit;
	private final Set<String> impactedItems;
	private final List<IChangeActionForConfigurationRevision> implicitChanges;

	public ChangeActionForConfigurationRevision(String physicalId, boolean explicit, Set<String> impactedItems,
			List<IChangeActionForConfigurationRevision> implicitChanges) {
		this.physicalId = physicalId;
		this.explicit = explicit;
		this.impactedItems = new LinkedHashSet<>(impactedItems);
		this.implicitChanges = implicitChanges;
	}

	@Override
	public String getPhysicalId() {
		return physicalId;
	}

	@Override
	public boolean isExcplicit() {
		return explicit;
	}

	@Override
	public Set<String> getImpactedItems() {
		return impactedItems;
	}

	@Override
	public List<IChangeActionForConfigurationRevision> getImplicitChanges(boolean onlyNotExplicit) {
		List<IChangeActionForConfigurationRevision> result = new ArrayList<>();
		for (IChangeActionForConfigurationRevision change : implicitChanges) {
			if (!onlyNotExplicit || !change.isExcplicit()) {
				result.add(change);
			}
		}
		return result;
	}
}
