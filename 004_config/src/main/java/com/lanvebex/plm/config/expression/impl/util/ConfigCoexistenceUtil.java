/*
 * Static helpers shared by the coexistence listeners: one reads whether interface cleaning is on,
 * one throws unless the CFG_COEX_TL_SILENCE_EXCEPTION check returns true, and one lazily provides
 * the change action services.
 */
package com.lanvebex.plm.config.expression.impl.util;

import com.lanvebex.enovia.changeaction.exceptions.ChangeActionException;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.plm.config.expression.impl.coextl.CfgCoexTLException;
import com.lanvebex.plm.config.expression.itf.IConfigCoexistenceCleaningActivation;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.Context;

public class ConfigCoexistenceUtil {
	
	/**
	 * Both static fields start null, are filled on first use and are then reused by later calls.
	 */
	private static IChangeActionServices changeActionServices = null;
	
	private static IConfigCoexistenceCleaningActivation coexCleaningActivator = null;
	
	public static final String CFG_COEX_TL_SILENCE_EXCEPTION = "CFG_COEX_TL_SILENCE_EXCEPTION";
	
	public static boolean isCoexistenceCleaningActivated(Context context) {
		
		try (ConfigTrace trace = ConfigTrace.getInstance()) {
			
			// cleaning stays activated when the parameter cannot be read
			boolean isActivated = true;

			// Any exception, including a failure to obtain the parameter, is only traced, and the
			// default of true is returned.
			try {
				if (coexCleaningActivator == null)
					coexCleaningActivator = IConfigCoexistenceCleaningActivation.getCoexistenceCleaningParam();
				isActivated = coexCleaningActivator.isCoexistenceCleaningActivated(context);
			}catch(Exception e) {
				trace.trace(e.getMessage());
			}
			trace.trace("Is coexistence cleaning mode activated : " + isActivated);
			
			return isActivated;
		
		}
	
	}
	
	
	public static void checkTransactionListenerThrowException(Context iContext) throws Exception {
		
	    try (ConfigTrace trace = ConfigTrace.getInstance()) {
			//throw Exception unless CFG_COEX_TL_SILENCE_EXCEPTION == true
			 if(!ConfigUtil.checkMQLExpression(iContext, CFG_COEX_TL_SILENCE_EXCEPTION, "true")) {
				trace.printStackTrace();
				throw new CfgCoexTLException("ERROR : Failed to set expressions");
			 }
		}
			
	}
	
	public static IChangeActionServices getChangeActionServicesImpl() throws Exception {
		try (ConfigTrace trace = ConfigTrace.getInstance()) {
			// Initialize the ChangeAction factory
			if (changeActionServices == null) {
				// If creation fails, the failure goes to trace.throwException and the field stays
				// null, so a later call tries again.
				try {
					changeActionServices = ChangeActionFactory.CreateChangeActionFactory();// create CA services instance
				} catch (ChangeActionException e) {
					trace.throwException(e);
				}
			}
						
			return changeActionServices;
		}
			
	}

}
