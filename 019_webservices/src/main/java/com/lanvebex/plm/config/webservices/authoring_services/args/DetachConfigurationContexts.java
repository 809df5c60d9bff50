package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the parameters of the detachConfigurationContexts service
 *
 */
public class DetachConfigurationContexts
{
    private static String strTraceKey 											= "ConfigWebServicesModeler";
	
	//private parameters
	private String strVersion																		= null;
	private List<String> listOfConfigurableObjects											= new ArrayList<String>();
	private List<String> listOfConfigurationContext											= new ArrayList<String>();

	/**
	 * Constructor that validates the input JSON and initializes the input parameters of the service
	 * @param strInputJson
	 * @throws Exception
	 */
    public DetachConfigurationContexts(String strInputJson)throws Exception
	{
    	// Paired with the TraceOut in finally, so every exit, including a thrown validation error,
    	// closes this trace scope.
    	ConfigTrace.TraceIn(strTraceKey, "DetachConfigurationContexts");
    	try {
    		// Create JSonObject class using input params	
    		ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
    		JsonObject jsObject = helper.getJsonObjectFromJsonString(strInputJson);

    		// Retrieve and check the mandatory inputs
    		if(!jsObject.containsKey("version"))
    		{
    			throw new Exception("Mandatory attribute version is not present in input json.");
    		}
    		strVersion 				= jsObject.getString("version");

    		// Only the exact string "1.0" is accepted, so "1" or "1.00" is rejected. Putting the
    		// literal first keeps the comparison from dereferencing strVersion.
    		if(!"1.0".equals(strVersion))
    		{
    			throw new Exception("Attribute version value is not correct in input. Valid value for version is 1.0.");
    		}
    		
    		if(!jsObject.containsKey("configurableObjects"))
    		{
    			throw new Exception("Mandatory attribute configurableObjects is not present in input json.");
    		}
    		JsonArray confObjJsonArr	= jsObject.getJsonArray("configurableObjects");
    		if(confObjJsonArr == null || confObjJsonArr.isEmpty())
    		{
    			throw new Exception("Attribute configurableObjects is null or empty in input json.");
    		}
    		// Each entry must be a non-empty string. The first bad entry aborts construction, so
    		// callers never get a partly filled object. Duplicates are kept, in input order.
    		for(int nConfObjIdx = 0; nConfObjIdx < confObjJsonArr.size(); nConfObjIdx++)
    		{
    			String strConfObjPhysicaId	= confObjJsonArr.getString(nConfObjIdx);
    			if(strConfObjPhysicaId == null || strConfObjPhysicaId.isEmpty())
    			{
    				throw new Exception("Atleast one physical id in attribute configurableObjects is null or empty in input.");
    			}
        		listOfConfigurableObjects.add(strConfObjPhysicaId);
    		}

    		if(!jsObject.containsKey("configurationContexts"))
    		{
    			throw new Exception("Mandatory attribute configurationContexts is not present in input json.");
    		}
    		JsonArray cfgContextArr	= jsObject.getJsonArray("configurationContexts");
    		if(cfgContextArr == null || cfgContextArr.isEmpty())
    		{
    			throw new Exception("Attribute configurationContexts is null or empty in input json.");
    		}
    		// Same rules as configurableObjects. This list is only read after configurableObjects
    		// has fully passed, so an error in both reports the configurableObjects one.
    		for(int nCfgCtxtIdx = 0; nCfgCtxtIdx < cfgContextArr.size(); nCfgCtxtIdx++)
    		{
    			String strCtxtPhysicalId	= cfgContextArr.getString(nCfgCtxtIdx);
    			if(strCtxtPhysicalId == null || strCtxtPhysicalId.isEmpty())
    			{
    				throw new Exception("Atleast one physical id in attribute configurationContexts is null or empty in input.");

    			}
        		listOfConfigurationContext.add(strCtxtPhysicalId);
    		}
    		
    	} catch(Exception e)
    	{
    		// The failure message and the exception are traced, then the same exception is
    		// rethrown unchanged, so callers see the original message.
    		ConfigTrace.TraceIn(strTraceKey, "Error - " + e.getMessage());
    		ConfigTrace.Trace(strTraceKey, e);
    		ConfigTrace.TraceOut(strTraceKey);
    		throw e;
    	} finally {
    		ConfigTrace.TraceOut(strTraceKey);
    	}
	}

	/**
	 * Returns the version of the inputs that is passed to this constructor.
	 * @return version of inputs passed to Constructor.
	 */
	public String getVersion()
	{
		return strVersion;
	}
	
	/**
	 * Returns the list of configurable objects passed to this service
	 * @return List of configurable object physical ids.
	 */
	public List<String> getConfigurableObjects()
	{
		// Returns the internal list itself, not a copy. Changes made by a caller show up in this
		// object and in toString.
		return listOfConfigurableObjects;
	}

	/**
	 * Returns the list of configuration contexts passed to this service
	 * @return List of configuration context physical ids.
	 */
	public List<String> getConfigurationContexts()
	{
		return listOfConfigurationContext;
	}

	@Override
	public String toString() {
		
		return "version = " + strVersion + ", configurableObjects = " + listOfConfigurableObjects.toString() + ", configurationContexts = " + listOfConfigurationContext.toString();
		
	}
}
