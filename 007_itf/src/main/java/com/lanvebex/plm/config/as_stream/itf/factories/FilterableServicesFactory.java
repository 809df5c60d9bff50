package com.lanvebex.plm.config.as_stream.itf.factories;

import com.lanvebex.plm.config.as_stream.itf.services.filterable.IExpressionGetter;
import com.lanvebex.plm.config.as_stream.itf.services.filterable.IExpressionSetter;
import com.lanvebex.plm.config.as_stream.itf.services.filterable.IExpressionUnsetter;

import matrix.db.Context;

/**
 * The role of the factories is to separate the interfaces from their implementation. The consumer only knows the
 * interfaces, while the implementations are loaded by name and instantiated through reflection.
 * 
 * The implementation constructors take the given Context as a parameter.
 */
public class FilterableServicesFactory 
{
	/**
	 * @param inContext the Context passed to the implementation constructor
	 * @return build a new instance of an {@link IExpressionSetter}, which can be used to set a decision or an evolution to the Filterable.
	 */
	public static IExpressionSetter createExpressionSetter(Context inContext) throws Exception
	{
		// The implementation must declare a constructor whose single parameter is exactly
		// matrix.db.Context; getDeclaredConstructor does not match a subclass or supertype
		// parameter. The Context, even null, is passed on as is.
		return (IExpressionSetter) Class.forName("com.lanvebex.plm.config.as_stream.impl.services.filterable.ExpressionSetter").getDeclaredConstructor(Context.class).newInstance(inContext);
	}
	
	/**
	 * @param inContext the Context passed to the implementation constructor
	 * @return build a new instance of an {@link IExpressionUnsetter}, which can be used to unset a decision or an evolution from the Filterable.
	 */
	public static IExpressionUnsetter createExpressionUnsetter(Context inContext) throws Exception
	{
		// Same constructor contract as the setter; each call builds a separate instance bound to
		// the given Context.
		return (IExpressionUnsetter) Class.forName("com.lanvebex.plm.config.as_stream.impl.services.filterable.ExpressionUnsetter").getDeclaredConstructor(Context.class).newInstance(inContext);
	}
	
	/**
	 * @param inContext the Context passed to the implementation constructor
	 * @return build a new instance of an {@link IExpressionGetter}, which can be used to get the decision or evolution from a Filterable.
	 */
	public static IExpressionGetter createExpressionGetter(Context inContext) throws Exception
	{
		// The class name string is the only link to the implementation; moving or renaming it
		// raises ClassNotFoundException here at runtime.
		return (IExpressionGetter) Class.forName("com.lanvebex.plm.config.as_stream.impl.services.filterable.ExpressionGetter").getDeclaredConstructor(Context.class).newInstance(inContext);
	}
}
