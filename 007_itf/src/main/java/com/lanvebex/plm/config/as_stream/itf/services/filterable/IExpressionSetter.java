package com.lanvebex.plm.config.as_stream.itf.services.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.SetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.SetExpressionResults;

/**
 * Interface used to set the filterable's expressions (either decisions or evolutions)
 */
public interface IExpressionSetter 
{
	/**
	 * Set the filterable's expressions (either decisions or evolutions)
	 * @param args container of all the parameters needed to set the expressions
	 * @return the filterable's expressions in form of a precise type (computed by the expression context). If null, we throw an exception
	 */
	SetExpressionResults setExpression(SetExpressionArgs args) throws Exception;
}
