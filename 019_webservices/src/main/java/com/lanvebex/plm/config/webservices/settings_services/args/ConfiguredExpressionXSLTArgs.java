package com.lanvebex.plm.config.webservices.settings_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;

/**
 * Parses the request for an expression transform. Only the presence of "version" and "content" is
 * checked, so any version string and an empty content are accepted.
 */
public class ConfiguredExpressionXSLTArgs {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	private String version = null; // A string containing the API version of the JSON request
	private String content = null;// The content of the configured expression
	private String contentTag = "content";

	public ConfiguredExpressionXSLTArgs(String strInputJson) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "ConfiguredExpressionXSLTArgs");

		try {
			// Get JSON object from JSON string
			ConfigWebServicesHelper configWSHelper = new ConfigWebServicesHelper();
			JsonObject jsonObject = configWSHelper.getJsonObjectFromJsonString(strInputJson);

			ConfigTrace.Trace(strTraceKey, "strOutputJson : |" + jsonObject.toString() + " |");

			// Check if version exist in JSON, if it exist then fetch its value
			// if version does not exist then throw exception
			if (jsonObject.containsKey("version")) {
				version = jsonObject.getString("version");
			} else {

				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");

			}

			if (jsonObject.containsKey(contentTag)) { // Getting content of the Expression
				content = jsonObject.getString(contentTag);

			} else {
				throw new Exception(
						"ERROR : Mandatory attribute \"" + contentTag + "\" is not present in the input JSON....!");

			}

		} catch (Exception e) {

			// The TraceOut at the end runs only on success, so the failure path closes the trace
			// itself. The cause is wrapped, not replaced.
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);

			throw new Exception(e);
		}

		ConfigTrace.TraceOut(strTraceKey);

	}

	public String getVersion() {
		return version;
	}

	public String getContent() {
		return content;
	}

}
