// Stand-in for the platform's configuration licence check: no licence can be granted here, so every check is refused.
package com.lanvebex.vplm.config.services.cfg_license;

import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;

import matrix.db.Context;

public class ConfigLicenseService {

	/**
	 * Always refuses: the licence that the command needs is not granted to anybody.
	 */
	public static void checkCfgLicenseGranted(Context context, CommandName command) throws CfgUnauthorizedAccessException {
		throw new CfgUnauthorizedAccessException("The configuration licence required by the command " + command + " is not granted");
	}
}
