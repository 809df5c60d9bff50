/*
 * Declares how revision graphs are created, with or without a node header, how existing graph
 * masters and nodes are fetched in bulk from sets of physical ids into string-keyed maps, and how
 * the next element name is obtained.
 */
package com.lanvebex.plm.xrevisiongraph.itf;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IxRevisionGraphFactory {

	
	public IxRevisionGraphMaster createxRevisionGraph(Context context, String graphName) throws Exception;
	
	public IxRevisionGraphMaster createxRevisionGraph(Context context, String graphName, String graphNodeHeader)
			throws Exception;

	public Map<String, IxRevisionGraphMaster> retrieveGraphMasters(Context context, Set<String> pids)throws Exception ;
    
	public Map<String, IxRevisionGraphElement> retrieveGraphElements(Context context, Set<String> pids) throws Exception;
 
	public String getNextxRevisionElementName(Context context) throws Exception;

	

	

}
