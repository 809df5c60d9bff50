package com.lanvebex.plm.config.expression.exception;

/**
 * Exception used when a part is not configured.
 *
 *
 *
 */
public class CfgPartIsNotConfiguredException extends CfgException
{
	private static final long serialVersionUID = 1L;
	
	public CfgPartIsNotConfiguredException(String e)
	{
		// Uses the shared ErrorOperationNotAllowed type; getKey below identifies the message.
		super(EnumCfgException.ErrorOperationNotAllowed, e);
	}

	/**
	 * Return the key of the message telling that the parent part is not configured
	 *
	 * @return the key to log the message
	 */
	@Override
	public String getKey()
	{
		// Overrides the empty base key so the parent-part-not-configured message can be looked up.
		return "Expression.Error.ParentPartIsNotConfigured";
	}
	
	
}
