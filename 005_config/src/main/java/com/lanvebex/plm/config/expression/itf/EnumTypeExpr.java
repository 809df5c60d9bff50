package com.lanvebex.plm.config.expression.itf;

/**
 * Enumeration type of expression to used select the expression representation nature.
 * e.g. Raw (XML), XSL Transformed (i.e. Human readable), JSON specific representation
 */
public enum EnumTypeExpr {
    // get raw XML expression
    TypeXML,
    // get XML expression with applied XSL template
    TypeXSLTransformed,
    // get JSON representation of expression
    TypeJSON;
}
