package com.lanvebex.plm.config.expression.itf;

/**
 * Deprecated enum that declares no constants.
 */
@Deprecated
public enum EnumFinalizeApplicability
{
    /**
     * The lone semicolon ends an empty constant list, so this enum has no values.
     */
    ;
}
