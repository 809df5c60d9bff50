package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.List;

import matrix.db.Context;

/**
 * Interface of the API exposed by the applicability expression
 * 
 */
public interface IApplicabilityExpression extends IMasterExpression {

	/**
	 * This method is invoked to finalize the binding which has been done on applicability object being in Unpublished state.
	 * The Syntax of the expression is checked again, in order to capture the fact that the definition of some domain objects might have changed in between.
	 * 
	 * @return the number of needed migration among instances of the engineering model
	 * @throws CfgException
	 */
	public int finalizeAll (Context context, EnumPublicationStatus newStatus) throws CfgException;

    public void changeStatusCheck(Context context) throws CfgException;

	/**
	 * Declared to throw Exception, which is broader than the CfgException of the other methods
	 * here, so callers must handle any checked exception.
	 */
	public List<String> getImpactedFilterables(Context context, boolean withModels) throws Exception;
}
