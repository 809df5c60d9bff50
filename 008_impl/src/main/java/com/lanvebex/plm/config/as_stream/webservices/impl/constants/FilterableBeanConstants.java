/*
 * Lists the property names used by filterable beans and their expressions, each constant holding
 * the string key that getName returns.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.constants;

public enum FilterableBeanConstants {

	XML_EXPRESSION("xmlExpression"),
	INDEX("index"),
	FILTERABLE("filterable"),
	FILTERABLES("filterables"),
	COMPILED_FORM("compiledForm"),
	EFFECTIVITY("effectivity"),
	EXPRESSION_COUPLES("expressionCouples"),
	/**
	 * The constant name and its key differ: the key is couplePID.
	 */
	EXPR_COUPLE_PID("couplePID"),
	/**
	 * Same key string as ConfigurableBeanConstants.CONTEXT_PID, but the two enums are separate
	 * types, so their constants can't be used in place of each other.
	 */
	CONTEXT_PID("contextPID"),
	EXPR_BINARY("binary"),
	ORDERED_LIST_CRITERIA("orderedListOfCriteria"),
	ORDERED_LIST_DICO("orderedListOfDictionaries"),
	VARIANT_EXPRESSION("variantExpression"),
	EVOLUTION_EXPRESSION("evolutionExpression"),
	CFG_DOMAIN("cfgDomain"),
	TYPE_EXPR("typeExpr"),
	EXPRESSIONS("expressions"),
	EXPRESSION("expression");
	
	private String name;
	
	private FilterableBeanConstants(String name){
		this.name= name;
	}
	
	public String getName() {
		return name;
	}
}
