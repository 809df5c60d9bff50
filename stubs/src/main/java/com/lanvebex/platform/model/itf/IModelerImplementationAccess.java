// Stand-in for the platform's modeler authoring services: gives the implementation of a service interface for a navigation item.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.itf.nav.INavBus;

import matrix.db.Context;

public interface IModelerImplementationAccess {

	Object getModelerImplementation(Context context, INavBus item, Class<?> serviceInterface) throws Exception;
}
