/*
 * Holds IFilterable results, copying the given list at construction so later edits to the caller's
 * list do not show; a null list throws NullPointerException.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.results.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetExpressionResults {

	private List<IFilterable> filterables = new ArrayList<>();

	public SetExpressionResults(List<IFilterable> filterables) {
		this.filterables.addAll(filterables);
	}

	public List<IFilterable> getFilterables() {
		return Collections.unmodifiableList(filterables) ;

	}

}
