package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/** Decoupling of variant and evolution setting (database expression DecouplingActivation, "EnableDecoupling" / "DisableDecoupling"). */
public interface IConfigDecouplingActivation {

	public boolean isFlagExistingInDatabase(Context context) throws Exception;

	public String getDecouplingActivationFlagInDatabase(Context context) throws Exception;

	public boolean isDecouplingActivated(Context context) throws Exception;
}
