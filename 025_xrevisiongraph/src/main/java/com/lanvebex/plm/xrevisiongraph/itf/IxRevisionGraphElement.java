/*
 * Describes one node of a revision graph as callers see it: its identity and attribute lookups,
 * the allocation links it holds, and navigation to its graph master, its parent and its children.
 * Most calls take a database context, and every method declares Exception, so callers must handle
 * failures.
 */
package com.lanvebex.plm.xrevisiongraph.itf;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IxRevisionGraphElement {	
	
	/**
	 * Identity and type need no context, unlike the other lookups.
	 */
	public String getPhysicalID() throws Exception;
	
	public String getType() throws Exception;
	
    public String getNodeIndex(Context context)  throws Exception;
    
    public String getName(Context context) throws Exception ;
    
    public String getRevision(Context context)throws Exception;
    
    public String getAttributeValue(Context context, String attributeName) throws Exception;
    
    /**
     * Creation takes variant ids, while the selective delete below takes allocation ids.
     */
    public void createAllocations(Context context, List<String> electedVariantIds) throws Exception;

	public void deleteAllocations(Context context, List<String> selectedAllocationIds)  throws Exception;

	public void deleteAllAllocations(Context context)  throws Exception;

	public List<String> getAllocations(Context context) throws Exception;
	
	public IxRevisionGraphMaster getGraphMaster(Context context) throws Exception;
	
	public List<IxRevisionGraphElement> getChildrenAllocations(Context context) throws Exception;
	
	public Map<String, String> getAvailableVariantValues(Context context, String variantName) throws Exception;
		
	public IxRevisionGraphElement getImmediateParent(Context context) throws Exception;
	
	public List<IxRevisionGraphElement> getImmediateChildren(Context context) throws Exception;


}
