// Stand-in for the platform's versioning module: one version of a version graph, read from its kernel object.
package com.lanvebex.enovia.versioning.util;

import java.util.List;

public class ENOVersioningVersion {

	private final String physicalId;
	private final String type;
	private final String revision;
	private final String maturity;
	private final List<ENOVersioningAncestor> ancestors;

	public ENOVersioningVersion(String physicalId, String type, String revision, String maturity, List<ENOVersioningAncestor> ancestors) {
		this.physicalId = physicalId;
		this.type = type;
		this.revision = revision;
		this.maturity = maturity;
		this.ancestors = ancestors;
	}

	public String getPhysicalId() {
		return physicalId;
	}

	public String getType() {
		return type;
	}

	public String getRevision() {
		return revision;
	}

	/** The current state of the version. */
	public String getMaturity() {
		return maturity;
	}

	/** The direct ancestors of the version. */
	public List<ENOVersioningAncestor> getPrimaryVersionGraph() {
		return ancestors;
	}
}
