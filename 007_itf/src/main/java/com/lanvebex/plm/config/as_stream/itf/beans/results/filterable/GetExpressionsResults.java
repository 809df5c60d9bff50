/*
 * Maps instance index strings to expression strings, keeping the caller's map itself rather than a
 * copy.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.results.filterable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetExpressionsResults {

	private Map<String, String> instanceIndexesToExpressions = new HashMap<>();

	public GetExpressionsResults(final Map<String, String> instanceIndexesToExpressions) {
		this.instanceIndexesToExpressions = instanceIndexesToExpressions ;
	}


	/**
	 * Read-only view, so edits through the caller's original map still show.
	 */
	public Map<String, String> getInstanceIndexesToExpressions() {
		return Collections.unmodifiableMap(this.instanceIndexesToExpressions) ;
	}

}
