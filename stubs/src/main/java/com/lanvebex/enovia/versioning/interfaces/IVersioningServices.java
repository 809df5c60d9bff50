// Stand-in for the platform's versioning module: version graphs of kernel objects.
package com.lanvebex.enovia.versioning.interfaces;

import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.enovia.versioning.util.GraphSubsetMode;
import com.lanvebex.enovia.versioning.util.GraphSubsetParameters;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IVersioningServices {

	/** Every version of the graph of the object, the first one first. */
	List<ENOVersioningVersion> getGraph(Context context, String physicalId) throws Exception;

	LinkedList<ENOVersioningVersion> getGraphSubset(Context context, String physicalId, GraphSubsetMode mode,
			List<ENOVersioningSemanticRelationType> relationTypes) throws Exception;

	LinkedList<ENOVersioningVersion> getGraphSubset(Context context, String physicalId, GraphSubsetParameters parameters) throws Exception;

	IRequestAddVersion newRequestAddVersion(String ancestorId, String graphId, Map<String, ENOVersioningSemanticRelationType> versions);

	/** Carries out the requests, keyed by version physical id. */
	void addVersions(Context context, String family, int options, Map<String, IRequestAddVersion> requests) throws Exception;
}
