// Stand-in for the platform's versioning module: the ancestor of a version and how the version follows it.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningAncestor {

	private final String ancestorPhyId;
	private final ENOVersioningSemanticRelationType type;

	public ENOVersioningAncestor(String ancestorPhyId, ENOVersioningSemanticRelationType type) {
		this.ancestorPhyId = ancestorPhyId;
		this.type = type;
	}

	public String getAncestorPhyId() {
		return ancestorPhyId;
	}

	public ENOVersioningSemanticRelationType getType() {
		return type;
	}
}
