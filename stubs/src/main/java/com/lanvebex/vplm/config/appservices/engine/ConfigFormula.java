// Stand-in for the configuration engine's expression solver: an XML expression read as a boolean formula over its
// criteria (leaf elements), with satisfiability, implication and equivalence decided by truth table.
package com.lanvebex.vplm.config.appservices.engine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException.CfgEngineExceptionType;

/**
 * A boolean formula read from an XML expression: And / Or / Not elements are the operators, a
 * leaf element (with its attributes) is a criterion, the children of an expression, context or
 * filter selection are all required (And), any other element (a feature, a series) is the Or of its
 * children. Two criteria of the same group (the feature or series holding them), element and
 * attribute names but other values exclude each other (a configuration selects one value of each).
 * Decided by truth table, up to MAX_CRITERIA criteria.
 */
final class ConfigFormula {

	static final int MAX_CRITERIA = 20;

	static final ConfigFormula TRUE = new ConfigFormula("TRUE", null, List.of());
	static final ConfigFormula FALSE = new ConfigFormula("FALSE", null, List.of());

	final String op; // AND OR NOT ATOM TRUE FALSE
	final Criterion atom;
	final List<ConfigFormula> kids;

	/** A leaf element: its name and attributes. */
	static final class Criterion {
		final String element;
		final TreeMap<String, String> attributes;
		final String group;

		Criterion(String element, TreeMap<String, String> attributes, String group) {
			this.element = element;
			this.attributes = attributes;
			this.group = group;
		}

		/** The variable the criterion values: its group (the feature or series holding it), element and attribute names. */
		String variable() {
			return group + element + attributes.keySet();
		}

		@Override
		public String toString() {
			return element + attributes;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Criterion && o.toString().equals(toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}

	private ConfigFormula(String op, Criterion atom, List<ConfigFormula> kids) {
		this.op = op;
		this.atom = atom;
		this.kids = kids;
	}

	static ConfigFormula and(ConfigFormula a, ConfigFormula b) {
		return new ConfigFormula("AND", null, List.of(a, b));
	}

	static ConfigFormula or(ConfigFormula a, ConfigFormula b) {
		return new ConfigFormula("OR", null, List.of(a, b));
	}

	static ConfigFormula not(ConfigFormula a) {
		return new ConfigFormula("NOT", null, List.of(a));
	}

	// ------------------------------------------------------------ reading

	static Element parseXML(String xml) throws CfgEngineException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new CfgEngineException(CfgEngineExceptionType.CfgErrorInput, "Invalid XML expression : " + e.getMessage());
		}
	}

	static List<Element> children(Element e) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				result.add((Element) n);
		return result;
	}

	static String name(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}

	/** The Expression elements of the document by their Domain attribute ("" without Domain: the whole document). */
	static Map<String, Element> expressionsByDomain(String xml) throws CfgEngineException {
		Map<String, Element> result = new LinkedHashMap<String, Element>();
		Element root = parseXML(xml);
		collectExpressions(root, result);
		if (result.isEmpty())
			result.put("", root);
		return result;
	}

	private static void collectExpressions(Element e, Map<String, Element> result) {
		if (name(e).equals("Expression")) {
			result.put(e.getAttribute("Domain"), e);
			return;
		}
		for (Element c : children(e))
			collectExpressions(c, result);
	}

	/** The attributes of an element by their local names, in document order, namespace declarations left out. */
	static Map<String, String> attributes(Element e) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			String attrName = map.item(i).getLocalName() != null ? map.item(i).getLocalName() : map.item(i).getNodeName();
			if (!map.item(i).getNodeName().startsWith("xmlns"))
				attributes.put(attrName, map.item(i).getNodeValue());
		}
		return attributes;
	}

	/** The formula of an element. */
	static ConfigFormula of(Element e) {
		List<Element> kids = children(e);
		String n = name(e);
		if (kids.isEmpty() && !n.equals("Expression") && !n.equals("CfgEffectivityExpression")) {
			TreeMap<String, String> attributes = new TreeMap<String, String>(attributes(e));
			String text = e.getTextContent().trim();
			if (!text.isEmpty())
				attributes.put("", text);
			Node holder = e.getParentNode();
			while (holder instanceof Element && Set.of("And", "Or", "Not").contains(name((Element) holder)))
				holder = holder.getParentNode();
			String group = holder instanceof Element ? name((Element) holder) + attributes((Element) holder) : "";
			return new ConfigFormula("ATOM", new Criterion(n, attributes, group), List.of());
		}
		if (kids.isEmpty())
			return TRUE;
		List<ConfigFormula> fs = new ArrayList<ConfigFormula>();
		for (Element k : kids)
			fs.add(of(k));
		if (n.equalsIgnoreCase("Not"))
			return not(fs.size() == 1 ? fs.get(0) : new ConfigFormula("OR", null, fs));
		if (fs.size() == 1)
			return fs.get(0);
		boolean all = n.equalsIgnoreCase("And") || Set.of("Expression", "Context", "FilterSelection").contains(n);
		return new ConfigFormula(all ? "AND" : "OR", null, fs);
	}

	// ------------------------------------------------------------ writing

	/** The formula as XML (And / Or / Not elements, criteria as leaf elements). */
	void write(StringBuilder out) {
		switch (op) {
		case "TRUE":
			out.append("<And/>");
			return;
		case "FALSE":
			out.append("<Or/>");
			return;
		case "ATOM":
			out.append('<').append(atom.element);
			atom.attributes.forEach((k, v) -> {
				if (!k.isEmpty())
					out.append(' ').append(k).append("=\"").append(escape(v)).append('"');
			});
			String text = atom.attributes.get("");
			if (text == null)
				out.append("/>");
			else
				out.append('>').append(escape(text)).append("</").append(atom.element).append('>');
			return;
		default:
			String tag = op.equals("AND") ? "And" : op.equals("OR") ? "Or" : "Not";
			out.append('<').append(tag).append('>');
			for (ConfigFormula k : kids)
				k.write(out);
			out.append("</").append(tag).append('>');
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------ deciding

	void criteria(Set<Criterion> out) {
		if (atom != null)
			out.add(atom);
		for (ConfigFormula k : kids)
			k.criteria(out);
	}

	int count(String operator) {
		int n = op.equals(operator) ? 1 : 0;
		for (ConfigFormula k : kids)
			n += k.count(operator);
		return n;
	}

	private boolean eval(Map<Criterion, Boolean> values) {
		switch (op) {
		case "TRUE":
			return true;
		case "FALSE":
			return false;
		case "ATOM":
			return values.get(atom);
		case "NOT":
			return !kids.get(0).eval(values);
		case "AND":
			for (ConfigFormula k : kids)
				if (!k.eval(values))
					return false;
			return true;
		default:
			for (ConfigFormula k : kids)
				if (k.eval(values))
					return true;
			return false;
		}
	}

	/** Whether some configuration (one value at most per variable) makes the formula true. */
	static boolean satisfiable(ConfigFormula f) throws CfgEngineException {
		Set<Criterion> set = new LinkedHashSet<Criterion>();
		f.criteria(set);
		List<Criterion> criteria = new ArrayList<Criterion>(set);
		if (criteria.size() > MAX_CRITERIA)
			throw new CfgEngineException(CfgEngineExceptionType.CfgErrorInput,
					"Expression too large for the engine : " + criteria.size() + " criteria (at most " + MAX_CRITERIA + ")");
		Map<Criterion, Boolean> values = new LinkedHashMap<Criterion, Boolean>();
		for (long mask = 0; mask < (1L << criteria.size()); mask++) {
			Set<String> variables = new LinkedHashSet<String>();
			boolean exclusive = true;
			for (int i = 0; i < criteria.size(); i++) {
				boolean v = (mask & (1L << i)) != 0;
				values.put(criteria.get(i), v);
				if (v && !variables.add(criteria.get(i).variable()))
					exclusive = false;
			}
			if (exclusive && f.eval(values))
				return true;
		}
		return false;
	}

	/** The formula with the criteria of the map replaced by their values. */
	ConfigFormula assign(Map<Criterion, Boolean> values) {
		if (atom != null && values.containsKey(atom))
			return values.get(atom) ? TRUE : FALSE;
		List<ConfigFormula> assigned = new ArrayList<ConfigFormula>();
		for (ConfigFormula k : kids)
			assigned.add(k.assign(values));
		return kids.isEmpty() ? this : new ConfigFormula(op, null, assigned);
	}

	static boolean intersects(ConfigFormula a, ConfigFormula b) throws CfgEngineException {
		return satisfiable(and(a, b));
	}

	/** Whether every configuration of a is one of b. */
	static boolean implies(ConfigFormula a, ConfigFormula b) throws CfgEngineException {
		return !satisfiable(and(a, not(b)));
	}

	static boolean equivalent(ConfigFormula a, ConfigFormula b) throws CfgEngineException {
		return implies(a, b) && implies(b, a);
	}

	static ConfigFormula andAll(Collection<ConfigFormula> fs) {
		ConfigFormula result = null;
		for (ConfigFormula f : fs)
			result = result == null ? f : and(result, f);
		return result == null ? TRUE : result;
	}
}
