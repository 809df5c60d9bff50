/*
 * Builds the JSON replies of the two navigation services from results the caller has already
 * computed. Both methods start an object with "version", then add either the result data or an
 * error code and message. They return the builder without calling build, so the caller can still
 * add fields before building. Every call is wrapped in ConfigTrace TraceIn and TraceOut, and any
 * exception is traced and rethrown.
 */
package com.lanvebex.plm.configxrevision.webservices.navigation_services.output;

import static com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesConstants.*;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class ConfigNavigationServicesOutputBuilder {

    /**
     * One factory, created with no configuration, is shared by all instances and calls. Each call
     * makes its own builders from it.
     */
    private static JsonBuilderFactory jsonBuilFactoryObj = Json.createBuilderFactory(null);

    public ConfigNavigationServicesOutputBuilder() {

    }

    /**
     * The map's keys are the scope PIDs written out; its values are not read.
     * JsonObjectBuilder.add rejects a null String value, so strVersion must not be null, and
     * neither may strErrorMessage when an error code is given.
     */
    public JsonObjectBuilder getOutput_GetScopesFromXRevision(Context context, String strVersion,
            Map<String, String> mapScopePIDsToReferencePIDs, String strErrorCode, String strErrorMessage)
            throws Exception {

        ConfigTrace.TraceIn(STR_TRACE_KEY, "getOutput_GetScopesFromXRevision");

        JsonObjectBuilder output_GetScopesFromXRevision = jsonBuilFactoryObj.createObjectBuilder();
        try {

            // Update version
            output_GetScopesFromXRevision.add(STR_VERSION, strVersion);

            // Update scopes array
            JsonArrayBuilder out_arrScopes = jsonBuilFactoryObj.createArrayBuilder();

            if (mapScopePIDsToReferencePIDs != null && !mapScopePIDsToReferencePIDs.isEmpty()) {
                
                // Keys come out in the map's iteration order, and null or empty keys are skipped:
                // {"S1"->"R1", ""->"R2"} gives ["S1"].
                for (String strScopePID : mapScopePIDsToReferencePIDs.keySet()) {
                    if (strScopePID != null && !strScopePID.isEmpty()) {
                        out_arrScopes.add(strScopePID);
                    }
                }
               
            }
            
            // ErrorCode + ErrorMessage || Scope PIDs           
            if(strErrorCode != null && !strErrorCode.isEmpty()) {
            	
            	output_GetScopesFromXRevision.add(STR_ERROR_CODE, strErrorCode); 
            	output_GetScopesFromXRevision.add(STR_ERROR_MESSAGE, strErrorMessage);         	
            	
            }else {
            	
                // The scopes array is written only when no error code is given. A reply therefore
                // carries either errorCode and errorMessage or "scopes", never both, and an empty
                // map with no error gives "scopes": [].
                output_GetScopesFromXRevision.add(STR_XREVISION_SCOPES, out_arrScopes.build());
                
            }          

        } catch (Exception e) {
            ConfigTrace.Trace(STR_TRACE_KEY, e);
            throw (e);
        } finally {
            ConfigTrace.TraceOut(STR_TRACE_KEY);
        }

        return output_GetScopesFromXRevision;
    }

    /**
     * Each map value decides the shape of its PID's entry. A List becomes "allocationPIDs", a Pair
     * becomes "errorCode" and "errorMessage", and any other value, including null, leaves the
     * entry holding only its PID.
     */
    public JsonObjectBuilder getOutput_GetAllocationsForXRevision(Context context, String strVersion,
            Map<String, Object> mapXRevisionElementPIDsToAllocationPIDs) throws Exception {

        ConfigTrace.TraceIn(STR_TRACE_KEY, "getOutput_GetAllocationsForXRevision");

        JsonObjectBuilder output_GetAllocationsForXRevision = jsonBuilFactoryObj.createObjectBuilder();

        try {

            // Update version
            output_GetAllocationsForXRevision.add(STR_VERSION, strVersion);

            // Update result
            JsonArrayBuilder out_arrResults = jsonBuilFactoryObj.createArrayBuilder();
            if (mapXRevisionElementPIDsToAllocationPIDs != null && !mapXRevisionElementPIDsToAllocationPIDs.isEmpty()) {

                for (String strXRevisionElementPIDs : mapXRevisionElementPIDsToAllocationPIDs.keySet()) {

                    JsonObjectBuilder out_AllocationObj = jsonBuilFactoryObj.createObjectBuilder();

                    out_AllocationObj.add(STR_XREVISION_ELEMENT_PID, strXRevisionElementPIDs);

                    Object objAllocationPIDsor_ErrorCode = mapXRevisionElementPIDsToAllocationPIDs
                            .get(strXRevisionElementPIDs);
                    if (objAllocationPIDsor_ErrorCode instanceof List) {
                        // Add Array of AllocationPIDs

                        @SuppressWarnings("unchecked")
                        List<String> arrAllocationPIDs = (List<String>) objAllocationPIDsor_ErrorCode;

                        JsonArrayBuilder arrOutput_AllocationPIDs = jsonBuilFactoryObj.createArrayBuilder();
                        for (String allocationPID : arrAllocationPIDs) {
                            arrOutput_AllocationPIDs.add(allocationPID);
                        }

                        // For example, "E1" -> ["A1","A2"] gives
                        // {"xRevisionElementPID":"E1","allocationPIDs":["A1","A2"]}.
                        out_AllocationObj.add(STR_ALLOCATION_PIDs, arrOutput_AllocationPIDs.build());

                    } else if (objAllocationPIDsor_ErrorCode instanceof Pair) {

                        @SuppressWarnings("unchecked")
                        Pair<String, String> errPair = (Pair<String, String>) objAllocationPIDsor_ErrorCode;

                        // Add ErrorCode and ErrorMessage
                        out_AllocationObj.add(STR_ERROR_CODE, errPair.getKey());
                        // The pair's key is the error code and its value the message, so ("c","m")
                        // gives "errorCode":"c","errorMessage":"m".
                        out_AllocationObj.add(STR_ERROR_MESSAGE, errPair.getValue());

                    }
                    out_arrResults.add(out_AllocationObj.build());
                }
            }
            // "result" is added even when the map is null or empty, and is then an empty array.
            output_GetAllocationsForXRevision.add(STR_RESULT, out_arrResults.build());

        } catch (Exception e) {
            ConfigTrace.Trace(STR_TRACE_KEY, e);
            throw (e);
        } finally {
            ConfigTrace.TraceOut(STR_TRACE_KEY);
        }

        return output_GetAllocationsForXRevision;
    }

}
