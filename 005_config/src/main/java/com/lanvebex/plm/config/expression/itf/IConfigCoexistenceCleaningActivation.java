package com.lanvebex.plm.config.expression.itf;

import matrix.db.Context;

/**
 * Interface provided to be able to know whether coexistence cleaning process is activated or not.
 */
public interface IConfigCoexistenceCleaningActivation {

	/**
	 * Indicates whether coexistence cleaning mechanism is activated or not
	 * 
	 * @param context
	 * @return true if coexistence cleaning process has to be activated
	 * @throws Exception
	 */
	public boolean isCoexistenceCleaningActivated(Context context) throws Exception;
	
	public boolean isFlagExistingInDatabase(Context context) throws Exception;
	
	public String getCoexistenceCleaningActivationFlagInDatabase(Context context) throws Exception;

	/**
	 * Creates an instance of {@link IConfigCoexistenceCleaningActivation}
	 * 
	 * @return a new instance created through reflection
	 * @throws Exception
	 */
	public static IConfigCoexistenceCleaningActivation getCoexistenceCleaningParam() throws Exception {
		// The implementation is loaded by name and built with its no-argument constructor each
		// time. Reflection failures propagate unwrapped as the declared Exception.
		Class<?> myTPPServices = Class.forName("com.lanvebex.plm.config.expression.impl.CoexistenceCleaningActivationServices");
		java.lang.reflect.Constructor<?> myFactoryConstructor = myTPPServices.getDeclaredConstructor();
		IConfigCoexistenceCleaningActivation objImpl = (IConfigCoexistenceCleaningActivation) myFactoryConstructor.newInstance();

		return objImpl;
	}

}
