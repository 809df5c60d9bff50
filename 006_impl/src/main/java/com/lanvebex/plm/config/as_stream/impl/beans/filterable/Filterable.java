/*
 * Ties a configurable parent to an effectivity and turns that effectivity back into expression
 * configuration data. The static factory builds an Expression from an ExpressionCfgData and wraps
 * it as the variant side of a single couple. It places that couple in an Effectivity and then
 * builds the filterable with the parent's version. Construction registers the new object with its
 * parent, so both refer to each other. buildVariantExpressionCfgData reads only the first couple,
 * and cleanEffectivity empties the couples so that later builds return blank data.
 */
package com.lanvebex.plm.config.as_stream.impl.beans.filterable;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.plm.config.as_stream.impl.beans.AbstractBean;
import com.lanvebex.plm.config.as_stream.impl.services.ExprCfgDataExtractor;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IEffectivity;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.visitors.IBeanExportVisitor;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Filterable extends AbstractBean implements IFilterable {
	private static final String LOGGER = "CfgExprAsStreamModeler";
	private String key = "";
	private IConfigurable parentConfigurable;
	private IEffectivity effectivity;
	private ExprCfgDataExtractor exprCfgDataExtractor;

	public static Filterable createFilterableForConfigurable(IConfigurable parentConfigurable,
			ExpressionCfgData exprCfgData) {
		TraceIn(LOGGER, "createFilterableForConfigurable");
		Trace(LOGGER, "Creating the filterable");
		
		IExpression variantExpression = new Expression(exprCfgData.exprDefinition,
														exprCfgData.listOfOrderedCriteriaUUID,
														exprCfgData.listOfOrderedCriteriaDictionaries);
		// The couple's context PID is the first dictionary entry of the data, so an empty
		// dictionary list makes get(0) throw IndexOutOfBoundsException.
		IExpressionCouple expressionCouple = new ExpressionCouple.Builder(exprCfgData.listOfOrderedCriteriaDictionaries.get(0))
																		.variantExpression(variantExpression)
																		.build();
		IEffectivity effectivity = new Effectivity(exprCfgData.exprCompiledForm, Arrays.asList(expressionCouple));
		// The new filterable takes its version from the parent and starts with an empty key.
		Filterable filterable = new Filterable(parentConfigurable.getVersion(), "", parentConfigurable, effectivity);
		
		Trace(LOGGER, "Filterable created:");
		Trace(LOGGER, filterable.toString());
		TraceOut(LOGGER);
		return filterable;
	}
	
	public Filterable(String version, String key, IConfigurable parentConfigurable, IEffectivity effectivity) {
		super(version);
		this.exprCfgDataExtractor = new ExprCfgDataExtractor();
        this.parentConfigurable = Objects.requireNonNull(parentConfigurable);
        // The filterable and the configurable are now inter-dependent
        parentConfigurable.addFilterables(Arrays.asList(this));
		this.key = key;
		this.effectivity = Objects.requireNonNull(effectivity);
	}

	@Override
	public String toString() {
		return "Filterable: (v" + this.version +")\n"
				+ "Key: " + this.key + "\n"
				+ "Parent configurable: " + parentConfigurable + "\n"
				+ effectivity.toString();
	}

	public <T> T export(IBeanExportVisitor visitor, Class<T> t) {
		TraceIn(LOGGER, "export");
        ExportedFilterable exportedFilterable = visitor.visitFilterable(this);
		Trace(LOGGER, "Filterable exported: " + exportedFilterable);
		TraceOut(LOGGER);
		// The visitor's result is cast to the requested type, so a class that ExportedFilterable
		// cannot be cast to throws ClassCastException.
		return t.cast(exportedFilterable);
	}

	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public String getCompiledForm() {
		return this.effectivity.getCompiledForm();
	}

	public String getVersion() {
		return this.version;
	}

	@Override
	public IEffectivity getEffectivity() {
		return this.effectivity;
	}

	@Override
	public ExpressionCfgData buildVariantExpressionCfgData() {
		TraceIn(LOGGER, "buildVariantExpressionCfgData");
		List<IExpressionCouple> expressionCouples = getEffectivity().getExpressionCouples();
		ExpressionCfgData exprCfgData = new ExpressionCfgData();
		// With no couples, for example after cleanEffectivity, the freshly built default data is
		// returned unchanged. Otherwise the first couple's variant expression is combined with the
		// effectivity's compiled form, and any further couples are ignored.
		if (!expressionCouples.isEmpty()) {
    		IExpression currentVarExpr = expressionCouples.get(0).getVariantExpression();
    		exprCfgData = this.exprCfgDataExtractor.getExpressionCfgData(getCompiledForm(),
    				currentVarExpr.getExpressionBinary(),
    				currentVarExpr.getOrderedListOfCriteria(),
    				currentVarExpr.getOrderedListOfDictionaries());
		}
		TraceOut(LOGGER);
		return exprCfgData;
	}

	@Override
	public void cleanEffectivity() {
		TraceIn(LOGGER, "cleanEffectivity");
		Trace(LOGGER, "We are going to clean the effectivity, the filterable " + getKey() + " becomes empty");
		// This clears the effectivity object itself, so anything else holding the same effectivity
		// sees it emptied too.
		getEffectivity().clean();
		TraceOut(LOGGER);
	}

}
