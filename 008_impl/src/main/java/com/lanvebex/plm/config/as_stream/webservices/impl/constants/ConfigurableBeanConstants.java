/*
 * Lists the property names used by configurable beans, each constant holding the string key that
 * getName returns.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.constants;

public enum ConfigurableBeanConstants {

	MODEL_PID_FOR_MV_AS_CONTEXT("modelPIDForMVAsContext"),
	CONTEXT_PID("contextPID"),
	CONTEXT_PIDS("contextPIDs"),
	CONTEXT_TYPE("contextType"),
	ENABLED_CRITERIA("enabledCriteria"),
	/**
	 * Differs from ENABLED_CRITERIA above by one letter, and each maps to its own key.
	 */
	ENABLE_CRITERIA("enableCriteria"),
	CONFIGURABLE("configurable");
	
	private String name;
	
	private ConfigurableBeanConstants(String name){
		this.name= name;
	}
	
	public String getName() {
		return name;
	}
}
