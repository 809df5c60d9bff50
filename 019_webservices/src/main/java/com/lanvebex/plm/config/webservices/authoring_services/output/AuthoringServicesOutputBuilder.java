/*
 * Turns the per-object results of configuration authoring operations into JSON response builders
 * for web service replies. Each public method takes maps or lists keyed by object physical id and
 * walks them once. It emits one entry per object with its status, its error data and, where
 * requested, the existing and new effectivity expressions read through JsonOutputUtil; most
 * methods then roll the per-object statuses into a global status. The methods share only the trace
 * key and a JSON builder factory, so they can be called in any order. getStatus and
 * getCriteriaName turn internal codes into display text for the configuration-context and criteria
 * replies.
 */
package com.lanvebex.plm.config.webservices.authoring_services.output;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.webservices.authoring_services.AuthoringServicesJsonUtilities;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Its fields are a constant trace key and a builder factory, so one instance can build several
 * replies one after another.
 */
public class AuthoringServicesOutputBuilder {

  /**
   * Trace key passed to every ConfigTrace call in this class.
   */
  private static final String strTraceKey = "ConfigWebServicesModeler";
  /**
   * Factory created with no configuration map, so it gives default builders; the first three
   * methods use Json's static builder methods instead.
   */
  private JsonBuilderFactory factory = Json.createBuilderFactory(null);





  /**
   * Builds the reply for setting filterable object info: one entry per map key under
   * "expressions", plus the version and, only when jsonMainObject is non-null, the format.
   * Successful entries carry hasEffectivity and, when that is YES and a main object was sent, a
   * content object. Failed entries carry errorDetails instead, and every entry carries status.
   * filterableFieldsUsed gives the Evolution sub-keys to read and must be non-null whenever some
   * entry qualifies for content.
   */
  public JsonObjectBuilder getJsonBuilder_SetFilterableObjectInfo(Map<String, JsonOutputUtil> jsonmap,
      JsonObject jsonMainObject, List<String> filterableFieldsUsed, String version, String Format) throws Exception {

    String sMethodName = "getJsonBuilder_SetFilterableObjectInfo";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    ConfigWebServicesHelper webservicesHelper = new ConfigWebServicesHelper();
    JsonObjectBuilder returnObject = Json.createObjectBuilder();

    try {

      JsonObjectBuilder builder;
      // The empty sub-key under which the single Variant expression is read, the same "" sub-key
      // the other methods pass for Variant.
      String vevKey = "";
      String pEvKey = "Evolution";
      boolean evFound = false;
      JsonObjectBuilder evBuilder;

      // Entries are collected per input key and turned into the "expressions" JSON value in one
      // step by ConfigWebServicesHelper.mapToJson after the loop.
      Map<String, JsonObject> result = new HashMap<>();

      for (Map.Entry<String, JsonOutputUtil> entry : jsonmap.entrySet()) {
        builder = Json.createObjectBuilder();
        String strExisting = entry.getKey();
        JsonOutputUtil jsonTempObj = entry.getValue();

        // The comparison ignores case, so "success" and "SUCCESS" both take this branch; any other
        // status, including null, takes the error branch.
        if ("SUCCESS".equalsIgnoreCase(jsonTempObj.getStatus())) {
          // Content is written only for objects marked as having effectivity and only when the
          // request carried a main object; otherwise a successful entry has just hasEffectivity
          // and status.
          if ("YES".equalsIgnoreCase(jsonTempObj.getHasEffectivity()) && jsonMainObject != null) {
            JsonObjectBuilder jsonContentBuilder = Json.createObjectBuilder();

            int filterableFieldsItr = filterableFieldsUsed.size();

            int idx = 0;
            String dynamicFieldName = "";
            String value = "";
            // Reset for each object so that one entry's Evolution fields and found flag never
            // carry over to the next.
            evFound = false;
            evBuilder = Json.createObjectBuilder();
            for (idx = 0; idx < filterableFieldsItr; idx++) {
              dynamicFieldName = filterableFieldsUsed.get(idx);
              value = jsonTempObj.getExistingEffectivityExpression(pEvKey, dynamicFieldName);
              // Three cases per field: null means no value, and the key is left out; an empty
              // string is written as JSON null; anything else is written as the string. Example:
              // fields [Current, Projected] returning "e1" and "" give
              // {"Current":"e1","Projected":null}.
              if(value!=null) {
                evFound = true;
                if (value.isEmpty())
                  evBuilder.add(dynamicFieldName, JsonValue.NULL);
                else
                  evBuilder.add(dynamicFieldName, value);
              }
            }
            // Added only if at least one field returned non-null, so an object with no Evolution
            // values gets no Evolution key rather than an empty object.
            if(evFound)
              jsonContentBuilder.add(pEvKey,evBuilder.build());
            // Same null and empty rule as the Evolution fields: null leaves Variant out, and an
            // empty string writes JSON null.
            value = jsonTempObj.getExistingEffectivityExpression("Variant", vevKey);
            if(value!=null) {
              if (value.isEmpty())
                jsonContentBuilder.add("Variant", JsonValue.NULL);
              else
                jsonContentBuilder.add("Variant", value);
            }
            builder.add("content", jsonContentBuilder.build());
          }

          builder.add("hasEffectivity", jsonTempObj.getHasEffectivity());
        } else
          builder.add("errorDetails", jsonTempObj.getErrorDetails());

        // Written on both branches, after the branch-specific fields.
        builder.add("status", jsonTempObj.getStatus());

        result.put(strExisting, builder.build());
      }

      returnObject.add("version", version);
      returnObject.add("expressions", webservicesHelper.mapToJson(result));
      // The format is echoed under the same main-object condition that allows content above.
      if (jsonMainObject != null) {
        returnObject.add("format",Format);
      }
    }  catch (Exception e) {
      // Both the message and the full exception are traced before the exception is rethrown
      // unchanged.
      ConfigTrace.Trace(strTraceKey, "Exception :  - " + e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }

    ConfigTrace.TraceOut(strTraceKey);
    return returnObject;
  }


  /**
   * Builds the SetVariantEffectivities output: for each object its status, the existing and new
   * instance ids and their non-empty effectivity expressions.
   */
  public JsonObjectBuilder getOutputBuilderForSetVariantEffectivities(Map<String, JsonOutputUtil> jsonmap,
      List<String> filterableFieldsUsed, String version, String errorCodeKey, String defaultMessageKey, Context context) throws Exception {
    String sMethodName = "getOutputBuilderForSetVariantEffectivities";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder returnObject = Json.createObjectBuilder();
    // One flag records whether any object succeeded and the other whether any failed; together
    // they pick GlobalStatus after the loop.
    boolean bsuccess = false;
    boolean bfailure = false;
    try {
      JsonArrayBuilder expressionArrayBuilder = Json.createArrayBuilder();
      // The results array follows the iteration order of the key set of the map passed in.
      Set<String> keys = jsonmap.keySet();
      for (String strkey : keys) {
        JsonObjectBuilder expressionBuilder = Json.createObjectBuilder();
        JsonOutputUtil jsout = jsonmap.get(strkey);
        if ("SUCCESS".equalsIgnoreCase(jsout.getStatus()))  {
          bsuccess = true;
          expressionBuilder.add("status", jsout.getStatus());
          // jsout.size() sets how many id blocks are written. Index 0 reads the existing id and
          // expressions, and every later index reads the new id and new expressions. With size 2
          // an entry gets both "existing" and "new"; with size 1 it gets only "existing".
          int itrStatus = jsout.size();
          for(int j= 0; j<itrStatus; j++) {
            JsonObjectBuilder pidBuilder = Json.createObjectBuilder();

            if(j==0) {
              // pid and id carry the same physical id.
              pidBuilder.add("pid",jsout.getExistingID());
              pidBuilder.add("id",jsout.getExistingID());
            }
            else {
              pidBuilder.add("pid",jsout.getNewID());
              pidBuilder.add("id",jsout.getNewID());
            }
            // Unlike getJsonBuilder_SetFilterableObjectInfo, content here depends only on
            // hasEffectivity; no main object is involved.
            if ("YES".equalsIgnoreCase(jsout.getHasEffectivity())) {
              JsonObjectBuilder jsonContentBuilder = Json.createObjectBuilder();
              int filterableFieldsItr = filterableFieldsUsed.size();
              String pEvKey = "Evolution";
              JsonObjectBuilder evBuilder;
              evBuilder = Json.createObjectBuilder();
              String dynamicFieldName = "";
              String value = "";
              for (int i = 0; i < filterableFieldsItr; i++) {
                dynamicFieldName = filterableFieldsUsed.get(i);
                if (j == 0)
                  value = jsout.getExistingEffectivityExpression(pEvKey, dynamicFieldName);
                else
                  value = jsout.getNewEffectivityExpression(pEvKey, dynamicFieldName);
                // Empty values are dropped rather than written as JSON null, so a cleared field is
                // simply absent from this reply.
                if (value != null && !value.isEmpty()) {
                  evBuilder.add(dynamicFieldName, value);
                }
              }

              JsonObject evObject = null;
              // The Evolution object is added only when it has at least one field, and the content
              // object below likewise only when non-empty. As a result, a block with no
              // expressions holds just pid and id.
              if (!(evObject = evBuilder.build()).isEmpty())
                jsonContentBuilder.add(pEvKey, evObject);
              // VEV
              String vev = "Variant";
                // Variant is read with the "" sub-key from the existing or the new side, depending
                // on the block index.
                if (j == 0)
                  value = jsout.getExistingEffectivityExpression(vev, "");
                else
                  value = jsout.getNewEffectivityExpression(vev, "");
              if (value != null && !value.isEmpty())
                jsonContentBuilder.add(vev, value);

              JsonObject actualContentObject = null;
              if (!(actualContentObject = jsonContentBuilder.build()).isEmpty())
                pidBuilder.add("content", actualContentObject);
            }
            if (j == 0)
              expressionBuilder.add("existing", pidBuilder.build());
            else
              expressionBuilder.add("new", pidBuilder.build());
          }
        } // status is error
        else {
          // A failed object gets only an existing id block and its errorDetails. For API version
          // exactly "1.1" it also gets an errorCode and message, resolved from defaultMessageKey
          // rather than from the object's own error details.
          bfailure = true;
          JsonObjectBuilder pidBuilder = Json.createObjectBuilder();
          expressionBuilder.add("status", jsout.getStatus());
          if ("1.1".equals(version)) {
            Pair<Integer, String> errorCodeAndErrorMessage = ConfigWebServicesHelper.getErrorCodeAndErrorMessage(context, defaultMessageKey);
            // The int cast selects the add overload for numbers, so errorCode is a JSON number.
            expressionBuilder.add("errorCode", (int)errorCodeAndErrorMessage.getKey());
            expressionBuilder.add("message", errorCodeAndErrorMessage.getValue());
          }
          expressionBuilder.add("errorDetails", jsout.getErrorDetails());
          pidBuilder.add("pid", jsout.getExistingID());
          pidBuilder.add("id", jsout.getExistingID());
          expressionBuilder.add("existing", pidBuilder.build());
        }
        // Each object adds exactly one entry to the results array, whatever its status.
        expressionArrayBuilder.add(expressionBuilder.build());
      }

      returnObject.add("version", version);
      // Example: 2 successes and 1 failure give ATLEAST_ONEFAILURE, and all successes give
      // SUCCESS. All failures, or an empty map, give ERROR because bsuccess stays false.
      if (bsuccess && bfailure)
        returnObject.add("GlobalStatus", "ATLEAST_ONEFAILURE");
      else if (bsuccess)
        returnObject.add("GlobalStatus", "SUCCESS");
      else
        returnObject.add("GlobalStatus", "ERROR");
      returnObject.add("results", expressionArrayBuilder.build());
    } catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, "Exception : getOutputBuilderForSetVariantEffectivities() - " + e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    } finally {
      // Placed in finally, so the exit trace runs whether the method returns or throws.
      ConfigTrace.TraceOut(strTraceKey);
    }
    return returnObject;
  }


  /**
   * Builds the unset-variant reply with the same per-object layout as the set-variant method,
   * without the "1.1" error code and message. Successes are counted rather than flagged, and the
   * count is compared with the number of objects to choose GlobalStatus.
   */
  public JsonObjectBuilder getOutputBuilderForUnsetVariantEffectivities(Map<String, JsonOutputUtil> jsonmap,
      List<String> filterableFieldsUsed, String version, String Format) throws Exception {
    String sMethodName = "getJsonBuilder_SetFilterableObjectInfo";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    // Counts successful objects; after the loop it is compared with jsonmap's key count.
    int status = 0;
    JsonObjectBuilder returnObject = Json.createObjectBuilder();

    try {
      JsonArrayBuilder expressionArrayBuilder = Json.createArrayBuilder();

      Set<String> keys = jsonmap.keySet();
      for (String strkey : keys) {
        JsonObjectBuilder expressionBuilder = Json.createObjectBuilder();
        JsonOutputUtil jsout = jsonmap.get(strkey);
        if ("SUCCESS".equalsIgnoreCase(jsout.getStatus()))  {
          status++;
          expressionBuilder.add("status", jsout.getStatus());
          int itrStatus = jsout.size();

          for(int j= 0; j<itrStatus; j++) {
            JsonObjectBuilder pidBuilder = Json.createObjectBuilder();
            if(j==0) {
              pidBuilder.add("pid",jsout.getExistingID());
              pidBuilder.add("id",jsout.getExistingID());
            }
            else {
              pidBuilder.add("pid",jsout.getNewID());
              pidBuilder.add("id",jsout.getNewID());
            }
            // Same gating and the same omit-empty rules as the set-variant method: only values
            // that are non-null and non-empty are written.
            if("YES".equalsIgnoreCase(jsout.getHasEffectivity())) {
              JsonObjectBuilder jsonContentBuilder = Json.createObjectBuilder();
              int filterableFieldsItr = filterableFieldsUsed.size();
              String pEvKey = "Evolution";
              JsonObjectBuilder evBuilder;
              evBuilder = Json.createObjectBuilder();

              String dynamicFieldName = "";
              String value = "";
              for (int i = 0; i < filterableFieldsItr; i++) {
                dynamicFieldName = filterableFieldsUsed.get(i);
                if(j == 0)
                  value = jsout.getExistingEffectivityExpression(pEvKey, dynamicFieldName);
                else
                  value = jsout.getNewEffectivityExpression(pEvKey, dynamicFieldName);
                if(value != null && !value.isEmpty()) {
                  evBuilder.add(dynamicFieldName, value);
                }
              }

              JsonObject evObject = null;
              if(!(evObject = evBuilder.build()).isEmpty())
                jsonContentBuilder.add(pEvKey,evObject);
              // VEV
              String vev = "Variant";
              if(j==0)
                value = jsout.getExistingEffectivityExpression(vev, "");
              else
                value = jsout.getNewEffectivityExpression(vev, "");

              if(value != null && !value.isEmpty())
                jsonContentBuilder.add(vev, value);

              JsonObject actualContentObject = null;
              if(!(actualContentObject = jsonContentBuilder.build()).isEmpty())
                pidBuilder.add("content",actualContentObject);
            }
            if(j==0)
              expressionBuilder.add("existing",pidBuilder.build());
            else
              expressionBuilder.add("new",pidBuilder.build());
          }

        }
        else //Status is error
        {
          JsonObjectBuilder pidBuilder = Json.createObjectBuilder();
          expressionBuilder.add("status", jsout.getStatus());
          expressionBuilder.add("errorDetails", jsout.getErrorDetails());
          pidBuilder.add("pid",jsout.getExistingID());
          pidBuilder.add("id",jsout.getExistingID());
          expressionBuilder.add("existing",pidBuilder.build());
        }

        expressionArrayBuilder.add(expressionBuilder.build());
      }
      returnObject.add("version", version);
      // Example: 4 keys with 4 successes give SUCCESS, 0 successes give ERROR, and 2 give
      // ATLEAST_ONEFAILURE. An empty map has 0 successes and 0 keys, so the first test matches and
      // it reports SUCCESS, where the set-variant method reports ERROR.
      if(status == (jsonmap.keySet()).size())
        returnObject.add("GlobalStatus","SUCCESS");
      else if(status == 0)
        returnObject.add("GlobalStatus","ERROR");
      else
        returnObject.add("GlobalStatus","ATLEAST_ONEFAILURE");
      returnObject.add("results", expressionArrayBuilder.build());
    } catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, "Exception : PasteFilterableObjectInfoOutputBuilder.getJsonBuilder_SetFilterableObjectInfo - " + e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }

    ConfigTrace.TraceOut(strTraceKey);
    return returnObject;
  }

  /**
   * Builds the reply for setting evolution effectivities from a global status supplied by the
   * caller. Every object in evolutionMap gets a result whose status is that global status, with
   * ERROR shown as FAILED, plus the shared errorDetails. When jsonMainObject is non-null, the
   * object's existing expressions are added according to scope and criteria. A null or empty
   * evolutionMap gives a reply with only version and GlobalStatus and no results key.
   */
  public JsonObjectBuilder getOutputBuilderForSetEvolutionEffectivities(Context context,String sGlobalSatus, String errorDetails,
      String version, String errorCodeKey, String scope, String criteria, JsonObject jsonMainObject,
      Map<String, JsonOutputUtil> evolutionMap) throws Exception
  {

    String sMethodName = "getOutputBuilderForSetEvolutionEffectivities";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder returnObject = factory.createObjectBuilder();

    JsonArrayBuilder resultsBuilder = null;
    JsonObjectBuilder resultBuilder = null;

    try {
      returnObject.add("version", version);
      returnObject.add("GlobalStatus", sGlobalSatus);

      resultsBuilder = factory.createArrayBuilder();
      resultBuilder = factory.createObjectBuilder();

      if (evolutionMap!=null && evolutionMap.size()>0) {
        // The per-object status mirrors the global one: ERROR becomes FAILED, and any other value,
        // such as SUCCESS, is copied as is.
        String status = sGlobalSatus;

        if ("ERROR".equals(sGlobalSatus) ) {
          status = "FAILED";
        }

        Set<String> keys = evolutionMap.keySet();

        for (String strkey : keys) {

          resultBuilder.add("status", status);
          // The error code and message are looked up only for FAILED results under version "1.1",
          // by passing the shared errorDetails text to the helper.
          if("FAILED".equals(status) && "1.1".equals(version)) {
            Pair<Integer, String> errorCodeAndErrorMessage = ConfigWebServicesHelper.getErrorCodeAndErrorMessage(context, errorDetails);
            resultBuilder.add("errorCode", (int)errorCodeAndErrorMessage.getKey());
            resultBuilder.add("message",  errorCodeAndErrorMessage.getValue());

          }
          // Written for every object, even on success, so the same text repeats across all
          // results.
          resultBuilder.add("errorDetails", errorDetails);
          JsonObjectBuilder eviObject = factory.createObjectBuilder();

          // The pid is the map key; unlike the variant replies, there is no separate id field.
          eviObject.add("pid", strkey);

          if (jsonMainObject != null) {
            JsonOutputUtil jsonTempObj = evolutionMap.get(strkey);
            JsonObjectBuilder contentDataBuilder = factory.createObjectBuilder();
            JsonObjectBuilder evolutionDataBuilder = factory.createObjectBuilder();

            // scope picks the blocks with exact, case-sensitive matches: "Evolution" or "All" adds
            // Evolution, and "Variant" or "All" adds Variant. Example: scope Evolution with
            // criteria Projected gives {"Evolution":{"Projected":...}}. Scope Evolution with
            // criteria other than Current, Projected or All gives an empty Evolution object.
            if ("Evolution".equals(scope) || "All".equals(scope)) {

              String tempEv;
              if ("Current".equals(criteria) || "All".equals(criteria)) {
                tempEv = jsonTempObj.getExistingEffectivityExpression("Evolution",
                    "Current");
                // A missing expression is written as an empty string, neither JSON null nor left
                // out, so each requested key is always present.
                if (tempEv==null)
                  tempEv = "";
                evolutionDataBuilder.add("Current", tempEv);
              }

              if ("Projected".equals(criteria) || "All".equals(criteria)) {
                tempEv = jsonTempObj.getExistingEffectivityExpression("Evolution",
                    "Projected");
                if (tempEv==null)
                  tempEv = "";
                evolutionDataBuilder.add("Projected", tempEv);
              }

              contentDataBuilder.add("Evolution", evolutionDataBuilder.build());
            }

            if ("Variant".equals(scope) || "All".equals(scope)){
              String tempvev = jsonTempObj.getExistingEffectivityExpression("Variant", "");
              if (tempvev==null)
                tempvev = "";
              contentDataBuilder.add("Variant", tempvev);
            }

            // Content is added whenever a main object was sent, even when scope matched neither
            // block and the object is empty.
            eviObject.add("content", contentDataBuilder.build());
          }
          resultBuilder.add("existing",eviObject.build());
          resultsBuilder.add(resultBuilder.build());
        }
        returnObject.add("results", resultsBuilder.build());
      }

    } catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, "Execution of getOutputBuilderForSetEvolutionEffectivities Failed.");
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }finally{
      ConfigTrace.TraceOut(strTraceKey);
    }
    return returnObject;
  }


  /**
   * Builds the UnsetEvolutionEffectivities output from the per-object evolution status,
   * with the existing effectivities of each object when the main object is given.
   */
  public JsonObjectBuilder getOutputBuilderForUnsetEvolutionEffectivities(Context context,
      Map<String, Map<String, Map<String, String>>> unsetVariantEffectivitiesResults, String version,
      String GlobalStatus, String scope, String criteria, JsonObject jsonMainObject,
      Map<String, JsonOutputUtil> jsonMapForExistingEffectivitiesOfAllObjects) throws Exception {

    String sMethodName = "getOutputBuilderForUnsetEvolutionEffectivities";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder returnObject = factory.createObjectBuilder();
    try {
      JsonArrayBuilder resultsBuilder = factory.createArrayBuilder();
      // The GlobalStatus argument is replaced here and recomputed from the per-object statuses, so
      // the value passed in does not reach the reply.
      GlobalStatus = "SUCCESS";
      int nErrorCount = 0;
      if (unsetVariantEffectivitiesResults!=null && unsetVariantEffectivitiesResults.size()>0) {
        // Used after the loop to tell "every object failed" from "some failed".
        int resultsSize = unsetVariantEffectivitiesResults.size();

        Set<String> keys = unsetVariantEffectivitiesResults.keySet();
        for (String strkey : keys) {
          // Each object's result map must contain the evolution-domain entry with a "status"
          // value. A missing entry makes this lookup throw, and the catch below traces the
          // exception and rethrows it.
          Map<String, String> rootStatusMap = unsetVariantEffectivitiesResults.get(strkey).get(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION.toString());
          String status = rootStatusMap.get("status");

          JsonObjectBuilder resultBuilder = factory.createObjectBuilder();

          // The status is upper-cased for output, so "Success" appears as "SUCCESS".
          resultBuilder.add("status", status.toUpperCase());
          // Any status other than success, ignoring case, adds the message as errorDetails and an
          // errorCode derived from that message. Only statuses equal to ERROR, ignoring case, are
          // counted, so another non-success status adds error fields without affecting
          // GlobalStatus.
          if(!"Success".equalsIgnoreCase(status)) {
            String message = rootStatusMap.get("message");
            resultBuilder.add("errorDetails", message);
            resultBuilder.add("errorCode", AuthoringServicesJsonUtilities.getErrorCodeFromErrorMessage(context, message));
            if("ERROR".equalsIgnoreCase(status)) {
              nErrorCount++;
            }
          }
          JsonObjectBuilder eviObject = factory.createObjectBuilder();

          eviObject.add("pid", strkey);

          if (jsonMainObject != null) {
            // When a main object is sent, this map must hold an entry for every key of the results
            // map. Content is then built by the same scope and criteria rules as in the
            // set-evolution method.
            JsonOutputUtil jsonTempObj = jsonMapForExistingEffectivitiesOfAllObjects.get(strkey);
            JsonObjectBuilder contentDataBuilder = factory.createObjectBuilder();
            JsonObjectBuilder evolutionDataBuilder = factory.createObjectBuilder();

            if ("Evolution".equals(scope) || "All".equals(scope)) {

              String tempEv = "";
              if ("Current".equals(criteria) || "All".equals(criteria)) {
                tempEv = jsonTempObj.getExistingEffectivityExpression("Evolution",
                    "Current");
                if (tempEv==null)
                  tempEv = "";
                evolutionDataBuilder.add("Current", tempEv);
              }

              if ("Projected".equals(criteria) || "All".equals(criteria)) {
                tempEv = jsonTempObj.getExistingEffectivityExpression("Evolution",
                    "Projected");
                if (tempEv==null)
                  tempEv = "";
                evolutionDataBuilder.add("Projected", tempEv);
              }

              contentDataBuilder.add("Evolution", evolutionDataBuilder.build());
            }

            if ("Variant".equals(scope) || "All".equals(scope)){

              String tempvev = jsonTempObj.getExistingEffectivityExpression("Variant", "");
              if (tempvev==null)
                tempvev = "";
              contentDataBuilder.add("Variant", tempvev);
            }

            eviObject.add("content", contentDataBuilder.build());
          }
          resultBuilder.add("existing",eviObject.build());
          resultsBuilder.add(resultBuilder.build());

        }

        // Example: 3 objects with 3 ERROR statuses give ERROR, and 1 of 3 gives
        // ATLEAST_ONEFAILURE. With none, the SUCCESS set above stands.
        if(nErrorCount == resultsSize) {
          GlobalStatus = "ERROR";
        }
        else if(nErrorCount>0 && nErrorCount<resultsSize ) {
          GlobalStatus =  "ATLEAST_ONEFAILURE";
        }

        // version, GlobalStatus and results are written only inside this branch, so a null or
        // empty results map yields an empty JSON object.
        returnObject.add("version", version);
        returnObject.add("GlobalStatus", GlobalStatus);
        returnObject.add("results", resultsBuilder.build());
      }

    } catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, "Execution of getOutputBuilderForUnsetEvolutionEffectivities Failed.");
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }finally{
      ConfigTrace.TraceOut(strTraceKey);
    }
    return returnObject;
  }


  /**
   * Builds the extend-effectivities reply, with one resource per requested PID in input order. A
   * result that is CONFIGURED is SUCCESS, any other status is FAILED with the result's details,
   * and a PID missing from the result map is FAILED as invalid. The keys are "globalStatus" and
   * "resources", unlike the "GlobalStatus" and "results" keys of the effectivity methods.
   */
  public JsonObjectBuilder getJsonBuilder_ExtendEffectivities(Context context, String strAPIVersion, List<String> instanceExistingPIDs, ConfiguredOperationGlobalResult extendEffectivitiesGlobalResult) throws Exception{
    String sMethodName = "getJsonBuilder_ExtendEffectivities";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder extendEffectivitiesJsonOutputBuilder = factory.createObjectBuilder();
    try {
      Map<String, ConfiguredOperationResult> instanceResultsMap = extendEffectivitiesGlobalResult.results;
      List<String> instancesStatus  = new ArrayList<String>();
      JsonArrayBuilder resourceBuilder = factory.createArrayBuilder();
      JsonObjectBuilder individualResults;
      for (String strExistingPID : instanceExistingPIDs) {
        individualResults = factory.createObjectBuilder();
        individualResults.add("identifier", strExistingPID);
        ConfigTrace.Trace(strTraceKey, "Instance physical id - " + strExistingPID);
        ConfiguredOperationResult individualResultsObject = instanceResultsMap.get(strExistingPID);
        String instanceStatus = "SUCCESS";
        if(null != individualResultsObject) {
          ConfiguredOperationStatus configuredOperationStatus = individualResultsObject.instanceStatus;
          ConfigTrace.Trace(strTraceKey, "Extend operation status is - " + configuredOperationStatus.toString());
          // The status is compared through its string form.
          if("CONFIGURED".equals(configuredOperationStatus.toString())) {
            instancesStatus.add(instanceStatus);
          }else {
            // The details Optional is read with get(), so every non-CONFIGURED result must carry
            // details; an empty one throws NoSuchElementException, which the catch traces and
            // rethrows.
            Optional<String> strError = individualResultsObject.details;
            instanceStatus = "FAILED";
            individualResults.add("errorDetails", strError.get());
            ConfigTrace.Trace(strTraceKey, "Extend operation failed, error details are - " + strError.get());
            instancesStatus.add(instanceStatus);
          }
        }else {
          instanceStatus = "FAILED";
          individualResults.add("errorDetails", "This physical id is not valid.");
          ConfigTrace.Trace(strTraceKey, "This physical id is not valid.");
          instancesStatus.add(instanceStatus);
        }
        individualResults.add("status", instanceStatus);
        resourceBuilder.add(individualResults.build());
      }

      // Example: [SUCCESS, FAILED] gives ATLEAST_ONEFAILURE and [FAILED, FAILED] gives ERROR.
      // [SUCCESS], or an empty PID list, keeps SUCCESS.
      String globalStatus = "SUCCESS";
      if(instancesStatus.contains("SUCCESS") && instancesStatus.contains("FAILED")) {
        globalStatus = "ATLEAST_ONEFAILURE";
      }else if(instancesStatus.contains("FAILED")) {
        globalStatus = "ERROR";
      }
      extendEffectivitiesJsonOutputBuilder.add("version", strAPIVersion);
      extendEffectivitiesJsonOutputBuilder.add("globalStatus", globalStatus);
      extendEffectivitiesJsonOutputBuilder.add("resources", resourceBuilder.build());
    }catch(Exception e) {
      // Only the message is traced here, not the exception itself, before the rethrow.
      ConfigTrace.Trace(strTraceKey, "ERROR - " +e.getMessage());
      throw e;
    }finally{
      ConfigTrace.TraceOut(strTraceKey);
    }
    return extendEffectivitiesJsonOutputBuilder;
  }

  /**
   * Builds the RemoveProductConfiguration output with the status of each identifier.
   */
  public JsonObjectBuilder getJsonBuilder_RemoveProductConfiguration(Context context, List<String> instanceExistingPIDs, String strAPIVersion, Map<String, Boolean> mapForRemoveProductConfigurationOutput,Map<String, String> mapForErrorMessage) throws Exception{
    String sMethodName = "getJsonBuilder_RemoveProductConfiguration";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder removeProductConfigurationJsonOutputBuilder = factory.createObjectBuilder();
    try {
      removeProductConfigurationJsonOutputBuilder.add("version", strAPIVersion);
      JsonArrayBuilder resourceBuilder = factory.createArrayBuilder();
      JsonObjectBuilder individualResults;
      for (String strExistingPID : instanceExistingPIDs) {
        individualResults = factory.createObjectBuilder();
        individualResults.add("identifier", strExistingPID);
        // The boolean map is checked first, so a PID found in both maps reports its boolean
        // outcome and never the error message. A PID in neither map gets only its identifier, with
        // no status.
        if(mapForRemoveProductConfigurationOutput.containsKey(strExistingPID)) {
          // The Boolean is unboxed here, so a key mapped to null would throw.
          if(mapForRemoveProductConfigurationOutput.get(strExistingPID)) {
            // These status texts are mixed-case ("Success", "Failed"), unlike the upper-case
            // statuses of the other replies.
            individualResults.add("status", "Success");
          }else {
            individualResults.add("status", "Failed");
          }
        }
        else if(mapForErrorMessage.containsKey(strExistingPID)) {
          individualResults.add("status", "Failed");
          individualResults.add("errorMessage", mapForErrorMessage.get(strExistingPID));
        }
        resourceBuilder.add(individualResults.build());
      }
      removeProductConfigurationJsonOutputBuilder.add("resources", resourceBuilder.build());
    }catch(Exception e) {
      ConfigTrace.Trace(strTraceKey, "ERROR - " +e.getMessage());
      throw e;
    }finally{
      ConfigTrace.TraceOut(strTraceKey);
    }
    return removeProductConfigurationJsonOutputBuilder;
  }



  /**
   * Builds the evolve-instance reply: each input PID found in the result yields a resource with
   * that PID under "updated" and the new instance's PID under "added". PIDs without a result are
   * only traced as warnings and left out, so resources can have fewer entries than externalIds.
   * With no catch block here, exceptions leave the method without being traced.
   */
  public JsonObjectBuilder getJsonBuilder_EvolveInstance(String strAPIVersion, List<String> externalIds, ConfiguredOperationGlobalResult result) throws Exception {
    String sMethodName = "getJsonBuilder_EvolveInstance";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder configurationContextJsonOutputBuilder = factory.createObjectBuilder();
    configurationContextJsonOutputBuilder.add("version", strAPIVersion);
    Map<String, ConfiguredOperationResult> instanceResultsMap = result.results;
    JsonArrayBuilder resourceBuilder = factory.createArrayBuilder();
    for (String strExistingPID : externalIds) {
      JsonObjectBuilder individualResults = factory.createObjectBuilder();
      JsonObjectBuilder updatedInstance = factory.createObjectBuilder();
      JsonObjectBuilder evolvedInstance = factory.createObjectBuilder();
      ConfiguredOperationResult individualResultsObject = instanceResultsMap.get(strExistingPID);
      if(null != individualResultsObject) {
        updatedInstance.add("identifier", strExistingPID);
        individualResults.add("updated", updatedInstance.build());
        Optional<ConfiguredOperationResult> newInstanceCreatedResult = individualResultsObject.newInstanceCreatedResult;
        // Every found PID must have a created-instance result; get() on an empty Optional throws
        // NoSuchElementException.
        String evolvedInstancePID = newInstanceCreatedResult.get().instancePID.toString();
        ConfigTrace.Trace(strTraceKey, "Instance - " + strExistingPID +" , evolved instance - " + evolvedInstancePID + " , evolved instance status - " + newInstanceCreatedResult.get().instanceStatus.toString());
        evolvedInstance.add("identifier", evolvedInstancePID);
        individualResults.add("added", evolvedInstance.build());
        resourceBuilder.add(individualResults.build());
      }
      else {
        ConfigTrace.Trace(strTraceKey, "WARNING : Instance - " + strExistingPID + " is found in input, but not found in EvolveInstance result.");
      }
    }
    configurationContextJsonOutputBuilder.add("resources", resourceBuilder.build());
    ConfigTrace.TraceOut(strTraceKey);
    return configurationContextJsonOutputBuilder;
  }

  /**
   * Builds the attach-contexts reply, keyed by configurable-object PID at the top level beside
   * "version". Each object holds a configurationContexts array with one status per context and,
   * when it has criteria entries, an enableCriterias array. criteriaStatuses must contain an entry
   * for every object in contextsStatuses. A null or empty contextsStatuses yields just the
   * version.
   */
  public JsonObjectBuilder getOutput_AttachConfigurationContexts(Context context, String strAPIVersion, Map<String, Map<String, String>> contextsStatuses, Map<String, Map<Criteria, String>> criteriaStatuses) throws Exception{
    String sMethodName = "getOutput_AttachConfigurationContexts";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder attachConfigurationContextsJsonOutputBuilder = factory.createObjectBuilder();
    try {
      attachConfigurationContextsJsonOutputBuilder.add("version", strAPIVersion);
      if(null != contextsStatuses && !contextsStatuses.isEmpty()) {
        for (Map.Entry<String, Map<String, String>> contextStatusPerObject : contextsStatuses.entrySet()) {
          String strExistingPID = contextStatusPerObject.getKey();
          Map<String, String> contextStatus = contextStatusPerObject.getValue();
          JsonArrayBuilder configContextArray = factory.createArrayBuilder();
          JsonObjectBuilder criteriasForCurrObject = factory.createObjectBuilder();
          JsonObjectBuilder currConfContext = factory.createObjectBuilder();
          // Context entries follow the iteration order of each object's status map.
          for(String currContextPID : contextStatus.keySet()) {
            String currContextStatus = contextStatus.get(currContextPID);
            ConfigTrace.Trace(strTraceKey, "Attach status for configuration context = " + currContextPID + " and configurable object = " + strExistingPID + " is - " + currContextStatus);

            // A fresh builder for each context keeps one context's error fields out of the next.
            currConfContext = factory.createObjectBuilder();
            currConfContext.add("configContextPID", currContextPID);
            currConfContext.add("status", getStatus(currContextStatus));
            // Any context status containing ERROR gets an error code and message, resolved from
            // the status string itself.
            if(currContextStatus.contains("ERROR")){
              Pair<Integer,String> errorCodeAndMessage = ConfigWebServicesHelper.getErrorCodeAndErrorMessage(context, currContextStatus);
              currConfContext.add("errorCode", errorCodeAndMessage.getKey());
              currConfContext.add("errorMessage", errorCodeAndMessage.getValue());
            }
            configContextArray.add(currConfContext.build());
          }
          criteriasForCurrObject.add("configurationContexts", configContextArray.build());

          Map<Criteria, String> criteriaStatus = criteriaStatuses.get(strExistingPID);
          JsonArrayBuilder criteriaArray = factory.createArrayBuilder();
          for(Criteria criteria : criteriaStatus.keySet()) {
            String criteriaStatusPerCurrContext = criteriaStatus.get(criteria);

            String criteriaName = "";
            // Same mapping as getCriteriaName; a criterion outside these five gets an empty name.
            if(Criteria.FEATURES.equals(criteria)) {
              criteriaName = "Variants and Options";
            }else if(Criteria.STATES.equals(criteria)) {
              criteriaName = "Model Version";
            }else if(Criteria.MANUFACTURING_PLANS.equals(criteria)) {
              criteriaName = "Manufacturing Plan";
            }else if (Criteria.UNITS.equals(criteria)) {
              criteriaName = "Unit";
            }else if (Criteria.CONTEXTUAL_DATE.equals(criteria)) {
              criteriaName = "Date";
            }


            JsonObjectBuilder criteriaPerContext = factory.createObjectBuilder();
            criteriaPerContext.add("criteriaName", criteriaName);
            criteriaPerContext.add("status", getStatus(criteriaStatusPerCurrContext));
            // For criteria the error test is an exact match on "Error", whereas contexts use a
            // contains test on "ERROR"; an exact "Warning" adds a fixed informational message
            // instead.
            if("Error".equals(criteriaStatusPerCurrContext)) {
              Pair<Integer,String> errorCodeAndMessage = ConfigWebServicesHelper.getErrorCodeAndErrorMessage(context, criteriaStatusPerCurrContext);
              criteriaPerContext.add("errorCode", errorCodeAndMessage.getKey());
              criteriaPerContext.add("errorMessage", errorCodeAndMessage.getValue());
            }else if(criteriaStatusPerCurrContext.equals("Warning")) {
              criteriaPerContext.add("message", "This criteria is by default enabled on a configurable object.");
            }
            criteriaArray.add(criteriaPerContext.build());
          }
          JsonArray criteriaStatusList = criteriaArray.build();
          // enableCriterias is left out when the object has no criteria entries.
          if(!criteriaStatusList.isEmpty()){
            criteriasForCurrObject.add("enableCriterias", criteriaStatusList);
          }
          // Each object becomes a top-level member named by its PID.
          attachConfigurationContextsJsonOutputBuilder.add(strExistingPID, criteriasForCurrObject.build());
        }
      }
    }catch(Exception e) {
      ConfigTrace.Trace(strTraceKey, "Error - " +e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }finally {
      ConfigTrace.TraceOut(strTraceKey);
    }
    return attachConfigurationContextsJsonOutputBuilder;
  }

  /**
   * Builds the detach reply like the configurationContexts part of the attach reply, without
   * criteria. Statuses such as DETACHED and ALREADY_DETACHED become display text through
   * getStatus.
   */
  public JsonObjectBuilder getOutput_DetachConfigurationContexts(Context context, String strAPIVersion, Map<String, Map<String, String>> contextsStatuses) throws Exception{
    String sMethodName = "getOutput_DetachConfigurationContexts";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder attachConfigurationContextsJsonOutputBuilder = factory.createObjectBuilder();
    try {
      attachConfigurationContextsJsonOutputBuilder.add("version", strAPIVersion);
      if(null != contextsStatuses && !contextsStatuses.isEmpty()) {
        for (Map.Entry<String, Map<String, String>> contextStatusPerObject : contextsStatuses.entrySet()) {
          String strExistingPID = contextStatusPerObject.getKey();
          Map<String, String> contextStatus = contextStatusPerObject.getValue();
          JsonArrayBuilder configContextArray = factory.createArrayBuilder();
          JsonObjectBuilder criteriasForCurrObject = factory.createObjectBuilder();
          JsonObjectBuilder currConfContext = factory.createObjectBuilder();
          for(String currContextPID : contextStatus.keySet()) {
            String currContextStatus = contextStatus.get(currContextPID);
            ConfigTrace.Trace(strTraceKey, "Detach status for configuration context = " + currContextPID + " and configurable object = " + strExistingPID + " is - " + currContextStatus);

            currConfContext = factory.createObjectBuilder();
            currConfContext.add("configContextPID", currContextPID);
            currConfContext.add("status", getStatus(currContextStatus));
            if(currContextStatus.contains("ERROR")){
              Pair<Integer,String> errorCodeAndMessage = ConfigWebServicesHelper.getErrorCodeAndErrorMessage(context, currContextStatus);
              currConfContext.add("errorCode", errorCodeAndMessage.getKey());
              currConfContext.add("errorMessage", errorCodeAndMessage.getValue());
            }
            configContextArray.add(currConfContext.build());
          }
          criteriasForCurrObject.add("configurationContexts", configContextArray.build());
          attachConfigurationContextsJsonOutputBuilder.add(strExistingPID, criteriasForCurrObject.build());
        }
      }
    }catch(Exception e) {
      ConfigTrace.Trace(strTraceKey, "Error - " +e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }finally {
      ConfigTrace.TraceOut(strTraceKey);
    }
    return attachConfigurationContextsJsonOutputBuilder;
  }

  /**
   * Builds the criteria reply, keyed by object PID with one status entry per criterion. After
   * every object has been processed, any criterion status containing ERROR makes the method throw
   * instead of returning, with the failing PIDs listed. A PID is listed once per failing
   * criterion, so it can appear more than once.
   */
  public JsonObjectBuilder getOutput_SetCriterias(Context context, String strAPIVersion, Map<String, Map<Criteria, String>> criteriaStatuses) throws Exception {
    String sMethodName = "getOutput_SetCriterias";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder setCriteriasJsonOutputBuilder = factory.createObjectBuilder();
    try {
      setCriteriasJsonOutputBuilder.add("version", strAPIVersion);
      if(null != criteriaStatuses && !criteriaStatuses.isEmpty()) {
        List<String> failedObjectPIDs = new ArrayList<String>();
        for (Map.Entry<String, Map<Criteria, String>> criteriaStatusPerObject : criteriaStatuses.entrySet()) {
          String strExistingPID = criteriaStatusPerObject.getKey();
          Map<Criteria, String> criteriaStatus = criteriaStatusPerObject.getValue();
          JsonArrayBuilder criteriaArray = factory.createArrayBuilder();
          for(Criteria criteria : criteriaStatus.keySet()) {
            String criteriaStatusPerCurrContext = criteriaStatus.get(criteria);
            String criteriaName = getCriteriaName(criteria);
            ConfigTrace.Trace(strTraceKey, "Enable/Disable criteria status = " + criteriaName + " for configurable object = "  + strExistingPID + " is - " + criteriaStatusPerCurrContext);

            JsonObjectBuilder criteriaPerContextBuilder = factory.createObjectBuilder();
            criteriaPerContextBuilder.add("criteriaName", criteriaName);
            criteriaPerContextBuilder.add("status", getStatus(criteriaStatusPerCurrContext));
            // The failing criterion is still written to its array, but the builder is not returned
            // once any failure is collected.
            if(criteriaStatusPerCurrContext.contains("ERROR") || criteriaStatusPerCurrContext.equals("ERROR")) {
              failedObjectPIDs.add(strExistingPID);
            }else if(criteriaStatusPerCurrContext.equals("Warning")) {
              criteriaPerContextBuilder.add("message", "This criteria is by default enabled on a configurable object.");
            }
            criteriaArray.add(criteriaPerContextBuilder.build());
          }
          setCriteriasJsonOutputBuilder.add(strExistingPID, criteriaArray.build());
        }
        if(failedObjectPIDs.size() > 0) {
          // Thrown inside the try, so the catch below traces it and rethrows it to the caller.
          throw new Exception("Set Criterias failed for "+failedObjectPIDs.toString()+" configurable objects.");
        }
      }
    }catch(Exception e) {
      ConfigTrace.Trace(strTraceKey, "Error - " +e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }finally {
      ConfigTrace.TraceOut(strTraceKey);
    }
    return setCriteriasJsonOutputBuilder;
  }

  /**
   * Echoes each input PID, in order, as a resource identifier, with no status.
   */
  public JsonObjectBuilder getOutput_UpdateStaticMappingDefinition(Context context, String strAPIVersion, List<String> externalIds) throws Exception{
    String sMethodName = "getOutput_UpdateStaticMappingDefinition";
    ConfigTrace.TraceIn(strTraceKey, sMethodName);
    JsonObjectBuilder updateStaticMappingDefinitionJsonOutputBuilder = factory.createObjectBuilder();
    try {
      updateStaticMappingDefinitionJsonOutputBuilder.add("version", strAPIVersion);
      JsonArrayBuilder resourceBuilder = factory.createArrayBuilder();
      for (String strExistingPID : externalIds) {
        JsonObjectBuilder individualResults = factory.createObjectBuilder();
        individualResults.add("identifier", strExistingPID);
        resourceBuilder.add(individualResults.build());
      }
      updateStaticMappingDefinitionJsonOutputBuilder.add("resources", resourceBuilder.build());
    }catch(Exception e) {
      ConfigTrace.Trace(strTraceKey, "Error - " +e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw e;
    }finally {
      ConfigTrace.TraceOut(strTraceKey);
    }
    return updateStaticMappingDefinitionJsonOutputBuilder;
  }


  /**
   * Maps internal status codes to display text: "TRUE" gives Success, "FALSE" gives Error,
   * "DETACHED" gives Detached. Exact codes are tried first, then a contains test for ERROR before
   * one for WARNING, so a string holding both, such as "ERROR_WARNING", yields Error. The exact
   * "Warning" case is needed because the WARNING test is case-sensitive. Unrecognised text is
   * returned unchanged, and statusStr must be non-null for the contains calls.
   */
  public String getStatus(String statusStr) {
    String statusResult = "";
    if("ATTACHED".equals(statusStr))
      statusResult = "Attached";
    else if ("ALREADY_ATTACHED".equals(statusStr))
      statusResult = "Already attached";
    else if ("TRUE".equals(statusStr))
      statusResult = "Success";
    else if ("FALSE".equals(statusStr))
      statusResult = "Error";
    else if(statusStr.contains("ERROR"))
      statusResult = "Error";
    else if (statusStr.contains("WARNING"))
      statusResult = "Warning";
    else if (statusStr.equals("Warning"))
      statusResult = "Warning";
    else if ("DETACHED".equals(statusStr)) {
      statusResult = "Detached";
    }else if ("ALREADY_DETACHED".equals(statusStr)) {
      statusResult = "Already detached";
    }else {
      statusResult = statusStr;
    }
    return statusResult;
  }

  /**
   * Returns display names for the five known criteria and an empty string for any other value,
   * including null.
   */
  public String getCriteriaName(Criteria criteria) {
    String criteriaName = "";
    if(Criteria.FEATURES.equals(criteria)) {
      criteriaName = "Variants and Options";
    }else if(Criteria.STATES.equals(criteria)) {
      criteriaName = "Model Version";
    }else if(Criteria.MANUFACTURING_PLANS.equals(criteria)) {
      criteriaName = "Manufacturing Plan";
    }else if (Criteria.UNITS.equals(criteria)) {
      criteriaName = "Unit";
    }else if (Criteria.CONTEXTUAL_DATE.equals(criteria)) {
      criteriaName = "Date";
    }
    return criteriaName;
  }
}
