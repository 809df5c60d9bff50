// Stand-in for the platform's application framework (domain utilities): reads message bundles by name from the classpath.
package com.calnera.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {

	/** The text of key in the bundle baseName (a baseName.properties on the classpath), or the key itself when none is found. */
	public static String getProperty(Context context, String baseName, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** Same, the locale given by its language. */
	public static String getProperty(Context context, String baseName, String key, String language) {
		return getProperty(context, baseName, language == null ? null : Locale.forLanguageTag(language), key);
	}

	/** The display name of a type from the "Framework" bundle (key emxFramework.Type.NAME, spaces as underscores); the type name when none. */
	public static String getTypeI18NString(Context context, String type, String language) {
		String key = ("emxFramework.Type." + type).replace(" ", "_");
		String text = getProperty(context, "Framework", key, language);
		return key.equals(text) ? type : text;
	}
}
