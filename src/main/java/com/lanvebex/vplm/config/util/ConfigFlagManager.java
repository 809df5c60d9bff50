/*
 * Reads one flag by its enum name: a JVM system property of that name wins, otherwise the database
 * expression of that name is read through ConfigUtil when a context is given. isFlagExisting and
 * isParameterEnabled both go through getFlagValue, so each call reads the value afresh.
 */
package com.lanvebex.vplm.config.util;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;

import matrix.db.Context;

/**
 * A configuration flag read from the system property of its name, else from the database
 * expression of its name.
 */
public class ConfigFlagManager implements IConfigFlagManager {

	private static final String strTraceKey = "ConfigurationParameter";

	private final ConfigFlagEnum flag;

	public ConfigFlagManager(ConfigFlagEnum flag) {
		this.flag = flag;
	}

	@Override
	public String getCurrentFlagName() {
		return flag.name();
	}

	@Override
	public boolean isFlagExisting(Context context) throws Exception {
		return getFlagValue(context) != null;
	}

	@Override
	public String getFlagValue(Context context) throws Exception {
		String value = System.getProperty(flag.name());
		// With a null context only the system property is looked at.
		if (value == null && context != null)
			value = ConfigUtil.getMQLExpressionValue(context, flag.name());
		ConfigTrace.Trace(strTraceKey, "Flag " + flag.name() + " = " + value);
		return value;
	}

	@Override
	public boolean isParameterEnabled(Context context) {
		try {
			String value = getFlagValue(context);
			// The value is trimmed and compared ignoring case, so " TRUE " matches an enabled
			// value of "true".
			return value != null && value.trim().equalsIgnoreCase(flag.getEnabledValue());
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "Flag " + flag.name() + " cannot be read : " + e.getMessage());
			return false;
		}
	}
}
