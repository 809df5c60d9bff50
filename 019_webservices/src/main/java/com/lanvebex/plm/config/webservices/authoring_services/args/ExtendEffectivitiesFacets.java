/*
 * Validates a JSON input and keeps its version and the ordered list of physical ids from
 * resources. The constructor checks in turn that version exists, is non-empty and equals "1.0",
 * then that resources is a non-empty array of non-empty strings. The first failing check throws.
 * Callers read the result through the two getters once construction succeeds.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the parameters of the extendEffectivitiesFacets service
 *
 */
public class ExtendEffectivitiesFacets
{
    private String strTraceKey 											= "ConfigWebServicesModeler";
	private String strVersion 											= null;
	private List<String> listPhysicalIds								= new ArrayList<String>();

    /**
     * Constructor that defines parameters for the extendEffectivitiesFacets service
     * @param strInputJson
     * @throws Exception
     */
    public ExtendEffectivitiesFacets(String strInputJson)throws Exception
    {
    	// TraceIn runs before the try so that the TraceOut in the finally block pairs with it on
    	// both the success path and the exception path.
    	ConfigTrace.TraceIn(strTraceKey, "ExtendEffectivitiesFacets");
    	try
    	{
    		ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
    		JsonObject jsObject = helper.getJsonObjectFromJsonString(strInputJson);
    		ConfigTrace.Trace(strTraceKey, "Input Json Object - " + strInputJson);

    		if(!jsObject.containsKey("version"))
    		{
    			throw new Exception("ERROR : Mandatory attribute version is not present in input JSON.");
    		}
    		strVersion = jsObject.getString("version");
    		if(strVersion == null || strVersion.isEmpty())
    		{
    			throw new Exception("ERROR : Mandatory attribute version is empty or null.");
    		}
    		if(!strVersion.equals("1.0"))
    		{
    			throw new Exception("ERROR : Given version " + strVersion + " is incorrect. The expected version is 1.0.");
    		}
    		if(!jsObject.containsKey("resources"))
    		{
    			throw new Exception("ERROR : Mandatory attribute resources is not present in input JSON.");    			
    		}
    		JsonArray resourcesJsonArray = jsObject.getJsonArray("resources");
    		if(resourcesJsonArray == null || resourcesJsonArray.isEmpty())
    		{
    			throw new Exception("ERROR : Mandatory attribute resources is empty or null.");
    		}
    		
    		// Each element is read as a string, and ids are appended in input order with
    		// duplicates kept, so ["a","b","a"] yields a list of three entries.
    		for(int nIdx = 0; nIdx < resourcesJsonArray.size(); nIdx++)
    		{
    			String strPhysicalId = resourcesJsonArray.getString(nIdx);
    			if(strPhysicalId == null || strPhysicalId.isEmpty())
    			{
    				throw new Exception("ERROR : At least one of the physicalid in resources field is empty or null.");
    			}
    			listPhysicalIds.add(strPhysicalId);
    		}
    	} catch(Exception e)
    	{
    		// The message and the exception are traced, then the same exception is rethrown
    		// unchanged, so callers see the original error text.
    		ConfigTrace.Trace(strTraceKey, e.getMessage());
    		ConfigTrace.Trace(strTraceKey, e);
    		throw e;
    	} finally {
    		ConfigTrace.TraceOut(strTraceKey);
    	}
    }

    /**
     * Returns the version of the input parameters
     * @return strVersion
     */
	public String getVersion()
	{
		return strVersion;
	}
	
	/**
	 * Returns the list of physical ids given in resources
	 * @return List<String> listPhysicalIds list of objects on which this service shall operate.
	 */
	public List<String> getListPhysicalIds()
	{
		// Returns the field itself, so changes made by a caller show up in this object and in its
		// toString.
		return listPhysicalIds;
	}
	
	@Override
	public String toString()
	{
		return "version - " + strVersion + ", resources - " + listPhysicalIds.toString();
	}
}
