/*
 * Checks the JSON body of a scopes request. The constructor parses it, requires "version" equal to
 * "1.0" and a non-empty string under "xRevisionElementPID", and keeps that PID both as a string
 * and as a one-element set. Each failure throws an Exception with a localized bundle message,
 * which is traced and then rethrown. Tracing is closed whether the constructor succeeds or fails.
 */
package com.lanvebex.plm.configxrevision.webservices.navigation_services.args;

import static com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesConstants.*;

import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

public class GetScopesFromXRevision {

    // GetScopesFromXRevision Input parameter
    private String strVersion = null;
    /**
     * Holds at most one entry, the PID read below, and gives the same set-shaped getter that
     * GetAllocationsForXRevision has.
     */
    private Set<String> setOfXRevisionElementPIDs = new HashSet<>();
    private String strXRevisionElementPID = null;

    public GetScopesFromXRevision(Context context, String jsonInput) throws Exception {

        ConfigTrace.TraceIn(STR_TRACE_KEY, "GetScopesFromXRevision");

        final ConfigXRevisionServicesUtils config_Utils = new ConfigXRevisionServicesUtils();

        try {

            final JsonObject jsonObject = config_Utils.getJsonObjectFromJsonString(jsonInput);

            // version
            if (jsonObject.containsKey(STR_VERSION)) {

                this.strVersion = jsonObject.getString(STR_VERSION);

                // This is an exact string match: "1.0" passes, while "1" or "2.0" throw. It runs
                // before the PID check, so when both are wrong the version error is the one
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

            // XRevisionElementPID
            if (jsonObject.containsKey(STR_XREVISION_ELEMENT_PID)) {

                // Only a single string is read here; unlike the allocations request, no array is
                // accepted.
                this.strXRevisionElementPID = jsonObject.getString(STR_XREVISION_ELEMENT_PID);

                if (this.strXRevisionElementPID == null || this.strXRevisionElementPID.isEmpty()) {
                    String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                            "Error.xRevision.AttributeXRevElementPIDNullOREmpty");
                    throw new Exception(strError); // 3 --> The attribute "xRevisionElementPID" cannot be null or empty
                }

                // The PID is added only after the emptiness check, so the set never holds an empty
                // PID.
                this.setOfXRevisionElementPIDs.add(this.strXRevisionElementPID);

            } else {
                String strError = EnoviaResourceBundle.getProperty(context, STR_RESOURCE, context.getLocale(),
                        "Error.xRevision.AttributeXRevElementPIDIsNotPresent");
                throw new Exception(strError); // 4 --> The attribute "xRevisionElementPID" is not present
            }

        } catch (Exception e) {
            ConfigTrace.Trace(STR_TRACE_KEY, e);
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
        // Returns the internal set, so a caller's changes to it are seen by this object.
        return setOfXRevisionElementPIDs;
    }

    public String getXRevisionGraphElementPID() {
        // Returns the same PID that was read from the "xRevisionElementPID" key, not a separate
        // value.
        return this.strXRevisionElementPID;
    }

}
