package com.calnera.apps.exceptions;

import com.calnera.apps.modeler_integration.IConfigNavFilterable;

/**
 * Raised for a filterable on which the requested configured operation cannot be done as such.
 */
public class ConfigObjectNeedsPhysicalOperation extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigObjectNeedsPhysicalOperation(String msg) {
		super(msg);
	}

	public ConfigObjectNeedsPhysicalOperation(IConfigNavFilterable filterable) {
		// the message names the instance
		super(filterable == null ? "" : filterable.getId());
	}
}
