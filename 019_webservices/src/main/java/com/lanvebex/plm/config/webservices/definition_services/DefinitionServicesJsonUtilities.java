/*
 * Checks each requested type against TypeServices and collects a JSON object keyed by type id.
 * Each value holds configurable and filterable as YES or NO, and the object also carries the
 * request version. The types come from a CheckPropertiesReqFacets that has already validated the
 * input. Errors from TypeServices are traced and rethrown, and TraceOut is called once on both the
 * success and the error path.
 */
package com.lanvebex.plm.config.webservices.definition_services;

import com.lanvebex.plm.config.webservices.definition_services.args.CheckPropertiesReqFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.modeler_services.TypeServices;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

public class DefinitionServicesJsonUtilities {
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
    public JsonObjectBuilder checkPropertiesAsJsonBuilder(Context context, CheckPropertiesReqFacets checkPropertiesRequest) throws Exception {
        ConfigTrace.TraceIn(strTraceKey, "checkProperties");
        JsonObjectBuilder configElementOutputBuilder = Json.createObjectBuilder();
        List<String> setting = new ArrayList<>();

        try {
            List<String> typesList = checkPropertiesRequest.getTypes();
            // The loop that lists the ids is skipped entirely when tracing is off.
            if (ConfigTrace.areTracesOn(strTraceKey)) {
                ConfigTrace.Trace(strTraceKey, "Pid's  :");

                for (String pid : typesList) {
                    ConfigTrace.Trace(strTraceKey, pid + "  ");
                }
            }

            Iterator<String> typeIterator = typesList.iterator();

            while(typeIterator.hasNext()) {
                String typePid = typeIterator.next();
                ConfigTrace.Trace(strTraceKey, "Going to process for type - " + typePid);
                boolean isIRPCConfigurable = false;
                boolean isERConfigurable = false;
                boolean isIRPCFilterable = false;
                boolean isERFilterable = false;
                JsonObjectBuilder typeBuilder = Json.createObjectBuilder();
                // NO is written first as the default and is later overwritten by an add with YES,
                // because the builder replaces the value of an existing name.
                typeBuilder.add("configurable", "NO");
                typeBuilder.add("filterable", "NO");
                isIRPCConfigurable = TypeServices.isReferenceTypeIRPCConfigurable(context, typePid);
                isIRPCFilterable = TypeServices.isInstanceTypeIRPCFilterable(context, typePid);
                // ER data is looked at only when both IRPC checks are false; for example, IRPC
                // configurable true and IRPC filterable false gives configurable YES and
                // filterable NO, and ER filterability is never queried.
                if (!isIRPCConfigurable && !isIRPCFilterable) {
                    ConfigTrace.Trace(strTraceKey, "Type - " + typePid + " is neither IRPC Configurable nor IRPC filterable. Going to check for ER data...!");
                    isERConfigurable = TypeServices.isReferenceTypeERConfigurable(context, typePid);
                    isERFilterable = TypeServices.isInstanceTypeERFilterable(context, typePid);
                }

                ConfigTrace.Trace(strTraceKey, "Type -" + typePid + " is IRPC configurable - " + isIRPCConfigurable + ", IRPC filterable - " + isIRPCFilterable + ", ER configurable - " + isERConfigurable + ", ER filterable - " + isERFilterable);
                if (isIRPCConfigurable || isERConfigurable) {
                    typeBuilder.add("configurable", "YES");
                }

                if (isIRPCFilterable || isERFilterable) {
                    typeBuilder.add("filterable", "YES");
                }

                // A repeated type id replaces its earlier entry, and a type id of "version" is
                // overwritten by the version added after the loop.
                configElementOutputBuilder.add(typePid, typeBuilder.build());
            }

            configElementOutputBuilder.add("version", checkPropertiesRequest.getVersion());
        } catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, "ERROR : While Get setting information.");
            ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
            ConfigTrace.TraceOut(strTraceKey);
            // The original exception is rethrown unchanged, so the caller sees the TypeServices
            // error itself.
            throw e;
        }

        ConfigTrace.TraceOut(strTraceKey);
       
        
        return configElementOutputBuilder;
    }

}
