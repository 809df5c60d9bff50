// Stand-in for the platform's modeler authoring services: gives the access to the authoring implementations for an item.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.INavBus;

import matrix.db.Context;

public class InternalAuthoringServicesProvider {

	private static final IModelerImplementationAccess ACCESS = new ConnectionAuthoringServices();

	public static IModelerImplementationAccess getIModelerImplementationAccess(Context context, INavBus item) {
		return ACCESS;
	}
}
