/*
 * Reads and writes the unified effectivities of a list of instance connections. The constructor
 * splits the input into valid and invalid instances by their type. readData then loads the valid
 * ones through ConfigUnifiedEffectivitiesReader into the shared maps and caches which domain was
 * read. getEffectivities, setEffectivities and getFrozenCriteriaPresenceInEffectivities each call
 * readData first and then work on those maps. setEffectivities builds new effectivities and hands
 * them to saveEffectivities, which writes them with MQL and clears the read cache, so the next
 * call reads the instances again.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReader;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Reading and saving of the unified effectivities of a list of instances. An instance holds the
 * UnifiedEffectivity interface (compiled form, impacting criteria) and one UnifiedEffectivityInfo
 * connection per couple (model, xRevision family), which holds the variant part
 * (UnifiedVariantEffectivity) and the evolution part (UnifiedEvolutionEffectivity).
 */
public abstract class ConfigUnifiedEffectivitiesSave implements IConfigPrivateNavUEListOfFilterables
{
  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * Names written by saveEffectivities. The first interface goes on the instance connection; the
   * relationship and the two other interfaces are used for each couple connection.
   */
  private static final String INTERFACE_UNIFIED_EFFECTIVITY = "UnifiedEffectivity";
  private static final String RELATIONSHIP_UNIFIED_EFFECTIVITY_INFO = "UnifiedEffectivityInfo";
  private static final String INTERFACE_UNIFIED_VARIANT = "UnifiedVariantEffectivity";
  private static final String INTERFACE_UNIFIED_EVOLUTION = "UnifiedEvolutionEffectivity";

  /** The data of the instances read, by instance physical id. */
  protected Map<String, ConfigUnifiedEffectivitiesInstanceData> mapOfInstanceData = new LinkedHashMap<String, ConfigUnifiedEffectivitiesInstanceData>();

  /** The data of their parent references, by reference physical id. */
  protected Map<String, ConfigUnifiedEffectivitiesReferenceData> mapOfReferenceData = new LinkedHashMap<String, ConfigUnifiedEffectivitiesReferenceData>();

  /** The connections of the input instances, by instance physical id. */
  protected Map<String, INavBusConnection> mapOfNavBus = new LinkedHashMap<String, INavBusConnection>();

  /** The input instances of a filterable type, and the others. */
  protected Set<String> setOfInputValidInstancePID = new LinkedHashSet<String>();
  /**
   * These instances are never passed to the reader, so they never get an entry in
   * mapOfInstanceData and every method skips them.
   */
  protected Set<String> setOfInputInvalidInstancePID = new LinkedHashSet<String>();

  /** The instances whose evolution (variant) domain is being unset. */
  protected Set<String> setOfInstancesEvolutionToUnset = new HashSet<String>();
  protected Set<String> setOfInstancesVariantToUnset = new HashSet<String>();

  /** The domains already read into mapOfInstanceData. */
  protected Set<DomainToProcess> alreadyReadDomains = new HashSet<DomainToProcess>();

  /**
   * Each connection must be an IOxIdentifiable, or the cast throws. With a duplicate physical id,
   * the map keeps the last connection and each set keeps the id once. The type checks run MQL
   * prints through TypeServices for each connection.
   */
  public ConfigUnifiedEffectivitiesSave(Context iContext, List<INavBusConnection> iListOfFilterable) throws Exception
  {
    for (INavBusConnection lConnection : iListOfFilterable) {
      String lPID = ((IOxIdentifiable) lConnection).getOxid().getPhysicalid();
      String lType = ((IOxIdentifiable) lConnection).getOxid().getType();
      mapOfNavBus.put(lPID, lConnection);
      if (TypeServices.isInstanceTypeIRPCFilterable(iContext, lType) || TypeServices.isInstanceTypeERFilterable(iContext, lType))
        setOfInputValidInstancePID.add(lPID);
      else
        setOfInputInvalidInstancePID.add(lPID);
    }
  }

  /**
   * Starts with every collection empty.
   */
  public ConfigUnifiedEffectivitiesSave() throws Exception
  {
  }

  /**
   * Reads the data of the valid input instances for the domain, unless it was read already.
   */
  protected void readData(Context iContext, boolean iCloudViewMode, DomainToProcess iDomain) throws Exception
  {
    // A BothDomains read covers any later request, but not the other way round. Reading
    // EvolutionDomain and then asking for BothDomains reads every instance again.
    if (alreadyReadDomains.contains(iDomain) || alreadyReadDomains.contains(DomainToProcess.BothDomains))
      return;
    ConfigTrace.TraceIn(LOGGER, "readData");
    // The reader fills the three maps in place. It gets a copy of the valid ids.
    new ConfigUnifiedEffectivitiesReader(false).readInstances(iContext, iCloudViewMode, iDomain, new ArrayList<String>(setOfInputValidInstancePID),
        mapOfInstanceData, mapOfReferenceData, mapOfNavBus);
    // The domain is marked only after a read that did not throw, so a failed read is retried on
    // the next call.
    alreadyReadDomains.add(iDomain);
    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * The expression context of the given dictionaries (models, xRevision families) and criteria.
   */
  protected ExpressionContext computeExpressionContext(Context iContext, boolean iWithDescription, boolean iWithoutPAndOIssues, String[] iXMLs,
      Set<String> iDictionaryPIDs, ConfigPartialLoaderUnifiedEffCriteriaMap iCriteriaMap, List<ExpressionCfgData> iDatas,
      HashMap<String, String> iMapReferenceToxRevisionGraph) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "computeExpressionContext");
    // A new loader is made for each call. A null criteria map or a null graph is simply not set on
    // it.
    ConfigPartialDictionaryLoader lLoader = new ConfigPartialDictionaryLoader(iWithDescription, iWithoutPAndOIssues);
    if (iCriteriaMap != null)
      lLoader.activateInstanceCriteriaMap(iCriteriaMap);
    if (iMapReferenceToxRevisionGraph != null)
      lLoader.setMapReferenceToxRevisionGraph(iMapReferenceToxRevisionGraph);
    ExpressionContext lContext = new ExpressionContext();
    // A null list of data is passed as a null array, not as an empty one.
    lLoader.computePartialExpressionContextList(iContext, lContext, iXMLs, iDatas == null ? null : iDatas.toArray(new ExpressionCfgData[0]),
        new ArrayList<String>(iDictionaryPIDs));
    ConfigTrace.TraceOut(LOGGER);
    return lContext;
  }

  /**
   * Writes the new effectivities of the instances. An empty effectivity removes the effectivity of
   * the instance; otherwise its couples are replaced by the new ones.
   */
  protected void saveEffectivities(Context iContext, Map<String, EffectivityCfgData> iNewEffectivities, ConfigPartialLoaderUnifiedEffCriteriaMap iCriteriaMap)
      throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "saveEffectivities");
    for (Map.Entry<String, EffectivityCfgData> lEntry : iNewEffectivities.entrySet()) {
      String lInstancePID = lEntry.getKey();
      EffectivityCfgData lEffectivity = lEntry.getValue();
      ConfigUnifiedEffectivitiesInstanceData lInstanceData = mapOfInstanceData.get(lInstancePID);
      // A null effectivity leaves the instance as it is, including the couples it holds.
      if (lEffectivity == null)
        continue;

      // the couples the instance holds are replaced
      if (lInstanceData != null) {
        // Every couple the read data lists is deleted before the new effectivity is looked at, so
        // an empty effectivity also ends with no couples.
        for (String lCouplePID : lInstanceData.getCouplePIDs())
          MqlUtil.mqlCommand(iContext, "delete connection $1", new String[] { lCouplePID });
      }

      // An empty compiled form means no effectivity. The interface is removed only when the read
      // data says the connection has it.
      if (lEffectivity.exprCompiledForm == null || lEffectivity.exprCompiledForm.isEmpty()) {
        if (lInstanceData != null && lInstanceData.hasEffItfInDB())
          MqlUtil.mqlCommand(iContext, "modify connection $1 remove interface $2", new String[] { lInstancePID, INTERFACE_UNIFIED_EFFECTIVITY });
        continue;
      }

      // An instance that was not read is treated as lacking the interface, so it is added.
      if (lInstanceData == null || !lInstanceData.hasEffItfInDB())
        MqlUtil.mqlCommand(iContext, "modify connection $1 add interface $2", new String[] { lInstancePID, INTERFACE_UNIFIED_EFFECTIVITY });
      MqlUtil.mqlCommand(iContext, "modify connection $1 $2 $3 $4 $5", new String[] { lInstancePID,
          INTERFACE_UNIFIED_EFFECTIVITY + ".EffCompiledForm", lEffectivity.exprCompiledForm,
          INTERFACE_UNIFIED_EFFECTIVITY + ".EffImpactingCriteria", String.join(",", lEffectivity.listOfOrderedImpactingCriteria) });

      for (List<ExpressionData> lCouples : lEffectivity.coupleToModelToExpressionData) {
        if (lCouples == null)
          continue;
        for (ExpressionData lCouple : lCouples) {
          if (lCouple == null)
            continue;
          // The couple connects to its model, or to its xRevision family when there is no model.
          // Couples built by setEffectivities have no model, so they always connect to the family.
          String lTargetPID = (lCouple.modelPID != null && !lCouple.modelPID.isEmpty()) ? lCouple.modelPID : lCouple.xRevisionFamilyPID;
          // The connection starts from the instance connection itself; dump returns its physical
          // id, which the modify commands that follow use.
          String lCouplePID = MqlUtil.mqlCommand(iContext, "add connection $1 fromrel $2 to $3 select $4 dump",
              new String[] { RELATIONSHIP_UNIFIED_EFFECTIVITY_INFO, lInstancePID, lTargetPID, "physicalid" });
          MqlUtil.mqlCommand(iContext, "modify connection $1 $2 $3", new String[] { lCouplePID,
              RELATIONSHIP_UNIFIED_EFFECTIVITY_INFO + ".EvolutionVariantCoupleIdentifier", orEmpty(lCouple.coupleID) });
          // each couple holds both parts, an absent part with empty values: the reader takes the
          // values of all couples as lists read side by side, one value per couple in each
          MqlUtil.mqlCommand(iContext, "modify connection $1 add interface $2 add interface $3", new String[] { lCouplePID,
              INTERFACE_UNIFIED_VARIANT, INTERFACE_UNIFIED_EVOLUTION });
          // Null strings are written as empty and lists are comma-joined, so a missing part is
          // stored as empty values.
          MqlUtil.mqlCommand(iContext, "modify connection $1 $2 $3 $4 $5 $6 $7", new String[] { lCouplePID,
              INTERFACE_UNIFIED_VARIANT + ".ModelPID", orEmpty(lCouple.modelPID),
              INTERFACE_UNIFIED_VARIANT + ".VariantExprBinary", orEmpty(lCouple.variantExpressionBinary),
              INTERFACE_UNIFIED_VARIANT + ".VariantOrderedCriteria", join(lCouple.variant_listOfOrderedCriteriaUUID) });
          MqlUtil.mqlCommand(iContext, "modify connection $1 $2 $3 $4 $5 $6 $7", new String[] { lCouplePID,
              INTERFACE_UNIFIED_EVOLUTION + ".EvolutionContextPID", orEmpty(lCouple.xRevisionFamilyPID),
              INTERFACE_UNIFIED_EVOLUTION + ".EvolutionExprBinary", orEmpty(lCouple.evolutionExpressionBinary),
              INTERFACE_UNIFIED_EVOLUTION + ".EvolutionOrderedCriteria", join(lCouple.evolution_listOfOrderedCriteriaUUID) });
        }
      }
    }
    // what was read no longer holds: the next read reads the instances again
    alreadyReadDomains.clear();
    ConfigTrace.TraceOut(LOGGER);
  }

  private static String orEmpty(String iValue)
  {
    return iValue == null ? "" : iValue;
  }

  /**
   * For example, [a, b] gives "a,b", and null gives "".
   */
  private static String join(List<String> iValues)
  {
    return iValues == null ? "" : String.join(",", iValues);
  }

  /**
   * The binaries of an effectivity as the expression services take them: compiled form, criteria
   * of all couples, models and impacting criteria; the dictionaries are added to ioDictionaryPIDs.
   */
  private static ExpressionCfgData toExpressionCfgData(EffectivityCfgData iEffectivity, Set<String> ioDictionaryPIDs)
  {
    // Criteria are appended couple by couple, the variant list before the evolution list. Model
    // PIDs go both to the criteria dictionaries and to ioDictionaryPIDs, while xRevision families
    // go only to ioDictionaryPIDs.
    ExpressionCfgData lData = new ExpressionCfgData();
    lData.exprCompiledForm = iEffectivity.exprCompiledForm;
    if (iEffectivity.listOfOrderedImpactingCriteria != null)
      lData.listOfOrderedImpactingCriteria.addAll(iEffectivity.listOfOrderedImpactingCriteria);
    for (List<ExpressionData> lCouples : iEffectivity.coupleToModelToExpressionData) {
      if (lCouples == null)
        continue;
      for (ExpressionData lCouple : lCouples) {
        if (lCouple == null)
          continue;
        if (lCouple.variant_listOfOrderedCriteriaUUID != null)
          lData.listOfOrderedCriteriaUUID.addAll(lCouple.variant_listOfOrderedCriteriaUUID);
        if (lCouple.evolution_listOfOrderedCriteriaUUID != null)
          lData.listOfOrderedCriteriaUUID.addAll(lCouple.evolution_listOfOrderedCriteriaUUID);
        if (lCouple.modelPID != null && !lCouple.modelPID.isEmpty()) {
          lData.listOfOrderedCriteriaDictionaries.add(lCouple.modelPID);
          ioDictionaryPIDs.add(lCouple.modelPID);
        }
        if (lCouple.xRevisionFamilyPID != null && !lCouple.xRevisionFamilyPID.isEmpty())
          ioDictionaryPIDs.add(lCouple.xRevisionFamilyPID);
      }
    }
    return lData;
  }

  /**
   * Reads both domains. Then, for each instance with an effectivity and binaries in the asked
   * domain, it builds an expression context from that effectivity's own dictionaries and asks the
   * services for its XML in that domain. Skipped instances get no key in the result.
   */
  @Override
  public Map<String, List<String>> getEffectivities(Context iContext, boolean iWithDescription, CfgDomain iDomain, EnumTypeExpr iWantedOutput,
      CfgExpressionView iView) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "getEffectivities");
    readData(iContext, false, DomainToProcess.BothDomains);
    Map<String, List<String>> lResult = new LinkedHashMap<String, List<String>>();
    IConfigExpressionServices lServices = ConfigServicesToolbox.getExpressionServices(iContext, ConfigExpressionXMLServices.getXSDPath(iContext));
    for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> lEntry : mapOfInstanceData.entrySet()) {
      ConfigUnifiedEffectivitiesInstanceData lInstanceData = lEntry.getValue();
      if (lInstanceData == null || !lInstanceData.hasEffectivity() || lInstanceData.getBinaries(iDomain) == null)
        continue;
      Set<String> lDictionaryPIDs = new HashSet<String>();
      ExpressionCfgData lData = toExpressionCfgData(lInstanceData.getBinaries(), lDictionaryPIDs);
      List<ExpressionCfgData> lDatas = new ArrayList<ExpressionCfgData>();
      lDatas.add(lData);
      // One context per instance, loaded only with the dictionaries that instance names.
      ExpressionContext lExpressionContext = computeExpressionContext(iContext, iWithDescription, false, null, lDictionaryPIDs, null, lDatas, null);
      String[] lXMLs = lServices.getXMLExpressionForEffectivity(lExpressionContext, lData, iView, new CfgDomain[] { iDomain }, false, iWithDescription);
      List<String> lExpressions = new ArrayList<String>();
      for (String lXML : lXMLs) {
        // Only TypeXSLTransformed output is formatted, with an empty parameter map; any other
        // output keeps the raw XML.
        lExpressions.add(iWantedOutput == EnumTypeExpr.TypeXSLTransformed ? ConfigExpressionXMLServices.formatExpression(iContext, lXML, new HashMap<String, String>()) : lXML);
      }
      lResult.put(lEntry.getKey(), lExpressions);
    }
    ConfigTrace.TraceOut(LOGGER);
    return lResult;
  }

  /**
   * Gives each instance the evolution effectivity of the given XML expressions: one couple per
   * expression, on the xRevision family of its parent reference.
   */
  @Override
  public void setEffectivities(Context iContext, Map<String, Set<String>> iXMLExpressionsByInstancePID) throws Exception
  {
    ConfigTrace.TraceIn(LOGGER, "setEffectivities");
    readData(iContext, false, DomainToProcess.BothDomains);
    IConfigExpressionServices lServices = ConfigServicesToolbox.getExpressionServices(iContext, ConfigExpressionXMLServices.getXSDPath(iContext));
    Map<String, EffectivityCfgData> lNewEffectivities = new LinkedHashMap<String, EffectivityCfgData>();
    Set<String> lDictionaryPIDs = new HashSet<String>();
    // The first pass only gathers the xRevision families of the parent references, so that one
    // expression context serves every instance.
    for (Map.Entry<String, Set<String>> lEntry : iXMLExpressionsByInstancePID.entrySet()) {
      ConfigUnifiedEffectivitiesInstanceData lInstanceData = mapOfInstanceData.get(lEntry.getKey());
      // Instances that were not read, whether invalid or unknown, are skipped in both passes and
      // are left unchanged.
      if (lInstanceData == null)
        continue;
      ConfigUnifiedEffectivitiesReferenceData lReferenceData = mapOfReferenceData.get(lInstanceData.getParentReferencePID());
      String lFamilyPID = lReferenceData == null ? null : lReferenceData.getxRevisionMasterPID();
      if (lFamilyPID != null)
        lDictionaryPIDs.add(lFamilyPID);
    }
    // The context is built from the XMLs of every instance together, with no prior expression
    // data.
    ExpressionContext lExpressionContext = computeExpressionContext(iContext, false, false,
        allXMLs(iXMLExpressionsByInstancePID), lDictionaryPIDs, null, new ArrayList<ExpressionCfgData>(), null);
    for (Map.Entry<String, Set<String>> lEntry : iXMLExpressionsByInstancePID.entrySet()) {
      ConfigUnifiedEffectivitiesInstanceData lInstanceData = mapOfInstanceData.get(lEntry.getKey());
      if (lInstanceData == null)
        continue;
      ConfigUnifiedEffectivitiesReferenceData lReferenceData = mapOfReferenceData.get(lInstanceData.getParentReferencePID());
      EffectivityCfgData lEffectivity = new EffectivityCfgData();
      List<ExpressionData> lCouples = new ArrayList<ExpressionData>();
      // Couple ids restart at 0 for each instance: two XMLs give "0" and "1".
      int lIndex = 0;
      for (String lXML : lEntry.getValue()) {
        // Each XML is read in the evolution domain only, so the variant fields of the couple stay
        // unset and are saved empty.
        ExpressionCfgData lData = lServices.generateEffectivityExpressionData(lExpressionContext,
            new CfgExpressionDomain[] { CfgExpressionDomain.set(lXML, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }, null);
        ExpressionData lCouple = new ExpressionData();
        lCouple.coupleID = Integer.toString(lIndex++);
        // With no reference data, the family is null and the couple has no target to connect to.
        lCouple.xRevisionFamilyPID = lReferenceData == null ? null : lReferenceData.getxRevisionMasterPID();
        lCouple.evolutionExpressionBinary = lData.exprDefinition;
        lCouple.evolution_listOfOrderedCriteriaUUID = new ArrayList<String>(lData.listOfOrderedCriteriaUUID);
        lCouples.add(lCouple);
      }
      // All couples of the instance form one entry of coupleToModelToExpressionData.
      lEffectivity.coupleToModelToExpressionData.add(lCouples);
      lNewEffectivities.put(lEntry.getKey(), lEffectivity);
    }
    IConfigEngineEffectivityServices lEngine = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(iContext));
    // What updateBinaries returns is what gets saved, without a criteria map. Each listed instance
    // has its existing couples replaced.
    saveEffectivities(iContext, lEngine.updateBinaries(lExpressionContext, lNewEffectivities, true), null);
    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * Flattens the sets in map order, keeping the duplicates between instances.
   */
  private static String[] allXMLs(Map<String, Set<String>> iXMLExpressionsByInstancePID)
  {
    List<String> lXMLs = new ArrayList<String>();
    for (Set<String> lSet : iXMLExpressionsByInstancePID.values())
      lXMLs.addAll(lSet);
    return lXMLs.toArray(new String[0]);
  }

  /**
   * For each instance with an evolution effectivity, whether it uses a frozen evolution of its
   * models.
   */
  @Override
  public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context iContext, boolean iRawInformation) throws Exception
  {
    // Only the evolution domain is needed here; a cache from a BothDomains read avoids reading
    // again.
    readData(iContext, false, DomainToProcess.EvolutionDomain);
    Map<String, EffectivityCfgData> lEffectivities = new LinkedHashMap<String, EffectivityCfgData>();
    for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> lEntry : mapOfInstanceData.entrySet()) {
      // Instances without evolution binaries get no entry in the result.
      if (lEntry.getValue() != null && lEntry.getValue().getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) != null)
        lEffectivities.put(lEntry.getKey(), lEntry.getValue().getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION));
    }
    // The new-effectivity map is empty, so only the before side of the bundle is filled.
    ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis lBundle = ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(iContext,
        mapOfReferenceData, lEffectivities, new HashMap<String, EffectivityCfgData>());
    Map<String, Boolean> lResult = new LinkedHashMap<String, Boolean>();
    // True when at least one frozen evolution is used. For example, a used set {e2} gives true,
    // and when no model has frozen data every entry is false.
    for (String lInstancePID : lEffectivities.keySet())
      lResult.put(lInstancePID, !lBundle.getFrozenCriteriaUsedBefore(lInstancePID).isEmpty());
    return lResult;
  }
}
