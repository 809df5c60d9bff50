/*
 * Compares two bean versions and stops processing with a CfgException when they differ.
 */
package com.lanvebex.plm.config.as_stream.impl.services;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;

import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.Objects;

public class UtilServices {
    
    private static final String LOGGER = "CfgExprAsStreamModeler";

    public static void checkVersion(String version, String otherVersion) throws CfgException {
        // Either version being null throws NullPointerException before the comparison. The match
        // is exact and case-sensitive, so "1" and "1.0" count as different.
        Objects.requireNonNull(version);
        Objects.requireNonNull(otherVersion);
        if (!(version.equals(otherVersion))) {
            Trace(LOGGER, "Version mismatch. Cannot process further");
            throw CfgExceptionAsStreamBuilder.buildErrorNonMatchingBeanVersionException();
        }
    }
    
}
