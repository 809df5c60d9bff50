/*
 * Turns the outcome of an effectivity coherency analysis into a JSON object builder for the web
 * service response. The single static method writes the request version, then one entry per
 * expression holder listed in the facets' instance map, with a status taken from the analysis
 * result and the full-analysis flag. Invalid holders also get the inconsistent options grouped by
 * model. It ends with a global status that sums up the whole request. The caller receives the
 * unbuilt root builder and can add to it before building.
 */
package com.lanvebex.plm.config.webservices.expression_services.output;

import com.lanvebex.plm.config.webservices.expression_services.args.CheckEffectivityCoherencyFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Set;

public class CheckEffCoherencyOutputBuilder {
    private static final String strTraceKey = "ConfigWebServicesModeler";
    /**
     * One builder factory is shared by every call; passing null as the configuration map gives
     * builders with default settings.
     */
    private static   JsonBuilderFactory factory = Json.createBuilderFactory(null);

    /**
     * Returns the unbuilt root builder, so it can still be extended. Tracing is entered here and
     * left on both the normal and the exception path.
     */
    public static JsonObjectBuilder getJsonBuilder_CheckEffCoherency(IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis inEffectivityConsistencyAnalysis , CheckEffectivityCoherencyFacets inCheckEffectivityCoherencyFacets) throws Exception{
        ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_CheckEffCoherency");
        JsonObjectBuilder jsonroot = factory.createObjectBuilder();
        try {
            // The version goes in before the null check, so it is present even when no resources
            // or global status are written.
            jsonroot.add("version", inCheckEffectivityCoherencyFacets.getVersion());

            // With a null analysis, the root carries only the version: no resources array and no
            // globalStatus.
            if( inEffectivityConsistencyAnalysis != null && inCheckEffectivityCoherencyFacets!= null) {
                // create an JsonArrayBuilder to get the resources i.e, expression holders
                JsonArrayBuilder resCreationBuilder = factory.createArrayBuilder();

                // Only the keys of this map decide which holders are reported, and in what order;
                // the map values are not read here.
                final Map<String, String> instancesDetails = inCheckEffectivityCoherencyFacets.getInstancesDetails();
                for (String expressionHolderUUID : instancesDetails.keySet()) {
                    JsonObjectBuilder resBuilder = factory.createObjectBuilder();

                    //ADD identifier
                    resBuilder.add("identifier", expressionHolderUUID);
                    ConfigTrace.Trace(strTraceKey , "Identifier - " + expressionHolderUUID +" , Has Inconsistency - " + inEffectivityConsistencyAnalysis.hasInconsistency +
                            " , required full analysis - " + inCheckEffectivityCoherencyFacets.getRequireFullAnalysis());
                    //ADD status
                    if (!inEffectivityConsistencyAnalysis.hasInconsistency && inCheckEffectivityCoherencyFacets.getRequireFullAnalysis()) {
                        resBuilder.add("status", "Valid");
                        //Input No inconsistency + full analysis
                    } else if (inEffectivityConsistencyAnalysis.hasInconsistency && inCheckEffectivityCoherencyFacets.getRequireFullAnalysis()) { //Input At least one inconsistency and full analysis
                        // In this branch, a holder found in neither consistentInstances nor
                        // inconsistentInstances gets an identifier but no status key.
                        if (inEffectivityConsistencyAnalysis.consistentInstances.contains(expressionHolderUUID)) {
                            resBuilder.add("status", "Valid");
                        } else if ((inEffectivityConsistencyAnalysis.inconsistentInstances.containsKey(expressionHolderUUID))) {
                            resBuilder.add("status", "Invalid");
                            // Each Invalid holder gets an array of {modelPID,
                            // inconsistentOptionList} objects, one per model key of its
                            // Inconsistency.
                            JsonArrayBuilder invcreationBuilder = factory.createArrayBuilder();
                            IConfigEffectivityAnalysisServices.Inconsistency inconsistencies = inEffectivityConsistencyAnalysis.inconsistentInstances.get(expressionHolderUUID);
                            Set<String> modelIDs = inconsistencies.modelPIDsToInconsistentOptions.keySet();
                            for (String modelID : modelIDs) {
                                JsonObjectBuilder resModelPIDBuilder = factory.createObjectBuilder();
                                JsonArrayBuilder resOptionPIDCreationBuilder = factory.createArrayBuilder();
                                resModelPIDBuilder.add("modelPID", modelID);
                                Set<String> optionPIDs = inconsistencies.modelPIDsToInconsistentOptions.get(modelID);
                                for (String optionPID : optionPIDs) {
                                    resOptionPIDCreationBuilder.add(optionPID);
                                }
                                resModelPIDBuilder.add("inconsistentOptionList", resOptionPIDCreationBuilder);
                                invcreationBuilder.add(resModelPIDBuilder.build());
                            }
                            resBuilder.add("inconsistencyDetails", invcreationBuilder.build());
                        }
                    }else if(!inEffectivityConsistencyAnalysis.hasInconsistency && !inCheckEffectivityCoherencyFacets.getRequireFullAnalysis()){
                        resBuilder.add("status", "No Analysis Done");
                    }else{
                        resBuilder.add("status", "No Analysis Done");
                    }
                    resCreationBuilder.add(resBuilder.build());
                }
                jsonroot.add("resources", resCreationBuilder.build());

                // ADD globalStatus
                // scenario 1 - input no inconsistency and every expression holder is consistent
                if (!inEffectivityConsistencyAnalysis.hasInconsistency && (inEffectivityConsistencyAnalysis.consistentInstances.size() == instancesDetails.size())) {
                    jsonroot.add("globalStatus", "Consistent");
                    //scenario 2- Input - At least one inconsistency , no full analysis
                } else if (inEffectivityConsistencyAnalysis.hasInconsistency && !inCheckEffectivityCoherencyFacets.getRequireFullAnalysis()) {
                    jsonroot.add("globalStatus", "AtLeastOneInconsistent");
                    //scenario 3 - input - no inconsistency , no full analysis
                } else if (!inEffectivityConsistencyAnalysis.hasInconsistency && !inCheckEffectivityCoherencyFacets.getRequireFullAnalysis()) {
                    jsonroot.add("globalStatus", "Consistent");
                    //scenario 4 - input - At least one inconsistency , full analysis and every expression holder is inconsistent
                } else if (inEffectivityConsistencyAnalysis.hasInconsistency && inCheckEffectivityCoherencyFacets.getRequireFullAnalysis()
                        && (inEffectivityConsistencyAnalysis.inconsistentInstances.size() == instancesDetails.size())) {
                    jsonroot.add("globalStatus", "Inconsistent");
                } else {
                    jsonroot.add("globalStatus", "AtLeastOneInconsistent");
                }
            }
        }catch (Exception ex) {
            // The trace scope is closed before rethrowing, so the TraceIn above is always paired
            // even when building fails.
            ConfigTrace.TraceOut(strTraceKey);
            throw ex;
        }
        ConfigTrace.TraceOut(strTraceKey);
        return jsonroot;
    }
}
