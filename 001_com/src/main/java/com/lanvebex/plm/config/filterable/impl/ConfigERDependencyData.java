/*
 * Holds the parts of one effectivity usage dependency as public, mutable fields and formats them
 * as a readable string. Callers set the fields directly, and nothing here validates them.
 */
package com.lanvebex.plm.config.filterable.impl;

public class ConfigERDependencyData
{
	public  String	EffUsageTarget  				= null;
	public  String	EffUsageTargetType  			= null;
	public  String	EffUsageIndex					= null;
	/**
	 * Boolean.TRUE is unboxed, so every new instance starts with this flag true.
	 */
	public  boolean	EffUsageBusObj 					= Boolean.TRUE;
	public  String	EffContextTargetModel			= null;
	public  String	EffUsageID 						= null;
	
	/**
	 * Picks one of four formats. A null EffUsageID leaves the ID out of the text. A target type
	 * equal to "ChangeAction basic type" drops the effectivity context clause. Any null field
	 * prints as "null".
	 */
	public String toString(){
		String ERToString = null;
		if ( EffUsageID == null){
			if ( EffUsageTargetType != null && EffUsageTargetType.equals("ChangeAction basic type")) 
				ERToString = "ConfigERDependencyData { Named Effectivity Usage to "+EffUsageTarget+"("+EffUsageTargetType+") index "+ EffUsageIndex+" }";
			else
				ERToString = "ConfigERDependencyData { Effectivity Usage to "+EffUsageTarget+"("+EffUsageTargetType+") index "+ EffUsageIndex+", " +
					"Effectivity Context from the eff usage to "+EffContextTargetModel+" }";
		}
		else{
			if ( EffUsageTargetType != null && EffUsageTargetType.equals("ChangeAction basic type")) 
				ERToString = "ConfigERDependencyData { Named Effectivity Usage ("+ EffUsageID+") to "+EffUsageTarget+"("+EffUsageTargetType+") index "+ EffUsageIndex+" }";
			else
				ERToString = "ConfigERDependencyData { Effectivity Usage ("+ EffUsageID+") to "+EffUsageTarget+"("+EffUsageTargetType+") index "+ EffUsageIndex+", " +
						"Effectivity Context from the eff usage to "+EffContextTargetModel+" }";
		}
		return ERToString;
	}
}
