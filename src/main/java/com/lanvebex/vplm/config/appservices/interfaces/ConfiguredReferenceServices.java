package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * The configured reference schema: the ConfiguredReference interface of the database, and the
 * reference types it applies to.
 */
public class ConfiguredReferenceServices {

	public static final String INTERFACE_CONFIGURED_REFERENCE = "ConfiguredReference";

	private ConfiguredReferenceServices() {
	}

	/** Whether the ConfiguredReference interface is declared in the database. */
	public static boolean isCfgRefInterfaceDeclared(Context context) throws Exception {
		for (String name : MQLCommand.exec(context, "list interface $1", INTERFACE_CONFIGURED_REFERENCE).split("\n"))
			if (name.trim().equals(INTERFACE_CONFIGURED_REFERENCE))
				return true;
		return false;
	}

	/** Whether the ConfiguredReference interface is declared and applies to that reference type. */
	public static boolean isConfiguredReferenceActivatedForType(Context context, String referenceType) throws Exception {
		if (ConfigUtil.isNullOrEmpty(referenceType) || !isCfgRefInterfaceDeclared(context))
			return false;
		String types = MQLCommand.exec(context, "print interface $1 select $2 dump $3", INTERFACE_CONFIGURED_REFERENCE, "type", "|");
		for (String type : types.split("[|\n]")) {
			type = type.trim();
			if (!type.isEmpty() && ("all".equalsIgnoreCase(type) || ConfigInfraDicoAccess.isKindOfType(context, referenceType, type)))
				return true;
		}
		return false;
	}
}
