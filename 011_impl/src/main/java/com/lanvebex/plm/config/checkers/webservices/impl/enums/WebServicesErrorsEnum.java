/*
 * Maps configuration exception types to the numeric error IDs and message keys returned by the
 * checker web services. Each constant pairs one EnumCfgException with one ID.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.enums;

import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.Arrays;
import java.util.Optional;

public enum WebServicesErrorsEnum
{
    WS_ERR_101(101, EnumCfgException.ErrorMissingParameterInWebService),
    WS_ERR_102(102, EnumCfgException.ErrorIncorrectParameterTypeInWebService),
    WS_ERR_103(103, EnumCfgException.ErrorIncorrectParameterValueInWebService),
    WS_ERR_104(104, EnumCfgException.ErrorIncorrectArraySizeInWebService),
    ;

    private EnumCfgException cfgException;
    private int errorId;
    private String nlsKey;
    
    WebServicesErrorsEnum (int errorId, EnumCfgException cfgException) {
        this.errorId = errorId;
        this.cfgException = cfgException;
        // The key is built once per constant. For example, WS_ERR_101 gets "Cfg.Error." followed
        // by the toString of ErrorMissingParameterInWebService.
        this.nlsKey = "Cfg.Error." + cfgException.toString();
    }
    
    public EnumCfgException getCfgException () {
        return this.cfgException;
    }
    
    public int getErrorId() {
        return this.errorId;
    }

    public String getNlsKey() {
        return this.nlsKey;
    }
    
    /**
     * Linear search by identity. It returns empty for any type, or null, that no constant holds,
     * and callers then fall back to the generic 500 handling.
     */
    public static Optional<WebServicesErrorsEnum> getErrorCodeByEnumCfgException (EnumCfgException e) {
        return Arrays.stream(WebServicesErrorsEnum.values())
                             .filter(wsee -> wsee.cfgException == e)
                             .findFirst();
    }
}
