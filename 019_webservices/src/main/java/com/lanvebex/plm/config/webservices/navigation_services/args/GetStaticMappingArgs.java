/*
 * Parses the request for a static mapping lookup by combining three flag arguments passed
 * separately with a JSON body. The body must carry version "1.0" and a non-empty "instanceIdList".
 * Validation failures are traced, the trace is closed and the exception rethrown; on success the
 * trace is closed after the try.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GetStaticMappingArgs {
	
	
	
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
	private List<String> instList;
	/**
	 * Each flag is true only when its argument is exactly "1"; null or any other text leaves it
	 * false.
	 */
	private boolean bConf;
	private boolean bView;
	private boolean bMode;
	private String version;

	
	public GetStaticMappingArgs (String strConf, String strView, String strMode, String strJSON ) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "GetStaticMappingArgs");

		try {

			if ("1".equals(strConf)) {
				bConf = true;
			}

			if ("1".equals(strView)) {
				bView = true;
			}
			
			if ("1".equals(strMode)) {
				bMode = true;
			}

			// The flags are traced before the JSON is parsed, so they appear in the trace even
			// when parsing fails.
			ConfigTrace.Trace(strTraceKey, "GetStaticMappingArgs cfgConf : | " + bConf + " |");
			ConfigTrace.Trace(strTraceKey, "GetStaticMappingArgs View    : | " + bView + " |");
			ConfigTrace.Trace(strTraceKey, "GetStaticMappingArgs Mode    : | " + bMode + " |");
			ConfigTrace.Trace(strTraceKey, "GetStaticMappingArgs strJSON : | " + strJSON + " |");

			ConfigWebServicesHelper jsonParser = new ConfigWebServicesHelper();

			JsonObject jsonInputObj = jsonParser.getJsonObjectFromJsonString(strJSON);

			ConfigTrace.Trace(strTraceKey, "GetStaticMappingArgs Input Json object : | " + jsonInputObj.toString() + " |");

			
			if ( jsonInputObj.containsKey("version") ) {
				
				version = jsonInputObj.getString("version");
				
				if ( ( version != null ) && !(version.trim().isEmpty ()) ) {
					// Only "1.0" is accepted, compared exactly.
					if ( version.equals("1.0") ) {
						
						
					} else {
						
						throw new Exception (
								"ERROR : GetStaticMappingArgs - Given version is incorrect : " + version + ".  The expected version is : \"1.0\" or \"1.1\" or \"1.2\"");
						
					}
				} else {
					throw new Exception ( 
							"ERROR : GetStaticMappingArgs - Mandatory attribute \"version\" is Empty or null....!" );
				} 
			} else {
				throw new Exception ( 
						"ERROR : GetStaticMappingArgs - Mandatory attribute \"version\" is not present in the input JSON....!" );
			}

			if ( jsonInputObj.containsKey("instanceIdList") ) {
				
				JsonArray jsonArrayInstanceList = jsonInputObj.getJsonArray("instanceIdList");
				
				if ( ( jsonArrayInstanceList != null ) && ( jsonArrayInstanceList.size () > 0 ) ) {
					
					instList = new ArrayList <String> ();
					// Entries are copied in order with no emptiness check, so an empty string is
					// kept; a non-string entry makes getString throw ClassCastException.
					for ( int i = 0; i < jsonArrayInstanceList.size(); i ++ ) {
						
						instList.add ( jsonArrayInstanceList.getString ( i ) );
					}
				} else {
					
					throw new Exception ( 
							"ERROR : GetStaticMappingArgs - Mandatory attribute \"instanceIdList\" is Empty or null....!" );
				}
				
			} else {
				throw new Exception ( 
						"ERROR : GetStaticMappingArgs - Mandatory attribute \"instanceIdList\" is not present in the input JSON....!" );
			}			
			
		} catch (Exception e) {
			
			ConfigTrace.Trace(strTraceKey, e);
			
			// Closing the trace before rethrowing keeps trace in and out balanced on the failure
			// path.
			ConfigTrace.TraceOut(strTraceKey);
			
			throw e;
		}
		
		ConfigTrace.TraceOut(strTraceKey);
	}


	/**
	 * Never null for a constructed instance, since a missing or empty list throws; the internal
	 * list is returned directly.
	 */
	public List<String> getInstanceIdList () {
		
		return instList;
	}
	
	
	public boolean isConfigRequired () {
		
		return bConf;
	}
	
	public boolean isViewRequired () {
		
		return bView;
	}
	
	public boolean isModeRequired () {
	
	    return bMode;
	}
	
	public String getVersion () {
		
		return version;
	}
}
