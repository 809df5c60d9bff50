package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * This interface capsulates the methods used to get the list of filterables associated to an Owner reference (a part or a product).
 */
public interface IConfigPrivateNavListOfFilterables
{
  /**
   * This method get the List of filterables
   * @return the List of IConfigNavFilterable objects
   */
  public List<IConfigNavFilterable> getFilterables();

  /**
   * This method get the filterables by owner reference
   * @return the List of IConfigNavFilterable objects
   */
  public Map<String, List<IConfigNavFilterable>> getFilterablesByRef();

  /**
   * This method copies a list of expression to the filterable
   * @param pContext
   * @param pExpressions
   * @throws Exception
   */
  public void copyExpressions(Context pContext, List<IFilterableExpression> pExpressions) throws Exception;

  /**
   * This method copies a list of expression to the filterable (dedicated to PCS)
   * @param pContext
   * @param pExpressions
   * @throws Exception
   */
  public void copyExpressionsPCS(Context pContext, List<IFilterableExpression> pExpressions) throws Exception;

  /**
   * This method attaches an expression to the filterables
   * @param pContext
   * @param pOperand
   * @throws Exception
   */
  public Object[] addOperation(Context pContext, IConfigOperand pOperand) throws Exception;

  /**
   * This method detaches an expression from the filterables.
   * @param pContext
   * @param pOperand
   * @throws Exception
   */
  public Object[] cutOperation(Context pContext, IConfigOperand pOperand) throws Exception;

  /**
   * This method returns the list of configured owner references (parent of the Effectivity)
   * @param pContext
   * @return
   * @throws Exception
   */
  public Map< String, IConfiguredEntity > getParentsReferences(Context pContext) throws Exception;

  /**
   * This method returns the path of the XSD file
   * @return
   */
  public String getXSDPath();

  public boolean isDecouplingOn();

  /**
   * The method to get the unified partial context of all the filterables by their owner
   */
  public IConfigExpressionServices.ExpressionContext getUnifiedPartialContext(Context context) throws Exception;

  /**
   * The method checks if any impacting instance in the current list of filterables is controlled by a change owning it.
   *
   * @param context
   * @param instanceId
   * @return true/false based on the searching result
   * @throws Exception
   */
  public boolean isInstanceControlledByCA(Context context, String instanceId) throws Exception;
}
