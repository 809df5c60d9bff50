/*
 * Links a context PID and a couple PID to two ExportedExpression objects, one for variant and one
 * for evolution; either may be null and is then left out of JSON.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportedExpressionCouple {

	public String                 contextPID ;

	public String                 couplePID ;

	public ExportedExpression     variantExpression ;

	public ExportedExpression     evolutionExpression ;

	@Override
	public String toString() {
		return "ExportedExpressionCouple [contextPID=" + contextPID + ", couplePID=" + couplePID + ", variantExpression=" + variantExpression + ", evolutionExpression=" + evolutionExpression
				+ "]" ;
	}
}
