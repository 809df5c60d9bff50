/*
 * Both public methods run the same private compile step, and one of them returns only the
 * compiled-form string from its result. Compile checks that both inputs are non-blank, builds an
 * expression context from the single given dictionary id, and gets the expression engine with the
 * schema directory from ConfigExpressionXMLServices. It then compiles the one filter in the
 * current view. Every path through compile closes its trace in finally.
 */
package com.lanvebex.vplm.config.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.FilterXMLData;

import matrix.db.Context;

/**
 * Compiles configuration filters (CfgFilterExpression XML) against the dictionary of a model (or
 * of an xRevision graph master): the compiled form is what the expands of the product structure
 * are filtered with.
 */
public class ConfigFilterBinaryServices {

	private static final String TRACE_KEY = "ConfigExpressionModeler";

	/** The compiled form of the filter. */
	public String getCompiledFilterBinary(Context context, String iFilterXML, String iDictionaryPID) throws Exception {
		ExpressionCfgData data = compile(context, iFilterXML, iDictionaryPID);
		return data.exprCompiledForm;
	}

	/** The compiled filter: binary, compiled form and its ordered criteria, impacting criteria and dictionaries. */
	public ExpressionCfgData getCompleteFilterDefinition(Context context, String iFilterXML, String iDictionaryPID) throws Exception {
		return compile(context, iFilterXML, iDictionaryPID);
	}

	/**
	 * Blank filter or dictionary ids throw before any database work, and the finally still closes
	 * the trace.
	 */
	private ExpressionCfgData compile(Context context, String iFilterXML, String iDictionaryPID) throws Exception {
		ConfigTrace.TraceIn(TRACE_KEY, "ConfigFilterBinaryServices.compile");
		try {
			if (iFilterXML == null || iFilterXML.trim().isEmpty())
				throw new Exception("The filter is empty");
			if (iDictionaryPID == null || iDictionaryPID.trim().isEmpty())
				throw new Exception("No model given for the filter");
			List<String> dictionaries = new ArrayList<String>();
			// The model-loading call takes a list, so the single id goes into a one-element list.
			dictionaries.add(iDictionaryPID);
			ExpressionContext exprContext = new ConfigDictionaryServices().generateExpressionContextFromModels(context, dictionaries);
			FilterXMLData filter = new FilterXMLData();
			filter.xmlFilterExpression = iFilterXML;
			// getXSDPath throws IllegalStateException when the effectivity schema resource is
			// missing, and it leaves this method unwrapped.
			IConfigExpressionServices engine = ConfigServicesToolbox.getExpressionServices(context,
					ConfigExpressionXMLServices.getXSDPath(context), true);
			// One filter and one view are passed, so exactly one result is expected: a null array,
			// a length of 0 or 2, or a null slot all fail.
			ExpressionCfgData[] compiled = engine.generateFilterExpressionData(exprContext, new FilterXMLData[] { filter },
					new CfgExpressionView[] { CfgExpressionView.CFG_EXPRVIEW_CURRENT });
			if (compiled == null || compiled.length != 1 || compiled[0] == null)
				throw new Exception("The filter could not be compiled");
			ConfigTrace.Trace(TRACE_KEY, "compiled filter : " + compiled[0]);
			return compiled[0];
		} finally {
			ConfigTrace.TraceOut(TRACE_KEY);
		}
	}
}
