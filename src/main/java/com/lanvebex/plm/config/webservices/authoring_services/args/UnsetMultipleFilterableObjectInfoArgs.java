/*
 * Parses and checks an unset request, then keeps for each pid the configuration domains named in
 * its "unset" array, in request order. Every check runs in the constructor, so a built object
 * always has version "1.0" and at least one pid, each with a non-empty domain list. Any failure,
 * including a JSON value of the wrong kind, is traced and rethrown as a plain Exception carrying
 * only the message. The getters then expose the parsed values.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a request that names, for several pids, the domains to unset on each:
 * {"version":"1.0","unsetList":[{"pid":"...","unset":["Evolution","Variant","ConfigChange"]}]}.
 */
public class UnsetMultipleFilterableObjectInfoArgs {

    private String strTraceKey = "ConfigWebServicesModeler";
    private String version;
    /**
     * Keyed by pid in the order the items came. If the same pid appears twice, the later item
     * replaces the earlier one, e.g. pid "A" with ["Variant"] then "A" with ["Evolution"] keeps
     * only ["Evolution"].
     */
    private Map<String, List<CfgDomain>> unsetDomains = new LinkedHashMap<String, List<CfgDomain>>();

    public UnsetMultipleFilterableObjectInfoArgs(String jsonStr) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "UnsetMultipleFilterableObjectInfoArgs");
        try {
            ConfigWebServicesHelper cfgWSHlpr = new ConfigWebServicesHelper();
            JsonObject jsObject = cfgWSHlpr.getJsonObjectFromJsonString(jsonStr);

            if (!jsObject.containsKey("version")) {
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
            }
            // getString throws ClassCastException when "version" is not a JSON string; the catch
            // below turns it into a plain Exception.
            this.version = jsObject.getString("version");
            if (!"1.0".equals(this.version)) {
                throw new Exception("ERROR : Given version is incorrect : " + version + ". The expected version is : \"1.0\"");
            }
            JsonArray unsetList = jsObject.containsKey("unsetList") ? jsObject.getJsonArray("unsetList") : null;
            if (unsetList == null || unsetList.isEmpty()) {
                throw new Exception("ERROR : Mandatory attribute \"unsetList\" is empty or not present in the input JSON....!");
            }
            for (int i = 0; i < unsetList.size(); i++) {
                JsonObject item = unsetList.getJsonObject(i);
                // The default "" covers a missing pid, and trim() also rejects a pid made only of
                // spaces.
                String pid = item.getString("pid", "");
                if (pid.trim().isEmpty()) {
                    throw new Exception("ERROR : Mandatory attribute \"pid\" is empty or null....!");
                }
                // Returns null when "unset" is missing, which the next check treats like an empty
                // array.
                JsonArray domains = item.getJsonArray("unset");
                if (domains == null || domains.isEmpty()) {
                    throw new Exception("ERROR : Mandatory attribute \"unset\" is Empty or null....!");
                }
                List<CfgDomain> cfgDomains = new ArrayList<CfgDomain>();
                for (int j = 0; j < domains.size(); j++) {
                    // Each accepted name maps to exactly one domain. Order and repeats are kept,
                    // so ["Variant","Variant"] gives two entries.
                    String domain = domains.getString(j);
                    if ("Evolution".equals(domain)) {
                        cfgDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    } else if ("Variant".equals(domain)) {
                        cfgDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    } else if ("ConfigChange".equals(domain)) {
                        cfgDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
                    } else {
                        throw new Exception("ERROR : Invalid value - \"" + domain + "\"  is present in the unset list");
                    }
                }
                this.unsetDomains.put(pid, cfgDomains);
            }
        } catch (Exception ex) {
            ConfigTrace.Trace(strTraceKey, ex);
            throw new Exception(ex.getMessage());
        } finally {
            // Runs on success and on failure, so every TraceIn above gets its TraceOut.
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    public String getVersion() {
        return this.version;
    }

    public Map<String, List<CfgDomain>> getUnsetDomains() {
        // Returns the map itself, so a caller that changes it changes this object's state.
        return this.unsetDomains;
    }
}
