// Stand-in for the platform's versioning module: version graphs over the kernel. A version follows its ancestor by a
// "Main Derived" (evolution) or "Derived" (derivative) connection from the ancestor to it; the versions of one family
// are linked by "isVersionOf" to the object that stands for the family (for a new graph, a GenericPLMItem).
package com.lanvebex.enovia.versioning.factory;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.enovia.versioning.util.GraphSubsetMode;
import com.lanvebex.enovia.versioning.util.GraphSubsetParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class VersioningServices implements IVersioningServices {

	static final String REL_EVOLUTION = "Main Derived";
	static final String REL_DERIVATIVE = "Derived";
	static final String REL_VERSION_OF = "isVersionOf";
	static final String TYPE_GRAPH = "GenericPLMItem";

	/** A version as read from the kernel, with its children by relation type. */
	private static final class Node {
		ENOVersioningVersion version;
		List<String> evolutions = new ArrayList<>();
		List<String> derivatives = new ArrayList<>();
		String policy;
	}

	private static StringList list(BusinessObjectWithSelect bws, String select) {
		StringList values = bws.getSelectDataList(select);
		return values == null ? new StringList() : values;
	}

	private static Node read(Context context, String physicalId) throws Exception {
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("type");
		selects.add("revision");
		selects.add("current");
		selects.add("policy");
		selects.add("to[" + REL_EVOLUTION + "].from.physicalid");
		selects.add("to[" + REL_DERIVATIVE + "].from.physicalid");
		selects.add("from[" + REL_EVOLUTION + "].to.physicalid");
		selects.add("from[" + REL_DERIVATIVE + "].to.physicalid");
		BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, new String[] { physicalId }, selects);
		if (list == null || list.size() == 0) {
			throw new Exception("The object " + physicalId + " does not exist");
		}
		BusinessObjectWithSelect bws = list.getElement(0);
		List<ENOVersioningAncestor> ancestors = new ArrayList<>();
		for (Object pid : list(bws, "to[" + REL_EVOLUTION + "].from.physicalid")) {
			ancestors.add(new ENOVersioningAncestor((String) pid, ENOVersioningSemanticRelationType.EVOLUTION));
		}
		for (Object pid : list(bws, "to[" + REL_DERIVATIVE + "].from.physicalid")) {
			ancestors.add(new ENOVersioningAncestor((String) pid, ENOVersioningSemanticRelationType.DERIVATIVE));
		}
		Node node = new Node();
		node.version = new ENOVersioningVersion(bws.getSelectData("physicalid"), bws.getSelectData("type"), bws.getSelectData("revision"),
				bws.getSelectData("current"), ancestors);
		node.policy = bws.getSelectData("policy");
		for (Object pid : list(bws, "from[" + REL_EVOLUTION + "].to.physicalid")) {
			node.evolutions.add((String) pid);
		}
		for (Object pid : list(bws, "from[" + REL_DERIVATIVE + "].to.physicalid")) {
			node.derivatives.add((String) pid);
		}
		return node;
	}

	private static boolean follows(List<ENOVersioningSemanticRelationType> types, ENOVersioningSemanticRelationType type) {
		return types == null || types.isEmpty() || types.contains(ENOVersioningSemanticRelationType.ALL) || types.contains(type);
	}

	/** The ancestor a version follows through the given relation types, evolution first; null for a first version. */
	private static String parentOf(Node node, List<ENOVersioningSemanticRelationType> types) {
		for (ENOVersioningAncestor ancestor : node.version.getPrimaryVersionGraph()) {
			if (follows(types, ancestor.getType())) {
				return ancestor.getAncestorPhyId();
			}
		}
		return null;
	}

	/** From the first version down to the given one. */
	private static LinkedList<ENOVersioningVersion> ascendants(Context context, String physicalId,
			List<ENOVersioningSemanticRelationType> types) throws Exception {
		LinkedList<ENOVersioningVersion> result = new LinkedList<>();
		Set<String> seen = new HashSet<>();
		String current = physicalId;
		while (current != null && seen.add(current)) {
			Node node = read(context, current);
			result.addFirst(node.version);
			current = parentOf(node, types);
		}
		return result;
	}

	/** The given version, then the versions that follow from it, breadth first. */
	private static LinkedList<ENOVersioningVersion> descendants(Context context, String physicalId,
			List<ENOVersioningSemanticRelationType> types) throws Exception {
		LinkedList<ENOVersioningVersion> result = new LinkedList<>();
		Set<String> seen = new HashSet<>();
		LinkedList<String> toVisit = new LinkedList<>();
		toVisit.add(physicalId);
		while (!toVisit.isEmpty()) {
			String current = toVisit.removeFirst();
			Node node = read(context, current);
			if (!seen.add(node.version.getPhysicalId())) {
				continue;
			}
			result.add(node.version);
			if (follows(types, ENOVersioningSemanticRelationType.EVOLUTION)) {
				toVisit.addAll(node.evolutions);
			}
			if (follows(types, ENOVersioningSemanticRelationType.DERIVATIVE)) {
				toVisit.addAll(node.derivatives);
			}
		}
		return result;
	}

	/** The first version of the graph and all that follow from it, then the other versions of its family. */
	@Override
	public List<ENOVersioningVersion> getGraph(Context context, String physicalId) throws Exception {
		String first = ascendants(context, physicalId, null).getFirst().getPhysicalId();
		LinkedList<ENOVersioningVersion> graph = descendants(context, first, null);
		Set<String> inGraph = new HashSet<>();
		for (ENOVersioningVersion version : graph) {
			inGraph.add(version.getPhysicalId());
		}
		String familySelect = "from[" + REL_VERSION_OF + "].to.to[" + REL_VERSION_OF + "].from.physicalid";
		StringList selects = new StringList();
		selects.add(familySelect);
		BusinessObjectWithSelect object = BusinessObject
				.getSelectBusinessObjectData(context, new String[] { physicalId }, selects).getElement(0);
		for (Object member : list(object, familySelect)) {
			if (inGraph.add((String) member)) {
				graph.add(read(context, (String) member).version);
			}
		}
		return graph;
	}

	@Override
	public LinkedList<ENOVersioningVersion> getGraphSubset(Context context, String physicalId, GraphSubsetMode mode,
			List<ENOVersioningSemanticRelationType> relationTypes) throws Exception {
		switch (mode) {
			case ASCENDANT:
				return ascendants(context, physicalId, relationTypes);
			case DESCENDANT:
				return descendants(context, physicalId, relationTypes);
			default:
				LinkedList<ENOVersioningVersion> root = new LinkedList<>();
				root.add(ascendants(context, physicalId, relationTypes).getFirst());
				return root;
		}
	}

	@Override
	public LinkedList<ENOVersioningVersion> getGraphSubset(Context context, String physicalId, GraphSubsetParameters parameters)
			throws Exception {
		return getGraphSubset(context, physicalId, parameters.getMode(), null);
	}

	@Override
	public IRequestAddVersion newRequestAddVersion(String ancestorId, String graphId, Map<String, ENOVersioningSemanticRelationType> versions) {
		return new RequestAddVersion(ancestorId, graphId, versions);
	}

	/**
	 * A FIRST version gets a new graph object (named by the request label, in the version's policy and revision) that it
	 * is linked to by isVersionOf; the other versions are connected to the ancestor and linked to its graph object.
	 * family and options name the kind of graph; the stand-in keeps a single kind.
	 */
	@Override
	public void addVersions(Context context, String family, int options, Map<String, IRequestAddVersion> requests) throws Exception {
		for (Map.Entry<String, IRequestAddVersion> entry : requests.entrySet()) {
			RequestAddVersion request = (RequestAddVersion) entry.getValue();
			for (Map.Entry<String, ENOVersioningSemanticRelationType> version : request.versions.entrySet()) {
				String versionPID = version.getKey();
				Node node = read(context, versionPID);
				String graphPID;
				if (version.getValue() == ENOVersioningSemanticRelationType.FIRST) {
					DomainObject graph = new DomainObject();
					graph.createObject(context, TYPE_GRAPH, request.label != null ? request.label : versionPID,
							node.version.getRevision(), node.policy, context.getSession().getVault());
					graphPID = graph.getInfo(context, "physicalid");
				} else {
					String rel = version.getValue() == ENOVersioningSemanticRelationType.DERIVATIVE ? REL_DERIVATIVE : REL_EVOLUTION;
					connect(context, rel, request.ancestorId, versionPID);
					graphPID = request.graphId;
				}
				if (graphPID != null) {
					connect(context, REL_VERSION_OF, versionPID, graphPID);
				}
				request.newVersionId = graphPID;
			}
		}
	}

	private static void connect(Context context, String relationship, String fromPID, String toPID) throws Exception {
		MqlUtil.mqlCommand(context, "add connection $1 owner $2 from $3 to $4 select $5 dump $6",
				new String[] { relationship, context.getUser(), fromPID, toPID, "physicalid", "|" });
	}
}
