/*
 * Adds one xRevision to the effectivity of the graph allocation link that ties its graph master to
 * its allocation target. A single select query reads the xRevision's revision, whether it has an
 * allocation relationship, that relationship's target PID, and its graph master PID. Only when all
 * four are present and the relationship flag reads TRUE is xRevisionAllocationManager asked for
 * the master-to-target link. If a link is found, the xRevision's graph element is resolved through
 * the graph factory and added to that link's effectivity. The constructor only traces entry and
 * exit.
 */
package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.HashSet;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class xRevisionComputedAllocationUpdater {

	
	public xRevisionComputedAllocationUpdater() {

		ConfigTrace.TraceIn("xRevisionAdmin", "xRevisionComputedAllocationUpdater");

		ConfigTrace.TraceOut("xRevisionAdmin");
		return;
	}


	/**
	 * Update the effectivity of the graph allocation link after an update of an xRevision.
	 * 
	 * @param context
	 * @param xRevisionPID
	 * @throws Exception
	 */
	public void updateComputedAllocation(Context context, String xRevisionPID) throws Exception {

		ConfigTrace.TraceIn("xRevisionAdmin", "updateComputedAllocation");
		ConfigTrace.Trace("xRevisionAdmin", "xRevision PID                   : " + xRevisionPID);

		// The select call takes an array of IDs, so the single PID is wrapped in a one-element
		// array, and the loop below sees at most the objects returned for that one ID.
		String [] xRevisionPIDs = new String[1];
		xRevisionPIDs[0] = xRevisionPID;

		// Look for revision, allocation rel and target PID.
		// The two others are used to check if rel exists and if target also exists
		StringList busSelects = new StringList();
		busSelects.add("revision");
		// The bare relationship select is what the condition below compares, case-insensitively,
		// against TRUE to tell whether an allocation relationship exists.
		busSelects.add("from[" + xRevisionStrings.relxRevisionAllocation + "]");
		// The attribute on the allocation relationship gives the target PID used to find the graph
		// allocation link.
		busSelects.add("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
		// Related xRevisionMaster
		busSelects.add("from[" + xRevisionStrings.relRevToMaster + "].to.physicalid");
		
		BusinessObjectWithSelectList busObjectsWithSelect = BusinessObject.getSelectBusinessObjectData(context, xRevisionPIDs, busSelects, false);

		for (int i=0; i < busObjectsWithSelect.size(); i++) {
			BusinessObjectWithSelect businessObjectWithSelect = (BusinessObjectWithSelect) busObjectsWithSelect.getElement(i);
			String template_revision = businessObjectWithSelect.getSelectData("revision");
			String allocationRel = businessObjectWithSelect.getSelectData("from[" + xRevisionStrings.relxRevisionAllocation + "]");
			String allocationTarget = businessObjectWithSelect.getSelectData("from[" + xRevisionStrings.relxRevisionAllocation + "]." + xRevisionStrings.targetPIDAttrRead);
			String xRevisionMasterPID = businessObjectWithSelect.getSelectData("from[" + xRevisionStrings.relRevToMaster + "].to.physicalid");
			
			ConfigTrace.Trace("xRevisionAdmin", "xRevision revision              : " + template_revision);
			ConfigTrace.Trace("xRevisionAdmin", "xRevision allocation rel        : " + allocationRel);
			ConfigTrace.Trace("xRevisionAdmin", "xRevision allocation target PID : " + allocationTarget);
			ConfigTrace.Trace("xRevisionAdmin", "xRevision graph master PID      : " + xRevisionMasterPID);
			
			// Only an allocated xRevision attached to a graph master needs its effectivity updated
			if ((template_revision!=null && !template_revision.isEmpty())
				&& (xRevisionMasterPID!=null && !xRevisionMasterPID.isEmpty())
				&& (allocationRel!=null && allocationRel.equalsIgnoreCase("TRUE"))
				&& (allocationTarget!=null && !allocationTarget.isEmpty())) {
				
				ConfigTrace.Trace("xRevisionAdmin", "There is an allocation on this element, so the effectivity on the graph allocation has to be updated");
				
				// A fresh manager is created for each qualifying object; getLink looks up the link
				// between the graph master and the allocation target, and a null or empty result
				// leaves the effectivity untouched.
				xRevisionAllocationManager allocationManagement = new xRevisionAllocationManager();
				String linkPID = allocationManagement.getLink(context, xRevisionMasterPID, allocationTarget);
				
				ConfigTrace.Trace("xRevisionAdmin", "linkPID : " + linkPID);
				
				if (linkPID != null && !linkPID.isEmpty()) {

					// Retrieve the graph element of the xRevision
					Set<String> xRevisions = new HashSet<String>();
					// retrieveGraphElements takes a set, so the one PID is wrapped in it, and its
					// element is then taken from the returned map under that same PID.
					xRevisions.add(xRevisionPID);
					
					// Add the xRevision to the effectivity of the allocation link
					allocationManagement.setEffectivityAddxRevision(context, linkPID, xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphElements(context, xRevisions).get(xRevisionPID));
				}
			}
		}
		ConfigTrace.TraceOut("xRevisionAdmin");
		return;
	}

}
