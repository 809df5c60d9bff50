/*
 * Declares read access, through a database context, to whether the unit activation flag exists,
 * its stored value and whether units are activated.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/** Unit activation setting (database expression UnitActivation, "Enabled" / "Disabled"). */
public interface IConfigUnitActivation {

	public boolean isFlagExistingInDatabase(Context context) throws Exception;

	public String getUnitActivationFlagInDatabase(Context context) throws Exception;

	public boolean isUnitActivated(Context context) throws Exception;
}
