package com.lanvebex.plm.config.as_stream.itf.beans;

/**
 * To couple an expression to a version object PID
 */
public interface IExpressionCouple {
    public String getCouplePID();

    public String getContextPID();

    public IExpression getVariantExpression();

    public IExpression getEvolutionExpression();

    /**
     * Only the variant expression can be updated; the evolution expression has no setter.
     */
    public void updateVariantExpression(IExpression new_expression);
}
