/*
 * Exposes an effectivity's compiled form and expression couples, and lets callers replace or clean
 * them.
 */
package com.lanvebex.plm.config.as_stream.itf.beans;

import java.util.List;

/**
 * Effectivities definition
 */
public interface IEffectivity {
    public String getCompiledForm();

    public List<IExpressionCouple> getExpressionCouples();

    public void updateCompiledForm(String serializedExpression);

    public void clean();
}
