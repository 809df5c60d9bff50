package com.lanvebex.plm.config.as_stream.itf.beans.inputs;

import com.lanvebex.plm.config.as_stream.itf.beans.annotation.NotNull;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.lang.reflect.Field;

/**
 * Abstract class to be inherited by classes defining the input object of
 * the web services.
 */
public abstract class InWebService {

    private static final String LOGGER = "CfgExprAsStreamModeler";

    /**
     * Checks that none of the fields declared by the concrete class that carry
     * a NotNull annotation is null.
     *
     * @throws CfgException if a NotNull field is null
     * @throws IllegalAccessException if a field cannot be read
     */
    public void checkNotNullInInput() throws CfgException, IllegalAccessException {
        ConfigTrace.TraceIn(LOGGER, "checkNotNullInInput");
        // getDeclaredFields returns only the concrete class's own fields, so NotNull fields
        // inherited from a superclass are not checked.
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field f : fields) {
            // The value is read before the annotation is tested. Every declared field must
            // therefore be readable, or IllegalAccessException is thrown.
            if (f.get(this) == null && f.isAnnotationPresent(NotNull.class)) {
                // Closes the trace before throwing, so entry and exit stay paired.
                ConfigTrace.TraceOut(LOGGER);
                throw CfgExceptionAsStreamBuilder.buildMissingParameterInWebServiceException(f.getName());
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }

}
