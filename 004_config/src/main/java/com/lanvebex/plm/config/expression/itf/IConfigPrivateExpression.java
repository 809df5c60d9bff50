package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;

import matrix.db.Context;

/**
 * Implementations expose the stored binaries, the expression context and the operation stacks of
 * one expression. Every call takes a Context and reports failure as CfgException.
 */
public interface IConfigPrivateExpression {
  /**
   * One stack entry: an operand paired with the operation type applied to it. Both fields are
   * public and mutable, and neither is checked for null.
   */
  public class CfgOperation {
    public IConfigOperand operand;
    public IFilterableExpression.CfgOperationType operationType;
  }

  public abstract IConfigExpressionServices.ExpressionCfgData getBinaries(Context paramContext)
      throws CfgException;

  public abstract IConfigExpressionServices.ExpressionContext getExpressionContext(
      Context paramContext) throws CfgException;

  public abstract List<List<CfgOperation>> getOperationsStack(Context paramContext)
      throws CfgException;

  public abstract List<List<CfgOperation>> getSourceOperationsStack(Context paramContext)
      throws CfgException;

  public abstract void updateCompiledForm(Context paramContext) throws CfgException;

  public abstract IConfigExpressionServices.ExpressionContext getPartialExpressionContext(
      Context paramContext) throws CfgException;

  public abstract List<List<CfgOperation>> getOperationsStack(Context paramContext,
      IConfigExpressionServices.ExpressionContext paramExpressionContext) throws CfgException;

  public abstract List<List<CfgOperation>> getSourceOperationsStack(Context paramContext,
      IConfigExpressionServices.ExpressionContext paramExpressionContext) throws CfgException;

  public abstract IConfiguredEntity getConfiguredOwner(Context paramContext) throws CfgException;

  public abstract boolean unsetDomains(Context paramContext,
      IConfigExpressionServices.CfgDomain[] paramArrayOfCfgDomain) throws CfgException;
}
