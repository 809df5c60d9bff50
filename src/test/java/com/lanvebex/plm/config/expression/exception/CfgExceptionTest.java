/*
 * Checks how CfgException is built from an engine exception. The engine error type maps to a
 * CfgException type, and the message comes from the resource bundle when it has an entry, or
 * otherwise from a default text.
 */
package com.lanvebex.plm.config.expression.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException.CfgEngineExceptionType;

import matrix.db.Context;

class CfgExceptionTest {

	/**
	 * Built from a user name only; neither test uses it for a server call.
	 */
	private final Context context = new Context("admin_platform");

	@Test
	void engineErrorTakesItsMessageFromTheBundle() {
		CfgException e = CfgException.buildFromCfgEngineException_withNLSErrorMsg(context,
				new CfgEngineException(CfgEngineExceptionType.CfgErrorForbiddenOperationWithRejected, "engine"));

		assertEquals(EnumCfgException.ErrorOperationForbiddenWithAlreadyRejectedCA, e.getExceptionType());
		// The text "engine" given to the engine exception is replaced by the bundle message.
		assertEquals("The operation cannot be done with a Change Action that has been rejected for the given instances.", e.getMessage());
	}

	@Test
	void engineErrorWithoutBundleKeepsTheDefaultMessage() {
		CfgException e = CfgException.buildFromCfgEngineException_withNLSErrorMsg(context,
				new CfgEngineException(CfgEngineExceptionType.CfgUnknownError, "engine"));

		assertEquals(EnumCfgException.UnknownError, e.getExceptionType());
		// With no bundle entry, the default text is used, and the engine's own text is still
		// dropped.
		assertEquals("Unknown error in the calculation engine", e.getMessage());
	}
}
