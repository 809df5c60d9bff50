// Stand-in for the platform's modeler identification services: the kind of a kernel item (business object or connection).
package com.lanvebex.platform.model;

public enum BaseKind {
	businessobject, connection
}
