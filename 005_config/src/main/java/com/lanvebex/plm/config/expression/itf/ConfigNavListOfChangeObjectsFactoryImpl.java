package com.lanvebex.plm.config.expression.itf;

import matrix.db.Context;

/**
 * Factory used to create an instance of {@link IConfigNavListOfChangeObjectsFactoryItf}
 */
public class ConfigNavListOfChangeObjectsFactoryImpl {
	
    /**
     * Creates an instance of {@link IConfigNavListOfChangeObjectsFactoryItf}
     */
    public static IConfigNavListOfChangeObjectsFactoryItf createChangeObjectsFactory(Context context) throws Exception {
            
            // Instantiation through Java Reflection
            Class<?> myTPPServices = Class.forName("com.lanvebex.plm.config.expression.factory.ConfigNavListOfChangeObjectsFactory");
            // getDeclaredConstructor needs a no-argument constructor. Reflection failures
            // propagate unwrapped, and each call returns a new instance.
            java.lang.reflect.Constructor<?> myFactoryConstructor = myTPPServices.getDeclaredConstructor();
            IConfigNavListOfChangeObjectsFactoryItf factoryImpl = (IConfigNavListOfChangeObjectsFactoryItf)myFactoryConstructor.newInstance();
            
            return factoryImpl;
    }
}
