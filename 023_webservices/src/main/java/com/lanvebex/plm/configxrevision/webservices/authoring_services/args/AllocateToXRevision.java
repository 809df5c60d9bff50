/*
 * Parses a JSON argument string for allocation into a map from each xRevisionElementPID to its
 * list of allocationPIDs, and checks the whole structure inside the constructor. The checks run in
 * a fixed order. "version" must be present and exactly "1.0". Then "allocations" must be a
 * non-empty array of objects, each with a non-empty xRevisionElementPID and a non-empty array of
 * non-empty allocationPIDs. The first rule broken throws an Exception whose text is looked up by
 * key in the ConfigXRevisionServicesStringResource bundle for the context locale, so an object
 * that is built holds only checked data. The two getters then expose the version and the map.
 */
package com.lanvebex.plm.configxrevision.webservices.authoring_services.args;

import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class AllocateToXRevision {

  private String strVersion = null;

  /**
   * Filled only by the constructor and keyed by xRevisionElementPID. When the same PID appears
   * twice, the later entry replaces the earlier one: "X" with ["A"] followed by "X" with ["B"]
   * leaves X mapped to ["B"] only.
   */
  private Map<String, List<String>> mapOfXRevisionWithAllocations = new HashMap<>();

  ConfigXRevisionServicesUtils configXRevServicesUtils = new ConfigXRevisionServicesUtils();

  public AllocateToXRevision(Context context, String strArgs) throws Exception {

    // Every exit from the constructor passes through the finally block, so this TraceIn is always
    // matched by a TraceOut. On failure the catch also traces the exception and then rethrows it
    // unchanged.
    ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","AllocateToXRevision");

    try {
      JsonObject jsonModelerObject = this.configXRevServicesUtils.getJsonObjectFromJsonString(strArgs);

      // Retrieve version from matrix json string
      if(jsonModelerObject.containsKey("version")) {
        strVersion = jsonModelerObject.getString("version");

        // Only the exact string "1.0" passes, so "1" or "1.0.0" is rejected. The version is
        // checked before the allocations, so a bad version is reported even when the allocations
        // are also malformed.
        if(!"1.0".equals(strVersion)) {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsInvalid"));  
        }

      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsNotPresent"));	  
      }

      // Retrieve Allocations from matrix json string
      if(jsonModelerObject.containsKey("allocations")) {

        JsonArray allocationsAraay = jsonModelerObject.getJsonArray("allocations");

        if(allocationsAraay != null && !allocationsAraay.isEmpty()) {
          for(int i=0;i<allocationsAraay.size();i++) {
            // getJsonObject throws ClassCastException if an array element is not a JSON object.
            // That error carries no resource-bundle message, but it is still traced by the catch
            // below before it propagates.
            JsonObject allocationObject = allocationsAraay.getJsonObject(i);

            // Retrieve xRevisionElementPID JSon Key
            if(allocationObject.containsKey("xRevisionElementPID")) {
              String xRevisionElementPID = allocationObject.getString("xRevisionElementPID");

              if(xRevisionElementPID == null || xRevisionElementPID.isEmpty()) {
                throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDNullOREmpty"));
              }

              // Retrieve allocationPIDs JSon Key
              if(allocationObject.containsKey("allocationPIDs")) {

                JsonArray allocationsArray = allocationObject.getJsonArray("allocationPIDs");
                if(allocationsArray != null && !allocationsArray.isEmpty()) {
                  // The list keeps the JSON array order, and duplicate PIDs within one array are
                  // kept as given.
                  List<String> allocationPIDs = new ArrayList<>(); 
                  for(int j=0;j<allocationsArray.size();j++) {
                    String allocationPID = allocationsArray.getString(j);
                    if(allocationPID == null || allocationPID.isEmpty()) {
                      throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneAllocationPIDIsNullOREmpty"));  
                    }
                    allocationPIDs.add(allocationPID);
                  }
                  // The put runs only after every PID in this element's array has passed its
                  // check, so no element is stored with a partial list.
                  mapOfXRevisionWithAllocations.put(xRevisionElementPID, allocationPIDs);
                }else {
                  throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationPIDsIsNullOREmpty"));
                }

              }else {
                throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationPIDsIsNotPresent"));
              }


            }else {
              throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDIsNotPresent"));
            }
          }
        }else {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationsIsNullOREmpty"));
        }	  
      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationsIsNotPresent"));	  
      }

    }catch(Exception e) {
      ConfigTrace.Trace("ConfigXRevisionWebServicesModeler",e);
      throw e;
    }finally {  
      ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
    }
  }

  public String getVersion() {
    return strVersion;
  }

  public Map<String, List<String>> getXRevisionWithAllocations() {
    // Returns the field itself, not a copy, so any change a caller makes is seen by later readers
    // of this object.
    return mapOfXRevisionWithAllocations;
  }

}
