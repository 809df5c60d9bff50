package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainRelationship;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.RelationshipWithSelect;

public class ConfigStructureRemoverERByList extends ConfigStructureRemoverInternalByList {

  @Override
  protected void cleanConfiguration(String traceKey, Context ctx,
      final Set<String> selectedIds,
      final Set<String> connectionIds,
      Map<String, BusinessObjectWithSelect> selectedBOList,
      Map<String, RelationshipWithSelect> selectedRelList,
      boolean checkMode
    ) throws CfgException {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey)) {
      this.traceKey = traceKey;
      init(ctx);

      // list all the objects we have to act on
      Set<RelationshipWithSelect> instancesToUpdate = new HashSet<>();
      Set<BusinessObjectWithSelect> objectsToUpdate = new HashSet<>();
      Set<String> usageToDisconnectIds = new HashSet<>();

      Set<String> pathsToDelete = new HashSet<>();

      final BusinessInterface instanceBusInt = new BusinessInterface("Effectivity Framework", null);
      final BusinessInterface referenceBusInt = new BusinessInterface("ConfiguredReference", null);

      // connected user agent - switch back will occur at the end of the block here
      try (ConfigContextUtil config = ConfigContextUtil.switchToUserAgent(ctx)) {

        for (String instId : connectionIds) {
          RelationshipWithSelect busConnection = selectedRelList.get(instId);
          String[] intfs = busConnection.getSelectData("interface[Effectivity Framework]").split("\u0007");
          for (String intf : intfs) {
            if (Boolean.parseBoolean(intf)) {
              instancesToUpdate.add(busConnection);
            }
          }
          String[] usageIdArray = busConnection.getSelectData("frommid[Effectivity Usage].physicalid").split("\u0007");
          if (! (ConfigUtil.isNullOrEmpty(usageIdArray))) {
            usageToDisconnectIds.addAll(Arrays.asList(usageIdArray));
          }
        }

        // merge input in the list of objects to be processed
        for (BusinessObjectWithSelect busObject : selectedBOList.values()) {
          String[] intfs = busObject.getSelectData("interface[ConfiguredReference]").split("\u0007");
          for (String intf : intfs) {
            if (Boolean.parseBoolean(intf)) {
              objectsToUpdate.add(busObject);
            }
          }
          String[] ctxIdArray = busObject.getSelectData("from[Configuration Context].physicalid").split("\u0007");
          if (! (ConfigUtil.isNullOrEmpty(ctxIdArray))) {
            usageToDisconnectIds.addAll(Arrays.asList(ctxIdArray));
          }
          String[] pathArray = busObject.getSelectData("paths[Configuration Context].path.id").split("\u0007");
          if (! (ConfigUtil.isNullOrEmpty(pathArray))) {
            pathsToDelete.addAll(Arrays.asList(pathArray));
          }
        }

      } // all queries done, now do the deletions
      // fin de block try-with-resource pour le context util

      if (!checkMode) {
        try {

          if (!instancesToUpdate.isEmpty()) {
            trace.trace("Removing interface Effectivity Framework from instances...");
            for (RelationshipWithSelect instance : instancesToUpdate) {
              String id = instance.getPhysicalId(ctx);
              impactedInstances.put(id, ConfigStructureRemoverInternalByList.formatMessage(id, instance.getSelectData("type"), "", "", BaseKind.connection, "Interface Effectivity Framework Removed"));
              instance.removeBusinessInterface(ctx, instanceBusInt);
            }
          }

          // TODO manage Change Action on those connections
          if (!usageToDisconnectIds.isEmpty()) {
            trace.trace("Deleting 'Effectivity Usage' and 'Configuration Context' relationships");
            DomainRelationship.disconnect(ctx, usageToDisconnectIds.toArray(new String[usageToDisconnectIds.size()]));
            for (String id : usageToDisconnectIds) {
              impactedInstances.put(id, ConfigStructureRemoverInternalByList.formatMessage(id, "", "", "", BaseKind.connection, "Disconnected"));
            }
          }

          if (!objectsToUpdate.isEmpty()) {
            trace.trace("Removing interface ConfiguredReference from reference...");
            for (BusinessObject vObject : objectsToUpdate) {
              String id = vObject.getPhysicalId(ctx);
              impactedReferences.put(id, ConfigStructureRemoverInternalByList.formatMessage(id, vObject.getSelectData("type"), vObject.getSelectData("name"), vObject.getSelectData("revision"), BaseKind.businessobject, "Interface ConfiguredReference Removed"));
              vObject.removeBusinessInterface(ctx, referenceBusInt);
            }
          }

          if (!pathsToDelete.isEmpty()) {
            trace.trace("Removing " + pathsToDelete.size() + " pathes from references...");
            Path.remove(ctx, pathsToDelete.toArray(new String[pathsToDelete.size()]));
          }

        } catch (Exception ex) {
          trace.trace(ex);
          throw new CfgException(ex, EnumCfgException.ErrorCleanConfigurationDataInfo, "Error in delete mode");
        }
      }
    }

  }

  @Override
  public String getType() {
    return "ER";
  }

}
