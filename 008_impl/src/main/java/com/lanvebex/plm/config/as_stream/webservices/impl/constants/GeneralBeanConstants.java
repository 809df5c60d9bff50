/*
 * Holds the version property name, returned as a string by getName.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.constants;

public enum GeneralBeanConstants {

	VERSION("version");
	
	private String name;
	
	private GeneralBeanConstants(String name){
		this.name= name;
	}
	
	public String getName() {
		return name;
	}
}
