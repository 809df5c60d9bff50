/*
 * Turns a JSON request string into the settings for a where-used query over options. The
 * constructor validates the request and fills the fields in a fixed order: the result flags,
 * expression view, version, operator, the "instances" map, then the "selections" map. It stops at
 * the first invalid item by throwing an Exception whose message names that item. The getters only
 * read what the constructor stored. On any failure the cause is traced and then rethrown as a new
 * plain Exception carrying only its message, and the trace level is closed in finally on every
 * path.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ConfigWhereUsedOptionsFacets {
	private String strOperator;
	private String version;
	/**
	 * Stays false unless the request has "detailedResults" equal to "yes" in any letter case.
	 */
	private boolean bDetailedResults = false;
	private boolean bWithBinaries = false;
	private static final String strTraceKey ="ConfigWebServicesModeler";
	/**
	 * Default view, replaced only when "expressionView" is Projected or Source.
	 */
	ConfigurationConstants.ExpressionView view = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_CURRENT ;
	/**
	 * Maps physicalID to compiled expression text; the value is null unless withBinaries was
	 * "yes". A repeated physicalID overwrites the earlier entry.
	 */
	Map<String,String> instancePidAndBinaryDetailsMap = new HashMap<>();
	/**
	 * Maps optionID to modelID, with null when an element has no "modelID"; a repeated optionID
	 * keeps the last modelID.
	 */
	Map<String,String> optionPidAndModelIdMap = new HashMap<>();
	/**
	 * Set only after strOperator has passed validation.
	 */
	IConfigExpressionsEngineServices.cfgOptionsOperator operator;
	public ConfigWhereUsedOptionsFacets(String strJSON) throws Exception{
		try {
			ConfigTrace.TraceIn(strTraceKey, "ConfigWhereUsedOptionsFacets");
			ConfigTrace.Trace(strTraceKey, "ConfigWhereUsedOptionsFacets strJSON : |" + strJSON + " |");
			ConfigWebServicesHelper configHelper = new ConfigWebServicesHelper();
			JsonObject jobjInputFromStr = configHelper.getJsonObjectFromJsonString(strJSON);
			// Both conditions are needed because getString throws when the key is absent; a
			// non-string value also throws and ends up in the catch below.
			if( (jobjInputFromStr.containsKey("detailedResults")) && 
				(jobjInputFromStr.getString("detailedResults").equalsIgnoreCase("yes")) )
			{
				bDetailedResults = true;
			}
			// withBinaries is read before the instances loop because that loop depends on it.
			if( (jobjInputFromStr.containsKey("withBinaries")) && 
					(jobjInputFromStr.getString("withBinaries").equalsIgnoreCase("yes")) )
			{
				bWithBinaries = true;
			}
			
			// If "expressionView" is absent this empty string fails the check below, so the
			// request is rejected even though the field has a default.
			String strview = "";
			if(jobjInputFromStr.containsKey("expressionView"))
				strview = jobjInputFromStr.getString("expressionView");
				
			// Case-insensitive, so "current" and "PROJECTED" are accepted.
			if( ! ( strview.equalsIgnoreCase("Current") || strview.equalsIgnoreCase("Projected") || strview.equalsIgnoreCase("Source") ) )
				throw new Exception("ERROR : Given view is invalid : "+strview+" . Expected values : Current or Projected or Source");
				
			// "Current" in any case matches neither branch and keeps the default.
			if( "Projected".equalsIgnoreCase(strview))
				view = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_PROJECTED;
			else if( "Source".equalsIgnoreCase(strview))
				view = ConfigurationConstants.ExpressionView.CFG_EXPRVIEW_SOURCE;
		
			String strMsg = "" ;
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
					// Exact match, so "1.00" or " 1.0" is rejected.
					if(!version.equals("1.0")){
						strMsg = "ERROR : Given version is incorrect : " + version + " The expected version is : \"1.0\"";
						throw new Exception(strMsg);
					}
				}	
			}
			
			//Get the operator and check its value
			if(jobjInputFromStr.containsKey("operator") == false){
				strMsg = "ERROR : Mandatory attribute \"operator\" is not present in the input JSON....!";
				throw new Exception(strMsg);
			}else {
				strOperator = jobjInputFromStr.getString("operator");
				if(strOperator == null || strOperator.isEmpty()){
					strMsg = "ERROR : Mandatory attribute \"operator\" is Empty or null....!";
					throw new Exception(strMsg);
				}else {
					// Case-insensitive, so "and" and "Or" pass.
					if(! ( strOperator.equalsIgnoreCase("AND") || strOperator.equalsIgnoreCase("OR") ) ){
						strMsg = "ERROR : Given operator is incorrect : " + strOperator + " The expected operator is : \"AND\" or \"OR\"";
						throw new Exception(strMsg);
					}
				}	
			}
			
			// Because validation already ran, the else branch only ever receives AND in some
			// letter case.
			if( "OR".equalsIgnoreCase(strOperator))
				operator = IConfigExpressionsEngineServices.cfgOptionsOperator.OR;
			else
				operator = IConfigExpressionsEngineServices.cfgOptionsOperator.AND;
			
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
					// Each element must be a JSON object; getJsonObject throws on anything else.
					for(int i=0;i<sizeOfArray;i++){//for - instances
						//iterate through array
						JsonObject jObj = jArr.getJsonObject(i);
						String strpidID = jObj.getString("physicalID");
						String strBinary = null;
						if((strpidID == null) ||(strpidID.isEmpty() )){
							strMsg = "ERROR : Mandatory attribute \"physicalID\" is Empty or null....!";
							throw new Exception(strMsg);
						} else {
							// When binaries are requested, every instance must carry
							// "V_CompiledExpression"; its value is stored as given, even if empty.
							if( bWithBinaries ) {
								if (jObj.containsKey("V_CompiledExpression")) {
									strBinary = jObj.getString("V_CompiledExpression");
								} else {
									strMsg = "ERROR : Attribute \"V_CompiledExpression\" should be present in the input Json for pid - \"" + strpidID + "\" as compiledBinaries = yes";
									throw new Exception(strMsg);
								}  
							} 
							instancePidAndBinaryDetailsMap.put(strpidID, strBinary);
						}
						
					}//for - instances
				}
				
			}
			
			//verify the selections object
			if(jobjInputFromStr.containsKey("selections") == false){
				strMsg = "ERROR : Mandatory attribute \"selections\" is not present in the input JSON....!";
				throw new Exception(strMsg);
			}else {
				JsonArray jArr = jobjInputFromStr.getJsonArray("selections");
				if(jArr == null || jArr.isEmpty()){
					strMsg = "ERROR : in \"ConfigWhereUsedOptionsFacets\" - Mandatory attribute \"selections\" is Empty or null....!";
					throw new Exception(strMsg);
				}else {
					// modelID is declared outside the loop, so it is reset for each element;
					// otherwise an element without "modelID" would inherit the previous element's
					// value.
					String strpidID = null;
					String modelID = null;
					int sizeOfArray = jArr.size();	
					for(int i=0;i<sizeOfArray;i++){//for - selections
						//iterate through array
						JsonObject jObj = jArr.getJsonObject(i);
						strpidID = jObj.getString("optionID");
						modelID = null;
						if((strpidID == null) ||(strpidID.isEmpty() )){
							strMsg = "ERROR : Mandatory attribute \"optionID\" is Empty or null....!";
							throw new Exception(strMsg);
						} else {
							if(jObj.containsKey("modelID")) {
								modelID = jObj.getString("modelID");
							}
							
						}
						optionPidAndModelIdMap.put(strpidID,modelID);
					}//for - selections
				}
				
			}
			
		}catch (Exception ex) {
			ConfigTrace.Trace(strTraceKey,ex.getMessage());
			ConfigTrace.Trace(strTraceKey,ex);
			// Only the message survives, for example "ERROR : Given operator is incorrect : XOR
			// ..."; the original exception type and stack are kept only in the trace.
			throw new Exception(ex.getMessage());
		}finally {
			// Runs on both success and failure, so the trace level opened at the start is always
			// closed.
			ConfigTrace.TraceOut(strTraceKey);
			
		}
		
	}
	
	public IConfigExpressionsEngineServices.cfgOptionsOperator getcfgOptionsOperator(){ 
		return operator;
	}

	public String getVersion(){ 
		return version;
	}
	public boolean getDetailedResults(){ 
		return bDetailedResults;
	}
	
	public boolean getWithBinaries(){
		return bWithBinaries;
	}
	
	/**
	 * Returns the field itself, so changes a caller makes are seen by every other holder of this
	 * object.
	 */
	public Map<String,String> getInstancePidAndBinaryDetailsMap(){
		return instancePidAndBinaryDetailsMap;
	}
	public Map<String,String> getOptionPidAndModelIdMap(){
		return optionPidAndModelIdMap;
	}
	
	public ConfigurationConstants.ExpressionView getExpressionView() 
	{
		return view;
	}
}
