/*
 * Validates a JSON request for setting variant effectivities and exposes the parsed values through
 * getters. The constructor does all the work in one pass: it checks "version", reads the optional
 * "output" block into normalized view and domain names, maps those to configuration enums, and
 * then turns each "expressionList" entry into a pid-to-expression entry. Every collection is
 * created before parsing starts, so a getter returns an empty collection rather than null when its
 * part of the input was absent. Any failure is traced and rethrown, so a caller either gets a
 * fully built object or an exception.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/****************************************************************************************
 * Parses and validates the JSON input for setting variant effectivities
 ****************************************************************************************/
public class SetVariantEffectivitiesArgs {
    /**
     * Shared trace category; the constructor brackets its work with TraceIn and TraceOut under
     * this key.
     */
    private static final String				strTraceKey="ConfigWebServicesModeler";
    private String 							targetFormat;
    private String 							strVersion;
    /**
     * Canonical view names ("Current", "Projected"), later translated into listOfConfigViews.
     */
    private Vector<String> 					viewList;
    /**
     * Canonical domain names ("Evolution", "Variant"), later translated into listOfConfigDomains.
     */
    private Vector<String>					domainList;
    /**
     * Insertion-ordered, so iterating it follows the order of expressionList in the request.
     */
    private Map<String, CfgExpressionDomain>	instancesDetailMap;
    private JsonObject 						outputJsonObj;
    private Map<String,String>				xsltParamMap;
    private Map<String, Set<String>>		mapOfInstanceWithExpressions;
    // PIDs of input instances
    private List<String>					listOfInstancePIDs;
    
  //output options
    private List<CfgExpressionView>         listOfConfigViews;
    private List<CfgDomain>                 listOfConfigDomains;
    /**
     * Stays TypeXML when the request has no "output" block, because only that block overwrites it.
     */
    private EnumTypeExpr		            enumTypeExprFormat;
    
    public SetVariantEffectivitiesArgs(String jsonStr) throws Exception  {
    	viewList=new Vector<String>();
    	domainList=new Vector<String>();
    	instancesDetailMap=new LinkedHashMap<String, CfgExpressionDomain>();
    	outputJsonObj=null;
    	xsltParamMap=new HashMap<String,String>();
    	mapOfInstanceWithExpressions=new HashMap<String, Set<String>>();
    	listOfConfigDomains  = new ArrayList<CfgDomain>();
    	listOfConfigViews = new ArrayList<CfgExpressionView>();
    	this.enumTypeExprFormat = EnumTypeExpr.TypeXML;
    	listOfInstancePIDs = new ArrayList<String>();
    	// Every path out of the constructor calls TraceOut exactly once: after the try on success,
    	// or in the catch before rethrowing.
    	ConfigTrace.TraceIn(strTraceKey, "SetMultipleFilterableObjectInfoArgs");
    	try {

    		ConfigWebServicesHelper cfgWSHlpr = new ConfigWebServicesHelper();
    		JsonObject jsObject = cfgWSHlpr.getJsonObjectFromJsonString(jsonStr);
    		ConfigTrace.Trace(strTraceKey, "jsObject : |" + jsObject.toString() + " |");

    		//=================
    		// version : mandatory!
    		//=================
    		strVersion = jsObject.getString("version");
    		if (strVersion == null || strVersion.isEmpty()) {
    		    throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");
    		}
    		else if(!strVersion.equals("1.0") && !strVersion.equals("1.1") && !strVersion.equals("2.0")) {
    			throw new Exception("ERROR : Given version is incorrect : "+strVersion+" The expected version are : \"1.0\", \"1.1\", \"2.0\"");
    		}

    		
    		//
    		// =====================================
    		// Output section : optional
    		// =====================================
    		//
    		outputJsonObj = jsObject.getJsonObject("output");
    		if(outputJsonObj != null){
    		    //===================
        		// view	   : optional
        		//===================
        		
        		if(!outputJsonObj.containsKey("view")) {
        			viewList.add("Current");
        			viewList.add("Projected");
        		}
        		else {
         			
        			String strView = outputJsonObj.getString("view");

        		    if (strView == null || strView.equals("")) {
    		    		throw new Exception("ERROR : Mandatory attribute \"view\" is Empty or null....!");
    		    	}
    		    	else if (!(strView.equalsIgnoreCase("Current") || strView.equalsIgnoreCase("Projected")|| strView.equalsIgnoreCase("All"))){
    		    		throw new Exception("ERROR : Mandatory attribute \"view\" is invalid. Expected values - Current or Projected or All");    		    		
    		    	}
        		    
    		    	else if(!strView.equalsIgnoreCase("All")) {
    		    		// Example: "current" stores "Current" and "PROJECTED" stores "Projected",
    		    		// so the contains checks further down still match.
    		    		viewList.add(strView.equalsIgnoreCase("Current") ? "Current" : "Projected");
        			}
        			else {
        				viewList.add("Current");
            			viewList.add("Projected");
        			}
        		} 	

        		// If "domains" is omitted, both domains are selected, the same as "All".
        		if(!outputJsonObj.containsKey("domains")) {
        		    domainList.add("Evolution");
        		    domainList.add("Variant");
        		}
        		else {
        			String domains = outputJsonObj.getString("domains");
        			if (domains == null || domains.equals("")) {
        		    		throw new Exception("ERROR : Mandatory attribute \"domains\" is Empty or null....!");
        		    	}
        			
        			else if(domains.equalsIgnoreCase("All")) {
        				domainList.add("Evolution");
        				domainList.add("Variant");
        			}
        			else {
        				// Maps any casing of "Evolution" or "Variant" to its canonical spelling;
        				// any other value is stored as given and then rejected by the check below.
        				domainList.add(domains.equalsIgnoreCase("Evolution") ? "Evolution" : domains.equalsIgnoreCase("Variant") ? "Variant" : domains);
        			}
        			
        			if (domains.equalsIgnoreCase("Evolution") || (domains.equalsIgnoreCase("Variant")) || (domains.equalsIgnoreCase("All"))){
        				
        		    	}
        			else {
    		    		throw new Exception("ERROR : Mandatory attribute \"domains\" is invalid. Expected domains - Evolution or Variant or All");    		    		
    		    	}
        		   
            		
            		
        			
        		}
        		
          		//=============
        		// targetFormat
        		//=============
        		if(outputJsonObj.containsKey("targetFormat")){
        		    targetFormat = outputJsonObj.getString("targetFormat");
        		}
        		// A missing or empty targetFormat becomes "TXT"; otherwise only TXT or XML is
        		// accepted, in any case.
        		if(targetFormat == null || targetFormat.isEmpty()) {
        		    targetFormat = "TXT";
        		}
        		else if(!"TXT".equalsIgnoreCase(targetFormat) && !"XML".equalsIgnoreCase(targetFormat)){
        		    throw new Exception("ERROR : Incorrect value for targetFormat " + targetFormat);
        		}
        		
        		//=============
        		//compactView
        		//=============
        		if(outputJsonObj.containsKey("compactView") && targetFormat.equalsIgnoreCase("TXT")) {
        		    String compactView = outputJsonObj.getString("compactView");
        		    xsltParamMap.put("CompactView", compactView);
        		}
        		
        		//==============
        		//FormatType
        		//==============
        		this.enumTypeExprFormat = "TXT".equalsIgnoreCase(targetFormat) ? EnumTypeExpr.TypeXSLTransformed : EnumTypeExpr.TypeXML;
        		
        		// Domains are added in fixed order, Evolution then Variant, whatever order or
        		// casing the request used.
        		if(domainList.contains("Evolution")) {
        		    this.listOfConfigDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
        		}
        		if(domainList.contains("Variant")) {
        		    this.listOfConfigDomains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
        		}
        		
        		//==============
        		//views
        		//==============
        		if(viewList.contains("Current")) {
        		    this.listOfConfigViews.add(CfgExpressionView.CFG_EXPRVIEW_CURRENT);
        		}
        		if(viewList.contains("Projected")) {
        		    this.listOfConfigViews.add(CfgExpressionView.CFG_EXPRVIEW_PROJECTED);

        		}

    		}//end of output section    		
    		
    		
    		// expressionList
    		// ==============
    		if(!jsObject.containsKey("expressionList")) {
    		    throw new Exception("ERROR : Mandatory attribute \"expressionList\" is not present in the input JSON....!");
    		}
    		JsonArray expListJsArray = jsObject.getJsonArray("expressionList");
    		if (expListJsArray == null || expListJsArray.isEmpty()) {
    		    throw new Exception("ERROR : Mandatory attribute \"expressionList\" is Empty or null....!");
    		}
    		
    		
    		
    		int arrLen = expListJsArray.size();
    		JsonObject ele = null;
    		// Each element must be an object with a non-empty "pid" and "VariantContent"; the
    		// first element that fails aborts the whole parse.
    		for (int i = 0; i < arrLen; i++){
    		    ele = expListJsArray.getJsonObject(i);
    			String pid=ele.getString("pid");
    			if (pid == null || pid.equals("")) {
    		    		throw new Exception("ERROR : Mandatory attribute \"expressionList.pid\" is Empty or null....!");
    		    	}
    			// The pid list keeps duplicates in request order, while the map below keeps only
    			// one entry per pid.
    			this.listOfInstancePIDs.add(pid);
    			String content = ele.getString("VariantContent");
    			if (content == null || content.equals("")) {
    		    		throw new Exception("ERROR : Mandatory attribute \"expressionList.content\" is Empty or null....!");
    		    	}
    			// Content is always wrapped in the variant domain, whatever domains the output
    			// section requested.
    			CfgExpressionDomain cfgExpDomain = CfgExpressionDomain.set(content,  CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
    			// For a repeated pid, the later content replaces the earlier one but keeps the
    			// key's first position in the linked map.
    			instancesDetailMap.put(pid, cfgExpDomain);    		 
    		}
    	}
    	catch (Exception e) {
    		ConfigTrace.Trace(strTraceKey, "Mandatory attribute is either null or empty");
    		ConfigTrace.Trace(strTraceKey, e); 
    		ConfigTrace.TraceOut(strTraceKey);
    		throw e;
    	}
    	ConfigTrace.TraceOut(strTraceKey);
    }

    /**
     *
     * @return targetFormat
     */
	public String getTargetFormat() {
		return targetFormat;
	}
	/**
     *
     * @return view
     */
	public Vector<String> getViews() {
		return viewList;
	}
	/**
     *
     * @return domains
     */
	public Vector<String> getDomains() {
		return domainList;
	}
    /**
     * 
     * @return StrVersion
     */
	public String getStrVersion() {
		return strVersion;
	}
	  /**
	   * Returns the live internal map, so changes made by a caller are seen by later calls.
	   */
	  public Map<String, CfgExpressionDomain> getInstancesDetail() {
		return instancesDetailMap;
	}
	
	public JsonObject getOutputJsonObj() {
		return outputJsonObj;
	}
	
	public Map<String, String> getXsltParamMap() {
		return xsltParamMap;
	}
	  @Override
	public String toString() {
		// Summarizes the parsed request for tracing; targetFormat prints as null when there was no
		// output block.
		return "targetFormat : "+targetFormat+", view : "+viewList+", domain : "+domainList+", version : "+strVersion+", xsltParamMap : "+xsltParamMap+", instances to expression map : "+instancesDetailMap.toString();
	}
	  
	public Map<String, Set<String>> getMapOfInstanceWithExpressions() {
		return mapOfInstanceWithExpressions;
	}
	public List<CfgDomain> getCfgDomains(){
	    return this.listOfConfigDomains;
	}
	public List<CfgExpressionView> getCfgViews(){
	    return this.listOfConfigViews;
	}
	public EnumTypeExpr getExprFormat(){
	    return this.enumTypeExprFormat;
	}
	
	/**
	 * Pids in request order, including duplicates, unlike the key set of getInstancesDetail.
	 */
	public List<String> getInstancePIDs() {
		return listOfInstancePIDs;
	}
}
