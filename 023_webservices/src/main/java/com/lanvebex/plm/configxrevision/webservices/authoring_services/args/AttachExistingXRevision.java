/*
 * Parses and checks the JSON arguments for attaching existing reusable xRevision graphs, and
 * produces a map from each referencePID to the reusableGraphReferencePID to attach to it. The
 * constructor first requires "version" to be exactly "1.0". It then requires
 * "xRevisionGraphsToAttach" to be a non-empty array whose objects each carry non-empty
 * referencePID and reusableGraphReferencePID strings. Any broken rule is traced and thrown as an
 * Exception with a message from the ConfigXRevisionServicesStringResource bundle in the context
 * locale. Otherwise the getters return the parsed version and map.
 */
package com.lanvebex.plm.configxrevision.webservices.authoring_services.args;

import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class AttachExistingXRevision {

  private String strVersion = null;

  /**
   * Holds one graph reference per referencePID. A repeated referencePID keeps only its last value:
   * R→G1 followed by R→G2 leaves R→G2.
   */
  private Map<String, String> mapOfReferenceWithXRevGraphReference = new HashMap<>();

  private ConfigXRevisionServicesUtils configXRevServicesUtils = new ConfigXRevisionServicesUtils();

  public AttachExistingXRevision(Context context, String strArgs) throws Exception{

    // The finally block guarantees a matching TraceOut on success and on every thrown error, and
    // the catch traces the exception before rethrowing it as is.
    ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","AttachExistingXRevision");

    try {

      JsonObject jsonModelerObject = this.configXRevServicesUtils.getJsonObjectFromJsonString(strArgs);

      // Retrieve version from matrix json string
      if(jsonModelerObject.containsKey("version")) {
        strVersion = jsonModelerObject.getString("version");

        // Any value other than the exact string "1.0" fails here, before the graph array is
        // examined.
        if(!"1.0".equals(strVersion)) {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsInvalid"));  
        }

      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsNotPresent"));	  
      }

      // Retrieve xRevisionGraphsToAttach
      if(jsonModelerObject.containsKey("xRevisionGraphsToAttach")) {

        JsonArray xRevisionGraphsToAttach = jsonModelerObject.getJsonArray("xRevisionGraphsToAttach");
        if(xRevisionGraphsToAttach != null && !xRevisionGraphsToAttach.isEmpty()) {

          for(int i=0;i<xRevisionGraphsToAttach.size();i++) {
            JsonObject xRevisionGraphToAttach = xRevisionGraphsToAttach.getJsonObject(i);

            // Retrieve referencePID
            if(xRevisionGraphToAttach.containsKey("referencePID")) {
              String strReferencePID = xRevisionGraphToAttach.getString("referencePID");
              if(strReferencePID == null || strReferencePID.isEmpty()) {
                throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionReferencePIDNotInvalid"));  
              }

              // Retrieve xRevision graph reference PID
              if(xRevisionGraphToAttach.containsKey("reusableGraphReferencePID")) {
                String strReferenceOfXRevGraph = xRevisionGraphToAttach.getString("reusableGraphReferencePID");
                if(strReferenceOfXRevGraph == null || strReferenceOfXRevGraph.isEmpty()) {
                  throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeReusableGraphReferenceIsEmpty"));  
                }

                // Reached only after both strings of this array element have been found present
                // and non-empty.
                mapOfReferenceWithXRevGraphReference.put(strReferencePID,  strReferenceOfXRevGraph);

              }else {
                throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeReusableGraphReferenceIsNotPresent"));  
              }
            }else {
              throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionReferencePIDNotPresent"));	  
            }
          }
        }else {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributexRevGraphsToAttachIsEmpty"));	  
        }
      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributexRevGraphsToAttachIsNotPresent"));	  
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

  public Map<String, String> getReferenceWithXRevGraphReference() {
    // Returns the internal map directly, so changes made by a caller alter this object's state.
    return mapOfReferenceWithXRevGraphReference;
  }


}
