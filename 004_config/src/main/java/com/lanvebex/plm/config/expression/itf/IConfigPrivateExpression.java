/*
 * Declares the internal contract of a configuration expression: access to its compiled binary data
 * and expression context, its operation stacks, recompilation of its compiled form, its configured
 * owner, and removal of domains. An operation stack is a list of lists of CfgOperation, and each
 * CfgOperation pairs an operand with an operation type. The stack getters come in two forms: one
 * obtains the expression context itself, and the other takes a context the caller already has.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;

import matrix.db.Context;

public interface IConfigPrivateExpression {
  /**
   * A plain mutable holder with public fields and no constructor logic, so both fields stay null
   * until set.
   */
  public class CfgOperation {
    public IConfigOperand operand;
    public IFilterableExpression.CfgOperationType operationType;
  }

  public abstract IConfigExpressionServices.ExpressionCfgData getBinaries(Context context)
      throws CfgException;

  public abstract IConfigExpressionServices.ExpressionContext getExpressionContext(
      Context context) throws CfgException;

  public abstract List<List<CfgOperation>> getOperationsStack(Context context)
      throws CfgException;

  public abstract List<List<CfgOperation>> getSourceOperationsStack(Context context)
      throws CfgException;

  public abstract void updateCompiledForm(Context context) throws CfgException;

  public abstract IConfigExpressionServices.ExpressionContext getPartialExpressionContext(
      Context context) throws CfgException;

  public abstract List<List<CfgOperation>> getOperationsStack(Context context,
      IConfigExpressionServices.ExpressionContext expressionContext) throws CfgException;

  public abstract List<List<CfgOperation>> getSourceOperationsStack(Context context,
      IConfigExpressionServices.ExpressionContext expressionContext) throws CfgException;

  public abstract IConfiguredEntity getConfiguredOwner(Context context) throws CfgException;

  public abstract boolean unsetDomains(Context context,
      IConfigExpressionServices.CfgDomain[] domains) throws CfgException;
}
