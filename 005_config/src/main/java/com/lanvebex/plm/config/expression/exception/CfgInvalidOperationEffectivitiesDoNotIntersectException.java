/*
 * Raises an ErrorOperationNotAllowed exception carrying the given text; a null or blank text
 * leaves the type name as the message.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgInvalidOperationEffectivitiesDoNotIntersectException	extends CfgException
																		{

	private static final long serialVersionUID = 1L;

	public CfgInvalidOperationEffectivitiesDoNotIntersectException(String e)
	{
		super(EnumCfgException.ErrorOperationNotAllowed, e);
	}

}
