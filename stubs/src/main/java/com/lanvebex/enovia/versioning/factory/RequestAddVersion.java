// Stand-in for the platform's versioning module: a request to add versions (each with how it follows the ancestor).
package com.lanvebex.enovia.versioning.factory;

import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestAddVersion implements IRequestAddVersion {

	final String ancestorId;
	final String graphId;
	final Map<String, ENOVersioningSemanticRelationType> versions = new LinkedHashMap<>();
	String label;
	String newVersionId;

	RequestAddVersion(String ancestorId, String graphId, Map<String, ENOVersioningSemanticRelationType> versions) {
		this.ancestorId = ancestorId;
		this.graphId = graphId;
		if (versions != null) {
			this.versions.putAll(versions);
		}
	}

	@Override
	public void setNewVersionLabel(String label) {
		this.label = label;
	}

	@Override
	public String getNewVersionId() {
		return newVersionId;
	}
}
