/*
 * Three direction values, TO, FROM and BOTH, with no fields or methods.
 */
package com.lanvebex.plm.config.expression.impl;

public enum EnumDirection { TO, FROM, BOTH}
