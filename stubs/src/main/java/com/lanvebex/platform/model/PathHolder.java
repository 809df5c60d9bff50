// Stand-in for the platform's semantic relations services: one path of a semantic relation, given by physical ids or by navigation items.
package com.lanvebex.platform.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanvebex.platform.model.itf.nav.INavBus;

public class PathHolder {

	private final List<String> physicalIds;
	private final List<INavBus> navBuses;

	public PathHolder(String[] physicalIds) {
		this.physicalIds = new ArrayList<String>(Arrays.asList(physicalIds));
		this.navBuses = null;
	}

	public PathHolder(List<INavBus> navBuses) {
		this.physicalIds = null;
		this.navBuses = new ArrayList<INavBus>(navBuses);
	}

	/** The physical ids given at creation, or null when the path was given by navigation items. */
	public List<String> getPhysicalIds() {
		return physicalIds;
	}

	/** The navigation items given at creation, or null when the path was given by physical ids. */
	public List<INavBus> getNavBuses() {
		return navBuses;
	}
}
