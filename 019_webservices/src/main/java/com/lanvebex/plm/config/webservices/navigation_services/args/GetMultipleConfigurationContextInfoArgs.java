/*
 * Validates the JSON arguments of a request for configuration-context information about several
 * objects. It keeps them as a PID list, an optional attribute list and a set of yes/no switches.
 * The constructor reads the mandatory version and pidList first, then the optional attributes
 * array, then each flag. A flag turns true only when its value is exactly "YES", or "Read" for
 * modelMask, and otherwise stays false. Any failure is traced with its message and rethrown. The
 * getters return the stored values and lists without further checks.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
This class parses and validates the JSON input arguments of the GetMultipleConfigurationContextInfo service
**/
public class GetMultipleConfigurationContextInfoArgs 
{	
	private static final String strTraceKey="ConfigWebServicesModeler";
	//Version of the implementation
    private String strVersion;
    //Return only read accessible models
    private boolean isModelMask=false;
    //Indicates if cfg criteria content should be returned. false by default
    private boolean isEnabledCriteria=false;
    //Indicates if cfg criteria object's configuration context should be returned. false by default
    private boolean isCfgCtxt=false;
    /**
     * Both become true only when their JSON value is exactly "YES".
     */
    private boolean isUniqueInDb=false;   
    private boolean hasConfigurationRevision=false;   
    
    /**
     * PIDs in input order; unlike version, the entries are not checked for being empty, and
     * duplicates are kept.
     */
    private List<String> pidList;
    /**
     * Stays empty when "attributes" is absent; an array that is present but empty is rejected
     * instead.
     */
    private List<String> attributeList;
    /**
     * Can become true only for version "1.1". For example, version "1.0" with xRevisionContent
     * "YES" leaves it false, while version "1.1" with the same value sets it true.
     */
    private boolean xRevisionContent=false;
    
    
    
    
	public GetMultipleConfigurationContextInfoArgs(String strJsonArgs) throws Exception 
    {
		pidList = new ArrayList<String>();
		attributeList = new ArrayList<String>();
		ConfigTrace.TraceIn(strTraceKey,"GetMultipleConfigurationContextInfoArgs");      
		try
		{
			// parse and instanciate input JSON
			ConfigWebServicesHelper cwsh = new ConfigWebServicesHelper();
			JsonObject inputJson = cwsh.getJsonObjectFromJsonString(strJsonArgs);        
			ConfigTrace.Trace(strTraceKey,"After conversion of string to Json |"+inputJson.toString()+" |" ); 

			// General information
			if (!inputJson.containsKey("version"))
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
			strVersion = inputJson.getString("version");
			if (strVersion == null || strVersion.isEmpty())
				throw new Exception("ERROR : Mandatory attribute \"version\" is empty or null....!");
			// Two versions are accepted, and "1.1" also enables the xRevisionContent option.
			if (!(strVersion.equals("1.0") || strVersion.equals("1.1")))
				throw new Exception("ERROR : Given version is incorrect : " +strVersion +" The expected version is : \"1.0\" or \"1.1\"");

			if (!inputJson.containsKey("pidList"))
				throw new Exception("ERROR : Mandatory attribute \"pidList\" is not present in the input JSON....!");
			JsonArray pidJSONList = inputJson.getJsonArray("pidList");
			if (pidJSONList== null || pidJSONList.isEmpty() )
				throw new Exception("ERROR : Mandatory attribute \"pidList\" is empty or null....!");
			
			int nrOfArgs = pidJSONList.size() ;
			for(int i=0; i< nrOfArgs; i++)
			{
				pidList.add(pidJSONList.getString(i));
			}

			// Attributes List 
			if (inputJson.containsKey("attributes"))
			{
				JsonArray attributesJSONList = inputJson.getJsonArray("attributes");
				if (attributesJSONList== null || attributesJSONList.isEmpty() )
					throw new Exception("ERROR : \"attributes\" is empty or null....!");
				
				// nrOfArgs is reused here for the attribute count, after the PID loop has finished
				// with it.
				nrOfArgs = attributesJSONList.size() ;
				for(int i=0; i< nrOfArgs; i++)
				{
					attributeList.add(attributesJSONList.getString(i));
				}
			}
			if (inputJson.containsKey("modelMask") && inputJson.getString("modelMask").equals("Read"))
				isModelMask = true;
			if (inputJson.containsKey("enabledCriteria") && inputJson.getString("enabledCriteria").equals("YES"))
				isEnabledCriteria = true;
			if (inputJson.containsKey("cfgCtxt") && inputJson.getString("cfgCtxt").equals("YES"))
				isCfgCtxt = true;
			if (inputJson.containsKey("isUniqueInDB") && inputJson.getString("isUniqueInDB").equals("YES"))
				isUniqueInDb = true;
			
			if (inputJson.containsKey("hasConfigurationRevision") && inputJson.getString("hasConfigurationRevision").equals("YES"))
				hasConfigurationRevision = true;	
			// xRevisionContent is only taken into account for version 1.1
			if (strVersion.equals("1.1") && inputJson.containsKey("xRevisionContent") && "YES".equals(inputJson.getString("xRevisionContent")) )
				xRevisionContent=true ;	
		}
		catch (Exception ex) 
		{
	        // The message is traced first and then the full exception. TraceOut is called here
	        // because the rethrow skips the TraceOut after the try.
	        ConfigTrace.Trace(strTraceKey," ERROR : " + ex.getMessage());
	        ConfigTrace.Trace(strTraceKey,ex);
	        ConfigTrace.TraceOut(strTraceKey);
	        throw ex;
		}	
		ConfigTrace.TraceOut(strTraceKey);        
    } 


	public List<String> getPidList()
	{
		return pidList;
	}
	public boolean isModelMask()
	{
		return isModelMask;
	}
	public boolean isEnabledCriteria()
	{
		return isEnabledCriteria;
	}
	// true if cfgCtxt is YES
	public boolean isCfgContext()
	{
		return isCfgCtxt;
	}
	/** 
	 * Return the given version 
	 */
	public String getVersion()
	{
		return strVersion;
	}
	
	public boolean isUniqueInDb()
	{
		return isUniqueInDb;
	}
	
	
	public boolean hasConfigurationRevision()
	{
		return hasConfigurationRevision;
	}

	public boolean isXRevisionContent() {
		return xRevisionContent;
	}

	public List<String> getAttributeList() {
		return attributeList;
	}

}
