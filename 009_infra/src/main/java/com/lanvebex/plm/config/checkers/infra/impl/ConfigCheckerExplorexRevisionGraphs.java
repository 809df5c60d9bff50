package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * This class explores the xRevision graphs for some References
 */

public class ConfigCheckerExplorexRevisionGraphs {

	/**
	 * These maps are never cleared, so calling exploreGraphs again adds to the results of earlier
	 * calls.
	 */
	HashMap<String, String> mapOfGraphForReference = new HashMap<String, String>();
	HashMap<String, HashSet<String>> mapOfRefForxRevGraph = new HashMap<String, HashSet<String>>();
	HashMap<String, ConfigCheckerxRevRef> mapOfReferences = new HashMap<String, ConfigCheckerxRevRef>();
	HashSet<String> setOfRefsWithoutGraph = new HashSet<String>();
	HashMap<String, ConfigCheckerxRevGraph> mapOfGraphs = new HashMap<String, ConfigCheckerxRevGraph>();

	public ConfigCheckerExplorexRevisionGraphs() {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "ConfigCheckerExplorexRevisionGraphs");
		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	/**
	 * Read information for configurable references
	 * 
	 * @param context    : The Context from the call with user login/password/vault
	 * @param listOfRefs : A list of PID to test
	 * @param cChecker   : The ConfigCheckerBase used to read the references
	 */
	public void exploreGraphs(Context context, List<String> listOfRefs, ConfigCheckerBase cChecker) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "exploreGraphs");

		// 1 Retrieve graph for each reference and read the graph data
		retrieveGraphs(context, listOfRefs, cChecker);

		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	/**
	 * Read graph information for configurable references
	 * 
	 * @param context    : The Context from the call with user login/password/vault
	 * @param listOfRefs : A list of PID to test
	 * @param cChecker   : The ConfigCheckerBase used to read the references
	 */
	private void retrieveGraphs(Context context, List<String> listOfRefs, ConfigCheckerBase cChecker) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "retrieveGraphs");

		// 1 Create factory for configured entities
		IConfiguredEntitiesFactory fact = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);

		// An empty or null list returns before anything is read, and the maps keep their previous
		// contents.
		if ((listOfRefs == null) || (listOfRefs.size() <= 0)) {
			ConfigTrace.TraceOut("ConfigCheckerInfra");
			return;
		}

		// 2 Read references to retrieve type, name and current revision
		HashSet<String> refs = new HashSet<String>();
		// Duplicates are removed for the bulk read only. The loop below still walks the list, so a
		// repeated PID is processed again and overwrites its earlier entry.
		refs.addAll(listOfRefs);
		HashMap<String, HashMap<String, String>> refsInfo = cChecker.readReferences(context, refs);

		HashSet<String> scopeModelPIDs = new HashSet<String>();

		// 3 For each reference
		for (int r = 0; r < listOfRefs.size(); r++) {
			String refPID = listOfRefs.get(r);
			if ((refPID == null) || (refPID.isEmpty())) {
				continue;
			}
			String type = null;
			String name = null;
			String revision = null;
			HashMap<String, String> refInfo = refsInfo.get(refPID);
			// A reference missing from the bulk read is still recorded, with type, name and
			// revision left null.
			if (refInfo != null) {
				type = refInfo.get("type");
				name = refInfo.get("attribute[PLMEntity.V_Name]");
				revision = refInfo.get("revision");
			}
			ConfigCheckerxRevRef theRef = new ConfigCheckerxRevRef();
			theRef.physicalID = refPID;
			theRef.type = type;
			theRef.name = name;
			theRef.revision = revision;

			// 4 retrieve reference configured entity
			IConfiguredEntity refEnt = fact.CreateConfiguredEntity(context, refPID);

			// 5 retrieve attached xRevision graph

			if (refEnt != null) {
				String graphID = refEnt.getAttachedxRevision(context);

				// 6 if there is an xRevision Graph attached
				if ((graphID != null) && (!graphID.isEmpty())) {
					ConfigTrace.Trace("ConfigCheckerInfra",
							"The reference " + refPID + " has an xRevision graph attached");

					// 7 if we have not yet met this graph previously, save it
					ConfigCheckerxRevGraph theGraph = mapOfGraphs.get(graphID);
					// Scope and graph status are read only from the first reference met for each
					// graph. Other references sharing that graph do not refresh them.
					if (theGraph == null) {
						theGraph = new ConfigCheckerxRevGraph();
						theGraph.xRevGraphPID = graphID;
						mapOfGraphs.put(graphID, theGraph);
						// 8 Retrieve scope and graph status
						IConfiguredEntity.GraphInformation info = refEnt.getGraphStatus(context);
						Map<String, String> scope = refEnt.getScope(context);
						// The scope keys are collected as model PIDs across all graphs and read in
						// one call after the loop.
						scopeModelPIDs.addAll(scope.keySet());
						theGraph.graphInfo = info;
						theGraph.scope = scope;
					}

					// 9 Link references and graphs
					mapOfGraphForReference.put(refPID, graphID);
					HashSet<String> theRefs = mapOfRefForxRevGraph.get(graphID);
					if (theRefs == null) {
						theRefs = new HashSet<String>();
						mapOfRefForxRevGraph.put(graphID, theRefs);
					}
					theRefs.add(refPID);

					// The primary flag is set only for references that have a graph.
					theRef.primary = refEnt.isPrimaryReference(context);

				}
				// 10 there is no graph attached to the reference
				else {
					ConfigTrace.Trace("ConfigCheckerInfra",
							"The reference " + refPID + " does not have an xRevision graph attached");
					setOfRefsWithoutGraph.add(refPID);
				}
			}
			// 11 the reference is not configurable
			else {
				ConfigTrace.Trace("ConfigCheckerInfra", "The reference " + refPID + " is not configurable");
				// Only references with no configured entity are marked not configurable.
				// Configurable references without a graph land in the same set with the default
				// flag.
				theRef.configurable = false;
				setOfRefsWithoutGraph.add(refPID);
			}
			mapOfReferences.put(refPID, theRef);
		}

		// 12 read xRevision graph data
		readGraphs(context);

		// 13 read scope models data
		for (ConfigCheckerxRevGraph knownGraph : mapOfGraphs.values()) {
			if ((knownGraph != null) && (knownGraph.scope != null)) {
				scopeModelPIDs.addAll(knownGraph.scope.keySet());
			}
		}
		if (scopeModelPIDs.size() > 0) {
			// This runs after readGraphs, so readObjects covers every graph already in
			// mapOfGraphs.
			readObjects(context, scopeModelPIDs, "Models");
		}

		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	/**
	 * Read graph information for graphs that have been found
	 * 
	 * @param context : The Context from the call with user login/password/vault
	 */
	private void readGraphs(Context context) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "readGraphs");

		if (mapOfGraphs.size() > 0) {

			HashSet<String> xRevPIDs = new HashSet<String>();
			HashSet<String> availableVariantValues = new HashSet<String>();

			// 1 PIDs of the graphs found
			Set<String> theGraphPIDs = mapOfGraphs.keySet();

			// 2 read graph master information
			Map<String, IxRevisionGraphMaster> graphs = xRevisionGraphFactory.getIxRevisionGraphFactory(context)
					.retrieveGraphMasters(context, theGraphPIDs);

			// 3 For each graph
			for (String graphPID : graphs.keySet()) {
				IxRevisionGraphMaster graph = graphs.get(graphPID);
				ConfigCheckerxRevGraph theGraph = mapOfGraphs.get(graphPID);
				// Graphs the factory did not return, or that were not collected here, are skipped.
				if ((graph == null) || (theGraph == null)) {
					continue;
				}

				// 4 read graph data
				theGraph.xRevGraphName = graph.getDisplayName(context);
				theGraph.xRevGraphFrozenFilter = graph.getAttributeValue(context,
						xRevisionStrings.FrozenxRevisionFCBRead);
				theGraph.xRevGraphNodeIndexPolicy = graph.getAttributeValue(context,
						xRevisionStrings.NodeIndexPolicyRead);

				// 5 read xRevision elements
				Map<String, IxRevisionGraphElement> xRevs = graph.getAllxRevisions(context);
				Set<String> setOfxRevPIDs = xRevs.keySet();
				xRevPIDs.addAll(setOfxRevPIDs);
				theGraph.setOfElts = setOfxRevPIDs;

				// 6 read scope from the graph and read associated available variant values
				Map<String, String> theScope = graph.getScope(context);
				if ((theScope != null) && (theScope.size() > 0)) {
					// the last key of the scope is used
					String variant = null;
					// The loop only moves to the last key. Which key that is depends on the
					// iteration order of the map returned by getScope.
					for (Iterator<String> keys = theScope.keySet().iterator(); keys.hasNext();) {
						variant = keys.next();

					}
					if ((variant != null) && (!variant.isEmpty())) {

						for (String xRevPID : setOfxRevPIDs) {
							IxRevisionGraphElement xRev = xRevs.get(xRevPID);
							if (xRev != null) {
								Set<String> atvPIDs = xRev.getAvailableVariantValues(context, variant).keySet();
								availableVariantValues.addAll(atvPIDs);
								// Available variant values are stored per xRevision element. The
								// union of all of them is read in bulk afterwards.
								theGraph.AvailableVariantValues.put(xRevPID, atvPIDs);
							}
						}
					}
				}

			}

			// 7 read xRevision elements data (type, name, ...)
			if (xRevPIDs.size() > 0) {
				// The bulk reads run only when there is something to read. Otherwise eltsData and
				// variantValuesData stay unassigned.
				readxElements(context, xRevPIDs);
			}

			// 8 read available variants data(type, name, ...)
			if (availableVariantValues.size() > 0) {
				readObjects(context, availableVariantValues, "VariantValues");
			}
		}

		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	/**
	 * Read xRevision elements information
	 * 
	 * @param context : The Context from the call with user login/password/vault
	 * @param objects : Set of xRevision elements PIDs whose information must be
	 *                read
	 */
	private void readxElements(Context context, HashSet<String> objects) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "readxElements");

		HashMap<String, String> objectsData = new HashMap<String, String>();

		// 1 Select Busness Objects
		String[] oids = objects.toArray(new String[0]);
		StringList selectType = new StringList();
		selectType.add("physicalid");
		selectType.add("type");
		selectType.add("name");
		selectType.add("revision");
		selectType.add("current");
		selectType.add("attribute[Node Index]");

		// 2 Retrieve objects
		BusinessObjectWithSelectList bestBusinessObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context,
				oids, selectType);
		BusinessObjectWithSelectItr Itr = new BusinessObjectWithSelectItr(bestBusinessObjectWithSelectList);

		while (Itr.next()) {
			BusinessObjectWithSelect bos = Itr.obj();
			// 3 Read data
			String oid = bos.getSelectData("physicalid");
			// Each value reads as type, name, revision, current, Node Index, then the PID in
			// brackets, for example "T N R S 3 (pid)".
			objectsData.put(oid,
					bos.getSelectData("type") + " "
							+ bos.getSelectData("name") + " "
							+ bos.getSelectData("revision") + " "
							+ bos.getSelectData("current") + " "
							+ bos.getSelectData("attribute[Node Index]") + " (" + oid + ")");
		}

		// 4 Read graphs for which we have read xRevision elements
		for (String graphPID : mapOfGraphs.keySet()) {
			ConfigCheckerxRevGraph theGraph = mapOfGraphs.get(graphPID);
			if (theGraph != null) {
				// 5 Save in graph Object Data map
				theGraph.eltsData = objectsData;
			}
		}

		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	/**
	 * Read Business Objects information
	 * 
	 * @param context : The Context from the call with user login/password/vault
	 * @param objects : Set of Business Objects PIDs whose information must be read
	 * @param type    : Whether those objects are models or available variant
	 *                values
	 */
	private void readObjects(Context context, HashSet<String> objects, String type) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "readObjects");

		HashMap<String, String> objectsData = new HashMap<String, String>();

		String[] oids = objects.toArray(new String[0]);
		StringList selectType = new StringList();
		selectType.add("physicalid");
		selectType.add("type");
		selectType.add("name");
		selectType.add("revision");
		selectType.add("current");
		BusinessObjectWithSelectList bestBusinessObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context,
				oids, selectType);
		BusinessObjectWithSelectItr Itr = new BusinessObjectWithSelectItr(bestBusinessObjectWithSelectList);

		while (Itr.next()) {
			BusinessObjectWithSelect bos = Itr.obj();
			String oid = bos.getSelectData("physicalid");
			objectsData.put(oid,
					bos.getSelectData("type") + " "
							+ bos.getSelectData("name") + " "
							+ bos.getSelectData("revision") + " "
							+ bos.getSelectData("current") + " (" + oid + ")");

		}

		// Save it in the map
		for (String graphPID : mapOfGraphs.keySet()) {
			ConfigCheckerxRevGraph theGraph = mapOfGraphs.get(graphPID);
			if (theGraph != null) {
				// The type string must be exactly "Models" or "VariantValues". Any other value
				// reads the objects but stores nothing.
				if (type.equals("Models")) {
					// The same map goes to every graph, as in readxElements.
					theGraph.modelData = objectsData;
				} else if (type.equals("VariantValues")) {
					theGraph.variantValuesData = objectsData;
				}
			}
		}

		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}

	/**
	 * Prints the report for the xRevision graph information that has been read
	 * 
	 * @param report : The ConfigCheckerReport that manages the report file
	 */
	public void printReports(ConfigCheckerReport report) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "printReports");

		// A null report prints nothing. Print order follows HashSet and HashMap iteration, so it
		// is not the input order.
		if (report != null) {
			report.printLine("References without xRevision graph");
			report.printLine(
					"****************************************************************************************************************************************");
			report.printEmptyLine();
			for (String refPID : setOfRefsWithoutGraph) {
				if ((refPID != null) && (!refPID.isEmpty())) {
					ConfigCheckerxRevRef theRef = mapOfReferences.get(refPID);
					if (theRef != null) {
						report.printLine(theRef.display());
					}
				}
			}
			report.printEmptyLine();
			report.printLine(
					"****************************************************************************************************************************************");

			report.printLine("References with xRevision graph");
			report.printLine(
					"****************************************************************************************************************************************");
			report.printEmptyLine();
			// Only graphs with at least one linked reference are printed. In this class that is
			// every graph in mapOfGraphs.
			for (String graphPID : mapOfRefForxRevGraph.keySet()) {
				ConfigCheckerxRevGraph theGraph = mapOfGraphs.get(graphPID);
				if (theGraph != null) {
					report.printLine(theGraph.display());

					HashSet<String> theRefPIDs = mapOfRefForxRevGraph.get(graphPID);
					if ((theRefPIDs != null) && (theRefPIDs.size() > 0)) {
						report.printEmptyLine();

						for (String refPID : theRefPIDs) {
							if ((refPID != null) && (!refPID.isEmpty())) {
								ConfigCheckerxRevRef theRef = mapOfReferences.get(refPID);
								if (theRef != null) {
									report.printLine(theRef.display());
								}
							}
						}
					}

					report.printEmptyLine();
					report.printEmptyLine();
					report.printEmptyLine();
				}
			}
		}

		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}
}
