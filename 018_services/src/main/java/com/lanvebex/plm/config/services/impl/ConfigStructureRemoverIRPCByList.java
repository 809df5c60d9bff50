package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.plm.config.entity.impl.ConfiguredConnectionBaseImpl;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigMDD;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class ConfigStructureRemoverIRPCByList extends ConfigStructureRemoverInternalByList
{

  private Map<String, String> mqlInstanceArgs;

  private Map<String, String> mqlReferenceArgs = new HashMap<>();

  /**
   * Constructor
   */
  public ConfigStructureRemoverIRPCByList()
  {
    mqlInstanceArgs = new HashMap<>();

    /**
     * PLMReference.V_hasConfigContext = FALSE PLMReference.V_EffectivityKind = 0
     * ConfiguredReference.V_RefEffectivityKind = 0
     */
    // FOR REFs
    mqlReferenceArgs.put("PLMReference.V_hasConfigContext", "FALSE");
    mqlReferenceArgs.put("PLMReference.V_EffectivityKind", "0");
    mqlReferenceArgs.put("ConfiguredReference.V_RefEffectivityKind", "0");

    // FOR INSTANCE
    // PLMInstance.V_EffectivityCompiledForm : ''
    // PLMInstance.V_hasConfigEffectivity : FALSE
    // PLMInstance.V_hasConfigStaticMapping : FALSE
    mqlInstanceArgs.put("PLMInstance.V_EffectivityCompiledForm", "");
    mqlInstanceArgs.put("PLMInstance.V_hasConfigEffectivity", "FALSE");
    mqlInstanceArgs.put("PLMInstance.V_hasConfigStaticMapping", "FALSE");
  }

  /**
   * @see com.lanvebex.plm.config.services.impl.ConfigStructureRemoverInternalByList#cleanConfiguration(java.lang.String,
   *      matrix.db.Context, java.util.Set, java.util.Set, java.util.Map, java.util.Map, boolean)
   */
  @Override
  protected void cleanConfiguration(String traceKey, Context context, Set<String> ids, Set<String> inputIds,
      Map<String, BusinessObjectWithSelect> references, Map<String, RelationshipWithSelect> instances,
      boolean checkMode) throws CfgException
  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      this.traceKey = traceKey;
      init(context);
      this.checkMode = checkMode;

      Set<String> busToDelete = new HashSet<>();
      Set<String> referenceToReset = new HashSet<>();
      // Configured references carrying the ConfiguredReference interface
      Set<String> referenceWithContextToDelete = new HashSet<>();
      Set<String> referencePathToDelete = new HashSet<>();

      searchConfigDataOnReferences(context, ids, inputIds, references, instances, busToDelete, referenceToReset,
          referenceWithContextToDelete, referencePathToDelete);

      if (!checkMode)
        eraseConfigData(context, busToDelete, referenceToReset, inputIds, references, instances,
            referenceWithContextToDelete, referencePathToDelete);
    }
    catch (Exception e)
    {
      throw new CfgException(e, EnumCfgException.ErrorCleanConfigurationDataInfo, e.getMessage());
    }

  }

  private void eraseConfigData(Context context, Set<String> busToDelete, Set<String> referenceToReset,
      Set<String> connectionToReset, Map<String, BusinessObjectWithSelect> references,
      Map<String, RelationshipWithSelect> instances, Set<String> referenceWithContextToDelete,
      Set<String> pathToDelete) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      if (!referenceWithContextToDelete.isEmpty())
      {
        BusinessInterface businessInterface = new BusinessInterface("ConfiguredReference", null);
        trace.trace("Removing interface ConfiguredReference from reference...");
        for (String objectId : referenceWithContextToDelete)
        {
          BusinessObject currentReference = new BusinessObject(objectId);
          currentReference.removeBusinessInterface(context, businessInterface);
        }
      }

      // Remove paths if any
      trace.traceIfNotEmpty("Deleting paths from references...", pathToDelete);
      for (String pathId : pathToDelete)
      {
        try
        {
          Path.remove(context, new String[] { pathId });
        }
        catch (Exception e)
        {
          // failures are ignored
        }
      }

      // Reference attribute reset
      trace.traceIfNotEmpty("Writing attributes values on references...", referenceToReset);
      for (String id : referenceToReset)
      {
        if (busToDelete.contains(id)) // will be deleted anyway
          continue;
        BusinessObjectWithSelect select = references.get(id);
        resetBOAttributes(context, select, mqlReferenceArgs);
      }

      // Connection attribute reset
      trace.traceIfNotEmpty("Writing attributes values on instances...", connectionToReset);
      for (String id : connectionToReset)
      {
        RelationshipWithSelect select = instances.get(id);
        resetRelAttributes(context, select, mqlInstanceArgs);
      }

      trace.traceIfNotEmpty("Deleting bus...", busToDelete);
      for (String id : busToDelete)
      {
        trace.trace("  deleting " + id);
        String message = formatMessage(id, "", "", "", BaseKind.businessobject, "Deleted");
        impactedReferences.put(id, message);

        BusinessObjectWithSelect select = references.get(id);
        if (null == select)
        {
          BusinessObject bo = new BusinessObject(id);
          bo.open(context);
          bo.remove(context);
        }
        else
        {
          select.open(context);
          select.remove(context);
        }
      }
    }
  }

  private void searchConfigDataOnReferences(Context context, Set<String> ids, Set<String> inputIds,
      Map<String, BusinessObjectWithSelect> references, Map<String, RelationshipWithSelect> instances,
      Set<String> busToDelete, Set<String> referenceToReset, Set<String> referenceWithContextToDelete,
      Set<String> pathToDelete) throws CfgException, Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey);
        ConfigContextUtil util = ConfigContextUtil.switchToUserAgent(context);)
    {
      // for each ref find its related configuration-data
      checkIntegrity(context, inputIds, busToDelete, references, instances, referenceToReset,
          referenceWithContextToDelete, pathToDelete);
    }
  }

  private void checkIntegrity(Context context, Set<String> inputIds, Set<String> busToDelete,
      Map<String, BusinessObjectWithSelect> references, Map<String, RelationshipWithSelect> instances, Set<String> referenceToReset,
      Set<String> referenceWithContextToDelete, Set<String> pathToDelete) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      // Search
      for (BusinessObjectWithSelect select : references.values())
      {
        String referencePid = select.getSelectData("physicalid");
        referenceToReset.add(referencePid);

        // FOR BOs
        String[] interfaces = select.getSelectData("interface[ConfiguredReference]").split("\u0007");
        for (String interf : interfaces)
        {
          if (Boolean.parseBoolean(interf))
            referenceWithContextToDelete.add(referencePid);
        }

        // Path
        String[] paths = select.getSelectData("paths[Configuration Context].path.id").split("\u0007");
        if (!ConfigUtil.isNullOrEmpty(paths))
          pathToDelete.addAll(Arrays.asList(paths));

        String[] relPidS = select.getSelectData(
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid")
            .split("\u0007");

        for (String pid : relPidS)
        {
          if (!ConfigUtil.isNullOrEmpty(pid))
          {
            trace.trace("Add " + pid + " (VPMCfgContext) to delete list");
            busToDelete.add(pid);
          }
        }

        relPidS = select.getSelectData(
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgConfiguration].physicalid")
            .split("\u0007");

        for (String pid : relPidS)
        {
          if (!ConfigUtil.isNullOrEmpty(pid))
          {
            trace.trace("Add " + pid + " (VPMCfgConfiguration) to delete list");
            busToDelete.add(pid);
          }
        }

        relPidS = select.getSelectData(
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgEffectivity].physicalid")
            .split("\u0007");

        for (String pid : relPidS)
        {
          if (!ConfigUtil.isNullOrEmpty(pid))
          {
            checkIntegrityForEffectivity(context, inputIds, referencePid, pid, references, instances);
            trace.trace("Add " + pid + " (VPMCfgEffectivity) to delete list");
            busToDelete.add(pid);
          }
        }

        relPidS = select.getSelectData(
            "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgInstanceConfiguration].physicalid")
            .split("\u0007");
        for (String pid : relPidS)
        {
          if (!ConfigUtil.isNullOrEmpty(pid))
          {
            checkIntegrityForStaticMapping(context, pid, references, instances);
            trace.trace("Add " + pid + " (VPMCfgInstanceConfiguration) to delete list");
            busToDelete.add(pid);
          }
        }
      }
    }
  }

  private void checkIntegrityForStaticMapping(Context context, String configPid,
      Map<String, BusinessObjectWithSelect> references, Map<String, RelationshipWithSelect> instances)
      throws Exception
  {

    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      String instancePID = ""; //$NON-NLS-1$
      BusinessObjectWithSelect staticMappingConfig = references.get(configPid);
      
      String StrElTypeExpr = "paths[SemanticRelation].path.element[0].type";
      String StrElIdExpr = "paths[SemanticRelation].path.element[0].physicalid";
      StringList elType, elPID;
      
      if (staticMappingConfig == null)
      {
        staticMappingConfig = new BusinessObject(configPid)
            .select(context, StringList.create(new String[] { StrElTypeExpr, StrElIdExpr }));
       
        elType = staticMappingConfig.getSelectDataList(StrElTypeExpr);
        elPID = staticMappingConfig.getSelectDataList(StrElIdExpr);
      }
      else
      {
        elType = staticMappingConfig.getSelectDataList(StrElTypeExpr);
        elPID = staticMappingConfig.getSelectDataList(StrElIdExpr);
      }

      for (int i = 0; i < elPID.size(); i++)
      {
        String currentPID = elPID.get(i);
        boolean kindOfVPMInstance = ConfigInfraDicoAccess.isKindOfType(context, elType.get(i), "VPMInstance");
        if (kindOfVPMInstance)
        {
          instancePID = currentPID;
          break;
        }
      }

      trace.trace("instancePID: " + instancePID);
      RelationshipWithSelect rel = instances.get(instancePID);
      boolean hasStaticConfigMapping = rel != null;
      String hasAttributeValue = "<unknown>"; //$NON-NLS-1$
      if (hasStaticConfigMapping)
      {
        hasAttributeValue = rel.getSelectData("attribute[PLMInstance.V_hasConfigStaticMapping]"); //$NON-NLS-1$
        hasStaticConfigMapping = Boolean.parseBoolean(hasAttributeValue);
      }

      if (!hasStaticConfigMapping)
      {
        // Error
        String msg = trace.trace("ERROR: Static mapping exists " + configPid //$NON-NLS-1$
            + " , but attribute PLMInstance.V_hasConfigStaticMapping value is  " + hasAttributeValue); //$NON-NLS-1$
        throw new CfgException(EnumCfgException.ErrorStaticMappingAttributeCoherence, msg);
      }
    }
  }

  private void checkIntegrityForEffectivity(Context context, Set<String> inputIds, String parentPid,
      String configPid,
      Map<String, BusinessObjectWithSelect> references, Map<String, RelationshipWithSelect> instances)
      throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      String instanceLogId = "";
      Collection<Vector<Object>> rSet = ConfiguredConnectionBaseImpl.getPointedObjectsBySRForRole(context,
          "VPMCfgEffectivity", configPid, ConfigMDD.ConfigSemanticRole.CFG_FilterableObjectReference7.name());
      if (rSet.size() != 1)
      {
        throw new CfgException(EnumCfgException.ErrorConfigDataModel,
            rSet.size() + " instances found for effectivity: " + configPid);
      }
      Vector<Object> locRes = new ArrayList<>(rSet).get(0);
      instanceLogId = ConfigUtil.preventNull((String) locRes.get(0));

      trace.trace(
          "Effectivity: " + configPid + " ; pointedInstancePID: " + instanceLogId + "; parentPID  : " + parentPid);

      // Find the parent of the instance pointed by the effectivity
      RelationshipWithSelect rel = instances.get(instanceLogId);

      String parentPidOfPointedInstance;
      if (rel == null)
      {
        Relationship relP = new Relationship(instanceLogId);
        boolean instanceExists = relP.exists(context);
        if (instanceExists)
        {
          relP.open(context);
          try
          {
            parentPidOfPointedInstance = relP.select(context, "from.physicalid"); //$NON-NLS-1$
          }
          finally
          {
            relP.close(context);
          }
        }
        else
        {
          parentPidOfPointedInstance = ""; //$NON-NLS-1$

          trace.trace("WARNING: the pointed instance " + instanceLogId + " does not exist in the DB, the eff "
              + configPid + " is an orphan and must be removed");
        }
      }
      else
      {
        parentPidOfPointedInstance = rel.getSelectData("from.physicalid"); //$NON-NLS-1$
      }

      // If parents are different, the effectivity is incoherent
      // (this is also the case when it no longer points to an existing instance)
      if (!parentPid.equals(parentPidOfPointedInstance))
      {
        trace.traceFormat("WARNING: Effectivity '%s' and pointed instance '%s' don't have the same parent: '%s' and '%s'",
            configPid, instanceLogId, parentPid, parentPidOfPointedInstance);

        // even in check mode, the incoherent effectivity is removed
        if (checkMode)
        {
          Set<String> conf = new HashSet<>();
          Set<String> emptySet = new HashSet<>();
          conf.add(configPid);
          eraseConfigData(context, conf, emptySet, emptySet, references, instances, emptySet, emptySet);
        }

        return;
      }

      // parent is the same => effectivity and pointed instance are in the same
      // structure
      // is the pointed instance is known?
      if (!inputIds.contains(instanceLogId))
      {
        // Effectivity found, but his instance is not in the input => we can't remove
        // effectivity
        String msg = trace.traceFormat(
            "ERROR: Effectivity '%s' found, but his instance '%s' is not set in input", configPid, instanceLogId);
        throw new CfgException(EnumCfgException.ErrorInstanceNotFoundOnEffectivity, msg);
      }
    }
  }

  @Override
  public String getType()
  {
    return "IRPC"; //$NON-NLS-1$
  }
}
