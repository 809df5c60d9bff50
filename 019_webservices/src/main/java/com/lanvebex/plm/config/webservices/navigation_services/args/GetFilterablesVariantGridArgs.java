/*
 * Turns the JSON request string of a variant-grid filterables request into typed settings,
 * rejecting it with an Exception whose message names the failing attribute. The constructor does
 * all the work in one pass. It checks version, mode and modelPID, then reads the withBinaries
 * switch, then walks the instances array, and last reads the three optional mask flags. The
 * getters only hand back what the constructor stored. Which of the two instance collections gets
 * filled depends on withBinaries, so callers should check getWithBinaries before choosing
 * getPidList or getInstanceToBin.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetFilterablesVariantGridArgs 
{	
	private static final String strTraceKey="ConfigWebServicesModeler";
	//Version of the implementation
    private String strVersion;
    //ProductVersion pid on which the request should be applied
    private String strModelPID;
    //Return only read accessible filterables
    private boolean bModelMask=false;
    /**
     * Like bModelMask, these two become true only when the JSON value is exactly "Read"; any other
     * value or an absent key leaves them false.
     */
    private boolean bFeatureMask=false;
    private boolean bOptionMask=false;  
    /**
     * True only for mode "Edit"; "Display" leaves it false, and any other mode is rejected.
     */
    private boolean  isEditMode=false;
    private boolean  bWithBinaries=false;
    /**
     * Filled with instance PIDs only when withBinaries is not "YES"; otherwise it stays empty.
     */
    private List<String>  instancePidList;
    /**
     * Maps each instance PID to its compiledExpression string and is filled only when withBinaries
     * is "YES"; a PID repeated in the input keeps the last expression seen.
     */
    private Map<String,String>  instToBin;
   
	public GetFilterablesVariantGridArgs(String strJsonArgs) throws Exception 
    {
		instancePidList = new ArrayList<String>();
		instToBin = new HashMap<String,String>();
		// Every exit from the constructor calls TraceOut once to pair with this TraceIn: in the
		// catch before the rethrow, or after the try on success.
		ConfigTrace.TraceIn(strTraceKey,"GetFilterablesVariantGridArgs");      
		try
		{
			// parse and instantiate input JSON
			ConfigWebServicesHelper cwsh = new ConfigWebServicesHelper();
			JsonObject inputJson = cwsh.getJsonObjectFromJsonString(strJsonArgs);        
			ConfigTrace.Trace(strTraceKey,"GetFilterablesVariantGridArgs : Json Object : |"+inputJson.toString()+" |" ); 

            // Validating mandatory attribute : version
			if (!inputJson.containsKey("version"))
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"version\" is not present in the input JSON....!");
			strVersion = inputJson.getString("version");
			if (strVersion == null || strVersion.isEmpty())
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"version\" is empty or null....!");
			// The match is exact and case-sensitive, so "1" or "1.0.0" fail here.
			if (!strVersion.equals("1.0") )
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Given version is incorrect : " +strVersion +" The expected version is : \"1.0\"");
			
            // Validating mandatory attribute : mode
			if (!inputJson.containsKey("mode"))
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"mode\" is not present in the input JSON....!");
			String strMode = inputJson.getString("mode");
			if (strMode == null || strMode.isEmpty())
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"mode\" is empty or null....!");
			if (!(strMode.equals("Display")||strMode.equals("Edit")) )
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Given mode is incorrect : " +strMode +" The expected mode is : Display  or  Edit");
			if (strMode.equals("Edit"))
				isEditMode = true;

            // Validating mandatory attribute : modelPID
			if (!inputJson.containsKey("modelPID"))
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"modelPID\" is not present in the input JSON....!");
			strModelPID = inputJson.getString("modelPID");
			if (strModelPID == null || strModelPID.isEmpty())
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"modelPID\" is empty or null....!");


            // Validating optional attribute BinariesRequired
			if (inputJson.containsKey("withBinaries") && inputJson.getString("withBinaries").equals("YES"))
				bWithBinaries=true;
          
            // Validating mandatory attribute : instances
			if (!inputJson.containsKey("instances"))
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"instances\" is not present in the input JSON....!");
			JsonArray instJSONList = inputJson.getJsonArray("instances");
			if (instJSONList == null || instJSONList.size() <= 0 )
				throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"instances\" is empty or null....!");
			
			int nrOfInstances = instJSONList.size() ;
			for(int i=0 ; i< nrOfInstances; i++)
			{
				JsonObject eachArgObject = instJSONList.getJsonObject(i);
				if (!eachArgObject.containsKey("instancePID"))
					throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"instancePID\" is not present in the input JSON....!");
				String strInstPid  = eachArgObject.getString("instancePID");
				if (strInstPid == null || strInstPid.isEmpty())
					throw new Exception("ERROR : GetFilterablesVariantGridArgs : Mandatory attribute \"instancePID\" is empty or null....!");
				
			    // withBinaries must already be set before this loop, which is why it is read
			    // above. For example, with withBinaries "YES" and instances
			    // [{"instancePID":"I1","compiledExpression":"B1"}], the map ends as {I1=B1} and
			    // the PID list stays empty.
			    if ( bWithBinaries)   
			    {
					// Only the key's presence is checked; unlike instancePID, an empty
					// compiledExpression string is accepted and stored.
					if (!eachArgObject.containsKey("compiledExpression"))
						throw new Exception("ERROR : GetFilterablesVariantGridArgs : Attribute \"compiledExpression\" should be present when withBinary is \"YES\"");	

					String strBinary = eachArgObject.getString("compiledExpression");
					instToBin.put(strInstPid, strBinary);
			    }
			    else	     
			    	instancePidList .add(strInstPid);
			}

            // Validating optional attributes MASK READ
			if (inputJson.containsKey("modelMask") && inputJson.getString("modelMask").equals("Read"))
				bModelMask = true;
			if (inputJson.containsKey("featureMask") &&  inputJson.getString("featureMask").equals("Read"))
				bFeatureMask = true;
			if (inputJson.containsKey("optionMask") && inputJson.getString("optionMask").equals("Read"))
				bOptionMask = true;
		}
		catch (Exception ex) 
		{
			// Any exception raised in the try reaches here, not only the missing-attribute ones;
			// it is traced and rethrown unchanged to the caller.
			ConfigTrace.Trace(strTraceKey,"GetFilterablesVariantGridArgs - Mandatory attribute is either null or empty");       
			ConfigTrace.Trace(strTraceKey,ex);
			ConfigTrace.TraceOut(strTraceKey);
			throw ex;
		}	
		ConfigTrace.TraceOut(strTraceKey);        
    } 

	public boolean getEditMode()
	{
		return isEditMode;
	}

	//get the Optional attribute inclusion of AS Binaries for the instances. If false then only PID is given
	public boolean getWithBinaries()
	{
		return bWithBinaries;
	}
	
	public boolean getModelMask()
	{
		return bModelMask;
	}

	public boolean getFeatureMask()
	{
		return bFeatureMask;
	}
	
	public boolean getOptionMask()
	{
		return bOptionMask;
	}
	
	public String getVersion()
	{
		return strVersion;
	}
   
	/**
	 * Returns the stored list itself, so changes made by the caller are seen by later calls.
	 */
	public List<String> getPidList()
	{
		return instancePidList ;
	}
	
	public Map<String,String> getInstanceToBin()
	{
		return instToBin ;
	}
	
	public String getModelPid()
	{
		return strModelPID ;
	}	
}
