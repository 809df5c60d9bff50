package com.lanvebex.plm.config.as_stream.itf.services.configurable;

import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.AttachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.results.configurable.AttachContextResults;
import com.lanvebex.plm.config.expression.exception.CfgException;

/**
 * Interface used to attach Model/Variant/Effectivity to a Configurable. 
 */
public interface IContextAttacher 
{
	/**
	 * Attach the Model/Variant/Effectivity to the Configurable. 
	 * 
	 * @param args {@link AttachContextArgs} containing all the context PIDs to be attached to the Configurable (Variants and/or Effectivity)
	 * @return {@link AttachContextResults} with the context type of the Configurable and a boolean indicating whether the operation was successful or not
	 */
	AttachContextResults attachContext(AttachContextArgs args) throws CfgException;
}
