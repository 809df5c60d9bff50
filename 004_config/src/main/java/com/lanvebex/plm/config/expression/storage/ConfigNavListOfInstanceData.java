/*
 * Plain holder of string properties describing one instance and its reference; every field starts
 * null, callers set them directly, and no behaviour is attached.
 */
package com.lanvebex.plm.config.expression.storage;

/**
 * Object which contains a List of Instance properties
 *
 */
public class ConfigNavListOfInstanceData
{
	/** Instance */
	public String		instancePID							= null;
	public String		instanceID							= null;
	public String		instanceType						= null;
	public String		instanceHasConfigEffectivity		= null;
	public String		instanceExternalID					= null;
	public String		instanceHasConfigStaticMapping		= null;
	public String		instanceCompiledForm				= null;
	/** Reference */
	public String		referencePID						= null;
	/**
	 * Reference fields parallel the instance fields: physical and plain IDs, type, and further
	 * attributes, all kept as strings.
	 */
	public String		referenceID							= null;
	public String		referenceType						= null;
	public String		referenceRevision					= null;
	public String		referenceName						= null;
	public String		referenceExternalID					= null;
	public String		referenceEffectivityKind			= null;
	public String		referenceHasConfigContext			= null;
	public String		referenceV_Usage					= null;
	public String		referenceXCAD						= null;
	public String		referenceChgHistory					= null;
	public String		referenceAuthorityControl			= null;
	public String		referenceCfgItf						= null;
	public String		referenceCfgEffKind					= null;
}
