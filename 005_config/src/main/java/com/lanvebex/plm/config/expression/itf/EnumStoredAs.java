/*
 * Maps each way of storing a rule expression to the text saved in the database, with fromValue
 * giving the reverse lookup from that text.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored As values that can be save (ie. set) in the database
 */
public enum EnumStoredAs {
	
	RuleExpression_String("String"),
	RuleExpression_Compression("Compression");
	
	private final String _storedAs;
	
	/**
	 * Filled by the static block below, which runs after every constant has been built.
	 */
	private static final Map<String,EnumStoredAs> mapValues = new HashMap<> ();
	
	static {
		for (EnumStoredAs entryStoredAs : values()) {
			mapValues.put(entryStoredAs._storedAs, entryStoredAs);
		}
	}
	EnumStoredAs(String  storedAs){
		_storedAs = storedAs;
			}
	
	public String getValue() {
		return _storedAs;
		}
	
	/**
	 * The lookup is exact and case-sensitive: "Compression" gives RuleExpression_Compression,
	 * while "compression", an unknown value or null throws a CfgException.
	 */
	public static EnumStoredAs fromValue(String storedAs) throws CfgException {
		EnumStoredAs entry = mapValues.get(storedAs);
		if(null == entry) throw new CfgException(EnumCfgException.ErrorInputParameter, "Unexpected stored as value " + storedAs);
		return entry;
	}
}
