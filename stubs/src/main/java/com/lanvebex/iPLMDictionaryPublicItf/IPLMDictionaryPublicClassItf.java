// Stand-in for the platform's public dictionary of types: one type of the kernel's schema.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicClassItf {

	String getName();

	boolean isKindOf(Context context, String kindType) throws MatrixException;
}
