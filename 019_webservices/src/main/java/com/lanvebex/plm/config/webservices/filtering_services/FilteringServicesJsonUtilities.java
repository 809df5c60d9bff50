/*
 * Turns parsed filter arguments into JSON response builders by calling the configuration filter
 * services. For a volatile filter it compiles the filter XML against the model into a binary. When
 * the target format is TXT it also formats the expression as text using the XSLT parameters;
 * otherwise it returns the XML as given. For a filter definition it fetches the complete
 * definition and hands it to FilteringServicesOutputBuilder. Both methods trace their inputs,
 * trace and rethrow any failure, and return an unbuilt builder so the caller can still add fields.
 */
package com.lanvebex.plm.config.webservices.filtering_services;

import com.lanvebex.plm.config.webservices.filtering_services.args.GetFilterDefinition;
import com.lanvebex.plm.config.webservices.filtering_services.args.VolatileFilterArgs;
import com.lanvebex.plm.config.webservices.filtering_services.output.FilteringServicesOutputBuilder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;

public class FilteringServicesJsonUtilities {
    private static final String strTraceKey = "ConfigWebServicesModeler";
    /**
     * Instance-level factory used for every builder these methods create.
     */
    private JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);
    /**
     * This method is used to call the API to get the filter for expand
     * @param context context
     * @param filterArgs filter args
     * @return JsonObjectBuilder
     * @throws Exception
     */
    public JsonObjectBuilder getVolatileFilterAsJsonBuilder(Context context, VolatileFilterArgs filterArgs) throws Exception {
        // Produces {"version", "filterBinaryForExpand", "filterExpression": [{"format",
        // "content"}]}, where the array holds exactly one entry.
        ConfigTrace.TraceIn(strTraceKey, "getVolatileFilterAsJsonBuilder");
        JsonObjectBuilder jsBuilderObj = JsonBuilderFactoryObj.createObjectBuilder();
        try {
            String version = filterArgs.getVersion();
            String targetFormat = filterArgs.getTargetFormat();
            Map<String, String> xsltParamList = filterArgs.getXsltParamMap();

            String modelPhyID = filterArgs.getmodelPhyID();
            String filterXML = filterArgs.getfilterXML();

            ConfigTrace.Trace(strTraceKey, "Version : " + version);
            ConfigTrace.Trace(strTraceKey, "Target Format : " + targetFormat);
            ConfigTrace.Trace(strTraceKey, "Model ID : " + modelPhyID);
            ConfigTrace.Trace(strTraceKey, "FilterXML : " + filterXML);
            // Calls toString on the map; VolatileFilterArgs creates that map in its constructor,
            // and it is empty when no XSLT parameters were given.
            ConfigTrace.Trace(strTraceKey, "xslt parameter(s) : " + xsltParamList.toString());

            ConfigFilterBinaryServices configFilterBinaryServicesObj = new ConfigFilterBinaryServices();
            // The binary is compiled for every request, whatever the target format.
            String strFilterBinary = configFilterBinaryServicesObj.getCompiledFilterBinary(context, filterXML, modelPhyID);

            ConfigTrace.Trace(strTraceKey, "Compiled Binary : " + strFilterBinary);
            String strFilterContent = "";
            // The match ignores case, so "txt" and "TXT" both yield formatted text. "XML", or a
            // null format when the request had no output block, returns the XML string unchanged.
            if ("TXT".equalsIgnoreCase(targetFormat)) {                
                strFilterContent = ConfigExpressionXMLServices.formatExpression(context, filterXML, xsltParamList);
            } else {
                strFilterContent = filterXML;
            }

            ConfigTrace.Trace(strTraceKey, "Filter Content : " + strFilterContent);
            
            jsBuilderObj.add("version", version);
            jsBuilderObj.add("filterBinaryForExpand", strFilterBinary);

            JsonObjectBuilder jsonObjectBuilder = JsonBuilderFactoryObj.createObjectBuilder();
            JsonArrayBuilder jsArrayBuilder = JsonBuilderFactoryObj.createArrayBuilder();
            // A missing format is written as JSON null rather than left out. For example,
            // targetFormat "xml" gives {"format":"xml","content":<filter XML>}, keeping the case
            // as sent.
            if (targetFormat == null) {
                jsonObjectBuilder.addNull("format");
            } else {
                jsonObjectBuilder.add("format", targetFormat);
            }
            jsonObjectBuilder.add("content", strFilterContent);

            jsArrayBuilder.add(jsonObjectBuilder.build());

            jsBuilderObj.add("filterExpression", jsArrayBuilder.build());

        } catch (Exception anyException) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + anyException.getMessage());
            ConfigTrace.Trace(strTraceKey, anyException);
            throw anyException;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        // Returned unbuilt; createVolatileFilter adds its performance and traces fields before
        // building it.
        return jsBuilderObj;
    }
        /**
     * This method is used to get the complete filter definition
     * @param context mql context
     * @param filterDefinition Filterdefinition
     * @return JsonObjectBuilder
     * @throws Exception
     */
    public JsonObjectBuilder getFilterDefinitionAsJsonBuilder(Context context, GetFilterDefinition filterDefinition) throws Exception {
        // The empty builder created below is replaced by FilteringServicesOutputBuilder's result.
        // Because any exception is rethrown, the caller only ever receives that replacement.
        ConfigTrace.TraceIn(strTraceKey, "getFilterDefinitionAsJsonBuilder");
        JsonObjectBuilder jsBuilderObj = JsonBuilderFactoryObj.createObjectBuilder();
        try {
            String strVersion = filterDefinition.getVersion();
            String strFilterExprXML = filterDefinition.getFilterExprXML();
            String strModelPID = filterDefinition.getModelPID();
            ConfigTrace.Trace(strTraceKey, "Version               : " + strVersion);
            ConfigTrace.Trace(strTraceKey, "Filter Expression XML : " + strFilterExprXML);
            ConfigTrace.Trace(strTraceKey, "Model Physicalid      : " + strModelPID);
            
            ConfigFilterBinaryServices configFilterBinaryServicesObj = new ConfigFilterBinaryServices();            
            // Looks up the complete definition for the filter expression XML within the model
            // identified by its physical id.
            com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData completefilterBinaryMap = configFilterBinaryServicesObj.getCompleteFilterDefinition(context, strFilterExprXML, strModelPID);
            jsBuilderObj = FilteringServicesOutputBuilder.getFilterDefinition_OutputBuilder(strVersion, completefilterBinaryMap);
            
        } catch (Exception anyException) {
            ConfigTrace.Trace(strTraceKey, "ERROR : " + anyException.getMessage());
            ConfigTrace.Trace(strTraceKey, anyException);
            throw anyException;
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsBuilderObj;
    }
}
