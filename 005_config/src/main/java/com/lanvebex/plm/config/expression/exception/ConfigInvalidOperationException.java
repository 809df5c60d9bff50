/*
 * Raises ErrorOperationNotAllowed exceptions, either from a message alone or around a caught
 * exception kept as the cause.
 */
package com.lanvebex.plm.config.expression.exception;

/**
 * Exception used when an operation is not allowed.
 *
 *
 *
 */
public class ConfigInvalidOperationException extends CfgException
{

	private static final long serialVersionUID = 4386571072976291102L;

	public ConfigInvalidOperationException(String msg)
	{
		super(EnumCfgException.ErrorOperationNotAllowed, msg);
	}

	/**
	 * If msg is null, blank or "null", getMessage returns e.toString() instead.
	 */
	public ConfigInvalidOperationException(String msg, Exception e)
	{
		super(e, EnumCfgException.ErrorOperationNotAllowed, msg);
	}

}
