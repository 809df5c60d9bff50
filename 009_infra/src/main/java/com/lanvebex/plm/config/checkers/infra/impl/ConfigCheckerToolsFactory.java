package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

/**
 * A factory to get the checker tools in a very easy way
 * 
 *
 */
public class ConfigCheckerToolsFactory {

	
	/**
	 * To get a new tool
	 * @param toolName : the name of the tool to be created (and without any package name)
	 * @return the tool
	 * @throws Exception : when anything bad happen
	 */
	public static IConfigCheckerTool getConfigCheckerTool (String toolName) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "getConfigCheckerTool");
		final String configCheckerToolName = "com.lanvebex.plm.config.checkers.tools.impl."+toolName;
		
		ConfigTrace.Trace("ConfigCheckerInfra", "looking for the tool : "+configCheckerToolName);

		// toolName must be a simple class name in the tools.impl package with an accessible
		// no-argument constructor. An unknown name throws ClassNotFoundException, and a class not
		// implementing IConfigCheckerTool fails the cast. Every call builds a new instance.
		IConfigCheckerTool configCheckerTool = (IConfigCheckerTool) Class.forName(configCheckerToolName).getDeclaredConstructor().newInstance();
		
		ConfigTrace.TraceOut("ConfigCheckerInfra");
		return configCheckerTool;
	}
}
