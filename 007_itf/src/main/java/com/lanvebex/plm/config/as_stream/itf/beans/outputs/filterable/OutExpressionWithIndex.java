/*
 * Pairs an index string with an expression string for one returned entry.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutExpressionWithIndex {

	public String  index ;

	public String  expression ;

}
