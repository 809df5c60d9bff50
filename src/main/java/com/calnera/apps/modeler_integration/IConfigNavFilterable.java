package com.calnera.apps.modeler_integration;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * A filterable: an instance (connection) of the product structure that carries an effectivity.
 */
public interface IConfigNavFilterable
{
  public String getId();

  public INavBusConnection getNavBusConnection(Context context) throws Exception;

  public boolean hasEffectivity(Context context);

  public IFilterableExpression getEffectivity(Context context);

  public IConfiguredEntity getParentReference(Context context);

  public List<IConfigOperand> getOperationStack(Context context) throws Exception;

  public List<Boolean> getOperationStatus(Context context) throws Exception;

  public Map<String, Map<String, String>> unsetExpressions(Context context, List<CfgDomain> inputDomains) throws Exception;

  public boolean unsetExpressions(Context context, CfgDomain[] inputDomains) throws Exception;

  public boolean setExpressions(Context context, CfgExpressionDomain[] criteriaLists) throws Exception;

  /** Whether the effectivity is controlled by a Change that is not complete. */
  public boolean hasChange(Context context) throws Exception;

  /** Whether the effectivity is controlled by a Change; with onlyNotComplete, a Change that is not complete. */
  public boolean hasChange(Context context, boolean onlyNotComplete) throws Exception;

  public boolean hasConfiguration(Context context) throws Exception;

  public boolean setConfiguration(Context context, IProductConfiguration configuration) throws Exception;

  public boolean deleteConfiguration(Context context) throws Exception;

  /** Opens the relationship of the instance if it is not open yet. */
  public void openRel(Context context) throws Exception;
}
