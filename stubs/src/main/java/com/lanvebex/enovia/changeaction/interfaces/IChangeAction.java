// Stand-in for the platform's change action module: a Change Action object of the kernel, usable as an operand of
// configured operations through its applicability expression.
package com.lanvebex.enovia.changeaction.interfaces;

import com.lanvebex.enovia.changecommon.interfaces.IRelationshipHandler;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;

import java.util.List;

import matrix.db.Context;

public interface IChangeAction extends IConfigOperand {

	boolean isComplete(Context context) throws Exception;

	boolean isCancelled(Context context) throws Exception;

	void setApplicabilityExpression(Context context, String xmlExpression) throws Exception;

	String getXMLApplicabilityExpression(Context context) throws Exception;

	/** The instances whose realized change was rejected for this change action. */
	List<IRelationshipHandler> getRejectedRealizedImpactedInstances(Context context) throws Exception;
}
