package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.List;

import matrix.db.Context;

/**
 * Interface of the API exposed by the entity representing a Rule expression
 * 
 */
public interface IRuleExpression extends IMasterExpression {
	
	/**
	 * Only CfgException may escape, so implementations must wrap any other checked failure in it.
	 */
	public String getCompiledForm (Context ctx) throws CfgException;
    /**
     * Gets the dictionary objects consumed by the expression
     * 
     * @param ctx current context
     * @return list of consumed objects
     */
    public List<ConfigDictionaryObjectRecords.ConfigurationConsumedData> getConsumedDictionaryObjects(Context ctx) throws CfgException;
}
