/*
 * Builds the response to a multi-object effectivity query: an "expressions" object keyed by input
 * ID. Each value carries a status and a flag, plus, on success with effectivity, a "content"
 * object of expressions per domain. Entries from mapErrorExpressions are then copied in unchanged.
 * jo_Facet controls which domains and views appear and whether "format" is written. configRevision
 * makes the Evolution output a single attribute expression and switches the flag to
 * hasConfigRevEffectivity.
 */
package com.lanvebex.plm.config.webservices.navigation_services.output;

import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.List;
import java.util.Map;

/**
 * This class is used to create Json out of GetMultipleFilterableObjectInfo webservice call
 */
public class GetMultipleFilterableObjectInfoOutputBuilder {

	private static final String strTraceKey = "ConfigWebServicesModeler";
	private JsonBuilderFactory jsonBuilderFactory;

	public GetMultipleFilterableObjectInfoOutputBuilder(){
		jsonBuilderFactory = Json.createBuilderFactory(null);
	}

	/**
	 * Returns the unbuilt top-level builder holding "version", "format" (only when jo_Facet is
	 * non-null) and "expressions". Exceptions are traced and rethrown, and TraceOut runs in
	 * finally on both paths.
	 */
	public JsonObjectBuilder getJsonBuilder_GetMultipleFilterableObjectInfo(Map<String,JsonOutputUtil> mapEffectivities,
			Map<String, JsonObject> mapErrorExpressions,
			JsonObject jo_Facet,
			List<String> xmlExpressionsPIDSTr, 
			String version, String format, String configRevision) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_GetMultipleFilterableObjectInfo");
		JsonObjectBuilder jsonObjectBuilderFinal = jsonBuilderFactory.createObjectBuilder();
		try{
			JsonObjectBuilder jsonObjectBuilderId2Effectivity = jsonBuilderFactory.createObjectBuilder();

			if (ConfigUtil.isNotNullAndNotEmpty(mapEffectivities)) {
				for (String inputId : mapEffectivities.keySet()) {

					JsonOutputUtil jsonOutputUtil = mapEffectivities.get(inputId);

					String strStatus = jsonOutputUtil.getStatus();
					String hasEffectivity = jsonOutputUtil.getHasEffectivity();
					String hasConfigRevisionEff = jsonOutputUtil.getHasConfigRevEffectivity();
					// All six expressions are read for every entry, whatever the facet asks for.
					String curEffeStr = jsonOutputUtil.getExistingEffectivityExpression("Evolution", "Current");
					String projEffeStr = jsonOutputUtil.getExistingEffectivityExpression("Evolution", "Projected");
					String varEffeStr = jsonOutputUtil.getExistingEffectivityExpression("Variant", "");
					String curAppliStr = jsonOutputUtil.getExistingEffectivityExpression("ConfigChange", "Current");
					String projAppliStr = jsonOutputUtil.getExistingEffectivityExpression("ConfigChange", "Projected");
					String attrEffeStr = jsonOutputUtil.getExistingEffectivityExpression("Evolution", "");
					String errorDetails = jsonOutputUtil.getErrorDetails();
					JsonObjectBuilder idInfoBuilder = jsonBuilderFactory.createObjectBuilder();
				
					if("SUCCESS".equals(strStatus))
					{	
						// Content is written only for SUCCESS entries that have a facet and either
						// flag equal to "YES" in any case; other successful entries get just the
						// flag and status.
						if("YES".equalsIgnoreCase(hasEffectivity) || "YES".equalsIgnoreCase(hasConfigRevisionEff))
						{	
							if(jo_Facet!=null) {	
								String domains = jo_Facet.containsKey("domains")? jo_Facet.getString("domains") : "" ;
								String view = jo_Facet.containsKey("view")? jo_Facet.getString("view") : "";
								JsonObjectBuilder jobOutputBuilderId2EffectivityValues = jsonBuilderFactory.createObjectBuilder();

								// ConfigChange takes precedence: when either applicability string
								// is non-empty, Evolution is skipped even if domains is "All",
								// while Variant below is still checked.
								if(ConfigUtil.isNotNullAndNotEmpty(curAppliStr) || ConfigUtil.isNotNullAndNotEmpty(projAppliStr)) {
									jobOutputBuilderId2EffectivityValues.add("ConfigChange", addEffectivityExpressions(view,curAppliStr,projAppliStr));
								}


								else if(("Evolution".equalsIgnoreCase(domains) || "All".equalsIgnoreCase(domains))){
									boolean isConfigRevisionGiven = ConfigUtil.isNotNullAndNotEmpty(configRevision); 
									// With a config revision the Evolution member is the single
									// attribute expression, for example {"Evolution": "X"}, and
									// view is ignored; without one it is a nested object per view.
									if (isConfigRevisionGiven) {
											addEffectivityExpressions(jobOutputBuilderId2EffectivityValues, "Evolution", attrEffeStr);

									}else {
											jobOutputBuilderId2EffectivityValues.add("Evolution", addEffectivityExpressions(view,curEffeStr,projEffeStr));
									}
								}

								// The null check is needed because the two-argument overload calls
								// isEmpty on its value.
								if(("Variant".equalsIgnoreCase(domains) || "All".equalsIgnoreCase(domains)) && varEffeStr!=null){
									addEffectivityExpressions(jobOutputBuilderId2EffectivityValues, "Variant", varEffeStr);
								}

								idInfoBuilder.add("content",jobOutputBuilderId2EffectivityValues.build());
							}
						}
					}
					else {
						// Non-SUCCESS entries carry errorDetails instead of content.
						idInfoBuilder.add("errorDetails", errorDetails);
					}
					// Only one flag is written: hasConfigRevEffectivity when a config revision is
					// given, otherwise hasEffectivity, which is forced to "NO" when either
					// ConfigChange expression contains the not-valuated error text.
					if(ConfigUtil.isNotNullAndNotEmpty(configRevision)) {
						idInfoBuilder.add("hasConfigRevEffectivity",hasConfigRevisionEff);
					}
					else {
						if(ConfigUtil.isNotNullAndNotEmpty(curAppliStr) && curAppliStr.contains("Error, the given effectivity is not valuated on the input domain"))
							hasEffectivity = "NO";
						if(ConfigUtil.isNotNullAndNotEmpty(projAppliStr) && projAppliStr.contains("Error, the given effectivity is not valuated on the input domain"))
							hasEffectivity = "NO";

						idInfoBuilder.add("hasEffectivity", hasEffectivity);
					}
					idInfoBuilder.add("status",strStatus);

					jsonObjectBuilderId2Effectivity.add(inputId,idInfoBuilder.build());
				}
			}

			// These entries are added after the effectivity entries, so an ID present in both maps
			// ends with the error object, because JsonObjectBuilder.add replaces an existing name.
			if (ConfigUtil.isNotNullAndNotEmpty(mapErrorExpressions)) {
				for (String inputId : mapErrorExpressions.keySet()) {
					JsonObject jsonObjectError = mapErrorExpressions.get(inputId);
					jsonObjectBuilderId2Effectivity.add(inputId,jsonObjectError);
				}
			}

			jsonObjectBuilderFinal.add("version",version);
			

			if(jo_Facet!=null) {
				jsonObjectBuilderFinal.add("format", format);
			}

			jsonObjectBuilderFinal.add("expressions", jsonObjectBuilderId2Effectivity.build());

		}
		catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonObjectBuilderFinal;
	}


	/**
	 * Chooses expressions by view: "Current" or "Projected" writes one member, "All" writes both,
	 * and any other view gives an empty object. For example, view "All" with current "X" and
	 * projected "" gives {"Current": "X", "Projected": null}.
	 */
	private JsonObject addEffectivityExpressions(String view, String  currExpression, String  projExpression) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "addEffectivityExpressions");
		JsonObjectBuilder expressionBuilder = jsonBuilderFactory.createObjectBuilder();
		try {				
			if("Current".equalsIgnoreCase(view)) {
				addEffectivityExpressions(expressionBuilder,"Current",currExpression);
			}
			else if("Projected".equalsIgnoreCase(view)) {
				addEffectivityExpressions(expressionBuilder,"Projected",projExpression);
			}
			else if("All".equalsIgnoreCase(view)) {
				addEffectivityExpressions(expressionBuilder,"Current",currExpression);
				addEffectivityExpressions(expressionBuilder,"Projected",projExpression);
			}
		}catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return expressionBuilder.build();
	}

	/**
	 * Writes the key with JSON null for an empty string and with the string otherwise; a null
	 * value throws NullPointerException from isEmpty, which is traced and rethrown.
	 */
	private void addEffectivityExpressions(JsonObjectBuilder jobOutputBuilderId2EffectivityValues, String strKey,
			String strEffExpressionValue) throws Exception {
		ConfigTrace.TraceIn(strTraceKey,"addEffectivityExpressions");
		try {
			if (strEffExpressionValue.isEmpty()) {
				jobOutputBuilderId2EffectivityValues.add(strKey, JsonValue.NULL);
			}else {
				jobOutputBuilderId2EffectivityValues.add(strKey, strEffExpressionValue);
			}
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}
}
