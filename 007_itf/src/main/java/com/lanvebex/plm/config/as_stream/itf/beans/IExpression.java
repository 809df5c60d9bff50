/*
 * Exposes an expression's binary string together with its ordered lists of criteria and
 * dictionaries.
 */
package com.lanvebex.plm.config.as_stream.itf.beans;

import java.util.List;

/**
 * Expression of the effectivities
 */
public interface IExpression {
    public String getExpressionBinary();

    public List<String> getOrderedListOfCriteria();

    public List<String> getOrderedListOfDictionaries();
}
