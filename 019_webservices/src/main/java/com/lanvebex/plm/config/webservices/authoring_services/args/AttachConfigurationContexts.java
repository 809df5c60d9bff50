/*
 * Parses and validates the JSON body of a request that attaches configuration contexts to
 * configurable objects. The constructor does all the work in one pass: it reads the required
 * version, then the two required id arrays, then the optional criteria names, and stores them in
 * fields that the getters expose afterwards. Any broken rule ends construction with an exception,
 * so a constructed instance holds version 1.0 and two non-empty id lists.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AttachConfigurationContexts {

	private static String strTraceKey = "ConfigWebServicesModeler";

	private String strVersion = null;
	private List<String> listOfConfigurableObjects = new ArrayList<>();
	private List<String> listOfConfigurationContext = new ArrayList<>();
	private List<Criteria> listOfCriterias = new ArrayList<>();

	/**
	 * Example:
	 * {"version":"1.0","configurableObjects":["A"],"configurationContexts":["B","C"],"enableCriterias":["Unit","Date"]}
	 * yields objects [A], contexts [B, C] and criteria [UNITS, CONTEXTUAL_DATE].
	 */
	public AttachConfigurationContexts(String strJSON) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "AttachConfigurationContext");

		String strAttr = null;
		JsonObject jsonObject = null;

		try {
			jsonObject = new ConfigWebServicesHelper().getJsonObjectFromJsonString(strJSON);

			//Get mandatory version from input json.
			strAttr = "version";
			if (jsonObject.containsKey(strAttr)) {
				strVersion = jsonObject.getString(strAttr);
				// The comparison is exact, so "1.0 " or "1" is rejected; a version value that is
				// not a JSON string makes getString throw ClassCastException.
				if (!"1.0".equals(strVersion))
						throw new Exception("Attribute version value is not correct in input. Valid value for version is "+"1.0.");
			}
			else {
				throw new Exception("Mandatory attribute "+strAttr+" is not present in input json.");
			}

			//Get mandatory configurableObjects from input json.
			strAttr = "configurableObjects";
			JsonArray m_attributeList = null;
			if (jsonObject.containsKey(strAttr)) {
				m_attributeList = jsonObject.getJsonArray(strAttr);
				// An empty array is rejected, so a constructed instance holds at least one
				// configurable object id.
				if ((m_attributeList == null) || (m_attributeList.isEmpty()) ) {
					throw new Exception("Attribute " +strAttr+ " is null or empty in input json.");
				}

				for (int pidSize = 0; pidSize < m_attributeList.size(); pidSize++) {
					// getString throws ClassCastException for an element that is not a JSON
					// string, such as a number or null, so such input also fails construction;
					// duplicate ids are kept in their order.
					String strValue = m_attributeList.getString(pidSize);
					if ((strValue == null) || strValue.isEmpty()) {
						throw new Exception("Atleast one physical id in attribute " +strAttr+ " is null or empty in input."); 
					}

					listOfConfigurableObjects.add(strValue);
				}
			}
			else {
				throw new Exception("Mandatory attribute "+strAttr+" is not present in input json.");
			}

			//Get mandatory configurationContexts from input json.
			strAttr = "configurationContexts";
			if (jsonObject.containsKey(strAttr)) {
				m_attributeList = jsonObject.getJsonArray(strAttr);
				if ((m_attributeList == null) || (m_attributeList.isEmpty()) ) {
					throw new Exception("Attribute " +strAttr+ " is null or empty in input json.");
				}

				for (int pidSize = 0; pidSize < m_attributeList.size(); pidSize++) {
					String strValue = m_attributeList.getString(pidSize);
					if ((strValue == null) || strValue.isEmpty()) {
						throw new Exception("Atleast one physical id in attribute " +strAttr+ " is null or empty in input."); 
					}

					listOfConfigurationContext.add(strValue);
				}
			}
			else {
				throw new Exception("Mandatory attribute "+strAttr+" is not present in input json.");
			}

			//Get optional enableCriterias from input json.
			strAttr = "enableCriterias";
			// Unlike the two id arrays, this key may be absent, which leaves the criteria list
			// empty; when it is present it must still be a non-empty array.
			if (jsonObject.containsKey(strAttr)) {
				m_attributeList = jsonObject.getJsonArray(strAttr);
				if ((m_attributeList == null) || (m_attributeList.isEmpty()) ) {
					throw new Exception("Attribute " +strAttr+ " is null or empty in input json.");
				}

				for (int criteriaSize = 0; criteriaSize < m_attributeList.size(); criteriaSize++) {
					String strValue = m_attributeList.getString(criteriaSize);
					if ((strValue == null) || strValue.isEmpty()) {
						throw new Exception("Atleast one criteria in attribute " +strAttr+ " is null or empty in input."); 
					}

					// Names are matched exactly and case-sensitively; an unknown name such as
					// "unit" or "Milestone" is skipped without error, and a repeated name adds the
					// criterion twice.
					if (strValue.equals("Model Version")) {
						listOfCriterias.add(Criteria.STATES);
					}
					else if (strValue.equals("Manufacturing Plan")) {
						listOfCriterias.add(Criteria.MANUFACTURING_PLANS);
					}
					else if (strValue.equals("Unit")) {
						listOfCriterias.add(Criteria.UNITS);
					}
					else if (strValue.equals("Date")) {
						listOfCriterias.add(Criteria.CONTEXTUAL_DATE);
					}
					else if (strValue.equals("Variants and Options")) {
						listOfCriterias.add(Criteria.FEATURES);
					}
				}
			}
		}
		catch (Exception e) {
			// The error is traced and the same exception is rethrown unchanged to the caller.
			ConfigTrace.TraceIn(strTraceKey, "Error - " +e.getMessage());
			ConfigTrace.TraceOut(strTraceKey);
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}

	}

	public String getVersion() {
		return strVersion;
	}

	/**
	 * The getters return the internal lists themselves, so changes a caller makes to them are
	 * visible to this object.
	 */
	public List<String> getConfigurableObjects() {
		return listOfConfigurableObjects;
	}

	public List<String> getConfigurationContexts() {
		return listOfConfigurationContext;
	}

	public List<Criteria> getCriterias() {
		return listOfCriterias;
	}

	@Override
	public String toString() {
		// The lists print in insertion order through List.toString.
		return "version = " +strVersion+
				", configurableObjects = " +listOfConfigurableObjects.toString()+
				", configurationContexts = " + listOfConfigurationContext.toString()+
				", enableCriterias = " +listOfCriterias.toString();
	}
}
