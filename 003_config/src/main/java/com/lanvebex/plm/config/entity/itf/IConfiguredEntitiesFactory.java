/*
 * Declares how configured entities are built, either from a physical ID or from a navigation bus
 * object. Creating product configurations through this factory is deprecated.
 */
package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import matrix.db.Context;

public interface IConfiguredEntitiesFactory {

	@Deprecated
	IProductConfiguration CreateProductConfiguration(Context context, String id) throws Exception;

	IConfiguredEntity CreateConfiguredEntity(Context context, String physicalID) throws Exception;

	IConfiguredEntity CreateConfiguredEntity(Context context, INavBusObject object) throws Exception;

}
