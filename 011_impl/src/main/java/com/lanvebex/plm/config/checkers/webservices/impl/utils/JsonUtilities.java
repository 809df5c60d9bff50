package com.lanvebex.plm.config.checkers.webservices.impl.utils;

import com.lanvebex.plm.config.checkers.webservices.impl.utils.validator.ArgsValidation;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.List;

/**
 * Set of basic method to parse the data received through the http request. <br>
 * <fr>
 * Ensemble de méthode de base pour parser les données reçue dans la requête.
 */
public class JsonUtilities {

	private static final String LOGGER = "ConfigCheckerTools";

	/**
	 * Method to check that the received data is a String and return it
	 * 
	 * @param json      : JsonObject that contains the data
	 * @param key       : name of the parameter
	 * @param mandatory : True if the parameter is mandatory, False if the parameter
	 *                  can be ignored
	 * @return String contained in the JsonObject or null if the parameter is not
	 *         mandatory and is not present in the JsonObject.
	 * @throws CfgException, EnumCfgException.ErrorMissingParameterInWebService
	 *                       when a mandatory parameter is not present in the request
	 * @throws CfgException, EnumCfgException.ErrorIncorrectParameterTypeInWebService
	 *                       if the parameter is not a json String
	 */
	public static String parseDataAndCheckTypeIsString(JsonObject json, String key, boolean mandatory) throws CfgException {
		String value = null;
		// An absent optional key skips the lookup and returns null. A mandatory key always goes
		// through parseDataAndCheckJsonType, which throws the missing-parameter error when the key
		// is absent. A key sent as JSON null counts as present and fails the type check instead.
		if (mandatory || json.containsKey(key)) {
			JsonValue jsonValue1 = parseDataAndCheckJsonType(json, key, JsonValue.ValueType.STRING);
			// The cast cannot fail because the type was checked as STRING just above.
			JsonString jsonValue2 = (JsonString) jsonValue1;
			value = jsonValue2.getString();
		}
		return value;
	}

	/**
	 * Method to check that the received data is a JsonArray and return it
	 * 
	 * @param json      : JsonObject that contains the data
	 * @param key       : name of the parameter
	 * @param mandatory : True if the parameter is mandatory, False if the parameter
	 *                  can be ignored
	 * @param subtype   : the ValueType of the JsonElement contained in the
	 *                  JsonArray. If null the type is not checked
	 * @return JsonArray contained in the JsonObject or an empty JsonArray if the
	 *         parameter is not mandatory and is not present in the JsonObject.
	 * @throws CfgException, EnumCfgException.ErrorMissingParameterInWebService
	 *                       when a mandatory parameter is not present in the request
	 * @throws CfgException, EnumCfgException.ErrorIncorrectParameterTypeInWebService
	 *                       if the parameter is not a json array
	 */
	public static JsonArray parseDataAndCheckTypeIsJsonArray(JsonObject json, String key, boolean mandatory, JsonValue.ValueType subtype) throws CfgException {
		JsonArray value;
		if (mandatory || json.containsKey(key)) {
			JsonArray jsonValue1 = (JsonArray) parseDataAndCheckJsonType(json, key, JsonValue.ValueType.ARRAY);
			value = jsonValue1;
			if (subtype != null) {
				// A subtype also requires at least one element, so a present but empty array is
				// rejected. With a null subtype, an empty array passes.
				ArgsValidation.checkArraySize(jsonValue1, key, 1);
				for (int i = 0; i < jsonValue1.size(); i++) {
					ArgsValidation.checkJsonValueType(jsonValue1.get(i), key, subtype);
				}
			}
		} else {
			// An absent optional array becomes an empty array rather than null, so callers can
			// iterate without a null check.
			value = Json.createArrayBuilder().build();
		}

		return value;
	}

	/**
	 * Method to check that the received data is a number and return it
	 * 
	 * @param json      : JsonObject that contains the data
	 * @param key       : name of the parameter
	 * @param mandatory : True if the parameter is mandatory, False if the parameter
	 *                  can be ignored
	 * @return Integer Contained in the JsonObject or null if the parameter is not
	 *         mandatory and is not present in the JsonObject.
	 * @throws CfgException, EnumCfgException.ErrorMissingParameterInWebService
	 *                       when a mandatory parameter is not present in the request
	 * @throws CfgException, EnumCfgException.ErrorIncorrectParameterTypeInWebService
	 *                       if the parameter is not a json Number
	 */
	public static Integer parseDataAndCheckTypeIsInt(JsonObject json, String key, boolean mandatory) throws CfgException {
		Integer value = null;
		if (mandatory || json.containsKey(key)) {
			JsonValue jsonValue1 = parseDataAndCheckJsonType(json, key, JsonValue.ValueType.NUMBER);
			JsonNumber jsonValue2 = (JsonNumber) jsonValue1;
			// JsonNumber.intValue() can lose precision and magnitude. For example, 2.7 gives 2 and
			// does not raise a type error.
			value = jsonValue2.intValue();
		}
		return value;
	}

	/**
	 * Returns the boolean value of the key, or null when the key is optional and absent. Throws
	 * the same missing-parameter and wrong-type errors as the other parsers.
	 */
	public static Boolean parseDataAndCheckTypeIsBoolean(JsonObject json, String key, boolean mandatory) throws CfgException {
		Boolean value = null;
		if (mandatory || json.containsKey(key)) {
			// Passing TRUE as the expected type accepts both true and false, because
			// checkJsonValueType treats TRUE as any boolean.
			JsonValue jsonValue = parseDataAndCheckJsonType(json, key, JsonValue.ValueType.TRUE);
			value = jsonValue.getValueType().equals(JsonValue.ValueType.TRUE);
		}
		return value;
	}

	/**
	 * Method to check that the received data is present and has the expected type,
	 * and return it
	 * 
	 * @param json    : JsonObject that contains the data
	 * @param key     : name of the parameter
	 * @param subtype : the expected ValueType of the value associated to key.
	 *                TRUE also accepts FALSE
	 * @return JsonValue contained in the JsonObject
	 * @throws CfgException, EnumCfgException.ErrorMissingParameterInWebService when
	 *                       the parameter is not present in the request
	 * @throws CfgException, EnumCfgException.ErrorIncorrectParameterTypeInWebService
	 *                       if the parameter does not have the expected type
	 */
	public static JsonValue parseDataAndCheckJsonType(JsonObject json, String key, JsonValue.ValueType subtype) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "parseDataAndCheckNotNull");
		ArgsValidation.checkJsonObjectHasParameter(json, key);
		// The key was checked just above, so this returns a non-null JsonValue, possibly
		// JsonValue.NULL.
		JsonValue value = json.get(key);

		ConfigTrace.TraceOut(LOGGER);

		return ArgsValidation.checkJsonValueType(value, key, subtype);
	}

	/**
	 * Method to check that the value associated to key is a valid choice for the
	 * enum
	 * 
	 * @param <E>                 : the enum type
	 * @param json                : JsonObject that contains the data
	 * @param key                 : name of the parameter
	 * @param mandatory           : True if the parameter is mandatory, False if the
	 *                            parameter can be ignored
	 * @param enumClass           : class of the enum to check the value against
	 * @param unsupportedValues   : list of value that will fail the tests even if
	 *                            its in the enum. The enum should contain all the
	 *                            specified values but the implementation may not be
	 *                            there yet.
	 * @return The Enum value corresponding to the value
	 * @throws CfgException, EnumCfgException.ErrorMissingParameterInWebService
	 *                       when a mandatory parameter is not present in the request
	 * @throws CfgException, EnumCfgException.ErrorIncorrectParameterTypeInWebService
	 *                       if the parameter is not a json String
	 * @throws CfgException, EnumCfgException.ErrorIncorrectParameterValueInWebService
	 *                       if the value associated to key is missing or is not a
	 *                       valid choice for the enum
	 */
	public static <E extends Enum<E>> Enum<E> parseDataAndCheckStringInEnum(JsonObject json, String key, boolean mandatory, Class<E> enumClass,
			List<String> unsupportedValues) throws CfgException {
		// If the key is optional and absent, valueAsString is null. The enum lookup then fails, so
		// this still throws the incorrect-value error rather than returning null.
		String valueAsString = parseDataAndCheckTypeIsString(json, key, mandatory);
		return ArgsValidation.checkStringInEnum(key, valueAsString, enumClass, unsupportedValues);
	}

}
