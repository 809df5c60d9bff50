package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.List;

import matrix.db.Context;

/**
 * Interface representing an operand for binary operations (Cut/Add/Extend)
 */
public interface IConfigOperand {

	/**
	 * Gets the Expression
	 * 
	 * @param context current context
	 * @return the expression
	 * @throws Exception
	 */
	IMasterExpression getExpression(Context context) throws Exception;

	/**
	 * Gets name of the operand
	 * 
	 * @param context current context
	 * @return name of the operand
	 * @throws Exception
	 */
	String getName(Context context) throws Exception;

	/**
	 * Gets Physical ID of the operand
	 * 
	 * @param context current context
	 * @return the Physical Id on the operand
	 * @throws Exception
	 */
	String getPhysicalid(Context context) throws Exception;

	/**
	 * Checks if a binary operation using self and filterablesList is valid
	 * 
	 * @param context The given context
	 * @param filterablesList The list of filterables that will be applied on the operation with self
	 * @param trueIfSelfEmpty Applicability parameters of the operation
	 * @throws ConfigInvalidOperationException if the operation is not valid
	 * @throws Exception Any other exception that occurs
	 */
	@Deprecated
	void checkIfOperationIsValid(Context context, List<IConfigOperand> filterablesList, List<Boolean> trueIfSelfEmpty)
			throws ConfigInvalidOperationException, Exception;

	/**
	 * Checks if a binary operation using self and filterablesList is valid
	 * 
	 * @param context The given context
	 * @param filterablesList The list of filterables that will be applied on the operation with self
	 * @throws ConfigInvalidOperationException if the operation is not valid
	 * @throws Exception Any other exception that occurs
	 */
	@Deprecated
	void checkIfOperationIsValid(Context context, List<IConfigOperand> filterablesList) throws ConfigInvalidOperationException, Exception;

	/**
	 * Checks if a binary operation using self and filterablesLists is valid
	 * 
	 * @param context The given context
	 * @param filterablesLists The lists of filterables that will be applied with self
	 * @param firstOperandResultFalseIfEmptyList The lists of applicability parameters
	 * @throws ConfigInvalidOperationException if the operation is not valid
	 * @throws Exception Any other exception that occurs
	 */
	void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> filterablesLists, List<List<Boolean>> firstOperandResultFalseIfEmptyList)
			throws ConfigInvalidOperationException, Exception;

    /**
     * Checks if a binary operation using self and filterablesLists is valid 
     * 
     * @param context The given context
     * @param filterablesLists The lists of filterables that will be applied with self
     * @throws ConfigInvalidOperationException if the operation is not valid 
     * @throws Exception Any other exception that occurs
     */
    @Deprecated
    void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> filterablesLists) throws ConfigInvalidOperationException, Exception;
	
	/**
	 * Method useful to check the compatbility between the expression and the frozen criteria before interruption of a link <br>
	 * This is used when we want to detach a part from a link, therefore detach the options/rules from the link
	 * 
	 * @param context the user context
	 * @return true if the interruption will break the compatibility with the frozen criteria
	 * @throws Exception exceptions Any exception that occurs
	 */
	default boolean doesExpressionUseFrozenCriteria (Context context) throws Exception {
		// This default always throws CfgException with UnknownError and never returns a boolean,
		// so every implementation that can be asked this must override it.
		throw new CfgException(EnumCfgException.UnknownError, "doesExpressionUseFrozenCriteria is not yet implemented");
	}
}
