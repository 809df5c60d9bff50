/*
 * Validates a JSON request to unset domain information on a single object identified by "pid". The
 * constructor requires version "1.0", a non-blank "pid" and a non-empty "unset" array, and each
 * entry of that array must be one of three exact domain names. The accepted names are kept in
 * request order for getDomains.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class UnsetFilterableObjectInfoReqFacets {

    private String strTraceKey="ConfigWebServicesModeler";
    private String version;
    private String strPid;
    private List<String > UnsetDomainsList;

    public UnsetFilterableObjectInfoReqFacets(String jsonStr) throws Exception {
        UnsetDomainsList = new ArrayList<String>();
        ConfigTrace.TraceIn(strTraceKey, "UnsetFilterableObjectInfoReqFacets");
        try {

            ConfigWebServicesHelper cfgWSHlpr = new ConfigWebServicesHelper();
            JsonObject jsObject = cfgWSHlpr.getJsonObjectFromJsonString(jsonStr);
            ConfigTrace.Trace(strTraceKey, "GetFilterablesVariantGridArgs : Json Object : |"+ jsObject.toString() +" |");

            //version
            if(!jsObject.containsKey("version")){
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
            }
            this.version = jsObject.getString("version");
            // trim() makes a whitespace-only version count as empty.
            if(this.version == null || this.version.trim().isEmpty()){
                throw new Exception("ERROR : Mandatory attribute \"version\" is empty or null....!");
            }
            //check if they have passed a valid version
            if(!this.version.equals("1.0")){
                throw new Exception("ERROR : Given version is incorrect : " + version + ". The expected version is : \"1.0\"");
            }
            if(!jsObject.containsKey("pid")){
                throw new Exception("ERROR : Mandatory attribute \"pid\" is not present in the input JSON....!");
            }
            this.strPid = jsObject.getString("pid");
            // A whitespace-only pid is rejected, but a pid with leading or trailing spaces is
            // stored as given.
            if(this.strPid == null || this.strPid.trim().isEmpty()){
                throw new Exception("ERROR : Mandatory attribute \"pid\" is empty or null....!");
            }
            if(!jsObject.containsKey("unset")){
                throw new Exception("ERROR : Mandatory attribute \"unset\" is not present in the input JSON....!");
            }

            JsonArray unsetDomainJsArray = jsObject.getJsonArray("unset");
            if (unsetDomainJsArray == null || unsetDomainJsArray.isEmpty()) {

                throw new Exception("ERROR : Mandatory attribute \"unset\" is Empty or null....!");
            }
            String domain;
            int arrLen = unsetDomainJsArray.size();

            // Each entry must be exactly "Evolution", "Variant" or "ConfigChange"; one invalid
            // entry rejects the whole request, and duplicates are kept.
            for (int i=0; i<arrLen; i++) {

                domain = unsetDomainJsArray.getString(i);

                if(("Evolution".equals(domain)) || ("Variant".equals(domain)) || ("ConfigChange".equals(domain))){
                    this.UnsetDomainsList.add(domain);
                }else{
                    throw new Exception("ERROR : Invalid value - \""+ domain + "\"  is present in the unset list" );
                }
            }


        }catch(Exception ex ) {
            ConfigTrace.Trace(strTraceKey, ex);
            throw new Exception(ex.getMessage());
        }
        finally{
            ConfigTrace.TraceOut(strTraceKey);
        }

    }

    public String getVersion() {
        return this.version;
    }

    public String getPid(){
        return this.strPid;
    }
    public List<String> getDomains(){
        return this.UnsetDomainsList;
    }
}
