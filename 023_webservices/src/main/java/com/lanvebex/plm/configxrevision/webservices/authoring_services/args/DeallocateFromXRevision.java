/*
 * Parses a JSON argument string for deallocation into a map from each xRevisionElementPID to its
 * list of deallocationPIDs. It has the same structure as the allocation parsing, but uses the
 * "deallocations" and "deallocationPIDs" keys and its own message keys. The constructor requires
 * "version" to be exactly "1.0" and "deallocations" to be a non-empty array of objects. Each
 * object must hold a non-empty xRevisionElementPID and a non-empty array of non-empty PIDs. The
 * first broken rule is traced and thrown as an Exception with a localized message from
 * ConfigXRevisionServicesStringResource, so an object that is built holds only checked data.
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

public class DeallocateFromXRevision {

  private String strVersion = null;

  /**
   * Keyed by xRevisionElementPID and filled only by the constructor. A second entry for the same
   * PID overwrites the first: "X" with ["A"] followed by "X" with ["B"] leaves X mapped to ["B"].
   */
  private Map<String, List<String>> mapOfXRevisionWithDeallocations = new HashMap<>();

  ConfigXRevisionServicesUtils configXRevServicesUtils = new ConfigXRevisionServicesUtils();


  public DeallocateFromXRevision(Context context, String strArgs) throws Exception {

    // The finally block guarantees the matching TraceOut whether parsing succeeds or throws, and
    // the catch traces the exception before rethrowing it as is.
    ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","DeallocateFromXRevision");

    try {

      JsonObject jsonModelerObject = this.configXRevServicesUtils.getJsonObjectFromJsonString(strArgs);

      // Retrieve version from matrix json string
      if(jsonModelerObject.containsKey("version")) {
        strVersion = jsonModelerObject.getString("version");

        // Only the exact string "1.0" passes. Because this check comes first, a wrong version is
        // reported before any problem in the deallocations.
        if(!"1.0".equals(strVersion)) {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsInvalid"));  
        }

      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsNotPresent"));	  
      }

      // Retrieve Deallocations from matrix json string
      if(jsonModelerObject.containsKey("deallocations")) {

        JsonArray deallocationsAraay = jsonModelerObject.getJsonArray("deallocations");

        if(deallocationsAraay != null && !deallocationsAraay.isEmpty()) {

          for(int i=0;i<deallocationsAraay.size();i++) {

            // getJsonObject throws ClassCastException when an element is not a JSON object. That
            // error has no bundle message but is still traced by the catch.
            JsonObject deallocationObject = deallocationsAraay.getJsonObject(i);

            // Retrieve xRevisionElementPID JSon Key
            if(deallocationObject.containsKey("xRevisionElementPID")) {
              String xRevisionElementPID = deallocationObject.getString("xRevisionElementPID");

              if(xRevisionElementPID == null || xRevisionElementPID.isEmpty()) {
                throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDNullOREmpty"));
              }

              // Retrieve deallocationPIDs JSon Key
              if(deallocationObject.containsKey("deallocationPIDs")) {

                JsonArray deallocationsArray = deallocationObject.getJsonArray("deallocationPIDs");
                if(deallocationsArray != null && !deallocationsArray.isEmpty()) {
                  // The list follows the JSON array order and keeps duplicate PIDs as given.
                  List<String> deallocationPIDs = new ArrayList<>(); 
                  for(int j=0;j<deallocationsArray.size();j++) {
                    String deallocationPID = deallocationsArray.getString(j);
                    if(deallocationPID == null || deallocationPID.isEmpty()) {
                      throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneDeallocationPIDIsNullOREmpty"));  
                    }
                    deallocationPIDs.add(deallocationPID);
                  }
                  // The put runs only once every PID of this element has passed, so no element is
                  // stored with a partial list.
                  mapOfXRevisionWithDeallocations.put(xRevisionElementPID, deallocationPIDs);
                }else {
                  throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationPIDsIsNullOREmpty"));
                }

              }else {
                throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationPIDsIsNotPresent"));
              }


            }else {
              throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDIsNotPresent"));
            }
          }
        }else {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationsIsNullOREmpty"));
        }	  
      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationsIsNotPresent"));	  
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

  public Map<String, List<String>> getXRevisionWithDeallocations() {
    // Returns the field itself rather than a copy, so changes made by a caller alter this object's
    // state.
    return mapOfXRevisionWithDeallocations;
  }

}
