/*
 * Holds a compiled form string and an ordered list of expression couples. The caller's list is
 * copied on construction and exposed only as a read-only view, and clean() later empties both.
 */
package com.lanvebex.plm.config.as_stream.impl.beans.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IEffectivity;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Effectivity implements IEffectivity {
	private String compiledForm;
	private List<IExpressionCouple> expressionCouples;

	public Effectivity(String compiledForm, List<IExpressionCouple> expressionCouples) {
		super();
        // A null compiled form is rejected here, and a null list fails on the next line when its
        // size is read.
        this.compiledForm = Objects.requireNonNull(compiledForm);
        this.expressionCouples = new ArrayList<>(expressionCouples.size());
        this.expressionCouples.addAll(expressionCouples);
	}
	
	@Override
	public String toString() {
		String strExpressionCouples = "";
		for (Iterator<IExpressionCouple> iterator = expressionCouples.iterator(); iterator.hasNext();) {
			IExpressionCouple iExpressionCouple = iterator.next();
			strExpressionCouples += iExpressionCouple.toString() + "\n   ";
		}
		return "Effectivity: \n"
				+ "compiledForm: " + compiledForm + "\n"
				+ "expression couples: " + expressionCouples.size() + "\n  "
				+ strExpressionCouples;
	}

	@Override
	public String getCompiledForm() {
		return this.compiledForm;
	}

	@Override
	public List<IExpressionCouple> getExpressionCouples() {
		return Collections.unmodifiableList(this.expressionCouples);
	}

    @Override
    public void updateCompiledForm(String newCompiledForm) {
        this.compiledForm = newCompiledForm;
    }

    @Override
    public void clean() {
        // Afterwards getCompiledForm returns null and the couple view is empty; only
        // updateCompiledForm can set a form again.
        this.compiledForm = null;
        this.expressionCouples.clear();
    }

}
