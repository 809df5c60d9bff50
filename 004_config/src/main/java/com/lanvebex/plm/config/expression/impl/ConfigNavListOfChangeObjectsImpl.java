package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigNavListOfChangeObjects;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgReturnStatusForElement;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgReturnStatusGlobal;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ResultGetXML;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.XMLAndStatus;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigNavListOfChangeObjectsImpl implements IConfigNavListOfChangeObjects {

  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * Both getters return the live collections, so callers see, and can alter, this object's state.
   */
  private Map<String, ChangeObject> changeObjects = null;
  /**
   * Returns the Map of the Change Objects
   * @return the map changeObjects
   */
  public Map<String, ChangeObject> getChangeObjects() {return changeObjects;}
  
  private Set<String> attachedModels = null;
  /**
   * Returns the attached models
   * @return the set of attached models
   */
  public Set<String> getAttachedModels(){ return attachedModels; }
  
  /*
   * The input Change Object list (string list which contained
   * the Change Object physicalid of objects to process).
   */
  private List<String> listOfChangeObjectPIDs = null;
  
  /**
   * Constructor.
   * Initializes empty objects
   * @param context -User context.-
   * @throws Exception When an error occurred
   * 
   */
  public ConfigNavListOfChangeObjectsImpl(Context context,List<String> listOfChangeObjectPIDs) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "ConfigNavListOfChangeObjectsImpl");
    // Both collections start empty and are filled only by the query methods. Repeated calls
    // accumulate into them.
    changeObjects = new HashMap<String, IConfigNavListOfChangeObjects.ChangeObject>();
    attachedModels = new HashSet<>();
    // The caller's list is kept, not copied; the public methods read it again each time they run.
    this.listOfChangeObjectPIDs = listOfChangeObjectPIDs;
    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * Method that queries the database for the input Change Objects, recognizes their type
   * and fills the changeObjects map and the attached models with the associated data.
   * @param context -User context.-
   * @throws Exception When an error occurred
   * 
   */
  private void queryChangeObjectsInDatabase(Context context, List<String> changeObjectPIDs) throws Exception {
    final String LOCAL_METHOD = "queryChangeObjectsInDatabase";
    ConfigTrace.TraceIn(LOGGER, LOCAL_METHOD);
    BusinessObjectWithSelectList objectsWithSelectData = null;

    // mapping each object(attached objects) to each paths objects list
    Map<String, StringList> mapObjectPIDToContextPathIDsList = new HashMap<String, StringList>();
    Map<String, StringList> mapObjectPIDToCriteriaPathIDsList = new HashMap<String, StringList>();

    // init mapping for paths and element[0].physicalid
    Map<String, String> pathsIDsToContextElementPIDs = new HashMap<String, String>();
    Map<String, String> pathsIDsToCriteriaElementPIDs = new HashMap<String, String>();
    
    try {
      final String LOCAL_BO_QUERY = "databaseQuery";

      ////////////////////////////////////////////////////
      // I / Query to retrieve objects from data base. ///
      ////////////////////////////////////////////////////
      
      ConfigTrace.TraceIn(LOGGER, LOCAL_BO_QUERY);
      
      // Initialize the attribute of the queries
      StringList selects  = new StringList();
      selects.add("physicalid");
      selects.add("type.kindof[Change Action]");
      selects.add("type.kindof[Change Order]");
      selects.add("type.kindof[Change Request]");
      selects.add("attribute[Master Expression]");
      selects.add("attribute[Compiled Expression]");
      
      selects.add("paths[Expression Context].path.id");
      selects.add("paths[Expression Criteria].path.id");

      // One batched select fetches every input object. Each object's context and criteria path IDs
      // come back as multi-valued selects, which are resolved to their first element in one query
      // per kind in queryPaths.
      objectsWithSelectData = BusinessObject.getSelectBusinessObjectData(context, StringList.create(changeObjectPIDs),selects, false);
           
      /////////////////////////////////////////////////////
      // I.bis / Init for IV / Path object query         //
      // where we want to have their element[0].physicalid
      /////////////////////////////////////////////////////
      
      // list container for all the paths (paths ids are unique)
      List<String> allContextPathsIDs = new ArrayList<>();
      List<String> allCriteriaPathsIDs = new ArrayList<>();
      
      for(Object object : objectsWithSelectData) {
        
        String objectPID = ((BusinessObjectWithSelect)object).getSelectData("physicalid");
        
        StringList selectdataList =
            ((BusinessObjectWithSelect)object).getSelectDataList("paths[Expression Context].path.id");
        
        // An object with no such paths gets an empty list here. That keeps the later map lookups
        // non-null for every queried object.
        if (selectdataList == null) {
          selectdataList = new StringList();
        }
        mapObjectPIDToContextPathIDsList.put(objectPID, selectdataList) ;
        
        StringList criteriaSelectdataList =
            ((BusinessObjectWithSelect)object).getSelectDataList("paths[Expression Criteria].path.id");
        
        if (criteriaSelectdataList == null) {
          criteriaSelectdataList = new StringList();
        }
        mapObjectPIDToCriteriaPathIDsList.put(objectPID, criteriaSelectdataList);
        
        // For knowing the paths object
        Iterator it = selectdataList.iterator();

        while (it.hasNext()) {
          String pathID = (String) it.next();
          allContextPathsIDs.add(pathID);
        }
        it = criteriaSelectdataList.iterator();

        while (it.hasNext()) {
          String pathID = (String) it.next();
          allCriteriaPathsIDs.add(pathID);
        }
      }
      ConfigTrace.TraceOut(LOGGER);
      
      //////////////////////////////////////////////////////////////
      // II / Collect context and criterion elmts for the models. //
      //////////////////////////////////////////////////////////////
      
      queryPaths(context, pathsIDsToContextElementPIDs,pathsIDsToCriteriaElementPIDs,allContextPathsIDs,allCriteriaPathsIDs);
      
    }catch (Exception e) {
      ConfigTrace.Trace(LOGGER, e.toString());
      String exception = e.getMessage();
      ConfigTrace.TraceOut(LOGGER);
      
      // A nonexistent physical ID is reported with a clearer message. Any other failure is
      // rethrown unchanged. TraceOut runs first so the trace stays balanced.
      if (exception != null && exception.contains("Message:Business Object Does Not Exist Severity:2 ErrorCode:4000036")) {
        throw new Exception("\"Business Object Does Not Exist\" for one of the physicalid in input expression holders list.");
      }else {
        throw e;
      }
    }
      
    // Information to provide to the interface
    String exprDefinition;
    String exprCompiledForm;
    
    for (Object object : objectsWithSelectData) {

      ///////////////////////////////////////////////////////////
      // III / Set the information to the data from Database ////
      ///////////////////////////////////////////////////////////
      
      final String currentObjectPID = ((BusinessObjectWithSelect)object).getSelectData("physicalid");
      ConfigTrace.Trace(LOGGER, "Object PID : "+currentObjectPID);        
      
      Boolean isTypeCA = Boolean.parseBoolean(((BusinessObjectWithSelect)object).getSelectData("type.kindof[Change Action]"));
      Boolean isTypeCO = Boolean.parseBoolean(((BusinessObjectWithSelect)object).getSelectData("type.kindof[Change Order]"));
      Boolean isTypeCR = Boolean.parseBoolean(((BusinessObjectWithSelect)object).getSelectData("type.kindof[Change Request]"));
      // * Get Expression from output of objectsWithSelectData
      ExpressionCfgData data = new ExpressionCfgData();
      exprDefinition = ((BusinessObjectWithSelect)object).getSelectData("attribute[Master Expression]");
      exprCompiledForm = ((BusinessObjectWithSelect) object).getSelectData("attribute[Compiled Expression]");
      data.exprDefinition = exprDefinition;
      data.exprCompiledForm = exprCompiledForm;
      
      ConfigTrace.Trace(LOGGER, "  ExprData exprDefinition               : "+exprDefinition);
      ConfigTrace.Trace(LOGGER, "  ExprData exprCompiledForm             : "+exprCompiledForm);
      ///////////////////////////////////////////////////////////////////////////
      // IV / Set the information about the dictionaries/models for expression //
      ///////////////////////////////////////////////////////////////////////////

      /////////////////////////////////////
      // IV.bis / Retrieve dictionaries : 
      /////////////////////////////////////
      
      ///////////////////////////////////////////////////////////////////////////////
      // we retrieve from the map (paths ids retrieved from the object in database) :
      // - context line elmts     pids    > for retrieving models
      // - criteria line          pids    > for retrieving criteria
      ///////////////////////////////////////////////////////////////////////////////
      
      // Get all the paths (Dictionaries/Criteria Model) attached to the Change Object
      
      StringList contextPathsIDs = mapObjectPIDToContextPathIDsList.get(currentObjectPID);
      StringList criteriaPathsIDs = mapObjectPIDToCriteriaPathIDsList.get(currentObjectPID);
      // Add the Dictionary Data to the expression data and to the attached models
      
      for (Iterator it = contextPathsIDs.iterator(); it.hasNext();) {
        String pathID = (String) it.next();
        // Each path ID is replaced by the physical ID of its element[0], resolved in queryPaths.
        // The order of the context paths sets the order of listOfOrderedCriteriaDictionaries.
        final String currentDictionaryPID = pathsIDsToContextElementPIDs.get(pathID);
        ConfigTrace.Trace(LOGGER, "  Criteria Dictionary element retrieved : "+currentDictionaryPID);
        data.listOfOrderedCriteriaDictionaries.add(currentDictionaryPID);
        attachedModels.add(currentDictionaryPID);
      }
     
      for (Iterator it = criteriaPathsIDs.iterator(); it.hasNext();) {
        String pathID = (String) it.next();
        final String currentCriterionPID = pathsIDsToCriteriaElementPIDs.get(pathID);
        ConfigTrace.Trace(LOGGER, "  Criteria element retrieved            : "+ currentCriterionPID);
        data.listOfOrderedCriteriaUUID.add(currentCriterionPID);
      }
      
      // This is only traced. The object is still recorded below with empty expression data.
      if(ConfigUtil.areAllNullOrEmpty(exprDefinition,exprCompiledForm)) {
        ConfigTrace.Trace(LOGGER, "  There is no applicability for the Change Object PID : "+currentObjectPID);
      }
      
      ChangeObjectType changeObjectType;
      // Change Action is tested first, so a type that is kind of several change types is
      // classified by the first match. parseBoolean gives false for a null or non-"true" select
      // value.
      if (isTypeCA) {
        changeObjectType = ChangeObjectType.ChangeAction;
      }else if (isTypeCO) {
        changeObjectType = ChangeObjectType.ChangeOrder;
      }else if (isTypeCR) {
        changeObjectType = ChangeObjectType.ChangeRequest;
      }else {
        ConfigTrace.TraceOut(LOGGER);
        // Any object that is none of the three change types stops the whole query, including
        // objects already processed.
        throw new Exception("  Unknown object: it is not a Change Action, a Change Object or a Change Request");
      }
      
      ConfigTrace.Trace(LOGGER, "  Change Object type : "+changeObjectType);
      ConfigTrace.Trace(LOGGER, ""); // line-break
      
      changeObjects.put(currentObjectPID, new ChangeObject(currentObjectPID,changeObjectType,data));
    }
    
    ConfigTrace.TraceOut(LOGGER);
  }
  
  /**
   * Query on the database the value of element[0].physicalid 
   * for all the paths object that we want to retrieve
   * 
   * @param context
   * @param contextPathsWithContextID
   * @param criterionPathsWithContextID
   * @param contextPathsIDs
   * @param criterionPathsIDs
   * 
   */
  private void queryPaths(Context context,
      Map<String, String> contextPathsWithContextID,
      Map<String, String> criterionPathsWithContextID,
      List<String> contextPathsIDs,
      List<String> criterionPathsIDs)
      throws MatrixException {
    ConfigTrace.TraceIn(LOGGER,"queryPaths");
    StringList pathSelectList = new StringList();
    
    pathSelectList.add("id");
    pathSelectList.add("element[0].physicalid");
    
    String[] pathsContextIDsArray = contextPathsIDs.toArray(new String[]{});

    PathWithSelectList selectPathData = Path.getSelectPathData(context,
        pathsContextIDsArray, pathSelectList);
    
    // Both maps are keyed by path ID. Context and criteria paths are queried separately so that
    // each map holds only its own kind.
    for (Object object2 : selectPathData) {
      contextPathsWithContextID.put(((PathWithSelect)object2).getSelectData("id"),
          ((PathWithSelect)object2).getSelectData("element[0].physicalid"));
    }
    
    String[] pathsCriterionIDsArray = criterionPathsIDs.toArray(new String[]{});

    selectPathData = Path.getSelectPathData(context, pathsCriterionIDsArray,
        pathSelectList);

    for (Object object2 : selectPathData) {
      criterionPathsWithContextID.put(((PathWithSelect)object2).getSelectData("id"),
          ((PathWithSelect)object2).getSelectData("element[0].physicalid"));
    }
    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * Method that queries the CloudView services to retrieve the type and Expression Configuration Data
   * for a list of Change Objects PID and fills the changeObjects map and the attached models
   * with the corresponding data.
   * @param context -User context.-
   * @throws Exception When an error occurred
   * 
   */
  private void queryChangeObjectsInCloudview(Context context, List<String> changeObjectPIDs) throws Exception {
    
    ConfigTrace.TraceIn(LOGGER, "queryChangeObjectsInCloudview");
    
    ConfigCloudViewServices cvServices = new ConfigCloudViewServices();
    Map<String, String> pidToType = new HashMap<String, String>();
    Map<String, ExpressionCfgData> pidToExpressionData = new HashMap<String, ExpressionCfgData>();

    cvServices.getChangeActionData(context,
        changeObjectPIDs, pidToType, pidToExpressionData);
    int changeObjectCount=0;
    for(;changeObjectCount<changeObjectPIDs.size();changeObjectCount++){
      // Change Object
      String currentObjectPID = changeObjectPIDs.get(changeObjectCount);
      String currentObjectType = pidToType.get(currentObjectPID);
      ExpressionCfgData currentExpressionData = pidToExpressionData.get(currentObjectPID);
      
      // PIDs that CloudView returned no type or expression data for are skipped. They never enter
      // changeObjects, so callers see no entry for them.
      if (currentObjectPID != null && currentObjectType != null && currentExpressionData != null) {
        ConfigTrace.Trace(LOGGER, "CA ("+(changeObjectCount+1)+")  PID : "+currentObjectPID+"  Type : "+currentObjectType+"  ExprCfgData : "+currentExpressionData);
        
        // Get Type of current Change Object
        ChangeObjectType changeObjectType = ChangeObjectType.ChangeAction;
        
        // The type defaults to Change Action and is only re-tested when it is not kind of Change
        // Action. An unknown type throws.
        if (!ConfigInfraDicoAccess.isKindOfType(context, currentObjectType, "Change Action")) {
          if (ConfigInfraDicoAccess.isKindOfType(context, currentObjectType, "Change Order")) {
            changeObjectType = ChangeObjectType.ChangeOrder;
          }else if (ConfigInfraDicoAccess.isKindOfType(context, currentObjectType, "Change Request")) {
            changeObjectType = ChangeObjectType.ChangeRequest;
          }else {
            ConfigTrace.TraceOut(LOGGER);
            throw new Exception("Unknown object : it is not a Change Action, a Change Object or a Change Request");
          }
        }//end of check change action or not
        
        changeObjects.put(currentObjectPID, new ChangeObject(currentObjectPID, changeObjectType, currentExpressionData));

        int criteriaCount = 0;
        // Only the dictionaries of objects found in CloudView feed attachedModels, and through it
        // the shared models of the expression context.
        for (criteriaCount = 0; criteriaCount < currentExpressionData.listOfOrderedCriteriaDictionaries.size(); criteriaCount++) {
          attachedModels.add(currentExpressionData.listOfOrderedCriteriaDictionaries.get(criteriaCount));
        }//end for
      }//end of IF(check objects visited)
    }//end for
    
    ConfigTrace.TraceOut(LOGGER);  
    
  }

  /**
   * Supply the Expression Context from a List of Expression Data
   * @param exprDataList the list of Expression Data 
   * @param partialDictionaries - Load only used models in the input context if true
   * @param isStoreTarget - tells if the target is a store or VPLM (true for store, false for VPLM)
   * @return the ExpressionContext
   * @throws Exception
   */
  private ExpressionContext computeExpressionContext(Context context,
      List<ExpressionCfgData> exprDataList, boolean partialDictionaries, boolean isStoreTarget) throws Exception {
    final String LOCAL_METHOD = "computeExpressionContext";
    ConfigTrace.TraceIn(LOGGER, LOCAL_METHOD);

    ExpressionContext expressionContext = new ExpressionContext();

    ConfigPartialDictionaryLoader dataLoader = new ConfigPartialDictionaryLoader(partialDictionaries, true, isStoreTarget);

    // This walks the caller's PID list rather than the map, so exprDataList follows input order.
    // Both public methods rely on that order to match result arrays back to PIDs by index. A
    // duplicated PID is added twice, and is also consumed twice later, so the order still lines
    // up.
    for (int changeObjectCount = 0 ; changeObjectCount < listOfChangeObjectPIDs.size() ; ++changeObjectCount) {
      String currentObjectPID = listOfChangeObjectPIDs.get(changeObjectCount);

      ChangeObject currentChangeObject = changeObjects.get(currentObjectPID);

      if (currentChangeObject != null && currentChangeObject.hasApplicability()) {
        ConfigTrace.Trace(LOGGER, "The Change Object PID : "+currentObjectPID+" has an applicability and will be used to evaluate its expression");
        exprDataList.add(currentChangeObject.getExprData());
      }
    }
    
    // With no applicable expression, the context is returned empty and no dictionary is loaded.
    if (exprDataList.size() > 0) {  

      // List of shared models
      List<String> sharedModels = new ArrayList<String>(attachedModels);

      dataLoader.computePartialExpressionContextList(context, expressionContext, null,
          exprDataList.toArray(new ExpressionCfgData[]{}), sharedModels);

      ConfigTrace.Trace(LOGGER, "expressionContext : "+expressionContext);
    }
    
    ConfigTrace.TraceOut(LOGGER);
    return expressionContext;
  }
  
  /**
   * Return the boundaries to be used for evolving the expressions of the input Change Objects.
   * For each input Change Object PID, the output contains an entry with the ranges,
   * or null when the Change Object has no applicability.
   * @param context User context.
   * @param isModelManagementMode Model Management mode flag passed to the expression services
   * @return The boundaries. The map key is the input Change Object PID.
   * @throws Exception When an error arise.
   */
  @Override
  public Map<String, CfgEvolutionBounds> getExpressionBoundsForEvolution(Context context, boolean isModelManagementMode) throws Exception {
    final String LOCAL_METHOD = "getExpressionBoundsForEvolution";

    ConfigTrace.TraceIn(LOGGER, LOCAL_METHOD);

    Map<String, CfgEvolutionBounds> result = new HashMap<>();
    
    List<ExpressionCfgData> exprDataList = new ArrayList<ExpressionCfgData>();

    if (listOfChangeObjectPIDs != null && !listOfChangeObjectPIDs.isEmpty()) {

      // I / Query the objects in data base.
      queryChangeObjectsInDatabase(context, listOfChangeObjectPIDs);

      // II / Compute the expression context
      ExpressionContext expressionContext = computeExpressionContext(context, exprDataList,false,false);

      // III/ Compute Bounds
      CfgEvolutionBounds[] expressionBoundsList = null;
      
      if (exprDataList.size() > 0) {
        IConfigExpressionServices expressionServices = 
            ConfigServicesToolbox.getExpressionServices(context,
                ConfigExpressionXMLServices.getXSDPath(context),true);
        
        ExpressionCfgData[] exprData = exprDataList.toArray(new ExpressionCfgData[] {});
        
        expressionBoundsList = 
            expressionServices.getExpressionBoundsForEvolution(expressionContext, 
                exprData, isModelManagementMode,CfgExpressionView.CFG_EXPRVIEW_CURRENT);

        // A null bounds array is treated as a global failure for all input objects.
        if (expressionBoundsList == null) {
          final String message = "getExpressionBoundsForEvolution failed";
          ConfigTrace.Trace(LOGGER, message);
          ConfigTrace.TraceOut(LOGGER);
          throw new Exception("getExpressionBoundsForEvolution failed.");
        }
      }
      
      int boundsCount = 0;
      
      for (int changeObjectCount = 0 ; changeObjectCount < listOfChangeObjectPIDs.size() ; ++changeObjectCount) {
        String currentObjectPID = listOfChangeObjectPIDs.get(changeObjectCount);
        ChangeObject changeObject = changeObjects.get(currentObjectPID);

        // Store the result
        if (changeObject.hasApplicability()) {
          // The bounds array is aligned with exprDataList, so boundsCount moves only for objects
          // with applicability. It follows the same input order used in computeExpressionContext.
          // When no object has applicability the array stays null, but this branch is then never
          // taken.
          result.put(currentObjectPID, expressionBoundsList[boundsCount]);
          ++boundsCount;
        } else {
          result.put(currentObjectPID, null);
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);

    return result;
  }

  /**
   * Return the applicability(ies) for a list of input Change Object PID.
   * For each input Change Object PID, the result contains an
   * entry with the XML or the transformed XML mentioning the applicability of the object
   * @param individualCall - true to query the Change Objects through CloudView, false to query the database
   * @return The applicabilities for input Change Object PID. The map key is the input string.
   * @throws Exception When an error arise.
   */
  public Map<String,String> getApplicabilities(Context context, Boolean individualCall,EnumTypeExpr typeExpr) throws Exception {
    final String LOCAL_METHOD = "getApplicabilities";

    ConfigTrace.TraceIn(LOGGER, LOCAL_METHOD);
    Map<String,String> result = new HashMap<String,String>();

    List<ExpressionCfgData> exprDataList = new ArrayList<ExpressionCfgData>();
    if (listOfChangeObjectPIDs != null && !listOfChangeObjectPIDs.isEmpty()) {

      // I / Query the objects (CloudView or data base).
      if (individualCall) {
        queryChangeObjectsInCloudview(context, listOfChangeObjectPIDs);
      } else {
        queryChangeObjectsInDatabase(context, listOfChangeObjectPIDs);
      }
      
      // If nothing was retrieved, the method returns an empty map without building a context.
      if (changeObjects.size() > 0) {
        // II / Compute the expression context
        ExpressionContext expressionContext = computeExpressionContext(context, exprDataList,true,individualCall);

        // III/ Compute XML for input models
        // Initialize
        String xmlExpressionForChange = null;
        ResultGetXML resGetXML=null;
        // When no object has applicability, the result stays empty: those PIDs get no entry at all
        // rather than a null value.
        if (exprDataList.size() > 0) {
          IConfigExpressionServices expressionServices = 
              ConfigServicesToolbox.getExpressionServices(context,
                  ConfigExpressionXMLServices.getXSDPath(context),true);
          ExpressionCfgData[] exprData = exprDataList.toArray(new ExpressionCfgData[] {});     

          resGetXML = expressionServices.getXMLExpressionForChange(expressionContext, exprData, true);

          // A global error aborts the whole call. Per-object errors are reported below as string
          // values in the result.
          if (resGetXML == null || resGetXML.globalStatus == CfgReturnStatusGlobal.CFG_GLOBAL_ERROR) {
            final String message = "getApplicabilities failed";
            ConfigTrace.Trace(LOGGER, message);
            ConfigTrace.TraceOut(LOGGER);
            throw new Exception("getApplicabilities failed.");
          }

          int exprDataCount = 0;
          for (int changeObjectCount = 0 ; changeObjectCount < listOfChangeObjectPIDs.size() ; ++changeObjectCount) {
            String currentObjectPID = listOfChangeObjectPIDs.get(changeObjectCount);
            ChangeObject changeObject = changeObjects.get(currentObjectPID);

            if(changeObject!=null) {
              if (changeObject.hasApplicability()) {
                XMLAndStatus xmlAndStatus = resGetXML.XmlAndStatusList.get(exprDataCount);
                if (xmlAndStatus !=null) {
                  if (xmlAndStatus.status == CfgReturnStatusForElement.CFG_OK) {
                    xmlExpressionForChange = xmlAndStatus.xml;

                    String xmlExp = null; 

                    switch (typeExpr) {
                    case TypeXML:{
                      xmlExp = xmlExpressionForChange;
                      break;
                    }
                    case TypeXSLTransformed:{
                      try {
                        // A transformation failure is not thrown; the object's value becomes an
                        // error text instead.
                        xmlExp = ConfigExpressionXMLServices.formatExpression(context, xmlExpressionForChange);
                      } catch (Exception e) {
                        xmlExp = "Error during XML transformation";
                      }
                      break;
                    }

                    default:{
                      xmlExp = "the input type expression isn't supported";
                    }
                    }

                    result.put(currentObjectPID,xmlExp);
                  } else {
                    // A per-object status other than CFG_OK, or a missing entry, yields this
                    // marker instead of XML.
                    result.put(currentObjectPID,"ErrorApplicabilityComputation");
                  }
                } else {
                  result.put(currentObjectPID,"ErrorApplicabilityComputation");
                }
                // This advances for every object with applicability, including ones whose XML
                // failed, so it stays aligned with the exprData array passed to
                // getXMLExpressionForChange.
                ++exprDataCount;
              } else {
                // A retrieved object without applicability maps to null. This is the only case
                // where the value is null.
                result.put(currentObjectPID,null);
              }            
            }
          }
        }
      }
    }

    ConfigTrace.TraceOut(LOGGER);

    return result;
  }

}
