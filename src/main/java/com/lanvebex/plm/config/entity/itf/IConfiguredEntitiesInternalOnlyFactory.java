package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

/**
 * Builds a configured entity from reference data already read by the caller (no database read).
 */
public interface IConfiguredEntitiesInternalOnlyFactory {

	IConfiguredEntity CreateConfiguredEntity(Context context,
			String argentityPhysicalId, String argorigin, String argidentifier,
			String argcomments, String argreserved, String argtitle,
			String argboPolicy, String argboState, String argboType,
			String argboDescription, String argboVaultName,
			String argCreatorName, String argOwnerName, String argPathName) throws Exception;

}
