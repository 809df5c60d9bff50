// Stand-in for the platform's configuration governance module: whether a configuration object (model version,
// manufacturing plan, build ...) is frozen, i.e. in one of the maturities past design (Frozen, Released, Obsolete).
package com.lanvebex.enovia.configuration.modeler;

import com.lanvebex.vplm.config.enums.ModelVersionMaturityStates;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ConfigurationGovernanceCommon {

	public static boolean isFrozenState(Context context, String objectPID) throws Exception {
		String current = new BusinessObject(objectPID).select(context, "current");
		return ModelVersionMaturityStates.FROZEN.getMqlString().equals(current)
				|| ModelVersionMaturityStates.RELEASED.getMqlString().equals(current)
				|| ModelVersionMaturityStates.OBSOLETE.getMqlString().equals(current);
	}
}
