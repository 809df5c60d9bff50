/*
 * Maps each configuration exception kind to a numeric web-service error id and a message key. The
 * constructor builds the key by prefixing the exception constant's name.
 * getErrorCodeByEnumCfgException searches the constants in declaration order and returns the first
 * one that wraps the given exception kind, or an empty Optional when none does.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.enums;

import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.Arrays;
import java.util.Optional;

public enum WebServicesErrorsEnum {

	/**
	 * Ids run from 101 to 115 in declaration order, and each constant wraps a different exception
	 * kind.
	 */
	WS_ERR_101(101,EnumCfgException.ErrorNonMatchingBeanVersion),
	
	WS_ERR_102(102,EnumCfgException.ErrorModelNotSpecifiedForModelVersion),
	
	WS_ERR_103(103,EnumCfgException.ErrorModelVersionAlreadySpecified),
	
	WS_ERR_104(104,EnumCfgException.ErrorIncorrectContextType),
	
	WS_ERR_105(105,EnumCfgException.ErrorXMLExpressionMissing),
	
	WS_ERR_106(106,EnumCfgException.ErrorFilterablesMissing),
	
	WS_ERR_107(107,EnumCfgException.ErrorMissingCriterionInXML),
	
	WS_ERR_108(108,EnumCfgException.ErrorIncorrectCriteriaToEnable),
	
	WS_ERR_109(109,EnumCfgException.ErrorMissingParameterInWebService),
	
	WS_ERR_110(110,EnumCfgException.ErrorIncorrectParameterValueInWebService),
	
	WS_ERR_111(111,EnumCfgException.ErrorFilterableUsingContext),
	
	WS_ERR_112(112,EnumCfgException.ErrorInputParameter),
	
	WS_ERR_113(113,EnumCfgException.ErrorCriteriaNotEnabled),
	
	WS_ERR_114(114,EnumCfgException.ErrorModelNotAttached),
	
	WS_ERR_115(115,EnumCfgException.ErrorReadOnlyMode);
	
	private EnumCfgException cfgException;
	private int errorId;
	private String nlsKey;
	

	private WebServicesErrorsEnum(int errorId, EnumCfgException cfgException){
		this.errorId=errorId;
		this.cfgException=cfgException;
		// Example: ErrorReadOnlyMode gives the key Cfg.Error.ErrorReadOnlyMode.
		this.nlsKey="Cfg.Error."+cfgException.name();
	}
	
	public EnumCfgException getCfgException() {
		return cfgException;
	}
	
	public int getErrorId() {
		return errorId;
	}

	public String getNlsKey() {
		return nlsKey;
	}

	/**
	 * Compares by identity, which is exact for enum constants. A null argument matches nothing and
	 * gives an empty result.
	 */
	public static Optional<WebServicesErrorsEnum> getErrorCodeByEnumCfgException(EnumCfgException cfgException){
		return Arrays.stream(WebServicesErrorsEnum.values()).filter((wsee)->wsee.cfgException==cfgException).findFirst();
	}
}
