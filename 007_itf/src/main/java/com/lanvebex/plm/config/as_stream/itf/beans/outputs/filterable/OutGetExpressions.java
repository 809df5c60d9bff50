/*
 * Response listing OutExpressionWithIndex entries; the list starts empty, so an empty result
 * serializes as an empty array.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutGetExpressions {

	public List<OutExpressionWithIndex> expressions = new ArrayList<>();

}
