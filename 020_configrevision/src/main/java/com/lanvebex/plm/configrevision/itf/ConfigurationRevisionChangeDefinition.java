package com.lanvebex.plm.configrevision.itf;

import java.util.ArrayList;

/**
 * 
 * This class is Used to get the Computed Content of elements changed based on a list of Cfg Revisions (list of Config Rev PIDs)
 */
public class ConfigurationRevisionChangeDefinition
{
	public String ChangeActionPID 											= null;
	public ChangeStatus ChangeActionStatus 									= null;
	public enum ChangeStatus{Inherited, Explicit}
	public ArrayList<String> listOfImplicitChangeActionPIDs					= new ArrayList<String>();
	
	/**
	 * Builds one log line: PID A, Explicit, implicit [B, C] gives "ChangeAction PID : A is
	 * Explicit   Implicit ChangeActions : B,C". A null PID or status prints as "null".
	 */
	public String display()
	{
		int iNbImplicitChangeActionPIDs = 0;
		String cl_LogChangeActionMessage = "ChangeAction PID : " + this.ChangeActionPID + " is " + this.ChangeActionStatus;
		iNbImplicitChangeActionPIDs = this.listOfImplicitChangeActionPIDs.size();
		// The implicit part is added only when the list has entries.
		if(iNbImplicitChangeActionPIDs>0)
		{
			cl_LogChangeActionMessage = cl_LogChangeActionMessage + "   Implicit ChangeActions : ";
			for(int i=0;i<iNbImplicitChangeActionPIDs;i++)
			{
				// Commas go only between entries, never before the first.
				if(i>0)
				{
					cl_LogChangeActionMessage = cl_LogChangeActionMessage + ",";
				}
				cl_LogChangeActionMessage = cl_LogChangeActionMessage + this.listOfImplicitChangeActionPIDs.get(i);
			}
		}
		return cl_LogChangeActionMessage;
	}
}
