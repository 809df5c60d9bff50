// Stand-in for the platform's modeler navigation services: gives the navigation item provider.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusProvider;

public class NavigationServicesProvider {

	private static final INavBusProvider PROVIDER = new NavBusProvider();

	public static INavBusProvider getNavBusProvider() {
		return PROVIDER;
	}
}
