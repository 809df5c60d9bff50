/*
 * Builds a strict single-revision configuration filter for one object, compiles it against that
 * object's graph master, and stores the compiled binary on the object. One select call reads the
 * revision, the precomputed-filter interface flag and the master's physical id. The XML expression
 * is built and compiled only when both the revision and the master id are non-empty. The interface
 * is then added if the flag reads FALSE, and the binary is written with a modify command. Trace
 * entry and exit bracket each method under the same category.
 */
package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.calnera.apps.domain.util.MqlUtil;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class xRevisionPrecomputedFilterManager 
{
    /**
     * Does nothing beyond emitting a trace entry and exit.
     */
    public xRevisionPrecomputedFilterManager() 
	{	
        ConfigTrace.TraceIn("xRevisionAdmin", "xRevisionPrecomputedFilterManager"); 
		ConfigTrace.TraceOut("xRevisionAdmin");
	}	
	
    /**
     * The pid is the only object id in the select and the target of both modify commands; any
     * exception from the select, compile or command calls propagates, and the closing TraceOut is
     * then not reached.
     */
    public void initializePrecomputedFilterBinary (Context context, String pid) throws Exception
	{
        ConfigTrace.TraceIn("xRevisionAdmin", "initializePrecomputedFilterBinary"); 
        
        ConfigTrace.Trace ("xRevisionAdmin", "xRevision PID                : "+pid);
        
        // One object 
        String[] ObjectList = new String[1];
        ObjectList[0] = pid;
        
        // Prepare select data
        StringList selectList = new StringList();
        selectList.add("revision");
        // Selecting an interface yields a flag string, tested against FALSE further down.
        selectList.add("interface[" + xRevisionStrings.itfPrecomputedFilter + "]");
		// Follows the revision-to-master relationship to its target's physical id, which the
		// compiler needs as its second input.
		selectList.add("from[" + xRevisionStrings.relRevToMaster + "].to.physicalid");        
        
        // Get the select data
		BusinessObjectWithSelectList bwsList = null;
        bwsList = BusinessObject.getSelectBusinessObjectData(context,ObjectList,selectList,false);

        // Iterate in the list to get the objects 
		BusinessObjectWithSelect swbo = null;
        String xRevision;
		String hasPrecomputedFilter;
		String graphMasterPid;
		// The loop runs once per returned row; with a single id passed in, that is the one object.
		int nb = bwsList.size();

        for(int i=0; i<nb; i++) 
		{
            swbo = (BusinessObjectWithSelect) bwsList.getElement(i);

            xRevision = swbo.getSelectData("revision");
			// The lookup keys must match the select strings exactly, or no data is returned.
			hasPrecomputedFilter = swbo.getSelectData("interface[" + xRevisionStrings.itfPrecomputedFilter + "]");      
			graphMasterPid = swbo.getSelectData("from[" + xRevisionStrings.relRevToMaster + "].to.physicalid");
            
			ConfigTrace.Trace ("xRevisionAdmin", "xRevision revision           : "+xRevision);
            ConfigTrace.Trace ("xRevisionAdmin", "xRevision precomputed filter : "+hasPrecomputedFilter);
            ConfigTrace.Trace ("xRevisionAdmin", "xRevision graph master PID   : "+graphMasterPid);
            
            // The revision feeds the Single element and the master id feeds the compiler; if
            // either is missing, nothing is written and only a trace line records it.
            if (xRevision != null && !xRevision.isEmpty() && graphMasterPid != null && !graphMasterPid.isEmpty() )
			{
                // We build the xml filter expression
                String xContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                xContent += "<CfgFilterExpression xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"urn:com:lanvebex:config\" xs:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\" >";
                xContent +="<FilterSelection SelectionMode=\"Strict\">";		
                xContent +="<XRevision>";						
                // For revision B this emits <Single Revision="B"/> inside a Strict selection.
                xContent +="<Single Revision=\"" + xRevision + "\"/>";
                xContent +="</XRevision>";
                xContent +="</FilterSelection>";
                xContent +="</CfgFilterExpression>";

                // We compile the filter
                ConfigFilterBinaryServices compiler = new ConfigFilterBinaryServices();
                String out = compiler.getCompiledFilterBinary(context, xContent, graphMasterPid); 
                
                // Add interface if not present
                if (hasPrecomputedFilter!=null && hasPrecomputedFilter.equalsIgnoreCase("FALSE") )
				{
                    String queryAddTemplates = "modify bus $1 add interface $2";
                    MqlUtil.mqlCommand(context, queryAddTemplates, new String[] {pid, xRevisionStrings.itfPrecomputedFilter});
                    ConfigTrace.Trace ("xRevisionAdmin", "The precomputed filter interface is added on the xRevisionElement");
                }
				else
				{
                    ConfigTrace.Trace ("xRevisionAdmin", "The xRevisionElement already has the precomputed filter interface");
                }  
                
                // Modify the binary filter
                MqlUtil.mqlCommand(context,"mod bus $1 $2 $3" ,new String[] {pid
                        , xRevisionStrings.FilterCompiledFormWrite
                        , out
                });
            }
			else
			{
                ConfigTrace.Trace ("xRevisionAdmin", "The xRevisionElement has issues with the attributes");
            }
        }        

         ConfigTrace.TraceOut("xRevisionAdmin"); 
	}
	
}
