package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;

import matrix.db.Context;

/**
 * The filterable interface provides internal methods to update the filterable object.
 *
 */
public interface IConfigPrivateNavFilterable
{
  /**
   * This method attaches an expression to the filterable
   * @param pContext
   * @param pOperand
   * @throws Exception
   */
  public void addOperation(Context pContext, IConfigOperand pOperand) throws Exception;

  /**
   * This method detaches an expression from the filterable
   * @param pContext
   * @param pOperand
   * @throws Exception
   */
  public void cutOperation(Context pContext, IConfigOperand pOperand) throws Exception;

  /**
   * This method saves an expression to the filterable
   * @param pContext
   * @param pOperand
   * @throws Exception
   */
  public void saveExpression(Context pContext, IConfigOperand pOperand) throws Exception;

  /**
   * This method copies an expression to the filterable
   * @param pContext
   * @param pExpression
   * @throws Exception
   */
  public void copyExpression(Context pContext, IFilterableExpression pExpression) throws Exception;

  /**
   * This method copies an expression to the filterable (dedicated to PCS)
   * @param pContext
   * @param pExpression
   * @throws Exception
   */
  public void copyExpressionPCS(Context pContext, IFilterableExpression pExpression) throws Exception;

  /**
   * This method returns the list of modelIDs defined on PSConfiguration related to the filterable
   * @param pContext         the Context
   * @throws Exception
   */
  public List<String> getModelIds(Context pContext) throws Exception;

  /**
   * This method resets and return the list of modelIDs defined on PSConfiguration related to the filterable
   * @param pContext         the Context
   * @throws Exception
   */
  public List<String> resetAndGetModelIds(Context pContext) throws Exception;

  /**
   * This method removes an expression attached to this filterable.
   * @param pContext
   * @throws Exception
   */
  public void deleteExpression(Context pContext) throws Exception;

  /**
   * This method gets the owner reference of the filterable.
   * The owner reference is the parent of the filterable.
   * @param pContext
   * @return the IConfiguredEntity as the filterable owner
   * @throws CfgException
   */
  public IConfiguredEntity getConfiguredOwner(Context pContext) throws CfgException;

  /**
   * This method gets the owner reference Unique ID (Physical ID) of the effectivity
   * @param context
   * @return
   * @throws CfgException
   */
  public String getEffectivityID(Context context) throws CfgException;

  /**
   * This method returns the config data (expresssion compiled form,
   * pressed form) attached to this filterable
   * @param pContext
   * @return the expression data
   * @throws Exception
   */
  public IConfigExpressionServices.ExpressionCfgData getExprData(Context pContext) throws Exception;

  /**
   * This method sets the expression data from the ExpressionCfgData objet argument pData
   * @param pContext
   * @param pData
   * @throws CfgException
   */
  public void setExpressionCfgData(Context pContext, IConfigExpressionServices.ExpressionCfgData pData) throws CfgException;

  /**
   * This method updates the expression context data.
   * @param pContext
   * @param pTargetExpressionContext
   * @param pOperandEvol
   * @throws Exception
   */
  public void updateExpressionContextData(Context pContext, IConfigExpressionServices.ExpressionContext pTargetExpressionContext, IConfigOperand pOperandEvol) throws Exception;
}
