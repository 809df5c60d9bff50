// Stand-in for the platform's application framework (UI utilities): string checks.
package com.calnera.apps.framework.ui;

public class UIUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotNullAndNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}
}
