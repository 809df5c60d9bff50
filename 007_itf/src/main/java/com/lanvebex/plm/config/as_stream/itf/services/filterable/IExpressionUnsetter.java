package com.lanvebex.plm.config.as_stream.itf.services.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.UnsetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.filterable.UnsetExpressionResults;

/**
 * Interface used to unset the filterable's expressions (either decisions or evolutions)
 */
public interface IExpressionUnsetter 
{
	/**
	 * Unset the filterable's decisions
	 * @param args container of all the parameters needed to unset the expressions
	 * @return a success BOOL, which is true if the unset of the expressions was successful. If it is false, then we can use the details to retrieve the bad boolean expressions
	 */
	UnsetExpressionResults unsetVariant(UnsetExpressionArgs args) throws Exception;
	
	/**
	 * Unset the filterable's evolutions
	 * @param args container of all the parameters needed to unset the expressions
	 * @return a success BOOL, which is true if the unset of the expressions was successful. If it is false, then we can use the details to retrieve the bad boolean expressions
	 */
	UnsetExpressionResults unsetEvolution(UnsetExpressionArgs args) throws Exception;
}
