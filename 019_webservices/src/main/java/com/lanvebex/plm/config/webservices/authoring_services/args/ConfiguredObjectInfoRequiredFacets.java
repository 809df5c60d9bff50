/*
 * Parses and validates the JSON body and three flag strings of the configuration-context authoring
 * services into one set of request facets. The constructor reads, in order, the version (1.2 or
 * 1.3), the required pidList, the three flags, and the optional content block with its attach and
 * detach ids and per-criterion switches. For version 1.3 only, it then reads the xRevisionContent
 * block through validateXRevisionAttributes. All state is fixed once construction finishes, and
 * the getters expose it to the service code. Any broken rule ends construction with a plain
 * Exception that carries the original message.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON input parameters of the configuration context authoring services.
 */

/*
 * {
    "version": "1.2",
    "pidList": [
        "77D10000000037994465488900000495",
        "77D10000000037994465486500000494"        
    ],
    "content": {
        "attachCfgCtxt": [
           "1828E0000000387A5BBE86C200003FDF",
            "1828E0000000387A5BBE86C200003FDF"
       ],
        "detachCfgCtxt": [
            "32371D12000033040000051700000A65",
            "32371D12000033040000051700000A65"
        ],
        "enabledCriteria":{
            "globalDate": true,
            "feature": true,
            "productState": true,
            "unit": true,
            "contextualDate": true,
            "milestone": true,
            "manufacturingPlan": true
        }
    }
}
*/
public class ConfiguredObjectInfoRequiredFacets {
	private static final String strTraceKey = "ConfigWebServicesModeler";
	
    private String version;
    private List<String> pidListOfReferences = new ArrayList<>();
    private boolean bCfgCtxt = false;
    private boolean bConfigurations = false;
    private boolean bEnabledCriteria = false;
	private List<String> attachModelsList = new ArrayList<>();
	private List<String> detachModelsList = new ArrayList<>();
    /**
     * Package-private, like the presence flags below; these lists hold the criteria switched on
     * and off in content.enabledCriteria.
     */
    List<ConfigurationConstants.Criteria> criteriasList = new ArrayList<>();
    List<ConfigurationConstants.Criteria> disabledCriteriasList = new ArrayList<>();
    
    //Attributes read from the content or xRevisionContent object
    private List<String> listOfAttachScopes = new ArrayList<>();
    private List<String> listOfDetachScopes = new ArrayList<>();
    /**
     * Stays the empty string unless xRevisionContent supplies a non-empty value;
     * strActivateVariantCriteria keeps its empty default in the same way.
     */
    private String strReusableGraphReferencePID = "";
    boolean isContentPresent = false;
    boolean isxRevContentPresent = false;
    String strActivateVariantCriteria = "";
    //isModelMask() always reports true.
    boolean isModelMask = false;//configObject type mask..
   
    
    
    /**
     * Builds the request facets from the JSON body plus three flag strings. Missing or invalid
     * version or pidList, a null flag, a malformed content block, incompatible criteria, and the
     * xRevisionContent checks, end construction with an exception.
     */
    public ConfiguredObjectInfoRequiredFacets (String strJSON, String cfgCtxtFlag, String configurationsFlag, String enabledCriteriaFlag) throws Exception {
    	// This TraceIn is matched by the TraceOut in the finally block, on success and on failure
    	// alike.
    	ConfigTrace.TraceIn(strTraceKey, "ConfiguredObjectInfoRequiredFacets");
    	String attr = null;
    	JsonObject jsonObject = null;

    	try {
			// The whole raw request body goes to the trace between bar delimiters, so leading or
			// trailing spaces stay visible.
			ConfigTrace.Trace(strTraceKey, "ConfiguredObjectInfoRequiredFacets strJSON : |" + strJSON + " |");

			jsonObject = new ConfigWebServicesHelper().getJsonObjectFromJsonString(strJSON);

			//version field
			attr = "version";
			if (jsonObject.containsKey(attr)) {
				version = jsonObject.getString(attr);
				if (version == null || version.isEmpty()) {
					throw new Exception("ERROR : Mandatory attribute " + "\""+attr+"\"" + " is Empty or null....!");
				}
				// Only the exact strings "1.2" and "1.3" pass, so "1.1" or " 1.2" throw here.
				if (!version.equals("1.2") && !version.equals("1.3")) {
					throw new Exception("ERROR : Given version is incorrect : " +version + " The expected version is " +"\"1.2\"" + " or " + "\"1.3\"");
				}
			}
			else {
				throw new Exception("ERROR : Mandatory attribute " + "\""+attr+"\"" + " is not present in the input JSON....!");
			}

			// After the exact check above, every accepted request enters this branch, so pidList
			// is read in both versions.
			if (version.trim().equalsIgnoreCase("1.2") || version.trim().equalsIgnoreCase("1.3")) {
	        	//pidList field: array of pids to be tumbled
				attr = "pidList";
				if(jsonObject.containsKey(attr)){
					JsonArray jarrtemp = jsonObject.getJsonArray(attr);
					if(jarrtemp != null && jarrtemp.size()>0){
						for (int i = 0; i < jarrtemp.size(); i++) {
							// Entries are copied without an empty check, unlike the scope arrays
							// later on; an element that is not a JSON string makes getString throw
							// ClassCastException.
							pidListOfReferences.add(jarrtemp.getString(i));
						}
					}else{
						throw new Exception("ERROR : Mandatory attribute " + "\""+attr+"\"" + " is Empty or null....!");
					}
				}else{
					throw new Exception("ERROR : Mandatory attribute " + "\""+attr+"\"" + " is not present in the input JSON....!");
				}
			}

			// This inner block traces any failure and rethrows it unchanged; the outer catch then
			// traces it again and rewraps it.
			try {
	        	//A flag value of "1" means true, anything else false
	        	if(cfgCtxtFlag.equals("1")){
	        		bCfgCtxt = true;
	        	}
	        	// As with cfgCtxtFlag, a null flag argument makes equals throw
	        	// NullPointerException, which ends construction.
	        	if(configurationsFlag.equals("1")){
	        		bConfigurations = true;
	        	}
	        	if(enabledCriteriaFlag.equals("1")){
	        		bEnabledCriteria = true;
	        	}

				// isContentPresent is set before the block is parsed, and
				// validateXRevisionAttributes later checks the content key itself to reject a
				// request that carries both content and xRevisionContent.
				if (jsonObject.containsKey("content")) {
					isContentPresent = true;
					JsonArray jarrtemp = null;
					
					// A content value that is not a JSON object makes getJsonObject throw
					// ClassCastException.
					JsonObject jObject = jsonObject.getJsonObject("content");

					// Attach Configuration Context
					if (jObject.containsKey("attachCfgCtxt")) {
						jarrtemp = jObject.getJsonArray("attachCfgCtxt");
						if (jarrtemp != null) {
							int arraySize = jarrtemp.size();
							String strAttachCfgCtxtId = null;
							for (int i = 0; i < arraySize; i++) {
								strAttachCfgCtxtId = jarrtemp.getString(i);
								// Empty ids are dropped silently rather than rejected, and
								// duplicates are kept, as the sample above shows; detach ids
								// follow the same rule.
								if (strAttachCfgCtxtId != null && !strAttachCfgCtxtId.isEmpty()) {
									attachModelsList.add(strAttachCfgCtxtId);
								}
							}
						}
					}

					// Detach Configuration Context
					if (jObject.containsKey("detachCfgCtxt")) {
						jarrtemp = jObject.getJsonArray("detachCfgCtxt");
						if (jarrtemp != null) {
							int arraySize = jarrtemp.size();
							String strDetachCfgCtxtId = null;
							for (int i = 0; i < arraySize; i++) {
								strDetachCfgCtxtId = jarrtemp.getString(i);
								if (strDetachCfgCtxtId != null && !strDetachCfgCtxtId.isEmpty()) {
									detachModelsList.add(strDetachCfgCtxtId);
								}
							}
						}
					}
					if(jObject.containsKey("enabledCriteria")){
						JsonObject jobjecttemp = jObject.getJsonObject("enabledCriteria");
						// globalDate is checked first, whatever the key order in the JSON, so it
						// is the only criterion that can block the others: any later criterion set
						// to true while GLOBAL_DATE is enabled throws. Example:
						// {"globalDate":true,"unit":true} adds GLOBAL_DATE, then fails at unit;
						// {"globalDate":false,"unit":true} gives enabled [UNITS] and disabled
						// [GLOBAL_DATE].
						if (jobjecttemp.containsKey("globalDate")) {
							String isGlobalDateActive = getCriteriaValue(jobjecttemp, "globalDate");
							// Values other than true or false, such as 1 or "yes", land in neither
							// list, so that criterion counts as unspecified.
							if(isGlobalDateActive.equalsIgnoreCase("true")){
								criteriasList.add(Criteria.GLOBAL_DATE);
							}else if(isGlobalDateActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.GLOBAL_DATE);
							}
						}
						if (jobjecttemp.containsKey("feature")) {
							String isFeatureActive = getCriteriaValue(jobjecttemp, "feature");
							if(isFeatureActive.equalsIgnoreCase("true")){
								if(criteriasList.contains(Criteria.GLOBAL_DATE)){
									throw new Exception("ERROR : Criteria \"feature\" is not compatible with the \"globalDate\" criteria");
								}
								criteriasList.add(Criteria.FEATURES);
							}else if(isFeatureActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.FEATURES);
							}
						}
						if (jobjecttemp.containsKey("productState")) {
							String isStateActive = getCriteriaValue(jobjecttemp, "productState");
							if(isStateActive.equalsIgnoreCase("true")){
								if(criteriasList.contains(Criteria.GLOBAL_DATE)){
									throw new Exception("ERROR : Criteria \"productState\" is not compatible with the \"globalDate\" criteria");
								}
								criteriasList.add(Criteria.STATES);
							}else if(isStateActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.STATES);
							}
						}
						if (jobjecttemp.containsKey("unit")) {
							String isUnitActive = getCriteriaValue(jobjecttemp, "unit");
							if(isUnitActive.equalsIgnoreCase("true")){
								if(criteriasList.contains(Criteria.GLOBAL_DATE)){
									throw new Exception("ERROR : Criteria \"unit\" is not compatible with the \"globalDate\" criteria");
								}
								criteriasList.add(Criteria.UNITS);
							}else if(isUnitActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.UNITS);
							}
						}
						if (jobjecttemp.containsKey("contextualDate")) {
							String isDateActive = getCriteriaValue(jobjecttemp, "contextualDate");
							if(isDateActive.equalsIgnoreCase("true")){
								if(criteriasList.contains(Criteria.GLOBAL_DATE)){
									throw new Exception("ERROR : Criteria \"contextualDate\" is not compatible with the \"globalDate\" criteria");
								}
								criteriasList.add(Criteria.CONTEXTUAL_DATE);
							}else if(isDateActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.CONTEXTUAL_DATE);
							}
						}
						if (jobjecttemp.containsKey("milestone")) {
							String isMilestoneActive = getCriteriaValue(jobjecttemp, "milestone");
							if(isMilestoneActive.equalsIgnoreCase("true")){
								if(criteriasList.contains(Criteria.GLOBAL_DATE)){
									throw new Exception("ERROR : Criteria \"milestone\" is not compatible with the \"globalDate\" criteria");
								}
								criteriasList.add(Criteria.MILESTONE);
							}else if(isMilestoneActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.MILESTONE);
							}
						}
						if (jobjecttemp.containsKey("manufacturingPlan")) {
							String isManufacturingPlanActive = getCriteriaValue(jobjecttemp, "manufacturingPlan");
							if(isManufacturingPlanActive.equalsIgnoreCase("true")){
								if(criteriasList.contains(Criteria.GLOBAL_DATE)){
									throw new Exception("ERROR : Criteria \"manufacturingPlan\" is not compatible with the \"globalDate\" criteria");
								}
								criteriasList.add(Criteria.MANUFACTURING_PLANS);
							}else if(isManufacturingPlanActive.equalsIgnoreCase("false")){
								disabledCriteriasList.add(Criteria.MANUFACTURING_PLANS);
							}
						}
					}
				}
			}
			catch (Exception e) {
				ConfigTrace.Trace(strTraceKey, e);
				throw e;
			}
			
			//xRevisionContent is only read for version 1.3
			if ("1.3".equals(version)) {
				// A 1.2 request that carries xRevisionContent passes without error, and that block
				// is ignored.
				validateXRevisionAttributes(jsonObject);
			}
    	}
    	catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			// Only the message is kept; the original exception type and stack trace are not
			// attached, so callers see a plain Exception.
			throw new Exception(e.getMessage());
		}
    	finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
    }
    
	/**
	 * Reads xRevisionContent into the scope lists, the variant criteria switch and the reusable
	 * graph reference id; nothing happens when that key is absent.
	 */
	private void validateXRevisionAttributes(JsonObject jsonObject) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "validateXRevisionAttributes");

		try {
			if (this.version.equals("1.3") && jsonObject.containsKey("xRevisionContent")) {
				// content and xRevisionContent exclude each other in version 1.3; a request with
				// both fails before anything is read from xRevisionContent.
				if (jsonObject.containsKey("content"))
					throw new Exception("Only one attribute should be there in input either content or xRevisionContent, both should not be there.");
				else
					isxRevContentPresent = true;

				JsonObject jObject = jsonObject.getJsonObject("xRevisionContent");
				if (jObject.containsKey("variantCriteria")) {
					strActivateVariantCriteria = jObject.getString("variantCriteria");
					// Matching is exact and case-sensitive, so "Enable" is rejected; when the key
					// is absent the value stays the empty string.
					if (!"enable".equals(strActivateVariantCriteria) && !"disable".equals(strActivateVariantCriteria)) {
						throw new Exception("Attribute variantCriteria value should be enable or disable in input.");
					}
				}

				JsonArray jrrTemp = null;

				//Attach Scopes
				if (jObject.containsKey("attachScopes")) {
					jrrTemp = jObject.getJsonArray("attachScopes");

					// An empty scope array is accepted and adds nothing, but one empty element
					// fails the whole request, the opposite of how content ids are handled.
					if (!jrrTemp.isEmpty()) {
						String strPID_;

						for (int i = 0; i < jrrTemp.size(); i++) {
							strPID_ = jrrTemp.getString(i);
							if (strPID_ == null || strPID_.isEmpty()) {
								throw new Exception("Attribute attachScope list contains empty or null scope physical id in it.");
							}

							listOfAttachScopes.add(strPID_);
						}
					}
				}

				// Detach scopes..........
				if (jObject.containsKey("detachScopes")) {
					jrrTemp = jObject.getJsonArray("detachScopes");

					if (!jrrTemp.isEmpty()) {
						String strPID_;

						for (int i = 0; i < jrrTemp.size(); i++) {
							strPID_ = jrrTemp.getString(i);
							if (strPID_ == null || strPID_.isEmpty()) {
								throw new Exception("Attribute detachScope list contains empty or null scope physical id in it.");
							}

							listOfDetachScopes.add(strPID_);
						}
					}
				}

				//Reusable Graph Reference 	PID
				if (jObject.containsKey("reusableGraphReferencePID")) {
					// A key that is present but empty is an error, while an absent key leaves the
					// empty default.
					strReusableGraphReferencePID = jObject.getString("reusableGraphReferencePID");
					if ((strReusableGraphReferencePID == null) || (strReusableGraphReferencePID.isEmpty()))	{
						throw new Exception("Attribute reusableGraphReferencePID is empty or null in input.");
					}
				}
			}
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
	}

    /**
	 * Gets the version of schema of JSON string.
	 *@return    String
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * As with every list getter here, the internal list itself is returned.
	 */
	public List<String> getPidList() {
		return pidListOfReferences;
	}
    /**
	 * To get the physical id's of configuration context to be attached
	 * @return List<String> 
	 */
	public List<String> getAttachModelsList() {
		return attachModelsList;
	}
	
	/**
	 * To get the physical id's of configuration context to be detached
	 * @return List<String> 
	 */
	public List<String> getDetachModelsList() {
		return detachModelsList;
	}

	/**
	 * Returns whether the Configuration Context's are to be sent or not
	 * @return true if the configuration context flag was "1"
	 */
	public boolean isConfigContextRequired() {
		return bCfgCtxt;
	}
	
	/**
	 * Returns whether as part of this service the enabled criteria has to be sent or not
	 * @return true if the enabled criteria flag was "1"
	 */
	public boolean isEnabledCriteriaRequired() {
		return bEnabledCriteria;
	}
	/**
	 * Returns whether as part of this service the configurations has to be sent or not
	 * @return true if the configurations flag was "1"
	 */
	public boolean isConfigurationsRequired() {
		return bConfigurations;
	}
	/**
	 * Gives list of enabled criterias
	 * @return list of criteria
	 */
	public List<Criteria> getEnabledCriteria() {
		return criteriasList;
	}
	/**
	 * Gives list of disabled criterias
	 * @return list of criteria
	 */
	public List<Criteria> getDisabledCriteria() {
		return disabledCriteriasList;
	}
    
	public List<String> getListOfAttachScopes() {
		return listOfAttachScopes;
	}

	public List<String> getListOfDetachScopes() {
		return listOfDetachScopes;
	}

	public String getReusableGraphReferencePID() {
		return strReusableGraphReferencePID;
	}

	/**
	 * True whenever the content key exists, even if it holds no recognised entries.
	 */
	public boolean isContentPresent() {
		return isContentPresent;
	}

	/**
	 * Can be true only for a version 1.3 request without content.
	 */
	public boolean isXRevisionContentPresent() {
		return isxRevContentPresent;
	}

	/**
	 * Returns "enable", "disable", or the empty string when the request did not set
	 * variantCriteria.
	 */
	public String activateVariantCriteria() {
		return strActivateVariantCriteria;
	}
	
	public boolean isModelMask() {
		return true;
	}

	/**
	 * Turns a criterion value into text for the case-insensitive true/false tests. A JSON string
	 * returns its content, so "TRUE" matches; any other value uses its JSON text, so boolean true
	 * gives "true" and the number 1 gives "1".
	 */
	private static String getCriteriaValue(JsonObject jobject, String key) {
		JsonValue value = jobject.get(key);
		if (value instanceof JsonString) {
			return ((JsonString) value).getString();
		}
		return String.valueOf(value);
	}

}
