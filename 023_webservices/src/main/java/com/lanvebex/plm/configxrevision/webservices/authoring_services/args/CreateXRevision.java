/*
 * Parses the JSON arguments for creating an xRevision into a version and a single referencePID,
 * and checks both in the constructor. The version must equal "1.0", and referencePID must be
 * present and non-empty. Otherwise an Exception carrying a resource-bundle message for the context
 * locale is traced and thrown. Unlike the other argument classes, the utils helper is a local
 * variable here, because only the constructor uses it.
 */
package com.lanvebex.plm.configxrevision.webservices.authoring_services.args;

import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonObject;

import matrix.db.Context;

public class CreateXRevision {

  /**
   * Both start as empty strings, but an object that is built always holds "1.0" and a non-empty
   * PID, because the constructor throws in every other case.
   */
  private String strVersion = "";
  private String strReferencePID = "";


  public CreateXRevision(Context context, String strArgs) throws Exception {

    ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler","CreateXRevision");

    ConfigXRevisionServicesUtils configXRevServicesUtils = new ConfigXRevisionServicesUtils();

    // The finally block pairs the earlier TraceIn with a TraceOut on every path, and the catch
    // traces any failure before rethrowing it unchanged.
    try {
      JsonObject jsonModelerObject = configXRevServicesUtils.getJsonObjectFromJsonString(strArgs);
      
      // Retrieve version from matrix json string
      if(jsonModelerObject.containsKey("version")) {
        strVersion = jsonModelerObject.getString("version");

        // Exact string match, so "1.0" passes and "1" fails. The referencePID is not read when the
        // version fails.
        if(!"1.0".equals(strVersion)) {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsInvalid"));  
        }

      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsNotPresent"));	  
      }

      // Retrieve reference PID
      if(jsonModelerObject.containsKey("referencePID")) {
        strReferencePID = jsonModelerObject.getString("referencePID");

        if(strReferencePID == null || strReferencePID.isEmpty()) {
          throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionReferencePIDNotInvalid"));  
        }

      }else {
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionReferencePIDNotPresent"));	  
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

  public String getReferencePID() {
    return strReferencePID;
  }
}
