// Stand-in for the platform's public dictionary of types: kinds of types and the policy of new objects, read from the
// kernel's schema.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf {

	boolean isKindOfType(Context context, String type, String kindType) throws MatrixException;

	IPLMDictionaryPublicClassItf getClass(Context context, String type) throws MatrixException;

	/** The policy a new object of the class gets (parents: the objects it is created under). */
	String computeNewPolicyToUse2(Context context, IPLMDictionaryPublicClassItf typeClass, List parents) throws MatrixException;
}
