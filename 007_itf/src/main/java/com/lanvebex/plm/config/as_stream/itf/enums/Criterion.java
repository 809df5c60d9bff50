package com.lanvebex.plm.config.as_stream.itf.enums;

/**
 * First criterion that we have to check depending on the Configurable's contextType
 */
public enum Criterion 
{
	/**
	 * The XML context type has to be Model Version for the 'MODEL_VERSION' criterion to be checked
	 */
	MODEL_VERSION,
	
	/**
	 * The XML context type has to be Model for the 'VARIANT' criterion to be checked
	 */
	VARIANT,
}
