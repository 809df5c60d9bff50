/*
 * Hands out configuration-entity services without a compile-time link to their implementations.
 * Each static method loads a fixed implementation class by its fully qualified name, calls its
 * no-argument constructor reflectively, and casts the result to the requested interface. A new
 * object is built on every call, so callers share no state through this class.
 */
package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.plm.config.IConfiguredEntityLogEvent;

import java.lang.reflect.InvocationTargetException;

import matrix.db.Context;

public class ConfiguredEntitiesFactory {

	public static IConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context context)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		// If the class is not on the classpath or lacks an accessible no-argument constructor, the
		// declared reflective exceptions propagate. If the class does not implement the interface,
		// the cast throws ClassCastException.
		return (IConfiguredEntitiesFactory) Class
				.forName(
						"com.lanvebex.plm.config.entity.impl.ConfiguredEntitiesFactoryImpl")
				.getDeclaredConstructor().newInstance();
	}
	
	public static IConfiguredEntityNavigation getConfiguredEntityNavigation(Context context)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		return (IConfiguredEntityNavigation) Class
				.forName(
						"com.lanvebex.plm.config.entity.impl.ConfiguredEntityServices")
				.getDeclaredConstructor().newInstance();
	}
	
	/**
	 * Loads the same implementation class as the navigation getter, so that class must implement
	 * both interfaces. Each call still builds a separate instance.
	 */
	public static IConfiguredEntityLogEvent getConfiguredEntityLogEvent(Context context)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		return (IConfiguredEntityLogEvent) Class
				.forName(
						"com.lanvebex.plm.config.entity.impl.ConfiguredEntityServices")
				.getDeclaredConstructor().newInstance();
	}
	
	public static IConfiguredAutoNaming getConfiguredAutoNaming(Context context)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		return (IConfiguredAutoNaming) Class
				.forName(
						"com.lanvebex.plm.config.entity.impl.ConfiguredAutoNaming")
				.getDeclaredConstructor().newInstance();
	}

}
