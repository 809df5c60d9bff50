/*
 * Turns the JSON body of an allocations request into checked input. The constructor parses the
 * string, requires a "version" of exactly "1.0" and a non-empty "xRevisionElementPIDs" array of
 * non-empty strings, and stores them for the two getters. Each rule that fails throws an Exception
 * whose message is read from the localized resource bundle. Every failure is traced before it is
 * rethrown.
 */
package com.lanvebex.plm.configxrevision.webservices.navigation_services.args;

import static com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesConstants.*;

import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

public class GetAllocationsForXRevision {

    // GetAllocationsForXRevision Input parameter 
    private String strVersion = null;
    /**
     * Filled from the request array. Because it is a HashSet it drops repeats and keeps no order,
     * so ["a","b","a"] yields two entries, {a, b}.
     */
    private Set<String> setOfXRevisionElementPIDs = new HashSet<>();

    public GetAllocationsForXRevision(Context context, String jsonInput) throws Exception {

        ConfigTrace.TraceIn(STR_TRACE_KEY, "GetAllocationsForXRevision");

        final ConfigXRevisionServicesUtils config_Utils = new ConfigXRevisionServicesUtils();

        try {

            final JsonObject jsonObject = config_Utils.getJsonObjectFromJsonString(jsonInput);

            // version
            if (jsonObject.containsKey(STR_VERSION)) {

                this.strVersion = jsonObject.getString(STR_VERSION);

                // The version is compared as a string, so "1" or "1.00" is rejected. This check
                // runs first, so when the PID array is also missing, the version error is the one
                // reported.
                if (!"1.0".equals(this.strVersion)) {
                    String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                            "Error.xRevision.AttributeVersionIsInvalid");
                    throw new Exception(strError); // 1 --> The attribute "version" can only have the value 1.0
                }
            } else {
                String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                        "Error.xRevision.AttributeVersionIsNotPresent");

                throw new Exception(strError); // 2 --> The attribute "version" is not present
            }

            // xRevisionElementPIDs
            if (jsonObject.containsKey(STR_XREVISION_ELEMENT_PIDS)) {

                JsonArray xRevisionElementPIDsArray = jsonObject.getJsonArray(STR_XREVISION_ELEMENT_PIDS);

                if (xRevisionElementPIDsArray == null || xRevisionElementPIDsArray.isEmpty()) {
                    String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                            "Error.xRevision.AttributeXRevElementPIDSNullOREmpty");
                    throw new Exception(strError); // 3 --> The attribute "xRevisionElementPIDs" cannot be null or empty
                }

                // The whole array is checked before the constructor returns. One empty entry, as
                // in ["a",""], throws after "a" has been added, so no partly filled object reaches
                // a caller.
                for (int i = 0; i < xRevisionElementPIDsArray.size(); i++) {

                    String strXRevisionElementPID = xRevisionElementPIDsArray.getString(i);

                    if (strXRevisionElementPID == null || strXRevisionElementPID.isEmpty()) {
                        String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                                "Error.xRevision.AtleastOneXRevElementPIDIsNullOREmpty");
                        throw new Exception(strError); // 4 --> At least one of the xRevisionElementPID is null or empty
                    }

                    this.setOfXRevisionElementPIDs.add(strXRevisionElementPID);
                }

            } else {
                String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                        "Error.xRevision.AttributeXRevElementPIDSIsNotPresent");
                throw new Exception(strError); // 5 --> The attribute "xRevisionElementPIDs" is not present
            }

        } catch (Exception e) {
            ConfigTrace.Trace(STR_TRACE_KEY, e);
            // The same exception is rethrown after tracing, so callers see the bundle message. The
            // finally block pairs TraceOut with the TraceIn above on both the normal and the
            // failing path.
            throw (e);
        } finally {
            ConfigTrace.TraceOut(STR_TRACE_KEY);
        }
    }

    // Getters for the input parameter
    public String getVersion() {
        return strVersion;
    }

    public Set<String> getXRevisionElementPIDs() {
        // Returns the internal set itself, so any change a caller makes to it is seen by this
        // object.
        return setOfXRevisionElementPIDs;
    }

}
