package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.enovia.versioning.util.GraphSubsetMode;
import com.lanvebex.enovia.versioning.util.GraphSubsetParameters;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.enums.ModelVersionMaturityStates;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.calnera.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * 
 * A Computed graph, which is based on a Model, will be automatically
 * allocated on one of the Model Versions of this Model.
 **/
public class xRevisionAutomaticAllocation {
	/**
	 * Name under which every trace of this class is written.
	 */
	private static String LOGGER = "xRevisionAdmin";
	
	/**
	 * 
	 * Default Empty Constructor
	 */
	public xRevisionAutomaticAllocation(){
		
		ConfigTrace.TraceIn(LOGGER, "xRevisionAutomaticAllocation");
		
		ConfigTrace.TraceOut(LOGGER);
		return;
	}
	
	/**
	 * 
	 * Allocates all the elements of the graph to one Model Version of the Model
	 * (parent graph master), chosen by maturity: RELEASED, then FROZEN, IN_DESIGN,
	 * IN_WORK, PRIVATE, then any non OBSOLETE one. Existing allocations are replaced.
	 * 
	 * @param context
	 * @param parentGraphMasterPid
	 * @param parentGraphMasterType
	 * @param allXRevisionElements
	 * @throws CfgException
	 */
	public void createAutomaticAllocations(Context context, String parentGraphMasterPid, String parentGraphMasterType,  Map<String, IxRevisionGraphElement> allXRevisionElements) throws CfgException{
		ConfigTrace.TraceIn(LOGGER, "createAutomaticAllocations");
		try {
			
			// Trace
			ConfigTrace.Trace(LOGGER, "parentGraphMasterPID = " + parentGraphMasterPid);
			ConfigTrace.Trace(LOGGER, "parentGraphMasterType = " + parentGraphMasterType);
			
			// We first have to be sure that the input parentGraphMasterPType is Kind of Model
			if (parentGraphMasterType == null || !ConfigInfraDicoAccess.isKindOfType(context, parentGraphMasterType, ConfigDictionaryServices.TYPE_MODEL)){
				ConfigTrace.Trace(LOGGER, "The top graph is not a Model, that case is not supported yet");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
			ConfigTrace.Trace(LOGGER, "allXRevisionElements.size() = " + allXRevisionElements.size());
			
			// An empty element map exits before any database query is made.
			if (allXRevisionElements.size()<=0){
				ConfigTrace.Trace(LOGGER, "The xRevisionMaster has no Elements nothing we can do");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
			
			
			// If the Model (parentGraphMaster) has no Main Product, there is nothing to allocate
			
			StringList in = StringList.create(new String [] { parentGraphMasterPid });
			StringList selects = StringList.create(new String [] { "from[Main Product].to.physicalid" });
			String firstProductPid = null;
			// Only one id is queried, and if several rows came back the last one read would win.
			Iterator itr = BusinessObject.getSelectBusinessObjectData(context, in, selects, false).iterator();
			while (itr.hasNext()) {
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect) itr.next();
				firstProductPid = bows.getSelectData("from[Main Product].to.physicalid");
			}
			
			// With no Main Product there is no version graph to choose from, so nothing is
			// allocated.
			if (UIUtil.isNullOrEmpty(firstProductPid)) {
				ConfigTrace.Trace(LOGGER, "The Model doesn't have a first element, no allocation to be done");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
			
			// Choose the Model Version to allocate to, by maturity
			Map<String, String> maturityToPID = getParentGraphAttributes(context, parentGraphMasterPid, firstProductPid);
			// Returns null when no non-OBSOLETE version exists; nothing is then
			// allocated.
			String givenPID = chosePIDForAllocation(context, maturityToPID);

			if (UIUtil.isNullOrEmpty(givenPID)) {
				ConfigTrace.Trace(LOGGER, "All of the Model Versions are OBSOLETE no allocation to be done");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
			
			// Every element receives the same single-entry list with the chosen Model Version.
			List<String> allocations = new ArrayList<String>();
			allocations.add(givenPID);
			
			// Existing allocations are deleted before the new one is created, so the chosen
			// version replaces them instead of being added next to them.
			for (IxRevisionGraphElement element : allXRevisionElements.values()) {
				List<String> existingAllocations = element.getAllocations(context);
				if (existingAllocations != null && !existingAllocations.isEmpty()) {
					element.deleteAllocations(context, existingAllocations);
				}
				element.createAllocations(context, allocations);
			}
		} catch(Exception e) {
			// Any failure, from the queries, the choice or an element update, is reported as this
			// one CfgException.
			throw CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorUnableToPerformAutoAllocationDuringSetScope,"Unable to perform auto-allocation during the set scope operation.", null);
		} finally {
			ConfigTrace.TraceOut(LOGGER);
		}
	}
	
	/**
	 * Builds a <I>maturity:PID</I> map of the Model Versions descending from the
	 * main product. When several versions share a maturity, the last one read is kept.
	 * 
	 * @param context
	 * @param parentGraphMasterPID : The PID of the graph master to work on
	 * @param mainProductPID : the PID from the main product on the model
	 * @return the map from maturity to Model Version PID
	 * @throws Exception
	 */
	private Map<String, String> getParentGraphAttributes(Context context,
			String parentGraphMasterPID, String mainProductPID) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getParentGraphAttributes");
		
		Map<String, String> attrs = new HashMap<String, String>();
		
		ConfigTrace.Trace(LOGGER, "parentGraphMasterPID : " + parentGraphMasterPID);
		ConfigTrace.Trace(LOGGER, "mainProductPID : " + mainProductPID);
		
		StringList busSelects = new StringList();
		busSelects.add("physicalid");
		busSelects.add("revision");
		busSelects.add("current");
		
		// The result is cast to LinkedList; any other List implementation returned here would
		// throw ClassCastException.
		List<ENOVersioningVersion> mvList = (LinkedList<ENOVersioningVersion>) (LinkedList) VersioningFactory.getVersioningServices().getGraphSubset(context, mainProductPID, new GraphSubsetParameters.GraphSubsetParametersBuilder(GraphSubsetMode.DESCENDANT).setAttributesList(busSelects).build() );
		
		for (ENOVersioningVersion enoVersioningVersion : mvList) {
			String mvPID = enoVersioningVersion.getPhysicalId();
			String mvRev = enoVersioningVersion.getRevision();
			String mvState = enoVersioningVersion.getMaturity();
			
			ConfigTrace.Trace(LOGGER, "MVPID : " + mvPID + "  MVRev : " + mvRev + "  MVState : " + mvState + "");
			// The map is keyed by maturity only; the revision is traced but plays no part in the
			// choice.
			attrs.put(mvState, mvPID);
		}
		ConfigTrace.TraceOut(LOGGER);
		return attrs;
	}
	
	/**
	 * Picks the PID of the first maturity found in the order RELEASED, FROZEN, IN_DESIGN, IN_WORK,
	 * PRIVATE. Failing that, it takes any non-OBSOLETE entry. It returns null if the
	 * map is empty or holds only OBSOLETE.
	 */
	private String chosePIDForAllocation(Context context, Map<String, String> attributes) throws Exception {
		String released = ModelVersionMaturityStates.RELEASED.getMqlString();
		String frozen = ModelVersionMaturityStates.FROZEN.getMqlString();
		String inDesign = ModelVersionMaturityStates.IN_DESIGN.getMqlString();
		String inWork = ModelVersionMaturityStates.IN_WORK.getMqlString();
		String priv = ModelVersionMaturityStates.PRIVATE.getMqlString();
		String obsolete = ModelVersionMaturityStates.OBSOLETE.getMqlString();
		
		// The insertion order of this list is the priority order used below.
		List <String> maturitySelectionList1 = new ArrayList<String>();
		maturitySelectionList1.add(released);
		maturitySelectionList1.add(frozen);
		maturitySelectionList1.add(inDesign);
		maturitySelectionList1.add(inWork);
		maturitySelectionList1.add(priv);
		
		String mvPID = null;
		for (String mat : maturitySelectionList1) {
			if (attributes.containsKey(mat)) {
				mvPID = attributes.get(mat);
				return mvPID;
			}
		}
		
		// HashMap iteration order is unspecified, so when several other maturities exist, which
		// one is taken is not fixed.
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			// If the maturity is obsolete, then there's no resolution for the allocation
			if(!entry.getKey().equals(obsolete)) {
				// Otherwise the first other maturity found is used
				mvPID = entry.getValue();
				return mvPID;
			}
		}
		// Reached only when every entry is OBSOLETE or the map is empty.
		return null;
	}
}
