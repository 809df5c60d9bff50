/*
 * Finds which configurable references a configuration model is attached to, and logs attach
 * events. getReferencesWhereModelIsAttached is the entry point: depending on the NavigationSetting
 * it merges an ER lookup and an IRPC lookup into one map from physical id to type. Both lookups
 * reuse a path-query helper that filters references by configurable type. getConnectionsPID is a
 * separate static MQL lookup of objects owned by a reference, and logFirstAttachContext records an
 * event inside a MODIFY user fact. No state is kept between calls: every method works only from
 * its arguments and the database context.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.plm.config.IConfiguredEntityLogEvent;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntityNavigation;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Implementation of ER/IRPC navigation in the configuration tree
 */
public class ConfiguredEntityServices implements IConfiguredEntityNavigation, IConfiguredEntityLogEvent {

	/**
	 * Get list of physical ids of the objects connected to the reference
	 * 
	 * @param context
	 * @param connectionType
	 * @param referencePid
	 * @param busType
	 * @return list of connected object
	 */
	public static List<String> getConnectionsPID(Context context, String connectionType, String referencePid, String busType) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getConnectionsPID");

		ConfigTrace.Trace("ConfigExpressionModeler", "Looking for connections of type " + connectionType + " on the reference " + referencePid);

		List<String> listOfConnectedObjectPIDs = new ArrayList<>();

		// The where clause matches one object by id, for example referencePid abc gives id=="abc",
		// so only the reference itself is selected and its owned connections are dumped.
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("id");
		sbWhere.append("==\"");
		sbWhere.append(referencePid);
		sbWhere.append("\"");

		// connectionPropertyToSelect is of the form
		// from[xxx].to[yyy].physicalid
		String connectionPropertyToSelect = "from[VPLMrel/PLMConnection/V_Owner].to[" + connectionType + "].physicalid";

		// Type comes from the caller while name and revision are wildcards, so busType must match
		// the reference's type or the query finds nothing and an empty list is returned.
		String strType = busType;
		String strName = new String("*");
		String strRevision = new String("*");
		String dumpSeparator = "|";

		ConfigTrace.Trace("ConfigExpressionModeler", "temp query bus $1 $2 $3 where $4 select $5 dump $6 #" + strType + "#" + strName + "#" + strRevision + "#"
				+ sbWhere.toString() + "#" + connectionPropertyToSelect + "#" + dumpSeparator);

		// The dump separator "|" is what the parsing below splits on; changing dumpSeparator means changing
		// the indexOf and tokenizer delimiter too.
		String strConnectionFull = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", true, new String[] { strType, strName,
				strRevision, sbWhere.toString(), connectionPropertyToSelect, dumpSeparator });

		ConfigTrace.Trace("ConfigExpressionModeler", "strConnectionFull : " + strConnectionFull);

		// A null or empty result means no matching reference or no connections, and the empty list
		// is returned as is.
		if (strConnectionFull != null && !strConnectionFull.isEmpty()) {
			// Here we have all the connections.
			// We must isolate only the connections id and put that into
			// the
			// list

			ConfigTrace.Trace("ConfigExpressionModeler", "Looking at the found connections");
			// Go beyond the 3 first fields
			int firstOccurrenceOfPipe = strConnectionFull.indexOf('|');
			// A dumped row starts with the type, name and revision fields before the selected
			// values. For a row type|name|rev|p1|p2 the third separator sits just before p1. When
			// the row has no separator at all, every index stays -1 and nothing is added.
			int secondOccurrenceOfPipe = strConnectionFull.indexOf('|', firstOccurrenceOfPipe + 1);
			int thirdOccurrenceOfPipe = strConnectionFull.indexOf('|', secondOccurrenceOfPipe + 1);
			if (thirdOccurrenceOfPipe >= 0) {

				// Go just after the third pipe character
				String strRemaining = strConnectionFull.substring(thirdOccurrenceOfPipe + 1);
				// StringTokenizer skips empty tokens, so adjacent separators add no empty ids;
				// with the remainder p1|p2 the list becomes [p1, p2].
				StringTokenizer stTokenizer = new StringTokenizer(strRemaining, "|");
				while (stTokenizer.hasMoreTokens()) {
					String strConnectionPID = stTokenizer.nextToken();

					ConfigTrace.Trace("ConfigExpressionModeler", "Found a connection pid : " + strConnectionPID);
					listOfConnectedObjectPIDs.add(strConnectionPID);
				}

			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return listOfConnectedObjectPIDs;

	}

	/**
	 * Get the references (physical id to type) where the model is attached
	 * 
	 * @param context
	 * @param setting
	 * @param strModelId
	 * @return references where the model is attached
	 * @throws Exception
	 */
	public Map<String, String> getReferencesWhereModelIsAttached(Context context, NavigationSetting setting, String strModelId) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getReferencesWhereModelIsAttached");

		// Both lookups write into this one map keyed by physical id; when a reference comes back
		// from both, the IRPC type written second replaces the ER one.
		Map<String, String> m_PID_Type_FoundRef = new HashMap<>();

		// Navigate on ER structures
		if (setting == NavigationSetting.NavigateOnAllStructures || setting == NavigationSetting.NavigateOnERStructures) {
			// With NavigateOnAllStructures this ER pass also runs the path query with no type
			// filter, which is why the IRPC pass skips its own path query for that setting.
			Map<String, String> m_PIDRef_TypeRef_ofER = getERReferencesWhereModelIsAttached(context, strModelId, setting);

			m_PID_Type_FoundRef.putAll(m_PIDRef_TypeRef_ofER);
		}

		// Navigate on IRPC structures
		if (setting == NavigationSetting.NavigateOnAllStructures || setting == NavigationSetting.NavigateOnIRPCStructures) {
			Map<String, String> m_PIDRef_TypeRef_ofIRPC = getIRPCReferencesWhereModelIsAttached(context, strModelId, setting);

			m_PID_Type_FoundRef.putAll(m_PIDRef_TypeRef_ofIRPC);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return m_PID_Type_FoundRef;

	}

	/**
	 * Get ERReferences where Model is attached
	 * 
	 * @param context
	 * @param ModelID
	 * @param setting
	 * @return ERReferences
	 */
	private Map<String, String> getERReferencesWhereModelIsAttached(Context context, String ModelID, NavigationSetting setting) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getERReferencesWhereModelIsAttached");
		ConfigTrace.Trace("ConfigExpressionModeler", "ModelPID : " + ModelID);

		Map<String, String> m_PID_Type_FoundRef = new HashMap<>();

		// Direct attachments found through Configuration Context paths are taken first; which
		// types are kept depends on setting, as applied in
		// getReferencesWhereModelIsAttachedWithPath.
		Map<String, String> m_PIDRef_TypeRef_DirectAttachment = getReferencesWhereModelIsAttachedWithPath(context, ModelID, setting);
		if (m_PIDRef_TypeRef_DirectAttachment.size() > 0) {
			m_PID_Type_FoundRef.putAll(m_PIDRef_TypeRef_DirectAttachment);

		}

		// Navigate on ER Cfg attachment connection to get the references
		StringList listSelect = new StringList();
		// The two selects return parallel lists for the objects linked to the model by the
		// Configuration Context relationship, so index j of the ids belongs with index j of the
		// types.
		listSelect.add("to[Configuration Context].from.physicalid");
		listSelect.add("to[Configuration Context].from.type");

		BusinessObjectWithSelectList listBOWS = BusinessObject.getSelectBusinessObjectData(context, new String[] { ModelID }, listSelect, false);
		for (int i = 0; i < listBOWS.size(); i++) {
			BusinessObjectWithSelect bOWS = (BusinessObjectWithSelect) listBOWS.getElement(i);

			StringList listERRefs = (StringList) bOWS.getSelectDataList("to[Configuration Context].from.physicalid");
			StringList listERRefTypes = (StringList) bOWS.getSelectDataList("to[Configuration Context].from.type");
			ConfigTrace.Trace("ConfigExpressionModeler", "list of ER refs PID  : " + listERRefs);
			ConfigTrace.Trace("ConfigExpressionModeler", "list of ER refs type : " + listERRefTypes);

			if (listERRefs != null && listERRefs.size() > 0) {
				// Pairs are used only when both lists have the same length; otherwise ids cannot
				// be matched to types and this object's references are skipped.
				if (listERRefTypes != null && listERRefTypes.size() == listERRefs.size()) {
					for (int j = 0; j < listERRefs.size(); j++) {
						String strRefPID = listERRefs.get(j);
						String strRefType = listERRefTypes.get(j);
						// An entry with an empty id or empty type is dropped rather than stored
						// with a blank key or value.
						if (strRefPID != null && !strRefPID.isEmpty() && strRefType != null && !strRefType.isEmpty()) {
							// strRefType  fit at position j
							m_PID_Type_FoundRef.put(listERRefs.get(j), listERRefTypes.get(j));
						}
					}
				} // endif both list are of the same size
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return m_PID_Type_FoundRef;

	}

	/**
	 * Get IRPC References where Model is attached
	 * 
	 * @param context
	 * @param ModelID
	 * @param setting
	 * @return IRPC References
	 */
	private Map<String, String> getIRPCReferencesWhereModelIsAttached(Context context, String ModelID, NavigationSetting setting) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getIRPCReferencesWhereModelIsAttached");

		Map<String, String> m_PID_Type_FoundRef = new HashMap<>();

		// The path-based direct lookup runs here only for the IRPC-only setting; with all
		// structures it has already run, unfiltered, in the ER lookup.
		if (setting == NavigationSetting.NavigateOnIRPCStructures) {
			Map<String, String> m_PIDRef_TypeRef_ofIRPC = getReferencesWhereModelIsAttachedWithPath(context, ModelID, setting);
			if (m_PIDRef_TypeRef_ofIRPC.size() > 0) {
				m_PID_Type_FoundRef.putAll(m_PIDRef_TypeRef_ofIRPC);
			}

		}

		// Navigate from IRPC config to associated config context
		PathQuery pathQuery = new PathQuery();
		pathQuery.setVaultPattern("*");
		pathQuery.setPathType("SemanticRelation");

		// Only SemanticRelation paths whose Role attribute equals 333 and that end at the model
		// are matched; the owners of those paths are the configuration contexts collected below.
		pathQuery.setWhereExpression("attribute[Role]==333");
		pathQuery.setCriterion(PathQuery.QueryKind.ENDS_WITH_ANY, Arrays.asList(new String[] { ModelID }));

		StringList listSelect = new StringList();
		listSelect.add("owner.physicalid");
		listSelect.add("owner.type");

		// retrieve the possible multiple Config Context that are set to attach the IRPC and then the connections
		Set<String> setOfVPMCfgContextPIDs = new HashSet<>();

		PathQueryIterator iter = null;

		try {
			iter = pathQuery.getIterator(context, listSelect, (short) 60, null, false);
			while (iter.hasNext()) {
				PathWithSelect pathWithSelect = (PathWithSelect) (Object) iter.next();

				String strSelectedVPMCfgContextPID = pathWithSelect.getSelectData("owner.physicalid");
				ConfigTrace.Trace("ConfigExpressionModeler", "VPMCfgContextPID : " + strSelectedVPMCfgContextPID + "  VPMCfgContextType : "
						+ pathWithSelect.getSelectData("owner.type"));

				// A set is used because several paths can share one owner, so each configuration
				// context is queried only once below.
				setOfVPMCfgContextPIDs.add(strSelectedVPMCfgContextPID);

			}
		} catch (MatrixException e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");

			// TraceOut is called before throwing so the trace entry opened by TraceIn is closed on
			// this path too.
			throw new Exception("Exception while navigating from Model to VPMCfgContext");
		} finally {
			if (null != iter) {
				// Close the iterator to release the internal Data-structure.
				iter.close();
			}
			// The iterator and the query are both released in finally, so a failure while
			// iterating still frees them.
			pathQuery.close(context);
		}

		if (setOfVPMCfgContextPIDs.size() > 0) {
			// The set is copied into an array because getSelectBusinessObjectData takes the ids as
			// String[].
			String[] listCfgContextPIDs = new String[setOfVPMCfgContextPIDs.size()];
			int counter = 0;
			for (Iterator iterator = setOfVPMCfgContextPIDs.iterator(); iterator.hasNext();) {
				String strCfgContextPID = (String) iterator.next();

				listCfgContextPIDs[counter] = strCfgContextPID;
				counter++;
			}

			// Now navigate to the referred object

			StringList listSelect2 = new StringList();
			listSelect2.add("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
			listSelect2.add("to[VPLMrel/PLMConnection/V_Owner].from.type");

			BusinessObjectWithSelectList listBOWS = BusinessObject.getSelectBusinessObjectData(context, listCfgContextPIDs, listSelect2, false);
			for (int i = 0; i < listBOWS.size(); i++) {
				BusinessObjectWithSelect bOWS = (BusinessObjectWithSelect) listBOWS.getElement(i);

				// A single value is read per configuration context: the object that owns it
				// through V_Owner, which is taken as the IRPC reference.
				String strIRPCRef = bOWS.getSelectData("to[VPLMrel/PLMConnection/V_Owner].from.physicalid");
				String strRefType = bOWS.getSelectData("to[VPLMrel/PLMConnection/V_Owner].from.type");

				if (strIRPCRef != null && !strIRPCRef.isEmpty() && strRefType != null && !strRefType.isEmpty()) {
					ConfigTrace.Trace("ConfigExpressionModeler", "IRPC ref : " + strIRPCRef + "  type : " + strRefType);
					m_PID_Type_FoundRef.put(strIRPCRef, strRefType);
				}

			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return m_PID_Type_FoundRef;

	}

	/**
	 * Get references where Model is attached With Path
	 * 
	 * @param context
	 * @param strModelId
	 * @param setting
	 * @return references
	 */
	private Map<String, String> getReferencesWhereModelIsAttachedWithPath(Context context, String strModelId, NavigationSetting setting) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getReferencesWhereModelIsAttachedWithPath");
		ConfigTrace.Trace("ConfigExpressionModeler", "ModelPID : " + strModelId);

		Map<String, String> m_PID_Type_FoundRef = new HashMap<>();

		PathQuery pathQuery = new PathQuery();
		pathQuery.setVaultPattern("*");
		pathQuery.setPathType("Configuration Context");
		// Unlike the ENDS_WITH_ANY criterion in the IRPC lookup, this query uses CONTAINS_ANY over
		// the model id.
		pathQuery.setCriterion(PathQuery.QueryKind.CONTAINS_ANY, Arrays.asList(new String[] { strModelId }));

		StringList listSelect = new StringList("owner.physicalid");
		listSelect.add("owner.type");

		PathQueryIterator iter = pathQuery.getIterator(context, listSelect, (short) 60, null, false);

		try {
		while (iter.hasNext()) {
			PathWithSelect pathWithSelect = (PathWithSelect) (Object) iter.next();

			// Each path carries parallel owner id and type lists; index i of one belongs with
			// index i of the other, and lists of different lengths make the path contribute
			// nothing.
			StringList listCfgContextPIDs = (StringList) pathWithSelect.getSelectDataList("owner.physicalid");
			StringList listCfgContextTypes = (StringList) pathWithSelect.getSelectDataList("owner.type");
			ConfigTrace.Trace("ConfigExpressionModeler", "list of refs PID  (via path) : " + listCfgContextPIDs);
			ConfigTrace.Trace("ConfigExpressionModeler", "list of refs type (via path) : " + listCfgContextTypes);

			if (listCfgContextPIDs != null && listCfgContextPIDs.size() > 0) {

				if (listCfgContextTypes != null && listCfgContextTypes.size() == listCfgContextPIDs.size()) {

					for (int i = 0; i < listCfgContextPIDs.size(); i++) {
						String strRefPID = listCfgContextPIDs.get(i);
						String strRefType = listCfgContextTypes.get(i);

						// The setting decides the type filter: the IRPC setting keeps only
						// IRPC-configurable types, the ER setting only ER-configurable types, and
						// all structures keeps every pair. A setting outside these three adds
						// nothing.
						if (setting == NavigationSetting.NavigateOnIRPCStructures) {
							if (TypeServices.isReferenceTypeIRPCConfigurable(context, strRefType)) {
								m_PID_Type_FoundRef.put(strRefPID, strRefType);
							}

						} else if (setting == NavigationSetting.NavigateOnERStructures) {
							if (TypeServices.isReferenceTypeERConfigurable(context, strRefType)) {
								m_PID_Type_FoundRef.put(strRefPID, strRefType);
							}

						} else if (setting == NavigationSetting.NavigateOnAllStructures) {
							// No check , accept ER and IRPC
							m_PID_Type_FoundRef.put(strRefPID, strRefType);

						} // end if nagivate on ER or IRPC or all structures

					} // endf for i

				} // endif

			}
		}
		} finally {
			if (null != iter) {
				// Close the iterator to release the internal Data-structure.
				iter.close();
			}

			pathQuery.close(context);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return m_PID_Type_FoundRef;

	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvebex.plm.config.IConfiguredEntityLogEvent#logFirstAttachContext(matrix.db.Context, java.lang.String)
	 */
	@Override
	public void logFirstAttachContext(Context context, String strMessage) throws MatrixException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "logFirstAttachContext");
		ConfigTrace.Trace("ConfigExpressionModeler", "Logging the event for attach context");
		String strChangeID = context.getCustomData("Change Id");
		// When the context carries a non-empty Change Id custom data value, it becomes the event's
		// action id, which ties the logged event to that change.
		boolean isChangeID = (strChangeID != null && !strChangeID.isEmpty());

		List<LWCEvent> listEvents = new ArrayList<>();
		LWCEvent event = new LWCEvent(strMessage, false, "Update", "");
		if (isChangeID) {
			event.setActionId(strChangeID);
		}
		listEvents.add(event);

		// A MODIFY user fact is opened only when none is running. The flag records who owns it, so
		// the finally block ends only a fact this method began and leaves a caller's fact open.
		boolean isUserFactStarted = LWCServices.isUserFactStarted(context);
		if (isUserFactStarted) {
			ConfigTrace.Trace("ConfigExpressionModeler", "a user fact is already started");
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "start a MODIFY user fact");
			LWCServices.beginUserfact(context, "MODIFY", null);
		}

		try {
			LWCServices.logEvents(context, listEvents);
		} finally {
			if (!isUserFactStarted) {
				LWCServices.endUserfact(context);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}

}
