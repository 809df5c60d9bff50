package com.lanvebex.plm.config.exposed.interfaces;

import com.lanvebex.plm.config.exposed.constants.Criterias;
import com.lanvebex.plm.config.exposed.exception.CfgExposedException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Public interface methods for Configurables for Exposed Configuration Services.
 *
 */
public interface IConfigurationExposedConfigurables {

  /**
   * Gets information about configurables objects and returns it in a Map.
   * 
   * The map contains objects with in key the info asked like: isConfigurable, hasConfigContext, isCriteriaEnabled returns instances;
   * potential configurations with variability; enabled criteria for each object.
   * 
   * Possible values of the returned Map:
   * "isConfigurable" : "true" or "false" $ "hasConfigContext" : "SP_Id_1,SP_Id_2,SP_Id_3,..., SP_Id_N" "Unit:Dm" : "Pid_1,Pid_2"
   * "Variant:100XXX" : "Pid_10,Pid_11" $ "" $ "" "Unit:in" : "Pid_6,Pid_7,Pid_8,Pid_9" $ "" $ "" $ "" "ModelVersion:" : "Pid_5" $ "" $ ""
   * 
   * @param iContext
   * Designates the user context parameter
   * @param ipPidList
   * Designates the Physical Id set of objects
   * @param ivIsConfigurable
   * true: includes isConfigurable information in result map; false: excludes it.
   * @param ivHasConfigContext
   * true: includes hasConfigContext information in result map; false: excludes it.
   * @param ivIsCriteriaEnabled
   * true: includes isCriteriaEnabled information in result map; false: excludes it.
   * @return a {@link java.util.Map Map} of the "configurables objects informations" VPLM data
   * @throws CfgExposedException
   * if one or more Ids are invalid, null or empty, or if the user context is null
   * 
   */
  Map<String, Map<String, Object>> getConfigurableInformation(Context iContext, List<String> ipPidList, boolean ivIsConfigurable,
      boolean ivHasConfigContext, boolean ivIsCriteriaEnabled) throws CfgExposedException;

  /**
   * 
   * Attaches models to instance of configuration features or effectivities
   * 
   * Attaches all the requested models to a specified configuration features instance (for non manufacturing)
   * 
   * @param iContext
   * Designates the user context parameter
   * @param ipInstPid
   * Designates the Physical Id of the instance to attach
   * @param ipListOfModelPid
   * Designates the Physical Id of the list of models to attach
   * @return map with key = PID of models
   * {"Status": "Attached"|"Failed"|"AlreadyAttached"|"AtLeastOneFailed", "ErrorDetails" : "ID Model1,ID Model2,..."} for Configuration feature instance, {"Status": "Attached"|"Failed"}
   * for Effectivity
   * @throws CfgExposedException
   *              Throws:
   *              <br>    `CfgExposedException` if one or the list of Instance PIDs is invalid
   */
  Map<String, String> attachModels(Context iContext, String ipInstPid, List<String> ipListOfModelPid) throws CfgExposedException;

  /**
   * 
   * Detaches models to instance of configuration features or effectivities
   * 
   * Detaches all the requested models to a specified configuration features instance (for non manufacturing)
   * 
   * @param iContext
   * Designates the user context parameter
   * @param ipInstPid
   * Designates the Physical Id of the instance to detach
   * @param ipListOfModelPid
   * Designates the Physical Id of the list of models to detach
   * @return map with key = PID of models
   * {"Status": "Detached"|"Failed"|"AlreadyDetached"|"AtLeastOneFailed", "ErrorDetails" : "ID Model1,ID Model2,..."} for Configuration feature instance, {"Status": "Detached"|"Failed"}
   * for Effectivity
   * @throws CfgExposedException
   *              Throws:
   *              <br>    `CfgExposedException` if one or the list of Instance PIDs is invalid
   */
  Map<String, String> detachModels(Context iContext, String ipInstPid, List<String> ipListOfModelPid) throws CfgExposedException;


  /**
   * Enable a set of criteria on a input manufacturing instance, such as Context Planning View Only/Evolution View Only.
   *
   * @param context the context to execute the request
   * @param pid the physical Id of the Manufacturing Plan instance
   * @param criterias list of criteria to enable
   * @return a Map with each criteria and the operation status: "Success" | "Error"
   * @throws CfgExposedException if no such instance found, or input PID is empty, or criterias list is null or empty,
   *                             or an unexpected fault in database occurs.
   */
  Map<Criterias, String> enableCriterias(Context context, String pid, Set<Criterias> criterias)
      throws CfgExposedException;

}
