package com.lanvebex.plm.config.webservices.navigation_services.output;

import com.lanvebex.vplm.config.CVServices.ConfigCloudViewServices.InstanceInformation;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgExpressionStatus;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgOccurencesGlobalResult;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgPartiallyFalseDetailedStatus;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.ResultComputeOccsXMLs;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.ResultComputeOccsXMLs.ResultOccXML;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.EvolutionCriterionUsage;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.ModelVersionUsageResult;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

/**
 * This Class contains methods to form the JSON output of the Navigation services.
 * 
 */
public class NavigationServicesOutputBuilder {
	
	// Key for trace
	private static final String strTraceKey = "ConfigWebServicesModeler";

	private JsonBuilderFactory factory = null;

	public NavigationServicesOutputBuilder() {
		// A null configuration gives builders with default settings. The same factory is reused
		// for every builder this class creates.
		factory = Json.createBuilderFactory(null);
	}
	
	/**
	 * This method returns the JSON builder Object which will be the output of the invoked service to get Effectivity Validity Status on
	 * instances based on filtering criteria. 
	 * 
	 * @param context {@link matrix.db.Context}
	 * @param version used to get model version of JSON build.
	 * @param modelType used to retrieve the final result based on Model Type specified.
	 * @param viewType used to retrieve the final result based on view Type specified.
	 * @param result {@link CfgExpressionStatus} Status of the effectivity validity of each Instance (for both Variant part and Evolution part).
	 * @param detailedStatusResults {@link CfgPartiallyFalseDetailedStatus} Detailed Status of Instance which is PartiallyFalse.
	 *  
	 * @return {@link JsonObjectBuilder} Output JSON Builder Object.
	 * @throws Exception
	 */
	public JsonObjectBuilder getEffectivityValidityStatusOutputBuilder(Context context, String version, String modelType, String viewType,
																	   Map<String, CfgExpressionStatus> result,
																	   Map<String, CfgPartiallyFalseDetailedStatus> detailedStatusResults) throws Exception {
		ConfigTrace.TraceIn(strTraceKey,"getEffectivityValidityStatusOutputBuilder");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
	
		try {
			jObjectBuilder.add("version", version);
			
			 JsonArrayBuilder jArrBuilder = factory.createArrayBuilder();
			
			// Every status passed in, including the ones inside detailStatusResults, must be one
			// of these eight keys. For any other value get returns null, the toString call throws
			// NullPointerException, and the catch below rethrows it.
			HashMap<CfgExpressionStatus, String> hmEffectivityValidityStatus = new HashMap<CfgExpressionStatus, String>();
			hmEffectivityValidityStatus.put(CfgExpressionStatus.FALSE_EXPRESSION, "false");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.NO_Eff, "noEffectivity");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.NO_Expression, "noExpression");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION, "partiallyFalse");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.PARTIALLY_FALSE_LegacyEff, "partiallyFalseLegacyEffectivity");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.VALID_EXPRESSION, "valid");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.VALID_LegacyEff, "validLegacyEffectivity");
			hmEffectivityValidityStatus.put(CfgExpressionStatus.NotRelevant, "notRelevant");

			for(Entry<String, CfgExpressionStatus> entry : result.entrySet()) {
				JsonObjectBuilder jObjectBuilderInst = factory.createObjectBuilder();
				// Each instance becomes its own one-key object, so the array looks like
				// [{"pid1":"valid"},{"pid2":"noEffectivity"}] rather than a single map.
				jObjectBuilderInst.add(entry.getKey(),hmEffectivityValidityStatus.get(entry.getValue()).toString());
				jArrBuilder.add(jObjectBuilderInst.build());
			}
			jObjectBuilder.add("instances", jArrBuilder.build());
			
			// The "details" key appears only when partially-false details exist. With a null or
			// empty map the output holds just version and instances.
			if(null != detailedStatusResults && !detailedStatusResults.isEmpty() && detailedStatusResults.size() > 0) {
				
				// These builders are created once and shared by every detail entry.
				// jCurrentObjBuilder and jProjectObjBuilder are filled by either the Evolution
				// branch or the ConfigChange branch for a given entry, never both, because those
				// branches exclude each other.
				JsonArrayBuilder jSubResArrBuilder = factory.createArrayBuilder();
				JsonObjectBuilder jSubResObjBuilder = factory.createObjectBuilder();
				JsonObjectBuilder jEvolutionObjBuilder = factory.createObjectBuilder();
				JsonObjectBuilder jCurrentObjBuilder = factory.createObjectBuilder();
				JsonObjectBuilder jProjectObjBuilder = factory.createObjectBuilder();
				JsonObjectBuilder jVariantObjBuilder = factory.createObjectBuilder();
				JsonObjectBuilder jConfigChangeObjBuilder = factory.createObjectBuilder();
				
				for(Entry<String, CfgPartiallyFalseDetailedStatus> pFDEntry : detailedStatusResults.entrySet()) {
					jSubResObjBuilder.add("pid", pFDEntry.getKey());
					
					CfgPartiallyFalseDetailedStatus pfdValue = pFDEntry.getValue();
					if(!CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION.equals(pfdValue.m_LegacyEffStatus)) {
						
					
						// modelType "Evolution" or "All" selects this part. Any other value,
						// including null, skips it, since the literal is the receiver of equals.
						if(("Evolution").equals(modelType) || ("All").equals(modelType)) {
							jEvolutionObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_evolutionStatus).toString());
													
							// viewType "Current" or "All" adds the Current sub-object. "Projected"
							// or "All" adds the Projected one. Any other value gives an Evolution
							// object holding only its status.
							if(("Current").equals(viewType) || ("All").equals(viewType)) {
								jCurrentObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_CurrentViewStatus).toString());
								String[] strModelsForCurrView = pfdValue.m_FalseModelsForCurrentView;
								if(null != strModelsForCurrView && strModelsForCurrView.length > 0) {
									JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
									 for (int j = 0; j < strModelsForCurrView.length; j++) {
										 jModelsArrBldr.add(strModelsForCurrView[j]);
									 }
									 jCurrentObjBuilder.add("falseModels", jModelsArrBldr.build());
								}else {
									JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
									jCurrentObjBuilder.add("falseModels", jModelsArrBldr.build());
								}
								jEvolutionObjBuilder.add("Current", jCurrentObjBuilder.build());
							}
							if(("Projected").equals(viewType) || ("All").equals(viewType)) {
								jProjectObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_ProjectedViewStatus).toString());
								
								String[] strModelsForProjView = pfdValue.m_FalseModelsForProjectedView;
								if(null != strModelsForProjView && strModelsForProjView.length > 0) {
									 JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
									 for (int j = 0; j < strModelsForProjView.length; j++) {
										 jModelsArrBldr.add(strModelsForProjView[j]);
									 }
									 jProjectObjBuilder.add("falseModels", jModelsArrBldr.build());
								}else {
									JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
									jProjectObjBuilder.add("falseModels", jModelsArrBldr.build());
								}
								jEvolutionObjBuilder.add("Projected", jProjectObjBuilder.build());
								
							}
							jSubResObjBuilder.add("Evolution", jEvolutionObjBuilder.build());
						}
					}
					if(!CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION.equals(pfdValue.m_LegacyEffStatus)) {
						// The Variant part uses the same modelType rule as Evolution, with
						// "Variant" or "All", and is independent of viewType.
						if(("Variant").equals(modelType) || ("All").equals(modelType)) {
							jVariantObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_variantStatus).toString());
							String[] strModelsVariant = pfdValue.m_FalseModelsForVariant;
							if(null != strModelsVariant && strModelsVariant.length > 0) {
								JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
								for (int j = 0; j < strModelsVariant.length; j++) {
									jModelsArrBldr.add(strModelsVariant[j]);
								}
								jVariantObjBuilder.add("falseModels", jModelsArrBldr.build());
							}else {
								JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
								jVariantObjBuilder.add("falseModels", jModelsArrBldr.build());
							}
							jSubResObjBuilder.add("Variant", jVariantObjBuilder.build());
						}
					}
					
					//ConfigChange Object
					
					if(CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION.equals(pfdValue.m_LegacyEffStatus)) {
						
						// This status is always "partiallyFalse", because the branch is entered
						// only when m_LegacyEffStatus is PARTIALLY_FALSE_EXPRESSION.
						jConfigChangeObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_LegacyEffStatus).toString());
						
						if(("Current").equals(viewType) || ("All").equals(viewType)) {
							jCurrentObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_CurrentViewStatus).toString());
							String[] strModelsForCurrView = pfdValue.m_FalseModelsForCurrentView;
							if(null != strModelsForCurrView && strModelsForCurrView.length > 0) {
								JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
								 for (int j = 0; j < strModelsForCurrView.length; j++) {
									 jModelsArrBldr.add(strModelsForCurrView[j]);
								 }
								 jCurrentObjBuilder.add("falseModels", jModelsArrBldr.build());
							}else {
								JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
								jCurrentObjBuilder.add("falseModels", jModelsArrBldr.build());
							}
							jConfigChangeObjBuilder.add("Current", jCurrentObjBuilder.build());
						}
						if(("Projected").equals(viewType) || ("All").equals(viewType)) {
							jProjectObjBuilder.add("status", hmEffectivityValidityStatus.get(pfdValue.m_ProjectedViewStatus).toString());
							
							String[] strModelsForProjView = pfdValue.m_FalseModelsForProjectedView;
							if(null != strModelsForProjView && strModelsForProjView.length > 0) {
								 JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
								 for (int j = 0; j < strModelsForProjView.length; j++) {
									 jModelsArrBldr.add(strModelsForProjView[j]);
								 }
								 jProjectObjBuilder.add("falseModels", jModelsArrBldr.build());
							}else {
								JsonArrayBuilder jModelsArrBldr = factory.createArrayBuilder();
								jProjectObjBuilder.add("falseModels", jModelsArrBldr.build());
							}
							jConfigChangeObjBuilder.add("Projected", jProjectObjBuilder.build());
							
						}
						jSubResObjBuilder.add("ConfigChange", jConfigChangeObjBuilder.build());
						
					}
					// Adding the builder itself builds it here, so whatever was added to
					// jSubResObjBuilder for this entry goes into the array at this point.
					jSubResArrBuilder.add(jSubResObjBuilder);
				}
				jObjectBuilder.add("details", jSubResArrBuilder.build());
			}
		}catch(Exception e) {
			// The exception is traced and rethrown unchanged. The finally block pairs TraceOut
			// with the TraceIn on both the normal and the failing path.
			ConfigTrace.Trace(strTraceKey,"Execution Failed....!");
			ConfigTrace.Trace(strTraceKey,e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jObjectBuilder;
	}
	
	/**
	 * This method returns JSON Builder Object which will be the output of the invoked service to check if an instance belongs to frozen evolution.
	 * 
	 * @param version used to get model version of JSON build. 
	 * @param listInstPID list of Instance PID.
	 * @param mResultFreezeEvolResult Map containing the Instance and Boolean values to indicate if Instance belongs to Frozen Evolution or not.
	 * @return {@link JsonObjectBuilder} Output JSON Builder Object.
	 * @throws Exception
	 */
	public JsonObjectBuilder getOutput_InstancesBelongToFrozenEvolution(String version, List<String> listInstPID, Map<String, Boolean> mResultFreezeEvolResult) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getOutput_InstancesBelongToFrozenEvolution");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		
		try {
			
			jObjectBuilder.add("version", version);
			JsonArrayBuilder jArrBuilder = factory.createArrayBuilder();
			
			// Output follows the order of listInstPID, and a repeated PID gives a repeated entry.
			// A PID with no result gets an errorMessage instead of failing the whole call.
			for(String instPid : listInstPID) {
				 JsonObjectBuilder jSubObjBuilder = factory.createObjectBuilder();
				 jSubObjBuilder.add("identifier", instPid);
				 if(mResultFreezeEvolResult.containsKey(instPid)) {
					 Boolean blnIsFrozenEvol = mResultFreezeEvolResult.get(instPid);
					 
					 ConfigTrace.Trace(strTraceKey, "Output from the modeler API - Instance physical id : "+instPid +", is frozen evolution : "+blnIsFrozenEvol);
					 
					 // Each value in the map must be non-null, since unboxing a null Boolean here
					 // throws NullPointerException.
					 jSubObjBuilder.add("isFrozenEvolution", blnIsFrozenEvol?"Yes":"No");
				 }else {
					 ConfigTrace.Trace(strTraceKey, "This physical id is not valid. - "+instPid);
					 jSubObjBuilder.add("errorMessage", "This physical id is not valid.");
				 }
				 jArrBuilder.add(jSubObjBuilder.build());
			}
			jObjectBuilder.add("resources", jArrBuilder.build());
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "Exceution Failed - "+e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return jObjectBuilder;
	}
	
	/**
	 * This method returns JSON Builder Object which will be the output of the invoked service to get the Effectivity Expression for an Occurrence.
	 * 
	 * @param version used to get model version of JSON build. 
	 * @param bTextView to identify about the flag set to get Text View or XML View of Effectivity Expression results.
	 * @param strViewType used to identify which View type is given by the user to get Effectivity Results.
	 * @param resultXMLs result Object which contains the Effectivity Expressions of the Occurrences.
	 * @param mOccReleausePIDs Map of Occurrence IDs and their release instance PIDs
	 * @return {@link JsonObjectBuilder} Output JSON Builder Object. 
	 * @throws Exception
	 */
	public JsonObjectBuilder getOutput_getOccurrencesEffectivities(String version, boolean bTextView,String strViewType, ResultComputeOccsXMLs resultXMLs, Map<String, List<String>> mOccReleausePIDs) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getOutput_getOccurrencesEffectivities");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		
		try {
			jObjectBuilder.add("version", version);
			
			ConfigTrace.Trace(strTraceKey, "Result of the modeler API computeOccsEvolXMLs() - "+resultXMLs);
			
			// When resultXMLs is null the "occurrences" key is left out entirely. When its list is
			// null or empty, "occurrences" is an empty object.
			if(null != resultXMLs) {
				List<ResultOccXML> lResultOccXMLs = resultXMLs.resultsXMLs;
				JsonObjectBuilder jSubObjBuilder = factory.createObjectBuilder();
				
				
				if(null != lResultOccXMLs && !lResultOccXMLs.isEmpty()) {
					for(ResultOccXML resultOccXML : lResultOccXMLs) {
						if(null != resultOccXML) {
							ConfigTrace.Trace(strTraceKey, "Result of the modeler API computeOccsEvolXMLs() for each path - "+resultOccXML.toString());
							String strOccID = resultOccXML.occID;
							
							// mOccReleausePIDs must be non-null. An occurrence absent from it
							// still gets an instancePIDs entry, written as an empty array.
							List<String> listReleasePIDs = mOccReleausePIDs.get(strOccID);
							 

							// bTextView selects the text form of both expressions. Otherwise the
							// XML form is used.
							String strXMLTXTEffExpr = bTextView?resultOccXML.TXT_evol_current:resultOccXML.XML_evol_current;
							String strXMLTXTProjEffExpr = bTextView?resultOccXML.TXT_evol_projected:resultOccXML.XML_evol_projected;
							String strStatus = "";
							CfgOccurencesGlobalResult result = resultOccXML._status;
							// Any result other than Succeeded, including null, is reported as
							// "Failed". Calling equals on the constant keeps a null status from
							// throwing.
							if(CfgOccurencesGlobalResult.Succeeded.equals(result)) {
								strStatus = "Succeed";
							}else {
								strStatus = "Failed";
							}
							ConfigTrace.Trace(strTraceKey, "Result of the modeler API computeOccsEvolXMLs() for path "+strOccID+" - "+resultOccXML.toString());
							JsonArrayBuilder jInstBuilder = factory.createArrayBuilder();
							
							if(null != listReleasePIDs && !listReleasePIDs.isEmpty()) {
								for(String strReleasePID : listReleasePIDs) {
									jInstBuilder.add(strReleasePID);
								}
							}
							 JsonObjectBuilder jSubResObjBuilder = factory.createObjectBuilder();
							 jSubResObjBuilder.add("instancePIDs", jInstBuilder.build()) ;
							 jSubResObjBuilder.add("status", strStatus);
							 
							 if(("Current").equals(strViewType) || ("All").equals(strViewType)) {
								 // JsonObjectBuilder.add throws NullPointerException on a null
								 // String value. The expression for each requested view must
								 // therefore be non-null.
								 jSubResObjBuilder.add("current_evolution_expression", strXMLTXTEffExpr);
							 }
							 if(("Projected").equals(strViewType) || ("All").equals(strViewType)) {
								 jSubResObjBuilder.add("projected_evolution_expression", strXMLTXTProjEffExpr);
							 }
							 // Occurrences are keyed by occID. If two results share an occID, the
							 // later one replaces the earlier one, because JsonObjectBuilder.add
							 // replaces an existing name.
							 jSubObjBuilder.add(strOccID, jSubResObjBuilder.build());
						}
					}
				}
				jObjectBuilder.add("occurrences", jSubObjBuilder.build());
			}
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "Exceution Failed - "+e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
			
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return jObjectBuilder;
	}
	
	/**
	 * This method returns JSON Builder Object which will be the output of the invoked service to get Impacted Instances by Evolution Criteria usage.
	 * 
	 * @param context {@link matrix.db.Context}
	 * @param version used to get model version of JSON build.
	 * @param evolutionCriterionUsage {@link EvolutionCriterionUsage} Evolution Criterion Usage.
	 * @param impactedInstances {@link ModelVersionUsageResult} Object containing the result of Impacted Instances.
	 * @return {@link JsonObjectBuilder} 
	 * @throws Exception
	 */
	public JsonObjectBuilder getOutput_getImpactedInstancesFromEvolutions(Context context, String version, EvolutionCriterionUsage evolutionCriterionUsage, Map<String, List<ModelVersionUsageResult>> impactedInstances) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getOutput_getImpactedInstancesFromEvolutions");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		try {
			jObjectBuilder.add("version", version);
			if(null != impactedInstances && !impactedInstances.isEmpty()) {
				// Each evolution PID becomes a key. A null or empty result list gives an empty
				// object for that PID rather than omitting it.
				for(String strEvolPID : impactedInstances.keySet()) {
					JsonObjectBuilder jSubObjBuilder = factory.createObjectBuilder();
					List<ModelVersionUsageResult> lVersionResults = impactedInstances.get(strEvolPID);
					
					if(null != lVersionResults && !lVersionResults.isEmpty()) {
						JsonArrayBuilder jArrayMenByBuilder = factory.createArrayBuilder();
						JsonArrayBuilder jArrayInByBuilder = factory.createArrayBuilder();
						for(ModelVersionUsageResult modelVersionUsageResult : lVersionResults){
							
							
							EvolutionCriterionUsage _evolutionCriterionUsage = modelVersionUsageResult.evolutionCriterionUsage;
							JsonObjectBuilder jSubResObjBuilder = factory.createObjectBuilder();
							jSubResObjBuilder.add("instancePID", modelVersionUsageResult.instancePID);
							jSubResObjBuilder.add("parentReferencePID", modelVersionUsageResult.parentRefPID);
							jSubResObjBuilder.add("childReferencePID", modelVersionUsageResult.childRefPID);
							
							// Only per-result usages MENTIONED and INCLUDED are collected. A
							// result with any other usage is dropped from both arrays.
							if(_evolutionCriterionUsage.equals(EvolutionCriterionUsage.MENTIONED)){
								 jArrayMenByBuilder.add(jSubResObjBuilder.build());
							}else if(_evolutionCriterionUsage.equals(EvolutionCriterionUsage.INCLUDED)){
								jArrayInByBuilder.add(jSubResObjBuilder.build());
							}
							
						}
						// The requested usage, not the per-result one, decides which arrays
						// appear. With BOTH, both keys are written. With any other value the
						// evolution gets an empty object. This argument must not be null, because
						// equals is called on it.
						if(evolutionCriterionUsage.equals(EvolutionCriterionUsage.MENTIONED)) {
							jSubObjBuilder.add("mentionedBy", jArrayMenByBuilder.build());
						}else if(evolutionCriterionUsage.equals(EvolutionCriterionUsage.INCLUDED)) {
							jSubObjBuilder.add("includedBy", jArrayInByBuilder.build());
						}else if(evolutionCriterionUsage.equals(EvolutionCriterionUsage.BOTH)) {
							jSubObjBuilder.add("mentionedBy", jArrayMenByBuilder.build());
							jSubObjBuilder.add("includedBy", jArrayInByBuilder.build());
						}
					}
					jObjectBuilder.add(strEvolPID, jSubObjBuilder.build());
				}
			}
			
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jObjectBuilder;
	}

	/**
	 * This method returns JSON Builder Object which will be the output of the invoked service to get Instance related to an Evolution.
	 * 
	 * @param ctx {@link matrix.db.Context}
	 * @param version used to get model version of JSON build.
	 * @param setEvoPIDs set of Evolution IDs.
	 * @param mapEvoRefOccs Map containing the Evolution ID and its respective Instances.
	 * @return {@link JsonObjectBuilder}
	 * @throws Exception
	 */
	public JsonObjectBuilder getOutput_getInstancesFromEvolutions(Context ctx, String version, Set<String> setEvoPIDs, Map<String, List<InstanceInformation>> mapEvoRefOccs) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getOutput_getInstancesFromEvolutions");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		try {
			jObjectBuilder.add("version", version);
			
			// Every requested evolution PID appears as a key. A PID missing from mapEvoRefOccs, or
			// mapped to a null or empty list, gets an empty array.
			for(String strEvoPID : setEvoPIDs) {
				JsonArrayBuilder jArrayBuiler = factory.createArrayBuilder();
				if(mapEvoRefOccs.containsKey(strEvoPID)) {
					
					List<InstanceInformation> lInstInfo = mapEvoRefOccs.get(strEvoPID);
					
					if(null != lInstInfo && !lInstInfo.isEmpty()) {
						for(InstanceInformation ii : lInstInfo) {
							jArrayBuiler.add(ii.getInstancePID());
						}
					}
				}
				jObjectBuilder.add(strEvoPID, jArrayBuiler.build());
			}
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jObjectBuilder;
	}
	
	/**
	 * This method returns JSON Builder Object which will be the output of the invoked service to retrieve all logical Engineering VPMReferences with the top Engineering Variant Feature on which a Variant Option value is available.
	 * 
	 * @param context {@link matrix.db.Context}
	 * @param version used to get model version of JSON build.
	 * @param result result Map containing the Engineering Variant Feature and Options are available for it.
	 * @param bundleWithProperties Map containing the properties of each Engineering Variant Feature and Option.
	 * 
	 * @return {@link JsonObjectBuilder}
	 * @throws Exception
	 */
	public JsonObjectBuilder getOutput_GetAvailableFeaturesAndOptions(Context context, String version, Map<String, Map<String,List<String>>> result, Map<String, Map<String,String>> bundleWithProperties) throws Exception{
		ConfigTrace.TraceIn(strTraceKey, "getOutput_GetAvailableFeaturesAndOptions");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		try {
			jObjectBuilder.add("version", version);
			JsonArrayBuilder jArrBuilder = factory.createArrayBuilder();
			// A null or empty result still yields an empty "result" array, not a missing key.
			if(null != result && !result.isEmpty()) {
				for(String modelPID : result.keySet()) {
					JsonObjectBuilder jObjectBuilderMod = factory.createObjectBuilder();
					JsonArrayBuilder jArrBuilderModels = factory.createArrayBuilder();
					Map<String, List<String>> variantWithStrings = result.get(modelPID);
					for(String evolPID : variantWithStrings.keySet()) {
						// Every feature PID and option value in result must have a properties map
						// in bundleWithProperties. The attribute helpers iterate that map and
						// throw on null.
						Map<String, String> mapVariantDetails = bundleWithProperties.get(evolPID);
						// A builder is returned rather than a built object, so that "options" can
						// still be added to it below.
						JsonObjectBuilder jObjBuilderVariants = this.getVariantAttributes(mapVariantDetails);
						JsonArrayBuilder jArrBuilderOptions = factory.createArrayBuilder();
						List<String> variantValues = variantWithStrings.get(evolPID);
						for(String strVarVal : variantValues) {
							Map<String, String> mapVariantOptionDetails = bundleWithProperties.get(strVarVal);
							JsonObject jObjVarVal = this.getVariantValueAttributes(mapVariantOptionDetails);
							jArrBuilderOptions.add(jObjVarVal);
						}
						jObjBuilderVariants.add("options",jArrBuilderOptions.build());
						jArrBuilderModels.add(jObjBuilderVariants.build());
					}
					
					jObjectBuilderMod.add("modelPID", modelPID);
					jObjectBuilderMod.add("features", jArrBuilderModels.build());
					jArrBuilder.add(jObjectBuilderMod.build());
				}
				
				
			}
			jObjectBuilder.add("result", jArrBuilder.build());
			
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return jObjectBuilder;
	}
	
	/**
	 * This method returns JSON Object Builder which will be used in getAvailableFeatureAndOptions service to show variants details of the Engineering Feature.
	 * 
	 * @param Attributes Map containing the Selectable details of the Engineering Feature or Options.
	 * @return {@link JsonObjectBuilder}  
	 * @throws Exception
	 */
	private JsonObjectBuilder getVariantAttributes(Map<String, String> Attributes) throws Exception{
		
		List<String> listVariantExportProperties = new ArrayList<>();
		listVariantExportProperties.add("type");
		listVariantExportProperties.add("name");
		listVariantExportProperties.add("revision");
		listVariantExportProperties.add("id");
		listVariantExportProperties.add("physicalid");
		listVariantExportProperties.add("logicalId");
		listVariantExportProperties.add("current");
		listVariantExportProperties.add("selectionType");
		listVariantExportProperties.add("originated");
		listVariantExportProperties.add("displayValue");
		listVariantExportProperties.add("selectionCriteria");
		listVariantExportProperties.add("sequenceOrder");
		listVariantExportProperties.add("featureType");
		listVariantExportProperties.add("type_NLS");
		listVariantExportProperties.add("current_NLS");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		// Only keys in the export list are copied, and other attributes are dropped silently.
		// Order follows the attribute map's iteration order, not this list. Each copied value must
		// be non-null, or add throws.
		for(String key : Attributes.keySet()) {
			String value = Attributes.get(key);
			if(listVariantExportProperties.contains(key) ) {
				jObjectBuilder.add(key, value);
			}
			
		}
		return jObjectBuilder;
	}
	
	/**
	 * This method  returns JSON Object which will be used in getAvailableFeatureAndOptions service to show variant Value detail of the selectable options.
	 * 
	 * @param Attributes Map containing the Selectable details of the Option.
	 * @return {@link JsonObject}
	 * @throws Exception
	 */
	private JsonObject getVariantValueAttributes(Map<String, String> Attributes) throws Exception{
		// The option list differs from the feature list. It adds parentRelId, parentRelLogicalId
		// and default, and omits revision, logicalId, selectionType, selectionCriteria and
		// featureType.
		List<String> listVariantValueExportProperties = new ArrayList<>();
		listVariantValueExportProperties.add("type");
		listVariantValueExportProperties.add("name");
		listVariantValueExportProperties.add("id");
		listVariantValueExportProperties.add("physicalid");
		listVariantValueExportProperties.add("parentRelId");
		listVariantValueExportProperties.add("parentRelLogicalId");
		listVariantValueExportProperties.add("current");
		listVariantValueExportProperties.add("default");
		listVariantValueExportProperties.add("sequenceOrder");
		listVariantValueExportProperties.add("originated");
		listVariantValueExportProperties.add("displayValue");
		listVariantValueExportProperties.add("type_NLS");
		listVariantValueExportProperties.add("current_NLS");
		JsonObjectBuilder jObjectBuilder = factory.createObjectBuilder();
		for(String key : Attributes.keySet()) {
			String value = Attributes.get(key);
			if(listVariantValueExportProperties.contains(key)) {
				jObjectBuilder.add(key, value);
			}
		}
		
		// Options need nothing added after filtering, so the finished object is returned.
		return jObjectBuilder.build();
	}
}
