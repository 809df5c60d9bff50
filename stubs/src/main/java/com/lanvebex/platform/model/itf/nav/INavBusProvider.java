// Stand-in for the platform's modeler navigation services: builds navigation items from kernel ids and kernel items.
package com.lanvebex.platform.model.itf.nav;

import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.Oxid;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;

public interface INavBusProvider {

	INavBusConnection createNavBusConnection(Context context, Oxid oxid) throws Exception;

	INavBusConnection createNavBusConnection(Context context, Relationship relationship) throws Exception;

	Map<Oxid, INavBusConnection> createNavBusConnections(Context context, List<Oxid> oxids) throws Exception;

	INavBusObject createNavBusObject(Context context, BusinessObjectWithSelect object) throws Exception;
}
