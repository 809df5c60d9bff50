/*
 * Carries an expression's binary string with two ordered string lists, one of criteria and one of
 * dictionaries, and exposes the lists only as read-only views.
 */
package com.lanvebex.plm.config.as_stream.impl.beans.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IExpression;

import java.util.Collections;
import java.util.List;

public class Expression implements IExpression {
	private String expressionBinary;
	private List<String> orderedListOfCriteria;
	private List<String> orderedListOfDictionaries;

    public Expression(String expressionBinary, List<String> orderedListOfCriteria, List<String> orderedListOfDictionaries) {
        super();
        // The lists are stored as given, not copied, so the getters' read-only views still show
        // later changes the caller makes to its own lists. A null list is accepted here but makes
        // the matching getter throw NullPointerException.
        this.expressionBinary = expressionBinary;
        this.orderedListOfCriteria = orderedListOfCriteria;
        this.orderedListOfDictionaries = orderedListOfDictionaries;
    }
    
    @Override
    public String toString() {
        return "Expression [binary=" + expressionBinary + ", " + "orderedListOfCriteria=" + orderedListOfCriteria + ", "
                + "orderedListOfDictionaries=" + orderedListOfDictionaries + "]";
    }

    @Override
    public String getExpressionBinary() {
        return expressionBinary;
    }

    @Override
    public List<String> getOrderedListOfCriteria() {
        return Collections.unmodifiableList(orderedListOfCriteria);
    }

    @Override
    public List<String> getOrderedListOfDictionaries() {
        return Collections.unmodifiableList(orderedListOfDictionaries);
    }

}
