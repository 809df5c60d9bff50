package com.lanvebex.plm.config.as_stream.webservices.impl.export;

import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.OutSetExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.OutUnsetExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.UnsetExpressionResults;
import com.lanvebex.plm.config.as_stream.itf.enums.BlackBoxStatus;
import com.lanvebex.plm.config.as_stream.itf.factories.BeanExportVisitorFactory;

import java.util.List;
import java.util.Map;

/**
 * Class to fill filterable services results, which are functional beans.
 *
 */
public class FilterableAsStreamExport {
	
	/**
	 * Exports the input {@link IFilterable} into a {@link OutSetExpression}.
	 *
	 * @param inputFilterables 
	 * 		List of the output {@link IFilterable} to export.
	 * @return 
	 * 		The resulting {@link OutSetExpression} containing the exported filterables.
	 * @throws Exception
	 * 		an exception.
	 */
	public static OutSetExpression exportFilterables(List<IFilterable> inputFilterables) throws Exception {
		OutSetExpression out = new OutSetExpression();
		// One-based position, used only as a fallback index.
		int index = 1;
		// An empty list yields an OutSetExpression with no filterables.
		for (IFilterable input : inputFilterables) {
			IOFilterable inoutput = new IOFilterable();
			inoutput.compiledForm = input.getCompiledForm();
			String key = input.getKey();
			// The counter advances for every element, keyed or not, so an empty key gets the list
			// position. For example, the third filterable with an empty key gets "3".
			inoutput.index = key.isEmpty() ? String.valueOf(index) : key;
			// A new export visitor is created for each filterable.
			inoutput.filterable = input.export(BeanExportVisitorFactory.createBeanExportVisitor(), ExportedFilterable.class);
			index++;
			out.filterables.add(inoutput);
		}
		return out;
	}

	/**
	 * Exports the set of filterables and their related statuses into a {@link OutUnsetExpression}.
	 *
	 * @param unsetExpressionResults 
	 * 		the results containing the filterables with their related statuses.
	 * @return 
	 * 		The resulting {@link OutUnsetExpression} containing the filterables and statuses.
	 * @throws Exception
	 * 		an exception.
	 */
	public static OutUnsetExpression exportFilterablesAndStatuses(UnsetExpressionResults unsetExpressionResults) throws Exception {
		OutUnsetExpression out = new OutUnsetExpression();
		List<Map.Entry<IFilterable,BlackBoxStatus>> outputFilterablesStatuses = unsetExpressionResults.getFilterablesAndStatuses();
		for (Map.Entry<IFilterable,BlackBoxStatus> output : outputFilterablesStatuses) {
			IFilterable input = output.getKey();
			BlackBoxStatus status = output.getValue();
			IOFilterable inoutput = new IOFilterable();	
			// The key is copied as it is, with no positional fallback as in exportFilterables.
			inoutput.index = input.getKey();
			inoutput.blackBoxStatus = status;
			// Removed filterables are exported without compiled form nor content
			if (status!=BlackBoxStatus.TO_REMOVE){
				inoutput.compiledForm = input.getCompiledForm();
				inoutput.filterable = input.export(BeanExportVisitorFactory.createBeanExportVisitor(), ExportedFilterable.class);
			}
			out.filterables.add(inoutput);
		}
		return out;
	}
}
