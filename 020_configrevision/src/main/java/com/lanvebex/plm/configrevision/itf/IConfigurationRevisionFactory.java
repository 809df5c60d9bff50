package com.lanvebex.plm.configrevision.itf;

import matrix.db.Context;

/**
 * 
 *	The interface for Configuration Revision BO ( should not be used outside this jar)
 */
public interface IConfigurationRevisionFactory
{
	/**
	 * 
	 * @param context user Context
	 * @return IConfigurationRevisionServices
	 * @throws Exception
	 */
	public IConfigurationRevisionServices getConfigurationRevisionServices(Context context) throws Exception;
	
	/**
	 * 
	 * @param context user Context
	 * @param sConfigurationRevisionPID 
	 * @return IConfigurationRevision
	 * @throws Exception
	 */
	public IConfigurationRevision getConfigurationRevision(Context context, String sConfigurationRevisionPID) throws Exception;
	
	/**
	 * Unlike getConfigurationRevision, this takes no configuration revision PID. The returned
	 * object works on lists of RealizedForCPID supplied by the caller.
	 */
	public IConfigurationRevisionRealizedUpdate getConfigurationRevisionRealizedUpdate(Context context) throws Exception;

}
