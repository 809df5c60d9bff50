/*
 * Single callback for checking configuration revision updates against collected realized impacts.
 */
package com.lanvebex.plm.configrevision.itf;

import java.util.List;

import matrix.db.Context;

public interface IConfigurationRevisionRealizedUpdate
{
	public void checkForCfgRevUpdates(Context context, List<RealizedForCPID> listImpactOfChangeActions);
}
