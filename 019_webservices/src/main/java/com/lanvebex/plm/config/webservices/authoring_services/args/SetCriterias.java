/*
 * Parses a request that enables or disables configuration criteria on a set of configurable
 * objects. The constructor checks version, configurableObjects and criterias in that order, and
 * throws an Exception on the first failure, with trace calls around it. Each entry of the
 * criterias object maps a display name through getCriteria to a ConfigurationConstants.Criteria.
 * Its value, enable or disable, decides which of the two lists receives that criterion. The
 * getters return the internal lists themselves.
 */
package com.lanvebex.plm.config.webservices.authoring_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SetCriterias.java - Set Criterias args class
 */

public class SetCriterias {

      private static String strTraceKey =  "ConfigWebServicesModeler";

      /** Input version **/
      private String strVersion = null;

      /** List of physical id of configurable objects **/
      private List<String> listOfConfigurableObjects = new ArrayList<>();

      /**
       * Object keys are unique and getCriteria maps each of its five names to a different
       * constant, so a criterion appears at most once across this list and the disable list.
       */
      private List<ConfigurationConstants.Criteria> listOfCriteriasToEnable = new ArrayList<>();
      private List<ConfigurationConstants.Criteria> listOfCriteriasToDisable = new ArrayList<>();

      /**
       * Constructor SetCriterias.java.
       * 
       * @param strRequestBody
       * @throws Exception 
       */
      public SetCriterias(String strRequestBody) throws Exception {

            // This TraceIn is closed by the TraceOut in the finally block, whether the constructor
            // succeeds or fails.
            ConfigTrace.TraceIn(strTraceKey, "SetCriterias");

            try {
                  ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
                  JsonObject jsonObject = helper.getJsonObjectFromJsonString(strRequestBody);

                  // The version must be exactly "1.0", with no trimming, so " 1.0" fails.
                  if(jsonObject.containsKey("version")) {
                        strVersion = jsonObject.getString("version");
                        if(!"1.0".equals(strVersion)) {
                              throw new Exception("Attribute version value is not correct in input. Valid value for version is 1.0.");
                        }
                  } else {
                        throw new Exception("Mandatory attribute version is not present in input json.");
                  }

                  if(jsonObject.containsKey("configurableObjects")) {

                        JsonArray configurableObjectsArray = jsonObject.getJsonArray("configurableObjects");

                        // An empty array is rejected with the same message as a null one.
                        if(configurableObjectsArray == null || configurableObjectsArray.isEmpty()) {
                              throw new Exception("Attribute configurableObjects is null or empty in input json.");
                        } else {
                              int nSize = configurableObjectsArray.size();

                              for(int index = 0; index < nSize; index++) {
                                    // Each id must be a non-empty JSON string. Order and
                                    // duplicates are kept as sent.
                                    String strRelPhysicalId = configurableObjectsArray.getString(index);
                                    if(strRelPhysicalId == null || strRelPhysicalId.isEmpty()) {
                                          throw new Exception("Atleast one physical id in attribute configurableObjects is null or empty in input.");
                                    } else {
                        			this.listOfConfigurableObjects.add(strRelPhysicalId);
                                    }

                              }
                        }
                  }else {
                        throw new Exception("Mandatory attribute configurableObjects is not present in input json.");
                  }
                  if(jsonObject.containsKey("criterias")) {
                        JsonObject criteriaJsonObj = jsonObject.getJsonObject("criterias");

                        // An empty criterias object {} is rejected, so after a successful parse at
                        // least one of the two criteria lists is non-empty.
                        if(criteriaJsonObj == null || criteriaJsonObj.isEmpty()) {
                              throw new Exception("Attribute criterias is null or empty in input json.");
                        } else {
                              for(String criteriaName:criteriaJsonObj.keySet()) {
                                          // Rejects an empty criterion name before any lookup.
                                          if(criteriaName != null && !criteriaName.isEmpty()) {


                                                // getString throws for a non-string value before the
                                                // name is looked up. For a string value, getCriteria
                                                // runs next, so an unknown name is reported ahead of
                                                // a bad value.
                                                String criteriaValue = criteriaJsonObj.getString(criteriaName);
                                                ConfigurationConstants.Criteria criteria = getCriteria(criteriaName);

	                                          // Values are case-sensitive: only lower-case enable
	                                          // and disable are accepted, so {"Unit":"enable"}
	                                          // adds UNITS to the enable list and "Enable" throws.
	                                          if("enable".equals(criteriaValue)) {
                                                      this.listOfCriteriasToEnable.add(criteria);
	                                    }
                                                else if("disable".equals(criteriaValue)) {
                                                      this.listOfCriteriasToDisable.add(criteria);
	                                    }else
	                                          throw new Exception("Given criteria value is not correct. Valid criteria values are enable or disable.");
                                          }else
                                                throw new Exception("Criteria name should not be null or empty in input.");
                              }
                        }

                  }else {
                        throw new Exception("Mandatory attribute criterias is not present in input json.");
                  }

            }catch(Exception ex){
                  // This extra TraceIn is paired with the TraceOut on the next line. The finally
                  // block's TraceOut still closes the constructor's own TraceIn, so entries and
                  // exits stay balanced on failure.
                  ConfigTrace.TraceIn(strTraceKey, "Error - " + ex.getMessage());
                  ConfigTrace.TraceOut(strTraceKey);
                  ConfigTrace.Trace(strTraceKey,ex);
                  throw ex;
            }finally {
                  ConfigTrace.TraceOut(strTraceKey);
            }
      }

      /**
       * This method return criteria based on criteria display name.
       * 
       * @param criteriaDisplayName
       * @return criteria whose name matches criteriaDisplayName
       * @throws Exception
       */
      private ConfigurationConstants.Criteria getCriteria(String criteriaDisplayName) throws Exception {
            ConfigurationConstants.Criteria criteria = null;
            // Matches the exact, case-sensitive display name: "Model Version" gives STATES and
            // "Variants and Options" gives FEATURES, while "unit" throws.
            if(criteriaDisplayName.equals("Model Version"))
                  criteria = ConfigurationConstants.Criteria.STATES;
            else if(criteriaDisplayName.equals("Manufacturing Plan"))
                  criteria = ConfigurationConstants.Criteria.MANUFACTURING_PLANS;
            else if(criteriaDisplayName.equals("Unit"))
                  criteria = ConfigurationConstants.Criteria.UNITS;
            else if(criteriaDisplayName.equals("Date"))
                  criteria = ConfigurationConstants.Criteria.CONTEXTUAL_DATE;
            else if(criteriaDisplayName.equals("Variants and Options"))
                  criteria = ConfigurationConstants.Criteria.FEATURES;
            else
                  throw new Exception("Input criteria attribute contains invalid criteria name.");

            // Never null here, because every unmatched name throws before this return.
            return criteria;
      }

      /**
       * @return the strVersion
       */
      public String getVersion() {
            return strVersion;
      }

      /**
       * @return the listOfConfigurableObjects
       */
      public List<String> getConfigurableObjects() {
            // Returns the list itself, in input order with duplicates kept.
            return listOfConfigurableObjects;
      }

      /**
       * @return the listOfCriteriasToEnable
       */
      public List<ConfigurationConstants.Criteria> getListOfCriteriasToEnable() {
            // Filled with the criteria whose value was enable, in the iteration order of the
            // criterias object's keys.
            return listOfCriteriasToEnable;
      }

      /**
       * @return the listOfCriteriasToDisable
       */
      public List<ConfigurationConstants.Criteria> getListOfCriteriasToDisable() {
            // Filled with the criteria whose value was disable; it is empty when every criterion
            // was enabled.
            return listOfCriteriasToDisable;
      }

      @Override
      public String toString() {

            // Lists use their own toString, so a result reads like "configurableObjects = [id1,
            // id2]".
            return "version = " + this.strVersion + ", configurableObjects = " + this.listOfConfigurableObjects.toString()
                   +", criterias to enable = " + this.listOfCriteriasToEnable.toString() + ", criterias to disable = " 
                   + this.listOfCriteriasToDisable.toString();
      }
}
