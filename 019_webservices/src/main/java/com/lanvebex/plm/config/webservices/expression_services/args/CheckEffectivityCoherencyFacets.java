/*
 * Parses and validates the JSON payload of an effectivity coherency check into settings that the
 * getters then expose. The constructor does all the work. It turns the string into a JsonObject
 * through ConfigWebServicesHelper, then checks version, the optional flags, view, resources and
 * the optional evolutionAxis in that order. It throws an Exception at the first rule broken, after
 * tracing the message and closing the trace scope. An object that is constructed without error
 * therefore holds version "1.0", a non-null view and at least one entry in the resource map.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWSUtil;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class CheckEffectivityCoherencyFacets {
	 /**
	  * Key passed to every ConfigTrace call in this class, so the constructor's entry, error and
	  * exit are all logged under one key.
	  */
	 private final static String strTraceKey = "ConfigWebServicesModeler";

	 /** Current version of payload( JSON object) sent in input.*/
	 private String sVersion;
		
	 /** Define the Evaluation view (Current or Projected).*/
	 private IConfigExpressionServices.CfgExpressionView view = null;

	 /** Boolean to indicate whether the analysis should be full or not.*/
	 private boolean bRequireFullAnalysis = false;

	 /** Boolean to indicate whether the payload will be with Binaries or not.*/
	 private boolean bWithBinaries = false;
	 
	 /** Instance Pids Mapping with Compiled formula binaries.*/
	 Map<String, String> instancePIDsToCF = new HashMap<String, String> ();
	 
	 /**EvolutionAxisType.*/
	 private IConfigEffectivityAnalysisServices.EvolutionAxisType evolutionAxis = null;
	 
	/**
	 * 
	 * @param strPayload- Inputpayload data received from client side
	 * @throws Exception 
	 */
	public CheckEffectivityCoherencyFacets(String strPayload) throws Exception {
		
		// TraceIn sits outside the try, so each way out of the constructor, normal or by
		// exception, pairs it with one TraceOut (in the catch or at the end).
		ConfigTrace.TraceIn(strTraceKey, "CheckEffectivityCoherencyFacets");
	
		try{
			ConfigWebServicesHelper oConfigWebServicesHelper = new  ConfigWebServicesHelper();
			JsonObject jsonRootObjectTemp = oConfigWebServicesHelper.getJsonObjectFromJsonString(strPayload);

			// A null result or an empty object such as {} is rejected here, before any attribute
			// is looked at.
			if(jsonRootObjectTemp == null || jsonRootObjectTemp.isEmpty()) {
				throw new Exception("Input Json is not valid or empty.");
			}	

			//Parsing of 'version'
			if(!(jsonRootObjectTemp.containsKey("version"))){
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in input.");}
			
			// getString requires a JSON string, and the comparison below is exact, so "1.0" passes
			// while "1" or " 1.0" are rejected.
			sVersion = jsonRootObjectTemp.getString("version");
			if(ConfigWSUtil.isNullOrEmpty(sVersion)){		
				throw new Exception("ERROR : Mandatory attribute \"version\" is null or empty.");}
			if(!(sVersion.equals("1.0"))){
				throw new Exception("ERROR : Given version is incorrect : " + sVersion +", the expected version is : \"1.0\"");
			}

			//Parsing of withBinaries
			if (jsonRootObjectTemp.containsKey("withBinaries") && jsonRootObjectTemp.getString("withBinaries").equals("Yes")) {
				// Only the exact string "Yes" enables binaries; "yes", "YES" or any other string
				// leaves the flag false.
				bWithBinaries = true;
			}
					
			//Parsing of 'requireFullAnalysis'
			if (jsonRootObjectTemp.containsKey("requireFullAnalysis")) {
				// Same rule as withBinaries: only an exact "Yes" sets full analysis, and an absent
				// key keeps the default false.
				String srequireFullAnalysis = jsonRootObjectTemp.getString("requireFullAnalysis");
				if (srequireFullAnalysis.equals("Yes")) {
					bRequireFullAnalysis = true;
				}
			}
			
			//Parsing of view
			if(!(jsonRootObjectTemp.containsKey("view"))) {
				throw new Exception("ERROR : Mandatory attribute \"view\" is not present in input.");
			}
			String strViewValue = jsonRootObjectTemp.getString("view");
			if(ConfigWSUtil.isNullOrEmpty(strViewValue)) {
				throw new Exception("ERROR : Mandatory attribute \"view\" is null or empty.");
			}
			// The match is case-sensitive, so "current" or "projected" end in the unsupported-view
			// exception below.
			if (strViewValue.equals("Current")){
				view = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;
			}
			else if (strViewValue.equals("Projected")){
				view = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
			}
			else {
				throw new Exception("ERROR : Given view is incorrect : " + strViewValue + ", supported views are - Current or Projected");
			}	
			
			//Parsing of 'resources'			
			if(!(jsonRootObjectTemp.containsKey("resources"))) {
				throw new Exception("ERROR : Mandatory attribute \"resources\" is not present in input.");
			}

			// resources must be a non-empty array whose elements are objects, each with a
			// non-empty identifier.
			JsonArray jsonArray = jsonRootObjectTemp.getJsonArray("resources");
			if(ConfigWSUtil.isNullOrEmpty(jsonArray)){		
				throw new Exception("ERROR : Mandatory attribute \"resources\" is null or empty.");}
			for(int i = 0; i < jsonArray.size(); i++) {
				JsonObject jsonObject = jsonArray.getJsonObject(i);
				if(!(jsonObject.containsKey("identifier"))) {
					throw new Exception("ERROR : Mandatory attribute \"identifier\" is not present in input");
}

				String strIdentifier = jsonObject.getString("identifier");
				if(ConfigWSUtil.isNullOrEmpty(strIdentifier)) {
					throw new Exception("ERROR : Mandatory attribute \"identifier\" is null or empty.");
}

				// With binaries each resource must carry compiledExpression, which becomes the map
				// value. Without binaries the identifier maps to null, so the keys still list
				// every resource. A repeated identifier overwrites the earlier entry: two
				// resources "A" leave one key "A" holding the second expression.
				if (bWithBinaries){
					if (jsonObject.containsKey("compiledExpression")) { 
						String sCompiledExpression =jsonObject.getString("compiledExpression");
						instancePIDsToCF.put(strIdentifier, sCompiledExpression);
					}
					else {
						throw new Exception("ERROR : Attribute \"compiledExpression\" should be present as view is set as Yes");
					}
				}
				else {
					instancePIDsToCF.put(strIdentifier, null);
				}
			}
			
			//Parsing of 'evolutionAxis'
			if (jsonRootObjectTemp.containsKey("evolutionAxis")) {
				 // evolutionAxis is optional and stays null when absent. Because the value is
				 // first checked against the two accepted strings, the if/else that follows always
				 // assigns one of the two enum values.
				 String sEvolutionAxisValue = jsonRootObjectTemp.getString("evolutionAxis");
				 if(!"Model Version".equals(sEvolutionAxisValue) && !"Manufacturing Plan".equals(sEvolutionAxisValue)) {
					 throw new Exception("Attribute evolutionAxis value should be either Model Version or Manufacturing Plan.");
				 }
				 if("Model Version".equals(sEvolutionAxisValue))
					 evolutionAxis = IConfigEffectivityAnalysisServices.EvolutionAxisType.MODEL_VERSION;
				 else if("Manufacturing Plan".equals(sEvolutionAxisValue)) 
					 evolutionAxis = IConfigEffectivityAnalysisServices.EvolutionAxisType.MANUFACTURING_PLAN;		
			}	
		}
		catch(Exception ex){
			// The error path logs the message, closes the trace scope and rethrows the same
			// exception, so the caller sees the original message.
			ConfigTrace.Trace(strTraceKey, "ERROR : " + ex.getMessage());
			ConfigTrace.TraceOut(strTraceKey);
			throw ex;					
		}

		ConfigTrace.TraceOut(strTraceKey);
	}	
	
	@Override
	public String toString(){
		// Each line pairs a padded label with its value; view and evolutionAxis are not part of
		// this text.
		String strVersion = "Version                                 - " + sVersion + " \n";
		String strRequireFullAnalysis = "Require full analysis                   - " + bRequireFullAnalysis + " \n";
		String strWithBinaries = "With Binary                             - " + bWithBinaries + " \n";		
		String sInstancesPidsToCF = "Instance PID to Compiled Binary mapping - " + instancePIDsToCF.toString() + " \n";
		return strVersion + strRequireFullAnalysis + strWithBinaries + sInstancesPidsToCF;
	}
	
	public String getVersion(){
		return this.sVersion;
	}
	
	/**
	 * Returns the field itself, so a caller that changes the map changes this object's state.
	 */
	public Map<String, String> getInstancesDetails(){
		return this.instancePIDsToCF;
	}
	
	public boolean getRequireFullAnalysis(){
		return this.bRequireFullAnalysis;
	}
	
	public boolean getWithBinaries(){
		return this.bWithBinaries;
	}
	
	public IConfigExpressionServices.CfgExpressionView getView(){
		return view;
	}
	
	/**
	 * Null when the payload had no evolutionAxis key.
	 */
	public IConfigEffectivityAnalysisServices.EvolutionAxisType getEvolutionAxis(){
		return this.evolutionAxis;
	}
}
