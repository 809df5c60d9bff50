// Stand-in for the platform's configuration browse services: a Model with its variant dictionary.
package com.lanvebex.enovia.cfggovbrowseservice;

import com.calnera.apps.domain.util.MapList;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class Model {

	private final String modelPID;

	public Model(String modelPID) {
		this.modelPID = modelPID;
	}

	/**
	 * The variants and values offered by the model version that the filter selects (its Single Name and Revision), one
	 * "Variant: value, value" line per variant; empty when the filter selects no version of this model.
	 */
	public String getDicoFromCV(Context context, String filterXML) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document filter = factory.newDocumentBuilder().parse(new InputSource(new StringReader(filterXML)));
		NodeList singles = filter.getElementsByTagNameNS("*", "Single");
		if (singles.getLength() == 0) {
			return "";
		}
		Element single = (Element) singles.item(0);
		StringList selects = new StringList();
		selects.add("from[Main Product].to.name");
		selects.add("from[Main Product].to.revision");
		selects.add("from[Products].to.name");
		selects.add("from[Products].to.revision");
		BusinessObjectWithSelect model = BusinessObject
				.getSelectBusinessObjectData(context, new String[] { modelPID }, selects).getElement(0);
		if (!hasVersion(model, "Main Product", single) && !hasVersion(model, "Products", single)) {
			return "";
		}
		StringBuilder dico = new StringBuilder();
		for (Object rowObject : BrowseServiceCommon.getDictionaryStructure(context, modelPID, new StringList(), new StringList(), (short) 0)) {
			Map<?, ?> row = (Map<?, ?>) rowObject;
			if ("1".equals(row.get("level"))) {
				dico.append(dico.length() == 0 ? "" : "\n").append(row.get("name")).append(":");
			} else {
				dico.append(dico.charAt(dico.length() - 1) == ':' ? " " : ", ").append(row.get("name"));
			}
		}
		return dico.toString();
	}

	private static boolean hasVersion(BusinessObjectWithSelect model, String relationship, Element single) {
		StringList names = model.getSelectDataList("from[" + relationship + "].to.name");
		StringList revisions = model.getSelectDataList("from[" + relationship + "].to.revision");
		for (int i = 0; names != null && i < names.size(); i++) {
			if (names.get(i).equals(single.getAttribute("Name")) && revisions != null && i < revisions.size()
					&& revisions.get(i).equals(single.getAttribute("Revision"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The variants of the model with their values (depth 0: all levels, 1: variants only); filter, filterSelects, id
	 * and update narrow the platform's answer and are not taken by the stand-in.
	 */
	public MapList getProductsCfgFeatureStructure(Context context, StringList filter, StringList filterSelects, String id, short depth,
			boolean update) throws Exception {
		return BrowseServiceCommon.getDictionaryStructure(context, modelPID, new StringList(), new StringList(), depth);
	}
}
