/*
 * Parses a JSON request string into a version and a map from setting names to "enable" or
 * "disable", with all checks done in the constructor. The version must be exactly 1.0, and
 * settings must be a non-empty array of objects, each with a non-empty settingName and a
 * settingValue of enable or disable. The first failing check ends construction, and the getters
 * return what was stored.
 */
package com.lanvebex.plm.config.webservices.settings_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SetConfigurationSettingsFacets {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	private String strVersion = null;
	private Map<String, String> mapSettings = new HashMap<>();

	public SetConfigurationSettingsFacets(String strInputJson) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "SetConfigurationSettingsFacets");

		try {

			ConfigWebServicesHelper configWSHelper = new ConfigWebServicesHelper();
			JsonObject jsonObject = configWSHelper.getJsonObjectFromJsonString(strInputJson);

			ConfigTrace.Trace(strTraceKey, "Input Json Object - " + strInputJson);

			// Check for attribute - version in input json
			if (jsonObject.containsKey("version")) {
				strVersion = jsonObject.getString("version");

				// The value is compared without trimming, so " 1.0 " is rejected here.
				if (!strVersion.equals("1.0")) {
					throw new Exception(
							"ERROR : Given version is incorrect " + strVersion + ". The expected version is \"1.0\".");
				}

			} else {
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in input json.");
			}

			// Check for attribute - settings in input json
			if (jsonObject.containsKey("settings")) {
				JsonArray jsonArraySettings = jsonObject.getJsonArray("settings");

				if (jsonArraySettings == null || jsonArraySettings.isEmpty())
					throw new Exception("ERROR : Mandatory attribute \"settings\" is null or empty in input json.");

				// Iterate settings and check for settingsName and settingValue
				for (int index = 0; index < jsonArraySettings.size(); index++) {

					// Each array element is read as a JSON object, and the loop stops at the first
					// invalid entry, which ends construction.
					JsonObject entry = jsonArraySettings.getJsonObject(index);

					if (entry.containsKey("settingName")) {
						String strSettingName = entry.getString("settingName");

						if (strSettingName == null || strSettingName.isEmpty())
							throw new Exception(
									"ERROR : Mandatory attribute \"settingName\" is null or empty in input json.");

						if (entry.containsKey("settingValue")) {
							String strSettingValue = entry.getString("settingValue");

							// The match is case-sensitive, so "Enable" fails. If a later entry
							// repeats a name, its value overwrites the earlier one in the map, so
							// only the last value for that name is kept.
							if (!("enable".equals(strSettingValue)) && !("disable".equals(strSettingValue))) {
								throw new Exception("ERROR : Given setting value is not correct " + strSettingValue
										+ ". The valid setting values are \"enable\" or \"disable\".");
							}

							// Add to settings map
							mapSettings.put(strSettingName, strSettingValue);

						} else {
							throw new Exception(
									"ERROR : Mandatory attribute \"settingValue\" is not present in input json.");
						}

					} else {
						throw new Exception("ERROR : Mandatory attribute \"settingName\" is not present in input json.");
					}
				}

			} else {

				throw new Exception("ERROR : Mandatory attribute \"settings\" is not present in input json.");
			}
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			// Unlike the request-facets parser, this rethrows the original exception unchanged, so
			// its message names the failing attribute.
			throw e;
		} finally {

			// TraceOut sits in finally so the trace is closed on both the success and the failure
			// path.
			ConfigTrace.TraceOut(strTraceKey);
		}

	}

	/**
	 * @return the strVersion
	 */
	public String getVersion() {
		return strVersion;
	}

	/**
	 * @return the mapSettings
	 */
	public Map<String, String> getSettings() {
		// Returns the map itself rather than a copy, so changes a caller makes are seen by this
		// object.
		return mapSettings;
	}
}
