// Stand-in for the platform's application framework (domain utilities): message texts from the bundles, with <name> placeholders filled in.
package com.calnera.apps.domain.util;

import java.util.Locale;

import matrix.db.Context;

public class MessageUtil {

	/** The text of key in the bundle baseName, or the key itself when none is found. */
	public static String getMessage(Context context, String key, String notUsed, Locale locale, String baseName) {
		return getMessage(context, null, key, null, null, notUsed, locale, baseName);
	}

	/** The text of key with each placeholder &lt;keys[i]&gt; replaced by values[i]. */
	public static String getMessage(Context context, String key, String[] keys, String[] values, String notUsed, Locale locale,
			String baseName) {
		return getMessage(context, null, key, keys, values, notUsed, locale, baseName);
	}

	/**
	 * Same; objectId is the object the message is about (its data comes in keys/values). The notUsed argument
	 * changes nothing on this stand-in.
	 */
	public static String getMessage(Context context, String objectId, String key, String[] keys, String[] values, String notUsed,
			Locale locale, String baseName) {
		String text = EnoviaResourceBundle.getProperty(context, baseName, locale, key);
		if (keys != null && values != null && !text.equals(key)) {
			for (int i = 0; i < keys.length && i < values.length; i++) {
				text = text.replace("<" + keys[i] + ">", values[i] == null ? "" : values[i]);
			}
		}
		return text;
	}
}
