/*
 * Computes effectivity expressions for a list of object physical IDs and returns them as JSON. The
 * main public method reads version, view, domain, format and PID list from a request facets
 * object. It expands the view and domain into lists, checks the domain against the decoupling
 * setting and turns the PIDs into navigation connections. It then asks the helper for expressions
 * and adds an error entry for each PID that got no connection before handing the map to the output
 * builder. The other two methods build the facets from raw JSON or from typed arguments and
 * delegate to a shared utility, tracing failures instead of rethrowing them.
 */
package com.lanvebex.plm.config.webservices.navigation_services;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.exposed.constants.Domain;
import com.lanvebex.plm.config.exposed.constants.Format;
import com.lanvebex.plm.config.exposed.constants.View;
import com.lanvebex.plm.config.webservices.PublicJsonUtilites;
import com.lanvebex.plm.config.webservices.navigation_services.args.PublicGetMultiFilterableObjEffectivityInfoReqFacets;
import com.lanvebex.plm.config.webservices.navigation_services.output.PublicGetMultiFilterableObjEffInfoOPBuilder;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.plm.config.webservices.utils.PublicConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.PublicJsonOutputUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.Context;

public class XInfraNavigationServicesJsonUtilities {
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
	/**
	 * Validates the request JSON into a facets object and delegates to the shared utility. Any
	 * exception is traced and not rethrown, so on bad input the caller gets whatever builder was
	 * last assigned, which is the empty one if validation failed.
	 */
	public JsonObjectBuilder getMultipleFilterableObjectsEffectivityInfoAsJsonBuilder(Context context, JsonObject objInput)
	{
		ConfigTrace.TraceIn(strTraceKey,"getMultipleFilterableObjectsEffectivityInfoAsJsonBuilder");
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
		try{
			PublicGetMultiFilterableObjEffectivityInfoReqFacets inputFacets = new PublicGetMultiFilterableObjEffectivityInfoReqFacets();
			inputFacets.validateAndSet(objInput);
			jsonObjectBuilder = PublicJsonUtilites.getMultipleFilterableObjectEffectivityInfoAsJsonBuilder(context, inputFacets);
		} catch(Exception exception)
		{
			ConfigTrace.Trace(strTraceKey, exception);
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonObjectBuilder;	
	}
	
	/**
	 * Same delegation as the JSON entry point, but the facets are built from a set of PIDs and
	 * typed domain, view and format values. The result is returned built, as an empty object when
	 * an exception was traced.
	 */
	public JsonObject getEffectivityContent(Context context, Set<String> pids, Domain domain, View view, Format format) {
		ConfigTrace.TraceIn(strTraceKey, "getEffectivityContent");
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
		try{
			jsonObjectBuilder = PublicJsonUtilites.getMultipleFilterableObjectEffectivityInfoAsJsonBuilder(context, new PublicGetMultiFilterableObjEffectivityInfoReqFacets(pids, domain, view, format));
		} catch(Exception exception)
		{
			ConfigTrace.Trace(strTraceKey, exception);
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonObjectBuilder.build();
	}
	
    /**
     * Throws on an unsupported or invalid domain and on any helper failure. Each PID that yields
     * no connection does not fail the call; it gets an "ERROR" entry in the output instead.
     */
    public JsonObjectBuilder getMultipleFilterableObjectInfoAsJsonBuilder (Context iContext , PublicGetMultiFilterableObjEffectivityInfoReqFacets inputFacets) throws Exception
    {
        ConfigTrace.TraceIn(strTraceKey , "getMultipleFilterableObjectInfoAsJsonBuilder : Public ");
        
        JsonObjectBuilder oJsonBuilder_GetMultipleFilterableObjectInfo = Json.createObjectBuilder();
        
        try 
        {
            
        	ConfigWebServicesHelper oConfigHelper = new PublicConfigWebServicesHelper();
    		
    		String strVersion = inputFacets.getVersion();
    		
    		String strView= inputFacets.getView();
    		
    		// Only the domain is trimmed; the view is compared as given, so " All" would not
    		// expand.
    		String strDomain = inputFacets.getDomains().trim();

    		String strTargetFormat= inputFacets.getTargetFormat();
    		
    		String strWithDescription = inputFacets.getWithDescription();
    		
    		List<String> oPIDs = inputFacets.getPidList();
    		
    		JsonObject oOutputJsonObj = inputFacets.getOutputJsonObj();

            Vector<String> viewList = new Vector<String>(); 
            Vector<String> domainList = new Vector<String>();
            Map<String , JsonOutputUtil> effectivityExprMap = new HashMap<String , JsonOutputUtil>();
            JsonOutputUtil outputUtil;
            Map<String, String> oXSLTParamMap = inputFacets.getXsltParamMap();

            // The guard keeps the PID and XSLT parameter loops from running when tracing is off.
            if(ConfigTrace.areTracesOn(strTraceKey))
            {

            	ConfigTrace.Trace(strTraceKey," Input Version         : | " + strVersion + " |");
            	ConfigTrace.Trace(strTraceKey," Input target Format   : | " + strTargetFormat + " |");
            	ConfigTrace.Trace(strTraceKey," Input withDescription : | " + strWithDescription + " |");
            	ConfigTrace.Trace(strTraceKey," Input view            : | " + strView + " |");
    			ConfigTrace.Trace(strTraceKey," Input domains         : | " + strDomain + " |");
    			ConfigTrace.Trace(strTraceKey," Pid's  :");
    			for (Iterator iterator = oPIDs.iterator(); iterator.hasNext();) {
    				String pid = (String) iterator.next();
    				ConfigTrace.Trace(strTraceKey,pid +"  ");
    				
    			}
    			if(oXSLTParamMap != null && oXSLTParamMap.size()>0)
    			{
        			ConfigTrace.Trace(strTraceKey," xslt parameter(s) : ");
        			
	    			for (Map.Entry<String , String> XSLTParamEntry : oXSLTParamMap.entrySet())
	    			{
	    				ConfigTrace.Trace(strTraceKey, "Param name - " + XSLTParamEntry.getKey() + ",         Param Value - " + XSLTParamEntry.getValue());
	    			}    			
    			}
    		
            }

    		
            // Decoupling decides how "All" expands and whether "ConfigChange" is rejected; it
            // starts false so a failed lookup leaves the coupled behaviour.
            boolean isDecoupled = false;
            try
            {
            	isDecoupled = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(iContext);
            }
			catch(Exception e)
			{
				ConfigTrace.Trace(strTraceKey,e); //if the property fails, we set the decoupling to false.
			}

    		// "All", in any case, expands to the two concrete views, giving the list [Current,
    		// Projected]; any other value is passed through unchecked.
    		if(strView.equalsIgnoreCase("All")){
    			viewList.add("Current"); 
    			viewList.add("Projected");
    		}
    		else
    			viewList.add(strView);

    		// Domains are matched ignoring case. Example: "All" with decoupling off gives
    		// [ConfigChange]; "All" with decoupling on gives [Evolution, Variant]; "ConfigChange"
    		// with decoupling on throws.
    		if(strDomain.equalsIgnoreCase("ConfigChange") && isDecoupled){
    			throw new Exception (" given domain is not supported : " + strDomain);
    		}
    		else
    			if(strDomain.equalsIgnoreCase("Evolution") || strDomain.equalsIgnoreCase("Variant") || strDomain.equalsIgnoreCase("All") ||  strDomain.equalsIgnoreCase("ConfigChange") ){
    				if(strDomain.equalsIgnoreCase("All")){
    					if(!isDecoupled){
    						domainList.add("ConfigChange");
    					}
    					else{
    						domainList.add("Evolution");
    						domainList.add("Variant");
    					}
    				}
    				else{
    					domainList.add(strDomain);
    				}
    			}
    			else{
    				throw new Exception (" given domains is invalid : " + strDomain);
    			}
        
    		ConfigTrace.Trace(strTraceKey," calling get expression by list.");
    		// Only non-null PIDs of exactly 32 characters are sent for connection creation. The
    		// size check below still compares against the full input list, so a filtered-out PID
    		// also counts as a failure.
    		List<String> validPIDs = new ArrayList<String>();
    		for (String pid: oPIDs) {
    			if(pid!=null && pid.length()==32) {
    				validPIDs.add(pid);
    			}
    		}
    		List<INavBusConnection> connectionList =   oConfigHelper.createNavBusConnections(iContext, validPIDs); //of the source objects for which effectivity exression will be computed 
    		List<Pair<INavBusConnection, Object>> connectionPairs = new ArrayList<Pair<INavBusConnection, Object>>(); //the connections will be stored in a Pair object
    		List<Pair<String, String>> oPIDPairs = new ArrayList<Pair<String,String>>(); //the oPIDs will be stored in a Pair object
    		
    		boolean failed = false;
    		// Example: 3 PIDs in, 2 connections back. The 2 matched PIDs are paired with their
    		// connections and removed from oPIDs, leaving the 1 untreated PID for the error step
    		// below.
    		if(oPIDs.size() != connectionList.size()){
    			failed=true; //an error has occured while translating some oPIDs into connection objects
    			for (int i = 0; i < connectionList.size(); i++) {
    				String currentConnectionPID = connectionList.get(i).getOxid().getPhysicalid() ;
    				if(oPIDs.contains(currentConnectionPID)){
    					connectionPairs.add(new Pair<INavBusConnection, Object>(connectionList.get(i), null));
    					oPIDPairs.add(new Pair<String, String>(currentConnectionPID, null)); //the oPIDs will be stored in a Pair object
    					// The removal happens inside the loop, so later contains checks and the
    					// final error loop see only the PIDs still unmatched.
    					oPIDs.remove(oPIDs.indexOf(currentConnectionPID));// the PID is removed form the list ONLY if a connection object has indeed been created successfully.
    				}
    			}    			
    		}
    		else{
    			// When the sizes match, the i-th connection is paired with the i-th PID purely by
    			// position.
    			for (int i = 0; i < oPIDs.size(); i++) {
    				connectionPairs.add(new Pair<INavBusConnection, Object>(connectionList.get(i), null));
    				oPIDPairs.add(new Pair<String, String>(oPIDs.get(i), null)); //the oPIDs will be stored in a Pair object
    			}
    		}
    		// The second element of each pair is passed as null. The returned map, keyed by PID,
    		// replaces the empty map created earlier.
    		effectivityExprMap = oConfigHelper.getEffectivityExpressions(iContext, connectionPairs, oPIDPairs, domainList, strTargetFormat, viewList, strWithDescription, oXSLTParamMap);


    		if (failed){ //at least one of the objects targeted could not be treated
    			outputUtil = new PublicJsonOutputUtil();
    			outputUtil.setStatus("ERROR");
    			outputUtil.setErrorDetails("Error : ID provided is invalid or cannot be processed for Effectivity");
    			// One shared error object is put under every remaining PID, so all failed entries
    			// carry the same status and message.
    			for(String pid:oPIDs){ //these oPIDs were never treated
    				effectivityExprMap.put(pid , outputUtil);
    			}
    		}        
    		
    		PublicGetMultiFilterableObjEffInfoOPBuilder oPublicBuilder = new PublicGetMultiFilterableObjEffInfoOPBuilder();
    		// The output builder receives the expanded view list, not the raw view string,
    		// together with the optional output JSON, version and target format.
    		oJsonBuilder_GetMultipleFilterableObjectInfo = oPublicBuilder.getJsonBuilder_GetMultipleFilterableObjectInfo(effectivityExprMap , oOutputJsonObj, viewList, strVersion, strTargetFormat);
    		if(ConfigTrace.areTracesOn(strTraceKey))
    		{
    			// Building the result consumes the builder's content for the trace, so a new
    			// builder is created from the built object to hand the same data back to the
    			// caller.
    			JsonObject oOutputJson = oJsonBuilder_GetMultipleFilterableObjectInfo.build();
    			ConfigTrace.Trace(strTraceKey , "getMultipleFilterableObjectInfoAsJsonBuilder Output JSON : " + oOutputJson.toString());
    			oJsonBuilder_GetMultipleFilterableObjectInfo = Json.createObjectBuilder(oOutputJson);
    		}
            
		}
        catch (Exception e) 
        {
        	ConfigTrace.Trace(strTraceKey, "ERROR :  " + e.getMessage());
            ConfigTrace.Trace(strTraceKey, e);
        	// TraceOut is called here because the rethrow skips the TraceOut at the end of the
        	// method.
        	ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
    	
    	ConfigTrace.TraceOut(strTraceKey);
        return oJsonBuilder_GetMultipleFilterableObjectInfo;
    } 
}
