package com.lanvebex.vplm.config.nav.interfaces.services;

import matrix.db.Context;

/**
 * Access to the XSL that turns an XML expression into its displayed text.
 */
public interface IConfigExpressionXMLServices {

	/** @return the XSL in use (the custom one if set, the default one otherwise). */
	String getXSL(Context context) throws Exception;
}
