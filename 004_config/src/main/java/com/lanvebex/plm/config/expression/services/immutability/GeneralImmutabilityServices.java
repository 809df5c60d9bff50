package com.lanvebex.plm.config.expression.services.immutability;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.Context;

/**
 * The goal of this class is to consolidate methods that can be useful to evaluate immutability of geometrical structure and BOM.
 * 
 */
public class GeneralImmutabilityServices {
	
	private static final String LOGGER = "ConfigExpressionModeler";
	

		

	
	
	
	
	
	
	
	/**
	 * Returns true when the CFG_ImmutabilityDisabled flag is enabled; an enabled flag means the
	 * checks are off.
	 */
	public static boolean isImmutabilityDisabled(Context fContext) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"isImmutabilityDisabled");
		boolean result;

		IConfigFlagManager configFlagManager = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ImmutabilityDisabled);
		
		result = configFlagManager.isParameterEnabled(fContext);

		ConfigTrace.Trace(LOGGER, "Is immutability disabled: "+result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
	
	
	
	
	
	
	/**
	 * Used in the immutability checkers witht he parameter IS_IN_SYNC
	 * @param fContext
	 * @return
	 */
	public static boolean isSynchronizingStructures(Context fContext) {
		ConfigTrace.TraceIn(LOGGER,"isSynchronizingStructures");
		boolean result = false;

		// Only a value equal to "true", ignoring case, counts. Null, empty or any other value
		// gives false.
		String isInSyncStr = fContext.getCustomData("IS_IN_SYNC");
		ConfigTrace.Trace(LOGGER, "isInSyncStr: "+isInSyncStr);
		if(ConfigUtil.isNotNullAndNotEmpty(isInSyncStr)) {
			result = isInSyncStr.equalsIgnoreCase("true");
		}
		
		ConfigTrace.Trace(LOGGER, "isSynchronizing: "+result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	
	
}
