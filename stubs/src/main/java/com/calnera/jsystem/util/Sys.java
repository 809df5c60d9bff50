// Stand-in for the platform's system utilities: reads a server environment variable (a JVM system property of that name first).
package com.calnera.jsystem.util;

public class Sys {

	/** The value of the variable, or null when it is not set. */
	public static String getEnvEx(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
