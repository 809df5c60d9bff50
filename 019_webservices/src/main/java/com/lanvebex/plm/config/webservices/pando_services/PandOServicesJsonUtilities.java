/*
 * Builds a flat JSON object that maps each command name returned by
 * ConfigPandOService.AreOperationsGrantedAccess to "Granted" or "Not Granted", and adds the
 * request's "version". The commands and the version come from already-validated request facets.
 * Errors are traced and rethrown to the caller.
 */
package com.lanvebex.plm.config.webservices.pando_services;

import com.lanvebex.plm.config.webservices.pando_services.args.GetPandOAccessInformationReqFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class is used to fetch the latest details of P & O resources 
 */
public class PandOServicesJsonUtilities {

	private static final String strTraceKey = "ConfigWebServicesModeler";

	/** 
	 * Builder Factory for Json 
	 **/
	private JsonBuilderFactory factory = Json.createBuilderFactory(null);

	/***
	 * This method is used to return Json Builder with the access information of the requested commands
	 * @param context
	 * @param getPandOAccInfoReqFacets
	 * @return JsonObjectBuilder
	 * @throws Exception
	 */
	public JsonObjectBuilder getPandOAccessInformationToJSON(Context context, GetPandOAccessInformationReqFacets getPandOAccInfoReqFacets) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getPandOAccessInformationToJSON");
		JsonObjectBuilder outputJsonBuilder = factory.createObjectBuilder();
		try {
			
			List<Object> cmds 	= getPandOAccInfoReqFacets.getCommands();
			String version 		= getPandOAccInfoReqFacets.getVersion();
			
			// The command list is written to the trace only when tracing is on, so the loop costs
			// nothing otherwise.
			if (ConfigTrace.areTracesOn(strTraceKey)){
				ConfigTrace.Trace(strTraceKey, "Version : " + version );
				ConfigTrace.Trace(strTraceKey, "Commands : ");
				
				for (Object object : cmds) {
					ConfigTrace.Trace(strTraceKey, object.toString());
				}
			}
			

			new ConfigPandOService();
			Map<String, Boolean> cmdsAccess = ConfigPandOService.AreOperationsGrantedAccess(context, cmds);
			
			// When the service returns null, the output holds only "version".
			if (cmdsAccess != null) {
				Set<Map.Entry<String,Boolean>> mapSet = cmdsAccess.entrySet();
				String accessInfo = null;
				
				for (Map.Entry<String, Boolean> entry : mapSet) {
					String commandName = entry.getKey();
					// A command maps to "Granted" only when its value is Boolean.TRUE, so a null
					// value yields "Not Granted".
					accessInfo = (entry.getValue() == Boolean.TRUE) ? "Granted" : "Not Granted" ;
					
					ConfigTrace.Trace(strTraceKey, "Command name : " + commandName + " Access - : "+ accessInfo);
					// Command names become top-level keys beside "version". Because a builder
					// replaces a repeated name, a command named "version" would be overwritten by
					// the add below.
					outputJsonBuilder.add(commandName, accessInfo);
				}				
			}
			
			//add version
			outputJsonBuilder.add("version", version);

		} catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR : " + e.getMessage());
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return outputJsonBuilder;
	}
}
