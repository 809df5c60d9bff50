package com.lanvebex.plm.config.as_stream.itf.services.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.GetExpressionsArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.GetExpressionsResults;

/**
 * Interface used to get the filterable's expressions (either decisions or evolutions)
 */
public interface IExpressionGetter 
{
	/**
	 * Get the filterable's expressions (either decisions or evolutions) from (several) filterable provided, depending on the parameters of the {@link GetExpressionsArgs}
	 * @param args container of all the parameters needed to fetch the expressions
	 * @return the filterable's expressions
	 */
	GetExpressionsResults getFilterableExpressions(GetExpressionsArgs args) throws Exception;
}
