/*
 * Builds the JSON response for an evolution expression bound analysis, one entry per requested
 * expression holder. For each holder it looks up the computed bounds. Those are written as models,
 * each holding an array of bounds with a criteria type, an origin side and, optionally, a leaf
 * side. When a holder has no bounds, it writes the analysis warning for that holder instead, or a
 * fixed invalid-id message if there is none. The method-level flag decides whether leaf sides are
 * written at all. Tracing wraps the whole call and is closed in a finally block.
 */
package com.lanvebex.plm.config.webservices.expression_services.output;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Set;

public class EvolutionExpressionBoundAnalysisOutputBuilder {
    private static final String strTraceKey = "ConfigWebServicesModeler";
    /**
     * Each instance has its own factory, created with default settings because a null
     * configuration map is passed.
     */
    private JsonBuilderFactory factory = Json.createBuilderFactory(null);

    /**
     * The output shape for one holder is {"identifier", "models":[{"identifier",
     * "bounds":[{"type", "origin":{...}, "leaf":{...}}]}]} or {"identifier", "errorMessage"}. The
     * leaf object appears only when isIncluded is true.
     */
    public JsonObjectBuilder getEvolutionExpressionBoundAnalysisOutputBuilder(Set<String> resources, boolean isIncluded, IConfigurationExpressionAnalysisServices.CfgEvolutionExpressionBoundsInfos boundsInfos) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getEvolutionExpressionBoundAnalysisOutputBuilder");
        JsonObjectBuilder jsonroot = factory.createObjectBuilder();

        try {

            // Both maps are keyed by holder id and read once per requested resource below; the
            // order of the output follows the iteration order of the resources set.
            Map<String, IConfigurationExpressionAnalysisServices.CfgEvolutionExpressionBounds> evolutionExpressions = boundsInfos.getEvolutionExpressions();
            Map<String, String> warningMessages = boundsInfos.getWarningMessages();


            // create an JsonArrayBuilder to get the resources i.e, expression holders
            JsonArrayBuilder resCreationBuilder = factory.createArrayBuilder();

            // Each requested resource yields exactly one array entry, even when the analysis knows
            // nothing about it.
            for (String resource : resources) {
                //  create an JsonObjectBuilder to get the identifier
                JsonObjectBuilder identifierBuilder = factory.createObjectBuilder();

                //Add identifier
                identifierBuilder.add("identifier", resource);
                ConfigTrace.Trace(strTraceKey , "Expression Holders Physical Id - " + resource);

                IConfigurationExpressionAnalysisServices.CfgEvolutionExpressionBounds cfgEvolutionExpressionBounds = evolutionExpressions.get(resource);
                String warningMessage = warningMessages.get(resource);
                // Bounds take precedence over a warning: if a holder has both, only its models are
                // written and the warning is dropped.
                if (cfgEvolutionExpressionBounds != null) {
                    //topElementToModelExpressions
                    Map<String, IConfigurationExpressionAnalysisServices.CfgBounds[]> modelExpressions = cfgEvolutionExpressionBounds.getModelExpressions();

                    // The per-model error messages are only traced; they are not placed in the
                    // JSON output.
                    ConfigTrace.Trace(strTraceKey, "Models To error message details - " + cfgEvolutionExpressionBounds.getModelErrorMessages());

                    // A holder with bounds but a null or empty model map gets only its identifier,
                    // with no models key and no errorMessage.
                    if (modelExpressions != null && !modelExpressions.isEmpty()) {
                        JsonArrayBuilder modelBuilder = factory.createArrayBuilder();
                        Set<String> modelKeys = modelExpressions.keySet();
                        for (String modelKey : modelKeys) {
                            JsonObjectBuilder modelInfoBuilder = factory.createObjectBuilder();
                            //Add model physical id
                            modelInfoBuilder.add("identifier", modelKey);
                            ConfigTrace.Trace(strTraceKey , "Models Physical Id - " + modelKey );

                            IConfigurationExpressionAnalysisServices.CfgBounds[] cfgBounds = modelExpressions.get(modelKey);

                            //create Json builder for bounds
                            JsonArrayBuilder boundsBuilder = factory.createArrayBuilder();

                            //Loop through cfgBounds array
                            for (int i = 0; i < cfgBounds.length; i++) {
                                IConfigurationExpressionAnalysisServices.CfgBounds cfgBound = cfgBounds[i];

                                ConfigurationConstants.Criteria type = cfgBound.getType();
                                IConfigurationExpressionAnalysisServices.CfgBoundElement fromSide = cfgBound.getFrom();
                                IConfigurationExpressionAnalysisServices.CfgBoundElement toSide = cfgBound.getTo();
                                //Add type
                                JsonObjectBuilder boundInfoBuilder = factory.createObjectBuilder();
                                // The type is written with the enum's toString form, so the JSON
                                // text follows the Criteria constant as declared.
                                boundInfoBuilder.add("type", type.toString());

                                ConfigTrace.Trace(strTraceKey , "Criteria/Type of evolution expression - " + type.toString());

                                //create json builder for from side
                                String fromValueOfIdentifier = fromSide.getIdentifier();
                                String fromValueOfValue = fromSide.getValue();
                                boolean fromValueOfIncludes = fromSide.getIsIncluded();
                                JsonObjectBuilder fromSideBuilder = factory.createObjectBuilder();
                                //Add from side physical id and value
                                if (fromValueOfIdentifier != null && !fromValueOfIdentifier.isEmpty()) {
                                    fromSideBuilder.add("identifier", fromValueOfIdentifier);
                                    ConfigTrace.Trace(strTraceKey , "from side physical id of evolution expression - " + fromValueOfIdentifier);
                                } else if (fromValueOfValue != null && !fromValueOfValue.isEmpty()) {
                                    fromSideBuilder.add("value", fromValueOfValue);
                                    ConfigTrace.Trace(strTraceKey , "from side value of evolution expression - " + fromValueOfValue);
                                }

                                //Add from side isIncludes
                                if (fromValueOfIncludes)
                                    fromSideBuilder.add("isIncluded", "YES");
                                else
                                    fromSideBuilder.add("isIncluded", "NO");
                                ConfigTrace.Trace(strTraceKey , "from side IsIncluded value of evolution expression - " + fromValueOfIncludes);

                                //Add from side to Bound info
                                boundInfoBuilder.add("origin", fromSideBuilder.build());

                                // This is the caller's flag, not the side's own inclusion flag:
                                // when it is false, the to side is not read and the bound has no
                                // "leaf" key.
                                if (isIncluded) {
                                    //create json builder for to side
                                    String toValueOfIdentifier = toSide.getIdentifier();
                                    String toValueOfValue = toSide.getValue();
                                    boolean toValueOfIncludes = toSide.getIsIncluded();
                                    JsonObjectBuilder toSideBuilder = factory.createObjectBuilder();
                                    //Add to side physical id and value
                                    if (toValueOfIdentifier != null && !toValueOfIdentifier.isEmpty()) {
                                        toSideBuilder.add("identifier", toValueOfIdentifier);
                                        ConfigTrace.Trace(strTraceKey , "to side physical id of evolution expression - " + toValueOfIdentifier);
                                    } else if (toValueOfValue != null && !toValueOfValue.isEmpty()) {
                                        toSideBuilder.add("value", toValueOfValue);
                                        ConfigTrace.Trace(strTraceKey , "to side value of evolution expression - " + toValueOfValue);
                                    }
                                    //Add to side isIncludes
                                    if (toValueOfIncludes)
                                        toSideBuilder.add("isIncluded", "YES");
                                    else
                                        toSideBuilder.add("isIncluded", "NO");

                                    ConfigTrace.Trace(strTraceKey , "to side IsIncluded value of evolution expression - " + toValueOfIncludes);

                                    //Add To side to Bound info
                                    boundInfoBuilder.add("leaf", toSideBuilder.build());
                                }
                                // Adding each bound into bounds array
                                boundsBuilder.add(boundInfoBuilder.build());
                            }
                            modelInfoBuilder.add("bounds", boundsBuilder.build());
                            modelBuilder.add(modelInfoBuilder.build());
                        }
                        //Add models
                        identifierBuilder.add("models", modelBuilder.build());
                    }

                } else if (warningMessage != null && !warningMessage.isEmpty()) {
                    identifierBuilder.add("errorMessage", warningMessage);
                    ConfigTrace.Trace(strTraceKey , "Error message to get evolution expression information - " + warningMessage);

                } else {
                    identifierBuilder.add("errorMessage", "The expression holders physical id is not valid.");
                    ConfigTrace.Trace(strTraceKey , "The expression holders physical id is not valid." );
                }
                // adding to resources array
                resCreationBuilder.add(identifierBuilder.build());
            }
            // adding resources into global resources array
            jsonroot.add("expressionHolders", resCreationBuilder.build());

        } catch (Exception e) {
            // Both the message and the exception itself are traced before rethrowing, so the
            // caller still sees the original exception.
            ConfigTrace.Trace(strTraceKey , "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey , e);
            throw e;
        } finally {
            // Closing the trace in finally pairs it with the TraceIn above on both the success and
            // the failure path.
            ConfigTrace.TraceOut(strTraceKey);
        }
        return jsonroot;
    }
}
