/*
 * Builds the graph factory at runtime by loading one fixed implementation class by name and
 * calling its no-argument constructor through reflection.
 */
package com.lanvebex.plm.xrevisiongraph.factory;

import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;

import java.lang.reflect.InvocationTargetException;

import matrix.db.Context;

public class xRevisionGraphFactory {
	
	public static IxRevisionGraphFactory getIxRevisionGraphFactory(Context context)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> c = Class.forName("com.lanvebex.plm.xrevisiongraph.impl.xRevisionGraphFactoryImpl");
		// Each call creates a new instance, and a missing class or constructor raises the declared
		// checked exceptions.
		return (IxRevisionGraphFactory) c.getDeclaredConstructor().newInstance();
	}

}
