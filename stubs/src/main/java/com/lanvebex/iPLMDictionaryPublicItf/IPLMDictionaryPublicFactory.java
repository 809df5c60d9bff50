// Stand-in for the platform's public dictionary of types: reads the kernel's schema (a type's parent is its "derived"
// type; the policy of new objects is the "DefaultPolicy" property of the type or of its nearest parent that has one).
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicFactory {

	public IPLMDictionaryPublicItf getDictionary() {
		return new Dictionary();
	}

	private static String printType(Context context, String type, String select) throws MatrixException {
		return MQLCommand.exec(context, "print type $1 select $2 dump $3", type, select, "|");
	}

	private static final class Dictionary implements IPLMDictionaryPublicItf {

		@Override
		public boolean isKindOfType(Context context, String type, String kindType) throws MatrixException {
			String current = type;
			while (current != null && !current.isEmpty()) {
				if (current.equals(kindType)) {
					return true;
				}
				current = printType(context, current, "derived");
			}
			return false;
		}

		@Override
		public IPLMDictionaryPublicClassItf getClass(Context context, String type) throws MatrixException {
			printType(context, type, "name");
			return new IPLMDictionaryPublicClassItf() {
				@Override
				public String getName() {
					return type;
				}
			};
		}

		@Override
		public String computeNewPolicyToUse2(Context context, IPLMDictionaryPublicClassItf typeClass, List parents) throws MatrixException {
			String current = typeClass.getName();
			while (current != null && !current.isEmpty()) {
				String policy = printType(context, current, "property[DefaultPolicy].value");
				if (!policy.isEmpty()) {
					return policy;
				}
				current = printType(context, current, "derived");
			}
			throw new MatrixException("No policy is defined for new objects of type " + typeClass.getName());
		}
	}
}
