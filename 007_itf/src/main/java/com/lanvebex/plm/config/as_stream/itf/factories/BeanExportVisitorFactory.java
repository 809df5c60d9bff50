/*
 * Creates the export visitor from a class that is named only as a string, never imported.
 */
package com.lanvebex.plm.config.as_stream.itf.factories;

import com.lanvebex.plm.config.as_stream.itf.beans.visitors.IBeanExportVisitor;

public class BeanExportVisitorFactory 
{
	/**
	 * @return build a new instance of an {@link IBeanExportVisitor}
	 */
	public static IBeanExportVisitor createBeanExportVisitor() throws Exception
	{
		// Reflection errors and a ClassCastException propagate to the caller; each call returns a
		// new instance.
		return (IBeanExportVisitor) Class.forName("com.lanvebex.plm.config.as_stream.webservices.impl.visitors.BeanExportVisitor").getDeclaredConstructor().newInstance();
	}
}
