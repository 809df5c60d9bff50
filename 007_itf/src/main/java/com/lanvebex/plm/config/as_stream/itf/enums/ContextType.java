package com.lanvebex.plm.config.as_stream.itf.enums;

/**
 * Context type of a Configurable; contexts attached to it must be of the same type.
 */
public enum ContextType 
{
	/**
	 * Using 'Model' simply means that we are using an useless context which is attached to the Configurable, but never
	 * used (either in its XMLs or its filterables)
	 */
	MODEL,
	
	/**
	 * Using 'Model Version' means that we are creating an environment of context, thus we will use Model Versions in 
	 * XML and filterables context 
	 */
	MODEL_VERSION
}
