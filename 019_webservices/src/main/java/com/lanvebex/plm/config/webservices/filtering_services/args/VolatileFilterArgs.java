/*
 * Parses and validates the JSON body of a volatile filter request at version "1.2". It reads the
 * filter XML from expression.content and the model physical id from dictionary.id.pid; both are
 * required and must be non-empty. From an optional output block it takes targetFormat and, for
 * TXT, a map of XSLT parameters. Any failure is traced and rethrown as a plain Exception carrying
 * only the original message, which the endpoint puts into its error response.
 */
package com.lanvebex.plm.config.webservices.filtering_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class VolatileFilterArgs {
    private static final String strTraceKey = "ConfigWebServicesModeler";
    private String modelPhyID;
    private String filterXML;
    private String targetFormat;
    private String version;
    /**
     * Created before parsing and never null; it stays empty unless TXT output with an
     * xsltParamList is requested.
     */
    private Map<String, String> xsltParamMap;

    public VolatileFilterArgs(String jInputObj) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "VolatileFilterArgs");
        this.xsltParamMap = new HashMap<String, String>();
        try {
            
            ConfigWebServicesHelper webServiceHelper = new ConfigWebServicesHelper();
            JsonObject jParamObj = webServiceHelper.getJsonObjectFromJsonString(jInputObj);


            //Set Version
            if (!jParamObj.containsKey("version")) {
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in input JSON....!");
            }
            version = jParamObj.getString("version");

            if (((version == null) || (version.isEmpty()))) {
                throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
            }
            // Only exactly "1.2" is accepted; version "1.0", which GetFilterDefinition requires,
            // is rejected here.
            if (!version.equals("1.2")) {
                throw new Exception("ERROR : Given version is incorrect : " + version + ".  The expected version is : \"1.2\"");
            }

            
            if (version.equals("1.2")) {
                //Filter Definition or Saved Filter         
                JsonObject fltrExpressionJsonObj = jParamObj.getJsonObject("expression");
                if (fltrExpressionJsonObj == null) {
                    throw new Exception("ERROR : - \"expression\" parameter is null....!");
                } else {
                    if (!fltrExpressionJsonObj.containsKey("content")) {
                        throw new Exception("ERROR : Mandatory attribute \"content\" is not present in input JSON....!");
                    }
                    filterXML = fltrExpressionJsonObj.getString("content");
                    if ((filterXML == null) || (filterXML.isEmpty())) {
                        throw new Exception("ERROR : Mandatory attribute \"content\" in input JSON is empty or null....!");
                    }
                }

                //Business Model
                JsonObject modelJsonObj = jParamObj.getJsonObject("dictionary");
                if (modelJsonObj == null) {
                    throw new Exception("ERROR : - \"dictionary\" parameter is null....!");
                } else {
                    JsonObject modelIdJsonObj = modelJsonObj.getJsonObject("id");
                    if (modelIdJsonObj == null) {
                        throw new Exception("ERROR : - \"id\" parameter is null....!");
                    } else {
                        if (!modelIdJsonObj.containsKey("pid")) {
                            throw new Exception("ERROR : Mandatory attribute \"pid\" is not present in input JSON....!");
                        }
                        modelPhyID = modelIdJsonObj.getString("pid");
                        if ((modelPhyID == null) || (modelPhyID.isEmpty())) {
                            throw new Exception("ERROR : Mandatory attribute \"pid\" is empty or null....!");
                        }
                    }
                }
                
                //Format Extraction             
                    if (jParamObj.containsKey("output")) {
                            JsonObject jOutputJsonObj = jParamObj.getJsonObject("output");
                        if (jOutputJsonObj.containsKey("targetFormat")) {
                            targetFormat = jOutputJsonObj.getString("targetFormat");
                            // An empty targetFormat defaults to "TXT". Any value other than TXT or
                            // XML, compared without regard to case, is rejected, while accepted
                            // values keep the case they were sent in.
                            if ((targetFormat == null) || (targetFormat.isEmpty()))
                                targetFormat = "TXT";
                            else                                            
                            if (!"TXT".equalsIgnoreCase(targetFormat) && !"XML".equalsIgnoreCase(targetFormat))
                                throw new Exception("ERROR : Incorrect value for targetFormat " + targetFormat + " . Expected format : TXT or XML");

                            // Parameters are read only for TXT output, including the defaulted
                            // case, and are ignored for XML. For example,
                            // {"targetFormat":"","xsltParamList":{"lang":"en"}} yields
                            // targetFormat "TXT" and a map holding lang=en.
                            if (jOutputJsonObj.containsKey("xsltParamList") && "TXT".equalsIgnoreCase(targetFormat)) {

                                JsonObject jsonObjparams = jOutputJsonObj.getJsonObject("xsltParamList");
                                Set<Entry<String, JsonValue>> entrySet = jsonObjparams.entrySet();
                                for (Entry<String, JsonValue> entry : entrySet) {
                                    // Each value must be a JSON string; a number or object makes
                                    // the cast fail, and that error is rethrown through the catch
                                    // like any validation error.
                                    xsltParamMap.put(entry.getKey(), ((JsonString)entry.getValue()).getString());                    
                               }    
                            } 
                        }
                    }
            }

        } catch (Exception anyException) {
            ConfigTrace.Trace(strTraceKey, anyException.getMessage());
            ConfigTrace.Trace(strTraceKey, anyException);
            // A new Exception is thrown with only the message, so callers receive neither the
            // original exception type nor its cause; the trace above records the full exception.
            throw new Exception(anyException.getMessage());
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    }
    // accessors

    /**
     * 
     * @return string value
     */
    public String getmodelPhyID() {
        return modelPhyID;
    }
    /**
     * 
     * @return String value
     */
    public String getfilterXML() {
        return filterXML;
    }
    /**
     * 
     * @return String value
     */
    public String getTargetFormat() {
        return targetFormat;
    }
    /**
     * 
     * @return String value
     */
    public String getVersion() {
        return version;
    }
    /**
     * 
     * @return Map<String, String>
     */
    public Map<String, String> getXsltParamMap() {
        return xsltParamMap;
    }
}
