package com.lanvebex.plm.config.services.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.services.itf.IConfigStructureMDD;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;

/**
 * Subclasses supply the cleaning and the type label; results build up in the two impacted maps
 * until init or clearLists empties them.
 */
public abstract class ConfigStructureRemoverInternalByList implements IConfigStructureMDD
{

  /** List of config types to remove */
  public static final String[] configTypesToRemove = new String[] {
      "VPMCfgContext", //$NON-NLS-1$
      "VPMCfgEffectivity", //$NON-NLS-1$
      "VPMCfgConfiguration", //$NON-NLS-1$
      "VPMCfgInstanceConfiguration" //$NON-NLS-1$
  };

  /** check only, don't clean */
  protected boolean checkMode = false;

  /**
   * When check is true the implementation is expected to inspect only and leave data unchanged, as
   * the checkMode field records.
   */
  protected abstract void cleanConfiguration(String traceKey, Context context,
      Set<String> inputExpanded,
      Set<String> inputIds,
      Map<String, BusinessObjectWithSelect> references,
      Map<String, RelationshipWithSelect> instances,
      boolean check) throws CfgException;

  /** trace identifier */
  protected String traceKey;
  /** key:refId , value :message */
  protected Map<String, String> impactedReferences = new HashMap<>();
  /** key:instanceId , value :message */
  protected Map<String, String> impactedInstances = new HashMap<>();

  /**
   * Format message structure :<br>
   * 
   * rootId: { childId idRef level } (refKind)  : message
   * 
   * @param rootId   root physical id
   * @param childId  child physical id
   * @param idRef    IdRef
   * @param level    level
   * @param refKind  RefKind
   * @param message  performed actions information
   * @return formatted message
   */
  public static String formatMessage(String rootId, String childId, String idRef, String level, BaseKind refKind,
      String message)
  {
    String action = message;
    if (!ConfigUtil.isNullOrEmpty(action))
    {
      // The " : " separator is added only for a non-empty message, so an empty one leaves the line
      // ending after the kind in parentheses.
      action = " : " + action; //$NON-NLS-1$
    }

    // For example childId "c1", idRef "r1" and level "2" give "c1 r1 2", wrapped below as "{ c1 r1
    // 2 }".
    String idLinkString = childId + " " + idRef + " " + level; //$NON-NLS-1$ //$NON-NLS-2$
    if (!ConfigUtil.isNullOrEmpty(idLinkString))
    {
      idLinkString = "{ " + idLinkString + " }"; //$NON-NLS-1$//$NON-NLS-2$
    }

    return rootId + ": " + idLinkString + " (" + refKind + ") " + action; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$//$NON-NLS-5$
  }

  /**
   * Clear result lists
   */
  public void clearLists()
  {
    impactedReferences.clear();
    impactedInstances.clear();
  }

  /**
   * Initializing for operation
   *
   * @param context        ENOVIA context
   */
  protected void init(Context context)
  {
    // Clearing here makes each report cover only the latest run, not earlier calls on the same
    // instance.
    clearLists();
  }

  /**
   * Remove technical attributes related to configuration from the reference
   * 
   * @param context
   * @param select
   * @param attributes
   * @throws Exception
   */
  protected void resetBOAttributes(Context context, BusinessObjectWithSelect select, Map<String, String> attributes)
      throws Exception

  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      Map<String, String> data = new HashMap<>();

      String attributeSelect;
      select.open(context);
      try
      {
      // Only attributes named in the map are considered, and their target values are written as
      // given.
      for (String attribute : attributes.keySet())
      {
        attributeSelect = select.getSelectData("attribute[" + attribute + "]");
        // An attribute with no current value on this object is left out, so it is not written.
        if (!ConfigUtil.isNullOrEmpty(attributeSelect))
        {
          trace.trace("Preparing to set " + attribute + " at " + attributes.get(attribute));
          data.put(attribute, attributes.get(attribute));
        }
      }
      // Nothing is written or reported when none of the attributes has a value here.
      if (data.isEmpty())
        return;

      String rootId = select.getSelectData("physicalid");

      trace.trace("Writing " + data.size() + " attributes values for " + rootId);

      DomainObject domObj = new DomainObject(select);
      try
      {
        domObj.setAttributeValues(context, data);
      }
      catch (FrameworkException fe)
      {
        trace.throwException(fe);
      }

      String message = formatMessage(rootId, "", "", "", BaseKind.businessobject, "Modify attributes: " + data.toString());
      // Keyed by physical id, so a later entry for the same object replaces this one.
      impactedReferences.put(rootId, message);
      }
      finally
      {
        select.close(context);
      }
    }
  }

  /**
   * Resets technical attributes related to configuration from the instance
   * 
   * @param context
   * @param select
   * @param attributes
   * @throws Exception
   */
  protected void resetRelAttributes(Context context, RelationshipWithSelect select, Map<String, String> attributes)
      throws Exception

  {
    try (ConfigTrace trace = ConfigTrace.getInstance(traceKey))
    {
      Map<String, String> data = new HashMap<>();

      String attributeSelect;
      select.open(context);
      try
      {
      for (String attribute : attributes.keySet())
      {
        attributeSelect = select.getSelectData("attribute[" + attribute + "]");
        // Same rule as for references: attributes with an empty current value are not written.
        if (!ConfigUtil.isNullOrEmpty(attributeSelect))
        {
          trace.trace("Preparing to set " + attribute + " at " + attributes.get(attribute));
          data.put(attribute, attributes.get(attribute));
        }
      }
      // No write and no report entry when nothing qualified.
      if (data.isEmpty())
        return;

      String rootId = select.getSelectData("physicalid");

      trace.trace("Writing " + data.size() + " attributes values for " + rootId);

      DomainRelationship domObj = new DomainRelationship(select);
      try
      {
        domObj.setAttributeValues(context, data);
      }
      catch (FrameworkException fe)
      {
        trace.throwException(fe);
      }
      String message = formatMessage(rootId, "", "", "", BaseKind.connection, "Modify attributes: " + data.toString());
      // Keyed by physical id; a later entry for the same relationship replaces this one.
      impactedInstances.put(rootId, message);
      }
      finally
      {
        select.close(context);
      }
    }
  }

  /**
   * Display in logs the report<br>
   * This report contains one line per impacted reference and instance
   * 
   * @return set of updated physical ids.
   */
  public Set<String> printReport()
  {
    try (ConfigTrace trace = ConfigTrace.getInstance(this.traceKey))
    {
      // A set, so an id present in both maps is returned once.
      Set<String> pIdList = new HashSet<String>();

      trace.trace("=============================================="); //$NON-NLS-1$

      // Reference info
      String type = getType();
      // The label from getType tells the reports of different removers apart.
      trace.trace("Impacted " + type + " references: " + impactedReferences.size()); //$NON-NLS-1$ //$NON-NLS-2$

      for (Map.Entry<String, String> entry : impactedReferences.entrySet())
      {
        trace.trace("  " + entry.getValue()); //$NON-NLS-1$
        String rootId = entry.getKey();
        pIdList.add(rootId);
      }

      // Instance info
      trace.trace("-------------------"); //$NON-NLS-1$
      trace.trace("Impacted " + type + " instances : " + impactedInstances.size()); //$NON-NLS-1$ //$NON-NLS-2$
      for (Map.Entry<String, String> entry : impactedInstances.entrySet())
      {
        trace.trace("  " + entry.getValue()); //$NON-NLS-1$
        String rootId = entry.getKey();
        pIdList.add(rootId);
      }
      trace.trace("==============================================");//$NON-NLS-1$

      return pIdList;
    }
  }

  /**
   * Return the type of the structure remover
   *
   * @return a String representing the type
   */
  public abstract String getType();
}
