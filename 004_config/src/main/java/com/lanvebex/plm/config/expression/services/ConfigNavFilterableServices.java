/*
 * Static and instance helpers used by configuration expression code. They validate domain lists,
 * detect which filter criteria an XML expression uses, and refuse criteria that a reference has
 * not enabled. They also collect change reference data for the change actions that impact a set of
 * expressions, and query whether instances are filterable or frozen. checkForEnabledCriteria
 * strips whitespace from each domain XML and runs checkSpecificCriteria once per criterion, which
 * in turn relies on the plain substring matching in doesXMLContainCriteria. Most methods bracket
 * their work with TraceIn and TraceOut calls on the ConfigExpressionModeler trace.
 */
package com.lanvebex.plm.config.expression.services;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.implementation.services.CfgNavEffectivitiesServices;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigNavFilterableServices;
import com.calnera.apps.modeler_services.TypeServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.StringList;

public class ConfigNavFilterableServices
    implements IConfigNavFilterableServices
{
  /**
   * Validates a domain array before use: throws CfgException with ErrorInputParameter for a null
   * array, an empty array or the first null entry found, and returns quietly otherwise; duplicates
   * are not checked.
   */
  public static void checkList(CfgDomain[] list)
    throws CfgException
  {
    TraceIn("ConfigExpressionModeler", "checkList");

    if (list == null) {
      Trace("ConfigExpressionModeler", "Input list is null");
      TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "The input list of domains is null");
    }

    int listSize = list.length;

    if (listSize == 0) {
      Trace("ConfigExpressionModeler", "Input list is of size 0");
      TraceOut("ConfigExpressionModeler");
      throw new CfgException(EnumCfgException.ErrorInputParameter, "The input list is empty");
    }

    for (int i = 0; i < listSize; ++i) {
      if (list[i] == null) {
        // Positions are reported 1-based, so a null at index 2 is reported as item number 3.
        Trace("ConfigExpressionModeler", "Item number " + (i + 1) + " in the input list is null");
        TraceOut("ConfigExpressionModeler");
        throw new CfgException(EnumCfgException.ErrorInputParameter, "Item number " + (i + 1) + " in the input list is null");
      }

    }

    TraceOut("ConfigExpressionModeler");
  }

  /**
   * Writes one trace line per domain, with a fixed label for the five known constants and the
   * value's string form for any other; the array itself must not be null.
   */
  public static void displayListOfDomains(CfgDomain[] listOfDomains) {
    int listSize = listOfDomains.length;
    for (int i = 0; i < listSize; ++i)
      if (listOfDomains[i] == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
        Trace("ConfigExpressionModeler", "  ConfigChange_Evolution (CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)");
      else if (listOfDomains[i] == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
        Trace("ConfigExpressionModeler", "  ConfigChange_Variant   (CFG_DOMAIN_CONFIG_CHANGE_VARIANT)");
      else if (listOfDomains[i] == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)
        Trace("ConfigExpressionModeler", "  ConfigChange           (CFG_DOMAIN_CONFIG_CHANGE)");
      else if (listOfDomains[i] == CfgDomain.CFG_DOMAIN_HISTORY)
        Trace("ConfigExpressionModeler", "  History                (CFG_DOMAIN_HISTORY)");
      else if (listOfDomains[i] == CfgDomain.CFG_DOMAIN_ENGINEERING_ACTIVATION)
        Trace("ConfigExpressionModeler", "  Engineering Activation (CFG_DOMAIN_ENGINEERING_ACTIVATION)");
      else
        Trace("ConfigExpressionModeler", "  " + listOfDomains[i]);
  }

  /**
   * Returns true when every domain of listOfDomains also appears in listValuatedDomains, compared
   * by identity; the outer loop stops at the first missing one. For listOfDomains [A, B] and
   * valuated [B, A, C] the result is true, while for [A, D] it turns false at D. An empty
   * listOfDomains gives true.
   */
  public static boolean areAllValuatedDomainsToBeUnset(CfgDomain[] listOfDomains, CfgDomain[] listValuatedDomains)
  {
    int listOfDomainSize = listOfDomains.length;
    int listValuatedDomainsSize = listValuatedDomains.length;
    boolean result = true;
    for (int i = 0; (i < listOfDomainSize) && (result); ++i) {
      boolean areTheySame = false;
      for (int j = 0; (j < listValuatedDomainsSize) && (!areTheySame); ++j)
      {
        if (listValuatedDomains[j] == listOfDomains[i]) {
          areTheySame = true;
        }
      }
      if (!(areTheySame))
      {
        result = false;
      }
    }
    return result;
  }

  /**
   * Returns the domains of listOfDomains that also appear in listValuatedDomains, kept in
   * listOfDomains order, as a new array that is empty rather than null when none match.
   */
  public static CfgDomain[] getListOfDomainsToUnset(CfgDomain[] listOfDomains, CfgDomain[] listValuatedDomains) {
    CfgDomain[] result = (CfgDomain[])null;

    int listOfDomainSize = listOfDomains.length;
    int listValuatedDomainsSize = listValuatedDomains.length;

    List listDomainsToUnset = new ArrayList();

    for (int i = 0; i < listOfDomainSize; ++i) {
      boolean areTheySame = false;
      // The inner loop stops at the first match, so a domain repeated in the valuated list is
      // added once, while a domain repeated in listOfDomains is added once per repeat: [A, A]
      // against [A] yields [A, A].
      for (int j = 0; (j < listValuatedDomainsSize) && (!areTheySame); ++j)
      {
        if (listValuatedDomains[j] == listOfDomains[i]) {
          areTheySame = true;
          listDomainsToUnset.add(listOfDomains[i]);
        }
      }
    }

    int listSize = listDomainsToUnset.size();
    result = new CfgDomain[listSize];

    int index = 0;
    for (Iterator iterator = listDomainsToUnset.iterator(); iterator.hasNext(); ) { CfgDomain domain = (CfgDomain)iterator.next();
      result[(index++)] = domain; }

    return result;
  }

  /**
   * Detects a criterion by plain substring search on fixed markers, accepting double or single
   * quotes around the Type value but no whitespace inside the marker. GLOBAL_DATE always yields
   * false, and any criterion not listed here throws.
   */
  public static boolean doesXMLContainCriteria(String XML, Criteria criteriaName)
    throws Exception
  {
    boolean criteriaFound = false;
    switch (criteriaName) {
    case FEATURES:
      if ((XML.indexOf("Type=\"ConfigFeature\"") != -1) || (XML.indexOf("Type='ConfigFeature'") != -1)) {
        criteriaFound = true;
      }
      break;
    case STATES:
      if ((XML.indexOf("Type=\"ProductState\"") != -1) || (XML.indexOf("Type='ProductState'") != -1)) {
        criteriaFound = true;
      }
      break;
    case MANUFACTURING_PLANS:
      if ((XML.indexOf("Type=\"ManufPlan\"") != -1) || (XML.indexOf("Type='ManufPlan'") != -1)) {
        criteriaFound = true;
      }
      break;
    case UNITS:
      if ((XML.indexOf("Type=\"Unit\"") != -1) || (XML.indexOf("Type='Unit'") != -1)) {
        criteriaFound = true;
      }
      break;
    case CONTEXTUAL_DATE:
      if (XML.indexOf("<Date>") != -1) {
        criteriaFound = true;
      }
      break;
    case MILESTONE:
      if (XML.indexOf("<MilestonesTrack") != -1) {
        criteriaFound = true;
      }
      break;
    case GLOBAL_DATE:
      break;
    case XREVISIONS:
      if (XML.indexOf("<XRevision>") != -1) {
        criteriaFound = true;
      }
      break;
    default:
      Trace("ConfigExpressionModeler", "Unexpected input criteria : " + criteriaName);
      throw new Exception("Unexpected input criteria : " + criteriaName);
    }

    return criteriaFound;
  }

  /**
   * Gathers the impacting criteria of all given expression data and looks each distinct PID up as
   * a change action. It returns one ChangeRefData for each change action that has an applicability
   * expression, carrying that expression's XML. A null input array returns null, and null entries
   * or entries without criteria are skipped.
   */
  public List<ChangeRefData> getChangeRefData(Context ctx, ExpressionCfgData[] listConfigData)
    throws Exception
  {
    TraceIn("ConfigExpressionModeler", "getChangeRefData");
    if (listConfigData == null) {
      TraceOut("ConfigExpressionModeler");
      return null;
    }

    // Keys and values are the same PID, so the map serves only to drop duplicates; its iteration
    // order, not the input order, drives the output order.
    Map<String, String> imapAllImpactingCriteria = new HashMap<>();
    for (ExpressionCfgData stExpressionCfgData : listConfigData) {
      if ((stExpressionCfgData == null) || (stExpressionCfgData.listOfOrderedImpactingCriteria == null)) {
        continue;
      }

      if (stExpressionCfgData.listOfOrderedImpactingCriteria.size() <= 0) {
        continue;
      }

      int numImpactingCriterias = stExpressionCfgData.listOfOrderedImpactingCriteria.size();
      for (int impactingCriteriaIndex = 0; impactingCriteriaIndex < numImpactingCriterias; ++impactingCriteriaIndex) {
        String impactingCriteriaPID = (String)stExpressionCfgData.listOfOrderedImpactingCriteria.get(impactingCriteriaIndex);
        imapAllImpactingCriteria.put(impactingCriteriaPID, impactingCriteriaPID);
      }
    }

    // Change action services are resolved by reflection
    Class classChangeActionServices = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
    Class classChangeActionFactory = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");

    // Invoked with a null receiver, so CreateChangeActionFactory must be static; the object it
    // returns is the receiver for the lookup below.
    Method methodChangeActionFactory_CreateChangeActionFactory = classChangeActionFactory.getDeclaredMethod("CreateChangeActionFactory", new Class[0]);

    Object objChangeActionFactory = methodChangeActionFactory_CreateChangeActionFactory.invoke(null, new Object[0]);

    List listChangeRefs = new ArrayList();
    Set<String> mapKeySet = imapAllImpactingCriteria.keySet();
    for (String objPID : mapKeySet)
    {
      Trace("ConfigExpressionModeler", "impacting criteria PID : " + objPID);
      // Resolves retrieveChangeActionFromDatabase on the services interface and calls it on the
      // factory object with the session and the PID; a null result means the PID is not a change
      // action, and it is skipped.
      Method methodChangeActionServices_retrieveChangeActionFromDatabase = classChangeActionServices.getDeclaredMethod("retrieveChangeActionFromDatabase", new Class[] { Context.class, String.class });
      Object objChangeAction = methodChangeActionServices_retrieveChangeActionFromDatabase.invoke(objChangeActionFactory, new Object[] { ctx, objPID });

      if (objChangeAction == null)
        continue;
      try
      {
        Trace("ConfigExpressionModeler", "The criteria is a ChangeAction");
        // A found object that is not an IConfigOperand, or whose expression is not an
        // ApplicabilityExpression, raises ClassCastException, which the handler below turns into a
        // skip rather than a failure.
        IConfigOperand ica = (IConfigOperand)objChangeAction;
        ApplicabilityExpression appExpression = (ApplicabilityExpression)ica.getExpression(ctx);
        if (appExpression == null)
          continue;
        Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs name : " + ica.getName(ctx) + "  physical ID : " + ica.getPhysicalid(ctx));
        ChangeRefData stChangeRefData = appExpression.generateChangeRefData(ctx);
        stChangeRefData.XMLExpression = appExpression.getExpression(ctx, EnumTypeExpr.TypeXML);
        listChangeRefs.add(stChangeRefData);
      }
      catch (ClassCastException cce)
      {
        Trace("ConfigExpressionModeler", "The operand is not a Change");
      } catch (Exception exception) {
        Trace("ConfigExpressionModeler", exception);
        TraceOut("ConfigExpressionModeler");
        throw exception;
      }
    }

    TraceOut("ConfigExpressionModeler");
    return listChangeRefs;
  }

  /**
   * Delegates to CfgNavEffectivitiesServices for the given PIDs and returns its map as is.
   */
  public Map<String, String> getCompiledBinaries(Context ctx, List<String> listOfPIDs) throws Exception
  {
    TraceIn("ConfigExpressionModeler", "getCompiledBinaries");
    Map compiledBinaries = CfgNavEffectivitiesServices.getCompiledBinaries(ctx, listOfPIDs);
    TraceOut("ConfigExpressionModeler");
    return compiledBinaries;
  }

  /**
   * Delegates to ConfigurationNavigationServices with the filter XML and bPLC, returning its map
   * keyed by model PID unchanged.
   */
  public Map<String, StringList> getModelPIDFromFilterXML(Context ctx, String filterXML, boolean bPLC)
    throws Exception
  {
    TraceIn("ConfigExpressionModeler", "getModelPIDFromFilterXML");

    Map modelPIDVsFeatureIdsMap = ConfigurationNavigationServices.getModelContextIdsFromXML(ctx, filterXML, bPLC);

    TraceOut("ConfigExpressionModeler");
    return modelPIDVsFeatureIdsMap;
  }

  /**
   * Throws CfgException with ErrorCriteriaNotEnabled only when the criterion occurs in the XML and
   * refToCheck does not have it enabled; otherwise it returns without effect. strName serves both
   * to select the message key and as the fallback text for the criterion name.
   */
  public void checkSpecificCriteria(Context ctx, String XMLExpressionNoBlanks, IConfiguredEntity refToCheck, Criteria enumCriteria, String strName) throws Exception
  {
    TraceIn("ConfigExpressionModeler", "checkSpecificCriteria");

    Trace("ConfigExpressionModeler", "checking for " + strName);
    if (doesXMLContainCriteria(XMLExpressionNoBlanks, enumCriteria))
    {
      Trace("ConfigExpressionModeler", "the criteria is used in the XML expression");
      if (!refToCheck.isCriteriaEnabled(ctx, enumCriteria))
      {
        String resourceBundle = "ExpressionStringResource";
        // Any strName not matched below keeps this key, which is how the Contextual Dates name
        // passed by checkForEnabledCriteria gets its label.
        String key = "Criteria.Date";
        if (strName.equals("States"))
          key = "Criteria.Products";
        else if (strName.equals("Features"))
          key = "Criteria.FeatureOption";
        else if (strName.equals("Manufacturing Plans"))
          key = "Criteria.ManufacturingPlans";
        else if (strName.equals("Units"))
          key = "Criteria.Unit";
        else if (strName.equals("Milestones"))
          key = "Criteria.Milestone";
        else if (strName.equals("xRevisions")) {
          key = "Criteria.XRevisions";
        }

        // The localized criterion name fills the critType parameter of the error message, and the
        // English sentence is the fallback text.
        String criteriaName = ConfigErrorMessageService.getNLSErrorMessage(ctx, resourceBundle, key, strName);

        Map map = new HashMap();
        map.put("critType", criteriaName);
        String msgErr = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, resourceBundle, "Expression.Error.CriterionInXMLButNotEnabled", "The input XML contains " + criteriaName + " but this criteria is not enabled (ref name: " + refToCheck.getName() + ")", refToCheck.getPhysicalID(), map);

        Trace("ConfigExpressionModeler", "The input XML contains " + criteriaName + " but this criteria is not enabled (ref PID: " + refToCheck.getPhysicalID() + ")");

        TraceOut("ConfigExpressionModeler");
        throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, msgErr);
      }
    }

    TraceOut("ConfigExpressionModeler");
  }

  /**
   * Checks every domain XML of a reference against the criteria the reference has enabled,
   * throwing on the first criterion that is used but not enabled. listTypeChecked is shared with
   * the caller across calls. It records, per type, the non-filterable ER references already
   * checked, so later calls for the same type skip the work.
   */
  public void checkForEnabledCriteria(Context ctx, String refPID, IConfiguredEntity refToCheck, CfgExpressionDomain[] domainExpressions, HashMap<String, String> listTypeChecked)
    throws Exception
  {
    TraceIn("ConfigExpressionModeler", "checkForEnabledCriteria");
    // Setting the CFG_noCriteriaCheckForEBOMODT environment variable to any value, even an empty
    // one, disables the whole check, including the null reference test.
    boolean bNoCriteriaCheckForEBOMODT = null != System.getenv("CFG_noCriteriaCheckForEBOMODT");
    if (!(bNoCriteriaCheckForEBOMODT)) {
      if (refToCheck == null)
      {
        TraceOut("ConfigExpressionModeler");
        throw new CfgException(EnumCfgException.ErrorReferenceNotConfigurable, "The reference " + refPID + " is not configurable");
      }

      // The type, not the name, keys both the activation lookup and listTypeChecked.
      String refName = refToCheck.getType();

      boolean bConfiguredRefactivatedForReferenceType = ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, refName);

      // Non-filterable ER types are checked only once per type
      boolean skipThis = false;
      if ((refToCheck.getStructureType() == IConfiguredEntity.StructureType.ER) && (!bConfiguredRefactivatedForReferenceType))
      {
        String alreadyCheckedNonFilterable = listTypeChecked.get(refName);
        if ((alreadyCheckedNonFilterable != null) && (alreadyCheckedNonFilterable.equals("checked")))
        {
          skipThis = true;
        }
      }
      if (!(skipThis)) {
        for (CfgExpressionDomain cfgDomain : domainExpressions) {
          // Removing all whitespace lets the substring markers match, so Type = "Unit" becomes
          // Type="Unit".
          String XMLExpressionNoBlanks = cfgDomain.XMLExpression.replaceAll("\\s", "");
          Trace("ConfigExpressionModeler", "XML to check, no blanks : " + XMLExpressionNoBlanks);
          try {
            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.STATES, "States");
            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.FEATURES, "Features");
            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.MANUFACTURING_PLANS, "Manufacturing Plans");

            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.UNITS, "Units");
            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.CONTEXTUAL_DATE, "Contextual Dates");

            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.MILESTONE, "Milestones");
            checkSpecificCriteria(ctx, XMLExpressionNoBlanks, refToCheck, Criteria.XREVISIONS, "xRevisions");

            // The type is recorded after a domain passes all seven checks, so a later call for the
            // same non-activated ER type skips checking entirely.
            if ((refToCheck.getStructureType() == IConfiguredEntity.StructureType.ER) && (!bConfiguredRefactivatedForReferenceType))
              listTypeChecked.put(refName, "checked");
          }
          catch (Exception e) {
            TraceOut("ConfigExpressionModeler");
            throw e;
          }
        }
      }
    }

    TraceOut("ConfigExpressionModeler");
  }

  /**
   * Splits on commas with StringTokenizer, which drops empty tokens and does not trim: "a,,b"
   * gives ["a", "b"] and "a, b" gives ["a", " b"]. The context is not used.
   */
  public LinkedList getListFromDelimitedString(Context context, String valuesDelimitedList)
    throws Exception
  {
    LinkedList result = new LinkedList();
    StringTokenizer st = new StringTokenizer(valuesDelimitedList, ",");
    while (st.hasMoreTokens()) {
      result.add(st.nextToken());
    }

    return result;
  }

  /**
   * True when TypeServices reports the type as filterable either as an ER or as an IRPC instance;
   * the IRPC check runs only when the ER check is false. physicalId is used only in the trace.
   */
  public boolean isInstanceFilterable(Context context, String physicalId, String type) throws Exception
  {
    TraceIn("ConfigExpressionModeler");

    boolean result = (TypeServices.isInstanceTypeERFilterable(context, type)) || (TypeServices.isInstanceTypeIRPCFilterable(context, type));

    Trace("ConfigExpressionModeler", "Instance (PID: " + physicalId + ") is filterable: " + result);
    TraceOut("ConfigExpressionModeler");

    return result;
  }

  /**
   * Single-PID form of isAnyInstancesFrozen.
   */
  public boolean isInstanceFrozen(Context context, String physicalId) throws Exception
  {
    return isAnyInstancesFrozen(context, Arrays.asList(new String[] { physicalId }));
  }

  /**
   * Builds filterables for all PIDs through the context's ConfigFilterablesFactory and returns
   * true if any of them has frozen criteria present in its effectivities.
   */
  public boolean isAnyInstancesFrozen(Context context, List<String> listOfPIDs) throws Exception
  {
    TraceIn("ConfigExpressionModeler", "isAnyInstancesFrozen");
    ConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);

    boolean result = factory.createListOfFilterablesFromPIDs(context, listOfPIDs).hasAnyFrozenCriteriaPresenceInEffectivities(context);

    Trace("ConfigExpressionModeler", "Any instances frozen: " + result);
    TraceOut("ConfigExpressionModeler");
    return result;
  }
}
