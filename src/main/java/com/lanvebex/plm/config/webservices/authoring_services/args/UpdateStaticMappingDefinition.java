/*
 * Parses and checks a static-mapping request into three views of the same items, all filled in one
 * pass in request order. These are the ordered list of instance pids, the set of distinct config
 * filter identifiers, and for each pid a detail map holding the filter identifier, mode and view.
 * Every check runs in the constructor, and any failure, including an unknown mode or view name, is
 * traced and rethrown as a plain Exception with only its message.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Reads a request that points the static mappings of instances at configuration filters:
 * {"version":"1.0","instances":[{"pid":"...","configFilterIdentifier":"...","mode":"CFG_MODE_STRICT",
 * "view":"CFG_EXPRVIEW_CURRENT"}]}. mode and view are optional (a missing one keeps the current one).
 */
public class UpdateStaticMappingDefinition {

    private String strTraceKey = "ConfigWebServicesModeler";
    private String version;
    /**
     * A set, so two instances pointing at the same filter add it once, e.g. pids "A" and "B" both
     * on filter "F" give {"F"}.
     */
    private Set<String> listOfConfigFilterPIDs = new LinkedHashSet<String>();
    /**
     * Keeps every pid given, repeats included, while the detail map below keeps only the last item
     * for a repeated pid.
     */
    private List<String> listOfInstancePIDs = new ArrayList<String>();
    private Map<String, Map<String, Object>> instanceWithConfigFilterDetails = new LinkedHashMap<String, Map<String, Object>>();

    public UpdateStaticMappingDefinition(Context context, String jsonStr) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "UpdateStaticMappingDefinition");
        try {
            JsonObject jsObject = new ConfigWebServicesHelper().getJsonObjectFromJsonString(jsonStr);
            if (!jsObject.containsKey("version")) {
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
            }
            this.version = jsObject.getString("version");
            if (!"1.0".equals(this.version)) {
                throw new Exception("ERROR : Given version is incorrect : " + version + ". The expected version is : \"1.0\"");
            }
            JsonArray instances = jsObject.containsKey("instances") ? jsObject.getJsonArray("instances") : null;
            if (instances == null || instances.isEmpty()) {
                throw new Exception("ERROR : Mandatory attribute \"instances\" is empty or not present in the input JSON....!");
            }
            for (int i = 0; i < instances.size(); i++) {
                JsonObject item = instances.getJsonObject(i);
                String pid = item.getString("pid", "");
                String configFilter = item.getString("configFilterIdentifier", "");
                // There is no trim here, so a value of only spaces passes this check.
                if (pid.isEmpty() || configFilter.isEmpty()) {
                    throw new Exception("ERROR : Mandatory attributes \"pid\" and \"configFilterIdentifier\" must be given for each instance....!");
                }
                // A HashMap, so null can stand for an absent mode or view.
                Map<String, Object> details = new HashMap<String, Object>();
                details.put("configFilterIdentifier", configFilter);
                String mode = item.getString("mode", "");
                // valueOf throws IllegalArgumentException for a name that is not a FilterMode
                // constant. An empty or missing mode is stored as null.
                details.put("mode", mode.isEmpty() ? null : ConfigurationConstants.FilterMode.valueOf(mode));
                String view = item.getString("view", "");
                // An empty or missing view is stored as null in the same way, and an unknown name
                // fails like mode does.
                details.put("view", view.isEmpty() ? null : ConfigurationConstants.ExpressionView.valueOf(view));
                this.listOfInstancePIDs.add(pid);
                this.listOfConfigFilterPIDs.add(configFilter);
                this.instanceWithConfigFilterDetails.put(pid, details);
            }
        } catch (Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex);
            throw new Exception(ex.getMessage());
        } finally {
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    public String getVersion() {
        return this.version;
    }

    public Set<String> getListOfConfigFilterPIDs() {
        return this.listOfConfigFilterPIDs;
    }

    public List<String> getListOfInstancePIDs() {
        return this.listOfInstancePIDs;
    }

    public Map<String, Map<String, Object>> getInstanceWithConfigFilterDetails() {
        return this.instanceWithConfigFilterDetails;
    }

    @Override
    public String toString() {
        // Prints the detail map only. The pid list and filter set are derived from that map.
        return "version=" + version + ", instances=" + instanceWithConfigFilterDetails;
    }
}
