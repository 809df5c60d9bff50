/*
 * Supplies the internal-only configured-entities factory by loading its implementation class by
 * name and invoking the no-argument constructor reflectively. Every call returns a new instance,
 * and any reflective failure propagates as a checked exception.
 */
package com.lanvebex.plm.config.entity.itf;

import java.lang.reflect.InvocationTargetException;

public class ConfiguredEntitiesInternalOnlyFactory {

	public static IConfiguredEntitiesInternalOnlyFactory getConfiguredEntitiesInternalOnlyFactory()
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		return (IConfiguredEntitiesInternalOnlyFactory) Class
				.forName(
						"com.lanvebex.plm.config.entity.impl.ConfiguredEntitiesInternalOnlyFactoryImpl")
				.getDeclaredConstructor().newInstance();
	}

}
