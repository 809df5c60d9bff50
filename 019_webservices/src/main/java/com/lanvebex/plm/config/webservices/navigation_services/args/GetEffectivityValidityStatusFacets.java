package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses and validates the JSON input of the effectivity validity status service in the
 * constructor. All string values are matched case-sensitively.
 */
public class GetEffectivityValidityStatusFacets {

	/**
	 * The trace key identifying executable code pieces.
	 */
    private static final String strTraceKey = "ConfigWebServicesModeler";
    //The version of the service
    private String strVersion = null; 
    //The detailed result of the service
    private boolean bDetailedResult = false;
	// Are expression binaries given in the input
	private boolean bWithBinaries = false;
	// The domains(evolution/variant) for which calculation will be done   
	private String strDomain = null;
	// The views(current/projected) for which calculation will be done   
	private String strView = "Current";
	// The list of instance pids (in case where withBinaries is not needed) 
	private List<String> instancePidList = new ArrayList<>();
	// The list of <instance pids, binary> (in case where withBinaries is needed) 
	private Map<String,String> instToBin = new HashMap<>();
	// The domains(evolution/variant) to be computed by enum from strDomain   
	private IConfigExpressionsEngineServices.CfgDomainsToCompute domainToCompute = null;
	// The views(current/projected) to be computed by enum from strView   
	private IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute viewToCompute = IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute.CfgCurrentView;
	
    
    
    public GetEffectivityValidityStatusFacets(String input) throws Exception {
    	
        ConfigTrace.TraceIn(strTraceKey, "GetEffectivityValidityStatusFacets");
        try {
        	//Get the JSON object from the input arguments 
        	ConfigWebServicesHelper configWebservicesHelper = new ConfigWebServicesHelper(); 
        	JsonObject objJSON = configWebservicesHelper.getJsonObjectFromJsonString(input);
        	
        	ConfigTrace.Trace(strTraceKey, "Input Json Object is |" + objJSON.toString() + "|");
        	// Version is a mandatory property 
            if(!objJSON.containsKey("version")) {
                throw (new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON."));
            }
            
            strVersion = objJSON.getString("version");
            
            if(strVersion == null || strVersion.isEmpty()) {
                throw (new Exception("ERROR : Mandatory attribute \"version\" is empty or null."));              
            }
            
            // Exact text match: "1" or "1.00" is rejected.
            if(!strVersion.equals("1.0")) {	
            	throw (new Exception("ERROR : Given version \""+strVersion+"\" is incorrect. The expected version is \"1.0\""));
            }
            
            // Domain is a mandatory property 
            if(!objJSON.containsKey("domain")) {
                throw (new Exception("ERROR : Mandatory attribute \"domain\" is not present in the input JSON."));
            }
            
            strDomain = objJSON.getString("domain");
            
            if(strDomain == null || strDomain.isEmpty()) {
                throw (new Exception("ERROR : Mandatory attribute \"domain\" is empty or null."));              
            }
            
            // Case-sensitive: "evolution" or "ALL" is rejected.
            if(!strDomain.equals("Evolution") 
            		&& !strDomain.equals("Variant") 
            			&& !strDomain.equals("All")) {	
            	throw (new Exception("ERROR : Given domain \""+strDomain+"\" is incorrect. The expected domain values are"
            			+ " \"Evolution, Variant, All.\""));
            }
            
            //Set the Domain to be Computed 
            if("Evolution".equals(strDomain)) {
            	domainToCompute = IConfigExpressionsEngineServices.CfgDomainsToCompute.CfgEvolution;
            }else if("Variant".equals(strDomain)) {
            	domainToCompute = IConfigExpressionsEngineServices.CfgDomainsToCompute.CfgVariant;
            }else {
            	// The check above leaves "All" as the only value that reaches this branch.
            	domainToCompute = IConfigExpressionsEngineServices.CfgDomainsToCompute.CfgEvolutionAndVariant;
            }
            
            // View is optional 
            if(objJSON.containsKey("view")) {
            	// An absent view keeps the default "Current" and CfgCurrentView. A present view
            	// must be one of three exact values.
            	strView = objJSON.getString("view");
                // Only "Projected" and "All" change viewToCompute below. "Current" keeps the
                // field's initial value.
                if(!"Current".equals(strView) 
                		&& !"Projected".equals(strView) 
                		&& !"All".equals(strView)) {
                	throw (new Exception("ERROR : Given view \""+strView+"\" is incorrect. The expected view values are"
                			+ " \"Current, Projected, All.\""));
                }
            }
            
          //Set the View to be Computed
            if("Projected".equals(strView)) viewToCompute = IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute.CfgProjectedView;
            else if("All".equals(strView)) viewToCompute = IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute.CfgProjectedAndCurrentView;
            
            // detailedResults is optional 
            if(objJSON.containsKey("detailedResults")) {
            	String detailedResults = objJSON.getString("detailedResults");
                if(!"YES".equals(detailedResults) 
                		&& !"NO".equals(detailedResults)) {
                	throw (new Exception("ERROR : Given detailedResults value \""+detailedResults+"\" is incorrect. The expected detailedResults values are"
                			+ " \"YES, NO\""));
                }
                // Validation above leaves only "YES" or "NO" here, so "NO" keeps the default
                // false.
                if(detailedResults.equals("YES")){
                	bDetailedResult = true;
                }
            }
            
            // withBinaries is optional 
            if(objJSON.containsKey("withBinaries")) {
            	// Read before "instances" because the loop below uses this flag to decide whether
            	// each instance needs a binary. Moving it after the loop would make every instance
            	// go to the PID list.
            	String withBinaries = objJSON.getString("withBinaries");
                if(!"YES".equals(withBinaries) 
                		&& !"NO".equals(withBinaries)) {
                	throw (new Exception("ERROR : Given withBinaries value \""+withBinaries+"\" is incorrect. The expected withBinaries values are"
                			+ " \"YES, NO\""));
                }
                if(withBinaries.equals("YES")){
                	bWithBinaries = true;
                }
            }
            
            // Instance pids is mandatory prop  
            if(!objJSON.containsKey("instances")) {
                throw (new Exception("ERROR : Mandatory attribute \"instances\" is not present."));          
            }
            
            //Get the instances Json array 
            JsonArray jsaInstanceList = objJSON.getJsonArray("instances");
            
            // Unlike the optional arrays of other inputs, an empty instances array is an error
            // here.
            if (jsaInstanceList == null || jsaInstanceList.size() <= 0) {
                throw (new Exception("ERROR : Mandatory attribute \"instances\" is empty or null."));
            }
            
            //iterate on the instances array 
            for (int instId = 0; instId < jsaInstanceList.size(); instId++){

            	//Get the instance Json Object 
            	JsonObject joInstanceElement = jsaInstanceList.getJsonObject(instId);
                
            	//pid is a mandatory prop
            	if(!joInstanceElement.containsKey("pid")) {
                    throw (new Exception("ERROR : Mandatory attribute \"pid\" is not present in the input JSON."));
                }
            	// A missing pid fails before the binary check, so an element lacking both reports
            	// the pid error.
            	String pid = joInstanceElement.getString("pid");
            	if(pid == null || pid.isEmpty()) {
                    throw (new Exception("ERROR : Mandatory attribute \"pid\" is empty or null."));              
                }
            	// based on withBinaries flag Binary property can either be present or not 
            	// if withBinaries is YES then binary should also be present 
            	// else only instance pid are relevant  
            	if(bWithBinaries) {
            		// With binaries, PIDs go only into instToBin and instancePidList stays empty.
            		// Without binaries, V_CompiledExpression is ignored even if present, and
            		// instToBin stays empty.
            		if(!joInstanceElement.containsKey("V_CompiledExpression")) {
	                    throw (new Exception("ERROR : Attribute \"V_CompiledExpression\" should be present when withBinary is \"YES\""));
	                }
	            	String binary = joInstanceElement.getString("V_CompiledExpression");
	            	if(binary == null || binary.isEmpty()) {
	                    throw (new Exception("ERROR : Mandatory attribute \"V_CompiledExpression\" is empty or null."));              
	                }
	            	// A repeated pid keeps only its last binary.
	            	instToBin.put(pid, binary);
            	}else {
            		// The list keeps input order and duplicates.
            		instancePidList.add(pid);
            	}
            }
			
        }catch(Exception exc) {
        	// The message is traced separately from the exception, which is then rethrown
        	// unchanged. The finally block closes the trace once on every path.
        	ConfigTrace.Trace(strTraceKey, exc.getMessage());
        	ConfigTrace.Trace(strTraceKey, exc);
        	throw exc;
        }finally {
        	ConfigTrace.TraceOut(strTraceKey);
        }
    }
    
    //getter for the attribute version
    public String getVersion()
    {
        return(strVersion);
    }
    
    /**
     * <i>Getter : </i>Value of the detailedResults flag
     *
     * @return <i>true</i> if YES, <i>false</i> if NO
     */
    public boolean isDetailedResult() {
		return bDetailedResult;
	}
    
    /**
     * <i>Getter : </i>Value of the withBinaries flag
     *
     * @return <i>true</i> if YES, <i>false</i> if NO
     */
	public boolean isWithBinaries() {
		return bWithBinaries;
	}
	
	//getter for the value of the attribute domain
	public String getDomain() {
		return strDomain;
	}

	//getter for the value of the attribute view
	public String getView() {
		return strView;
	}

	//get the list of all instance pids 
	public List<String> getInstancePidList() {
		// Returns the internal list itself, so changes made by the caller affect this object.
		return instancePidList;
	}

	//get the instances along with their binaries 
	public Map<String, String> getInstToBin() {
		return instToBin;
	}

	/**
     * <i>Getter : </i>Value of the CfgDomainsToCompute
     *
     * @return <i> CfgEvolution</i> if strDomain = "Evolution",<i> CfgVariant</i> if strDomain = "Variant",<i> CfgEvolutionAndVariant</i> if strDomain = "All"
     */
	public IConfigExpressionsEngineServices.CfgDomainsToCompute getDomains() {
		return domainToCompute;
	}

	/**
     * <i>Getter : </i>Value of the CfgViewsToCompute
     *
     * @return <i> CfgCurrentView</i>(default) if strView = "Current",<i> CfgProjectedView</i> if strView = "Projected",<i> CfgProjectedAndCurrentView</i> if strView = "All"
     */
	public IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute getViews() {
		return viewToCompute;
	}

}
