/*
 * Holds filterables paired with BlackBoxStatus values as a list of map entries, which keeps their
 * order and allows the same filterable twice. The constructor stores the caller's list without
 * copying; the getter wraps it read-only.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.results.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.enums.BlackBoxStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnsetExpressionResults {

	private List<Map.Entry<IFilterable, BlackBoxStatus>> filterablesAndStatuses = new ArrayList<>();

	public UnsetExpressionResults(List<Map.Entry<IFilterable, BlackBoxStatus>> filterablesAndStatuses) {
		this.filterablesAndStatuses = filterablesAndStatuses ;
	}

	public List<Map.Entry<IFilterable, BlackBoxStatus>> getFilterablesAndStatuses() {
		return Collections.unmodifiableList(filterablesAndStatuses) ;
	}
}
