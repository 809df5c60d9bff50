/*
 * Parses and validates the JSON payload of a configuration filter validation request: a filter, a
 * set of occurrence paths and two optional result flags. The constructor walks filter, then
 * occurrences, paths, path elements and their attributes, throwing an Exception at the first
 * missing or empty value. Each path becomes a LinkedHashMap from an element's physicalID to its
 * compiled expression, and these maps are appended to a list in path order. Flag and name
 * comparisons trim the value and ignore case. Failures are traced with both message and exception
 * before the trace scope is closed and the exception rethrown.
 */
package com.lanvebex.plm.config.webservices.expression_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigFilterValidationRequiredFacets {


	/**
	 * Key shared by every ConfigTrace call in this class.
	 */
	private final static String strTraceKey = "ConfigWebServicesModeler";

	/** Current version of payload( JSON object) sent in input.*/
	private String version;

	/** Filter Format coming from Input JSON.*/
	private String strFilterFormat;

	/** Filter Value coming from Input JSON.*/
	private String strFilterValue;

	/** Whether detailed results should be processed or not.*/
	private boolean bDetailedResults =false;

	/**Apply Master Composition coming from Input JSON.*/
	private boolean bApplyMasterComposition = false;

	/**Whether Occurances coming from client side are with Binaries or not.*/
	private boolean bWithBinaries = false;

	/**Path List of Occurrences.*/
	private List<List<String>>ListOfListsPidsOfOccurrences = new ArrayList<List<String>>();

	/**Occurrences, each one as a map of physical ID to compiled expression.*/
	private List<Map<String,String>> ListOfOccurrences = new ArrayList<Map<String,String>>();

	/**
	 * 
	 * @param strPayload - Inputpayload data received from client side
	 * @throws Exception 
	 */
	public ConfigFilterValidationRequiredFacets(String strPayload) throws Exception {

		try{
			ConfigTrace.TraceIn(strTraceKey, "ConfigFilterValidationRequiredFacets");

			ConfigWebServicesHelper oConfigWebServicesHelper = new  ConfigWebServicesHelper();
			JsonObject jsonRootObjectTemp = oConfigWebServicesHelper.getJsonObjectFromJsonString(strPayload);

			//Parsing of 'version'
			if(!(jsonRootObjectTemp.containsKey("version"))){
				throw new Exception("ERROR : Mandatory attribute \"version\" is not present in the input JSON....!");
			}

			version = jsonRootObjectTemp.getString("version");
			if(null==version || version.trim().isEmpty()){	
				throw new Exception("ERROR : Mandatory attribute \"version\" is Empty or null....!");}

			// The trim applies only to the check, so " 1.0 " is accepted but stored with its
			// spaces.
			if(!((version.trim()).equals("1.0"))){
				throw new Exception("ERROR : Given version is incorrect : " + version +" The expected version is : \"1.0\"");
			}

			// Parsing of 'filter'

			if(!(jsonRootObjectTemp.containsKey("filter"))){
				throw new Exception("ERROR : Mandatory attribute \"filter\" is not present in the input JSON....!");}

			// filter must be a non-empty object that holds format and value.
			JsonObject filterJson = jsonRootObjectTemp.getJsonObject("filter");
			if (null==filterJson || filterJson.isEmpty()){
				throw new Exception("ERROR : Mandatory attribute \"filter\" is Empty or null....!");}

			// Parsing of 'format'
			if(!(filterJson.containsKey("format"))){
				throw new Exception("ERROR : Mandatory attribute \"format\" is not present in the input JSON....!");}

			strFilterFormat = filterJson.getString("format");
			if(null==strFilterFormat || strFilterFormat.trim().isEmpty()){
				throw new Exception("ERROR : Mandatory attribute \"format\" is Empty or null....!");}

			// Parsing of 'value'
			if(!(filterJson.containsKey("value"))){
				throw new Exception("ERROR : Mandatory attribute \"value\" is not present in the input JSON....!");}

			// value is read only when format is "bin" in any case, with spaces trimmed. For any
			// other format strFilterValue stays null, and the check below throws the empty-or-null
			// error.
			if(strFilterFormat.trim().equalsIgnoreCase("bin")){
				strFilterValue = filterJson.getString("value");
			}

			if(null==strFilterValue || strFilterValue.trim().isEmpty()){
				throw new Exception("ERROR : Mandatory attribute \"value\" is Empty or null....!");}


			if(!(jsonRootObjectTemp.containsKey("occurrences"))){
				throw new Exception("ERROR : Mandatory attribute \"occurrences\" is not present in the input JSON....!");}

			// occurrences is an object, not an array: it carries the withBinaries flag and the
			// paths array.
			JsonObject occurrenceJson = jsonRootObjectTemp.getJsonObject("occurrences");
			if(null==occurrenceJson || occurrenceJson.isEmpty()){
				throw new Exception("ERROR : Mandatory attribute \"occurrences\" is Empty or null....!");}

			if (occurrenceJson.containsKey("withBinaries")){
				String strWithBinaries =occurrenceJson.getString("withBinaries");

				// Case and surrounding spaces are ignored, so "yes" and " YES " both enable
				// binaries.
				if (strWithBinaries.trim().equalsIgnoreCase("YES")){
					this.bWithBinaries =true;}
			}

			if(!(occurrenceJson.containsKey("paths"))){
				throw new Exception("ERROR : Mandatory attribute \"paths\" is not present in the input JSON....!");}

			JsonArray pathsArr = occurrenceJson.getJsonArray("paths"); 
			if (null==pathsArr || pathsArr.size() <= 0){
				throw new Exception("ERROR : Mandatory attribute \"paths\" is Empty or null....!");}

			// Each paths entry must be an object with a non-empty path array; each path element
			// must hold a non-empty attributes array.
			for (int i = 0; i < pathsArr.size(); i++) {
				JsonObject pathJson = pathsArr.getJsonObject(i);
				if(!(pathJson.containsKey("path"))){
					throw new Exception("ERROR : Mandatory attribute \"path\" is not present in the input JSON....!");}

				JsonArray pathArr = pathJson.getJsonArray("path");
				if (null==pathArr || pathArr.size() <= 0){
					throw new Exception("ERROR : Mandatory attribute \"path\" is Empty or null....!");}


				// One map per path, keeping the element order of the path.
				Map<String,String> OccurrenceMap = new LinkedHashMap<String,String>();

				for (int j = 0; j < pathArr.size(); j++) {
					JsonObject pathObject = pathArr.getJsonObject(j);
					if(!(pathObject.containsKey("attributes"))){
						throw new Exception("ERROR : Mandatory attribute \"attributes\" is not present in the input JSON....!");}

					JsonArray attributesArr = pathObject.getJsonArray("attributes");
					if (null==attributesArr || attributesArr.size() <= 0){
						throw new Exception("ERROR : Mandatory attribute \"attributes\" is Empty or null....!");}


					// PID stays null until a physicalID attribute is found, so attribute order
					// does not matter; a later physicalID replaces an earlier one.
					// compiledReference defaults to "", so without binaries, or when
					// V_CompiledExpression has no value, the map stores "".
					String PID = null;
					String compiledReference = "";
					boolean bCompiledExpression = false; 

					for (int k = 0; k < attributesArr.size(); k++) {
						JsonObject attributesObject = attributesArr.getJsonObject(k);
						if(!(attributesObject.containsKey("name"))){
							throw new Exception("ERROR : Mandatory attribute \"name\" is not present in the input JSON....! for "+k+" th Json of attribute JsonArray");}

						String strattributesObject = attributesObject.getString("name");

						// Attribute names are matched after trimming and without regard to case.
						if(strattributesObject.trim().equalsIgnoreCase("physicalID")){

							if(!(attributesObject.containsKey("value"))){
								throw new Exception("ERROR : Mandatory attribute \"value\" is not present in the input JSON....! for "+k+" th Json of attribute JsonArray");}

							PID = attributesObject.getString("value");

							if(null==PID || PID.isEmpty()){
								throw new Exception("ERROR : Mandatory attribute \"value\" is Empty or null....!");}

						}
						else if(strattributesObject.trim().equalsIgnoreCase("V_CompiledExpression") && bWithBinaries){
							// Only counted when binaries are on; otherwise V_CompiledExpression,
							// like any other attribute name, is skipped.
							bCompiledExpression = true;

							if(attributesObject.containsKey("value")){

								compiledReference = attributesObject.getString("value");
							}
						}
					}
					// With binaries every path element needs a V_CompiledExpression attribute,
					// though its value may be missing.
					if(bWithBinaries && !bCompiledExpression){
						throw new Exception("ERROR : Attribute \"V_CompiledExpression\" should be present in the input Json for pid - \""+PID+"\" as compiledBinaries = yes");}

					if(null==PID){
						throw new Exception("ERROR : Mandatory attribute \"physicalID\" is not present in the input JSON....!");}

					// If one path lists the same PID twice, the map keeps the first position and
					// the later value. For example, elements p1, p2, p1 give keys p1 then p2, with
					// p1 holding the third element's expression.
					OccurrenceMap.put(PID, compiledReference);

				}
				ListOfOccurrences.add(OccurrenceMap);

			}

			// The optional flags are read after all occurrences, so a malformed occurrence fails
			// before they are looked at. Only "YES", in any case, sets either flag.
			if(jsonRootObjectTemp.containsKey("detailedResults")){

				String strdetailedResults = jsonRootObjectTemp.getString("detailedResults");
				if(strdetailedResults.equalsIgnoreCase("YES")){
					bDetailedResults = true;}
			}

			if(jsonRootObjectTemp.containsKey("applyMasterComposition")){

				String strapplyMasterComposition = jsonRootObjectTemp.getString("applyMasterComposition");
				if(strapplyMasterComposition.equalsIgnoreCase("YES")){
					bApplyMasterComposition = true;}
			}	

		}
		catch(Exception ex){
			// The message is logged first, then the exception itself, before the scope is closed
			// and the same exception rethrown.
			ConfigTrace.Trace(strTraceKey, "ERROR : " + ex.getMessage());
			ConfigTrace.Trace(strTraceKey, ex);
			ConfigTrace.TraceOut(strTraceKey);
			throw ex;
		}

		ConfigTrace.TraceOut(strTraceKey);
	}	

	/**
	 * Return Version
	 *
	 * @return the Version
	 */
	public String getVersion(){
		return this.version;
	}

	/**
	 * Return List of Occurrences
	 *
	 * @return the parameters from input Json
	 */
	public List<Map<String,String>> getListOfOccurrences(){

		// Returns the internal list, so changes made by a caller are seen by this object.
		return this.ListOfOccurrences;
	}

	/**
	 * Non-null only after a successful construction, which requires the "bin" format.
	 */
	public String getFilterValue(){
		return this.strFilterValue;
	}

	public boolean getDetailedResults(){
		return this.bDetailedResults;
	}

	public boolean getApplyMasterComposition(){
		return this.bApplyMasterComposition;
	}

	public boolean getWithBinaries(){
		return this.bWithBinaries;
	}

}
