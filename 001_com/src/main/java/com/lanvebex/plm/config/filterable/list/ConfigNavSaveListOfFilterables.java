/*
 * Saves new effectivity expressions for a batch of instances and records, in a static cache shared
 * by all objects of this class, what each referenced criterion is. saveExpressions puts each input
 * id in one of two groups. An id found only in the IRPC instance map joins the IRPC group, and an
 * id found only in the ER instance map joins the ER group. While holding a lock on the cache, it
 * first fills the cache for criteria not seen before, using a physical id query and then a logical
 * id query for Configuration Features. It then writes the effectivity attributes of each group and
 * hands the group to its dependency manager, which reads the same cache.
 */
package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.filterable.impl.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.filterable.impl.ConfigNavListOfInstanceData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.effectivity.ConfiguredEntity;
import com.calnera.apps.factory.ConfigFilterablesFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.util.StringList;

/**
 * This class is used to handle the save step of the navigation.
 */

public class ConfigNavSaveListOfFilterables
{
  /**
   * Resolved once when the class loads; processERInstances writes the literal "Deprecated" into
   * this attribute.
   */
  private static final String ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION = PropertyUtil
      .getSchemaProperty("attribute_EffectivityProposedExpression");

  /**
   * Every database read, write and MQL command in this class runs through this context.
   */
  private Context context = null;

  /**
   * IRPC instance data keyed by instance id; its referencePID selects the parent reference in
   * listOfReferences. It may be null, and each read checks for that.
   */
  private Map<String, ConfigNavListOfInstanceData> listOfIRPCInstances = null;
  /**
   * Maps an instance id to the id of its effectivity connection. The constructor stores the
   * caller's map itself, so entries added by processIRPCInstances for new connections are visible
   * to the caller and to the IRPC dependency manager.
   */
  private Map<String, String> listOfIRPCInstWithEffectivity = null;
  /**
   * ER instance data keyed by instance id; its instanceHasConfigEffectivity value decides whether
   * the effectivity framework interface must be added.
   */
  private Map<String, ConfigNavListOfERInstanceData> listOfERInstances = null;
  /**
   * Stays null until saveExpressions stores its argument here. Its keys are the set of instances
   * this save handles.
   */
  private Map<String, IConfigExpressionServices.ExpressionCfgData> newBinariesPerInstance = null;

  /**
   * Parent references keyed by physical id; the IRPC path casts each entry to
   * ConfiguredEntityVPLM, which throws ClassCastException for any other implementation.
   */
  private Map<String, IConfiguredEntity> listOfReferences = null;

  /**
   * Filled by processERInstances with the ER instances that received the framework interface in
   * this object, with the instance id as both key and value.
   */
  private Map<String, String> listOfInputInstWithoutEffectivity = null;

  // Global information per dependency
  private static HashMap<String, ConfigGenericNavigationData> listOfCriteria = new HashMap(500);

  /**
   * Constructor
   * 
   * @param iContext
   *          Input context
   * @param iListOfIRPCInstances
   * @param iListOfIRPCInstWithEffectivity
   * @param iListOfERInstances
   * @param iListOfReferences
   */
  public ConfigNavSaveListOfFilterables(Context iContext, Map<String, ConfigNavListOfInstanceData> iListOfIRPCInstances,
      Map<String, String> iListOfIRPCInstWithEffectivity, Map<String, ConfigNavListOfERInstanceData> iListOfERInstances,
      Map<String, IConfiguredEntity> iListOfReferences)
  {
    final String methodName = "ConfigNavSaveListOfFilterables";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    this.context = iContext;
    this.listOfIRPCInstances = iListOfIRPCInstances;
    this.listOfIRPCInstWithEffectivity = iListOfIRPCInstWithEffectivity;
    this.listOfERInstances = iListOfERInstances;
    this.listOfReferences = iListOfReferences;

    // Created per object, so the ER ids recorded by one object are never mixed with those of
    // another.
    this.listOfInputInstWithoutEffectivity = new HashMap<String, String>();

    ConfigTrace.TraceOut(DELIMITER);
  }

  /**
   * Main method
   * 
   * @param iNewBinariesPerInstance
   * 
   * @exception Exception
   *              - Any exception object
   */
  public void saveExpressions(Map<String, IConfigExpressionServices.ExpressionCfgData> iNewBinariesPerInstance) throws Exception
  {
    final String methodName = "saveExpressions";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    // Store the input list
    this.newBinariesPerInstance = iNewBinariesPerInstance;

    // Building of two lists of instances (one per type of input instance)
    StringList IRPCHoldedEffectivityInstances = new StringList();
    StringList ERHoldedEffectivityInstances = new StringList();

    // Extract the list of instances
    Set<String> setOfInstances = this.newBinariesPerInstance.keySet();

    // An id present in both instance maps, or in neither, joins no group and gets no attribute
    // writes. Its expression data still feeds prepareDependencyData, which walks every key.
    // Example: A only in the IRPC map goes to IRPC; B in both maps is skipped.
    for (String iInstID : setOfInstances)
    {
      ConfigNavListOfInstanceData IRPCOutData = null;
      if (this.listOfIRPCInstances != null)
      {
        IRPCOutData = this.listOfIRPCInstances.get(iInstID);
      }

      ConfigNavListOfERInstanceData ERerData = null;
      if (this.listOfERInstances != null)
      {
        ERerData = this.listOfERInstances.get(iInstID);
      }

      // Exactly one of the two lookups must succeed for the id to be classified.
      if ((IRPCOutData != null) && (ERerData == null))
      {
        ConfigTrace.Trace(DELIMITER, "Instance " + iInstID + " is an IRPC instance");
        IRPCHoldedEffectivityInstances.add(iInstID);
      }
      else if ((IRPCOutData == null) && (ERerData != null))
      {
        ConfigTrace.Trace(DELIMITER, "Instance " + iInstID + " is an ER instance");
        ERHoldedEffectivityInstances.add(iInstID);
      }
    }

    // Prepare the local dependency data used in all add/remove of dependencies
    synchronized (listOfCriteria)
    {
    // The lock on the static cache is held from the cache fill through both process calls.
    // Concurrent saves in the same JVM therefore run these steps one at a time. The fill must come
    // first because both dependency managers read the cache.
    prepareDependencyData();

    // Modify the effectivity attributes on IRPC instances
    if (IRPCHoldedEffectivityInstances.size() > 0)
    {
      // The size checks skip building a dependency manager when a group is empty; the two groups
      // never share an id.
      processIRPCInstances(IRPCHoldedEffectivityInstances);
    }

    // Modify the effectivity attributes on ER instances
    if (ERHoldedEffectivityInstances.size() > 0)
    {
      processERInstances(ERHoldedEffectivityInstances);
    }
    }

    ConfigTrace.TraceOut(DELIMITER);
  }

  /**
   * Modification of effectivity attributes on IRPC instances
   * 
   * @param iListOfInputInstances
   *          List of Input instances
   * 
   * @exception Exception
   *              - Any exception object
   */
  private void processIRPCInstances(StringList iListOfInputInstances) throws Exception
  {
    final String methodName = "processIRPCInstances";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    // Every id in this list passed the IRPC test in saveExpressions.
    int numberOfInputInstances = iListOfInputInstances.size();

    ConfigTrace.Trace(DELIMITER, "Number of IRPC instances to process : " + numberOfInputInstances);

    // Collects effectivity connection ids, not instance ids, and only for instances that already
    // had a connection. Connections created in this call are passed to the manager through the map
    // instead.
    StringList IRPCHoldedEffectivityInstances = new StringList();

    for (int i = 0; i < numberOfInputInstances; i++)
    {
      // A new list for each instance, so the V_hasConfigEffectivity flag added for one instance is
      // not written again on the next.
      AttributeList attrToSet = new AttributeList();

      String instanceID = iListOfInputInstances.get(i);
      ConfigTrace.Trace(DELIMITER, "Attribute updates on instance " + instanceID);

      // Initial instances
      String linkRelId = null;
      // A null map is treated like a missing entry, which sends the instance down the creation
      // path.
      if (this.listOfIRPCInstWithEffectivity != null)
      {
        linkRelId = this.listOfIRPCInstWithEffectivity.get(instanceID);
      }

      // If the instance has no effectivity connection yet, create it
      if (linkRelId == null)
      {
        ConfigNavListOfInstanceData listOfParentRef = null;
        if (this.listOfIRPCInstances != null)
        {
          listOfParentRef = this.listOfIRPCInstances.get(instanceID);
        }
        // If the IRPC data or the parent reference is missing, linkRelId stays null, and the check
        // below then skips every write for this instance.
        if (listOfParentRef != null)
        {
          String refPID = listOfParentRef.referencePID;

          ConfiguredEntityVPLM parentRef = (ConfiguredEntityVPLM) this.listOfReferences.get(refPID);
          if (parentRef != null)
          {
            ConfigTrace.Trace(DELIMITER, "creation of the effectivity connection");
            // The parent reference creates a "VPMCfgEffectivity" connection, and the id it returns
            // becomes the link used for the expression write below.
            linkRelId = parentRef.createConnection(this.context, "VPMCfgEffectivity");

            // Store the attribute container on the instance
            Attribute attrPolicy = new Attribute(new AttributeType("PLMInstance.V_hasConfigEffectivity"), "true");
            // Queued rather than written here; it is saved in the same setAttributeValues call as
            // the compiled form.
            attrToSet.addElement(attrPolicy);

            // Recording the new link lets the dependency manager see it through
            // listOfIRPCInstWithEffectivity.
            this.listOfIRPCInstWithEffectivity.put(instanceID, linkRelId);
          }
        }
      }
      else
      {
        // Already linked: only its connection id is kept for the dependency manager.
        IRPCHoldedEffectivityInstances.add(linkRelId);
      }

      IConfigExpressionServices.ExpressionCfgData exprCfgData = this.newBinariesPerInstance.get(instanceID);
      // Both the expression data and a link are required. An instance whose connection could not
      // be created gets nothing written.
      if ((exprCfgData != null) && (linkRelId != null))
      {
        // The instance id itself opens a Relationship, so the IRPC instance is a connection.
        Relationship currRel = new Relationship(instanceID);

        ConfigTrace.Trace(DELIMITER, "compiled form : " + exprCfgData.exprCompiledForm);
        Attribute attrCompiledForm = new Attribute(new AttributeType("PLMInstance.V_EffectivityCompiledForm"),
            exprCfgData.exprCompiledForm);
        attrToSet.addElement(attrCompiledForm);
        // Writes the compiled form, plus the configuration flag when the connection was created in
        // this pass.
        currRel.setAttributeValues(this.context, attrToSet);

        // The expression definition goes on the object reached through linkRelId, not on the
        // instance.
        HolderBusExpression busExpression = new HolderBusExpression(this.context, linkRelId);

        busExpression.setAttribute(this.context, "VPMCfgCoreExpression.V_Expression", exprCfgData.exprDefinition);

      }
    }

    /*
     * Add the identified dependencies
     */
    ConfigNavManageIRPCListOfDependencies IRPCDepManager = new ConfigNavManageIRPCListOfDependencies(this.context,
        listOfCriteria);
    // Receives the ids of connections that already existed, the whole instance-to-connection map
    // including new entries, and the expression data.
    IRPCDepManager.manageIRPCDependencies(IRPCHoldedEffectivityInstances, listOfIRPCInstWithEffectivity,
        this.newBinariesPerInstance);

    ConfigTrace.TraceOut(DELIMITER);
  }

  /**
   * Modification of effectivity attributes on ER instances
   * 
   * @param iListOfInputInstances
   *          List of Input instances
   * 
   * @exception Exception
   *              - Any exception object
   */
  private void processERInstances(StringList iListOfInputInstances) throws Exception
  {
    final String methodName = "processERInstances";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    int numberOfInputInstances = iListOfInputInstances.size();

    ConfigTrace.Trace(DELIMITER, "Number of ER instances to process : " + numberOfInputInstances);

    // Holds instance ids, unlike the IRPC path, and only for ER instances whose flag already read
    // TRUE.
    StringList ERHoldedEffectivityInstances = new StringList();

    for (int i = 0; i < numberOfInputInstances; i++)
    {
      String instanceID = iListOfInputInstances.get(i);
      ConfigTrace.Trace(DELIMITER, "Attribute updates on instance " + instanceID);

      // Initial ER instances
      ConfigNavListOfERInstanceData outData = null;
      if (this.listOfERInstances != null)
      {
        outData = this.listOfERInstances.get(instanceID);
      }
      if (outData != null)
      {
        // A missing or empty flag, or any value other than TRUE in any letter case, means no
        // framework yet. Example: "false" or "" gets the interface; "true" or "TRUE" is held.
        if ((outData.instanceHasConfigEffectivity == null) || outData.instanceHasConfigEffectivity.isEmpty()
            || (outData.instanceHasConfigEffectivity.equalsIgnoreCase("TRUE") == false))
        {
          /*
           * The effectivity interface framework must be created
           */
          ConfigTrace.Trace(DELIMITER, "creation of the effectivity framework interface");
          // The $1 and $2 placeholders take the connection id and the interface name from the
          // array. This runs before the attribute write in the same pass.
          MqlUtil.mqlCommand(this.context, "modify connection $1 add interface $2", new String[] { instanceID,
              ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK });

          /*
           * Store the instance id of the input ER instance without effectivity
           */
          this.listOfInputInstWithoutEffectivity.put(instanceID, instanceID);
        }
        else
        {
          // Already holds the framework, so it is passed on as a held instance.
          ERHoldedEffectivityInstances.add(instanceID);
        }
      }

      // Unlike the IRPC path, no link id is needed; any ER instance with expression data gets its
      // attributes written.
      IConfigExpressionServices.ExpressionCfgData exprCfgData = this.newBinariesPerInstance.get(instanceID);

      if (exprCfgData != null)
      {
        Relationship currRel = new Relationship(instanceID);

        // A new list for each instance; the seven attributes below are all written by the single
        // call at the end.
        AttributeList attrToSet = new AttributeList();
        ConfigTrace.Trace(DELIMITER, "compiled form               : " + exprCfgData.exprCompiledForm);
        Attribute attrCompiledForm = new Attribute(new AttributeType(
            ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_COMPILED_FORM), exprCfgData.exprCompiledForm);
        attrToSet.addElement(attrCompiledForm);

        ConfigTrace.Trace(DELIMITER, "expression binary           : " + exprCfgData.exprDefinition);
        Attribute attrExpressionBinary = new Attribute(new AttributeType(
            ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY), exprCfgData.exprDefinition);
        attrToSet.addElement(attrExpressionBinary);

        // Each list is copied into a LinkedList and joined by getDelimitedString twice, once for
        // the trace and once for the attribute value.
        ConfigTrace.Trace(DELIMITER, "ordered criteria            : " + ConfiguredEntity.getDelimitedString(this.context,
            new LinkedList<>(exprCfgData.listOfOrderedCriteriaDictionaries)));
        // The ordered-criteria attribute receives listOfOrderedCriteriaDictionaries as the code
        // stands.
        Attribute attrOrderedCriteria = new Attribute(new AttributeType(
            ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA), ConfiguredEntity.getDelimitedString(
            this.context, new LinkedList<>(exprCfgData.listOfOrderedCriteriaDictionaries)));
        attrToSet.addElement(attrOrderedCriteria);

        ConfigTrace.Trace(DELIMITER, "ordered criteria dictionary : " + ConfiguredEntity.getDelimitedString(this.context,
            new LinkedList<>(exprCfgData.listOfOrderedCriteriaUUID)));
        // The ordered-criteria-dictionary attribute receives listOfOrderedCriteriaUUID.
        Attribute attrOrderedCriteriaDictionary = new Attribute(new AttributeType(
            ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY), ConfiguredEntity
            .getDelimitedString(this.context, new LinkedList<>(exprCfgData.listOfOrderedCriteriaUUID)));
        attrToSet.addElement(attrOrderedCriteriaDictionary);

        ConfigTrace.Trace(DELIMITER, "ordered impacting criteria  : " + ConfiguredEntity.getDelimitedString(this.context,
            new LinkedList<>(exprCfgData.listOfOrderedImpactingCriteria)));
        Attribute attrImpactingCriteria = new Attribute(new AttributeType(
            ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA), ConfiguredEntity
            .getDelimitedString(this.context, new LinkedList<>(exprCfgData.listOfOrderedImpactingCriteria)));
        attrToSet.addElement(attrImpactingCriteria);

        // Both expression attributes receive the literal "Deprecated" instead of an expression.
        attrToSet.addElement(new Attribute(new AttributeType(ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION), "Deprecated"));
        attrToSet.addElement(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION),
            "Deprecated"));

        // One call saves the compiled form, binary, three criteria lists and both "Deprecated"
        // values on the connection.
        currRel.setAttributeValues(this.context, attrToSet);
      }
    }
    /*
     * Add the identified dependencies
     */
    ConfigNavManageERListOfDependencies ERDepManager = new ConfigNavManageERListOfDependencies(context, listOfCriteria);
    // Receives the held ids, the full list of ER ids processed here including those just given the
    // interface, and the expression data.
    ERDepManager.manageERDependencies(ERHoldedEffectivityInstances, iListOfInputInstances, newBinariesPerInstance);

    ConfigTrace.TraceOut(DELIMITER);
  }

  /**
   * Used to prepare the data which is necessary to add all dependencies between the input instances and the involved
   * logical features configuration options and models
   * 
   * @exception Exception
   *              - Any exception object
   */
  private void prepareDependencyData() throws Exception
  {
    final String methodName = "prepareDependencyData";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    // Build the list of all criteria to retrieve all Configuration Options and models
    HashMap<String, String> listOfAllModels = new HashMap<String, String>();
    // Maps used as sets, with each id as both key and value, so an id repeated across instances is
    // kept once. Example: two instances both naming model M give one entry for M.
    HashMap<String, String> listOfAllCriteria = new HashMap<String, String>();
    HashMap<String, String> listOfAllImpactingCriteria = new HashMap<String, String>();

    // Browse the list of newly selected criteria
    Set<String> setOfInstances = newBinariesPerInstance.keySet();
    // Instances whose expression data is null add nothing.
    for (Iterator iter = setOfInstances.iterator(); iter.hasNext();)
    {
      String instanceID = (String) iter.next();

      IConfigExpressionServices.ExpressionCfgData exprCfgData = newBinariesPerInstance.get(instanceID);
      if (exprCfgData != null)
      {
        // Models
        for (Iterator iterator = exprCfgData.listOfOrderedCriteriaDictionaries.iterator(); iterator.hasNext();)
        {
          String currModel = (String) iterator.next();
          listOfAllModels.put(currModel, currModel);
        }

        // Criteria
        for (Iterator iterator = exprCfgData.listOfOrderedCriteriaUUID.iterator(); iterator.hasNext();)
        {
          String currCriterion = (String) iterator.next();
          listOfAllCriteria.put(currCriterion, currCriterion);
        }

        // Impacting options
        for (Iterator iterator = exprCfgData.listOfOrderedImpactingCriteria.iterator(); iterator.hasNext();)
        {
          String currCriterion = (String) iterator.next();
          listOfAllImpactingCriteria.put(currCriterion, currCriterion);
        }
      }
    }
    // Only ids of the three kinds collected here can reach the cache in this pass.
    retrieveDependencyData(listOfAllModels, listOfAllCriteria, listOfAllImpactingCriteria);
    ConfigTrace.TraceOut(DELIMITER);
  }

  /**
   * Fills the criteria cache with the data of the unknown criteria: physical id of the objects, their type, their
   * basic type (CO, Model, ...) and, for a Configuration Option, the physical id and type of its Configuration
   * Options connection
   * 
   * @param iListOfAllModels
   *          List of Models
   * @param iListOfAllCriteria
   *          List of Criteria
   * @param iListOfAllImpactingCriteria
   *          List of Impacting Criteria
   * 
   * @exception Exception
   *              - Any exception object
   */
  private void retrieveDependencyData(HashMap<String, String> iListOfAllModels,
      HashMap<String, String> iListOfAllCriteria, HashMap<String, String> iListOfAllImpactingCriteria)
      throws Exception
  {
    final String methodName = "retrieveDependencyData";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    // Deal only with unknown criteria
    StringList listOfUnknownCriteria = new StringList();

    // Browse the criteria list and separate unknown from known criteria
    Set<String> listOfModelsIds = iListOfAllModels.keySet();
    Iterator iter = listOfModelsIds.iterator();
    String selModelId;
    ConfigGenericNavigationData infoPerCriteria;

    // The three maps are scanned separately, so an id present in more than one map is added once
    // per map.
    while (iter.hasNext() == true)
    {
      selModelId = (String) iter.next();
      infoPerCriteria = listOfCriteria.get(selModelId);
      if (infoPerCriteria == null)
      {
        ConfigTrace.Trace(DELIMITER, "listOfAllModels - looking at Model PID : " + selModelId + "  is unknown");
        listOfUnknownCriteria.add(selModelId);
      }
    }

    listOfModelsIds = iListOfAllCriteria.keySet();
    iter = listOfModelsIds.iterator();
    while (iter.hasNext() == true)
    {
      selModelId = (String) iter.next();
      infoPerCriteria = listOfCriteria.get(selModelId);
      if (infoPerCriteria == null)
      {
        ConfigTrace.Trace(DELIMITER, "listOfAllCriteria - looking at criteria PID : " + selModelId + "  is unknown");
        listOfUnknownCriteria.add(selModelId);
      }
    }

    listOfModelsIds = iListOfAllImpactingCriteria.keySet();
    iter = listOfModelsIds.iterator();
    while (iter.hasNext() == true)
    {
      selModelId = (String) iter.next();
      infoPerCriteria = listOfCriteria.get(selModelId);
      if (infoPerCriteria == null)
      {
        ConfigTrace.Trace(DELIMITER, "listOfAllImpactingCriteria - looking at impacting criteria PID : "
            + selModelId + "  is unknown");
        listOfUnknownCriteria.add(selModelId);
      }
    }

    // Nothing is queried when every id is already cached.
    int numberOfUnknownCrit = listOfUnknownCriteria.size();
    if (numberOfUnknownCrit > 0)
    {
      // There are some unknown criteria
      String[] listOfUnknownSortedCriteria = new String[numberOfUnknownCrit];
      // Copies the unknown ids into an array in list order for getSelectBusinessObjectData.
      for (int i = 0; i < numberOfUnknownCrit; i++)
      {
        selModelId = listOfUnknownCriteria.get(i);
        listOfUnknownSortedCriteria[i] = selModelId;
      }

      ConfigTrace.Trace(DELIMITER, "Run a query to retrieve " + numberOfUnknownCrit + " unknown criteria");

      // The Configuration Options selects return data only for Configuration Options; the CO
      // branch below reads them.
      StringList strTmpSelect = new StringList();
      strTmpSelect.add("physicalid");
      strTmpSelect.add("type");

      // To be able to retrieve the VPMCfgLogicalToOption of the Configuration Option
      strTmpSelect.add("to[Configuration Options].physicalid");
      strTmpSelect.add("to[Configuration Options].type");

      boolean isElementFlag = false;
      // One result comes back per requested id, and the loop reads its selects.
      BusinessObjectWithSelectList objListOfCriteria = BusinessObject.getSelectBusinessObjectData(this.context,
          listOfUnknownSortedCriteria, strTmpSelect, isElementFlag);

      String objPID;
      String objType;
      String relPhysicalId;
      String relType;

      BusinessObjectWithSelect selObj = null;
      int dataListSize = objListOfCriteria.size();

      ConfigTrace.Trace(DELIMITER, "dataList.size : " + dataListSize);

      for (int i = 0; i < dataListSize; i++)
      {
        selObj = (BusinessObjectWithSelect) objListOfCriteria.getElement(i);
        objPID = selObj.getSelectData("physicalid");
        objType = selObj.getSelectData("type");
        ConfigTrace.Trace(DELIMITER, "objPID : " + objPID + "  objType : " + objType);
        // An empty type means the id did not resolve as a physical id. No entry is made, so the
        // second pass below tries it as a logical id.
        if ((objType == null) || objType.isEmpty())
        {
          ConfigTrace
              .Trace(DELIMITER, "Empty result for an object identified by something else than its physical id");
          continue;
        }
        infoPerCriteria = new ConfigGenericNavigationData();
        infoPerCriteria.pointedObjectPhysicalID = objPID;
        infoPerCriteria.pointedObjectType = objType;
        // Configuration Options are tested first and keep their Configuration Options connection
        // id and type as well.
        if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Configuration Option"))
        {
          relPhysicalId = selObj.getSelectData("to[Configuration Options].physicalid");
          relType = selObj.getSelectData("to[Configuration Options].type");
          ConfigTrace.Trace(DELIMITER, "CO - objPID : " + objPID + "  objType : " + objType + "  relCOPID : "
              + relPhysicalId + "  relCOType : " + relType);
          infoPerCriteria.pointedObjectBasicType = "Configuration Option";
          infoPerCriteria.relPhysicalID = relPhysicalId;
          infoPerCriteria.relType = relType;

          // The cache is keyed by the physical id returned from the database, not by the input
          // string.
          listOfCriteria.put(objPID, infoPerCriteria);
        }
        else
        {
          boolean modelFlag = true;
          // The first matching test wins. Example: a type that passes both the Products and the
          // Model tests is recorded as "Hardware Product".
          if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Products"))
          {
            infoPerCriteria.pointedObjectBasicType = "Hardware Product";
          }
          else if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Model"))
          {
            infoPerCriteria.pointedObjectBasicType = "Model";
          }
          else if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Manufacturing Plan"))
          {
            infoPerCriteria.pointedObjectBasicType = "Manufacturing Plan";
          }
          else if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Milestone"))
          {
            infoPerCriteria.pointedObjectBasicType = "Milestone";
          }
          else if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Milestone Holder"))
          {
            infoPerCriteria.pointedObjectBasicType = "Milestone Holder";
          }
          else if (ConfigInfraDicoAccess.isKindOfType(this.context, objType, "Change Action"))
          {
            infoPerCriteria.pointedObjectBasicType = "Change Action";
          }
          else
          {
            ConfigTrace
                .Trace(DELIMITER,
                    "This object is not a Hardware Product (Products), a Model, a Configuration Option, a Manufacturing Plan, a Change Action, a Milestone Holder or a Milestone");
            // An unsupported type is not cached, so it also stays unknown for the second pass.
            modelFlag = false;
          }
          if (modelFlag == true)
          {
            listOfCriteria.put(objPID, infoPerCriteria);
          }
        }
      }

      // Second loop to retrieve the instances pointed by the logical id which were not
      // retrieved by the physical id
      StringList listOfRemainingCriteria = new StringList();

      // Rechecks every unknown id against the cache. Anything still missing is treated as a
      // Configuration Feature logical id.
      for (int i = 0; i < numberOfUnknownCrit; i++)
      {
        selModelId = listOfUnknownCriteria.get(i);
        infoPerCriteria = listOfCriteria.get(selModelId);
        if (infoPerCriteria == null)
        {
          ConfigTrace.Trace(DELIMITER, "The data was not found for " + selModelId
              + ", it must be the logical id of a CF");
          listOfRemainingCriteria.add(selModelId);
        }
      }
      int numberOfRemainingCrit = listOfRemainingCriteria.size();
      // The logical id query runs only when something is left.
      if (numberOfRemainingCrit > 0)
      {
        // There are some remaining criteria
        retrieveCFData(listOfRemainingCriteria);
      }
    }
    ConfigTrace.TraceOut(DELIMITER);
  }

  /**
   * Used in retrieveDependencyData() when some unknown instances have not been retrieved via their physical id. It is
   * necessary to get the properties via a search on their logical id
   * 
   * @param iListOfCriteria
   *          List of Criteria
   * 
   * @exception Exception
   *              - Any exception object
   */
  private void retrieveCFData(StringList iListOfCriteria) throws Exception
  {
    final String methodName = "retrieveCFData";
    final String DELIMITER = "ConfigExpressionModeler";

    ConfigTrace.TraceIn(DELIMITER, methodName);

    // Builds the matchlist where clause.
    ConfigConfigurationsServices infoCFServices = new ConfigConfigurationsServices();

    String cfType = new String("Configuration Feature");

    StringList strTmpSelect = new StringList();
    strTmpSelect.add("physicalid");
    strTmpSelect.add("logicalid");
    strTmpSelect.add("type");

    // The query is restricted to the "Configuration Feature" type.
    Query qr = new Query("Configuration Features Query");
    qr.setBusinessObjectType(cfType);

    String[] tableOfLogicalId = iListOfCriteria.toArray(new String[] {});
    // The clause matches the logicalid attribute against all remaining ids in one query.
    StringBuffer whereClause = infoCFServices.buildWhereClauseForQueryWithMatchlist("logicalid", tableOfLogicalId, true);
    ConfigTrace.Trace(DELIMITER, "whereClause : " + whereClause.toString());

    qr.setWhereExpression(whereClause.toString());

    QueryIterator objectIterator = qr.getIterator(this.context, strTmpSelect, (short) 1024);

    try
    {
      while (objectIterator.hasNext())
      {
        BusinessObjectWithSelect result = (BusinessObjectWithSelect) objectIterator.next();

        String cfPID = result.getSelectData("physicalid");
        String cfLogicalId = result.getSelectData("logicalid");
        String cfType2 = result.getSelectData("type");

        ConfigTrace.Trace(DELIMITER, "CFPID : " + cfPID + "  CFLID : " + cfLogicalId + "  CFType : " + cfType2);

        ConfigGenericNavigationData cfMap = new ConfigGenericNavigationData();
        cfMap.pointedObjectPhysicalID = cfPID;
        cfMap.pointedObjectType = cfType2;
        cfMap.pointedObjectBasicType = "Configuration Feature";
        // Keyed by logical id, so later lookups with the id taken from the expression find it. Ids
        // no Configuration Feature matches stay uncached and are queried again on the next save.
        listOfCriteria.put(cfLogicalId, cfMap);
      }
    } finally
    {
      // Runs in finally, so the iterator and query are closed even when reading a result throws.
      objectIterator.close();
      qr.close(this.context);
    }

    ConfigTrace.TraceOut(DELIMITER);
  }
}
