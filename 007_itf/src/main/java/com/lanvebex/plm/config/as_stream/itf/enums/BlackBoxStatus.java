package com.lanvebex.plm.config.as_stream.itf.enums;

/**
 * Tells what to do with a filterable's black box; UNCHANGED means no action.
 */
public enum BlackBoxStatus 
{
	/**
	 * State needed when we want to update a filterable (either a decision, an evolution, or both)
	 */
	TO_UPDATE,
	
	/**
	 * State needed when we want to remove a filterable
	 */
	TO_REMOVE,
	
	/**
	 * State needed when we do not want to do anything with the black box
	 */
	UNCHANGED,
}
