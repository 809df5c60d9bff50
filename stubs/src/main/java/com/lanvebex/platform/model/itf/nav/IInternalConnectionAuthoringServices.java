// Stand-in for the platform's modeler authoring services: authoring operations on a connection (duplicate).
package com.lanvebex.platform.model.itf.nav;

import java.util.Map;

import matrix.db.Context;

public interface IInternalConnectionAuthoringServices {

	INavBusConnection duplicate(Context context, INavBusConnection connection, Map<String, Object> params) throws Exception;
}
