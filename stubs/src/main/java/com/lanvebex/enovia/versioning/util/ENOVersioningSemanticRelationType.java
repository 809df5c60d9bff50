// Stand-in for the platform's versioning module: how a version follows its ancestor. In the kernel an EVOLUTION is a
// "Main Derived" connection from the ancestor to the version, a DERIVATIVE a "Derived" connection; FIRST starts a graph.
package com.lanvebex.enovia.versioning.util;

public enum ENOVersioningSemanticRelationType {
	FIRST,
	EVOLUTION,
	DERIVATIVE,
	ALL
}
