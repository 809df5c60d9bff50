package com.lanvebex.plm.config.m1services;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Utility class to centralize the notification management (notice). 
 *
 */

public class NotificationTools {

	//properties which is use in order to find translation of expression exception	
	private static final String EFF_RESOURCE = "EffectivityStringResource";
		
	/**
	 * Display a translated notice information for the provided @e CfgExpression exception
	 * @param iContext Default context to use
	 * @param e Exception to use for the notice display
	 * @throws MatrixException if the notice command fails
	 */
	public static void notifyForException (Context iContext, CfgException e) throws MatrixException {
		// The message key comes from the exception and is always looked up in the effectivity
		// resource bundle.
		String txt = EnoviaResourceBundle.getProperty(iContext,
				EFF_RESOURCE, iContext.getLocale(), e.getKey());
		// The translated text is passed as the $1 argument rather than concatenated into the
		// command string.
		MQLCommand.exec(iContext, "notice $1", new String[] { txt });
	}
	
	/**
	 * Display a translated notice information for the provided @msgKey translation
	 * @param iContext  Default context to use
	 * @param iI18NScope Resource bundle in which the translation is looked up
	 * @param msgKey	Key of the information to translate and to display
	 * @throws MatrixException if the notice command fails
	 */
	public static void notifyForMessage (Context iContext, String iI18NScope, String msgKey) throws MatrixException {
		String txt = EnoviaResourceBundle.getProperty(iContext,
				iI18NScope, iContext.getLocale(), msgKey);
		MQLCommand.exec(iContext, "notice $1", new String[] { txt });		
	}
	
	/**
	 * Utility method to get the translation the current locale for the input @msgKey.
	 * @param iContext  Default context to use
	 * @param msgKey Key of the information to translate
	 * @return the translated string
	 */
	public static String getNoticeForKey (Context iContext, String msgKey) {
		// Unlike notifyForMessage, the scope is fixed to the effectivity resource bundle, and no
		// notice is displayed.
		return EnoviaResourceBundle.getProperty(iContext,
				EFF_RESOURCE, iContext.getLocale(), msgKey);
	}
	
}
