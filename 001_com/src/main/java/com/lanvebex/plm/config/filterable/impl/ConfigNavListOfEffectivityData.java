package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.VPMExpressionCfgDataAnalyzer;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/*
 * This class is primary used to modelise data belonging to Configuration Effectivity
 */
public class ConfigNavListOfEffectivityData
{
  // The unique ID of the Effectivity
  public String              effectivityPID              = null;
  public String              effectivityID               = null;
  /**
   * Becomes exprDefinition of the expression data built by generateExpressionCfgData.
   */
  public String              effectivityBinaryExpression = null;

  // The different data coming from the datamodel : on the semantic relations
  public StringList          SRPIDs                      = null;
  /**
   * Parallel to SRPIDs: entry i of every SR list describes the same semantic relation, and
   * SRPIDs.size() bounds every loop over them, so all lists must be at least that long.
   */
  public StringList          SRLIDs                      = null;
  public StringList          SRTypes                     = null;

  /**
   * Second target of each relation, aligned with SRPIDs; SR1PIDs supplies the criterion ID for
   * Config Options.
   */
  public StringList          SR1PIDs                     = null;
  public StringList          SR1LIDs                     = null;
  public StringList          SR1Types                    = null;

  /**
   * Each entry must parse as an int and be unique per role; null or empty raises CfgException, and
   * non-numeric text raises NumberFormatException.
   */
  public StringList          SRAppIndexes                = null;
  public StringList          SRRoles                     = null;

  // The Config Operands, keyed by physical ID
  public Map<String, IConfigOperand> configOperands              = null;

  // The Expression Compiled form, the Expression definition (pressed), the Ordered List of criteria
  public IConfigExpressionServices.ExpressionCfgData expressionData = null;

  /**
   * Both operand and expression building feed this analyzer: every change found turns on all
   * evolutions, and every criterion type is checked.
   */
  public VPMExpressionCfgDataAnalyzer dataAnalyzer                = null;

  /**
   * Constructor
   */
  public ConfigNavListOfEffectivityData()
  {
    dataAnalyzer                = new VPMExpressionCfgDataAnalyzer();
    getDictionaryInterface();
  }

  /**
   * Dictionary interface hook; only traces
   */
  private void getDictionaryInterface()
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getDictionaryInterface");
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  /**
   * Gets the Class for Engineering Change Action Services
   */
  @SuppressWarnings("rawtypes")
  private Class getIChangeActionServices() throws Exception
  {
    Class mClass = null;

    ConfigTrace.TraceIn("ConfigExpressionModeler", "getIChangeActionServices");
    // The class is looked up by name at run time, so this code compiles without the change-action
    // module; ClassNotFoundException reaches the caller if it is missing.
    mClass = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return mClass;
  }

  /**
   * Gets the Engineering Change Action Services
   */
  private Object getCAServices() throws Exception
  {
    Object caObject = null;

    ConfigTrace.TraceIn("ConfigExpressionModeler", "getCAServices");
    Class<?> mClass = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
    // Null receiver and no arguments: the factory method is static and takes no parameters.
    Method mMethod = mClass.getDeclaredMethod("CreateChangeActionFactory", new Class[] {});
    caObject = mMethod.invoke(null, null);

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return caObject;
  }

  /**
   * This method returns the list of operands referenced in an expression. Operands are
   * instances of interface IConfigOperand.
   * This method returns the list of operands referenced in an expression modeled by the Effectivity
   */
  @SuppressWarnings({
      "rawtypes", "unchecked"
  })
  public Map<String, IConfigOperand> getConfigOperands(Context pContext) throws Exception
  {
    String seltype = null;
    String selid   = null;

    ConfigTrace.TraceIn("ConfigExpressionModeler", "getConfigOperands");

    // Built once: later calls return the cached map even if the SR lists have since changed.
    if(configOperands == null)
    {
      Object mOp = null;
      Class mClass = getIChangeActionServices();
      Object caObj = getCAServices();
      Map aMap = new HashMap();

      ConfigTrace.TraceIn("ConfigExpressionModeler", "forLoop");
      // For each SR, we check if the target is a change and we retrieve the associated change action
      for (int i=0 ; i< SRPIDs.size() ; i++)
      {
        seltype = SRTypes.get(i);
        ConfigTrace.Trace("ConfigExpressionModeler","type : "+seltype);

        if (ConfigInfraDicoAccess.isKindOfType(pContext, seltype, ConfigDictionaryServices.TYPE_CHANGE_ACTION))
        {
          selid = SRPIDs.get(i);
          ConfigTrace.Trace("ConfigExpressionModeler","Change id : "+selid);
          // Must exist on IChangeActionServices and be implemented by the factory object, or
          // invoke throws.
          Method mMethod = mClass.getDeclaredMethod("retrieveChangeActionFromDatabase", new Class[] { Context.class, String.class });

          mOp = mMethod.invoke(caObj,pContext, selid);
          // A relation whose change cannot be retrieved is skipped, not an error.
          if (mOp != null)
          {
            ConfigTrace.Trace("ConfigExpressionModeler","The change is not null");
            // The result must implement IConfigOperand or the cast throws; a repeated ID keeps the
            // last operand.
            aMap.put(selid, (IConfigOperand)mOp);
            dataAnalyzer.activateAllEvolution();
          }
        }
      }
      // Closes the "forLoop" trace scope; the next TraceOut closes the method scope.
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      // Cached only after the whole loop succeeds, so an exception leaves the cache null and the
      // next call retries.
      configOperands = aMap;
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return configOperands;
  }

  /**
   * This method returns the expression data (Compiled & Pressed forms, ordered list of criteria..)
   */
  public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData(Context pContext,String pCompiledForm) throws Exception
  {
    String seltype;

    ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionCfgData");

    // Built once: pCompiledForm is ignored on later calls, which return the first result.
    if(expressionData == null)
    {
      IConfigExpressionServices.ExpressionCfgData exprData = new IConfigExpressionServices.ExpressionCfgData();

      exprData.exprCompiledForm = pCompiledForm;
      ConfigTrace.Trace("ConfigExpressionModeler","Compiled form     : "+exprData.exprCompiledForm);

      exprData.exprDefinition   = effectivityBinaryExpression;
      ConfigTrace.Trace("ConfigExpressionModeler","Binary expression : "+exprData.exprDefinition);

      ConfigTrace.TraceIn("ConfigExpressionModeler", "orderedCriteriaDictionary");
      // Each list comes back sorted by numeric AppIndex, which fixes criterion order in the
      // expression data.
      List<ConfigNavSemanticRelationData> ordCritDico = getSemanticRelationList(pContext, "CFG_CriteriaModelReference");

      ConfigTrace.Trace("ConfigExpressionModeler","Number of Ordered Criteria Dictionary : " + ordCritDico.size());

      for (ConfigNavSemanticRelationData srData : ordCritDico)
      {
        exprData.listOfOrderedCriteriaDictionaries.add(srData.targetPhysicalID);
      }
      ConfigTrace.TraceOut("ConfigExpressionModeler");

      ConfigTrace.TraceIn("ConfigExpressionModeler", "orderedImpactingCriteria");
      List<ConfigNavSemanticRelationData> ordImpCrit = getSemanticRelationList(pContext, "CFG_ExpressionImpactingCriteriaReference4");

      ConfigTrace.Trace("ConfigExpressionModeler","Number of Ordered Impacting Criteria : " + ordImpCrit.size());

      for (ConfigNavSemanticRelationData srData : ordImpCrit)
      {
        exprData.listOfOrderedImpactingCriteria.add(srData.targetPhysicalID);
      }

      ConfigTrace.TraceOut("ConfigExpressionModeler");

      ConfigTrace.TraceIn("ConfigExpressionModeler", "orderedCriteria");
      List<ConfigNavSemanticRelationData> ordCriteria = getSemanticRelationList(pContext, "CFG_ExpressionCriteriaReference");

      ConfigTrace.Trace("ConfigExpressionModeler","Number of Impacting Criteria : " + ordCriteria.size());

      for (ConfigNavSemanticRelationData srData : ordCriteria)
      {
        // Runs for every criterion before its ID is chosen, whatever its type.
        dataAnalyzer.checkCriteriaType(pContext, srData.targetType);
        seltype = srData.targetType;
        if (ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE.equals(seltype))
        {
          // A Configuration Feature is referenced by logical ID, a Config Option by the second
          // target's physical ID, and other known types by physical ID.
          exprData.listOfOrderedCriteriaUUID.add(srData.targetLogicalID);
        }
        else if(ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS.equals(seltype))
        {
          exprData.listOfOrderedCriteriaUUID.add(srData.targetSecondPhysicalID);
        }
        else if (ConfigDictionaryServices.TYPE_MODEL.equals(seltype) ||
                ConfigDictionaryServices.TYPE_PRODUCTS.equals(seltype) ||
                "Hardware Product".equals(seltype) ||
                ConfigDictionaryServices.TYPE_BUILDS.equals(seltype) ||
                ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN_MASTER.equals(seltype) ||
                ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN.equals(seltype) ||
                ConfigDictionaryServices.TYPE_MILESTONES_TRACK.equals(seltype) ||
                ConfigDictionaryServices.TYPE_MILESTONE.equals(seltype))
        {
          exprData.listOfOrderedCriteriaUUID.add(srData.targetPhysicalID);
        }
        else
        {
          // Unknown names may still be subtypes, so the dictionary decides which ID to use.
          this.checkForCriteriaSubTypes(pContext, seltype, exprData, srData);
        }
      }
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      expressionData = exprData;
    }

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return expressionData;
  }

  /**
   * This method is checking if this is a Config Feature type or subtype that is referenced
   * for the criteria, or a Config Option Class Type or Subtype. In this case, we will be carefull
   * to put the correct Unique ID in the list of criteria.
   * @throws Exception
   */
  private void checkForCriteriaSubTypes(Context pContext,String pSeltype, IConfigExpressionServices.ExpressionCfgData expressionData, ConfigNavSemanticRelationData srData) throws Exception
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "checkForCriteriaSubTypes");
    ConfigTrace.Trace("ConfigExpressionModeler","other case with type : " + pSeltype);
    ConfigTrace.Trace("ConfigExpressionModeler","We have to check for subtypes, see if this is a kind of CF or not");
    try
    {
      // Tested before the relation class, so a type matching both is treated as a feature.
      if(ConfigInfraDicoAccess.isKindOfType(pContext, pSeltype ,ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE))
      {
        expressionData.listOfOrderedCriteriaUUID.add(srData.targetLogicalID);
        ConfigTrace.Trace("ConfigExpressionModeler","This is a subtype of " + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + " so taking logicalid");
      }
      else if (ConfigInfraDicoAccess.isKindOfRelationClass(pContext, pSeltype, ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS))
      {
        ConfigTrace.Trace("ConfigExpressionModeler","We have a kind of Config Options, take the physicalid of the second SR element : " + srData.targetSecondPhysicalID);
        ConfigTrace.Trace("ConfigExpressionModeler","listOfOrderedCriteriaUUID physicalID : "+srData.targetSecondPhysicalID+"  type : "+pSeltype);
        expressionData.listOfOrderedCriteriaUUID.add(srData.targetSecondPhysicalID);
      }
      else // Other cases
      {
        ConfigTrace.Trace("ConfigExpressionModeler","regular bus or relation element");
        ConfigTrace.Trace("ConfigExpressionModeler","listOfOrderedCriteriaUUID CriteriaPID : "+srData.targetPhysicalID+"  type : "+pSeltype);
        expressionData.listOfOrderedCriteriaUUID.add(srData.targetPhysicalID);
      }

    }
    catch(MatrixException e)
    {
      ConfigTrace.Trace("ConfigExpressionModeler","Dictionary search KO for subtypes of CF");
      // Trace scopes must stay balanced, so each early throw closes its scope first.
      ConfigTrace.TraceOut("ConfigExpressionModeler");
      // Only dictionary failures are wrapped as CfgException; other exceptions pass through
      // unchanged.
      throw new CfgException(e, EnumCfgException.ErrorGetSetData);
    }
    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }

  /**
   * This method extracts an ordered list of target uuid list related by a semantic relationship
   * of a given role.
   */
  private List<ConfigNavSemanticRelationData> getSemanticRelationList(Context pContext, String pRole) throws Exception
  {
    ConfigTrace.TraceIn("ConfigExpressionModeler", "getSemanticRelationList");

    // Key is application index
    // Treemap used to sort the semantic relation according to application index which is crucial
    Map<Integer, ConfigNavSemanticRelationData> mapSR = new TreeMap<>();

    // Find all paths with the given role
    int nbSR = SRPIDs.size();
    for (int i = 0; i < nbSR; i++)
    {
      // Check the role name
      String role = SRRoles.get(i);
      // A null role in SRRoles throws NullPointerException here.
      if (role.equals(pRole))
      {
        // Get the application index
        String appIndex = SRAppIndexes.get(i);
        // Without an index the relation cannot be placed in order, so the whole list is rejected.
        if(null == appIndex || appIndex.isEmpty())
        {
          // Error case, no app index defined for this path
          ConfigTrace.TraceOut("ConfigExpressionModeler");
          // Error
          throw new CfgException(EnumCfgException.ErrorGetSetData, "Attribute AppIndex isn't defined for a path");
        }

        // Create the object
        ConfigNavSemanticRelationData semRel = new ConfigNavSemanticRelationData();
        // The target properties
        semRel.targetPhysicalID         = SRPIDs.get(i);
        semRel.targetLogicalID          = SRLIDs.get(i);
        semRel.targetType               = SRTypes.get(i);
        // The second target properties => used to extract a Config Option
        semRel.targetSecondPhysicalID   = SR1PIDs.get(i);
        semRel.targetSecondLogicalID    = SR1LIDs.get(i);
        semRel.targetSecondType         = SR1Types.get(i);

        // Keys sort numerically, not as text: indexes "10", "2", "1" come out as 1, 2, 10. "01"
        // and "1" share key 1, so the second raises the duplicate error.
        if (null != mapSR.put(Integer.parseInt(appIndex), semRel))
        {
          // Error case, more than 1 path for this applicative index
          ConfigTrace.TraceOut("ConfigExpressionModeler");
          // Error
          throw new CfgException(EnumCfgException.ErrorConfigDataModel, "More than one path with role " + pRole + " and AppIndex " + appIndex + " on effectivity " + effectivityPID);
        }
      }
    }

    // Transform in sorted list according to the application index
    List<ConfigNavSemanticRelationData> resSRList = new ArrayList<>();
    // TreeMap values come back in ascending AppIndex order.
    resSRList.addAll(mapSR.values());

    ConfigTrace.TraceOut("ConfigExpressionModeler");
    return resSRList;
  }

}
