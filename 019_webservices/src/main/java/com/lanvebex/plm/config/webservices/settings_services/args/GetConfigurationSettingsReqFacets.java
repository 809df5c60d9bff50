/*
 * Parses a JSON request string into a version and a list of setting names, and rejects the request
 * unless it carries a version of 1.0 and a non-empty settings array. All checks run once in the
 * constructor, so a constructed instance holds an accepted version and at least one name, and the
 * getters only return what was stored.
 */
package com.lanvebex.plm.config.webservices.settings_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GetConfigurationSettingsReqFacets {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	private String version;
	private List<String> settingsList = new ArrayList<>();

	public GetConfigurationSettingsReqFacets(String strInputJson) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "GetConfigurationSettingsReqFacets");
		try {

			// Get JSON object from JSON string
			ConfigWebServicesHelper configWSHelper = new ConfigWebServicesHelper();
			JsonObject jsonObject = configWSHelper.getJsonObjectFromJsonString(strInputJson);

			ConfigTrace.Trace(strTraceKey, "strOutputJson : |" + jsonObject.toString() + " |");
			// validate attribute version
			if (jsonObject.containsKey("version")) {
				// Fetch value of attr version
				version = jsonObject.getString("version");

			} else {
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
			}

			if (version == null || (version.trim().isEmpty())) {
				throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");

			}
			// The check trims the value but the stored value is not trimmed, so " 1.0 " is
			// accepted and getVersion returns it with its spaces.
			if (!version.trim().equals("1.0")) {
				throw new Exception(
						"ERROR : Given version is incorrect : " + version + " The expected version is : \"1.0\" ");
			}

			// validate attribute settings
			if (jsonObject.containsKey("settings")) {
				JsonArray jsonArrSettings = jsonObject.getJsonArray("settings");
				if (jsonArrSettings == null || jsonArrSettings.isEmpty()) {
					throw new Exception("ERROR : Mandatory attribute \"settings\" is Empty or null....!");
				}

				// Names are appended in array order and duplicates are kept; each element must be
				// a JSON string for getString to read it.
				for (int index = 0; index < jsonArrSettings.size(); index++) {
					settingsList.add(jsonArrSettings.getString(index));
				}

			} else {
				throw new Exception("ERROR : Mandatory attribute \"settings\" is not present in the input JSON....!");
			}

		} catch (Exception e) {

			// Every failure, including the checks above, is traced here and replaced by one
			// generic message, so callers cannot tell which attribute was wrong.
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw new Exception("ERROR : Mandatory arguments not available");
		}

		ConfigTrace.TraceOut(strTraceKey);
	}

	public String getVersion() {
		return version;
	}

	public List<String> getSettings() {
		return settingsList;
	}

}
