package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.enovia.versioning.util.GraphSubsetMode;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Implementation for a xRevision graph Element.
 */
public class xRevisionGraphElement implements IxRevisionGraphElement
{
	/**
	 * Set once in the constructor. Every query in this class uses physicalID as its object id.
	 */
	protected String physicalID = null;
	protected String type       = null;
	
	/**
	 * Stores the values as given. Nothing is checked or read from the database here.
	 */
	public xRevisionGraphElement(String physicalID, String type)
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "xRevisionGraphElement");

		ConfigTrace.Trace("xRevisionAdmin", "PhysicalID : " + physicalID);
		ConfigTrace.Trace("xRevisionAdmin", "Type       : " + type);
		
		this.physicalID = physicalID;
		this.type       = type;
		
		ConfigTrace.TraceOut("xRevisionAdmin");
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// METHODS FOR ALL RETURNING FIXED ATTRIBUTES
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	
	public String getPhysicalID() throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getPhysicalID");

		ConfigTrace.Trace("xRevisionAdmin", "PhysicalID : " + physicalID);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return physicalID;
	}
	
	public String getType() throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getType");

		ConfigTrace.Trace("xRevisionAdmin", "Type : " + type);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return type;
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// METHODS FOR ALL RETURNING ATTRIBUTES THAT HAVE A READ ATTRIBUTE
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	
	public String getNodeIndex(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getNodeIndex");

		String nodeIndex = getAttributeValue(context, xRevisionStrings.NodeIndexAttrRead);

		ConfigTrace.TraceOut("xRevisionAdmin");
		return nodeIndex;
	}
	
	public String getName(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getName");

		String name = getAttributeValue(context, xRevisionStrings.NameAttrRead);

		ConfigTrace.TraceOut("xRevisionAdmin");
		return name;
	}
	
	public String getRevision(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getRevision");

		String seqNumber = getAttributeValue(context, xRevisionStrings.RevisionAttrRead);

		ConfigTrace.TraceOut("xRevisionAdmin");
		return seqNumber;
	}
	
	
	// -----------------------------------------
	// LOCAL UTILS
	// -----------------------------------------
	
	public String getAttributeValue(Context context, String attribute) throws Exception
	{
		String attributeValue = null;

		String [] oidsArray = new String[1];
		oidsArray[0] = physicalID;
		
		StringList selectables = new StringList();
		selectables.add(attribute);
		
		BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, oidsArray, selectables, false);
		
		int listSize = busObjectWithSelectList.size();
		
		// The query is for one id, so at most one row is read. null is returned when none comes
		// back.
		for (int i=0; i < listSize; i++)
		{
			BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
			attributeValue = busInfo.getSelectData(attribute);
		}
		
		ConfigTrace.Trace("xRevisionAdmin", attribute + " : " + attributeValue);
		
		return attributeValue;
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// ALLOCATIONS
	// ---------------------------------------------------------------------------------------------------------------------------------------------

	/*
	 *  the input parent elements must be scope of the current graph
	 *  the rel which defines an allocation is xRevisionAllocation (1 to many)
	 *  the rel is created on the current element, the parent is stored in the attributes of the rel
	 */

	public void createAllocations(Context context, List<String> listOfPhysicalIDsOfParents) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "createAllocations");

		// Check first if this element as already some allocations
		StringList listOfExistingxRevisionScopeRels = getExistingxRevisionScopeRels(context);

		// An element carries at most one allocation. A second call fails here, before the input is
		// even checked.
		if (listOfExistingxRevisionScopeRels != null && listOfExistingxRevisionScopeRels.size() > 0)
		{
			ConfigTrace.Trace("xRevisionAdmin", "Error, the xRevision graph element " + physicalID + " already has some allocations");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, the xRevision graph element " + physicalID + " already has some allocations");
		}
		
		if (listOfPhysicalIDsOfParents == null || listOfPhysicalIDsOfParents.size() == 0)
		{
			ConfigTrace.Trace("xRevisionAdmin", "Error, cannot create the allocations, the input is not correct");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, cannot create the allocations, the input is not correct");			
		}
		
		
		// Only one allocation allowed for now -----
		if ( listOfPhysicalIDsOfParents.size() > 1)
		{
			ConfigTrace.Trace("xRevisionAdmin", "Error, cannot create the allocations, the input is not correct");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, cannot create the allocations, the input is not correct");			
		}

		
		// The checks above leave exactly one entry.
		String physicalIDOfParent = listOfPhysicalIDsOfParents.get(0);


		// Check the input parent element
		// The parent element must be the scope or (one of) the ascendant(s) of the local current element
		
		IxRevisionGraphMaster graphMaster = getGraphMaster(context);
		
		Map<String, String> scopes = graphMaster.getScope(context);
		
		// Exactly one scope entry is required. The loop below then reads that single key and its
		// type.
		if (scopes == null || scopes.size() == 0 || scopes.size() > 1)
		{
			ConfigTrace.Trace("xRevisionAdmin", "Error, cannot create the allocations, the graph does not have a scope yet");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, cannot create the allocations, the graph does not have a scope yet");			
		}

		// only one element in the scope for now 
		
		String scopePID  = null;
		String scopeType = null;
		
		for(String key : scopes.keySet())
		{
			scopePID  = key;
			scopeType = scopes.get(scopePID);
		}
		
		ConfigTrace.Trace("xRevisionAdmin", "scopeType : " + scopeType + "  scopePID : " + scopePID);
		
		if (scopePID == null || scopePID.isEmpty() == true)
		{
			ConfigTrace.Trace("xRevisionAdmin", "Error, cannot create the allocations, impossible to get the physicalid of the scope of the graph");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, cannot create the allocations, impossible to get the physicalid of the scope of the graph");			
		}
		
		
		boolean isToProduct                  = false;
		String  physicalIDScopeOfParent      = null;
		String  scopeTypeOfThisParentElement = null;
		String  statusOfParent               = null;
		
		// Read the type, state and scope of the parent to verify that the state is not Obsolete
		String [] oidsArray = new String[1];
		oidsArray[0] = physicalIDOfParent;
		
		StringList selectables = new StringList();
		selectables.add("type");
		selectables.add("current");
		selectables.add("to[Main Product].from.physicalid");
		selectables.add("to[Products].from.physicalid");
		
		BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, oidsArray, selectables, false);
		
		int listSize = busObjectWithSelectList.size();
		
		for (int i=0; i < listSize; i++)
		{
			BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
			scopeTypeOfThisParentElement = busInfo.getSelectData("type");
			statusOfParent               = busInfo.getSelectData("current");
			// Main Product is read first, and Products only when the Main Product side is missing
			// or empty. If no row comes back, all four values stay null and the validation below
			// rejects the parent.
			physicalIDScopeOfParent      = busInfo.getSelectData("to[Main Product].from.physicalid");
			if (physicalIDScopeOfParent == null || physicalIDScopeOfParent.isEmpty() == true)
			{
				// This is for the products in case they have a Multi Rep
				// Example :   Reconstructed +* Logic <-- MultiRep of <-- Logic
				physicalIDScopeOfParent  = busInfo.getSelectData("to[Products].from.physicalid");
			}
		}
		
		ConfigTrace.Trace("xRevisionAdmin", "parentElementType : " + scopeTypeOfThisParentElement + "  status : " + statusOfParent);
		
		// the input parent element must be the scope or (one of) the ascendant(s) of the local current element
		// in the case the scope is a Model the ascendants (Model Version) or the Model if allocated, must be prior to the input parent model version 
		
		boolean isAllocatedElementValid = false;
		
		// Only kinds of Model and kinds of masterType are accepted as scopes. Any other scope type
		// leaves isAllocatedElementValid false and ends in the exception below.
		if (ConfigInfraDicoAccess.isKindOfType(context, scopeType, "Model") == true)
		{
			// Case when the scope is a Model 

			// Check that the input parent Element is a Model Version which belongs to the Model
			if (ConfigInfraDicoAccess.isKindOfType(context, scopeTypeOfThisParentElement, "Products") == true)
			{
				if (scopePID.equals(physicalIDScopeOfParent) == true)
				{
					// Model Version status must not be obsolete
					
					if (statusOfParent == null || statusOfParent.equals("Obsolete") == true)
					{
						ConfigTrace.Trace("xRevisionAdmin", "the input parent element is a Model Version but is obsolete");
					}
					else
					{
						ConfigTrace.Trace("xRevisionAdmin", "the input parent element is of correct type (" + scopeTypeOfThisParentElement + ") to be used as allocation");
						isAllocatedElementValid = true;
						// isToProduct is only set in the Model branch. Allocations under a master
						// scope pass false to the manager.
						isToProduct             = true;
					}
				}
				else
				{
					ConfigTrace.Trace("xRevisionAdmin", "the input parent element is a Model Version but is not in the Model that is scope of this graph");
				}
			}
			else
			{
				ConfigTrace.Trace("xRevisionAdmin", "the input parent element is not a Model Version when the scope of this graph is a Model");
			}
		}
		else if (ConfigInfraDicoAccess.isKindOfType(context, scopeType, xRevisionStrings.masterType) == true)
		{
			// case when the scope is a xRevision Master

			// check that the input Element is a xRevision
			if (ConfigInfraDicoAccess.isKindOfType(context, scopeTypeOfThisParentElement, xRevisionStrings.revisionType) == true)
			{
				// Make the following call to create the graph element object
				IxRevisionGraphFactory xRevGraphFactory = xRevisionGraphFactory.getIxRevisionGraphFactory(context);
				
				Set<String> physicalIDs = new HashSet<String>();
				physicalIDs.add(physicalIDOfParent);
				
				Map<String, IxRevisionGraphElement> xRevisionGraphElements = xRevGraphFactory.retrieveGraphElements(context, physicalIDs);
				
				// The parent must resolve to a graph element whose master is the graph's scope. A
				// null element or null master also leaves the allocation invalid.
				IxRevisionGraphElement parentElement = xRevisionGraphElements.get(physicalIDOfParent);
				
				if (parentElement != null)
				{
					IxRevisionGraphMaster parentElementMasterRule = parentElement.getGraphMaster(context);
					
					if (parentElementMasterRule != null && scopePID.equals(parentElementMasterRule.getPhysicalID()) == true)
					{
						isAllocatedElementValid = true;
						ConfigTrace.Trace("xRevisionAdmin", "the input parent element is of correct type (" + scopeTypeOfThisParentElement + ") to be used as allocation");
					}
				}
			}
			else
			{
				ConfigTrace.Trace("xRevisionAdmin", "the input parent element is not a xRevision");
			}
		}

		if (isAllocatedElementValid == false)
		{
			ConfigTrace.Trace("xRevisionAdmin", "Error, the input parent element given to allocate the current graph element is not part of a parent graph or is obsolete");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, the input parent element given to allocate the current graph element is not part of a parent graph or is obsolete");
		}		
		
		
		// at this point we have validated that we can create the relationship rel between the current element to allocate and the parent allocated element 
		
		
		// Now we must check if this new allocation shall not create a cross where the session has deleted an allocation on another element
		// and now adding an allocation on the current element

		// get the parent graph from the scope of the graph and all its allocated elements
		// this graph will be the list of all its sub graphs mapped per parent

		try
		{
			List<String> listOfScopeTypes = new ArrayList<String>();
			listOfScopeTypes.add(scopeType);
			
			List<String> listOfScopePIDs = new ArrayList<String>();
			listOfScopePIDs.add(scopePID);

			// build if it exists the current version of the parent graph for this graph
			
			Map<String, IxRevisionGraphElement> xRevisions = graphMaster.getAllxRevisions(context);

			Set<String> keys = xRevisions.keySet();				
			// Every revision of this graph is checked. This element is checked with its simulated
			// parent and the others with the first of their existing allocations. Revisions
			// without an allocation are skipped.
			for(String key : keys)
			{
				ConfigTrace.Trace("xRevisionAdmin", "checking for element " + key);
				
				String allocation = null;
				
				if (key.equals(physicalID) == true)
				{
					// The current local element must be allocated first, we simulate its allocation to check for a possible cross
					allocation = physicalIDOfParent;
				}
				else
				{
					IxRevisionGraphElement xRevisionGraphElement = xRevisions.get(key);
	
					if (xRevisionGraphElement != null)
					{
						List<String> listOfAllocations = xRevisionGraphElement.getAllocations(context);
	
						if (listOfAllocations != null && listOfAllocations.size() > 0)
						{
							// only one allocation for now
							allocation = listOfAllocations.get(0);
						}
					}
				}
	
				if (allocation != null)
				{
					checkForCrossAllocation(context, key, allocation, physicalIDOfParent, listOfScopeTypes, listOfScopePIDs);
				}
			}
		}
		catch (Exception e)
		{
			// This only closes the trace scope before passing the failure on.
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw e;
		}
		
		
		// values are ok, then we can connect the current element to the parent in terms of allocation
		
		String relCreationMCLCmd = "add connection $1 owner $2 from $3 to $4 select $5 dump $6";
		
		String username = ConfigContextUtil.getLoggedInUsername(context);
		
		// The from and to ends are both this element. The parent is recorded only through the
		// attributes set below. "select physicalid dump |" makes the command print the new
		// relationship's physicalid, which becomes result.
		String result = MqlUtil.mqlCommand(context, relCreationMCLCmd, new String[] {xRevisionStrings.relxRevisionAllocation,
																					 username,
																					 physicalID,
																					 physicalID,
                                                                                     "physicalid", "|"});
		
		ConfigTrace.Trace("xRevisionAdmin", "relationship creation result : " + result);

		// set the attributes on the allocation relationship to be able to filter on them 
		// the explain statement : from[xRevisionAllocation] dblink from relationship attributes is not working on bulk explain 
				
		String relAttributesMCLCmd = "mod connection $1 $2 $3 $4 $5";
		// result is used directly as the relationship id, so the command above must keep a single
		// physicalid select.
		MqlUtil.mqlCommand(context, relAttributesMCLCmd, new String[] {result,
				                                                       xRevisionStrings.targetPIDAttrWrite, 
				                                                       physicalIDOfParent,
				                                                       xRevisionStrings.targetTypeAttrWrite, 
				                                                       scopeTypeOfThisParentElement});

		ConfigTrace.Trace("xRevisionAdmin", "Graph Element (" + physicalID + ") connected to the parent Graph Element (" + physicalIDOfParent + "  type " + scopeTypeOfThisParentElement + ") with a " + xRevisionStrings.relxRevisionAllocation + " rel (PID : " + result + ")");
		
		// Handle on this new allocation to perform requested allocation actions on the current graph and its sub-graphs

		try
		{
			// This runs only after the relationship exists and its target attributes are set, so
			// the manager sees the new allocation. If it throws, the relationship created above is
			// not removed here.
			xRevisionAllocationManager xRevAllocationMgr = new xRevisionAllocationManager();
			xRevAllocationMgr.createAllocation(context, this, graphMaster, physicalIDOfParent, scopeTypeOfThisParentElement, isToProduct);
			xRevAllocationMgr.updateScopeStatus(context, graphMaster);
		}
		catch (Exception e)
		{
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw e;
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return;
	}

	/*
	 * elementPID         : the PID of the element whose ancestors are checked for existing allocations
	 * scopeAllocation    : the allocation (existing or simulated) of elementPID, a cross exists if it is reached in the parent graph from another allocation
	 * newParentPID       : the PID of the parent element of the element we want to allocate, this value is used to fill the map of simulated allocations
	 * listOfScopeTypes   : the type of the scope of the graph (Model, Model Version or xRevision Master) 
	 * listOfScopePIDs    : the PID of the scope of the graph (no support for multiple elements in the scope so this is a list of one element for now)
	 *  
	 */
	
	private void checkForCrossAllocation(Context context, String elementPID, String scopeAllocation, String newParentPID, List<String> listOfScopeTypes, List<String> listOfScopePIDs) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "checkForCrossAllocation");
		
		if (elementPID == null || elementPID.isEmpty() == true)
		{
			ConfigTrace.Trace("xRevisionAdmin", "null input");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("null input for checkForCrossAllocation");
		}
		
		// Passing null scope types selects the versioning-services branch of
		// getParentsInBackOrder. An empty result means no ancestor, and the allocation is accepted
		// without further checks.
		List<String> listOfParentsInBackOrder = getParentsInBackOrder(context, elementPID, null);
		
		if (listOfParentsInBackOrder.size() == 0)
		{
			// there is no parent element, adding the allocation is allowed for now
			ConfigTrace.Trace("xRevisionAdmin", "The current element " + elementPID + " does not have any ancestor in the graph, creating the allocation is allowed for now");
		}
		else
		{
			Map<String, String> mapOfAllocations = new HashMap<String, String>();

			// we here simulate the chain of allocations : allocations of all the parents of the eventual allocated parent are simulated as allocated on the current parent of the allocated parent 
			// the final case is when the element to allocate is allocated and also its direct parent is allocated
			// the first key / value in the map will be the allocation of the current element, we use already in input the value because allocation is already not done 

			// the current element is one of the parents in case it has a parent allocated, it must exist physically in the parent graph
			// Model Version case : exists only if it has a parent and this parent is allocated 
			HashSet<String> setOfParentsForAllocations = new HashSet<String>(listOfParentsInBackOrder);
			
			// This tests physicalID, the element being allocated, not elementPID. Its allocation
			// does not exist yet, so newParentPID stands in for it. It is then removed from the
			// set so the database is not queried for it.
			if (setOfParentsForAllocations.contains(physicalID) == true)
			{
				mapOfAllocations.put(physicalID, newParentPID);
				ConfigTrace.Trace("xRevisionAdmin", "The element " + physicalID + " has one simulated allocation to " + newParentPID);

				setOfParentsForAllocations.remove(physicalID);
			}
			
			
			if (setOfParentsForAllocations.size() > 0)
			{
				String [] parentPIDs = new String[setOfParentsForAllocations.size()];
				
				Iterator it = setOfParentsForAllocations.iterator();
				
				int i=0;
				while(it.hasNext())
				{
					String parentPID = (String) it.next();
					parentPIDs[i]    = parentPID;
					i++;
				}
				
				StringList selectables = new StringList();
				selectables.add("physicalid");
				// This is the target PID attribute of each outgoing allocation relationship of
				// each ancestor.
				selectables.add("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
	
				BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, parentPIDs, selectables, false);
				
				int listSize = busObjectWithSelectList.size();
				
				for (int i1=0; i1 < listSize; i1++)
				{
					BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i1);
					
					// Rows are matched by the physicalid read back, so the iteration order of the
					// set used to build parentPIDs does not matter.
					String parentPID = busInfo.getSelectData("physicalid");
					StringList listOfAllocations = busInfo.getSelectDataList("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
					
					// A parent with no allocation adds nothing and one with exactly one adds its
					// target. More than one aborts the whole check.
					if (listOfAllocations != null && listOfAllocations.size() == 0)
					{
						ConfigTrace.Trace("xRevisionAdmin", "The element " + parentPID + " does not have any allocation");
					}
					else if (listOfAllocations != null && listOfAllocations.size() == 1)
					{
						ConfigTrace.Trace("xRevisionAdmin", "The element " + parentPID + " has one allocation to " + listOfAllocations.get(0));
						
						mapOfAllocations.put(parentPID, listOfAllocations.get(0));
					}
					else if (listOfAllocations != null && listOfAllocations.size() > 1)
					{
						// Should not happen
						
						ConfigTrace.Trace("xRevisionAdmin", "The element " + parentPID + " has multiple allocations " + listOfAllocations + " this case is not supported");						
						ConfigTrace.TraceOut("xRevisionAdmin");
						throw new Exception("The element " + parentPID + " has multiple allocations " + listOfAllocations + " this case is not supported");
					}
				}
			}

			// now the map of allocations per element is filled, we need to check if this map will not have a cross which is the case when more than one element is allocated to the same element 

			if (mapOfAllocations.size() == 0)
			{
				// case when no parent of the current allocated parent element is allocated and  when the current allocated parent is not allocated
				ConfigTrace.Trace("xRevisionAdmin", "None of the parents of the current element has allocation, creating the allocation is allowed");
			}
			else
			{
				ConfigTrace.Trace("xRevisionAdmin", "Now check that the existing allocations will not cross with the one to create");

				// build if it exists the current version of the parent graph for this graph

				Map<String, String> mapOfParentGraph = buildParentGraph(context, listOfScopeTypes, listOfScopePIDs);

				Set<String> keys = mapOfAllocations.keySet();
				
				for(String elementToAllocate : keys)
				{
					String initialElement = mapOfAllocations.get(elementToAllocate);
					
					if (initialElement != null)
					{
						String newCurrent = initialElement;
						String parent     = null;
						
						do
						{
							// Walk up from the allocation target through mapOfParentGraph. Only
							// its ancestors are compared with scopeAllocation, not the target
							// itself. Example: with the map {B3: B0, B0: B1} and scopeAllocation
							// B1, a target of B3 reaches B0 and then B1, so the exception is
							// thrown. A target of B1 finds no parent and passes.
							parent = mapOfParentGraph.get(newCurrent);
							
							if (parent != null)
							{
								if (parent.equals(scopeAllocation) == true)
								{
									ConfigTrace.Trace("xRevisionAdmin", "Allocating element " + physicalID + " to " + newParentPID + " will cross the existing allocation between " + elementToAllocate + " already allocated to " + newCurrent);
					
									
									ConfigTrace.TraceOut("xRevisionAdmin");
									
									throw new Exception("Allocating element " + physicalID + " to " + newParentPID + " will cross the existing allocation between " + elementToAllocate + " already allocated to " + newCurrent);
								}
								else
								{
									newCurrent = parent;
								}
							}
						}
						while (parent != null);
					}
				}
			}
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	
	/*
	 * Return the mapOfParentGraph (key child element, value ancestor of this child)
	 */
	private HashMap<String, String> buildParentGraph(Context context, List<String> listOfScopeTypes, List<String> listOfScopePIDs) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "buildParentGraph");
		
		HashMap<String, String> mapOfParentGraph = new HashMap<String, String>();
		
		
		// only one element in the scope for now
		
		if (listOfScopePIDs == null || listOfScopePIDs.size() != 1)
		{
			// With zero or several scope PIDs an empty map is returned, and no cross can then be
			// found.
			ConfigTrace.Trace("xRevisionAdmin", "mapOfParentGraph : " + mapOfParentGraph);
			ConfigTrace.TraceOut("xRevisionAdmin");
			return mapOfParentGraph;
		}

		String physicalIDOfScope = listOfScopePIDs.get(0);
		
		// Any kind of "Model" selects this branch. Every other scope type is handled
		// as an xRevision Master.
		if (listOfScopeTypes != null && listOfScopeTypes.size() == 1 && ConfigInfraDicoAccess.isKindOfType(context, listOfScopeTypes.get(0), "Model") == true)
		{
			// case where the scope is a Model 
			// ex : Model A Mdv2 ( /    derived from Model A Mdv0
			//    -> Model A Mdv0 <-/   derived from Model A Mdv1 which is allocated to Model B Mdv0 
			// 	         v             derived from Model B Mdv1 which is allocated to Model B Mdv3 
			//    -> Model A Mdv1
			//           v
			//    -> Model B Mdv1 ( /    derived from Model B Mdv0
			//    -> Model B Mdv0 <-/                
			//           v
			//    -> Model B Mdv3

			// we need first to retrieve the Models that are involved in this Models estates, either as scope (from[Main Product]) or as allocations (from[Products])
			
			ConfigTrace.Trace("xRevisionAdmin", "case where the parent graph is Model / Model Version");

			// This is a set, so a Model reached through both Main Product and Products is read
			// only once.
			HashSet<String> listOfModelsInvolvedPIDs = new HashSet<String>();

			String [] oidsArray = new String[1];
			oidsArray[0]  = physicalIDOfScope;
			
			StringList selectables = new StringList();
			selectables.add("from[Main Product].to.physicalid");
			selectables.add("from[Products].to.physicalid");

			BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, oidsArray, selectables, false);
			
			int listSize = busObjectWithSelectList.size();
			
			for (int i=0; i < listSize; i++)
			{
				BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
				
				StringList listOfMainModels = busInfo.getSelectDataList("from[Main Product].to.physicalid");
				
				for (int j=0; j < listOfMainModels.size(); j++)
				{
					listOfModelsInvolvedPIDs.add(listOfMainModels.get(j));
				}
				
				StringList listOfAllocatedModels = busInfo.getSelectDataList("from[Products].to.physicalid");
				
				for (int j=0; j < listOfAllocatedModels.size(); j++)
				{
					listOfModelsInvolvedPIDs.add(listOfAllocatedModels.get(j));
				}
			}
			
			int size = listOfModelsInvolvedPIDs.size();
			
			if (size > 0)
			{
				String [] listOfAllInvolvedModels = new String[size];
				
				Iterator it = listOfModelsInvolvedPIDs.iterator();
				
				int j=0;
				while(it.hasNext())
				{
					String modelPID = (String) it.next();
					listOfAllInvolvedModels[j]    = modelPID;
					j++;
				}
				
				// read the derivation parent of each involved Model Version
				
				selectables = new StringList();
				selectables.add("physicalid");
				selectables.add("to[Main Derived].from.physicalid");

				busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, listOfAllInvolvedModels, selectables, false);
				
				listSize = busObjectWithSelectList.size();
				
				for (int i=0; i < listSize; i++)
				{
					BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
					
					String currentPID = busInfo.getSelectData("physicalid");
					String ancestor   = busInfo.getSelectData("to[Main Derived].from.physicalid");
					
					// Elements without a derivation parent get no entry, which is what ends the
					// upward walk in checkForCrossAllocation.
					if (currentPID != null && currentPID.isEmpty() == false && ancestor != null &&  ancestor.isEmpty() == false)
					{
						mapOfParentGraph.put(currentPID, ancestor);
					}
				}
			}

		}
		else
		{
			// case where the scope is a xRevision Master 

			// ver C (  /   <evolution>  derived from  ver B   
			// ver B <-/    <derivative> derived from  ver E
			// ver E        <evolution>  derived from  ver A 
			// ver A

			
			String [] oidsArray = new String[1];
			oidsArray[0]  = physicalIDOfScope;
			
			StringList selectables = new StringList();
			selectables.add("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
			selectables.add("to[" + xRevisionStrings.relRevToMaster + "].from.type");


			BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, oidsArray, selectables, false);
			
			int listSize = busObjectWithSelectList.size();
			
			for (int i=0; i < listSize; i++)
			{
				BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
				
				StringList listOfMastersPIDs = busInfo.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.physicalid");
				StringList listOfMastersType = busInfo.getSelectDataList("to[" + xRevisionStrings.relRevToMaster + "].from.type");				
				
				if (listOfMastersPIDs != null && listOfMastersPIDs.size() > 0)
				{
					if (listOfMastersType != null && listOfMastersType.size() > 0)
					{
						// Only the first element linked to the scope by relRevToMaster seeds
						// getGraph. The type list is checked for emptiness but not read.
						String masterPIDThisCurrent = listOfMastersPIDs.get(0);
					
						// Now we have the master, we can get the versioningServices in order to get the tree
					
						IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
					
						List<ENOVersioningVersion> listOfVersions = versioningServices.getGraph(context, masterPIDThisCurrent);

						if(listOfVersions != null && listOfVersions.size() > 0)
						{
							for (int j=0; j < listOfVersions.size(); j++)
							{
								ENOVersioningVersion version = (ENOVersioningVersion) listOfVersions.get(j);
								
								if (version != null)
								{
									String currentPID     = version.getPhysicalId();
									String ancestorsTrace = "";
									String ancestorPhyId  = "";
									
									List listOfAncestors = version.getPrimaryVersionGraph();
						
									if(listOfAncestors != null)
									{
										int nbAncestors =listOfAncestors.size();
										
										// The map keeps one parent per child, so each version may
										// have at most one ancestor. More than one aborts the
										// whole build.
										if (nbAncestors > 1)
										{
											// not supported for now
											ConfigTrace.Trace("xRevisionAdmin", "The element " + currentPID + " has multiple ancestors, this case is not supported");
											ConfigTrace.TraceOut("xRevisionAdmin");
											throw new Exception("The element " + currentPID + " has multiple ancestors, this case is not supported");
										}
										
										for (int k=0; k < nbAncestors; k++)
										{
											ENOVersioningAncestor versioningAncestor = (ENOVersioningAncestor) listOfAncestors.get(k);
						
											if (versioningAncestor != null)
											{
												ancestorPhyId =  versioningAncestor.getAncestorPhyId();
												
												ENOVersioningSemanticRelationType type = versioningAncestor.getType();
												
												
												if (ancestorsTrace.isEmpty() == false)
												{
													ancestorsTrace = ancestorsTrace + ", ";
												}
												
												if (type == ENOVersioningSemanticRelationType.EVOLUTION)
												{
													ancestorsTrace = ancestorsTrace +  ancestorPhyId  + "<evolution>";
												}
												else if (type == ENOVersioningSemanticRelationType.DERIVATIVE)
												{
													ancestorsTrace = ancestorsTrace +  ancestorPhyId + "<derivative>";
												}
												
												// Both evolution and derivative ancestors are
												// recorded. The relation type only changes the trace
												// text.
												mapOfParentGraph.put(currentPID, ancestorPhyId);												
											}
										}
									}
									
									if (ancestorsTrace.isEmpty() == false)
									{
										ConfigTrace.Trace("xRevisionAdmin", "Element : " + currentPID + "   Ancestors : " + ancestorsTrace);
									}
									else
									{
										ConfigTrace.Trace("xRevisionAdmin", "Element : " + currentPID + "   has no ancestor");							
									}
								}
							}
						}
					}
				}
			}
		}

		ConfigTrace.Trace("xRevisionAdmin", "mapOfParentGraph : " + mapOfParentGraph);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return mapOfParentGraph;
	}

	private List<String> getParentsInBackOrder(Context context, String elementPID, List<String> listOfScopeTypes) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getParentsInBackOrder");
		
		ArrayList<String> listOfParentsInBackOrder = new ArrayList<String>();
		
		if (listOfScopeTypes != null && listOfScopeTypes.size() == 1 && listOfScopeTypes.get(0).equals("Model") == true)
		{
			// case where the scope is a Model 

			ConfigTrace.Trace("xRevisionAdmin", "case where the parent graph is Model / Model Version");

			String parentModel = null;
			
			// Follows Main Derived one step per query until an element has no parent. Each
			// ancestor found is appended, so the list runs from nearest to farthest. Example: Mdv3
			// derived from Mdv0, itself derived from Mdv1, gives [Mdv0, Mdv1] for Mdv3.
			do
			{
				String [] oidsArray2 = new String[1];
				oidsArray2[0]        = elementPID;
				
				StringList selectables2 = new StringList();
				selectables2.add("to[Main Derived].from.physicalid");
				
				BusinessObjectWithSelectList busObjectWithSelectList2 = BusinessObject.getSelectBusinessObjectData(context, oidsArray2, selectables2, false);
				
				int listSize2 = busObjectWithSelectList2.size();
				
				for (int i=0; i < listSize2; i++)
				{
					BusinessObjectWithSelect busInfo2 = (BusinessObjectWithSelect) busObjectWithSelectList2.getElement(i);
					
					parentModel = busInfo2.getSelectData("to[Main Derived].from.physicalid");
				}
				
				ConfigTrace.Trace("xRevisionAdmin", "current Model Version : " + elementPID + "   parent Model Version : " + parentModel);
				
				if (parentModel != null && parentModel.isEmpty() == false)
				{
					listOfParentsInBackOrder.add(parentModel);
				}
				
				elementPID = parentModel;
			}
			while (parentModel != null && parentModel.isEmpty() == false);
		}
		else
		{
			// xRevision case
			// For now just calling the function getGraphSubSet

			IVersioningServices versioningServices = VersioningFactory.getVersioningServices();

			// scan all the semantic relation types
			List<ENOVersioningSemanticRelationType> listOfRelTypes = new ArrayList<ENOVersioningSemanticRelationType>();
			listOfRelTypes.add(ENOVersioningSemanticRelationType.ALL);

			LinkedList<ENOVersioningVersion> listOfParentVersions = versioningServices.getGraphSubset(context, elementPID, GraphSubsetMode.ASCENDANT, listOfRelTypes);

			// build the list of parents and not parent child adjacency

			for (int i =listOfParentVersions.size()-1; i >= 0; i--)
			{
				ENOVersioningVersion version  = (ENOVersioningVersion) listOfParentVersions.get(i);
				String               parentID = version.getPhysicalId();
				ConfigTrace.Trace("xRevisionAdmin", "listOfParentsInBackOrder  i : " + i + "  PID : " + parentID);

				listOfParentsInBackOrder.add(parentID);
			}
		}
		
		ConfigTrace.Trace("xRevisionAdmin", "listOfParentsInBackOrder : " + listOfParentsInBackOrder);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return listOfParentsInBackOrder;
	}
	
	/**
	 * delete all the allocations
	 */
	
	public void deleteAllAllocations(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "deleteAllAllocations");

		// A null filter removes every allocation. It throws if the element has none.
		deleteAllocations(context, null);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
	}
	
	public void deleteAllocations(Context context, List<String> listOfPhysicalIDsOfParents) throws Exception 
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "deleteAllocations");

		StringList listOfParentPIDs   = new StringList();
		StringList listOfParentTypes  = new StringList();
		
		StringList listOfExistingxRevisionScopeRels = getExistingxRevisionScopeRels(context, listOfParentPIDs, listOfParentTypes);

		if (listOfExistingxRevisionScopeRels != null && listOfExistingxRevisionScopeRels.size() > 0)
		{
			IxRevisionGraphMaster graphMaster = getGraphMaster(context);
			
			for (int i=0 ; i < listOfExistingxRevisionScopeRels.size() ; i++)
			{
				boolean isToProduct = false;

				// The three lists come from one select on the same relationships and are read with
				// the same index i.
				String physicalIDOfParent = listOfParentPIDs.get(i);
				String parentType         = listOfParentTypes.get(i);
				String relationshipPID    = listOfExistingxRevisionScopeRels.get(i);
				
				// A null filter removes every allocation. A filter that matches none removes
				// nothing and raises no error.
				if (listOfPhysicalIDsOfParents == null || listOfPhysicalIDsOfParents.contains(physicalIDOfParent) == true)
				{

					if (ConfigInfraDicoAccess.isKindOfType(context, parentType, "Products") == true)
					{
						isToProduct = true;
					}
					
					
					// Handle on this allocation to iterate on the Products estate and perform requested allocation actions 

					try
					{
						xRevisionAllocationManager xRevAllocationMgr = new xRevisionAllocationManager();
						// The manager is called before the disconnect, while the relationship
						// still exists. updateScopeStatus is called after it, so the status
						// reflects the removal. An exception stops the loop, leaving the
						// allocations already handled deleted.
						xRevAllocationMgr.deleteAllocation(context, this, graphMaster, physicalIDOfParent, isToProduct);

						ConfigTrace.Trace("xRevisionAdmin", "Deleting allocation (" + relationshipPID + ") for the xRevision graph element " + physicalID);

						String [] relationshipIDs = new String[1];
						relationshipIDs[0] = relationshipPID;

						DomainRelationship.disconnect(context, relationshipIDs, false);

                        xRevAllocationMgr.updateScopeStatus(context, graphMaster);
					}
					catch (Exception e)
					{
						ConfigTrace.TraceOut("xRevisionAdmin");
						throw e;
					}
				}
				else
				{
					ConfigTrace.Trace("xRevisionAdmin", "the allocation " + physicalIDOfParent + " is not to be removed");
				}
				
			}
		}
		else
		{
			// This is thrown whenever the element has no allocation at all, even when a filter was
			// given.
			ConfigTrace.Trace("xRevisionAdmin", "Error, the xRevision graph element " + physicalID + " does not have any allocation");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, the xRevision graph element " + physicalID + " does not have any allocation");
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	
	/**
	 * For the current element, get all its allocations 
	 */
	
	public List<String> getAllocations(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getAllocations");

		ArrayList<String> listOfParents = new ArrayList<String>();
		
		StringList localListOfParentPIDs = new StringList();
		StringList localListOfParentTypes = new StringList();
		
		getExistingxRevisionScopeRels(context, localListOfParentPIDs, localListOfParentTypes);

		if (localListOfParentPIDs.size() > 0)
		{
			// This returns the target PID attribute values, the parent elements, not the
			// relationship ids. The list is empty when there is no allocation.
			listOfParents.addAll(localListOfParentPIDs);
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return listOfParents;
	}
	
	
	
	private StringList getExistingxRevisionScopeRels(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getExistingxRevisionScopeRels");

		// Null lists make the query skip the target attributes and return only the relationship
		// ids.
		StringList listOfExistingxRevisionScopeRels = getExistingxRevisionScopeRels(context, null, null);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return listOfExistingxRevisionScopeRels;
	}
	
	public StringList getExistingxRevisionScopeRels(Context context, StringList listOfParentPIDs, StringList listOfParentTypes) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getExistingxRevisionScopeRels");

		StringList localListOfExistingxRevisionScopeRels = null;
		
		String [] oidsArray = new String[1];
		oidsArray[0] = physicalID;
		
		StringList selectables = new StringList();

		selectables.add("from[" + xRevisionStrings.relxRevisionAllocation + "].physicalid");

        // The target attributes are only selected when both output lists are supplied. Otherwise
        // only relationship ids are read.
        if (listOfParentPIDs != null && listOfParentTypes != null)
        {
            selectables.add("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
            selectables.add("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetTypeAttrRead);
        }
		
		BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, oidsArray, selectables, false);
		
		int listSize = busObjectWithSelectList.size();
		
		for (int i=0; i < listSize; i++)
		{
			BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
			
			// This stays null when the query returns no row. Callers test for both null and empty.
			localListOfExistingxRevisionScopeRels          = busInfo.getSelectDataList("from[" + xRevisionStrings.relxRevisionAllocation + "].physicalid");
            
            if (listOfParentPIDs != null && listOfParentTypes != null)
            {
                StringList localListOfParentPIDs = busInfo.getSelectDataList("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
                StringList localListOfParentTypes = busInfo.getSelectDataList("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetTypeAttrRead);
                
                // Values are appended, so callers pass empty lists to keep them aligned index by
                // index with the returned relationship ids.
                listOfParentPIDs.addAll(localListOfParentPIDs);
                listOfParentTypes.addAll(localListOfParentTypes);
                
                ConfigTrace.Trace("xRevisionAdmin", "localListOfParentPIDs : " + localListOfParentPIDs);
                ConfigTrace.Trace("xRevisionAdmin", "listOfParentTypes     : " + listOfParentTypes);
            }			
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return localListOfExistingxRevisionScopeRels;
	}
	
	
	// -----------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the Master Rule parent of the current element
	 */
	public IxRevisionGraphMaster getGraphMaster(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getGraphMaster");

		IxRevisionGraphMaster graphMaster = null;
		
		String [] oidsArray = new String[1];
		oidsArray[0] = physicalID;
		
		StringList selectables = new StringList();
		selectables.add("from[" + xRevisionStrings.relRevToMaster + "].to.physicalid");
		selectables.add("from[" + xRevisionStrings.relRevToMaster + "].to.type");
		
		BusinessObjectWithSelectList busObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, oidsArray, selectables, false);
		
		int listSize = busObjectWithSelectList.size();
		
		for (int i=0; i < listSize; i++)
		{
			BusinessObjectWithSelect busInfo = (BusinessObjectWithSelect) busObjectWithSelectList.getElement(i);
			
			String physicalIDOfParent = busInfo.getSelectData("from[" + xRevisionStrings.relRevToMaster + "].to.physicalid");
			String typeOfParent       = busInfo.getSelectData("from[" + xRevisionStrings.relRevToMaster + "].to.type");
			
			// null is returned when no relRevToMaster link carries both a physicalid and a type.
			// Each call builds a new master object from a fresh read.
			if (physicalIDOfParent != null && physicalIDOfParent.isEmpty() == false && typeOfParent != null && typeOfParent.isEmpty() == false)
			{
				// No need to delete the cache of xRevision in the master
				// the functional goal is to always read the up to date structure in the master
				
				graphMaster = new xRevisionGraphMaster(physicalIDOfParent, typeOfParent);
			}
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return graphMaster;
	}
	
	
	public List<IxRevisionGraphElement> getChildrenAllocations(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getChildrenAllocations");

		List<IxRevisionGraphElement> listOfChildren = new ArrayList<IxRevisionGraphElement>();
		
		// here we look for elements which carry an Allocation rel whose target is the current element 
		// for now we neither filter on the parent type and allocation type, need to check for those attributes on the target of the rel
		// need to do a MQL query in order to get allocation from Model to Product for example because they exist 

		RelationshipQuery query = new RelationshipQuery();
		
        // "*" searches every vault.
        query.setVaultPattern("*");
        query.setRelationshipType(xRevisionStrings.relxRevisionAllocation);
        // This matches allocation relationships whose target PID attribute names this element.
        // Each child is read from the relationship's to end.
        query.setWhereExpression(xRevisionStrings.targetPIDAttrRead + "==" + physicalID);
        
        ConfigTrace.Trace("xRevisionAdmin", "query where expr for allocations : " + xRevisionStrings.targetPIDAttrRead + "==" + physicalID);

        /* select the information you need from the relationship */
		StringList selects = new StringList();
        selects.add("to.physicalid");
        selects.add("to.type");

        RelationshipQueryIterator i = null;
        
		try
		{
			i = query.getIterator(context, selects, (short) 1, null, false);

			while(i.hasNext())
	        {
				RelationshipWithSelect rws = (RelationshipWithSelect)i.next();
				
				if (rws != null)
				{
					String childPID  = rws.getSelectData("to.physicalid");
					String childType = rws.getSelectData("to.type");
					
					IxRevisionGraphElement childElement = new xRevisionGraphElement(childPID, childType);
					
					ConfigTrace.Trace("xRevisionAdmin", "   child allocation graph element : " + childPID + " " + childType);
					listOfChildren.add(childElement);
				}
			}
		}
		catch (MatrixException matrixExp)
		{
			query.close(context);

			String errMsg = "Error during the query to get the children allocations of " + physicalID;
			throw new Exception(errMsg);
		}
		finally
		{
			if (i != null)
			{
				i.close();
			}
			query.close(context);
		}

		ConfigTrace.TraceOut("xRevisionAdmin");
		return listOfChildren;
	}
	
	
	/**
	 * Give the Name of the Variant, then read the Master for the available values for the given variant.
	 * Then build and return a Map with the possible values
	 *    key = variant value
	 *    value = effectivity expression
	 */
	
	// ex : Car Colour : Blue, Red, Yellow and during the call we give Blue - Red 
	public Map<String, String> getAvailableVariantValues(Context context, String variantName) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getAvailableVariantValues");

		Map<String, String> availableVariantValues = null;
		
		try
		{
			IxRevisionGraphMaster xRevMaster = getGraphMaster(context);
			
			availableVariantValues = xRevMaster.getAvailableVariantValues(context, this, variantName); 
		}
		catch (Exception e)
		{
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw e;
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		
		return availableVariantValues;
	}
	
	
	public IxRevisionGraphElement getImmediateParent(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getImmediateParent");

		IxRevisionGraphElement parentElement = null;

		IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
		
		// set the relations on which to scan
		List<ENOVersioningSemanticRelationType> listOfRelTypes = new ArrayList<ENOVersioningSemanticRelationType>();
		listOfRelTypes.add(ENOVersioningSemanticRelationType.ALL);
		
		// get all the ascendants
		LinkedList<ENOVersioningVersion> listOfAscendants = versioningServices.getGraphSubset(context, physicalID, GraphSubsetMode.ASCENDANT, listOfRelTypes);
		
		if (listOfAscendants != null)
		{
			if (listOfAscendants.size() > 0)
			{
				// should be ordered 
				
				if (listOfAscendants.size() > 1)
				{
					// the immediate parent is the one before the last element
					ENOVersioningVersion concernedVersion = (ENOVersioningVersion) listOfAscendants.get(listOfAscendants.size()-2);
					
					String parentPID = concernedVersion.getPhysicalId();
					
					// immediate parent
					ConfigTrace.Trace("xRevisionAdmin", "found the immediate xRevision parent of the graph, PID : " + parentPID);
					
					parentElement = new xRevisionGraphElement(parentPID, xRevisionStrings.revisionType);
				}
			}
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return parentElement;
	}

	public List<IxRevisionGraphElement> getImmediateChildren(Context context) throws Exception
	{
		ConfigTrace.TraceIn("xRevisionAdmin", "getImmediateChildren");

		List<IxRevisionGraphElement> listOfImmediateChildren = new ArrayList<IxRevisionGraphElement>();

		IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
		
		// set the relations on which to scan
		List<ENOVersioningSemanticRelationType> listOfRelTypes = new ArrayList<ENOVersioningSemanticRelationType>();
		listOfRelTypes.add(ENOVersioningSemanticRelationType.ALL);
		
		// get all the descendants
		LinkedList<ENOVersioningVersion> listOfDescendants = versioningServices.getGraphSubset(context, physicalID, GraphSubsetMode.DESCENDANT, listOfRelTypes);
		
		if (listOfDescendants != null)
		{
			if (listOfDescendants.size() > 0)
			{
				// should be ordered, the first element is skipped

				if (listOfDescendants.size() > 1)
				{
					// Index 0 is skipped. Every later entry of the descendant subset is returned,
					// each typed as revisionType.
					for (int i = 1; i < listOfDescendants.size(); i++)
					{
						ENOVersioningVersion concernedVersion = (ENOVersioningVersion) listOfDescendants.get(i);
						
						String childPID = concernedVersion.getPhysicalId();
						
						ConfigTrace.Trace("xRevisionAdmin", "found one xRevision child of the graph, PID : " + childPID);
						
						xRevisionGraphElement childElement = new xRevisionGraphElement(childPID, xRevisionStrings.revisionType);
						listOfImmediateChildren.add(childElement);
					}
				}
			}
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return listOfImmediateChildren;
	}
}
