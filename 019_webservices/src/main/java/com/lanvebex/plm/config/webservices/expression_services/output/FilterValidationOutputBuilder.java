package com.lanvebex.plm.config.webservices.expression_services.output;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Builds the filterValidation response. It uses the Json static builders rather than a shared
 * factory.
 */
public class FilterValidationOutputBuilder {

	private static final String strTraceKey					= "ConfigWebServicesModeler";

	/**
	 * This method fills the json output file required for the filterValidation web service.
	 * 
	 * @param aCfgOccurenceAndFilterIntersectionReport contains the occurrence and filter intersection report
	 * @param version the version that will appear in the json output file.
	 * @param isVerbose used to set the output format : false corresponds to a condensed format (all status are not output), true to a more extended format (all status are displayed)
	 * 
	 * @return The root JsonObjectBuilder
	 * @throws Exception
	 */ 
	public JsonObjectBuilder getJsonBuilder_FilterValidation(final CfgOccurenceAndFilterIntersectionReport aCfgOccurenceAndFilterIntersectionReport, final String version, final boolean isVerbose) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_FilterValidation");
		
		final JsonObjectBuilder root = Json.createObjectBuilder();
				
		try {

			// Stays "FAILED" when the report is null or its calculus did not succeed. In that case
			// "paths" is omitted.
			String globalStatus = "FAILED";
			
			final JsonObjectBuilder occurrencesJsonBuilder = Json.createObjectBuilder();
			
			if(aCfgOccurenceAndFilterIntersectionReport!=null && aCfgOccurenceAndFilterIntersectionReport.get_CalculsResult() == 
					CfgEffectivityIntersectionCalculusResult.Succeeded){
				
				//based on intersection validity calculus - check if the filter is valid
				
				globalStatus = "SUCCEEDED";
				
				//retrieve status instance by instance and create json object according the status
				final List<Map<String, CfgEffectivityValidity>> mapStatusInstanceByInstanceForOccList = aCfgOccurenceAndFilterIntersectionReport.get_statusInstanceByInstanceForOccList();
				// A null status list still reports "SUCCEEDED", but without a "paths" key.
				if(mapStatusInstanceByInstanceForOccList!=null){
					//for each path, initial status is "valid". If one instance has "unvalid" status, the final status for path is "invalid"
					final JsonArrayBuilder pathsArray = Json.createArrayBuilder();
					for(Map<String, CfgEffectivityValidity> statusIntances : mapStatusInstanceByInstanceForOccList){
						// A path stays "valid" unless at least one instance is Unvalid. Empty
						// instances do not change it. An empty map gives a valid path with an
						// empty "path" array.
						String pathStatus = "valid";
						final JsonObjectBuilder pathJsonObjectBuilder = Json.createObjectBuilder();
						final JsonArrayBuilder pathElementsArrayBuilder = Json.createArrayBuilder();
						
						for(Entry<String, CfgEffectivityValidity> entry : statusIntances.entrySet()){
							final JsonObjectBuilder pathElementJsonObjectBuilder = Json.createObjectBuilder();
							final String pid = entry.getKey();
							final CfgEffectivityValidity status = entry.getValue();
							ConfigTrace.Trace(strTraceKey, "Status - " + status + " for instance - " + pid);
							// A null status makes this switch throw NullPointerException.
							switch (status) {
							case Empty :
								// In condensed mode, path elements carry only "pid". Per-instance
								// status appears only when verbose.
								if(isVerbose){
									pathElementJsonObjectBuilder.add("status", "empty");
								}
								break;
							case Valid :
								if(isVerbose){
									pathElementJsonObjectBuilder.add("status", "valid");
								}
								break;
							case Unvalid :
								pathStatus = "invalid";
								if(isVerbose){
									pathElementJsonObjectBuilder.add("status", "invalid");
								}
								break;
							default :
								ConfigTrace.Trace(strTraceKey, "Status is other than Empty/Valid/Unvalid. Status is - " + status);
								break;
							}
							
							pathElementJsonObjectBuilder.add("pid", pid);
							pathElementsArrayBuilder.add(pathElementJsonObjectBuilder);
						}
						pathJsonObjectBuilder.add("status", pathStatus);
						pathJsonObjectBuilder.add("path", pathElementsArrayBuilder.build());
						pathsArray.add(pathJsonObjectBuilder);
					}
					occurrencesJsonBuilder.add("paths", pathsArray.build());
				}
			}
			occurrencesJsonBuilder.add("status",globalStatus);

			root.add("occurrences", occurrencesJsonBuilder.build());
			root.add("version", version);
			

		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR : while filling output Json object : " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			// There is no finally block, so the trace is closed here before the rethrow and again
			// separately after the try on success.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return root;
	}

}
