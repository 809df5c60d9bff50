// Stand-in for the platform's change action module: a Change Action object of the kernel. Its state says whether it
// is complete or cancelled; its applicability is the configuration modeler's expression stored on it; the instances
// it realized and that were rejected are the "Realized Change" connections to them whose "Realized Change Status"
// is "Rejected".
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changecommon.interfaces.IRelationshipHandler;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ChangeAction extends ApplicabilityOperand implements IChangeAction {

	static final String TYPE_CHANGE_ACTION = "Change Action";
	static final String STATE_COMPLETE = "Complete";
	static final String STATE_CANCELLED = "Cancelled";
	static final String SELECT_REJECTED_INSTANCES = "from[Realized Change|attribute[Realized Change Status]=='Rejected'].torel.physicalid";

	public ChangeAction(String physicalId) {
		super(physicalId);
	}

	@Override
	public boolean isComplete(Context context) throws Exception {
		return STATE_COMPLETE.equals(first(select(context, "current")));
	}

	@Override
	public boolean isCancelled(Context context) throws Exception {
		return STATE_CANCELLED.equals(first(select(context, "current")));
	}

	@Override
	public void setApplicabilityExpression(Context context, String xmlExpression) throws Exception {
		getExpression(context).setExpression(context, xmlExpression);
	}

	@Override
	public String getXMLApplicabilityExpression(Context context) throws Exception {
		return getExpression(context).getExpression(context, EnumTypeExpr.TypeXML);
	}

	@Override
	public List<IRelationshipHandler> getRejectedRealizedImpactedInstances(Context context) throws Exception {
		List<IRelationshipHandler> result = new ArrayList<>();
		for (Object pid : select(context, SELECT_REJECTED_INSTANCES)) {
			String instancePID = (String) pid;
			result.add(() -> instancePID);
		}
		return result;
	}

	/** A complete or cancelled change action takes no more operations. */
	@Override
	protected void checkOperationAllowed(Context context) throws Exception {
		String current = first(select(context, "current"));
		if (STATE_COMPLETE.equals(current) || STATE_CANCELLED.equals(current)) {
			throw new ConfigInvalidOperationException("The Change Action " + getName(context) + " is " + current + ", it cannot be used for an operation");
		}
	}
}
