package com.lanvebex.plm.config.expression.storage;

/**
* This internal class defines object to store the data related to the dependencies of The Expression Cfg of An End item
* to a Change Action, to be able to link from the Numeric Effectivity Usages Towards the ChangeActions
*/
public class ConfigNavERDependencyData {

	/** PID of the target reference.*/
	public String EffUsageTarget 				= null;
	
	/** Type of the target reference.*/
	public String EffUsageTargetType			= null;
	
	/** 
	 * Flag to be used to make a difference between pure busobj ID association with no UUID (= TRUE) or ID association involving the identification of a 
	 * Connection between 2 busobj using its relationship ID (= FALSE).
	 */
	public boolean EffUsageBusObj				= true;
	
	/** PID of the Source reference used by the Effectivity Usage: to be access with PID we can not use 
	 * an Expression definition directly on the Named Effectivity Usage as we have to perform a match between PID, Numeric and 
	 * named Effectivity Usages and we do not have the UUID. 
	 * */	
	public String EffUsagePID				= null;
	
    /**
	 *	<b>	Default toString method to be able to display clearly what is recorded
	 * </b>
	 *
	 */
    @Override
    public String toString () {
    	// Four message shapes are possible. The PID part appears only when EffUsagePID is set.
    	// "Named" appears only when the target type is exactly "Change Action", matched
    	// case-sensitively. Null target fields print as "null". EffUsageBusObj is never printed.
    	String temp = null;

    	if ( EffUsagePID == null ) {
    		if (EffUsageTargetType != null && EffUsageTargetType.equals("Change Action"))
    		 temp = "ConfigNavERDependencyData { " + "Named Effectivity Usage to " + EffUsageTarget + "(" +  EffUsageTargetType +")}"; 
    		else
    		    temp = "ConfigNavERDependencyData { " + "Effectivity Usage to " + EffUsageTarget + "(" +  EffUsageTargetType +")}";
    	}
    	else {
    	    if (EffUsageTargetType != null && EffUsageTargetType.equals("Change Action"))
    		   temp = "ConfigNavERDependencyData { " + "Named Effectivity Usage (" + EffUsagePID + ") to " + EffUsageTarget + "(" +  EffUsageTargetType +")}";
    	    else
    		   temp = "ConfigNavERDependencyData { " + "Effectivity Usage (" + EffUsagePID + ") to " + EffUsageTarget + "(" +  EffUsageTargetType +")}";
    	}
    	return temp; 
    }

}
