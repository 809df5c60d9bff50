/*
 * Same shape as OutSetExpression: a list of IOFilterable entries, initialised empty, not null.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutUnsetExpression {

	public List<IOFilterable> filterables = new ArrayList<>();

}
