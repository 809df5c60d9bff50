package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Access to the dictionary of the database (schema): type and relationship hierarchies.
 */
public class ConfigInfraDicoAccess {

	private ConfigInfraDicoAccess() {
	}

	private static boolean isKindOf(Context context, String admin, String name, String parent) throws Exception {
		if (name == null || parent == null)
			return false;
		if (name.equals(parent))
			return true;
		// a name that is not in the schema (callers pass any dump field, a physical id for one) is a kind of nothing
		if (MQLCommand.exec(context, "list " + admin + " $1", name).trim().isEmpty())
			return false;
		return "TRUE".equalsIgnoreCase(MQLCommand.exec(context, "print " + admin + " $1 select $2 dump", name, "kindof[" + parent + "]").trim());
	}

	/** Whether the type is the parent type or derives from it. */
	public static boolean isKindOfType(Context context, String type, String parentType) throws Exception {
		return isKindOf(context, "type", type, parentType);
	}

	/** Whether the relationship is the parent relationship or derives from it. */
	public static boolean isKindOfRelationClass(Context context, String relationship, String parentRelationship) throws Exception {
		return isKindOf(context, "relationship", relationship, parentRelationship);
	}
}
