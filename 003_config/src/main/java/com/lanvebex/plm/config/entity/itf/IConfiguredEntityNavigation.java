package com.lanvebex.plm.config.entity.itf;

import java.util.Map;

import matrix.db.Context;

/**
 * ConfiguredEntitiesFactory supplies this from the same class that implements
 * IConfiguredEntityLogEvent.
 */
public interface IConfiguredEntityNavigation {

	public enum NavigationSetting {
		NavigateOnERStructures, NavigateOnIRPCStructures, NavigateOnAllStructures;
	}

	/**
	 * 
	 * @param context
	 * @param setting
	 * @param modelPID
	 * @return an entry set of PID for usages (UsagesPID,ParentPID)
	 */
	public Map<String, String> getReferencesWhereModelIsAttached(Context context, NavigationSetting setting,
			String modelPID) throws Exception;

}
