/*
 * Checks string parameters of a JSON request against a list of allowed values, ignoring case and
 * surrounding spaces. Each check returns the allowed spelling, or null when the parameter is
 * absent, blank or not in the list.
 */
package com.lanvebex.plm.config.webservices.utils;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;

import java.util.ArrayList;

public class JsonValidationHelper {
    private static final String strTraceKey = "PublicGetMultiFilterableObjEffectivityInfoReqFacets";

    /**
     * Example: " yes " with valid values ["YES", "NO"] is trimmed to "yes" and returns "YES".
     */
    public String getJsonStringParamValidValuesIgnoreCase(JsonObject jsonObject, String jsonParam, ArrayList<String> validParamValues) {

        ConfigTrace.TraceIn(strTraceKey, "getJsonStringParamValidValuesIgnoreCase");

        String paramValue = null;
        if ((jsonObject == null) || (jsonParam == null)) {
            return null;
        }

        if (isJsonStringParamEmpty(jsonObject, jsonParam)){
            return null;
        }
        // The given input JSON includes the @Param. We need to check if the specified value is valid or not.
        paramValue = jsonObject.getString(jsonParam);
        paramValue = paramValue.trim();
        return isJsonStringParamValidValuesIgnoreCase(paramValue, validParamValues);
    }

    public String isJsonStringParamValidValuesIgnoreCase(String paramValue, ArrayList<String> validParamValues) {

        ConfigTrace.TraceIn(strTraceKey, "isJsonStringParamValidValuesIgnoreCase");

        if ((paramValue == null) || (validParamValues == null)) {
            return null;
        }
        // The first value in list order that matches wins, so duplicates differing only in case
        // return the earlier one.
        for (String validParamValue : validParamValues) {
            if (validParamValue.equalsIgnoreCase(paramValue)) {
                return validParamValue;
            }
        }
        return null;
    }
    public boolean isJsonStringParamEmpty(JsonObject jsonObject, String jsonParam) {

        ConfigTrace.TraceIn(strTraceKey, "isJsonStringParamEmpty");

        // containsKey is tested first because JsonObject.getString throws when the key is missing;
        // it also throws if the value is not a JSON string.
        if (!jsonObject.containsKey(jsonParam)
                || jsonObject.getString(jsonParam) == null
                || jsonObject.getString(jsonParam).trim().isEmpty()) {
            return true;
        }
        return false;
    }
}
