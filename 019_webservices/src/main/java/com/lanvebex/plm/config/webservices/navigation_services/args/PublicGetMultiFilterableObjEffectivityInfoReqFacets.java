/*
 * Holds the request options for a multi-object effectivity query. They are filled either from enum
 * arguments in the constructor or from a JSON body by validateAndSet, and read back through
 * getters. Both paths turn view, domain and format into fixed strings such as "All", "Current" or
 * "TXT", and both set withDescription to "YES". An instance made with the no-argument constructor
 * needs validateAndSet before its getters hold request values; until then view and domains are
 * empty and the other fields are null.
 */
package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.exposed.constants.Domain;
import com.lanvebex.plm.config.exposed.constants.Format;
import com.lanvebex.plm.config.exposed.constants.View;
import com.lanvebex.plm.config.webservices.utils.JsonValidationHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublicGetMultiFilterableObjEffectivityInfoReqFacets {

	/**
	 * Key under which every trace call in this class is logged.
	 */
	private static final String strTraceKey = "PublicGetMultiFilterableObjEffectivityInfoReqFacets";
	private List<String> pidList;
	private List<String> errorPidList = null;
	private String targetFormat;
	private String withDescription;
	private String view = "";
	private String domains = "";
	private String version;
	private JsonObject outputJsonObj;
	private Map<String, String> xsltParamMap = null;


	public PublicGetMultiFilterableObjEffectivityInfoReqFacets(){

	}

	/**
	 * Copies the PID set into a list in the set's iteration order and maps each enum to its
	 * request string; the Default constant and any unlisted value fall back to "All" for domain
	 * and view and to "TXT" for format.
	 */
	public PublicGetMultiFilterableObjEffectivityInfoReqFacets(Set<String> pidSet, Domain domain, View view, Format format ) {
		ConfigTrace.TraceIn(strTraceKey, "PublicGetMultiFilterableObjEffectivityInfoReqFacets");
		pidList = new ArrayList<>();
		pidList.addAll(pidSet);

		switch (domain) {
		case ALL: domains = "All"; break;
		case EVOLUTION: domains = "Evolution"; break;
		case VARIANT: domains = "Variant"; break;
		case Default: domains = "All"; break;
		default: domains = "All"; break;
		}

		switch (view) {
		case ALL: this.view = "All"; break;
		case CURRENT: this.view = "Current"; break;
		case PROJECTED: this.view = "Projected"; break;
		case Default: this.view = "All"; break;
		default: this.view = "All"; break;
		}

		switch (format) {
		case XML: targetFormat = "XML"; break;
		case TXT: targetFormat = "TXT"; break;
		case Default: targetFormat = "TXT"; break;
		default:  targetFormat = "TXT"; break;
		}

		withDescription = "YES";
	}

	/**
	 * Reads version, ids, view, domain and format from the JSON object, uses a default when the
	 * helper returns null for an optional value, and returns this for chaining. Any exception
	 * inside, including the two specific "ids" errors, is traced and replaced by one generic
	 * "Mandatory arguments not available" exception, so callers only ever see that message.
	 */
	public PublicGetMultiFilterableObjEffectivityInfoReqFacets validateAndSet(JsonObject jsonObject) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "validateAndSet");
		try {
			if(ConfigTrace.areTracesOn(strTraceKey)){
				ConfigTrace.Trace(strTraceKey, "validateAndSet strJSON : |"+jsonObject.toString()+ " |");
				ConfigTrace.Trace(strTraceKey, "validateAndSet Output Json object : |"+jsonObject.toString()+ " |");
			}
			JsonValidationHelper jsonValidationHelper = new JsonValidationHelper();
			// Only "1.0" is listed as valid; when the helper yields null the version defaults to
			// "1.0".
			String versionParam = jsonValidationHelper.getJsonStringParamValidValuesIgnoreCase(jsonObject, "version", getValidVersionValues());
			if(versionParam != null)
				version = versionParam;
			else 
				version = "1.0";

			if(jsonObject.containsKey("ids")){
				JsonArray idsArray = jsonObject.getJsonArray("ids");
				// "ids" must be a non-empty array; a present but empty array such as "ids": [] is
				// rejected just like a missing key.
				if(idsArray==null || idsArray.size()<=0){
					throw new Exception("ERROR : " + "PublicGetMultipleFilterableObjectsEffectivityInfoRequiredFacets" +" - Mandatory attribute \"ids\" is Empty or null....!");
				}
				// A fresh list replaces any PIDs set earlier; getString throws on a non-string
				// element, which also ends in the generic exception.
				pidList = new ArrayList<String>();
				for (int i = 0; i < idsArray.size(); i++) {
					pidList.add(idsArray.getString(i));
				}
			}else{
				throw new Exception("ERROR : " + "PublicGetMultipleFilterableObjectsEffectivityInfoRequiredFacets" +" - Mandatory attribute \"ids\" is not present in the input JSON....!");
			}

			String findObjectViewParam = jsonValidationHelper.getJsonStringParamValidValuesIgnoreCase(jsonObject, "view", getValidViewValues());
			if(findObjectViewParam != null)
				view = findObjectViewParam;
			else 
				view = "All";

			String findObjectDomainParam = jsonValidationHelper.getJsonStringParamValidValuesIgnoreCase(jsonObject, "domain", getValidDomainValues());
			if(findObjectDomainParam != null)
				domains = findObjectDomainParam;
			else 
				domains = "All";

			String formatParam = jsonValidationHelper.getJsonStringParamValidValuesIgnoreCase(jsonObject, "format", getValidFormatValues());
			if(formatParam != null)
				targetFormat = formatParam;
			else 
				targetFormat = "TXT";

			withDescription = "YES";

		}catch(Exception e){
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw new Exception("ERROR : " + "GetMultipleFilterableObjectInfoRequiredFacets" +" - Mandatory arguments not available");
		}
		ConfigTrace.TraceOut(strTraceKey);
		return this;
	}

	/**
	 * Allowed values handed to the case-insensitive validator; each call builds a new list.
	 */
	private ArrayList<String> getValidVersionValues() {
		ArrayList<String> validValues = new ArrayList<String>();
		validValues.add("1.0");
		return validValues;
	}

	private ArrayList<String> getValidViewValues() {
		ArrayList<String> validValues = new ArrayList<String>();
		validValues.add("All");
		validValues.add("Current");
		validValues.add("Projected");
		return validValues;
	}
	private ArrayList<String> getValidDomainValues() {
		ArrayList<String> validValues = new ArrayList<String>();
		validValues.add("All");
		validValues.add("Variant");
		validValues.add("Evolution");
		return validValues;
	}

	private ArrayList<String> getValidFormatValues() {
		ArrayList<String> validValues = new ArrayList<String>();
		validValues.add("XML");
		validValues.add("TXT");
		return validValues;
	}

	public List<String> getPidList() {
		return pidList;
	}
	public String getView() {
		return view;
	}
	public String getDomains() {
		return domains;
	}
	public String getTargetFormat() {
		return targetFormat;
	}
	public String getWithDescription() {
		return withDescription;
	}
	public String getVersion() {
		return version;
	}
	public JsonObject getOutputJsonObj() {
		return outputJsonObj;
	}
	public Map<String, String> getXsltParamMap() {
		return xsltParamMap;
	}
}
