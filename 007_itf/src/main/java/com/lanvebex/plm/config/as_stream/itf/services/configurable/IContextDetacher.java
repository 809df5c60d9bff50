package com.lanvebex.plm.config.as_stream.itf.services.configurable;

import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.DetachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.configurable.DetachContextResults;
import com.lanvebex.plm.config.expression.exception.CfgException;

/**
 * Interface used to detach Model/Variant/Effectivity from a Configurable. 
 */
public interface IContextDetacher 
{
	/**
	 * Detach the Variants and Effectivity from the Configurable. 
	 * We throw an exception if we want to remove an effectivity used by at least one of its filterables (XML is OK)
	 * @param args {@link DetachContextArgs} containing all the context PIDs to be detached from the Configurable (Variants and/or Effectivity)
	 * @return {@link DetachContextResults} which is empty, only the 'message' field can be populated 
	 */
	DetachContextResults detachContext(DetachContextArgs args) throws CfgException;
}
