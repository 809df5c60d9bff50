// Stand-in for the platform's semantic relations services: a semantic relation to create (its paths, semantics and role).
package com.lanvebex.platform.model;

import java.util.List;

public class SRHolder {

	private final List<PathHolder> paths;
	private final String semantics;
	private final String role;

	public SRHolder(List<PathHolder> paths, String semantics, String role) {
		this.paths = paths;
		this.semantics = semantics;
		this.role = role;
	}

	public List<PathHolder> getPaths() {
		return paths;
	}

	public String getSemantics() {
		return semantics;
	}

	public String getRole() {
		return role;
	}
}
