/*
 * Parses and validates a JSON request that pairs one evolution effectivity range with a set of
 * other evolution effectivity ranges. The constructor reads version, model, view, the
 * compiled-binaries switch, the single "evolutionEffectivityRange" object and then the
 * "evolutionEffectivitiesRanges" array, throwing an Exception at the first invalid attribute. The
 * switch decides whether compiled forms are read at all, so it must be parsed before either range.
 * Errors are traced with their message and the exception before being rethrown, and a finally
 * block traces the exit on every path. The getters expose the parsed values unchanged.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Get the data from json string as inputs.
 *
 */
public class IsEvolutionEffCoverGivenEvolutionRange {

	/**
	 * Instance field that names the trace channel used for entry, error and exit traces.
	 */
	private String strTraceKey  = "ConfigWebServicesModeler";	
	private String strVersion = null;
	private String strModelPID = null;
	private CfgExpressionView cfgExprView = null;
	private boolean bWithCompiledBinaries = false;
	/**
	 * Stays null when withCompiledBinaries is "No", because the definition range's compiled form
	 * is read only when binaries are on.
	 */
	private String strDefinitionRangeEffCompForm = null;
	private String strDefinitionRangeInstancePID = null;
	/**
	 * Keyed by instance physical ID, with the compiled form as the value, or "" when binaries are
	 * off. Because this is a HashMap, its iteration order does not follow the input array.
	 */
	private Map<String, String> mapImplRangesInstanceWithEffCompForm = new HashMap<>();
	
	/**
	 * This constructor parses the JSON inputs and validates the attributes.
	 */
	public IsEvolutionEffCoverGivenEvolutionRange(String strInput) throws Exception {

		// Entry is traced before the try block, and the finally block pairs it with exactly one
		// TraceOut.
		ConfigTrace.TraceIn(strTraceKey,"IsEvolutionEffCoverGivenEvolutionRange");
       	ConfigWebServicesHelper wsHelper = new ConfigWebServicesHelper();
       	
		try {
			JsonObject jsonObjInput = wsHelper.getJsonObjectFromJsonString(strInput);
			
			// Reading Version
			if (!jsonObjInput.containsKey("version"))
		       	throw new Exception("Mandatory attribute version should be present in input.");
		    strVersion = jsonObjInput.getString("version");
		    // Only the exact text "1.0" passes; any other value is rejected with the message
		    // below.
		    if (!"1.0".equals(strVersion))
		       	throw new Exception("Attribute version value is not correct in input. Please provide the value as 1.0");
		    
		    // Reading modelPID.
		    if (!jsonObjInput.containsKey("modelPID"))
		       	throw new Exception("Mandatory attribute modelPID is not present in input.");
		    strModelPID = jsonObjInput.getString("modelPID");
		    if (strModelPID == null || strModelPID.isEmpty())
				throw new Exception ("Attribute modelPID should not be null or empty in input.");
		    
		    // Reading the view.
		    if (!jsonObjInput.containsKey("view"))
		       	throw new Exception("Mandatory attribute view is not present in input.");
		    String strView = jsonObjInput.getString("view");
		    // Only "Current" and "Projected" are accepted here; there is no combined view.
		    if ("Current".equals(strView))
		    {
		    	cfgExprView = CfgExpressionView.CFG_EXPRVIEW_CURRENT;
		    }
		    else if ("Projected".equals(strView))
		    {
		    	cfgExprView = CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
		    }
		    else 
		    	throw new Exception ("Attribute view value is not valid. Valid values are \"Current\" or \"Projected\".");
		    
		    // Reading withCompiledBinaries
		    if (!jsonObjInput.containsKey("withCompiledBinaries"))
		       	throw new Exception("Mandatory attribute withCompiledBinaries is not present in input.");
		    String strWithCompiledBinaries  = jsonObjInput.getString("withCompiledBinaries");
		    // This switch is mandatory and must be exactly "Yes" or "No"; any other value, "YES"
		    // included, throws.
		    if ("Yes".equals(strWithCompiledBinaries))
		    {
		    	bWithCompiledBinaries = true;
		    }
		    else if ("No".equals(strWithCompiledBinaries))
		    {
		    	bWithCompiledBinaries = false;
		    }
		    else 
		    	throw new Exception ("Attribute withCompiledBinaries value is not valid. Valid values are \"Yes\" or \"No\".");
		    
		    // Reading the evolutionEffectivityRange details.
		    if (!jsonObjInput.containsKey("evolutionEffectivityRange"))
		       	throw new Exception("Mandatory attribute evolutionEffectivityRange is not present in input.");
		    JsonObject jsonDefinitionRange = jsonObjInput.getJsonObject("evolutionEffectivityRange");
		    // Reading the instancePhysicalID
		    if (!jsonDefinitionRange.containsKey("instancePhysicalID"))
		       	throw new Exception("Mandatory attribute instancePhysicalID is not present in input.");
		    strDefinitionRangeInstancePID = jsonDefinitionRange.getString("instancePhysicalID");
		    if(strDefinitionRangeInstancePID == null || strDefinitionRangeInstancePID.isEmpty())
		    	throw new Exception ("Attribute instancePhysicalID value should not be null or empty.");
		    // Reading the compiled form.
		    if (bWithCompiledBinaries)
		    {
		    	if (!jsonDefinitionRange.containsKey("effectivityCompiledForm"))
		    		throw new Exception("Attribute effectivityCompiledForm should be present in input if the value of attribute withCompiledBinaries is Yes.");
		    	strDefinitionRangeEffCompForm = jsonDefinitionRange.getString("effectivityCompiledForm");
		    	if (strDefinitionRangeEffCompForm == null || strDefinitionRangeEffCompForm.isEmpty())
			    	throw new Exception ("Attribute effectivityCompiledForm should not be null or empty in input if the value of attribute withCompiledBinaries is Yes.");
		    }
		    
		    // Reading the array evolutionEffectivitiesRanges.
		    if (!jsonObjInput.containsKey("evolutionEffectivitiesRanges"))
		       	throw new Exception("Mandatory attribute evolutionEffectivitiesRanges is not present in input.");
		    JsonArray jsonImplementationRanges = jsonObjInput.getJsonArray("evolutionEffectivitiesRanges");
		    if (jsonImplementationRanges == null || jsonImplementationRanges.isEmpty())
		    	throw new Exception("Attribute evolutionEffectivitiesRanges should not be empty in input.");
		    
		    // Looping over the list of expression instances to get the instance physical ID and its effectivityCompiledForm.
		    for (int i= 0; i< jsonImplementationRanges.size(); i++)
		    {	    	
		    	JsonObject jsonImplRange = jsonImplementationRanges.getJsonObject(i);
		    	// Reading the instancePhysicalID
		    	if (!jsonImplRange.containsKey("instancePhysicalID"))
		    		throw new Exception("Mandatory attribute instancePhysicalID is not present in input.");
		    	String strImplRangeInstancePID = jsonImplRange.getString("instancePhysicalID");
		    	if (strImplRangeInstancePID == null || strImplRangeInstancePID.isEmpty())
			    	throw new Exception ("Attribute instancePhysicalID value should not be null or empty.");
		    	
		    	// Defaults to an empty string rather than null, so the map's values are never
		    	// null. In the same situation the definition range's compiled form stays null.
		    	String strImplRangeEffCompForm = "";
		    	if (bWithCompiledBinaries)
		    	{
		    		// Reading the compiled form.
		    		if (!jsonImplRange.containsKey("effectivityCompiledForm"))
		    			throw new Exception("Attribute effectivityCompiledForm should be present in input if the value of attribute withCompiledBinaries is Yes.");
		    		strImplRangeEffCompForm = jsonImplRange.getString("effectivityCompiledForm");
		    		if (strImplRangeEffCompForm == null || strImplRangeEffCompForm.isEmpty())
				    	throw new Exception ("Attribute effectivityCompiledForm should not be null or empty in input if the value of attribute withCompiledBinaries is Yes.");
		    	}	
		    	// Storing the details of the existing implementation range in a map.
		    	mapImplRangesInstanceWithEffCompForm.put(strImplRangeInstancePID, strImplRangeEffCompForm);
		    }
		} 
		catch (Exception e){
			// Logs the message and the exception itself, then rethrows the same exception so
			// callers see the original failure.
			ConfigTrace.Trace(strTraceKey,"Error - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey,e);
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
	
	/*
	 * Getter methods for the attributes.
	 */
	
	public String getVersion()
	{
		return strVersion;
	}
	
	public String getModelPID()
	{
		return strModelPID;
	}
	
	public CfgExpressionView getView()
	{
		return cfgExprView;
	}
	
	public boolean withCompiledBinaries()
	{
		return bWithCompiledBinaries;
	}
	
	public String getDefinitionRangeInstancePID()
	{
		return strDefinitionRangeInstancePID;
	}
	
	public String getDefinitionRangeEffCompiledForm()
	{
		return strDefinitionRangeEffCompForm;
	}
	
	public Map<String, String> getImplementationRangesDetails()
	{
		// Returns the stored map itself, so changes made by the caller affect this object.
		return mapImplRangesInstanceWithEffCompForm;
	}
}
