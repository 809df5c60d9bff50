/*
 * Parses the request that asks whether instances belong to a frozen evolution. It requires version
 * "1.0" and a non-empty "resources" array of non-empty strings, and reads an optional
 * "rawInformation" flag. Failures are traced with both message and exception and rethrown, and the
 * finally block closes the trace on every path.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class InstancesBelongToFrozenEvolution
{
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
	private String strVersion = null;
	private List<String> listOfInstances = new ArrayList<>();
	/**
	 * Stays true when "rawInformation" is absent.
	 */
	private boolean bRawInformation = true;
	
	public InstancesBelongToFrozenEvolution ( String strJSON) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey, "InstancesBelongToFrozenEvolution");
		
		
		try {
			ConfigWebServicesHelper jsonParser = new ConfigWebServicesHelper();

			JsonObject jsonInputObj = jsonParser.getJsonObjectFromJsonString(strJSON);

			ConfigTrace.Trace(strTraceKey, "Input Json Object - " +jsonInputObj.toString());
			
			if(jsonInputObj.containsKey("version")) {
				strVersion = jsonInputObj.getString("version");
				
				// An empty version gets its own message before the value is compared with "1.0".
				if ( strVersion == null || strVersion.isEmpty() ) {
					throw new Exception ("ERROR : Mandatory attribute version is empty or null.");
				} else if ( !strVersion.equals ("1.0") ) {
					throw new Exception ("ERROR : Given version " + strVersion + " is not correct. The expected version is 1.0." );
				}
			} else {
				throw new Exception ("ERROR : Mandatory attribute version is not present in input JSON." );
			}
			
			if ( jsonInputObj.containsKey("rawInformation") ) {
				// Only the exact value "Yes" sets the flag to false; "yes", "No" or any other
				// string leave it true.
				bRawInformation = !"Yes".equals ( jsonInputObj.getString("rawInformation") );
			}
			
			if ( jsonInputObj.containsKey("resources") ) {
				JsonArray jsonArryResources = jsonInputObj.getJsonArray("resources");
				
				if ( jsonArryResources == null || jsonArryResources.isEmpty() ) {
					throw new Exception ("ERROR : Mandatory attribute resources is empty or null.");
				}
				
				String strRel = null;
				
				// Identifiers are kept in request order; the first null or empty one aborts the
				// whole request.
				for ( int i = 0; i < jsonArryResources.size(); i++ ) {
					strRel = jsonArryResources.getString(i);
					
					if ( strRel == null || strRel.isEmpty() ) {
						throw new Exception ("ERROR : resources attribute contains null or empty relationship physical id.");
					}
					
					listOfInstances.add( strRel );
				}
			} else {
				throw new Exception ("ERROR : Mandatory attribute resources is not present in input JSON.");
			}

		} catch (Exception e) {
			
			ConfigTrace.Trace (strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	public String getVersion() {
		return strVersion;
	}
	
	public List<String> getListOfInstances() {
		return listOfInstances;
	}
	
	public boolean isRawInfomration() {
		return bRawInformation;
	}

	/**
	 * The raw-information flag is not part of this text.
	 */
	public String toString() {
		return "Input to the web service are - version : " + strVersion
				+ ", resources : " + listOfInstances.toString();
	}
}
