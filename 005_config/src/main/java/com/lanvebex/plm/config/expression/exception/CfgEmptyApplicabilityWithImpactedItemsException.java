/*
 * Builds an exception typed ErrorOperationNotAllowed whose message is the given text, or the type
 * name if that text is blank.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgEmptyApplicabilityWithImpactedItemsException	extends CfgException
																{

	private static final long serialVersionUID = 1L;

	public CfgEmptyApplicabilityWithImpactedItemsException(String msg)
	{
		super(EnumCfgException.ErrorOperationNotAllowed, msg);
	}

}
