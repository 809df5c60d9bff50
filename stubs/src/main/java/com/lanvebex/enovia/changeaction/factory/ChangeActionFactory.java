// Stand-in for the platform's change action module: loads the Change Action objects of the kernel.
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.exceptions.ChangeActionException;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionConfigurationRevisionUtil;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;

import java.util.HashSet;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ChangeActionFactory implements IChangeActionServices {

	public static ChangeActionFactory CreateChangeActionFactory() throws ChangeActionException {
		return new ChangeActionFactory();
	}

	@Override
	public IChangeAction retrieveChangeActionFromDatabase(Context context, String physicalId) throws Exception {
		String isChange = ApplicabilityOperand.first(ApplicabilityOperand.select(context, physicalId,
				"type.kindof[" + ChangeAction.TYPE_CHANGE_ACTION + "]"));
		if (!"TRUE".equalsIgnoreCase(isChange)) {
			return null;
		}
		return new ChangeAction(ApplicabilityOperand.first(ApplicabilityOperand.select(context, physicalId, "physicalid")));
	}

	@Override
	public void checkIfConfiguredOperationAllowedOnObjectForChange(Context context, BusinessObject object) throws Exception {
		String changeId = context.getCustomData("Change Id");
		if (changeId == null || changeId.isEmpty()) {
			return;
		}
		IChangeAction change = retrieveChangeActionFromDatabase(context, changeId);
		if (change == null) {
			throw new ChangeActionException("The object " + changeId + " is not a Change Action");
		}
		if (change.isComplete(context) || change.isCancelled(context)) {
			throw new ChangeActionException("The Change Action " + change.getName(context) + " is complete or cancelled, it cannot change "
					+ ApplicabilityOperand.first(ApplicabilityOperand.select(context, object.getObjectId(), "name")));
		}
	}

	@Override
	public IChangeActionConfigurationRevisionUtil createConfigurationRevisionUtil(String operation, String rootReferencePID,
			HashSet<String> excludedChangeActions) throws Exception {
		return new ChangeActionConfigurationRevisionUtil(operation, rootReferencePID, excludedChangeActions);
	}
}
