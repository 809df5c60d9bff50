package com.lanvebex.plm.config.as_stream.itf.beans.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is required because InWebService finds this annotation by reflection. FIELD
 * limits it to fields.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * <code>NotNull</code> These annotations are used to determine, among attributes of InWebService objects, which cannot be null.
 */
public @interface NotNull {
}
