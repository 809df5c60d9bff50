/*
 * Validates a JSON request for unsetting effectivities on a list of instance pids and keeps the
 * parsed options for the caller. The constructor checks "version", reads the optional "output"
 * block (target format, one domain, one view, XSLT parameters), and then collects the "unsetList"
 * pids. Each chosen domain and view is stored three ways: as the raw request value, as a vector of
 * expanded names and as a list of configuration enums. All matching here is case-sensitive. Any
 * failure is traced and rethrown, and the trace scope is closed in finally.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UnsetEffectivitiesFacets {

    private static final String strTraceKey="ConfigWebServicesModeler";
    private String      	strVersion = null;
    private String          strTargetFormat = null;
    private String          strDomain = null;
    private String          strView = null;
    /**
     * Filled only from "xsltParamList" and only for TXT output; otherwise it stays empty.
     */
    private Map<String, String> mapXSLTParams = new HashMap<String, String> ();

    private List<String> listOfPidsToUnsetEff = new ArrayList<String> ();
    private JsonObject  outputJsonObj = null;
    private List<CfgExpressionView> listOfCfgViews = new ArrayList<CfgExpressionView>();
    private List<CfgDomain> listOfDomains = new ArrayList<CfgDomain>();
    /**
     * Stays null when the request has no "output" block, as do the target format, domain and view
     * strings.
     */
    private EnumTypeExpr exprFormat = null;
    private Vector<String> vectorDomain = new Vector<String>();
    private Vector<String> vectorView = new Vector<String>();


    public UnsetEffectivitiesFacets( String jsonStr ) throws Exception{
        ConfigTrace.TraceIn(strTraceKey, "UnsetEffectivitiesFacets");
        try{
            ConfigWebServicesHelper CWSHelper = new ConfigWebServicesHelper();
            JsonObject inputJsonObj = CWSHelper.getJsonObjectFromJsonString(jsonStr);
            ConfigTrace.Trace(strTraceKey, "Input Json Object : |" + inputJsonObj + "|");

            //get the API version
            if( !inputJsonObj.containsKey("version") ){
                throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON.");
            }
            this.strVersion = inputJsonObj.getString("version");
            if( null == strVersion || this.strVersion.isEmpty()){
                throw new Exception("ERROR : Mandatory attribute \"version\" is empty or null.");
            }
            //check if they have passed a valid version
            if(!this.strVersion.equals("1.0") && !strVersion.equals("2.0")) {
                throw new Exception("ERROR : Given version \"" + strVersion + "\" is incorrect. The expected version is \"1.0\" or \"2.0\"");
            }

            //output node
            if(inputJsonObj.containsKey("output")){
                this.outputJsonObj = inputJsonObj.getJsonObject("output");
                // target format

                if ( this.outputJsonObj.containsKey("targetFormat") ){
                    this.strTargetFormat = this.outputJsonObj.getString("targetFormat");
                    if(!"XML".equals(strTargetFormat) && !"TXT".equals(strTargetFormat)){
                        throw new Exception("ERROR : Given targetFormat \"" + strTargetFormat + "\" is incorrect. Valid values for targetFormat are \"XML\", \"TXT\".");
                    }
                }

                if(this.strTargetFormat == null || this.strTargetFormat.isEmpty()){
                    this.strTargetFormat = "TXT";
                }
                
                // Any value other than exactly "XML" (in practice "TXT") selects the
                // XSL-transformed expression format.
                this.exprFormat = "XML".equals(this.strTargetFormat) ? EnumTypeExpr.TypeXML : EnumTypeExpr.TypeXSLTransformed;

                // domain

                if ( !this.outputJsonObj.containsKey("domains")){
                    this.strDomain = "All";
                }else{
                    this.strDomain = this.outputJsonObj.getString("domains");
                    if(!"Evolution".equals(strDomain) && !"Variant".equals(strDomain) && !"All".equals(strDomain)){
                        throw new Exception("ERROR : Given domain \"" + strDomain + "\" is incorrect. Valid values for domains are \"Evolution\", \"Variant\", \"All\"");
                    }
                }
               
                // Expands the single domain choice; example: "All" gives
                // [CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CFG_DOMAIN_CONFIG_CHANGE_VARIANT] and the
                // vector ["Evolution", "Variant"].
                if("Evolution".equals(this.strDomain)){
                    listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    this.vectorDomain.add("Evolution");
                }else if("Variant".equals(this.strDomain)){
                    listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    this.vectorDomain.add("Variant");
                }else{
                    listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    listOfDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    this.vectorDomain.add("Evolution");
                    this.vectorDomain.add("Variant");
                }

                //view
                if( !this.outputJsonObj.containsKey("view")){
                    this.strView = "All";
                }else{
                    this.strView = this.outputJsonObj.getString("view");

                    if ( !"Current".equals(this.strView) && !"Projected".equals(this.strView) && !"All".equals(this.strView)){
                        throw new Exception("ERROR : Given view \"" + this.strView + "\" is incorrect. Valid values for view are \"Current\", \"Projected\", \"All\"");
                    }
                }

                if ( "Current".equals(this.strView)){
                    this.listOfCfgViews.add(CfgExpressionView.CFG_EXPRVIEW_CURRENT);
                    this.vectorView.add("Current");
                }else if ( "Projected".equals(this.strView)){
                    this.listOfCfgViews.add(CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
                    this.vectorView.add("Projected");
                }else {
                    this.listOfCfgViews.add(CfgExpressionView.CFG_EXPRVIEW_CURRENT);
                    this.listOfCfgViews.add(CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
                    this.vectorView.add("Current");
                    this.vectorView.add("Projected");
                }


                //xsltParamList
                if(this.outputJsonObj.containsKey("xsltParamList") && "TXT".equals(strTargetFormat)){
                    JsonObject xsltParams = this.outputJsonObj.getJsonObject("xsltParamList");
                    if(null != xsltParams){
                        for(Map.Entry<String, JsonValue> entry : xsltParams.entrySet()){
                            this.mapXSLTParams.put(entry.getKey(), (((JsonString)entry.getValue()).getString()));
                        }
                    }
                }

            }

            //instance PIDs
            if( !inputJsonObj.containsKey("unsetList") ){
                throw new Exception("ERROR : Mandatory attribute \"unsetList\" is not present in the input Json Object.");
            }
            JsonArray unsetList = inputJsonObj.getJsonArray("unsetList");
            if( null == unsetList || unsetList.size() <= 0){
                throw new Exception("ERROR : Mandatory attribute \"unsetList\" is null or empty.");
            }

            for (int iter = 0; iter < unsetList.size(); iter ++) {
                String instancepid = unsetList.getString(iter);
                if(null == instancepid || instancepid.isEmpty()){
                    throw new Exception("ERROR: Instance Pid is null or empty.");
                }
                // Pids are kept in request order, and duplicates are not removed.
                listOfPidsToUnsetEff.add(instancepid);
            }

        }catch(Exception Ex){
            ConfigTrace.Trace(strTraceKey, Ex.getMessage());
            ConfigTrace.Trace(strTraceKey, Ex);
            throw Ex;
        }finally{
            ConfigTrace.TraceOut(strTraceKey);
        }
    }

    public JsonObject getOutputJsonObj() {
        return outputJsonObj;
    }
    public String getVersion() {
        return this.strVersion;
    }
    public String getTargetFormat() {
        return strTargetFormat;
    }
    /**
     * Returns the raw request value such as "All", while getDomains returns the expanded names.
     */
    public String getDomain() {
        return strDomain;
    }
    /**
     * Returns the raw view value; getViews and getCfgExpressionViews return the expanded forms.
     */
    public String getView() {
        return strView;
    }
    public Map<String, String> getXSLTParams() {
        return this.mapXSLTParams;
    }
    public List<String> getListOfPidsToUnsetEff(){
        return this.listOfPidsToUnsetEff;
    }

    public List<CfgExpressionView> getCfgExpressionViews(){
        return this.listOfCfgViews;
    }
    public List<CfgDomain> getCfgDomains(){
        return this.listOfDomains;
    }
    public EnumTypeExpr getExprFormat(){
        return this.exprFormat;
    }
    public Vector<String> getDomains(){
        return this.vectorDomain;
    }
    public Vector<String> getViews(){
        return this.vectorView;
    }


    @Override
    public String toString(){
        return "Version - "+this.strVersion+" \nTargetFormat - "+strTargetFormat+ "\n Domain - "+strDomain+ "\n View - "+strView+"\nXSLT Param - "+ mapXSLTParams.toString()+"\nList of instances - "+listOfPidsToUnsetEff.toString()+"\n";
    }
}
