/*
 * Narrows the requested references and instances down to configurable ones, then picks an ER or
 * IRPC cleaner and returns its report lines. Working under a user-agent context, it first checks
 * that at least one reference carries a configuration marker. It then queries select data for the
 * references and instances, drops unsupported types, and resolves the instances to navigation
 * connections, keeping those that are filterables. The surviving maps, keyed by physical id, are
 * passed to the chosen cleaner together with the input ids and the filterable ids. The cleaner's
 * report is read and then cleared, and any exception is traced and rethrown as a CfgException.
 */
package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.services.itf.IConfigStructureRemoverAPI;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.Relationship;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class ConfigStructureRemoverByList implements IConfigStructureRemoverAPI {

  /**
   * Replaced on each call just before use; its lists are cleared once the report has been copied
   * out.
   */
  private ConfigStructureRemoverInternalByList remover;

  @Override
  public String[] cleanConfigurationDataInfo(String traceKey, Context ctx,
 BusinessObject[] references,
 Relationship[] instances, boolean checkMode
    ) throws CfgException {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey)) {
      try { 

        // Ids of instances confirmed as filterables; filled after the navigation lookup and used
        // to filter the relationship map.
        final Set<String> connectionIds = new HashSet<>();
        // Ids exactly as the input references return them. Query results are matched against these
        // by either physicalid or id.
        final Set<String> selectedIds = new HashSet<>();
        // Type of the first reference that passes the type check, and the only input to the
        // ER/IRPC choice. It stays empty if no reference passes.
        String firstType = "";

        IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
        INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();

        Map<String, BusinessObjectWithSelect> selectedObjects = new HashMap<>();
        Map<String, RelationshipWithSelect> selectedRelationships = new HashMap<>();

        // run the queries as user agent
        try (ConfigContextUtil config = ConfigContextUtil.switchToUserAgent(ctx)) {

          List<String> selectedBOList = Arrays.stream(references)
            .map(x -> {
              // When the id can't be read, the placeholder keeps the list the same length as the
              // input. It is never added to selectedIds, so no result can match it.
              String oid = "<PID_ERROR>";
              try {
                oid = x.getObjectId();
                selectedIds.add(oid);
              } catch (Exception e) {
                trace.trace(e);
              }
              return oid; 
            })
            .collect(Collectors.toList());
          trace.trace("BusinessObject ID list: " + selectedBOList);

          StringList names = StringList.create("attribute[PLMReference.V_hasConfigContext]","from[Configuration Context]", "interface[ConfiguredReference]");
          boolean isConfigured = false;

          QueryParams refQueryParams = QueryParams.getParams().setIds(StringList.asList(selectedBOList)).setSelectStatements(names);
          try (QueryIterator queryResult = refQueryParams.exec(ctx)) {
            // Stops at the first reference with any of the three markers set to true. If no
            // reference has one, the call returns an empty array without looking at instances.
            check_interface: for (BusinessObjectWithSelect value : queryResult) {
              if (Boolean.parseBoolean(value.getSelectData("attribute[PLMReference.V_hasConfigContext]"))) {
                isConfigured = true;
                break check_interface;
              }
              if (Boolean.parseBoolean(value.getSelectData("from[Configuration Context]"))) {
                isConfigured = true;
                break check_interface;
              }
              if (Boolean.parseBoolean(value.getSelectData("interface[ConfiguredReference]"))) {
                isConfigured = true;
                break check_interface;
              }
            }
          }
          if (!isConfigured) {
            return new String[0];
          } 

          List<String> selectedRelList = Arrays.stream(instances)
            .map(x -> {
              String oid = "<PID_ERROR>";
              try {
                // Each instance's name is used as its id in the relationship query below.
                oid = x.getName();
              } catch (Exception e) {
                trace.trace(e);
              }
              return oid; 
            })
            .collect(Collectors.toList());

          trace.trace("Relationship ID list: "+ selectedRelList);

          StringList objectSelectList = StringList.create("physicalid","id", "type","name","revision", 
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid",
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgEffectivity].physicalid",
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgConfiguration].physicalid",
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgInstanceConfiguration].physicalid",
            "from[VPLMrel/PLMConnection/V_Owner].to.attribute[PLMEntity.PLM_ExternalID]",
            "interface[ConfiguredReference]",
            "attribute[PLMEntity.PLM_ExternalID]","paths[SemanticRelation].path.element[0].type","paths[SemanticRelation].path.element[0].physicalid",
            "attribute[PLMReference.V_hasConfigContext]", "attribute[PLMReference.V_EffectivityKind]", "attribute[ConfiguredReference.V_RefEffectivityKind]", 
            "from[Configuration Context].physicalid", "paths[Configuration Context].path.id");
          StringList instanceSelectList = StringList.create("physicalid","type", "from.physicalid",
            "attribute[PLMInstance.V_hasConfigStaticMapping]", "attribute[PLMInstance.V_EffectivityCompiledForm]",
            "attribute[PLMInstance.V_hasConfigEffectivity]", "interface[Effectivity Framework]", "frommid[Effectivity Usage].physicalid");

          QueryParams objectQueryParams = QueryParams.getParams().setIds(StringList.asList(selectedBOList)).setSelectStatements(objectSelectList);
          RelationshipQueryParams relQueryParams = RelationshipQueryParams.getParams().setIds(StringList.asList(selectedRelList)).setSelectStatements(instanceSelectList);
          try (QueryIterator objectQueryResult = objectQueryParams.exec(ctx);
            RelationshipQueryIterator relQueryResult = relQueryParams.exec(ctx)) {

            Set<BusinessObjectWithSelect> selectedBOSet = new HashSet<>();
            Set<RelationshipWithSelect> selectedRelSet = new HashSet<>();

            trace.trace("References:");
            for (BusinessObjectWithSelect references1 : objectQueryResult) {
              String type = references1.getSelectData("type");
              String phid = references1.getSelectData("physicalid");
              // A reference without a physical id aborts the whole call. The CfgException is
              // caught at the end and wrapped again.
              if (ConfigUtil.isNullOrEmpty(phid)) {
                throw new CfgException(EnumCfgException.ErrorObjectNotFound, "No physical BO for " + references1.getObjectId());
              }
              // References whose type is neither ER- nor IRPC-configurable are skipped. They never
              // enter selectedObjects or influence the cleaner choice.
              if (! (TypeServices.isReferenceTypeERConfigurable(ctx, type) || TypeServices.isReferenceTypeIRPCConfigurable(ctx, type))) {
                trace.trace("  Ignoring " + phid + " of type " + type + " as it is not a supported configurable type");
                continue;
              }
              // Only the first accepted reference sets the type. Later ones never change it, so
              // their types do not affect which cleaner runs.
              if ("".equals(firstType)) {
                firstType = type;
              }
              trace.trace("  " + ConfigStructureRemoverInternalByList.formatMessage(phid, references1.getSelectData("type"), references1.getSelectData("name"), references1.getSelectData("revision"), BaseKind.businessobject, ""));
              selectedBOSet.add(references1);
            }

            trace.trace("Instances:");
            List<INavBusConnection> connections = new ArrayList<>();
            List<Oxid> selectPoints = new ArrayList<>();
            for (RelationshipWithSelect instance : relQueryResult) {
              // Id and type are read through select with the context here, unlike the references,
              // which use getSelectData.
              String phid = instance.select(ctx, "physicalid");
              String type = instance.select(ctx, "type");

              if (! (TypeServices.isInstanceTypeERFilterable(ctx, type) || TypeServices.isInstanceTypeIRPCFilterable(ctx, type))) {
                trace.trace("  Ignoring " + phid + " of type " + type + " as it is not a supported filterable type");
                continue;
              }

              // Each accepted instance becomes a connection Oxid. The navigation provider then
              // turns all of them into connections in a single call.
              selectPoints.add(new Oxid(phid, type, BaseKind.connection));
              selectedRelSet.add(instance);
            }
            trace.trace("  navBusConnection list: " + selectPoints);

            // get the connections from the server
            connections.addAll(busProvider.createNavBusConnections(ctx, selectPoints).values());

            // remove non filterables
            IConfigNavListOfFilterables allFilterables = factory.createListOfFilterables(ctx, connections);
            // keep only the ids of the filterable instances
            for (INavBusConnection busConnection : connections) {
              IConfigNavFilterable filterable = allFilterables.getFilterable(busConnection);
              if (filterable == null) {
                trace.trace("  Connection " + busConnection + " is not a filterable");
              } else {
                // In check mode, a filterable under a change action stops the run. The plain
                // Exception carries the traced message and is rewrapped as a CfgException by the
                // outer catch.
                if (checkMode && filterable.hasChange(ctx, false)) {
                  String msg = trace.trace("  Instance '" + filterable.getId() + "' is under Change Action");
                  throw new Exception(msg);
                }
                connectionIds.add(filterable.getId());
              }
            }

            // keep only the Ids of input objects and instances
            for (BusinessObjectWithSelect bo : selectedBOSet) {
              String pid = bo.getSelectData("physicalid");
              // An input may be given either by physical id or by id, but the map key is always
              // physicalid. The cleaners therefore look references up by physical id.
              if (selectedIds.contains(pid)) {
                selectedObjects.put(pid, bo);
              } else {
                String id = bo.getSelectData("id");
                if (selectedIds.contains(id)) {
                  selectedObjects.put(pid, bo);
                }
              }
            }
            for (RelationshipWithSelect rel : selectedRelSet) {
              String pid = rel.getSelectData("physicalid");
              // Keeps only instances whose id was confirmed as a filterable. Instances rejected by
              // the type check are already absent from selectedRelSet.
              if (connectionIds.contains(pid)) {
                selectedRelationships.put(pid, rel);
              }
            }

          }
          // here we have done all the queries

        } // fin de block try-with-resource pour le context util

        // Reached after the user-agent block has closed. If both maps are empty, no cleaner is
        // created and the result is an empty array.
        if (selectedObjects.isEmpty() && selectedRelationships.isEmpty()) {
          // nothing to do
          trace.trace("No need to call the cleaner API as selectedBOList and selectedRelList are empties");
          return new String[0];
        }

        // A first type starting with VPMCfg selects IRPC even without the IRPC-configurable check.
        // Otherwise the IRPC test decides, and ER is the fallback.
        final boolean isIRPC = firstType.startsWith("VPMCfg") || TypeServices.isReferenceTypeIRPCConfigurable(ctx, firstType);
        trace.trace("Selecting the " + (isIRPC ? "IRPC" : "ER") + " cleaner");

        remover = isIRPC ? new ConfigStructureRemoverIRPCByList() : new ConfigStructureRemoverERByList();

        // The cleaner receives the check flag. The ER cleaner collects its targets in both modes
        // but skips every removal and disconnection when checkMode is true.
        remover.cleanConfiguration(traceKey, ctx, selectedIds, connectionIds, selectedObjects, selectedRelationships, checkMode);

        // The report is copied into an array before clearLists empties the cleaner's lists.
        Set<String> messages = remover.printReport();
        remover.clearLists();
        int count = 0;
        return messages.toArray(new String[messages.size()]);
      } catch (Exception ex) {
        trace.trace(ex);
        throw new CfgException(ex, EnumCfgException.ErrorCleanConfigurationDataInfo);
      }
    }
  }
  
}
