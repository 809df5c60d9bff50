/*
 * Provides a null-or-empty test for strings, JSON arrays and JSON objects.
 */
package com.lanvebex.plm.config.webservices.utils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

public class ConfigWSUtil {

	/**
	 * Null, and any type other than String, JsonArray or JsonObject, falls through to the initial
	 * true, so an Integer, for example, returns true.
	 */
	public static boolean isNullOrEmpty(Object data) {
		boolean isNullOrEmpty = true;

		if (data instanceof String) {
			String str = (String) data;
			isNullOrEmpty = str == null || str.isEmpty();
		} else if (data instanceof JsonArray) {
			JsonArray arr = (JsonArray) data;
			isNullOrEmpty = arr == null || arr.size() <= 0;
		} else if (data instanceof JsonObject) {
			JsonObject obj = (JsonObject) data;
			isNullOrEmpty = obj == null || obj.size() <= 0;
		}

		return isNullOrEmpty;
	}

}
