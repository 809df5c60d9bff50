package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.List;

import matrix.db.Context;

/**
 * Private extension of IFilterableExpression giving access to its operation stacks.
 */
public interface IConfigPrivateFilterableExpression extends IFilterableExpression, IConfigPrivateExpression {

	/**
	 * Cf IFilterableExpression.getOperationsStack(Context ctx)
	 * 
	 * @param ctx database context
	 * @return the operations stack of the expression
	 * @throws CfgException
	 */
	public List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context ctx) throws CfgException;



	/**
	 * @param ctx database context
	 * @return the operations stack of the source expression
	 * @throws CfgException
	 */
	public List<List<IConfigPrivateExpression.CfgOperation>> getSourceOperationsStack(Context ctx) throws CfgException;

	/**
	 * Make sure the compiledForm is up to date
	 * 
	 * @param ctx
	 * @throws CfgException
	 */
	public void updateCompiledForm(Context ctx) throws CfgException;


	/**
	 * Interface members are implicitly public, so implementations must declare this method public
	 * even though it has no modifier here.
	 */
	IConfiguredEntity getConfiguredOwner(Context ctx) throws CfgException;





	/**
	 * One entry of an operations stack: an operand and its operation type.
	 */
	public static class CfgOperation {
		/**
		 * The class declares no constructor, so both fields start as null; an entry left unset
		 * carries no type and no operand.
		 */
		public CfgOperationType operationType;
		/**
		 * The operand that operationType applies to in this stack entry.
		 */
		public IConfigOperand operand;
	}

}
