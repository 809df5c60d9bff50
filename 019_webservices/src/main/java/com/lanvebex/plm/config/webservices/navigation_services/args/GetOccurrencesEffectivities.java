/*
 * Parses and validates the JSON request for occurrence effectivities, taking localized error
 * messages from a resource bundle for the context's locale. The constructor requires version "1.0"
 * and a non-empty "modelPID", takes an optional view that defaults to "All" and an optional
 * format. It then turns the "occurrences" object into a map from each path key to the instance
 * identifiers listed under it. Any failed check throws, the message is traced and the exception
 * rethrown, and the finally block closes the trace on both paths.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class GetOccurrencesEffectivities {
	
	private String strTraceKey = "ConfigWebServicesModeler";
	private String strResourceKey = "ConfigWebServicesStringResource";
	
	private String strVersion = null;
	private String strModelPID = null;
	/**
	 * False unless "format" is given as exactly "TXT".
	 */
	private boolean displayText = false;
	/**
	 * Default used when the request has no "view" key.
	 */
	private String strView = "All";
	
	private List<CfgExpressionView> listExprViews = new ArrayList<>();
	
	/**
	 * Keyed by occurrence path; as a HashMap it does not keep the order of paths in the request.
	 */
	private Map<String, List<String>> mapOfPathWithInstances = new HashMap<>();
	
	public GetOccurrencesEffectivities ( Context context, String strJSON ) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "GetOccurrencesEffectivities");
		
		ConfigWebServicesHelper jsonParser = new ConfigWebServicesHelper();
		
		try {
			JsonObject jsonInputObj = jsonParser.getJsonObjectFromJsonString(strJSON);
			
			if ( jsonInputObj.containsKey("version") ) {
				strVersion = jsonInputObj.getString("version");
				// Exact, case-sensitive comparison, so "1.00" or " 1.0" is rejected.
				if ( !"1.0".equals (strVersion) ) {
					throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeVersionIsInvalid") );
				}
			} else {
				throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeVersionNotPresent") );
			}
			
			if ( jsonInputObj.containsKey("modelPID") ) {
				strModelPID = jsonInputObj.getString("modelPID");
				
				if ( strModelPID == null || strModelPID.isEmpty() ) {
					throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeModelPIDIsEmpty") );
				}
			} else {
				throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeModelPIDNotPresent") );
			}
			
			if ( jsonInputObj.containsKey("view") ) {
				strView = jsonInputObj.getString("view");
				
				// Unlike GetMultipleFilterableObjectInfoRequiredFacets, these values are
				// case-sensitive: "current" is rejected.
				if ( !"Current".equals (strView) && !"Projected".equals (strView) && !"All".equals (strView) ) {
					throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeViewIsInvalid") );
				} 
			}
			
			// Runs whether or not "view" was given, so the default "All" yields CURRENT followed
			// by PROJECTED.
			if ( strView.equals ("Current")) {
				listExprViews.add( CfgExpressionView.CFG_EXPRVIEW_CURRENT );
			} else if ( strView.equals ("Projected")) {
				listExprViews.add( CfgExpressionView.CFG_EXPRVIEW_PROJECTED );
			} else if ( strView.equals ("All")) {
				listExprViews.add( CfgExpressionView.CFG_EXPRVIEW_CURRENT );
				listExprViews.add( CfgExpressionView.CFG_EXPRVIEW_PROJECTED );
			}
			
			if ( jsonInputObj.containsKey("format") ) {
				String format = jsonInputObj.getString("format");
				// Format is optional; when absent displayText stays false, the same result as
				// "XML".
				if ( !"TXT".equals (format) && !"XML".equals (format) ) {
					throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeFormatIsInvalid") );
				} 
				
				displayText = "TXT".equals(format);
			}
			
			if ( jsonInputObj.containsKey("occurrences") ) {
				JsonObject jsonObject = jsonInputObj.getJsonObject("occurrences");
				
				if ( jsonObject == null || jsonObject.isEmpty() ) {
					throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeOccurrencesIsEmpty") );
				}
				
				// Each value must be an array of objects carrying a non-empty "identifier"; an
				// empty array is accepted and gives an empty list for that path. Example:
				// {"p1":[{"identifier":"a"},{"identifier":"b"}]} maps "p1" to [a, b].
				for ( String key : jsonObject.keySet() ) {
					JsonArray jsonArray = jsonObject.getJsonArray(key);
					
					List<String> listOfInstances = new ArrayList<>();
					
					JsonObject jsonObj = null;
					String strIdentifier = null;
					for ( int index = 0; index < jsonArray.size(); index++ ) {
						jsonObj = jsonArray.getJsonObject(index);
						
						if ( jsonObj.containsKey("identifier") ) {
							strIdentifier = jsonObj.getString("identifier");
							
							if ( strIdentifier == null || strIdentifier.isEmpty() ) {
								throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeIdentifierIsEmpty") );
							}
						} else {
							throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeIdentifierNotPresent") );
						}
						
						listOfInstances.add( strIdentifier );
					}
					
					mapOfPathWithInstances.put( key, listOfInstances );
				}
			} else {
				throw new Exception ( EnoviaResourceBundle.getProperty(context, strResourceKey, context.getLocale(), "Error.AttributeOccurrencesIsNotPresent") );
			}
		} catch(Exception e) {
			// Only the message is traced here, not the exception itself.
			ConfigTrace.Trace(strTraceKey, "Error - " + e.getMessage());
			
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

	public String getVersion() {
		return strVersion;
	}
	
	public String getModelPID() {
		return strModelPID;
	}
	
	public boolean getDisplayText() {
		return displayText;
	}
	
	public List<CfgExpressionView> getExpressionViews() {
		return listExprViews;
	}
	
	/**
	 * Returns the internal map itself, so caller changes show up in this object.
	 */
	public Map<String, List<String>> getPathWithInstances() {
		return mapOfPathWithInstances;
	}
	
	public String getView() {
		return strView;
	}
	
	/**
	 * The raw view string is left out; the derived expression views are included instead.
	 */
	public String toString () {
		return "version: " + strVersion + ", Model Physicalid: " + strModelPID
				+ ", displayText: " + displayText + ", views:" + listExprViews.toString()+ ", Paths with instances: " + mapOfPathWithInstances ;		
	}
}
