// Stand-in for the platform's versioning module: a request to add versions to a version graph.
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestAddVersion {

	void setNewVersionLabel(String label);

	/** After addVersions: the object that stands for the version graph. */
	String getNewVersionId();
}
