/*
 * Maintains computed allocation links that tie an xRevision graph master to the Model Version at
 * the top of an allocation chain. It also keeps each link's evolution effectivity in step with the
 * revisions allocated through it. createAllocation and deleteAllocation walk the chain of single
 * allocated children below an element; at each level they find or create the link with getLink,
 * resolve the Model Version with getTopModelVersion when the target is another xRevision element,
 * and add or remove the element's revision in the link's XML effectivity. The effectivity is read
 * and written through the unified effectivities services after the link PID is turned into a
 * navigation connection, and the XML is parsed and rebuilt as plain strings, with a link
 * disconnected once its effectivity loses its last revision. updateScopeStatus separately counts
 * the allocated xRevisions of a graph master and writes an All, Partial or None status on its
 * scope connection.
 */
package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Holds no fields, so instances carry no state between calls; every method reads and writes the
 * database through the Context it is given.
 */
public class xRevisionAllocationManager {

	/**
	 * constructor
	 */
	public xRevisionAllocationManager() {
		// The constructor only writes an entry and an exit trace line.
		ConfigTrace.TraceIn("xRevisionAdmin", "xRevisionAllocationManager");
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	/**
	 * Creates the computed allocation link between the graph master and the Model Version
	 * for the element, then walks down the chain of allocated children and does the same for each of them.
	 * @param context
	 * @param oneElement
	 * @param graphMaster
	 * @param targetPID
	 * @param targetType
	 * @param isModelVersion
	 * @throws Exception 
	 */
	public void createAllocation(Context context, IxRevisionGraphElement oneElement, IxRevisionGraphMaster graphMaster, String targetPID, String targetType, boolean isModelVersion) throws Exception {
		// The starting element is linked first, with the caller's target and flag. Every child
		// further down is then linked with its direct parent as target and the flag false, so its
		// Model Version is resolved through getTopModelVersion. The walk follows one child per
		// level and throws when a level has more than one allocated child, after the levels above
		// it have already been processed.
		ConfigTrace.TraceIn("xRevisionAdmin", "createAllocation");
		
		// Cleared only when a level has no allocated child, which ends the do-while loop.
		boolean hasNext = true;
		try {
			createAllocationOneLevel(context, oneElement, graphMaster, targetPID, targetType, isModelVersion);
		} catch (Exception e) {
			// Closes the trace scope opened above before the exception leaves, so entry and exit
			// trace lines stay paired.
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw e;
		}
		
		do {
		// get the child element
		List<IxRevisionGraphElement> childElements = oneElement.getChildrenAllocations(context);
		if (childElements.size() == 0) {
			ConfigTrace.Trace("xRevisionAdmin", "no child allocated to this element, stop the loop");
			hasNext = false;
		}
		else if (childElements.size() == 1) {
			// The current PID is saved before oneElement moves to its child, because it becomes
			// the child's target. Example: with E2 allocated to E1 and E3 allocated to E2, E2 is
			// linked with target E1 and E3 with target E2.
			String parentPID = oneElement.getPhysicalID();
			oneElement = childElements.get(0);
			// Each child is linked through its own graph master, not the one passed in for the
			// starting element.
			IxRevisionGraphMaster graphMasterChild = oneElement.getGraphMaster(context);
			try {
				createAllocationOneLevel(context, oneElement, graphMasterChild, parentPID, targetType, false);
			} catch (Exception e) {
				ConfigTrace.TraceOut("xRevisionAdmin");
				throw e;
			}
		} 
		else if (childElements.size() > 1) {
			ConfigTrace.Trace("xRevisionAdmin", "Error, too many allocated children");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, too many allocated children");
		}
		} while (hasNext);
		
		ConfigTrace.TraceOut("xRevisionAdmin");
	}
	
	
	/**
	 * Creates or reuses the computed allocation link for one element and adds the element's
	 * revision to that link's effectivity. With isModelVersion true, parentPID is the Model
	 * Version itself and targetType is stored on a new link. With false, parentPID is an xRevision
	 * element whose chain is climbed to a Model Version, targetType is not used, and nothing is
	 * changed when no Model Version is found.
	 */
	private void createAllocationOneLevel(Context context, IxRevisionGraphElement oneElement, IxRevisionGraphMaster graphMaster, 
			String parentPID, String targetType, boolean isModelVersion) throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "createAllocationOneLevel");
		String existingLinkPID;
		String mqlCommand;
		String loggedInUserName;
		String relationshipResult;
		
		// Target is a Model Version
		if (isModelVersion) {
			ConfigTrace.Trace("xRevisionAdmin", "An allocation has been created between an xRevision element and a Model Version - compute the link from the graph master to the Model Version");
			// getLink matches on the graph master PID and the stored target PID, so a graph master
			// and Model Version pair shares one link, which later allocations reuse.
			existingLinkPID = getLink(context, graphMaster.getPhysicalID(), parentPID);
			ConfigTrace.Trace("xRevisionAdmin", "existingLinkPID : " + existingLinkPID);
			if (existingLinkPID == null || existingLinkPID.isEmpty()) {
				// Selecting physicalid with a dump separator makes the command output the new
				// relationship's physical ID, which becomes existingLinkPID.
				mqlCommand = "add connection $1 owner $2 from $3 to $4 select $5 dump $6";
				loggedInUserName = ConfigContextUtil.getLoggedInUsername(context);
				String graphMasterPID = graphMaster.getPhysicalID();
				// Both $3 and $4 take the graph master PID, so the link connects the graph master
				// to itself and the Model Version is recorded only in the target attributes
				// written next.
				String[] args = { xRevisionStrings.relComputedAllocation, loggedInUserName, graphMasterPID, graphMasterPID, "physicalid", "|" };
				relationshipResult = MqlUtil.mqlCommand(context, mqlCommand, args);
				ConfigTrace.Trace("xRevisionAdmin", "relationship creation result : " + relationshipResult);
				existingLinkPID = relationshipResult;

				// Writes the target PID and type attributes on the new link; getLink finds links
				// only through the target PID attribute, so a link lacking it would not be found
				// again.
				mqlCommand = "mod connection $1 $2 $3 $4 $5";
				String[] args2 = {existingLinkPID, xRevisionStrings.targetPIDAttrWrite, parentPID, xRevisionStrings.targetTypeAttrWrite, targetType}; 
				MqlUtil.mqlCommand(context, mqlCommand, args2);
				
				ConfigTrace.Trace("xRevisionAdmin", "Graph master (" + graphMasterPID + ") connected to the Model Version (" + parentPID + "  type " + targetType + ") with a " + xRevisionStrings.relComputedAllocation + " rel (PID : " +  existingLinkPID + ")");
			}
			
			ConfigTrace.Trace("xRevisionAdmin", "existingLinkPID : " + existingLinkPID);
			
      try {
        // Runs for a new and an existing link alike, adding this element's revision to whatever
        // revisions the link's effectivity already lists.
        setEffectivityAddxRevision(context, existingLinkPID, oneElement);
      }  catch (Exception e) {
        ConfigTrace.TraceOut("xRevisionAdmin");
        throw e;
      }
		}
		else {
			// Target is a another xRevision Element - Get all parent if any that are allocated down to the Product Variant (Model Version)
			ConfigTrace.Trace("xRevisionAdmin", "An allocation has been created between an xRevision element and a parent xRevision element - compute the link from the graph master to the Model Version if any");

			// Climbs from the parent element's allocations until a type of kind Products is
			// reached; null means the chain ended first.
			String ultimatePVPID = getTopModelVersion(context, parentPID); // if empty, no PV to connect

			if (ultimatePVPID != null && !ultimatePVPID.isEmpty()) {
				existingLinkPID = getLink(context, graphMaster.getPhysicalID(), ultimatePVPID);
				ConfigTrace.Trace("xRevisionAdmin", "existingLinkPID : " + existingLinkPID);
				if (existingLinkPID == null || existingLinkPID.isEmpty()) {
					mqlCommand = "add connection $1 owner $2 from $3 to $4 select $5 dump $6";
					loggedInUserName = ConfigContextUtil.getLoggedInUsername(context);
					// Builds the same self-connection as the Model Version branch; only the target
					// values written afterwards differ.
					String[] args3 = { xRevisionStrings.relComputedAllocation, loggedInUserName, graphMaster.getPhysicalID(), graphMaster.getPhysicalID(), "physicalid", "|" };
					relationshipResult = MqlUtil.mqlCommand(context, mqlCommand, args3);
					ConfigTrace.Trace("xRevisionAdmin", "relationship creation result : " + relationshipResult);
					existingLinkPID = relationshipResult;

					mqlCommand = "mod connection $1 $2 $3 $4 $5";
					// The target PID and target type are those of the Model Version found at the
					// top of the chain.
					String[] pvObjs = { ultimatePVPID };
					StringList pvSelects = new StringList();
					pvSelects.add("type");
					// getElement(0) takes the single row returned for the one PID asked for.
					String ultimatePVType = BusinessObject.getSelectBusinessObjectData(context, pvObjs, pvSelects, false).getElement(0).getSelectData("type");
					String[] args2 = {existingLinkPID, xRevisionStrings.targetPIDAttrWrite, ultimatePVPID, xRevisionStrings.targetTypeAttrWrite, ultimatePVType}; 
					MqlUtil.mqlCommand(context, mqlCommand, args2);

					ConfigTrace.Trace("xRevisionAdmin", "Graph master (" + graphMaster.getPhysicalID() + ") connected to the Model Version (" + ultimatePVPID + "  type " + ultimatePVType + ") with a " + xRevisionStrings.relComputedAllocation + " rel (PID : " +  existingLinkPID + ")");
				}
				
				ConfigTrace.Trace("xRevisionAdmin", "existingLinkPID : " + existingLinkPID);
				
        try {
          setEffectivityAddxRevision(context, existingLinkPID, oneElement);
        }  catch (Exception e) {
          ConfigTrace.TraceOut("xRevisionAdmin");
          throw e;
        }
			} else {
				ConfigTrace.Trace("xRevisionAdmin", "None of the parent xRevision elements of the allocation chain point to a Model Version, nothing to do");
			}
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	// returns null when no parent of the allocation chain points to a Model Version
	private String getTopModelVersion(Context context, String immediateParentPID) throws Exception {
		// Follows allocation relationships one object at a time, using the target PID and type
		// attributes stored on each. Example: with parent Y allocated to xRevision Z and Z
		// allocated to Model Version P, the first pass moves to Z and the second returns P,
		// because P's type is a kind of Products. The loop runs until one of the two stop cases
		// sets lastElementFound.
		ConfigTrace.TraceIn("xRevisionAdmin", "getTopModelVersion");
		String topParentPID = null;
		String currentPID = immediateParentPID;
		boolean lastElementFound = false;
		
		// Both selects read attributes of the allocation relationship leaving the current object,
		// so each step of the chain is taken from those stored target values.
		StringList busSelects = new StringList();
		busSelects.add("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
		busSelects.add("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetTypeAttrRead);
		
		do {
			String objs[] = new String[1];
			objs[0] = currentPID;
			BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, objs, busSelects, false);

			for (int i=0; i<objList.size();i++) {
				BusinessObjectWithSelect obj = objList.getElement(i);
				String nextPID = obj.getSelectData("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
				String nextType = obj.getSelectData("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetTypeAttrRead);
				// A missing PID or type means the current object has no further allocation, so the
				// walk ends and topParentPID stays null.
				if (nextPID == null || nextPID.isEmpty() || nextType == null || nextType.isEmpty()) {
					ConfigTrace.Trace("xRevisionAdmin", "No parent element found");
					lastElementFound = true;
				}
				else if (ConfigInfraDicoAccess.isKindOfType(context, nextType, "Products")) {
					ConfigTrace.Trace("xRevisionAdmin", "Top Model Version PID : " + nextPID);
					topParentPID = nextPID;
					lastElementFound = true;
				}
				else {
					ConfigTrace.Trace("xRevisionAdmin", "Parent xRevision PID : " + nextPID);
					currentPID = nextPID;
				}
			}
			
		} while (lastElementFound == false);
		
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return topParentPID;
	}


	/**
	 * Looks for a computed allocation relationship whose from and to ends are both sourcePID and
	 * whose target PID attribute equals targetPID, the shape createAllocationOneLevel builds.
	 * Returns the physical ID of the last match the iterator yields, or null when nothing matches.
	 */
	public String getLink(Context context, String sourcePID, String targetPID)
			throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "getLink");
		String relationshipPID = null;

		final RelationshipQuery relQuery = new RelationshipQuery();
		relQuery.setVaultPattern("*");
		relQuery.setRelationshipType(xRevisionStrings.relComputedAllocation);
		// Example: with source G and target P, the expression reads from.physicalid==G &&
		// to.physicalid==G && the target attribute==P.
		String whereExpressionAllocations = "from.physicalid==" + sourcePID + " && to.physicalid==" + sourcePID + " && " + xRevisionStrings.targetPIDAttrRead + "==" + targetPID;
		relQuery.setWhereExpression(whereExpressionAllocations);
		ConfigTrace.Trace("xRevisionAdmin", "query where expr for allocations : " + whereExpressionAllocations);
		StringList selectRelStmts = new StringList();
		selectRelStmts.add("physicalid");
		RelationshipQueryIterator queryIterator = null;

		// Get results in a iterator
		try {
			queryIterator = relQuery.getIterator(context, selectRelStmts, (short) 1, null, false);
			// Get result of query

			while (queryIterator.hasNext()) {
				RelationshipWithSelect configChoiceRel = (RelationshipWithSelect) queryIterator.next();
				if (configChoiceRel != null) {
					relationshipPID = configChoiceRel.getSelectData("physicalid");
					ConfigTrace.Trace("xRevisionAdmin", "found link : " + relationshipPID);
				}			 
			} 
		} catch (final MatrixException e) {
			// A query error becomes a plain Exception naming both PIDs; the finally block still
			// closes the iterator and the query.
			relQuery.close(context);
			throw new Exception("Error during the query to get the available Variant Values link between " + sourcePID + " and " + targetPID);
		} finally {
			if (null != queryIterator) {
				queryIterator.close();
			}
			relQuery.close(context);
		}

		ConfigTrace.TraceOut("xRevisionAdmin");
		return relationshipPID;
	}


	/**
	 * Updates the computed allocation links of the chain of allocated children, then of the element itself.
	 * 
	 * @param context
	 * @param oneElement
	 * @param graphMaster
	 * @param targetPID
	 * @param isModelVersion
	 * @throws Exception 
	 */
	public void deleteAllocation(Context context, IxRevisionGraphElement oneElement, IxRevisionGraphMaster graphMaster, String targetPID, boolean isModelVersion) throws Exception {
		// Fetches the starting element again through the graph factory by its physical ID and
		// walks its allocated children from that instance. Each child's link is updated before the
		// starting element's own link, which uses the caller's graph master, target and flag. A
		// level with several allocated children throws before the starting element's own link is
		// updated.
		ConfigTrace.TraceIn("xRevisionAdmin", "deleteAllocation");
		boolean hasNext = true;

		IxRevisionGraphElement element = null;
		Set<String> elementPIDs = new HashSet<String>();
		String oneElementPID = oneElement.getPhysicalID();
		elementPIDs.add(oneElementPID);
		Map<String, IxRevisionGraphElement> rootElementMap = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphElements(context, elementPIDs);
		element = rootElementMap.get(oneElementPID);
		
		do {
			// get the child element
			List<IxRevisionGraphElement> childElements = element.getChildrenAllocations(context);
			if (childElements.size() == 0) {
				ConfigTrace.Trace("xRevisionAdmin", "no child allocated to this element, stop the loop");
				hasNext = false;
			}
			else if (childElements.size() == 1) {
				// As in createAllocation, the current PID becomes the child's target before the
				// element reference moves down one level.
				String parentPID = element.getPhysicalID();
				element = childElements.get(0);
				IxRevisionGraphMaster graphMasterChild = element.getGraphMaster(context);
				deleteAllocationOneLevel(context, element, graphMasterChild, parentPID, false);
			} 
			else if (childElements.size() > 1) {
				ConfigTrace.Trace("xRevisionAdmin", "Error, too many allocated children");
				ConfigTrace.TraceOut("xRevisionAdmin");
				throw new Exception("Error, too many allocated children");
			}
		} while (hasNext);
		
		// The starting element is handled last, after every child in the chain.
		deleteAllocationOneLevel(context, oneElement, graphMaster, targetPID, isModelVersion);
	
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	/**
	 * Removes the element's revision from the effectivity of the link between its graph master and
	 * the Model Version, and disconnects the link when no revision remains. Unlike creation, a
	 * missing link throws. When isModelVersion is false and no Model Version tops the chain,
	 * nothing is changed.
	 */
	private void deleteAllocationOneLevel(Context context, IxRevisionGraphElement oneElement, IxRevisionGraphMaster graphMaster, 
			String parentPID, boolean isModelVersion) throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "deleteAllocationOneLevel");
		String existingLinkPID;
		
		if (isModelVersion) {
			ConfigTrace.Trace("xRevisionAdmin", "An allocation has been deleted between an xRevision element and a Model Version - update the link from the graph master to the Model Version");
			existingLinkPID = getLink(context, graphMaster.getPhysicalID(), parentPID);
			ConfigTrace.Trace("xRevisionAdmin", "existingLinkPID : " + existingLinkPID);
			if (existingLinkPID == null || existingLinkPID.isEmpty()) {
				// this link does not exist - it has not been created before
				ConfigTrace.Trace("xRevisionAdmin", "Error the link between " + graphMaster.getPhysicalID() + " and " + parentPID + " does not exist");
				ConfigTrace.TraceOut("xRevisionAdmin");
				throw new Exception("Error the link between " + graphMaster.getPhysicalID() + " and " + parentPID + " does not exist");
			}
			
			// we remove the xRevision expression in the effectivity of the link between the graph master and the Model Version
			boolean hasBeenDisconnected = setEffectivityRemovexRevision(context, existingLinkPID, oneElement);
			if (hasBeenDisconnected) {
				// if the effectivity of the link has no xRevision anymore - we disconnect the link
				String[] arrayRel = { existingLinkPID };
				// Reached only after setEffectivityRemovexRevision has unset the effectivity
				// because the removed revision was the last one.
				DomainRelationship.disconnect(context, arrayRel, false);
				ConfigTrace.Trace("xRevisionAdmin", "The link " + existingLinkPID + " between " + graphMaster.getPhysicalID() + " and " + parentPID + " is now deleted");
			}
		}
		else {
			// Target is a another xRevision Element - Get all parent if any that are allocated down to the Product Variant (Model Version)
			ConfigTrace.Trace("xRevisionAdmin", "An allocation has been deleted between an xRevision element and a parent xRevision element - update the link from the graph master to the Model Version if any");

			String ultimatePVPID = getTopModelVersion(context, parentPID); // if empty, no PV to disconnect
			// Deleting an allocation on an element between a start (xRevision) and a end element (xRevision)
			// we retrieve all intermediate parents up to the product variant
			// if the link to the graph master with this one exists, we delete the allocation expression from its effectivity
			// if the effectivity is empty then we disconnect

			if (ultimatePVPID != null && !ultimatePVPID.isEmpty()) {

				// A chain that reaches a Model Version but has no link for this graph master
				// throws, as the Model Version branch does.
				existingLinkPID = getLink(context, graphMaster.getPhysicalID(), ultimatePVPID);
				ConfigTrace.Trace("xRevisionAdmin", "existingLinkPID : " + existingLinkPID);
				if (existingLinkPID == null || existingLinkPID.isEmpty()) {
					// this link does not exist - it has not been created before
					ConfigTrace.Trace("xRevisionAdmin", "Error the link between " + graphMaster.getPhysicalID() + " and " + ultimatePVPID + " does not exist");
					ConfigTrace.TraceOut("xRevisionAdmin");
					throw new Exception("Error the link between " + graphMaster.getPhysicalID() + " and " + ultimatePVPID + " does not exist");
				}

				boolean hasBeenDisconnected = setEffectivityRemovexRevision(context, existingLinkPID, oneElement);
				if (hasBeenDisconnected) {
					String[] arrayRel = { existingLinkPID };
					DomainRelationship.disconnect(context, arrayRel, false);
					ConfigTrace.Trace("xRevisionAdmin", "The link " + existingLinkPID + " between " + graphMaster.getPhysicalID() + " and " + ultimatePVPID + " is now deleted");
				}
			} else {
				ConfigTrace.Trace("xRevisionAdmin", "None of the parent xVersion elements of the allocation chain point to a Model Version, nothing to do");
			}
		}
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	// Adds the revision of the element to the xRevision evolution effectivity of the link
	public void setEffectivityAddxRevision(Context i_Context, String i_ConfigChoice, IxRevisionGraphElement oneElement) throws Exception{
		// Collects the element's revision plus every revision already in the link's current
		// evolution effectivity, rebuilds one XML expression from that set and writes it back.
		// i_ConfigChoice is the link's relationship PID. The set drops duplicates, so adding a
		// revision the link already carries rewrites the same list. Example: an effectivity with A
		// and B, plus element revision C, gives an expression listing A, B and C.
		ConfigTrace.TraceIn("xRevisionAdmin","setEffectivityAddxRevision");

		HashSet<String> revisions = new HashSet<String>();
		revisions.add(oneElement.getRevision(i_Context));
		
		final List<String> listKeys = new ArrayList<String>();
		listKeys.add(i_ConfigChoice);

		// convert PIDs to navbus instances
		final List<INavBusConnection> listOfKeysInNavigator = convertPIDsIntoNavBus(i_Context, listKeys);

		ConfigUnifiedEffectivitiesFactory unifeffFactory = ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(i_Context);

		IConfigNavUEListOfFilterables filterablesExactList = unifeffFactory.createListOfFilterables(i_Context, listOfKeysInNavigator);

		// get the current evolution effectivity of the link to collect its existing revisions
		Map<String, List<String>> effectivityXMLMap = filterablesExactList.getEffectivities(i_Context, false, 
				IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML,IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);

		// The map is keyed by relationship PID. The existing XML is parsed only when exactly one
		// expression comes back; otherwise the rebuilt expression carries only the element's
		// revision.
		List<String> listXMLs = effectivityXMLMap.get(i_ConfigChoice);	

		String existingXMLEvolution;
		if (listXMLs != null && listXMLs.size() == 1) {
			existingXMLEvolution = listXMLs.get(0);
			ConfigTrace.Trace("xRevisionAdmin", "The allocation rel  " + i_ConfigChoice + " has an existing XML evolution expression : " + existingXMLEvolution);

			parseXMLAndAddRevisions(revisions, existingXMLEvolution);
		} else {
			// the effectivity does not exist - it has not been created before
			ConfigTrace.Trace("xRevisionAdmin", "The allocation rel  " + i_ConfigChoice + " does not have an effectivity");
		}

		// Create xml expressions
		String xmlExpression = getEffectivityXML(revisions);
		ConfigTrace.Trace("xRevisionAdmin", "XMLExpression : " + xmlExpression);

		// Create Effectivity instance with the XML expression
		Map<String, Set<String>> mapUEWithXMLToSet = new HashMap<String, Set<String>>(); 
		// For all the instances set the same list of XML expression
		for(int i=0; i < listOfKeysInNavigator.size(); i++){
			INavBusConnection connection = listOfKeysInNavigator.get(i);
			String physicalid = ((IOxIdentifiable) connection).getOxid().getPhysicalid();
			Set<String> listXML= new HashSet<String>();
			listXML.add(xmlExpression);
			mapUEWithXMLToSet.put(physicalid, listXML);
		}

		// Set the effectivities
		filterablesExactList.setEffectivities(i_Context, mapUEWithXMLToSet);

		ConfigTrace.TraceOut("xRevisionAdmin");
		return;
	}

	// <XRevision>
	// <Single Revision="A"/>
	// <Single Revision="B"/>
	// <Single Revision="C"/>
	//		</XRevision>
	private boolean setEffectivityRemovexRevision(Context i_Context, String i_ConfigChoice, IxRevisionGraphElement oneElement) throws Exception{
		// Reads the link's current evolution effectivity, drops the element's revision from its
		// revision set, then either writes the shorter list back or unsets the effectivity.
		// Returns true only when it unsets, which tells the caller to disconnect the link. Throws
		// when the link has no single XML expression or does not list the revision. Example: with
		// A and B, removing B rewrites A and returns false; with only A, removing A unsets it and
		// returns true.
		ConfigTrace.TraceIn("xRevisionAdmin", "setEffectivityRemovexRevision");
		boolean hasBeenDisconnected = false;

		// Starts empty and is filled only from the existing XML, so the element's revision is
		// present only if the link already lists it.
		HashSet<String> revisions = new HashSet<String>();

		final List<String> listKeys = new ArrayList<String>();
		listKeys.add(i_ConfigChoice);

		// convert PIDs to navbus instances
		final List<INavBusConnection> listOfKeysInNavigator = convertPIDsIntoNavBus(i_Context, listKeys);

		ConfigUnifiedEffectivitiesFactory unifeffFactory = ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(i_Context);

		IConfigNavUEListOfFilterables filterablesExactList = unifeffFactory.createListOfFilterables(i_Context, listOfKeysInNavigator);

		Map<String, List<String>> effectivityXMLMap = filterablesExactList.getEffectivities(i_Context, false, 
				IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML,IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);

		// get the current evolution effectivity of the link to collect its existing revisions
		List<String> listXMLs = effectivityXMLMap.get(i_ConfigChoice);	
		String existingXMLEvolution;
		if (listXMLs != null && listXMLs.size() == 1) {
			existingXMLEvolution = listXMLs.get(0);
			ConfigTrace.Trace("xRevisionAdmin", "The allocation rel  " + i_ConfigChoice + " has an existing XML evolution expression : " + existingXMLEvolution);

			String currentRevision = oneElement.getRevision(i_Context);
			parseXMLAndRemoveRevisions(i_ConfigChoice, revisions, existingXMLEvolution, currentRevision);

			if (revisions.size() > 0) {
				String xmlExpression = getEffectivityXML(revisions);
				ConfigTrace.Trace("xRevisionAdmin", "XMLExpression : " + xmlExpression);

				// Create Effectivity instance with the XML expression
				Map<String, Set<String>> mapUEWithXMLToSet = new HashMap<String, Set<String>>(); 
				// For all the instances set the same list of XML expression
				for(int i=0; i < listOfKeysInNavigator.size(); i++){
					INavBusConnection connection = listOfKeysInNavigator.get(i);
					String physicalid = ((IOxIdentifiable) connection).getOxid().getPhysicalid();
					Set<String> listXML= new HashSet<String>();
					listXML.add(xmlExpression);
					mapUEWithXMLToSet.put(physicalid, listXML);
				}

				// Set the effectivities
				filterablesExactList.setEffectivities(i_Context, mapUEWithXMLToSet);


				hasBeenDisconnected = false;
			} else {
				// effectivity is now empty - return true to delete
				filterablesExactList.unsetEffectivities(i_Context);
				hasBeenDisconnected = true;
			}
		} else {
			//there is no effectivity - we have to throw an exception
			ConfigTrace.Trace("xRevisionAdmin", "Error, the allocation rel  " + i_ConfigChoice + " does not have an effectivity");
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, the allocation rel  " + i_ConfigChoice + " does not have an effectivity");
		}

		ConfigTrace.TraceOut("xRevisionAdmin");
		return hasBeenDisconnected;
	}

	/**
	 * Wraps one Single Revision element per set entry inside an XRevision expression of the
	 * ConfigChange_Evolution domain. Entries follow HashSet iteration order, so the order of
	 * revisions in the XML is not fixed. Both callers pass at least one revision: the add path
	 * always holds the element's own, and the remove path checks the size first.
	 */
	private String getEffectivityXML(HashSet<String> revisions) throws Exception {

		String xmlExpression = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<CfgEffectivityExpression xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"  xmlns=\"urn:com:lanvebex:config\" xs:schemaLocation=\"urn:com:lanvebex:config CfgEffectivityExpressionV2.xsd\">";	
		xmlExpression += "<Expression Domain=\"ConfigChange_Evolution\"><XRevision>";
		String oneRevision;

		for (Iterator<String> revIt = revisions.iterator(); revIt.hasNext();) {
			oneRevision = revIt.next();
			xmlExpression += "<Single Revision=\"" + oneRevision + "\"/>";
		}		
		xmlExpression += "</XRevision></Expression></CfgEffectivityExpression>";

		return xmlExpression;
	}

	/**
	 * Scans the XML text for each Single Revision attribute and adds its quoted value to
	 * revisions, cutting the text just after each value's closing quote. Example: after the
	 * header, Single Revision="A" then Single Revision="B" yields A, then B from the remainder
	 * starting with />. The next search returns -1 and the loop ends.
	 */
	private void parseXMLAndAddRevisions(HashSet<String> revisions,	String existingXMLEvolution) throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "parseXMLAndAddRevisions");
		int oneSingleIndex = 0;

		do {
			oneSingleIndex = existingXMLEvolution.indexOf("<Single Revision=");
			// A match counts only at an index above zero; in the XML getEffectivityXML writes, the
			// header and then the /> of the previous tag come before each tag.
			if (oneSingleIndex > 0) {
				// The value starts after the attribute name, the equals sign and the opening
				// quote, and ends at the next quote.
				int valueStartOffset = oneSingleIndex + "<Single Revision=\"".length();
				int endIndex = existingXMLEvolution.indexOf("\"",  valueStartOffset);
				String oneOldRevision = existingXMLEvolution.substring(valueStartOffset, endIndex);
				ConfigTrace.Trace("xRevisionAdmin", "Found a revision : " + oneOldRevision);
				revisions.add(oneOldRevision);
				existingXMLEvolution = existingXMLEvolution.substring(endIndex + 1);
				ConfigTrace.Trace("xRevisionAdmin", "cut existingXMLEvolution : " + existingXMLEvolution);
			}
		} while (oneSingleIndex > -1);		
		ConfigTrace.Trace("xRevisionAdmin", "Output set of revisions : " + revisions);
		ConfigTrace.TraceOut("xRevisionAdmin");
	}

	/**
	 * Fills revisions from the XML the same way parseXMLAndAddRevisions does, then removes
	 * currentRevision from the set. A revision that is not found throws, so the caller never
	 * rewrites an effectivity that did not contain the element's revision.
	 */
	private void parseXMLAndRemoveRevisions(String oneConfigChoicePID, HashSet<String> revisions, String existingXMLEvolution, String currentRevision) throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "parseXMLAndRemoveRevisions");
		int oneSingleIndex = 0;

		do {
			oneSingleIndex = existingXMLEvolution.indexOf("<Single Revision=");
			if (oneSingleIndex > 0) {
				int valueStartOffset = oneSingleIndex + "<Single Revision=\"".length();
				int endIndex = existingXMLEvolution.indexOf("\"",  valueStartOffset);
				String oneOldRevision = existingXMLEvolution.substring(valueStartOffset, endIndex);
				ConfigTrace.Trace("xRevisionAdmin", "Found a revision : " + oneOldRevision);
				revisions.add(oneOldRevision);
				existingXMLEvolution = existingXMLEvolution.substring(endIndex + 1);
				ConfigTrace.Trace("xRevisionAdmin", "cut existingXMLEvolution : " + existingXMLEvolution);
			}
		} while (oneSingleIndex > -1);	
		ConfigTrace.Trace("xRevisionAdmin", "Found set of revisions : " + revisions);

		// The set holds each revision once, so one remove drops it even if the XML listed it
		// twice.
		if (revisions.contains(currentRevision)) {
			revisions.remove(currentRevision);
			ConfigTrace.Trace("xRevisionAdmin", "After removing revision " + currentRevision + ", the set has " + revisions.size() + " elements left");
			ConfigTrace.TraceOut("xRevisionAdmin");
		} else {
			//there is no effectivity - we have to throw an exception
			ConfigTrace.Trace("xRevisionAdmin", "Error, the allocation rel  " + oneConfigChoicePID + " does not have an effectivity with the xRevision " + currentRevision);
			ConfigTrace.TraceOut("xRevisionAdmin");
			throw new Exception("Error, the allocation rel  " + oneConfigChoicePID + " does not have an effectivity with the xRevision " +currentRevision);
		}
		return;
	}


	/**
	 * Convert a list of relationship PIDs into NAVBusRelationship instances.
	 * 
	 * @param i_Context - User context
	 * @param i_ListPID - Rel PIDs
	 * @return List of connection navigation objects.
	 * @throws Exception
	 */
	private List<INavBusConnection> convertPIDsIntoNavBus(Context i_Context, final List<String> i_ListPID) throws Exception {
		// Copies the PIDs into an array, selects physicalid and type for every relationship in one
		// call, and builds a navigation connection from each result. Results with an empty PID or
		// type are skipped, so the returned list can be shorter than the input, down to empty.
		ConfigTrace.TraceIn("xRevisionAdmin","convertPIDsIntoNavBus");

		int nbRel=i_ListPID.size();
		String listRels[]=new String[nbRel];  
		int iDka=0;
		for (String idRel : i_ListPID) {
			listRels[iDka]=idRel;
			iDka++;  
		}

		StringList listBusSelect = new StringList();
		listBusSelect.add("physicalid");
		listBusSelect.add("type");

		List<INavBusConnection> navigableConnections = new ArrayList<INavBusConnection>();
		INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();

		RelationshipWithSelectList potentialRelsList = Relationship.getSelectRelationshipData(i_Context, listRels, listBusSelect);
		for (int iDwl = 0; iDwl < potentialRelsList.size(); iDwl++) {
			RelationshipWithSelect rel = (RelationshipWithSelect) potentialRelsList.getElement(iDwl);
			String relPID = rel.getSelectData("physicalid");
			String relType = rel.getSelectData("type");
			if (relPID != null && relPID.isEmpty() == false && relType != null && relType.isEmpty() == false) {
				INavBusConnection connection = busProvider.createNavBusConnection(i_Context, rel);
				navigableConnections.add(connection);
			} else {
				ConfigTrace.Trace("xRevisionAdmin", "skipping an instance, must be deleted");
			}
		}
		ConfigTrace.TraceOut("xRevisionAdmin");
		return navigableConnections;
	}

	/**
	 * Counts how many xRevisions of the graph master have an outgoing allocation relationship and
	 * writes a status on the graph master's scope connection. The status is All when every one is
	 * allocated, Partial when some are, and None when none are. Example: 5 xRevisions with 2
	 * allocated gives Partial, and an empty graph master gives 0 of 0 and so All. Exceptions are
	 * traced and not rethrown, and nothing is written when no scope connection is found.
	 */
	public void updateScopeStatus(Context context, IxRevisionGraphMaster graphMaster) throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "updateScopeStatus");

		try {

			// get the PIDs of all the xRevisions of the graph master
			Map<String, IxRevisionGraphElement> elementeMap = graphMaster.getAllxRevisions(context);
			Iterator<String> it = elementeMap.keySet().iterator();
			// The map keys are the xRevision PIDs; they are copied into an array for the batched
			// select below.
			String[] arrayElements = new String[elementeMap.size()];
			int index = 0;
			while (it.hasNext()) {
				arrayElements[index] = it.next();
				index++;
			}

			int nbElements = arrayElements.length;
			int nbAllocated = 0;

			String objs[] = arrayElements;
			StringList busSelects = new StringList();
			busSelects.add("physicalid");
			busSelects.add("from[" + xRevisionStrings.relxRevisionAllocation + "]");
			BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, objs, busSelects, false);

			// count the xRevisions that have an allocation
			for (int i=0; i<objList.size();i++) {
				BusinessObjectWithSelect obj = objList.getElement(i);

				String busPID = obj.getSelectData("physicalid");
			
				// The value is compared with TRUE ignoring case; any other value, or an empty one,
				// counts the xRevision as not allocated.
				String hasAllocRel = obj.getSelectData("from[" + xRevisionStrings.relxRevisionAllocation + "]");
				if (hasAllocRel != null && hasAllocRel.isEmpty() == false) {
					if (hasAllocRel.equalsIgnoreCase("TRUE")) {
						ConfigTrace.Trace("xRevisionAdmin", "The xRevision " + busPID + " has an allocation");
						nbAllocated++;
					}
				}
			}
			
			// now update the relationship between the graph master and its scope
			String scopePID = getScopePID(context, graphMaster);
			if (scopePID != null && scopePID.isEmpty() == false) {
				String statusScope = xRevisionStrings.allocationStatusNone;
				// nbElements counts the PIDs asked for and nbAllocated counts TRUE rows, so All
				// needs a TRUE row for every xRevision.
				if (nbElements == nbAllocated) {
					statusScope = xRevisionStrings.allocationStatusAll;
				} else {
					if (nbAllocated > 0) {
						statusScope = xRevisionStrings.allocationStatusPartial;
					} else {
						statusScope = xRevisionStrings.allocationStatusNone;
					}
				}
				
				// Writes the status attribute on the scope relationship itself, identified by its
				// physical ID.
				String mqlCommand = "mod connection $1 $2 $3";
				String[] args = {scopePID, xRevisionStrings.allocationStatusAttrWrite, statusScope};
				MqlUtil.mqlCommand(context, mqlCommand, args);
				ConfigTrace.Trace("xRevisionAdmin", "Graph Master (" + graphMaster.getPhysicalID() + ") with scope (" + scopePID + ") is set with allocation status : " + statusScope);
			}
		} catch (Exception e) {
			ConfigTrace.Trace("xRevisionAdmin", "Exception : " + e);
		}
	
		ConfigTrace.TraceOut("xRevisionAdmin");
		return;
	}

	/**
	 * Reads the physical ID of the graph scope relationship leaving the graph master. Returns null
	 * when the select gives no row, and otherwise the last row's value.
	 */
	private String getScopePID(Context context, IxRevisionGraphMaster graphMaster)
			throws Exception {
		ConfigTrace.TraceIn("xRevisionAdmin", "getScopePID");
		String scopePID = null;
		final String objs[] = {graphMaster.getPhysicalID()};
		StringList busScopeSelects = new StringList();
		busScopeSelects.add("from[" + xRevisionStrings.relGraphScope + "].physicalid");
		BusinessObjectWithSelectList scopeList = BusinessObject.getSelectBusinessObjectData(context, objs, busScopeSelects, false);
		for (int i=0; i<scopeList.size();i++) {
			BusinessObjectWithSelect scopeBus = scopeList.getElement(i);
			scopePID = scopeBus.getSelectData("from[" + xRevisionStrings.relGraphScope + "].physicalid");
			ConfigTrace.Trace("xRevisionAdmin", "scopePID : " + scopePID);
		}
		
		ConfigTrace.TraceOut("xRevisionAdmin");
		return scopePID;
	}
}
