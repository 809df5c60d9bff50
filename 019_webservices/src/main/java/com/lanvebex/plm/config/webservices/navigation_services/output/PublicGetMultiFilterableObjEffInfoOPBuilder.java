/*
 * Turns per-object effectivity results, keyed by object id, into a JSON object whose
 * "effectivitiesContent" array holds one entry per map entry, in the map's iteration order. A
 * failed object gets only its id and an "ERROR" value. A successful object gets "hasEffectivity",
 * and "isFilterable" when the result is a PublicJsonOutputUtil. When it also has effectivity, its
 * expressions are added: ConfigChange expressions per timeframe take priority, and Evolution
 * per-timeframe expressions plus the single Variant expression are read only when no ConfigChange
 * expression exists. Any exception is traced and rethrown.
 */
package com.lanvebex.plm.config.webservices.navigation_services.output;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.plm.config.webservices.utils.PublicJsonOutputUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class used to get JsonObjectBuilder for Get Effectivities Information service
 */
public class PublicGetMultiFilterableObjEffInfoOPBuilder {

	/**
	 * Trace key
	 */
	private static final String strTraceKey="ConfigWebServicesModeler";
	
	/**
	 * This Method returns JsonObjectBuilder for Multi Filterable Objects Effectivity information in given timeframes
	 * @param objectJsonOutputMaps : Final Map collection of elements with input JSON attributes details
	 * @param timeframes : List of timeframes - Current , Projected
	 * @param effectivityFormat : Format of Effectivity information to be displayed in output
	 * @return : JsonObjectBuilder of Elements Effectivity Information object
	 * @throws Exception
	 */
	public JsonObjectBuilder getJsonBuilder_GetMultipleFilterableObjectInfo(Map<String,JsonOutputUtil> objectJsonOutputMaps, JsonObject inputJson, List<String> timeframes,String appName, String effectivityFormat) throws Exception{

		ConfigTrace.TraceIn(strTraceKey,"getJsonBuilder_GetMultipleFilterableObjectInfo");
		ConfigWebServicesHelper helper = new ConfigWebServicesHelper();

		JsonObjectBuilder jsonBuilder 			= Json.createObjectBuilder();

		try {

			Map<String,String>	outputJsonAttributes 	= new HashMap<String,String>();

			Iterator<Map.Entry<String,JsonOutputUtil>> mi = objectJsonOutputMaps.entrySet().iterator();

			JsonArrayBuilder  effectivitiesJsonBuilder = Json.createArrayBuilder();
			while (mi.hasNext()) {

				Map.Entry<String,JsonOutputUtil> me = mi.next();
				String jsonInputId 	= me.getKey();
				JsonOutputUtil jsonOPUtil = me.getValue();
				JsonObjectBuilder jsonBuilderObject = Json.createObjectBuilder();
				jsonBuilderObject.add("id", jsonInputId);

				// The status is compared case-insensitively, and every status other than "SUCCESS"
				// takes the error branch.
				if("SUCCESS".equalsIgnoreCase(jsonOPUtil.getStatus())){

					// When "hasEffectivity" is anything other than "YES", no expression is read
					// and the entry carries only the flags written below.
					if("YES".equalsIgnoreCase(jsonOPUtil.getHasEffectivity())){
						String effectivity_key			= "";
						// addEffectivity_format_flag records whether any expression was actually
						// written. legacyFlag records whether any ConfigChange expression was
						// non-null, even an empty one.
						int addEffectivity_format_flag =0;
						int legacyFlag =0;
						int size = timeframes.size();
						String scopeName ="ConfigChange";
						for( int k = 0 ; k < size  ; k++ )
						{
							
							String timeFrame = timeframes.get(k);
							
							String existingEffectivityExpression 	= jsonOPUtil.getExistingEffectivityExpression(scopeName,timeFrame);
							
							// A null expression means the scope has nothing for this timeframe, so
							// it neither writes a key nor sets legacyFlag.
							if(existingEffectivityExpression != null){
							// Legacy effectivity keys
							effectivity_key = "";
							if(timeFrame.equals("Current")) {
								effectivity_key = "LegacyEffectivity_current";
							}
							if(timeFrame.equals("Projected")) {
								effectivity_key = "LegacyEffectivity_projected";
							}
							
							
							// Empty expressions are not written, but they still set legacyFlag
							// below. For example, with timeframes Current and Projected, where
							// ConfigChange returns an empty expression for Current and null for
							// Projected, no key is added and the Evolution and Variant lookups are
							// skipped.
							if(!existingEffectivityExpression.isEmpty()){
							jsonBuilderObject.add(effectivity_key, existingEffectivityExpression);
							addEffectivity_format_flag =1;						
							}
							legacyFlag = 1;
							}
						}
												
						// The Evolution and Variant scopes act only as a fallback, used when every
						// ConfigChange lookup returned null.
						if(legacyFlag ==0)
						{
							scopeName = "Evolution";
							//Evolution schema : current and projected keys
							for( int k = 0 ; k < size  ; k++ )
							{
								
								String timeFrame = timeframes.get(k);
								
								String existingEffectivityExpression 	= jsonOPUtil.getExistingEffectivityExpression(scopeName,timeFrame);
								
								if(existingEffectivityExpression != null){
								effectivity_key ="";
								if(timeFrame.equals("Current")) {
									effectivity_key = "Effectivity_Current_Evolution";
								}
								if(timeFrame.equals("Projected")) {
									effectivity_key = "Effectivity_Projected_Evolution";
								}
								
								
								if(!existingEffectivityExpression.isEmpty()){
								jsonBuilderObject.add(effectivity_key, existingEffectivityExpression);
								addEffectivity_format_flag =1;						
								}
								}
							}
							
							//variant schema name transition
							scopeName = "Variant";
								// The Variant expression does not depend on a timeframe, so it is
								// fetched once rather than inside the timeframe loop.
								String existingEffectivityExpression 	= jsonOPUtil.getExistingEffectivityExpression(scopeName,"");
								
								if(existingEffectivityExpression != null){
								effectivity_key = "Effectivity_Variant";
								
								
								if(!existingEffectivityExpression.isEmpty()){
								jsonBuilderObject.add(effectivity_key, existingEffectivityExpression);
								addEffectivity_format_flag =1;						
								}
								}
							
						}
						
						// "Effectivity_Format" is added only when at least one non-empty
						// expression was written, so entries with no expressions carry no format.
						if(addEffectivity_format_flag ==1)
						jsonBuilderObject.add("Effectivity_Format", effectivityFormat);

					}
					jsonBuilderObject.add("hasEffectivity", jsonOPUtil.getHasEffectivity());
					
					// Only PublicJsonOutputUtil results carry a filterable flag, so other result
					// types omit "isFilterable".
					if(jsonOPUtil instanceof PublicJsonOutputUtil) jsonBuilderObject.add("isFilterable", ((PublicJsonOutputUtil)jsonOPUtil).getIsFilterable());
				}else{
					//Setting ERROR object, if an object has failed to process
					jsonBuilderObject.add("ERROR", jsonOPUtil.getErrorDetails());
				}
				// Error entries and success entries both go into the same array, so each input
				// object appears exactly once in the output.
				effectivitiesJsonBuilder.add(jsonBuilderObject);
			}


			jsonBuilder.add("effectivitiesContent", effectivitiesJsonBuilder);
			
		}


		catch(Exception e) {

			ConfigTrace.Trace(strTraceKey,"Exception : PublicGetMultiFilterableObjEffInfoOPBuilder.getJsonBuilder_GetMultipleFilterableObjectInfo - "+e.getMessage());
			ConfigTrace.Trace(strTraceKey,e);
			throw e;

		}

		ConfigTrace.TraceOut(strTraceKey);
		return jsonBuilder;
	}
}
