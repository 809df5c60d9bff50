package com.lanvebex.plm.config.expression.itf;

/**
 * This is a value object class that represents a complete description of a criteria used within a configuration rule.
 * 
 * Its real type can be either a dictionary criteria (feature or hardware product or etc), or an evolution one (i.e. a change object) or, in the case of an
 * Behavior Description rule, a variant one, i.e. a set of assignments to parameters
 *
 */
public class ConfigExpressionCriteria {

	/**
	 * All four fields are set only by the constructor and have no setters, so an instance never
	 * changes once built.
	 */
	private String criteriaType = null;
	private String criteriaName = null;
	private String criteriaRevision = null;
	private String criteriaPID = null;

	/**
	 * Creates an instance from the given triplet + PID
	 * 
	 * @param type
	 *            the criteria type
	 * @param name
	 *            the criteria name
	 * @param revision
	 *            the criteria revision
	 * @param PID
	 *            the criteria physical id
	 */
	public ConfigExpressionCriteria (String type, String name, String revision, String PID) {
		super();
		criteriaType = type;
		criteriaName = name;
		criteriaRevision = revision;
		criteriaPID = PID;
	}

	/**
	 * Returns the criteria type
	 */

	public String getType () {
		return criteriaType;
	}
	/**
	 * Returns the criteria name
	 */

	public String getName () {
		return criteriaName;
	}
	/**
	 * Returns the criteria revision
	 */

	public String getRevision () {
		return criteriaRevision;
	}

	public String getPID () {
		return criteriaPID;
	}

	/**
	 * Null fields print as "null". For example, type "A", name "B", revision "1" and PID "x" give
	 * "criteria : A B 1 (x)".
	 */
	public String display () {
		return "criteria : " + criteriaType + " " + criteriaName + " " + criteriaRevision + " " + "(" + criteriaPID + ")";
	}

}
