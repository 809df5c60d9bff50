/*
 * Parses and validates the JSON body of a filter definition request. It requires "version" equal
 * to "1.0" and non-empty "filterExpressionXML" and "modelPID" strings. The checks run in that
 * order, and the first failure is traced and thrown as an Exception whose message names the
 * failing attribute. Because the constructor throws on any failure, every instance that exists
 * holds all three values.
 */
package com.lanvebex.plm.config.webservices.filtering_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;

public class GetFilterDefinition {
    private static final String strTraceKey = "ConfigWebServicesModeler";
    private String strVersion = null;
    private String strFilterExprXML = null;
    private String strModelPID = null;

    /**
     * Version must match "1.0" exactly, so "1" or "1.0 " is rejected. Each field stays null until
     * its own check passes.
     */
    public GetFilterDefinition(String jsInObj) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "GetFilterDefinition");
        try {
            
            ConfigWebServicesHelper configWebServicesHelperObj = new ConfigWebServicesHelper();
            JsonObject jsParamObj = configWebServicesHelperObj.getJsonObjectFromJsonString(jsInObj);

            //Validate - version
            if (!jsParamObj.containsKey("version")) throw new Exception("ERROR : Mandatory attribute \"version\" is not present in input json.");
            // getString throws if the value is not a JSON string, for example the number 1.0; that
            // error is traced and rethrown like the validation errors.
            String strVersionValue = jsParamObj.getString("version");
            if (!"1.0".equals(strVersionValue)) throw new Exception("ERROR : Given version is not correct. The valid value for version is \"1.0\".");
            strVersion = strVersionValue;

            //Validate - filterExpressionXML
            if (!jsParamObj.containsKey("filterExpressionXML")) throw new Exception("ERROR : Mandatory attribute \"filterExpressionXML\" is not present in input json.");
            String strFilterExprXMLValue = jsParamObj.getString("filterExpressionXML");
            if ((strFilterExprXMLValue == null) || (strFilterExprXMLValue.isEmpty())) throw new Exception("ERROR : Attribute \"filterExpressionXML\" value is null or empty in input json.");
            strFilterExprXML = strFilterExprXMLValue;

            //Validate - modelPID
            if (!jsParamObj.containsKey("modelPID")) throw new Exception("ERROR : Mandatory attribute \"modelPID\" is not present in input json.");
            String strModelPIDValue = jsParamObj.getString("modelPID");
            if ((strModelPIDValue == null) || (strModelPIDValue.isEmpty())) throw new Exception("ERROR : Attribute \"modelPID\" value is null or empty in input json.");
            strModelPID = strModelPIDValue;

        } catch (Exception anyException) {
            ConfigTrace.Trace(strTraceKey, "Error - " + anyException.getMessage());
            ConfigTrace.Trace(strTraceKey, anyException);
            throw anyException;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    // Accessors
    public String getVersion() {
        return strVersion;
    }

    public String getFilterExprXML() {
        return strFilterExprXML;
    }

    public String getModelPID() {
        return strModelPID;
    }

}
