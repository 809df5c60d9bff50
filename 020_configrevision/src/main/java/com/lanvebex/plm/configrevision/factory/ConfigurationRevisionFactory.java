/*
 * Loads the factory implementation class by its fully qualified name through reflection and
 * returns a new instance typed as the factory interface, so callers compile only against that
 * interface.
 */
package com.lanvebex.plm.configrevision.factory;

import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionFactory;

import java.lang.reflect.InvocationTargetException;

import matrix.db.Context;

/**
 * 
 * This class is used to instantiate the factory of configuration revision manager
 */
public class ConfigurationRevisionFactory
{
	public static IConfigurationRevisionFactory getConfigurationRevisionFactory(Context context) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		Class<?> configurationRevisionFactoryImplClass = null;
		IConfigurationRevisionFactory configurationRevisionFactory = null;
		
		// Each call builds a fresh instance; a missing class or an absent or inaccessible
		// no-argument constructor surfaces as one of the declared checked exceptions.
		configurationRevisionFactoryImplClass = Class.forName("com.lanvebex.plm.configrevision.impl.ConfigurationRevisionFactoryImpl");
		configurationRevisionFactory = (IConfigurationRevisionFactory) configurationRevisionFactoryImplClass.getDeclaredConstructor().newInstance();
		return configurationRevisionFactory;
	}
}
