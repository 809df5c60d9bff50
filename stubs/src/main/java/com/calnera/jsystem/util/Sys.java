// Stand-in for the platform's system utilities: reads a server environment variable.
package com.calnera.jsystem.util;

public class Sys {

	/** The value of the variable, or null when it is not set. */
	public static String getEnvEx(String name) {
		return System.getenv(name);
	}
}
