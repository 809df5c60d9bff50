/*
 * Describes a revision graph as a whole: its identity and attributes, access to its first node and
 * to all of its nodes, a scope managed through lists of node ids, variant value lookups per node
 * or per instance, and links to references and configurations. Every method declares Exception, so
 * callers must handle failures.
 */
package com.lanvebex.plm.xrevisiongraph.itf;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IxRevisionGraphMaster {

	/**
	 * Outcome codes for attaching, which keep a repeated attach and a cycle apart from a general
	 * error.
	 */
	public enum AttachStatus {
		ATTACHED, ALREADY_ATTACHED, CYCLE, ERROR
	}

	/**
	 * Detach outcomes likewise keep a repeated detach apart from errors.
	 */
	public enum DetachStatus {
		DETACHED, ALREADY_DETACHED, ERROR
	}

	public String getPhysicalID() throws Exception;

	public String getType() throws Exception;
	
	public String getName(Context context) throws Exception;
	
	public String getDisplayName(Context context) throws Exception;
	
	public String getAttributeValue(Context context, String attributeName) throws Exception;
	
	public IxRevisionGraphElement getFirstxRevision(Context context) throws Exception;
	
	public Map<String, IxRevisionGraphElement> getAllxRevisions(Context context) throws Exception;
	
	/**
	 * Scope is set and removed through lists of node ids, and each scope call returns a string
	 * map.
	 */
	public Map<String, String> setScope(Context context, List<String> nodePids) throws Exception;

	public Map<String, String> getScope(Context context) throws Exception;

	public Map<String, String> deleteScope(Context context, List<String> nodePids) throws Exception;

	public Map<String, String> getAvailableVariantValues(Context context, IxRevisionGraphElement node, String variantName) throws Exception;

	/**
	 * Same lookup as above, but the node is given by its id instead of as an object.
	 */
	public Map<String, String> getAvailableVariantValues(Context context, String nodePid, String variantName) throws Exception;

	public void updateTitles(Context context) throws Exception;
	
	public String getPrimaryReferencePID(Context context) throws Exception;

	public Set<String> getUsingReferencePIDs(Context context) throws Exception;
	/**
	 * Get the product configurations of the given object.
	 * 
	 * @param pid
	 *            id of the object for which the configurations
	 *            will be returned
	 */
	public Map<String, String> getProductConfigurations(Context context, String pid) throws Exception;

    public Map<String, String> getAvailableVariantValuesForOneInstance (Context context, String objInstId, String variantName, Map<String, String> nodesAndVariants, Map<String, String> VariantsAndValue, Map<String, String> nodesAndValues) throws Exception;

	public void getAllocatedModelVersionsForInstanceEffectivity(Context context, String instancePid, Set<String> allocatedHeaderPids) throws Exception;

}
