package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportedExpression {

	/**
	 * When this is null, NON_NULL drops the key. The two ordered lists below start empty and stay
	 * in the output, keeping their order.
	 */
	public String expressionBinary ;

	/**
	 * The ordered list of certain criteria managed by the vpm can be defined
	 */
	public List<String> orderedListOfCriteria = new ArrayList<>();

	/**
	 * The ordered list of certains external dictionaries managed by the vpm can be defined
	 */
	public List<String> orderedListOfDictionaries = new ArrayList<>();

	@Override
	public String toString() {
		return "ExportedExpression [expressionBinary=" + expressionBinary + ", orderedListOfCriteria=" + orderedListOfCriteria + ", orderedListOfDictionaries=" + orderedListOfDictionaries + "]" ;
	}

}
