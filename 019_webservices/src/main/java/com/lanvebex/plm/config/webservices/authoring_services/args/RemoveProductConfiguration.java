package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Argument bean class for ProductConfigurationRemoval service.
 * 
 */

public class RemoveProductConfiguration {

	private static final String strTraceKey =  "ConfigWebServicesModeler";

	/** Input version **/
	private String strVersion = null;

	/** List of physical id of XML evolution and variant **/
	private List<String> listOfInstances = new ArrayList<>();

	/**
	 * Constructor RemoveProductConfiguration.java
	 * Parse input json string to extract version, list of physical id of variant and evolution
	 * version must be 1.0
	 * listOfInstances should not be empty or null
	 * physical id should not be null or empty
	 * 
	 * @param strInputJsonString
	 * @throws Exception 
	 */
	public RemoveProductConfiguration(String strInputJsonString) throws Exception {

		// Tracing opens before the try, and finally closes it on both success and failure.
		ConfigTrace.TraceIn(strTraceKey, "RemoveProductConfiguration");

		try {
			ConfigWebServicesHelper webservicesHelper = new ConfigWebServicesHelper();
			JsonObject jsonObject = webservicesHelper.getJsonObjectFromJsonString(strInputJsonString);

			ConfigTrace.Trace(strTraceKey, "Input Json Object - " + jsonObject.toString());

			if(jsonObject.containsKey("version")) {
				strVersion = jsonObject.getString("version");
				// Only the exact string "1.0" is accepted, with no trimming. The empty check just
				// gives a clearer message than the version mismatch.
				if(strVersion == null || strVersion.isEmpty()) {
					throw new Exception("ERROR : Mandatory attribute version is empty or null.");
				} if(!"1.0".equals(strVersion)) {
					throw new Exception("ERROR : Given version " + strVersion + " is not correct."
							+ " The expected version is 1.0.");
				}
			} else
				throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");
			if(jsonObject.containsKey("resources")) {
				JsonArray jsonResourcesArray = jsonObject.getJsonArray("resources");
				if(jsonResourcesArray == null || jsonResourcesArray.isEmpty()) {
					throw new Exception("ERROR : Mandatory attribute resources is empty or null.");
				} else {
					int nSize = jsonResourcesArray.size();
					for(int index = 0; index < nSize; index++) {
						// Each entry must be a non-empty string, and order and duplicates are
						// kept. A bad entry at any index aborts the constructor, so no partly
						// filled object is ever returned.
						String strRelPhysicalId = jsonResourcesArray.getString(index);

						if(strRelPhysicalId == null || strRelPhysicalId.isEmpty())
							throw new Exception("ERROR : resources attribute contains null or empty relationship physical id.");

						listOfInstances.add(strRelPhysicalId);
					}
				}
			} else
				throw new Exception("ERROR : Mandatory attribute resources is not present in input JSON.");
		} catch (Exception ex) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			throw ex;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return strVersion;
	}

	/**
	 * @return the list of instances(physical id of variants and evolutions)
	 */
	public List<String> getListOfInstances() {
		// This is the internal list itself, so changes made by the caller show up here.
		return listOfInstances;
	}

	@Override
	public String toString() {
		return "Input to the web service are - version : " + strVersion + ", resources : " + listOfInstances.toString();
	}
}
