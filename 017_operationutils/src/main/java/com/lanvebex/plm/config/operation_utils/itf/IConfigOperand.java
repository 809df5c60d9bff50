/*
 * Contract for an operand of a configuration operation; every method needs a database Context and
 * may throw Exception.
 */
package com.lanvebex.plm.config.operation_utils.itf;

import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.operation_utils.exceptions.ConfigInvalidOperationException;

import java.util.List;

import matrix.db.Context;

public interface IConfigOperand {

	/**
	 * @return expression of the operand
	 */
	public IMasterExpression getExpression(Context ctx) throws Exception;

	public String getName(Context ctx) throws Exception;

	public String getPhysicalid(Context ctx) throws Exception;

	
	/**
	 * Reports a rejected operation by throwing ConfigInvalidOperationException, judged against the
	 * given operand list.
	 */
	public void checkIfOperationIsValid(Context ctx, List<IConfigOperand> list) throws ConfigInvalidOperationException, Exception;
}
