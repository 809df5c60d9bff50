package com.lanvebex.vplm.config.services.pno;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

/**
 * Thrown when the P&amp;O (people and organization) rights of the user do not grant a configuration
 * operation.
 */
public class CfgUnauthorizedAccessException extends CfgException {

	private static final long serialVersionUID = 1L;

	public CfgUnauthorizedAccessException(String message) {
		super(EnumCfgException.ErrorUnauthorizedAccess, message);
	}
}
