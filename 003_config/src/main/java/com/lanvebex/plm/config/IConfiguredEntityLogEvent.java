package com.lanvebex.plm.config;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Obtained through ConfiguredEntitiesFactory, which creates the implementation by reflection.
 */
public interface IConfiguredEntityLogEvent {
	
	/**
	 * Trace en base l'appel de cette méthode lors du premier attachement d'un contexte.
	 * 
	 * @param contextName
	 */
	public void logFirstAttachContext(Context context, String contextName) throws MatrixException ;
}
