/*
 * Supplies static helpers that the config revision web services call around their work: turning a
 * request string into a JsonObject, building an error object with errorID and errorMessage
 * members, and starting, committing, aborting or shutting down a database Context. Each helper
 * brackets its body with ConfigTrace.TraceIn and TraceOut under the shared LOGGER key. The
 * transaction helpers check isTransactionActive first, so startTransaction joins a transaction
 * that is already open instead of starting another. commitTransaction and abortContext do nothing
 * when no transaction is active, and abortContext and shutDownContext accept a null Context.
 */
package com.lanvebex.plm.configrevision.webservices.utils;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;

import matrix.db.Context;

public class ConfigRevisionWebServicesUtils {

    //Trace Key:
    private final static String strTraceKey = ConfigRevisionWebServicesConstants.LOGGER;
    
    /**
     * Parses a JSON string; returns an empty object if parsing fails.
     */
    public static JsonObject getJsonObjectFromJsonString(String jsonString) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "getJsonObjectFromJsonString");

        // Starts as an empty object, so malformed text, a null string or a top-level JSON array
        // yields {} instead of an exception.
        JsonObject inputObject = Json.createObjectBuilder().build(); 

        try {
            // Obtain the JSON data from the string
            JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
            // Create a JsonObject using the JsonReader
            inputObject = jsonReader.readObject();

            // Close the reader
            jsonReader.close();            
            
        } catch(Exception e) {
            // The exception is only traced, not rethrown, so callers cannot tell a parse failure
            // from an input of {}.
            ConfigTrace.Trace(strTraceKey, e);
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return inputObject;
    }
    
    public static JsonObject createErrorJson(String errorId, String errorMessage) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "createErrorJson");

        JsonObjectBuilder errorJSONOBj = Json.createObjectBuilder();
        String ERRORID = ConfigRevisionWebServicesConstants.STR_ERROR_ID;
        String ERRORMESSAGE = ConfigRevisionWebServicesConstants.STR_ERROR_MESSAGE;


        // The JSON builder's add throws on a null value, so a null errorId leaves both members
        // out, while a null errorMessage leaves out only that one.
        try {
            errorJSONOBj.add(ERRORID, errorId);
            errorJSONOBj.add(ERRORMESSAGE, errorMessage);
        } catch(Exception e) {
            ConfigTrace.Trace(strTraceKey, e);
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }

        return errorJSONOBj.build();
    }
    
    public static void commitTransaction(Context ctx) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "commitTransaction");

        // Returns silently when no transaction is active, so calling this twice commits at most
        // once.
        if (ctx.isTransactionActive()) {
            ConfigTrace.Trace(strTraceKey, "commitTransaction : The transaction is active, committing the transaction");
        	ctx.commit();
		}
        ConfigTrace.TraceOut(strTraceKey);
    }

    public static void startTransaction(Context ctx) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "startTransaction");

        if (!ctx.isTransactionActive()) {
            
            ConfigTrace.Trace(strTraceKey, "startTransaction : The transaction is not already active, starting new one");
            // Skipped when a transaction is already open, so the caller runs inside it and whoever
            // opened it still decides when to commit.
            ctx.start(true);
        }
        ConfigTrace.TraceOut(strTraceKey);
    }

    public static void abortContext(Context ctx) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "abortContext");

        // The null check comes first, so a missing Context is skipped instead of failing on
        // isTransactionActive.
        if (ctx != null && ctx.isTransactionActive()) {
            ctx.abort();
        }
        ConfigTrace.TraceOut(strTraceKey);

    }
    
    public static void shutDownContext(Context ctx) throws Exception {

        ConfigTrace.TraceIn(strTraceKey, "shutDownContext");

        // The transaction state is not examined here, so any commit or abort has to come from the
        // other helpers before this call.
        if (ctx != null) {
            ctx.shutdown();
        }
        ConfigTrace.TraceOut(strTraceKey);
    }

}
