/*
 * Turns report objects from the configuration expression and effectivity services into
 * jakarta.json response bodies for several web services. Each public static method opens a trace
 * scope under one shared key, writes the caller's "version", maps enum statuses to fixed strings,
 * and nests per-occurrence or per-instance objects under an array. The only shared state is the
 * trace key and one JsonBuilderFactory, so the methods can be called in any order. Each method
 * returns the root JsonObjectBuilder unbuilt, so the caller can still add keys before building.
 */
package com.lanvebex.plm.config.webservices.expression_services.output;

import com.lanvebex.plm.config.webservices.expression_services.args.GetOccurrencesEffectivitiesAsUnitsFacets;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceValidityForCriteria;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurrenceValidity;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurrencesGlobalResult;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgOccurencesGlobalResult;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgOccurrencesTranslatedUnitsReport;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionWebServicesOutputBuilder {

	/**
	 * Every TraceIn, Trace and TraceOut call in this class uses this key, so all its methods log
	 * into the same trace channel.
	 */
	private static final String strTraceKey					= "ConfigWebServicesModeler";
	/**
	 * A single factory created with a null configuration map, which gives default builder
	 * settings. Every object and array builder in the class comes from it.
	 */
	private static JsonBuilderFactory factory 				= Json.createBuilderFactory(null);
	
	/**
	 * This method fills the json output file with the units effectivities of each occurrence.
	 * 
	 * @param iReport report of the occurrences effectivities translated as units
	 * @param outputPolishing facets giving the version, the views to output and whether the units XML is generated
	 * @return the JSON object
	 * @throws Exception 
	 * @see {@link GetOccurrencesEffectivitiesAsUnitsFacets}
	 */
	public static JsonObjectBuilder getJsonBuilder_GetOccurrencesEffectivitiesAsUnits(
			final CfgOccurrencesTranslatedUnitsReport iReport, final GetOccurrencesEffectivitiesAsUnitsFacets outputPolishing) throws Exception {
		// Each TraceIn here is paired with exactly one TraceOut, either in the catch block before
		// the rethrow or just before the return. This keeps the trace nesting balanced whether the
		// method fails or succeeds.
		ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_GetOccurrencesEffectivitiesAsUnits");
		
		// The root builder is created outside the try so it can be returned after the try block
		// completes.
		JsonObjectBuilder outputJsonBuilder = factory.createObjectBuilder();
		try {

			// "version" is written first, before any field that depends on report content.
			outputJsonBuilder.add("version", outputPolishing.getVersion());

			
			JsonObjectBuilder individualReportJsonBuilder 					= null;

			JsonArrayBuilder occurrencesArrayJsonBuilder 					= factory.createArrayBuilder();
			
			
			// Each individual report becomes one JSON object in the "occurrences" array, in the
			// same order as the report array. An empty array gives an empty "occurrences" list
			// while still writing "GlobalStatus".
			final CfgOccurrencesTranslatedUnitsReport.CfgOccTranslatedUnitsIndividualReport[] arrayOfIndivReport = iReport.getAllIndivReport();
			for (int i = 0; i < arrayOfIndivReport.length; i++) {
				CfgOccurrencesTranslatedUnitsReport.CfgOccTranslatedUnitsIndividualReport individualReport = arrayOfIndivReport[i];
			
				ConfigTrace.Trace(strTraceKey, "Individual report for index - " + i + " is - " + individualReport.toString());
				
				// A fresh builder is needed for each report so that keys from one occurrence do
				// not carry over into the next.
				individualReportJsonBuilder = factory.createObjectBuilder();
				
				@SuppressWarnings("unused")
				JsonArrayBuilder         pathsJsonBuilder = factory.createArrayBuilder();
				
				// -------------------------------
				// Path: pids
				// -------------------------------
				individualReportJsonBuilder.add("pids", individualReport.instances.toString());
					

				// Succeeded maps to "Success" and PartiallyFailed maps to "PartiallyFailed". Any
				// other value, including null, falls through to "Failed".
				IConfigExpressionsEngineServices.CfgOccurencesGlobalResult statusForAllUnits = individualReport.getStatusForAllUnits();

				// -------------------------------
				// Path: status
				// -------------------------------
				if (statusForAllUnits == IConfigExpressionsEngineServices.CfgOccurencesGlobalResult.Succeeded) {
					individualReportJsonBuilder.add("status", "Success");
				}
				else if (statusForAllUnits == IConfigExpressionsEngineServices.CfgOccurencesGlobalResult.PartiallyFailed) {
					individualReportJsonBuilder.add("status", "PartiallyFailed");
				}
				else {
					individualReportJsonBuilder.add("status", "Failed");
				}

				
				// The current-view block is skipped only when the facet asks for the projected
				// view alone. The projected block below is skipped only when it asks for the
				// current view alone. Any other CfgViewsToCompute value writes both blocks.
				if(outputPolishing.getView() != IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute.CfgProjectedView) {
					// The valid units are written as their toString() text, not as a JSON array.
					individualReportJsonBuilder.add("viewCurrentUnits", individualReport.getValidUnitsCurrentView().toString());

					// -------------------------------
					// Path: viewCurrentXML
					// -------------------------------
					if (outputPolishing.getGenerateUnitsXML()) {
						individualReportJsonBuilder.add("viewCurrentXML", individualReport.effInUnitsXMLCurrentView);
					}
				}
				
				// This mirrors the check above. A request for the current view alone suppresses
				// "viewProjectedUnits" and "viewProjectedXML".
				if(outputPolishing.getView() != IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute.CfgCurrentView) {

					individualReportJsonBuilder.add("viewProjectedUnits", individualReport.getValidUnitsProjectedView().toString());

					// -------------------------------
					// Path: viewProjectedXML
					// -------------------------------
					
					if(outputPolishing.getGenerateUnitsXML())
					{
						individualReportJsonBuilder.add("viewProjectedXML", individualReport.effInUnitsXMLProjectedView);
					}
				}

				
				// Adding an object builder to a JsonArrayBuilder builds it at that point, so the
				// per-report builder is not reused after this line.
				occurrencesArrayJsonBuilder.add(individualReportJsonBuilder);
				
			}

			// The overall status comes from the report itself, not from the per-occurrence
			// statuses. It uses the same three-way mapping, with "Failed" as the fallback.
			CfgOccurencesGlobalResult globalStatuts = iReport.getGlobalStatuts();

			// -------------------------------
			// Global path : status
			// -------------------------------
			if (globalStatuts == IConfigExpressionsEngineServices.CfgOccurencesGlobalResult.Succeeded) {
				outputJsonBuilder.add("GlobalStatus", "Success");
			}
			else if (globalStatuts == IConfigExpressionsEngineServices.CfgOccurencesGlobalResult.PartiallyFailed) {
				outputJsonBuilder.add("GlobalStatus", "PartiallyFailed");
			}
			else {
				outputJsonBuilder.add("GlobalStatus", "Failed");
			}

			// -------------------------------
			// Global path : occurrences
			// -------------------------------
			outputJsonBuilder.add("occurrences", occurrencesArrayJsonBuilder.build());
					
		} catch(Exception e) {
			// Closes the trace scope before rethrowing, because the TraceOut after the try is
			// never reached on failure.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return outputJsonBuilder;
	}

	
	/**
	 * This method fills the json output file required for the getCommonOccurrencesFromCriterias web service.
	 * 
	 * @param iReport Object which contains the desired information to enter in the json output file.
	 * @param version the version that will appear in the json output file.
	 * @throws Exception
	 */
	public static JsonObjectBuilder getJsonBuilder_GetCommonOccurrencesFromCriterias(
			final CfgOccurenceValidityForCriteria iReport, String version) throws Exception {
		
		// Produces {"version", "GlobalStatus", "occurrences":[{"pids","status"}...]}, one entry
		// per input occurrence.
		ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_GetCommonOccurrencesFromCriterias");
		
		JsonObjectBuilder outputJsonBuilder = factory.createObjectBuilder();
		
		try {

			outputJsonBuilder.add("version", version);

			// SUCCEED maps to "Success" and PARTIALLY_FAILED maps to "PartiallyFailed". Anything
			// else, null included, becomes "Failed".
			CfgOccurrencesGlobalResult globlalResult = iReport.getGloblalResult();
			ConfigTrace.Trace(strTraceKey, "Output from modeler API globalResult - " + globlalResult);

			// -------------------------------
			// Global path : status
			// -------------------------------
			if (globlalResult == CfgOccurrencesGlobalResult.SUCCEED) {
				outputJsonBuilder.add("GlobalStatus", "Success");
			}
			else if (globlalResult == CfgOccurrencesGlobalResult.PARTIALLY_FAILED) {
				outputJsonBuilder.add("GlobalStatus", "PartiallyFailed");
			}
			else {
				outputJsonBuilder.add("GlobalStatus", "Failed");
			}

			JsonArrayBuilder    occurrencesArrayJsonBuilder = factory.createArrayBuilder();

			// The results array is read by position. The n-th input occurrence is paired with
			// resultByOccurrence[n], so both sequences must be in the same order.
			CfgOccurrenceValidity[] resultByOccurrence = iReport.getResultByOccurrence();
			List<List>              occurrenceList       = iReport.getInputOccurrences();

			JsonObjectBuilder occurrenceJsonBuilder = null;
			CfgOccurrenceValidity result			= null;

			// Use an index to parse resultByOccurrence to get the result coresponding to the current occurenceList 
			int index = 0;
			// Each input occurrence is a raw List of path elements. Its size decides how many PIDs
			// go into "pids".
			for (List listOfPaths : occurrenceList) {
				//Make the JsonBuilder occurenceJsonBuilder for oneList in occurenceList
				occurrenceJsonBuilder = factory.createObjectBuilder();

				List<String> listOfOId = new ArrayList<>();

				for (int i = 0; i < listOfPaths.size(); i++) {
					// Elements are cast to CfgPathElement, so any other element type throws
					// ClassCastException, which the catch block rethrows.
					IConfigEffectivitiesIntersectionsServices.CfgPathElement pathElements = (IConfigEffectivitiesIntersectionsServices.CfgPathElement) listOfPaths.get(i);
					String pid = pathElements.getInstcancePID();
					listOfOId.add(pid);
				}
				// ArrayList.toString gives bracketed, comma-separated text. For example, PIDs p1
				// and p2 become the string "[p1, p2]", not a JSON array.
				occurrenceJsonBuilder.add("pids", listOfOId.toString());

				// Add status for this occurrenceList via the right resultByOccurrence[index]
				result = resultByOccurrence[index];
				ConfigTrace.Trace(strTraceKey, "Output from modeler API each occurrence status - " + result);
				// Switching on an enum reference throws NullPointerException when the entry is
				// null. Values not listed here only produce a trace line, and the occurrence is
				// written with "pids" but no "status".
				switch (result) {
				case SUCCESS_VALID :
					occurrenceJsonBuilder.add("status", "Valid");
					break;
				case SUCCESS_INVALID :
					occurrenceJsonBuilder.add("status", "Invalid");
					break;
				case ERROR :
					occurrenceJsonBuilder.add("status", "Error");
					break;
				case ERROR_TOO_COMPLEX_DNF_FORM :
					occurrenceJsonBuilder.add("status", "ErrorTooComplexExpression");
					break;
				default :
					ConfigTrace.Trace(strTraceKey, "Status is other than Valid/Unvalid/Error/ErrorTooComplexExpression. Status is - " + result);
				}
				// The occurrence is appended even when the default case left it without a status,
				// so array positions keep matching input order.
				occurrencesArrayJsonBuilder.add(occurrenceJsonBuilder);
				// Advancing index after each input list keeps it pointing at the result paired
				// with the next occurrence.
				index++;
			}

			// -------------------------------
			// Global path : occurrences
			// -------------------------------
			outputJsonBuilder.add("occurrences", occurrencesArrayJsonBuilder.build());

			ConfigTrace.Trace(strTraceKey, "outputJsonBuilder - " + outputJsonBuilder);
			
		} catch (Exception e){
			// Closes the trace scope before the exception propagates.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return  outputJsonBuilder;

	}
	
	
	/**
	 * This method fills the json output file required for the getSpecificOccurrencesFromCriterias web service.
	 * 
	 * @param iReport Object which contains the desired information to enter in the json output file.
	 * @param version the version that will appear in the json output file.
	 * @throws Exception
	 */
	public static JsonObjectBuilder getJsonBuilder_GetSpecificOccurrencesFromCriterias(
			final CfgOccurenceValidityForCriteria iReport, String version) throws Exception {
		
		// Builds the same JSON shape, status strings and index pairing as
		// getJsonBuilder_GetCommonOccurrencesFromCriterias, under its own trace scope name.
		ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_GetSpecificOccurrencesFromCriterias");
		
		JsonObjectBuilder outputJsonBuilder = factory.createObjectBuilder();
		
		try {

			outputJsonBuilder.add("version", version);

			CfgOccurrencesGlobalResult globlalResult = iReport.getGloblalResult();
			ConfigTrace.Trace(strTraceKey, "Output from modeler API globalResult - " + globlalResult);

			// -------------------------------
			// Global path : status
			// -------------------------------
			if (globlalResult == CfgOccurrencesGlobalResult.SUCCEED) {
				outputJsonBuilder.add("GlobalStatus", "Success");
			}
			else if (globlalResult == CfgOccurrencesGlobalResult.PARTIALLY_FAILED) {
				outputJsonBuilder.add("GlobalStatus", "PartiallyFailed");
			}
			else {
				outputJsonBuilder.add("GlobalStatus", "Failed");
			}

			JsonArrayBuilder    occurrencesArrayJsonBuilder = factory.createArrayBuilder();

			CfgOccurrenceValidity[] resultByOccurrence = iReport.getResultByOccurrence();
			// The inputs are paired with resultByOccurrence by position, as in the
			// common-occurrences method.
			List<List>              occurrenceList       = iReport.getInputOccurrences();

			JsonObjectBuilder occurrenceJsonBuilder = null;
			CfgOccurrenceValidity result			= null;

			// Use an index to parse resultByOccurrence to get the result coresponding to the current occurenceList 
			int index = 0;
			for (List listOfPaths : occurrenceList) {
				//Make the JsonBuilder occurenceJsonBuilder for oneList in occurenceList
				occurrenceJsonBuilder = factory.createObjectBuilder();

				List<String> listOfOId = new ArrayList<>();

				for (int i = 0; i < listOfPaths.size(); i++) {
					IConfigEffectivitiesIntersectionsServices.CfgPathElement pathElements = (IConfigEffectivitiesIntersectionsServices.CfgPathElement) listOfPaths.get(i);
					String pid = pathElements.getInstcancePID();
					listOfOId.add(pid);
				}
				occurrenceJsonBuilder.add("pids", listOfOId.toString());

				// Add status for this occurrenceList via the right resultByOccurrence[index]
				result = resultByOccurrence[index];
				ConfigTrace.Trace(strTraceKey, "Output from modeler API each occurrence status - " + result);
				// Uses the same per-occurrence status strings. An unlisted value leaves "status"
				// out of that occurrence.
				switch (result) {
				case SUCCESS_VALID :
					occurrenceJsonBuilder.add("status", "Valid");
					break;
				case SUCCESS_INVALID :
					occurrenceJsonBuilder.add("status", "Invalid");
					break;
				case ERROR :
					occurrenceJsonBuilder.add("status", "Error");
					break;
				case ERROR_TOO_COMPLEX_DNF_FORM :
					occurrenceJsonBuilder.add("status", "ErrorTooComplexExpression");
					break;
				default :
					ConfigTrace.Trace(strTraceKey, "Status is other than Valid/Unvalid/Error/ErrorTooComplexExpression. Status is - " + result);
				}
				occurrencesArrayJsonBuilder.add(occurrenceJsonBuilder);
				index++;
			}

			// -------------------------------
			// Global path : occurrences
			// -------------------------------
			outputJsonBuilder.add("occurrences", occurrencesArrayJsonBuilder.build());

			ConfigTrace.Trace(strTraceKey, "outputJsonBuilder - " + outputJsonBuilder);
			
		} catch (Exception e){
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return  outputJsonBuilder;

	}
	
	/**
	 * This method fills the json output file required for the getFrozenEvlolutionsForInstance WS.
	 * 
	 */
	public static JsonObjectBuilder getJsonObjectBuilder_GetFrozenEvolutionsForInstances( Map<String,Map<String,IConfigNavListOfFilterables.FrozenEvolutionsInfo>> aFrozenEvolutionsMap,  String aStrVersion) throws Exception {
		// Output shape: {"version", "resources":[{"identifier": instanceId, rootObjectId:
		// {"frozenModelVersions":[], "frozenManufacturingPlans":[], "frozenUnits":[]}, ...}]}. For
		// example, {"I1":{"R1":info}} yields one resource with keys "identifier" and "R1".
		ConfigTrace.TraceIn(strTraceKey, "getJsonObjectBuilder_GetFrozenEvolutionsForInstances");

		JsonObjectBuilder result = factory.createObjectBuilder();
		try {

            //version
            result.add("version", aStrVersion);



			JsonArrayBuilder 		resources 					= factory.createArrayBuilder();
			JsonObjectBuilder 		resourceJsonBuilder			= null;

			JsonObjectBuilder 		frozenEvolutionsJsonBuilder = null;
			JsonArrayBuilder 		frozenModelVersions 		= null;

			// A null map still yields an empty "resources" array rather than omitting the key.
			if(aFrozenEvolutionsMap != null) {


				// Resources appear in the key iteration order of the map that was passed in.
				for (String instanceId : aFrozenEvolutionsMap.keySet()) {

					resourceJsonBuilder = factory.createObjectBuilder();

					resourceJsonBuilder.add("identifier", instanceId);

					Map<String,IConfigNavListOfFilterables.FrozenEvolutionsInfo> instanceFrozenEvolutionMap = aFrozenEvolutionsMap.get(instanceId);
					// Each root object id becomes a property name of the resource object, next to
					// "identifier".
					for (String rootObjectId : instanceFrozenEvolutionMap.keySet()) {
						IConfigNavListOfFilterables.FrozenEvolutionsInfo frozenResult = instanceFrozenEvolutionMap.get(rootObjectId);

						frozenEvolutionsJsonBuilder = factory.createObjectBuilder();
						frozenModelVersions = factory.createArrayBuilder();
						// The PID lists are copied element by element into JSON string arrays. An
						// empty list gives [].
						for (String modelVersionPID : frozenResult.getListOfFrozenModelVersionPIDs()) {
							frozenModelVersions.add(modelVersionPID);
						}
						
						JsonArrayBuilder frozenManufacturingPlans 			= factory.createArrayBuilder();
						for (String catalogPID : frozenResult.getListOfFrozenManufacturingPlanPIDs()) {
							frozenManufacturingPlans.add(catalogPID);
						}

						JsonArrayBuilder frozenUnits 						= factory.createArrayBuilder();
						for (String unitPID : frozenResult.getListOfFrozenUnitPIDs()) {
							frozenUnits.add(unitPID);
						}

						frozenEvolutionsJsonBuilder.add("frozenModelVersions", frozenModelVersions.build());
						frozenEvolutionsJsonBuilder.add("frozenManufacturingPlans", frozenManufacturingPlans.build());
						frozenEvolutionsJsonBuilder.add("frozenUnits", frozenUnits.build());
						// The nested object is built here, so the loop can safely replace the
						// builder variables on the next root object.
						resourceJsonBuilder.add(rootObjectId, frozenEvolutionsJsonBuilder.build());
					}
					// The resource is built only after all of its root object entries have been
					// added.
					resources.add(resourceJsonBuilder.build());
				}
			}

			result.add("resources", resources.build());

		}
		catch(Exception ex) {
			// Logs the message and the exception before rethrowing. Unlike the methods above,
			// TraceOut sits in finally, so it runs once on both the success and failure paths.
			ConfigTrace.Trace(strTraceKey, "Error - " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			throw ex;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return result;
	}
	
	/**
	 * This method must fill the json output file required for the isEvolutionEffectivitiesCoverGivenEvolutionRange WS.
	 * 
	 * @param aStrVersion the version that will appear in the json output file
	 * @param aResultComputeEffsInclusions Result Compute Effs Inclusions
	 * @return the built json
	 * @throws Exception
	 */
	public static JsonObjectBuilder getIsEvolutionEffectivitiesCoverGivenEvolutionRange_Output(final String aStrVersion , IConfigExpressionsEngineServices.ResultComputeEffsInclusions aResultComputeEffsInclusions) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "getIsEvolutionEffectivitiesCoverGivenEvolutionRange_Output");

		JsonObjectBuilder result = factory.createObjectBuilder();
		try {

			result.add("version", aStrVersion);
			// When the inclusion result is null, the output carries only "version", with no
			// "isCovered" key.
			if(aResultComputeEffsInclusions != null) {
				// The boolean is written as the string "Yes" or "No", not as a JSON boolean.
				result.add("isCovered", (aResultComputeEffsInclusions.isCovered)?"Yes":"No");				
			}
		}
		catch(Exception ex) {
			ConfigTrace.Trace(strTraceKey, "Error - " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			throw ex;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return result;
	}
	
	
}
