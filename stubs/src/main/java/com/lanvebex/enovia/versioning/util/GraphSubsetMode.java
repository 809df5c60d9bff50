// Stand-in for the platform's versioning module: which part of a version graph is asked for.
package com.lanvebex.enovia.versioning.util;

public enum GraphSubsetMode {
	/** From the first version of the graph down to the given version. */
	ASCENDANT,
	/** The given version, then all the versions that follow from it. */
	DESCENDANT,
	/** The first version of the graph. */
	MAIN_ROOT
}
