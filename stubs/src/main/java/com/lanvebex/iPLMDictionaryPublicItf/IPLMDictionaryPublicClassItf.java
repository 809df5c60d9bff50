// Stand-in for the platform's public dictionary of types: one type of the kernel's schema.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicClassItf {

	String getName();
}
