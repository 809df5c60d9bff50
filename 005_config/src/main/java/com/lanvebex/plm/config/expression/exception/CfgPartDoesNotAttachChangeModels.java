/*
 * An ErrorOperationNotAllowed exception that reports a fixed message key through getKey, where the
 * base class returns an empty one.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgPartDoesNotAttachChangeModels extends CfgException
{
	private static final long serialVersionUID = 1L;

	public CfgPartDoesNotAttachChangeModels(String msg)
	{
		super(EnumCfgException.ErrorOperationNotAllowed, msg);
	}


	@Override
	public String getKey()
	{
		// Fixed whatever message was passed to the constructor.
		return "Change.Error.ParentPartIsNotCompliantWithChange";
	}

}
