// Stand-in for the platform's change action module: the services that load change actions from the kernel.
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.HashSet;

import matrix.db.BusinessObject;
import matrix.db.Context;

public interface IChangeActionServices {

	/** The change action of that physical id, or null when the object is not a kind of Change Action. */
	IChangeAction retrieveChangeActionFromDatabase(Context context, String physicalId) throws Exception;

	/** Throws when the change action the user works under ("Change Id" of the context) may not change the object. */
	void checkIfConfiguredOperationAllowedOnObjectForChange(Context context, BusinessObject object) throws Exception;

	IChangeActionConfigurationRevisionUtil createConfigurationRevisionUtil(String operation, String rootReferencePID,
			HashSet<String> excludedChangeActions) throws Exception;
}
