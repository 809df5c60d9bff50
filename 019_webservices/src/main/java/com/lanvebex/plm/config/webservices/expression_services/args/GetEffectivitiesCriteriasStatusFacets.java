/*
 * Reads a JSON request with version "1.0", an optional "withBinaries" of YES or NO, and a required
 * non-empty "instances" array. Each instance is stored as a map from its "pid" to its
 * "compiledExpression". The checks run in that order and stop at the first failure, which is
 * traced and rethrown unchanged. The trace level is closed in finally.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/*
 * 
 * Below are details of created class : 
 * 			To create easy access model for all details.
 * 
 */
public class GetEffectivitiesCriteriasStatusFacets {
	private static final String strTraceKey = "ConfigWebServicesModeler"; 
	private String version;
	/**
	 * The value is null when "compiledExpression" is absent or empty.
	 */
	private Map<String,String> instancesWithBinaries = new HashMap<String,String>(); // will hold pid , compiled expression map
	public GetEffectivitiesCriteriasStatusFacets(String strJSON) throws Exception{
		
		try {
			ConfigTrace.TraceIn(strTraceKey, "GetEffectivitiesCriteriasStatusFacets");
			
			ConfigWebServicesHelper configHelper = new ConfigWebServicesHelper();
			JsonObject jobjInputFromStr = configHelper.getJsonObjectFromJsonString(strJSON);
			
			String strMsg;
			// The empty default makes an absent "withBinaries" behave like NO in the loop below.
			String withBinaries = "";
			
			//Get the version and check its value 
			if(jobjInputFromStr.containsKey("version") == false){
				strMsg = "ERROR : Mandatory attribute \"version\" is not present in the input JSON....!";
				throw new Exception(strMsg);
			}else {
				version = jobjInputFromStr.getString("version");
				if(version == null || version.isEmpty()){
					strMsg = "ERROR : Mandatory attribute \"version\" is Empty or null....!";
					throw new Exception(strMsg);
				}else {
					if(!version.equals("1.0")){
						strMsg = "ERROR : Given version is incorrect : " + version + " The expected version is : \"1.0\"";
						throw new Exception(strMsg);
					}
				}	
			}
			
			//Get the withbinaries and check its value. will be used later on.
			if(jobjInputFromStr.containsKey("withBinaries")) {
				withBinaries = jobjInputFromStr.getString("withBinaries");
				
				// Exact match, so "yes" or "No" is rejected.
				if(withBinaries == null || ((!withBinaries.equals("YES")) && (!withBinaries.equals("NO")))) {
					strMsg = "ERROR : Invalid value for \"withBinaries\" attribute, please provide valid value...!";
					throw new Exception(strMsg);
				}
			}
			
			//verify the instances object
			if(jobjInputFromStr.containsKey("instances") == false){
				strMsg = "ERROR : Mandatory attribute \"instances\" is not present in the input JSON....!";
				throw new Exception(strMsg);
			}else {
				JsonArray jArr = jobjInputFromStr.getJsonArray("instances");
				if(jArr == null || jArr.isEmpty()){
					strMsg = "ERROR : Mandatory attribute \"instances\" is Empty or null....!";
					throw new Exception(strMsg);
				}else {
					int sizeOfArray = jArr.size();	
					for(int i=0;i<sizeOfArray;i++){//for - instances
						//iterate through array
						JsonObject jObj = jArr.getJsonObject(i);
						
						String pidID = null;
						if(jObj.containsKey("pid") == false){
							strMsg = "ERROR : Mandatory attribute \"pid\" is not present in the input JSON....!";
							throw new Exception(strMsg);
						} else {
							// The pid is required but not checked for emptiness, so "" becomes a
							// valid key.
							pidID = jObj.getString("pid");
							// the compiled expression is mandatory when withBinaries is YES
							
							if(withBinaries.equals("YES")) {
								if(jObj.containsKey("compiledExpression") == false) {
									strMsg = "ERROR : Attribute \"compiledExpression\" should be present as withBinaries attribute having value - " + withBinaries;
									throw new Exception(strMsg);
								}
							}
							
							String cEx = null;
							
							// For example, {"pid":"p1","compiledExpression":""} stores p1 mapped
							// to null, the same as when the key is missing.
							if( (jObj.containsKey("compiledExpression")) && (! (jObj.getString("compiledExpression")).isEmpty() ) ) 
								cEx = jObj.getString("compiledExpression");
							
							// A repeated pid overwrites the earlier entry.
							instancesWithBinaries.put(pidID,cEx);
						}
					}//for - instances
				}
				
			}
			
		}catch(Exception ex){
			ConfigTrace.Trace(strTraceKey, "ERROR : "+ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			throw ex;
		}finally{
			ConfigTrace.TraceOut(strTraceKey);	
		}
	}
	
	public String getVersion(){
		return version;
	}
	
	/**
	 * Returns the field itself rather than a copy.
	 */
	public Map<String,String> getInstancesDetails(){
		return instancesWithBinaries;
	}
	
	

}
