package com.lanvebex.plm.config.checkers.webservices.impl.utils.validator;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static argument checks for web service requests. Each failure throws a CfgException whose
 * details map always holds "key", and may also hold type names.
 */
public class ArgsValidation {

	private static final String LOGGER = "ConfigCheckerTools";


	/**
	 * Check if the JsonValue data matches the specified value type or throw an error otherwise
	 * @param data : JsonValue to check the type on
	 * @param key : key of the parameter
	 * @param expectedParameterType : expected type of the data
	 * @return the data if the verification succeeds
	 * @throws CfgException EnumCfgException.ErrorIncorrectParameterTypeInWebService if the data type does not match
	 */
	public static JsonValue checkJsonValueType(JsonValue data, String key, JsonValue.ValueType expectedParameterType) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "checkJsonValueType");
		// data must not be null, because getValueType() is called on it unconditionally.
		JsonValue.ValueType receivedParameterType = data.getValueType();

		// JSON booleans have two distinct ValueTypes, TRUE and FALSE. An expected TRUE therefore
		// matches a received FALSE too, while any other mismatch throws.
		if ( (expectedParameterType != receivedParameterType) && !(
				expectedParameterType == JsonValue.ValueType.TRUE &&  (
						JsonValue.ValueType.FALSE == receivedParameterType
				)
		)) {
			String receivedTypeName = receivedParameterType.name();
			String expectedTypeName = expectedParameterType.name();
			if(expectedParameterType == JsonValue.ValueType.TRUE){
				expectedTypeName += " or " + JsonValue.ValueType.FALSE.name();
			}
			ConfigTrace.Trace(LOGGER, "Key : " + key);
			ConfigTrace.Trace(LOGGER, "Received parameter type : " + receivedTypeName);
			ConfigTrace.Trace(LOGGER, "Should be type : " + expectedTypeName);
			Map<String, String> details = new HashMap<>();
			details.put("key", key);
			details.put("receivedParameterType", receivedTypeName);
			details.put("expectedParameterType", expectedTypeName);

			// Trace out before the throw so every TraceIn still has its TraceOut.
			ConfigTrace.TraceOut(LOGGER);
			throw CfgException.buildForNlsNotTranslatedYet(
					EnumCfgException.ErrorIncorrectParameterTypeInWebService,
					"Wrong parameter type for " + key + ". Got " + receivedTypeName + " expected " + expectedTypeName,
					details
			);
		}

		ConfigTrace.TraceOut(LOGGER);
		return data;
	}


	/**
	 * Check if a JsonObject contains the specified key and throw an error otherwise
	 * @param json : the json object we are checking the key on
	 * @param key : the key to check
	 * @throws CfgException EnumCfgException.ErrorMissingParameterInWebService if the key is missing
	 */
	public static void checkJsonObjectHasParameter(JsonObject json, String key) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "checkJsonObjectHasParameter");
		if(!json.containsKey(key)){
			ConfigTrace.TraceOut(LOGGER);
			Map<String, String> details = new HashMap<>();
			details.put("key", key);
			throw CfgException.buildForNlsNotTranslatedYet(
					EnumCfgException.ErrorMissingParameterInWebService,
					"Missing parameter " + key + ". Please include all required parameters when making the request",
					details
			);
		}
		ConfigTrace.TraceOut(LOGGER);
	}


	/**
	 * Check that the valueAsString is in the specified enum class and throw an error otherwise
	 * @param key : key of the parameter
	 * @param valueAsString : the value to test
	 * @param enumClass : the enum to test the string against
	 * @param unsupportedValues : list of values that are valid options in the enum but not supported by the currently implementation
	 * @param <E> : type of the enum
	 * @return the conversion between the string and the enum
	 * @throws CfgException EnumCfgException.ErrorIncorrectParameterValueInWebService if the conversion can't be done
	 */
	public static <E extends Enum<E>> Enum<E> checkStringInEnum(String key, String valueAsString, Class<E> enumClass, List<String> unsupportedValues) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "checkStringInEnum");

		try {
			// Unsupported names are rejected before the lookup, so a name that exists in the enum
			// can still fail here.
			if(unsupportedValues != null && unsupportedValues.contains(valueAsString)){
				ConfigTrace.Trace(LOGGER, "The intput string "+ valueAsString +" is not valid in the current implementation");
				throw new Exception();
			}
			// Enum.valueOf needs the exact constant name and is case-sensitive. An unknown name
			// throws IllegalArgumentException, and a null name throws NullPointerException.
			Enum<E> result = Enum.valueOf(enumClass, valueAsString);

			ConfigTrace.TraceOut(LOGGER);
			return result;
		} catch (Exception e) {

			ConfigTrace.TraceOut(LOGGER);

			Map<String, String> details = new HashMap<>();
			details.put("key", key);

			throw CfgException.buildForNlsNotTranslatedYet(
					EnumCfgException.ErrorIncorrectParameterValueInWebService,
					"Wrong parameter value for " + key + ". Please include a valid parameter value when making the request.",
					details
			);
		}
	}

	/**
	 * check the array size and throw an error otherwise
	 * @param array : contains the data
	 * @param key : name of the parameter
	 * @param minSize : the minimum size (>=) of the array
	 * @throws CfgException EnumCfgException.ErrorIncorrectArraySizeInWebService if the size of the array is below minSize
	 */
	public static void checkArraySize(JsonArray array, String key, int minSize) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "checkArraySize");
		try {
			// minSize is inclusive. For example, with minSize 1 only an empty array fails.
			if(array.size() < minSize){
				throw new Exception();
			}
			ConfigTrace.TraceOut(LOGGER);
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);

			Map<String, String> details = new HashMap<>();
			details.put("key", key);

			throw CfgException.buildForNlsNotTranslatedYet(
					EnumCfgException.ErrorIncorrectArraySizeInWebService,
					"Wrong size for the array " + key + ". Please make sure this array has the correct size when making the request.",
					details
			);
		}
	}


	/**
	 * Check if a url parameter is an integer and has the correct lower bound and throw an error otherwise
	 * @param key : name of the parameter
	 * @param arg : the value of the arg to check
	 * @param lowerBound : the lower bound (>=) for the value
	 * @return the conversion between the arg and an integer
	 * @throws CfgException EnumCfgException.ErrorIncorrectParameterTypeInWebService if the arg can't be converted to an integer,
	 *                      EnumCfgException.ErrorIncorrectParameterValueInWebService if it is below the lowerBound
	 */
	public static int checkQueryParameterIsIntAndHasSize(String key, String arg, int lowerBound) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "checkArraySize");
		boolean isNumberError = false;
		try {
			// parseInt throws for null, non-numeric text, or values outside the int range, for
			// example "abc" or "2147483648". All of these give the type error below.
			int result = Integer.parseInt(arg);
			// This is set only after parseInt succeeds. In the catch block, true means the integer
			// was below lowerBound, and false means arg was not an integer at all.
			isNumberError = true;
			// lowerBound is inclusive. For example, with lowerBound 1, "0" gives the value error
			// and "5" returns 5.
			if(result < lowerBound){
				throw new Exception();
			}
			ConfigTrace.TraceOut(LOGGER);
			return result;
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);

			if(isNumberError){
				Map<String, String> details = new HashMap<>();
				details.put("key", key);

				throw CfgException.buildForNlsNotTranslatedYet(
						EnumCfgException.ErrorIncorrectParameterValueInWebService,
						"Wrong parameter value for " + key + ". Please include a valid parameter value when making the request.",
						details
				);
			}

			Map<String, String> details = new HashMap<>();
			details.put("key", key);
			details.put("receivedParameterType", "not a number");
			details.put("expectedParameterType", "number");
			throw CfgException.buildForNlsNotTranslatedYet(
					EnumCfgException.ErrorIncorrectParameterTypeInWebService,
					"Wrong parameter type for " + key + ". Got " + "not a number" + " expected " + "number",
					details
			);
		}
	}
}
