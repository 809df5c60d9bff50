// Stand-in for the platform's extended change action module: loads the Change Action objects of the kernel.
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.exceptions.ChangeActionException;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;

import matrix.db.Context;

public class XChangeActionFactory {

	public static XChangeActionFactory CreateChangeActionFactory() throws ChangeActionException {
		return new XChangeActionFactory();
	}

	/** Like retrieveChangeActionFromDatabase, but an object that is not a change action is an error. */
	public IChangeAction retrieveChangeActionFromDb(Context context, String physicalId) throws Exception {
		IChangeAction change = ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(context, physicalId);
		if (change == null) {
			throw new ChangeActionException("The object " + physicalId + " is not a Change Action");
		}
		return change;
	}
}
