// Stand-in for the platform's application framework (domain utilities): schema symbolic names resolved on the kernel schema; runtime (RPE) values.
package com.calnera.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {

	/**
	 * The schema name behind a symbolic name KIND_Name, e.g. relationship_EffectivityUsage: the name of the
	 * schema entry of that kind that reads "Name" once its spaces are taken out ("Effectivity Usage"); empty
	 * when the schema has none. A person is not part of the schema: its name is Name split at its capitals.
	 */
	public static String getSchemaProperty(Context context, String symbolicName) {
		int sep = symbolicName.indexOf('_');
		if (sep <= 0) {
			return "";
		}
		String kind = symbolicName.substring(0, sep);
		String name = symbolicName.substring(sep + 1);
		if ("person".equals(kind)) {
			return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
		}
		try {
			for (String schemaName : MqlUtil.mqlCommand(context, "list " + kind + " $1", "*").split("\n")) {
				if (schemaName.replace(" ", "").equals(name)) {
					return schemaName;
				}
			}
		} catch (FrameworkException e) {
			// no schema entries of this kind
		}
		return "";
	}

	/** Same, read with the agent user's session. */
	public static String getSchemaProperty(String symbolicName) {
		return getSchemaProperty(new Context(getSchemaProperty(null, "person_UserAgent")), symbolicName);
	}

	/** Sets a runtime value on the session (read back by name by the kernel's programs). */
	public static void setRPEValue(Context context, String name, String value, boolean global) {
		context.setCustomData(name, value);
	}
}
