/*
 * Marks an expression found in the invalidated state, always typed ErrorExpressionInvalidated.
 */
package com.lanvebex.plm.config.expression.exception;

/**
 * Exception used when an expression is in state invalidated.
 *
 *
 */
public class CfgExpressionIsInvalidatedException extends CfgException
{

	private static final long serialVersionUID = -8773412174888404997L;

	public CfgExpressionIsInvalidatedException(String msg)
	{
		super(EnumCfgException.ErrorExpressionInvalidated, msg);
	}

	/**
	 * The caught exception becomes the cause, and a null, blank or "null" msg falls back to its
	 * toString().
	 */
	public CfgExpressionIsInvalidatedException(String msg, Exception e)
	{
		super(e, EnumCfgException.ErrorExpressionInvalidated, msg);
	}

}
