package com.lanvebex.vplm.config.enums;

/**
 * Maturity states of a model version, with the state names stored in the database.
 */
public enum ModelVersionMaturityStates {
	PRIVATE("Private"), IN_WORK("In Work"), IN_DESIGN("In Design"), FROZEN("Frozen"), RELEASED("Released"), OBSOLETE("Obsolete");

	private final String mqlString;

	private ModelVersionMaturityStates(String mqlString) {
		this.mqlString = mqlString;
	}

	public String getMqlString() {
		return mqlString;
	}
}
