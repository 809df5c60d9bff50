/*
 * Implements every configuration setting interface with one class bound to a database expression
 * name, an enabling value and a disabling value. Each interface method delegates to a shared
 * helper: an existence check, a raw value read, an enabled test or write, or a numeric read. The
 * interface a caller holds decides which of these it can reach, and the object keeps no state
 * beyond its three strings.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.Context;

/**
 * A configuration setting held by a database expression (MQL "expression" object): its name, the
 * value that enables it and the value that disables it. A missing expression means disabled.
 */
class ConfigDatabaseSetting implements IConfigMilestoneActivation, IConfigDecouplingActivation, IConfigUnitActivation,
		IConfigContextualDateActivation, IConfigStaticMappingActivation, IConfigCompositionMatrixActivation,
		ConfigServicesToolbox.IConfigChangeMultiModelControlActivation, ConfigServicesToolbox.IConfigInstanceCutOffGetExpression,
		ConfigServicesToolbox.IConfigInstanceCutOffSetExpression {

	/**
	 * Trace key for every setting read or write.
	 */
	private static final String strTraceKey = "ConfigurationParameter";

	private final String name;
	private final String enabledValue;
	private final String disabledValue;

	ConfigDatabaseSetting(String name, String enabledValue, String disabledValue) {
		this.name = name;
		this.enabledValue = enabledValue;
		this.disabledValue = disabledValue;
	}

	// ------------------------------------------------------------ generic

	@Override
	public boolean isFlagExistingInDatabase(Context context) throws Exception {
		// Checks only that the expression exists, not its value.
		boolean exists = ConfigUtil.checkMQLExpressionExists(context, name);
		ConfigTrace.Trace(strTraceKey, name + (exists ? " exists" : " does not exist") + " in the database");
		return exists;
	}

	/** The stored value, the disabled value when not stored. */
	private String getFlagInDatabase(Context context) throws Exception {
		String value = ConfigUtil.getMQLExpressionValue(context, name);
		ConfigTrace.Trace(strTraceKey, name + " value in the database : " + value);
		// A missing expression reads as the disabled value, so callers get that value rather than
		// null.
		return value == null ? disabledValue : value;
	}

	private boolean isEnabled(Context context) throws Exception {
		// Exact, case-sensitive match: any stored value other than enabledValue counts as
		// disabled.
		return enabledValue.equals(getFlagInDatabase(context));
	}

	private boolean setEnabled(Context context, boolean enabled) throws Exception {
		ConfigTrace.Trace(strTraceKey, "Setting " + name + " to " + (enabled ? enabledValue : disabledValue));
		ConfigUtil.setMQLExpressionValue(context, name, enabled ? enabledValue : disabledValue);
		// Reads the value back after writing and returns whether the stored state now matches the
		// request, so false means the write did not hold.
		return isEnabled(context) == enabled;
	}

	/** The stored number, -1 when not stored or not a number. */
	private int getIntValue(Context context) throws Exception {
		String value = ConfigUtil.getMQLExpressionValue(context, name);
		try {
			// The value is trimmed before parsing, so " 500 " gives 500; a missing expression
			// gives -1, and so does a non-numeric value through the catch below.
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			ConfigTrace.Trace(strTraceKey, name + " does not hold a number : " + value);
			return -1;
		}
	}

	// ------------------------------------------------------------ milestone

	@Override
	public String getMilestoneActivationFlagInDatabase(Context context) throws Exception {
		return getFlagInDatabase(context);
	}

	@Override
	public String getMilestoneActivationStatus(Context context) throws Exception {
		// Normalised to the two known values, unlike getMilestoneActivationFlagInDatabase, which
		// returns whatever string is stored.
		return isEnabled(context) ? enabledValue : disabledValue;
	}

	// ------------------------------------------------------------ decoupling

	@Override
	public String getDecouplingActivationFlagInDatabase(Context context) throws Exception {
		return getFlagInDatabase(context);
	}

	@Override
	public boolean isDecouplingActivated(Context context) throws Exception {
		return isEnabled(context);
	}

	// ------------------------------------------------------------ unit

	@Override
	public String getUnitActivationFlagInDatabase(Context context) throws Exception {
		return getFlagInDatabase(context);
	}

	@Override
	public boolean isUnitActivated(Context context) throws Exception {
		return isEnabled(context);
	}

	// ------------------------------------------------------------ contextual date

	@Override
	public String getContextualDateActivationFlagInDatabase(Context context) throws Exception {
		return getFlagInDatabase(context);
	}

	@Override
	public boolean isContextualDateActivated(Context context) throws Exception {
		return isEnabled(context);
	}

	// ------------------------------------------------------------ static mapping, composition matrix

	@Override
	public boolean isStaticMappingEnabled(Context context) throws Exception {
		return isEnabled(context);
	}

	@Override
	public boolean setStaticMappingEnabled(Context context, boolean enabled) throws Exception {
		// Returns the read-back check from setEnabled, not whether the value changed.
		return setEnabled(context, enabled);
	}

	@Override
	public boolean isCompositionMatrixEnabled(Context context) throws Exception {
		return isEnabled(context);
	}

	@Override
	public boolean setCompositionMatrixEnabled(Context context, boolean enabled) throws Exception {
		return setEnabled(context, enabled);
	}

	// ------------------------------------------------------------ change control, cut-offs

	@Override
	public boolean hasChangeControl(Context context) throws Exception {
		// True only when the stored value exactly equals this setting's enabling value.
		return isEnabled(context);
	}

	@Override
	public int getInstanceCutOffGetExpressionValue(Context context) throws Exception {
		// Both cut-off settings go through getIntValue only, so their enabling and disabling
		// values play no part here.
		return getIntValue(context);
	}

	@Override
	public int getInstanceCutOffSetExpressionValue(Context context) throws Exception {
		return getIntValue(context);
	}
}
