package com.lanvebex.plm.config.as_stream.itf.factories;

import com.lanvebex.plm.config.as_stream.itf.services.configurable.IContextAttacher;
import com.lanvebex.plm.config.as_stream.itf.services.configurable.IContextDetacher;

/**
 * This factory has the same role as the {@link FilterableServicesFactory}, but for the Configurable
 */
public class ConfigurableServicesFactory 
{
	/**
	 * @return build a new instance of an {@link IContextAttacher}, which can be used to attach a context on the Configurable.
	 */
	public static IContextAttacher createContextAttacher() throws Exception
	{
		// The implementation needs a no-argument constructor; a missing class or constructor, or a
		// constructor failure, surfaces as the declared Exception.
		return (IContextAttacher) Class.forName("com.lanvebex.plm.config.as_stream.impl.services.configurable.ContextAttacher").getDeclaredConstructor().newInstance();
	}
	
	/**
	 * @return build a new instance of an {@link IContextDetacher}, which can be used to detach a context from the Configurable.
	 */
	public static IContextDetacher createContextDetacher() throws Exception
	{
		// A new instance is built on every call; nothing is cached.
		return (IContextDetacher) Class.forName("com.lanvebex.plm.config.as_stream.impl.services.configurable.ContextDetacher").getDeclaredConstructor().newInstance();
	}
}
