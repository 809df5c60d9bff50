package com.lanvebex.plm.configrevision.webservices.exceptions;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.Pair;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * Turns backend error message text into the numeric error codes exposed by the web services.
 */
public class ConfigRevisionErrorUtils {

	/**
	 * Shared factory for JSON builders
	 */
	private static JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);

	/**
	 * Codes 101 to 106 each match one known message fragment. 199 is the fallback for any other
	 * text.
	 */
	public static final String ERR_101 = "101";
	public static final String ERR_102 = "102";
	public static final String ERR_103 = "103";
	public static final String ERR_104 = "104";
	public static final String ERR_105 = "105";
	public static final String ERR_106 = "106";
	public static final String ERR_199 = "199";

	/**
	 * This method will create the Error Code and Error Message based on the error message text
	 * @param strErrMsg the error message to classify
	 * @return the error code paired with the original message
	 */
	public static Pair<String, String> getConfigRevErrorCodeAndMessage(String strErrMsg) throws Exception {

		ConfigTrace.TraceIn("ConfigRevisionWebServicesModeler", "getExposedErrorCodeAndMessage");
		Pair<String, String> errCodeAndMsg = null;
		
		// The checks run in this order and the first matching fragment wins. The message is
		// returned unchanged beside its code. A null message throws NullPointerException here.
		if(strErrMsg.contains("ConfigurationRevision is not modifiable")) {
			errCodeAndMsg = new Pair<String, String>(ERR_101, strErrMsg);
		}else if(strErrMsg.contains("ConfigurationRevision is not Private or In Work")) {
			errCodeAndMsg = new Pair<String, String>(ERR_102, strErrMsg);
		}else if(strErrMsg.contains("effectivities cannot be computed because their type is not declared")) {
			errCodeAndMsg = new Pair<String, String>(ERR_103, strErrMsg);
		}else if(strErrMsg.contains("is controlled by a CA")) {
			errCodeAndMsg = new Pair<String, String>(ERR_104, strErrMsg);
		}else if(strErrMsg.contains("instances are coming from multiple parent")) {
			errCodeAndMsg = new Pair<String, String>(ERR_105, strErrMsg);
		}else if(strErrMsg.contains("ConfigurationRevision is coming from the reference")) {
			errCodeAndMsg = new Pair<String, String>(ERR_106, strErrMsg);
		}else {
			errCodeAndMsg = new Pair<String, String>(ERR_199, strErrMsg);
		}
		ConfigTrace.TraceOut("ConfigRevisionWebServicesModeler");		
		return errCodeAndMsg;
	}

	/**
	 * This method will create the Error JSON based Error Code and Error Message
	 * @param strErrMsg the error message to report
	 * @return JSON holding the error ID and the error message
	 */
	public static JsonObject getErrorJson(String strErrMsg) throws Exception {
		ConfigTrace.TraceIn("ConfigRevisionWebServicesModeler", "getErrorJson");
		ConfigTrace.Trace("ConfigRevisionWebServicesModeler", "Error Message - "+strErrMsg);
		Pair<String, String> errCodeAndMsg = null;
		JsonObjectBuilder errorJsonBuilder = JsonBuilderFactoryObj.createObjectBuilder();
		try {
			// When classification throws, the exception is only traced and the reply is an
			// empty object {}.
			errCodeAndMsg = getConfigRevErrorCodeAndMessage(strErrMsg == null ? "" : strErrMsg);
			errorJsonBuilder.add("errorID", errCodeAndMsg.getKey());
			errorJsonBuilder.add("errorMessage", errCodeAndMsg.getValue());
		}catch(Exception e) {
			ConfigTrace.Trace("ConfigRevisionWebServicesModeler", e);
		}

		ConfigTrace.TraceOut("ConfigRevisionWebServicesModeler");
		return errorJsonBuilder.build();
	}
}
