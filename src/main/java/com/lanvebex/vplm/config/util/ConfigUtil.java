package com.lanvebex.vplm.config.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.StringList;

/**
 * Small helpers of the configuration services: null/empty checks, splitting, and the database
 * expressions (MQL "expression" objects) that hold the configuration settings and flags.
 */
public class ConfigUtil {

	private ConfigUtil() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] values) {
		return values == null || values.length == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> values) {
		return values == null || values.isEmpty();
	}

	public static boolean isNotNullAndNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isNotNullAndNotEmpty(Collection<?> values) {
		return !isNullOrEmpty(values);
	}

	public static boolean isNotNullAndNotEmpty(Map<?, ?> values) {
		return values != null && !values.isEmpty();
	}

	public static boolean areAllNullOrEmpty(String... values) {
		for (String value : values)
			if (!isNullOrEmpty(value))
				return false;
		return true;
	}

	public static boolean isNNullAndEqualsIgnoreCase(String value, String expected) {
		return value != null && value.equalsIgnoreCase(expected);
	}

	public static String preventNull(String value) {
		return value == null ? "" : value;
	}

	public static StringList preventNull(StringList values) {
		return values == null ? new StringList() : values;
	}

	/** The parts of the string between the separators (a plain string, not a regular expression); empty list for null or "". */
	public static List<String> split(String value, String separator) {
		List<String> result = new ArrayList<String>();
		if (isNullOrEmpty(value))
			return result;
		int start = 0;
		int index;
		while ((index = value.indexOf(separator, start)) >= 0) {
			result.add(value.substring(start, index));
			start = index + separator.length();
		}
		result.add(value.substring(start));
		return result;
	}

	/** The values joined with the separator; "" for null. */
	public static String joinList(List<String> values, String separator) {
		return values == null ? "" : String.join(separator, values);
	}

	/** Text of a string of character codes written in the given radix, two digits per character. */
	public static String hexToASCII(String hex, int radix) {
		StringBuilder result = new StringBuilder(hex.length() / 2);
		for (int i = 0; i + 1 < hex.length(); i += 2)
			result.append((char) Integer.parseInt(hex.substring(i, i + 2), radix));
		return result.toString();
	}

	// ------------------------------------------------------------ database expressions (settings)

	/** Whether the database expression of that name exists. */
	public static boolean checkMQLExpressionExists(Context context, String name) throws Exception {
		MQLCommand command = new MQLCommand();
		command.executeCommand(context, "list $1", new String[] { "expression" });
		for (String line : command.getResult().split("\n"))
			if (line.trim().equals(name))
				return true;
		return false;
	}

	/** Value of the database expression of that name, null when it does not exist. */
	public static String getMQLExpressionValue(Context context, String name) throws Exception {
		if (!checkMQLExpressionExists(context, name))
			return null;
		MQLCommand command = new MQLCommand();
		command.executeCommand(context, "print expression $1 select value dump", new String[] { name });
		return command.getResult().trim();
	}

	/** Creates or changes the database expression of that name. */
	public static void setMQLExpressionValue(Context context, String name, String value) throws Exception {
		MQLCommand command = new MQLCommand();
		String verb = checkMQLExpressionExists(context, name) ? "modify" : "add";
		if (!command.executeCommand(context, verb + " expression $1 value $2", new String[] { name, value }))
			throw new Exception(command.getError());
	}

	/** Whether the database expression of that name exists and holds that value (case ignored). */
	public static boolean checkMQLExpression(Context context, String name, String value) throws Exception {
		return isNNullAndEqualsIgnoreCase(getMQLExpressionValue(context, name), value);
	}
}
