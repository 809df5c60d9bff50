package com.lanvebex.vplm.config.interfaces;

import matrix.db.Context;

/**
 * A configuration flag: a database expression named after the flag, that a system property of
 * the same name overrides. The flag is enabled when its value is the flag's enabled value.
 */
public interface IConfigFlagManager {

	public enum ConfigFlagEnum {
		CFG_AttachContextOnRevisionActivation("AttachContextOnRevisionActivated"),
		CFG_ConfigurationFilterNoPCS("true"),
		CFG_DISABLE_PNO_EFF_PROTECTION("true"),
		CFG_DisableEditVariantInWebApp("true"),
		CFG_ImmutabilityDisabled("true"),
		CFG_STATIC_MAPPING_PATH("true"),
		CFG_XPDM_CONFIGASVARIANT_PORSCHE("true"),
		CFG_X_REVISION("1");

		private final String enabledValue;

		private ConfigFlagEnum(String enabledValue) {
			this.enabledValue = enabledValue;
		}

		public String getEnabledValue() {
			return enabledValue;
		}
	}

	/** Name of the flag (of its database expression). */
	public String getCurrentFlagName();

	/** Whether the flag is set (system property or database expression). */
	public boolean isFlagExisting(Context context) throws Exception;

	/** Value of the flag, null when not set. */
	public String getFlagValue(Context context) throws Exception;

	/** Whether the flag holds its enabled value (false when it cannot be read). */
	public boolean isParameterEnabled(Context context);
}
