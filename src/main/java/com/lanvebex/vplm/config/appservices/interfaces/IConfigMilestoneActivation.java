package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/** Milestone activation setting (database expression MilestoneActivation, "Enabled" / "Disabled"). */
public interface IConfigMilestoneActivation {

	public boolean isFlagExistingInDatabase(Context context) throws Exception;

	public String getMilestoneActivationFlagInDatabase(Context context) throws Exception;

	/** "Enabled" or "Disabled". */
	public String getMilestoneActivationStatus(Context context) throws Exception;
}
