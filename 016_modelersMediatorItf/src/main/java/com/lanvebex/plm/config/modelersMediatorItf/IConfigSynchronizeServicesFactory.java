/*
 * Builds a new synchronization service on each call by loading the implementation class by name
 * through reflection and invoking its public no-argument constructor; lookup failures propagate as
 * the declared exceptions.
 */
package com.lanvebex.plm.config.modelersMediatorItf;

import java.lang.reflect.InvocationTargetException;

public class IConfigSynchronizeServicesFactory {

	public static IConfigSynchronizeServices getSynchronizationServices () throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException, SecurityException{
		Object oSynchr = Class.forName("com.lanvebex.plm.config.mediator.ConfigSynchronizeServices").getConstructor().newInstance();   
		return (IConfigSynchronizeServices) oSynchr;

	}

}
