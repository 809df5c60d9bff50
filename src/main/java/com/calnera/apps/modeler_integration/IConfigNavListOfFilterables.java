package com.calnera.apps.modeler_integration;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * A list of filterables, handled together.
 */
public interface IConfigNavListOfFilterables
{
  /** The frozen evolutions (model versions, manufacturing plans, units) an effectivity uses, for one model. */
  public class FrozenEvolutionsInfo
  {
    private Set<String> listOfFrozenModelVersionPIDs = new HashSet<String>();
    private Set<String> listOfFrozenManufacturingPlanPIDs = new HashSet<String>();
    private Set<String> listOfFrozenUnitPIDs = new HashSet<String>();

    public Set<String> getListOfFrozenModelVersionPIDs() {
      return listOfFrozenModelVersionPIDs;
    }

    public Set<String> getListOfFrozenManufacturingPlanPIDs() {
      return listOfFrozenManufacturingPlanPIDs;
    }

    public Set<String> getListOfFrozenUnitPIDs() {
      return listOfFrozenUnitPIDs;
    }

    public boolean isEmpty() {
      return listOfFrozenModelVersionPIDs.isEmpty() && listOfFrozenManufacturingPlanPIDs.isEmpty() && listOfFrozenUnitPIDs.isEmpty();
    }
  }

  public int size();

  public IConfigNavFilterable getFilterable(String instanceID);

  public IConfigNavFilterable getFilterable(INavBusConnection theNavBusConnection);

  public boolean setExpressions(Context context, IConfigExpressionServices.CfgExpressionDomain theExpressionDomain) throws Exception;

  public boolean setExpressions(Context context, Map<String, List<CfgExpressionDomain>> listOfInputExpressions) throws Exception;

  public Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain outputCfgDomain, EnumTypeExpr wantedOutput, IConfigExpressionServices.CfgExpressionView cfgExprView, boolean withDescription, boolean partialDico, boolean compactView) throws Exception;

  public Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain outputCfgDomain, EnumTypeExpr wantedOutput, IConfigExpressionServices.CfgExpressionView cfgExprView, boolean withDescription, boolean partialDico, Map<String, String> otherProperties) throws Exception;

  /**
   * The expressions of the instances, as stored on them, or as kept in the configuration revision
   * given; isProjected asks for the projected view.
   */
  public Map<String, List<String>> getExpressions(Context context, String configurationRevisionPID, IConfigExpressionServices.CfgDomain outputCfgDomain, EnumTypeExpr wantedOutput, IConfigExpressionServices.CfgExpressionView cfgExprView, boolean withDescription, boolean isProjected, Map<String, String> otherProperties) throws Exception;

  public Map<String, List<String>> getValuatedDomains(Context context) throws Exception;

  public List<INavBusConnection> getNavBusConnections(Context context) throws Exception;

  /** The criteria (dictionaries, evolution and variant criteria) each instance's effectivity uses. */
  @SuppressWarnings("rawtypes")
  public Map getUsedCriteria(Context context) throws Exception;

  /**
   * The frozen evolutions each instance's effectivity uses, by instance and by model. A model or a
   * model version given restricts the search to it.
   */
  public Map<String, Map<String, FrozenEvolutionsInfo>> getFrozenEvolutionsFromListOfInstances(Context context, String modelPID, String modelVersionPID) throws Exception;

  /** For each instance, whether its effectivity uses a frozen evolution. */
  public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context, boolean rawInformation) throws Exception;

  /** Whether one instance of the list at least uses a frozen evolution in its effectivity. */
  public default boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context context) throws Exception
  {
    return getFrozenCriteriaPresenceInEffectivities(context, true).containsValue(Boolean.TRUE);
  }

  /** The same instances, as a list of unified effectivities. */
  public default IConfigNavUEListOfFilterables getUEListOfFilterables(Context context) throws Exception
  {
    return ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(context).createListOfFilterables(context, getNavBusConnections(context));
  }

  /** The types of the criteria each instance's effectivity uses. */
  public default Map<String, List<Criteria>> getUsedCriteriaTypes(Context context) throws Exception
  {
    return getUEListOfFilterables(context).getUsedCriteriaTypes(context);
  }
}
