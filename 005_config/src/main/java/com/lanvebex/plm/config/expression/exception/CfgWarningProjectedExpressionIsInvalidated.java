/*
 * Typed ErrorExpressionInvalidated, like the invalidated-expression exception, so only the class
 * tells the two apart.
 */
package com.lanvebex.plm.config.expression.exception;

/**
 * Exception used when a projected expression is invalidated.
 *
 *
 */
public class CfgWarningProjectedExpressionIsInvalidated extends CfgException
{

	private static final long serialVersionUID = -7596007801371812775L;

	public CfgWarningProjectedExpressionIsInvalidated(String msg)
	{
		super(EnumCfgException.ErrorExpressionInvalidated, msg);
	}

	/**
	 * Wraps a caught exception as the cause; if msg is null, blank or "null", the message is the
	 * cause's toString().
	 */
	public CfgWarningProjectedExpressionIsInvalidated(String msg, Exception e)
	{
		super(e, EnumCfgException.ErrorExpressionInvalidated, msg);
	}

}
