/*
 * Helpers a web service call uses around its database work: parsing a request body into a JSON
 * object, and guarding the transaction and session state of a matrix Context. Each transaction
 * helper checks isTransactionActive first. Starting an already running transaction, or committing
 * or aborting when none is open, therefore does nothing rather than failing. abortContext and
 * shutDownContext also accept a null context.
 */
package com.lanvebex.plm.configxrevision.webservices.utils;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import matrix.db.Context;

public class ConfigXRevisionServicesUtils
{
    /**
     * Parses text that must be a single JSON object. Malformed text or a top-level array makes
     * readObject throw, and the exception is traced and rethrown, so the empty default object is
     * never returned on failure. A null jsonString fails when the StringReader is built.
     */
    public JsonObject getJsonObjectFromJsonString(String jsonString) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getJsonObjectFromJsonString");
        
        JsonObject rootJsonObject = Json.createObjectBuilder().build();
        
        try
        {
            JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
            rootJsonObject = jsonReader.readObject();
            jsonReader.close();
        }
        catch(Exception e)
        {
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
            throw e;
        }
		finally
		{
        	ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
		}
        
        return rootJsonObject;
    }
    
    public void commitTransaction(Context context) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "commitTransaction");
        
        if (context.isTransactionActive()) 
        {
        	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "commitTransaction : The transaction is active, committing the transaction");
			// Commits only when a transaction is open, so calling this twice or after an abort is
			// harmless.
			context.commit();
		}

        ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    }

    public void startTransaction(Context context) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "startTransaction");
        
        if (!context.isTransactionActive()) 
        {
        	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "startTransaction : The transaction is not already active, starting new one");
			// Starts a transaction only when none is open, so a caller already inside one keeps
			// using it instead of nesting a new one.
			context.start(true);
		}

        ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    }
    
    public void abortContext(Context context) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "abortContext");

       if (context != null)
       {
		    if (context.isTransactionActive())
		    {
		       	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "abortContext : The transaction is getting aborted.");
		    	context.abort();
		    }
       }

        ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    }

    public void shutDownContext(Context context) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "shutDownContext");

       if (context != null)
       {
		    ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "shutDownContext : The context is getting shut down.");
		    context.shutdown();
       }

        ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    }
}
