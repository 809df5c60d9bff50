/*
 * Wraps an effectivity's expression couples. The list starts empty, not null, so Jackson writes it
 * unless someone sets it to null.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportedEffectivity {

	public List<ExportedExpressionCouple> expressionCouples = new ArrayList<>();

	@Override
	public String toString() {
		return "ExportedEffectivity [expressionCouples=" + expressionCouples + "]" ;
	}

}
