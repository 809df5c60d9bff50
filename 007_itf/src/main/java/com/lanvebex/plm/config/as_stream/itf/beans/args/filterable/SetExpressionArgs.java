package com.lanvebex.plm.config.as_stream.itf.beans.args.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;

import java.util.Objects;

/**
 * Class containing the informations needed for setting an efectivity expression to a Filterable
 */
public class SetExpressionArgs {

    /**
     * The two kinds match the variant and evolution expressions held by IExpressionCouple.
     */
    public enum ExpressionType {
        VARIANT, EVOLUTION
    }

    /**
     * Version of the configurable. It cannot be null.
     */
    private String version;

    /**
     * Configurable that should be filtered.
     */
    private IConfigurable configurable;

    /**
     * Effectivity expression to set
     */
    private String xmlExpression;

    /**
     * Type of the expression
     */
    private ExpressionType expressionType;

    /**
     * All four arguments are required. Any null throws NullPointerException at construction, so
     * the getters never return null.
     */
    public SetExpressionArgs(String version, IConfigurable configurable, String xmlExpression, ExpressionType expressionType) {

        this.version = Objects.requireNonNull(version);
        this.configurable = Objects.requireNonNull(configurable);
        this.xmlExpression = Objects.requireNonNull(xmlExpression);
        this.expressionType = Objects.requireNonNull(expressionType);

    }

    public String getVersion() {
        return version;
    }

    public IConfigurable getConfigurable() {
        return configurable;
    }

    public String getXmlExpression() {
        return xmlExpression;
    }

    public ExpressionType getExpressionType() {
        return expressionType;
    }

}
