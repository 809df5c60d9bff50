package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/** Contextual date activation setting (database expression ContextualDateActivation, "Enabled" / "Disabled"). */
public interface IConfigContextualDateActivation {

	public boolean isFlagExistingInDatabase(Context context) throws Exception;

	public String getContextualDateActivationFlagInDatabase(Context context) throws Exception;

	public boolean isContextualDateActivated(Context context) throws Exception;
}
