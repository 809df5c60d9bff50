package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * Error raised by the configuration engine, with its type (matched by name against the
 * conversion strategies of CfgException).
 */
public class CfgEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum CfgEngineExceptionType {
		CfgErrorInput, CfgErrorCANotRejectableForEffectivities, CfgErrorForbiddenOperationWithRejected,
		CfgErrorInstanceWithoutEffectivity, CfgErrorExpressionTrue, CfgErrorVariantOnlyEffectivity, CfgErrorUselessExtension,
		CfgUnknownError
	}

	private final CfgEngineExceptionType exceptionType;

	public CfgEngineException(CfgEngineExceptionType exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public CfgEngineExceptionType getExceptionType() {
		return exceptionType;
	}
}
