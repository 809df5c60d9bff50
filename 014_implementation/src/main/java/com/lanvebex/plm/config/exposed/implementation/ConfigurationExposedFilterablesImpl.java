/*
 * Reads, lists the criteria of, copies and sets configuration effectivities on instances given by
 * physical ID, and maps the results onto exposed types and CfgExposedException codes. Each public
 * method first turns the input IDs into navigation bus connections through
 * createNavBusConnections. It then hands them to a filterables list or copy service obtained from
 * a factory, and translates what comes back into per-PID maps, booleans or error codes. Errors
 * from the lower layers are mostly recognized by substring matches on their message text, so those
 * texts act as a contract with the services called. Each method opens with TraceIn on the shared
 * trace key and traces its steps.
 */
package com.lanvebex.plm.config.exposed.implementation;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.exposed.constants.CopyResultStatus;
import com.lanvebex.plm.config.exposed.constants.Domain;
import com.lanvebex.plm.config.exposed.constants.Format;
import com.lanvebex.plm.config.exposed.constants.View;
import com.lanvebex.plm.config.exposed.exception.CfgExposedException;
import com.lanvebex.plm.config.exposed.exception.EnumCfgExposedException;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedFilterables;
import com.lanvebex.plm.config.expression.itf.ConfigExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.ConfigListOfExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.calnera.apps.factory.ConfigExpressionModelerServicesFactory;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices.TypeOfCopy;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Holds no per-call state; every result is built in local maps and returned to the caller.
 */
public class ConfigurationExposedFilterablesImpl implements IConfigurationExposedFilterables {
  /**
   * Key of the trace channel used by every ConfigTrace call here; areTracesOn with this key gates
   * the loops that exist only to trace inputs.
   */
  private static String strTraceKey = "ConfigExposedFilterablesModeler";

  /**
   * Returns one entry per instance PID, filled by querying expressions for each requested domain
   * crossed with each requested view. Domain ALL with View ALL gives four queries
   * (evolution/current, evolution/projected, variant/current, variant/projected). The first
   * query's content for a PID is stored directly, and the later three are passed to the stored
   * entry's add through compute. Per-instance read failures are traced and skipped rather than
   * raised. A failure building the filterables list becomes ERR_CFG_0001, and any other unexpected
   * error becomes ERR_CFG_0000.
   */
  @Override
  public Map<String, EffectivitiesContent> getEffectivitiesContent(Context context, List<String> listOfInstancesPid,
          Domain domain, Format format, View view) throws CfgExposedException {
    ConfigTrace.TraceIn(strTraceKey, "getEffectivitiesContent");
    ConfigTrace.TraceUserDetails(strTraceKey, context);

    // Keyed by instance PID, or by the "All PID" placeholder when a query returns nothing.
    Map<String, EffectivitiesContent> outputMap = new HashMap<>();

    // Input tracing runs only when the channel is on, since it walks the whole PID list.
    if (ConfigTrace.areTracesOn(strTraceKey)) {
      ConfigTrace.Trace(strTraceKey, "Input Domain is: " + domain.toString());
      ConfigTrace.Trace(strTraceKey, "Input Format is: " + format.toString());
      ConfigTrace.Trace(strTraceKey, "Input View is: " + view.toString());

      for (int iter = 0; iter < listOfInstancesPid.size(); iter++) {
        ConfigTrace.Trace(strTraceKey, "Physical ID of instance: " + listOfInstancesPid.get(iter));
      }
    }

    try {
      IConfigNavListOfFilterables cfgListOfFilterables = null;
      List<INavBusConnection> listOfBusConnection = null;


      // creates list of nav bus connection from list of input pid
      try {
        // Connections and the filterables list are built in one block, so a failure in either step
        // surfaces as the same ERR_CFG_0001. Instances whose relationship lacks a physical ID or
        // type are left out by createNavBusConnections without an error.
        listOfBusConnection = createNavBusConnections(context, listOfInstancesPid);
        ConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
        cfgListOfFilterables = factory.createListOfFilterables(context, listOfBusConnection);
      }
      catch (Exception e) {
        ConfigTrace.Trace(strTraceKey, e.getMessage());
        // Only the cause's message is traced, and the caller sees the fixed ERR_CFG_0001 text.
        // Being a CfgExposedException, it passes through the outer catch unchanged.
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0001,
                "ERROR: Cannot create connections with the input instance(s) PID.");
      }

      // corresponding enum
      List<CfgDomain> listOfDomains = getCfgDomains(domain);
      // Format maps to a single expression type, while domain and view each expand to one or two
      // values. A null argument makes the enum switch throw, which the outer catch reports as
      // ERR_CFG_0000.
      EnumTypeExpr typeExpr = getEnumTypeExpr(format);
      List<CfgExpressionView> listOfViews = getCfgExpressionViews(view);

      Map<String, Map<String, String>> configExprMap = new HashMap<>();

      // Domains form the outer loop, so for ALL/ALL the entries for a PID arrive in the order
      // evolution-current, evolution-projected, variant-current, variant-projected.
      for (int iterDomain = 0; iterDomain < listOfDomains.size(); iterDomain++) {
        CfgDomain currentDomain = listOfDomains.get(iterDomain);

        for (int iterView = 0; iterView < listOfViews.size(); iterView++) {
          CfgExpressionView currentView = listOfViews.get(iterView);

          ConfigTrace.Trace(strTraceKey,
                  "Get Expressions for Domain = " + currentDomain.toString() + " , View = " + currentView.toString());

          // The returned map is keyed by instance PID. Each value is read below as a list whose
          // index 0 holds the expression text and index 1 the effectivity type.
          Map<String, List<String>> currentConfigExprMap = cfgListOfFilterables
                  .getExpressions(context, currentDomain, typeExpr, currentView, true, true, true);

          // record an error entry if expression map is null or empty
          if (currentConfigExprMap == null || currentConfigExprMap.isEmpty()) {
            // The "All PID" placeholder records that a whole query returned nothing. put replaces
            // any earlier placeholder, so with several domain/view pairs only the last empty
            // query's entry survives, while real PID entries from other pairs stay beside it.
            String allPID = "All PID";
            EffectivitiesContent effectivitiesContent = new EffectivitiesContent();
            effectivitiesContent.setErrorMessage("No effectivity expressions found at all from input instances");
            effectivitiesContent.setInstancePID(allPID);
            outputMap.put(allPID, effectivitiesContent);
          }
          else {
            for (String currentPID : currentConfigExprMap.keySet()) {
              ConfigTrace.Trace(strTraceKey, "Looping on instance : " + currentPID);

              // A null list for a PID is skipped, and that PID gets no entry from this domain/view
              // pair.
              List<String> currentExpressionAndEffectivityType = currentConfigExprMap.get(currentPID);

              if (currentExpressionAndEffectivityType != null) {
                // try-catch for exception linked to
                // currentExpressionAndEffectivityType.get(i)
                EffectivitiesContent effectivitiesContent = new EffectivitiesContent();

                // A value list shorter than two elements throws here and lands in the catch below,
                // so that pair contributes nothing for the PID.
                try {
                  String expression = currentExpressionAndEffectivityType.get(0);
                  String effectivityType = currentExpressionAndEffectivityType.get(1);

                  if (!expression.isEmpty() && effectivitiesContent != null) {
                    // The lower layer reports a non-filterable instance by putting "ERROR" in both
                    // slots, compared without case. The entry is then flagged not filterable and
                    // carries a message instead of an expression.
                    if ((effectivityType.equalsIgnoreCase("ERROR")) && (expression.equalsIgnoreCase("ERROR"))) {
                      effectivitiesContent.setIsFilterable(false);
                      effectivitiesContent.setInstancePID(currentPID);
                      String errorMessage = "Cannot get effectivity expression on Business Object " + currentPID
                              + " which is not a filterable";
                      effectivitiesContent.setErrorMessage(errorMessage);

                      ConfigTrace.Trace(strTraceKey, effectivitiesContent.getErrorMessage());
                    }
                    else {
                      ConfigTrace.Trace(strTraceKey, "Retrieved expression for instance PID = " + currentPID
                              + " : Domain = " + currentDomain + ", View = " + currentView + " is :\n" + expression);

                      effectivitiesContent.setInstancePID(currentPID);
                      effectivitiesContent.setExpressionFormat(format);

                      // "Non Decouplable" effectivities are stored as legacy expressions chosen
                      // only by view, whatever the domain; every other type is filed by domain
                      // below.
                      if (effectivityType.equalsIgnoreCase("Non Decouplable")) {
                        ConfigTrace.Trace(strTraceKey, "Effectivity is non decouplable");

                        if (currentView.equals(CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                          effectivitiesContent.setCurrentLegacyExpr(expression);
                        }
                        else if (currentView.equals(CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
                          effectivitiesContent.setProjectedLegacyExpr(expression);
                        }
                        effectivitiesContent.setHasEffectivity(true);
                        effectivitiesContent.setIsFilterable(true);
                      }
                      else {
                        ConfigTrace.Trace(strTraceKey, "Effectivity is decouplable or already decoupled");
                        // Evolution expressions are filed per view; for example, domain EVOLUTION
                        // with view PROJECTED fills only the projected evolution slot.
                        if (currentDomain.equals(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)) {
                          if (currentView.equals(CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                            effectivitiesContent.setCurrentEvolutionExpr(expression);
                          }
                          else if (currentView.equals(CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
                            effectivitiesContent.setProjectedEvolutionExpr(expression);
                          }
                        }

                        // Variant expressions have a single slot, so with View ALL both the
                        // current and the projected query call setVariantExpr on their own
                        // entries.
                        if (currentDomain.equals(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
                          effectivitiesContent.setVariantExpr(expression);
                        }
                        effectivitiesContent.setHasEffectivity(true);
                        effectivitiesContent.setIsFilterable(true);
                      }
                    }
                  }
                  else {
                    // An empty expression means the instance is filterable but has no expression
                    // in this domain. The entry keeps isFilterable true and explains this in its
                    // error message.
                    if (expression.isEmpty() || expression == null) {
                      effectivitiesContent.setIsFilterable(true);
                      effectivitiesContent.setInstancePID(currentPID);
                      String errorMessage = "Instance " + currentPID + " is not configured on given " + currentDomain
                              + " domain";

                      effectivitiesContent.setErrorMessage(errorMessage);
                      ConfigTrace.Trace(strTraceKey, effectivitiesContent.getErrorMessage());
                    }

                    if ((effectivityType.equalsIgnoreCase("ERROR")) && (expression.equalsIgnoreCase("ERROR"))) {
                      effectivitiesContent.setIsFilterable(false);
                      effectivitiesContent.setInstancePID(currentPID);
                      String errorMessage = "Cannot get effectivity expression on Business Object " + currentPID
                              + " which is not a filterable";
                      effectivitiesContent.setErrorMessage(errorMessage);

                      ConfigTrace.Trace(strTraceKey, effectivitiesContent.getErrorMessage());
                    }
                  }

                  // The first pair to reach a PID stores its entry. Later pairs use compute, which
                  // stores whatever the existing entry's add returns; by the Map contract, a null
                  // return would remove the PID's entry.
                  if (outputMap.containsKey(currentPID)) {
                    outputMap.compute(currentPID, (k, v) -> v.add(effectivitiesContent));
                  }
                  else {
                    outputMap.put(currentPID, effectivitiesContent);
                  }
                }
                catch (Exception e) {
                  // The half-filled entry is dropped and only its error message is traced, so
                  // nothing for this pair reaches outputMap.
                  ConfigTrace.Trace(strTraceKey, "ERROR : " + effectivitiesContent.getErrorMessage());
                }
              }
            }
          }
        }
      }

      ConfigTrace.Trace(strTraceKey, "Output map: \n" + outputMap.toString());
    }
    catch (CfgExposedException e) {
      ConfigTrace.Trace(strTraceKey, e.getMessage());
      // Codes raised inside, such as ERR_CFG_0001, are rethrown as the same object rather than
      // wrapped.
      throw e;
    }
    catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      // Any other failure, including a runtime exception from the expression query, becomes the
      // generic ERR_CFG_0000, and only the original message and stack are traced.
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
              "ERROR: Failure detected during exposed API usage.");
    }
    finally {
      ConfigTrace.TraceOut(strTraceKey);
    }

    return outputMap;
  }

  /**
   * Returns, per instance PID, the dictionary, evolution and variant criteria used by its
   * expressions, converted to exposed ExpressionCriteria objects. It rejects a null list with
   * ERR_CFG_0004 and an empty one with ERR_CFG_0005 before any lookup. A null criteria map from
   * the filterables list gives an empty result rather than an error.
   */
  @Override
  public Map<String, ListOfExpressionCriteria> getExpressionUsedCriteria(Context context,
          List<String> listOfInstancesPid) throws CfgExposedException {
    ConfigTrace.TraceIn(strTraceKey, "getExpressionUsedCriteria");
    ConfigTrace.TraceUserDetails(strTraceKey, context);

    Map<String, ListOfExpressionCriteria> outputMap = new HashMap<>();

    try {
      if (listOfInstancesPid == null) {
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004, "ERROR : Input list is null...!");
      }

      if (listOfInstancesPid.isEmpty()) {
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005, "ERROR : Input list is empty...!");
      }

      List<INavBusConnection> listOfBusConnection = null;

      // creates list of nav bus connection from list of input pid
      try {
        listOfBusConnection = createNavBusConnections(context, listOfInstancesPid);
      }
      catch (Exception e) {
        ConfigTrace.Trace(strTraceKey, e.getMessage());
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0001,
                "ERROR: Failure detected while creating list of nav bus connections.");
      }

      // The factory calls here sit outside the local try, so their failures reach the generic
      // catch and become ERR_CFG_0000 rather than ERR_CFG_0001.
      ConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
      IConfigNavListOfFilterables cfgListOfFilterables = factory.createListOfFilterables(context, listOfBusConnection);

      // The result of getUsedCriteria is cast without a check. A value of another type fails only
      // when an entry is read, which the generic catch turns into ERR_CFG_0000.
      Map<String, ConfigListOfExpressionCriteria> criteriaMap = (Map<String, ConfigListOfExpressionCriteria>) cfgListOfFilterables
              .getUsedCriteria(context);

      if (criteriaMap != null) {
        for (String currentPID : criteriaMap.keySet()) {
          ListOfExpressionCriteria currentCriteriaMap = new ListOfExpressionCriteria();

          ConfigListOfExpressionCriteria currentCriteria = criteriaMap.get(currentPID);
          // display() is evaluated even when tracing is off, because it is part of the argument. A
          // null value for a PID throws here and ends the whole call with ERR_CFG_0000.
          ConfigTrace.Trace(strTraceKey, "Key - " + currentPID + " , Value - " + currentCriteria.display());

          ArrayList<ExpressionCriteria> dictionaryCriteria;
          ArrayList<ConfigExpressionCriteria> cfgDictionaryCriteria = currentCriteria.getDictionaryCriteria();

          // Each category is converted only when it is non-null and non-empty; otherwise its
          // setter is not called and the exposed object keeps its own default for that category.
          if (cfgDictionaryCriteria != null && !cfgDictionaryCriteria.isEmpty()) {
            dictionaryCriteria = convertList(cfgDictionaryCriteria);
            currentCriteriaMap.setDictionaryCriteria(dictionaryCriteria);
          }

          ArrayList<ExpressionCriteria> evolutionCriteria;
          ArrayList<ConfigExpressionCriteria> cfgEvolutionCriteria = currentCriteria.getEvolutionCriteria();

          if (cfgEvolutionCriteria != null && !cfgEvolutionCriteria.isEmpty()) {
            evolutionCriteria = convertList(cfgEvolutionCriteria);
            currentCriteriaMap.setEvolutionCriteria(evolutionCriteria);
          }

          ArrayList<ExpressionCriteria> variantCriteria;
          ArrayList<ConfigExpressionCriteria> cfgVariantCriteria = currentCriteria.getVariantCriteria();

          if (cfgVariantCriteria != null && !cfgVariantCriteria.isEmpty()) {
            variantCriteria = convertList(cfgVariantCriteria);
            currentCriteriaMap.setVariantCriteria(variantCriteria);
          }

          // Each PID from the criteria map gets exactly one entry, and PIDs the lower layer did
          // not return are absent from the result.
          outputMap.put(currentPID, currentCriteriaMap);
        }
      }
    }
    catch (CfgExposedException e) {
      ConfigTrace.Trace(strTraceKey, "Type - CfgExposedException, ERROR - " + e.getMessage());
      // A new exception is built with the same type and message, so the caller sees the same code
      // and text in a new exception object.
      throw new CfgExposedException(e.getExceptionType(), e.getMessage());
    }
    catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, "Type - Exception, ERROR - " + e.getMessage());
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
              "ERROR: Failure detected during exposed API usage.");
    }
    finally {
      ConfigTrace.TraceOut(strTraceKey);
    }

    return outputMap;
  }

  /**
   * Copies the type, name, revision and PID of each criterion into a new ExpressionCriteria,
   * keeping the input order; an empty input gives an empty list. Any failure while copying, such
   * as a null element, is traced and becomes ERR_CFG_0000.
   */
  private ArrayList<ExpressionCriteria> convertList(ArrayList<ConfigExpressionCriteria> cfgList)
          throws CfgExposedException {
    ConfigTrace.TraceIn(strTraceKey, "convertList");

    ArrayList<ExpressionCriteria> list = new ArrayList<>();
    try {
      for (ConfigExpressionCriteria cfgCriteria : cfgList) {
        ExpressionCriteria criteria = new ExpressionCriteria();

        criteria.setType(cfgCriteria.getType());
        criteria.setName(cfgCriteria.getName());
        criteria.setRevision(cfgCriteria.getRevision());
        criteria.setPID(cfgCriteria.getPID());

        list.add(criteria);
      }
    }
    catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, e);
      ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
              "ERROR: Failure detected during exposed API usage.");
    }
    finally {
      ConfigTrace.TraceOut(strTraceKey);
    }

    return list;
  }

  /**
   * Expands the exposed domain into the lower-layer domains to query. EVOLUTION and VARIANT give
   * one each, while ALL gives both with evolution first, the order getEffectivitiesContent uses
   * for its outer loop.
   */
  private List<CfgDomain> getCfgDomains(Domain domain) {
    ConfigTrace.TraceIn(strTraceKey, "getCfgDomains");
    List<CfgDomain> listOfDomains = new ArrayList<>();

    switch (domain) {
    case EVOLUTION:
      ConfigTrace.Trace(strTraceKey, "Config Domain is EVOLUTION");
      listOfDomains.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
      break;

    case VARIANT:
      ConfigTrace.Trace(strTraceKey, "Config Domain is VARIANT");
      listOfDomains.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
      break;

    case ALL:
      ConfigTrace.Trace(strTraceKey, "Config Domain is ALL");
      listOfDomains.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
      listOfDomains.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
      break;

    // Any Domain constant not listed above is treated as ALL.
    default:
      ConfigTrace.Trace(strTraceKey, "Config Domain is ALL");
      listOfDomains.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
      listOfDomains.add(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
      break;
    }

    ConfigTrace.TraceOut(strTraceKey);

    return listOfDomains;
  }

  /**
   * Maps the requested output format to an expression type: XML gives TypeXML, while TXT and any
   * other format give TypeXSLTransformed, so text output is the default.
   */
  private EnumTypeExpr getEnumTypeExpr(Format format) {
    ConfigTrace.TraceIn(strTraceKey, "getTypeExpr");
    EnumTypeExpr typeExpr = null;

    switch (format) {
    case XML:
      ConfigTrace.Trace(strTraceKey, "Expression format is XML");
      typeExpr = EnumTypeExpr.TypeXML;
      break;

    case TXT:
      ConfigTrace.Trace(strTraceKey, "Expression format is TXT");
      typeExpr = EnumTypeExpr.TypeXSLTransformed;
      break;

    default:
      ConfigTrace.Trace(strTraceKey, "Expression format is TXT");
      typeExpr = EnumTypeExpr.TypeXSLTransformed;
      break;
    }

    ConfigTrace.TraceOut(strTraceKey);

    return typeExpr;
  }

  /**
   * Expands the exposed view into lower-layer views: CURRENT or PROJECTED alone, or both in that
   * order for ALL and for any unlisted value.
   */
  private List<CfgExpressionView> getCfgExpressionViews(View view) {
    ConfigTrace.TraceIn(strTraceKey, "getExpressionViews");
    List<CfgExpressionView> listOfViews = new ArrayList<>();

    switch (view) {
    case CURRENT:
      ConfigTrace.Trace(strTraceKey, "Expression view is CURRENT");
      listOfViews.add(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
      break;

    case PROJECTED:
      ConfigTrace.Trace(strTraceKey, "Expression view is PROJECTED");
      listOfViews.add(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
      break;

    case ALL:
      ConfigTrace.Trace(strTraceKey, "Expression view is ALL");
      listOfViews.add(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
      listOfViews.add(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
      break;

    default:
      ConfigTrace.Trace(strTraceKey, "Expression view is ALL");
      listOfViews.add(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
      listOfViews.add(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
      break;
    }
    ConfigTrace.TraceOut(strTraceKey);

    return listOfViews;
  }

  /**
   * Resolves the physical IDs to relationships in a single getSelectRelationshipData call,
   * selecting physicalid and type, and wraps each usable relationship in a navigation bus
   * connection. Relationships with a null or empty value for either key are skipped. The result
   * can therefore be shorter than the input, and its positions need not match the input list.
   * Failures are traced and rethrown unchanged for the caller to translate.
   */
  private List<INavBusConnection> createNavBusConnections(Context context, List<String> listOfControlledInstance)
          throws Exception {
    ConfigTrace.TraceIn(strTraceKey, "createNavBusConnections");

    List<INavBusConnection> listOfBusConnection = new ArrayList<>();
    try {
      StringList busSelectables = new StringList();
      // Both selectables are read back by the same keys below, so the names must stay in step.
      busSelectables.add("physicalid");
      busSelectables.add("type");

      INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
      RelationshipWithSelectList objectList = Relationship.getSelectRelationshipData(context,
              listOfControlledInstance.toArray(new String[0]), busSelectables);

      // Loop into resultant list of relationships
      for (int i = 0, iSize = objectList.size(); i < iSize; ++i) {
        RelationshipWithSelect relationshipWithSelect = (RelationshipWithSelect) objectList.getElement(i);

        String busPhysicalId = relationshipWithSelect.getSelectData("physicalid");
        String busType = relationshipWithSelect.getSelectData("type");

        // Only relationships with both a physical ID and a type get a connection; the others are
        // dropped without an error.
        if (busPhysicalId != null && !busPhysicalId.isEmpty() && busType != null && !busType.isEmpty()) {
          ConfigTrace.Trace(strTraceKey, "Relationship (" + (i + 1) + ") : " + busPhysicalId + " " + busType);

          // Create nav bus connection
          listOfBusConnection.add(navBusProvider.createNavBusConnection(context, relationshipWithSelect));
        }
      }
    }
    catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, "Exception - " + e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      // Rethrown as is, so each caller can choose its own error code and message.
      throw e;
    }
    finally {
      ConfigTrace.TraceOut(strTraceKey);
    }

    return listOfBusConnection;
  }

  /**
   * Copies the full effectivity of the source instances onto the target instances through the copy
   * services, and reports one CopyResultStatus per input target PID. Null lists are rejected up
   * front with ERR_CFG_0004. Size mismatch, empty lists and empty sources are detected by the copy
   * services and recognized from their exception text. Without a finally block, the later failure
   * paths call TraceOut themselves before throwing.
   */
  @Override
  public Map<String, CopyResultStatus> copyFullEffectivitiesContent(Context iContext, List<String> iListSourcePLMIDs,
          List<String> iListTargetPLMIDs) throws CfgExposedException {
    ConfigTrace.TraceIn(strTraceKey, "copyFullEffectivitiesContent");
    ConfigTrace.TraceUserDetails(strTraceKey, iContext);

    if (iListSourcePLMIDs == null) {
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004,
              "ERROR: The input list of source instances is null.");
    }

    if (iListTargetPLMIDs == null) {
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004,
              "ERROR: The input list of target instances is null.");
    }

    // From List of Objects to List of Connections after getting the relevant
    // object from their Ids
    // plus getting back the Target Connection after the Copy operation
    List<INavBusConnection> iListSourcePLMConnections;
    List<INavBusConnection> iListTargetPLMConnections;

    int iNbSourceInstances = iListSourcePLMIDs.size();
    ConfigTrace.Trace(strTraceKey, "Number of source instances : " + iNbSourceInstances);

    for (int i = 0; i < iNbSourceInstances; i++)
      ConfigTrace.Trace(strTraceKey, "Input list of source instances [" + (i + 1) + "]: " + iListSourcePLMIDs.get(i));

    int iNbTargetInstances = iListTargetPLMIDs.size();
    ConfigTrace.Trace(strTraceKey, "Number of target instances : " + iNbTargetInstances);

    for (int i = 0; i < iNbTargetInstances; i++)
      ConfigTrace.Trace(strTraceKey, "Input list of target instances [" + (i + 1) + "]: " + iListTargetPLMIDs.get(i));

    ///////////////////////////////////////////
    // 2. Initialize
    ///////////////////////////////////////////

    Map<String, CopyResultStatus> oMapTargetPLMIDsResults = new HashMap<>();
    // Raw result of the copy services, looked up by target physical ID, with one message per
    // target; it is translated into oMapTargetPLMIDsResults below.
    Map<String, String> mapTargetPLMIDsResults;

    try {
      // Source and target lists are resolved separately, so the ERR_CFG_0001 message says which
      // side failed.
      iListSourcePLMConnections = createNavBusConnections(iContext, iListSourcePLMIDs);
    }
    catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, e.getMessage());
      ConfigTrace.TraceOut(strTraceKey);

      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0001,
              "ERROR: Cannot create connections with the input source instance(s) PID.");
    }

    try {
      iListTargetPLMConnections = createNavBusConnections(iContext, iListTargetPLMIDs);
    }
    catch (Exception e) {
      ConfigTrace.Trace(strTraceKey, e.getMessage());
      ConfigTrace.TraceOut(strTraceKey);

      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0001,
              "ERROR: Cannot create connections with the input target instance(s) PID.");
    }

    ///////////////////////////////////////////
    // 3. Call the Copy Services
    ///////////////////////////////////////////
    IConfigFilterableCopyServices oCopyServices;

    try {
      // Any failure to obtain the copy services is reported as an installation problem under
      // ERR_CFG_0000.
      oCopyServices = ConfigExpressionModelerServicesFactory.getCopyServices();
    }
    catch (Exception e) {
      ConfigTrace.TraceOut(strTraceKey);

      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
              "ERROR: Class not found, check your installation.");
    }

    // Call the copy services
    try {
      // FULLCOPY is passed with the connection lists, which can be shorter than the input ID lists
      // when some IDs did not resolve.
      mapTargetPLMIDsResults = oCopyServices.copyEffectivities(iContext, TypeOfCopy.FULLCOPY,
              iListSourcePLMConnections, iListTargetPLMConnections);

      // In order to browse the exact number of instances given in the
      // inputs,
      // create a set with only the Ids of the target instances successfully
      // copied in the Modeler
      Set<String> mySetInstances = new HashSet<>();

      // Collects the physical IDs of the resolved targets. Each connection is cast to
      // IOxIdentifiable to read its ID, so a connection without that interface throws and ends in
      // the generic ERR_CFG_0000.
      int iNbInstances = iListTargetPLMConnections.size();

      for (int i = 0; i < iNbInstances; i++) {
        mySetInstances.add(((IOxIdentifiable) iListTargetPLMConnections.get(i)).getOxid().getPhysicalid());
      }

      // The loop runs over the caller's target IDs rather than the connections, so every input ID
      // gets a status, including IDs that never resolved; a duplicate ID keeps a single map entry.
      iNbInstances = iListTargetPLMIDs.size();

      for (int i = 0; i < iNbInstances; i++) {
        String sCurrenTargetPLMID = iListTargetPLMIDs.get(i);

        // First check if the instance is effectively a valid instance in
        // the Modeler
        if (!mySetInstances.contains(sCurrenTargetPLMID)) {
          ConfigTrace.Trace(strTraceKey, "Input target PID : " + sCurrenTargetPLMID + " is invalid");
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_ERROR_INVALID_PID);
          continue;
        }

        // Get the result of the copy operation identified by the instance Id
        String sCurrentTargetPLMIDResult = mapTargetPLMIDsResults.get(sCurrenTargetPLMID);

        // A resolved target with no entry in the copy result makes the contains calls below throw,
        // which the catch turns into the generic ERR_CFG_0000.
        ConfigTrace.Trace(strTraceKey,
                "Input target PID : " + sCurrenTargetPLMID + " copy result : " + sCurrentTargetPLMIDResult);

        // Message texts are matched in this order and the first match wins. For example, a result
        // containing both "No Effectivity" and "Effectivity pasted successfully" maps to
        // COPY_SUCCESS_NO_EFFECTIVITY.
        if (sCurrentTargetPLMIDResult.contains("Error, target instance found multiple times")) {
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_ERROR_MULTIPLE_TARGET_INSTANCE);
        }
        else if (sCurrentTargetPLMIDResult
                .contains("Not possible to copy the effectivity because of incompatible attached Models")) {
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_ERROR_INCOMPATIBLE_ATTACHED_MODELS);
        }
        else if (sCurrentTargetPLMIDResult.contains("No Effectivity")) {
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_SUCCESS_NO_EFFECTIVITY);
        }
        else if (sCurrentTargetPLMIDResult.contains("Effectivity pasted successfully")) {
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_SUCCESS_EFFECTIVITY_COPY);
        }
        else if (sCurrentTargetPLMIDResult
                .contains("The source instance is controlled by a Change Action, copy is not possible")) {
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_ERROR_SOURCE_INSTANCE_CONTROLLED_BY_CA);
        }
        else if (sCurrentTargetPLMIDResult
                .contains("The target instance is controlled by a Change Action, paste is not possible")) {
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_ERROR_TARGET_INSTANCE_CONTROLLED_BY_CA);
        }
        else {
          // Copy delivered a result not matched by any known status
          oMapTargetPLMIDsResults.put(sCurrenTargetPLMID, CopyResultStatus.COPY_DEFAULT);
        }
      } // end for:target instances
    }
    catch (Exception e) {
      // Errors from the copy services are classified from e.toString(), which holds the class name
      // and message. The searched texts must therefore match the lower layer's wording exactly,
      // with case.
      String sException = e.toString();
      ConfigTrace.Trace(strTraceKey, "Exception caught : " + sException);
      ConfigTrace.TraceOut(strTraceKey);

      // Input list is null
      if (sException.contains("Input list null"))
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0004,
                "ERROR: The input list of instances is null.");

      // Input list is empty
      if (sException.contains("Input list empty"))
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005,
                "ERROR: The input list of instances is empty.");

      // Both inputs list of instances do not have the same size
      if (sException.contains("The two input lists do not have the same number of instances"))
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0006,
                "ERROR: The input list of source instances does not have the same size as the list of target instances.");

      // Nothing to read in the source instances
      if (sException.contains("Error, nothing to read in the list of source instances"))
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0007, "ERROR: There is nothing to process.");

      // Other exceptions
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000, "ERROR: An error occurred.");
    }

    // Normal completion calls TraceOut here because the method has no finally block.
    ConfigTrace.TraceOut(strTraceKey);
    return oMapTargetPLMIDsResults;
  }

  /**
   * Sets a variant expression on each instance named by the map's keys, using the map's values as
   * the expressions. Every instance is checked to be filterable before anything is written, so one
   * non-filterable PID raises ERR_CFG_0002 and the variant operation is never called. Returns true
   * only when the variant operation completes. Some known engine messages give a false return, and
   * others map to ERR_CFG_1001, ERR_CFG_1002 or ERR_CFG_0000.
   */
  @Override
  public boolean setVariantEffectivities(Context iContext, Map<String, String> iMapPLMIDsVariantExpressions)
          throws CfgExposedException {
    ConfigTrace.TraceIn(strTraceKey, "setVariantEffectivities");
    ConfigTrace.TraceUserDetails(strTraceKey, iContext);

    boolean oResult = false;

    try {
      // 1. Check Inputs
      if (iMapPLMIDsVariantExpressions == null || iMapPLMIDsVariantExpressions.size() <= 0)
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0005,
                "ERROR: Input Map of Instance Pids and Variant Expressions is null or empty.");

      // Traces for inputs
      if (ConfigTrace.areTracesOn(strTraceKey)) {
        // Input tracing runs only when traces are on, as it walks the whole map.
        Set<String> oSetInstancePids = iMapPLMIDsVariantExpressions.keySet();

        for (String sInstancePid : oSetInstancePids) {
          ConfigTrace.Trace(strTraceKey, "Physical Id of Instance   :" + sInstancePid);
          ConfigTrace.Trace(strTraceKey,
                  "Variant Expression to set :" + iMapPLMIDsVariantExpressions.get(sInstancePid));
        }
      }

      // 2. Get Connections with CLO Instances
      List<String> listOfControlledInstance = new ArrayList<>(iMapPLMIDsVariantExpressions.keySet());

      // Connections are built from the map keys; a key that does not resolve gets no connection
      // and then fails the filterable check below.
      List<INavBusConnection> listOfBusConnection = null;
      IConfigNavListOfFilterables oListOfFilterables;

      // Retrieve connections from instances pid and create list of filterables
      try {
        listOfBusConnection = createNavBusConnections(iContext, listOfControlledInstance);
        ConfigFilterablesFactory oFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(iContext);
        oListOfFilterables = oFactory.createListOfFilterables(iContext, listOfBusConnection);
      }
      catch (Exception e) {
        ConfigTrace.Trace(strTraceKey, e.getMessage());

        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0001,
                "ERROR: Cannot create connections with the input instance(s) PID.");
      }

      // 3.Test instances and get Models Expressions Map
      Map<String, CfgExpressionDomain> oConfigExprMap = new HashMap<>();

      // Browse instances
      for (String currentPID : listOfControlledInstance) {

        // Check if the Instance Pid is a filterable
        if (oListOfFilterables.getFilterable(currentPID) == null) {
          throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0002,
                  "ERROR: Cannot set effectivity expression on Business Object " + currentPID
                          + " which is not a filterable.");
        }

        // Prepare Map for each instance: Domain/Expression
        oConfigExprMap.put(currentPID, CfgExpressionDomain.set(iMapPLMIDsVariantExpressions.get(currentPID),
                CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));
      }

      // 4. Set Effectivities
      ConfigOperationsServicesFactory.getVariant().setVariantEffectivities(iContext, oConfigExprMap, oListOfFilterables);

      // Reached only when setVariantEffectivities returns without throwing.
      oResult = true;

    }
    catch (CfgExposedException e) {

      ConfigTrace.Trace(strTraceKey, "ERROR :" + e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      // Rebuilt with the same type and message, so codes such as ERR_CFG_0002 and ERR_CFG_0005
      // reach the caller unchanged.
      throw new CfgExposedException(e.getExceptionType(), e.getMessage());
    }
    catch (Exception e) {
      // A null message is treated as empty, so it matches none of the texts below and ends in the
      // generic ERR_CFG_0000.
      String strError = e.getMessage() != null ? e.getMessage() : "";

      ConfigTrace.Trace(strTraceKey, "ERROR :" + strError);
      ConfigTrace.Trace(strTraceKey, e);

      // Matching is a case-sensitive substring test on the lower layer's message, checked in this
      // order. For example, a message containing "does not have a model attached" leaves oResult
      // false.
      if (strError.contains("Error while setting effectivity for at least one instance")
              || strError.contains("does not have a model attached")
              || strError.contains("does not have a criteria enabled")) {
        // Reported through a false result without raising
      }
      // Internal errors
      else if (strError.contains("No model retrieved from input XML expression")) {
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_1001,
                "ERROR: Input XML expression is wrong or empty.");

      }
      else if (strError.contains("there was a failure during kernel config engine execution")) {

        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_1002,
                "ERROR: There was a failure while applying the input XML Expression.");

      }
      else if (strError.contains("Model has been found in the input XML")) {
        // Raise with the original message
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000, strError);
      }
      else {
        // Unexpected error (should not come)
        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
                "ERROR: Failure detected during exposed API usage.");
      }
    }
    finally {
      ConfigTrace.TraceOut(strTraceKey);
    }

    return oResult;
  }

  /**
   * Sets an evolution expression on each instance named by the map's keys. It refuses to run when
   * the context carries a change ID or an authoring context, raising ERR_CFG_0003. Like the
   * variant setter, it checks that every instance is filterable before writing. Returns the result
   * of setExpressions; an engine error whose message matches no known text is traced and leaves
   * the result false.
   */
  @Override
  public boolean setEvolutionEffectivities(Context iContext, Map<String, String> iMapPLMIDsEvolutionExpressions)
          throws CfgExposedException {
    ConfigTrace.TraceIn(strTraceKey, "setEvolutionEffectivities");
    ConfigTrace.TraceUserDetails(strTraceKey, iContext);

    boolean oResult = false;

    // traces of input
    if (ConfigTrace.areTracesOn(strTraceKey)) {
      Set<String> oSetInstancePids = iMapPLMIDsEvolutionExpressions.keySet();

      for (String sInstancePid : oSetInstancePids) {
        ConfigTrace.Trace(strTraceKey, "Physical ID of instance: " + sInstancePid);
        ConfigTrace.Trace(strTraceKey, "Evolution Expression to set: " + iMapPLMIDsEvolutionExpressions.get(sInstancePid));
      }
    }

    try {
      // Checking if the instances are controlled
      String strChangeId = iContext.getCustomData("Change Id");
      String strChangeAuthoringId = iContext.getCustomData("AuthoringContextID");

      if ((strChangeId != null && !strChangeId.isEmpty()) || (strChangeAuthoringId != null && !strChangeAuthoringId.isEmpty())) {

        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0003,
                "ERROR: Cannot set Evolution Effectivity on instance under Change Control/Work Under.");
      }

      // Get listOfControlledInstance
      List<String> listOfControlledInstance = new ArrayList<>(iMapPLMIDsEvolutionExpressions.keySet());

      // Retrieve connections from instances pid and create list of filterables
      List<INavBusConnection> listOfBusConnection = null;
      IConfigNavListOfFilterables oListOfFilterables;

      try {
        // Same connection and filterables setup as the variant setter, with failures reported as
        // ERR_CFG_0001.
        listOfBusConnection = createNavBusConnections(iContext, listOfControlledInstance);
        ConfigFilterablesFactory oFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(iContext);
        oListOfFilterables = oFactory.createListOfFilterables(iContext, listOfBusConnection);

      }
      catch (Exception e) {
        ConfigTrace.Trace(strTraceKey, e.getMessage());
        ConfigTrace.TraceOut(strTraceKey);

        throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0001,
                "ERROR: Cannot create connections with the input instance(s) PID.");

      }

      // Set Evolution effectivities expression
      // Prepare Map: Evolution effectivities expression
      Map<String, List<CfgExpressionDomain>> oConfigExprMap = new HashMap<>();

      // Each PID maps to a list holding a single expression tagged with the evolution domain, the
      // per-PID shape that setExpressions takes.
      for (String currentPID : listOfControlledInstance) {
        // Check if the Instance Pid is a filterable
        if (oListOfFilterables.getFilterable(currentPID) != null) {
          ConfigTrace.Trace(strTraceKey, "Looping on instance : " + currentPID);

          List<CfgExpressionDomain> myListOfDomains = new ArrayList<>();
          CfgExpressionDomain myExpressionBasedOnDomain = CfgExpressionDomain.set(iMapPLMIDsEvolutionExpressions.get(currentPID),
                  CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
          myListOfDomains.add(myExpressionBasedOnDomain);

          oConfigExprMap.put(currentPID, myListOfDomains);
        }
        else {
          throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0002,
                  "ERROR: Cannot set effectivity expression on Business Object " + currentPID
                          + " which is not a filterable.");
        }

      }

      // No expression to set
      if (oConfigExprMap.isEmpty() || oConfigExprMap == null) {
        // Only an empty input map gets here, since any PID that is not filterable has already
        // thrown; the method then returns false.
        ConfigTrace.Trace(strTraceKey, "No expression to set from input data");
      }
      else {
        // Call setExpressions
        try {
          // oResult is whatever setExpressions returns.
          oResult = oListOfFilterables.setExpressions(iContext, oConfigExprMap);
        }
        catch (Exception e) {

          // Messages are matched by substring, and any other message is only traced, so the method
          // returns false. A null message makes contains throw, which the outer catch reports as
          // ERR_CFG_0000.
          ConfigTrace.Trace(strTraceKey, e.getMessage());

          // Input XML expression is wrong or empty
          if (e.getMessage().contains("No model retrieved from input XML expression")) {
            throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_1001,
                    "ERROR: Input XML expression is wrong or empty.");
          }
          // there was a failure while applying the kernel payload
          else if (e.getMessage().contains("there was a failure during kernel config engine execution")) {
            throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_1002,
                    "ERROR: There was a failure while applying the input XML Expression.");
          }
          else if (e.getMessage().contains("Error during the engine call to")) {
            // An engine-call failure is reported with the same code and text as a kernel execution
            // failure.
            throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_1002,
                    "ERROR: There was a failure while applying the input XML Expression.");
          }

        }
      } // end of if:oConfigExprMap.isEmpty()
    }
    catch (CfgExposedException e) {
      ConfigTrace.Trace(strTraceKey, e.getMessage());
      // Codes raised in this method, such as ERR_CFG_0003 or ERR_CFG_1002, are rethrown as the
      // same object.
      throw e;
    }
    catch (Exception e) {

      ConfigTrace.Trace(strTraceKey, e.getMessage());
      ConfigTrace.Trace(strTraceKey, e);
      throw new CfgExposedException(EnumCfgExposedException.ERR_CFG_0000,
              "ERROR: Failure detected during exposed API usage.");

    }
    finally {
      ConfigTrace.TraceOut(strTraceKey);
    }

    return oResult;
  }
}
