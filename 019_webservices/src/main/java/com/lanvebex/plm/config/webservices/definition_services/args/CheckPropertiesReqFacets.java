/*
 * Parses and validates the checkProperties request body, keeping its version and its list of type
 * ids for the service code. All validation happens in the constructor, so an instance exists only
 * when the body had a version of 1.0 and a non-empty types array.
 */
package com.lanvebex.plm.config.webservices.definition_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CheckPropertiesReqFacets {
	private static final String strTraceKey = "ConfigWebServicesModeler";
    private String strVersion;
    private List<String> typesList = new ArrayList<>();

    public CheckPropertiesReqFacets(String inputJson) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "CheckPropertiesReqFacets");

        // Every failure below, including a version or type element that is not a string, is caught
        // and replaced by one generic exception; the specific reason reaches only the trace.
        try {
            if (inputJson == null || inputJson.isEmpty()) {
                throw new Exception("ERROR : input json is null or empty.....!");
            }

            ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
            JsonObject facetsJsonObject = helper.getJsonObjectFromJsonString(inputJson);
            ConfigTrace.Trace(strTraceKey, "After conversion from String to Json : | " + facetsJsonObject.toString() + " |");
            if (!facetsJsonObject.containsKey("version")) {
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
            }

            this.strVersion = facetsJsonObject.getString("version");
            if (this.strVersion == null || this.strVersion.trim().isEmpty()) {
                throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
            }

            // The check trims the value, but strVersion keeps the raw value, so " 1.0 " passes and
            // is returned with its spaces.
            if (!this.strVersion.trim().equals("1.0")) {
                throw new Exception("ERROR : Given version is incorrect : " + this.strVersion + ". The expected version is : \"1.0\" ");
            }

            if (!facetsJsonObject.containsKey("types")) {
                throw new Exception("ERROR : Mandatory attribute \"types\" is not present in the input JSON....!");
            }

            JsonArray typesAsJsonArray = facetsJsonObject.getJsonArray("types");
            // An empty array is rejected, so the service never processes zero types.
            if (typesAsJsonArray == null || typesAsJsonArray.isEmpty()) {
                throw new Exception("ERROR : Mandatory attribute \"types\" is Empty or null....!");
            }

            // Element order is kept and duplicates stay as given.
            for(int i = 0; i < typesAsJsonArray.size(); ++i) {
                this.typesList.add(typesAsJsonArray.getString(i));
            }
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR - While processing input arguments - " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            ConfigTrace.TraceOut(strTraceKey);
            throw new Exception("ERROR : Mandatory arguments not available");
        }
        ConfigTrace.TraceOut(strTraceKey);
    }

    public String getVersion() {
        return this.strVersion;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this object.
     */
    public List<String> getTypes() {
        return this.typesList;
    }
}
