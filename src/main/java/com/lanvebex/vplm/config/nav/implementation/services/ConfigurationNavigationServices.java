package com.lanvebex.vplm.config.nav.implementation.services;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Reads the configuration contexts (models, xRevision graphs) that an XML expression names, and
 * finds them in the database.
 *
 * An XML expression names its contexts with Context elements: {@code <Context HolderType="Model"
 * HolderName="name">}. A holder of type Model is a Model object of that name; any other holder
 * (xRevisionGraph) is a graph master of that name, or a reference of that name under an xRevision
 * context, whose graph is then the context.
 */
public class ConfigurationNavigationServices {

	private static final String LOGGER = "ConfigExpressionModeler";

	public static final String READ_SUCCESS = "ReadSuccess";
	public static final String READ_FAILED = "ReadFailed";
	public static final String KIND_MODEL = "isModel";
	public static final String KIND_XREVISION = "isxRevision";

	private static final String TYPE_MODEL = "Model";
	private static final String HOLDER_MODEL = "Model";
	private static final String REL_XREVISION_CONTEXT = "xRevisionContext";

	private ConfigurationNavigationServices() {
	}

	/** Context elements of the XML, as (holder type, holder name), in document order. */
	private static List<String[]> readContexts(String xml) throws Exception {
		List<String[]> contexts = new ArrayList<>();
		if (xml == null || xml.trim().isEmpty())
			return contexts;
		Document doc = parse(xml);
		NodeList nodes = doc.getElementsByTagNameNS("*", "Context");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element ctx = (Element) nodes.item(i);
			String name = ctx.getAttribute("HolderName");
			if (name == null || name.isEmpty())
				continue;
			boolean known = false;
			for (String[] one : contexts) {
				if (one[1].equals(name))
					known = true;
			}
			if (!known)
				contexts.add(new String[] { ctx.getAttribute("HolderType"), name });
		}
		return contexts;
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
	}

	/** Lines of a temp query dumped with '|': the last field is the selected value. */
	private static List<String> queryPhysicalIds(Context context, String type, String name, String where) throws Exception {
		List<String> pids = new ArrayList<>();
		String result = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", true,
				new String[] { type, name, "*", where, "physicalid", "|" });
		if (result == null)
			return pids;
		for (String line : result.split("\n")) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			pids.add(line.substring(line.lastIndexOf('|') + 1));
		}
		return pids;
	}

	/**
	 * Finds one context: [status, physical id, kind]. For an xRevision holder, the reference and
	 * its graph are put in referenceToGraph when given.
	 */
	private static StringList resolveContext(Context context, String holderType, String holderName,
			Map<String, String> referenceToGraph) {
		StringList value = new StringList();
		boolean isModel = HOLDER_MODEL.equals(holderType);
		try {
			if (isModel) {
				List<String> pids = queryPhysicalIds(context, TYPE_MODEL, holderName, "");
				if (pids.isEmpty()) {
					value.add(READ_FAILED);
					value.add("");
				} else {
					value.add(READ_SUCCESS);
					value.add(pids.get(0));
				}
			} else {
				// the holder is a graph master, or a reference under an xRevision context
				String result = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8", true,
						new String[] { "*", holderName, "*", "", "physicalid", "type.kindof[" + xRevisionStrings.masterType + "]",
								"from[" + REL_XREVISION_CONTEXT + "].to.physicalid", "|" });
				String graphPID = null;
				if (result != null) {
					for (String line : result.split("\n")) {
						String[] fields = line.trim().split("\\|", -1);
						if (fields.length < 6)
							continue;
						String pid = fields[3];
						String contextGraph = fields[5];
						if (!contextGraph.isEmpty()) {
							graphPID = contextGraph;
							if (referenceToGraph != null)
								referenceToGraph.put(pid, contextGraph);
							break;
						}
						if ("TRUE".equalsIgnoreCase(fields[4])) {
							graphPID = pid;
							break;
						}
					}
				}
				if (graphPID == null) {
					value.add(READ_FAILED);
					value.add("");
				} else {
					value.add(READ_SUCCESS);
					value.add(graphPID);
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Context " + holderName + " cannot be read : " + e.getMessage());
			value.clear();
			value.add(READ_FAILED);
			value.add("");
		}
		value.add(isModel ? KIND_MODEL : KIND_XREVISION);
		return value;
	}

	/**
	 * @return for each context named in the XML (by its holder name): [ReadSuccess or ReadFailed,
	 *         physical id of the model or xRevision graph, isModel or isxRevision].
	 */
	public static Map<String, StringList> getModelContextIdsFromXML(Context context, String xml, boolean withXRevisions)
			throws Exception {
		return getModelContextIdsFromXML(context, xml, withXRevisions, null, null, null, null);
	}

	/**
	 * Same as above. The lists, when given, receive the physical ids of the models read, the names
	 * of the contexts read and the physical ids of the xRevision graphs read; the map receives,
	 * for each xRevision holder reference, its graph.
	 */
	public static Map<String, StringList> getModelContextIdsFromXML(Context context, String xml, boolean withXRevisions,
			List<String> modelPIDs, List<String> contextNames, List<String> xRevisionGraphPIDs,
			Map<String, String> referenceToxRevisionGraph) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getModelContextIdsFromXML");
		Map<String, StringList> result = new LinkedHashMap<>();
		try {
			for (String[] holder : readContexts(xml)) {
				if (!withXRevisions && !HOLDER_MODEL.equals(holder[0]))
					continue;
				StringList value = resolveContext(context, holder[0], holder[1], referenceToxRevisionGraph);
				result.put(holder[1], value);
				if (READ_SUCCESS.equals(value.get(0))) {
					if (contextNames != null)
						contextNames.add(holder[1]);
					if (KIND_MODEL.equals(value.get(2)) && modelPIDs != null)
						modelPIDs.add(value.get(1));
					if (KIND_XREVISION.equals(value.get(2)) && xRevisionGraphPIDs != null)
						xRevisionGraphPIDs.add(value.get(1));
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.Trace(LOGGER, "Contexts found in the XML : " + result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/** Same as getModelContextIdsFromXML: contexts by name, with their status, id and kind. */
	public static Map<String, StringList> getModelContextIdsAndNamesFromXML(Context context, String xml,
			boolean withXRevisions) throws Exception {
		return getModelContextIdsFromXML(context, xml, withXRevisions, null, null, null, null);
	}

	/** @return the physical ids of the contexts of the XML that could be read. */
	public static List<String> getModelPIDsFromXML(Context context, String xml, boolean withXRevisions) throws Exception {
		List<String> pids = new ArrayList<>();
		for (StringList value : getModelContextIdsFromXML(context, xml, withXRevisions).values()) {
			if (READ_SUCCESS.equals(value.get(0)))
				pids.add(value.get(1));
		}
		return pids;
	}

	/** @return the names of the models the XML names, in document order. */
	public static List<String> getModelNamesFromXML(Context context, String xml) throws Exception {
		List<String> names = new ArrayList<>();
		for (String[] holder : readContexts(xml)) {
			if (HOLDER_MODEL.equals(holder[0]))
				names.add(holder[1]);
		}
		return names;
	}

	/**
	 * @return the name of the model a dictionary XML describes: the holder name of its first
	 *         Context element, or the Name attribute of its root.
	 */
	public static String getModelNameFromDicoXML(Context context, String dicoXML) throws Exception {
		List<String[]> contexts = readContexts(dicoXML);
		if (!contexts.isEmpty())
			return contexts.get(0)[1];
		if (dicoXML == null || dicoXML.trim().isEmpty())
			return null;
		Element root = parse(dicoXML).getDocumentElement();
		String name = root.getAttribute("Name");
		return name.isEmpty() ? null : name;
	}
}
