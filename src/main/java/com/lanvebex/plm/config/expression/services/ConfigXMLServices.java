package com.lanvebex.plm.config.expression.services;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a rule's XML expression for the solver: And / Or / Not elements are the operators, a
 * leaf element is a criterion named by its PID attribute (an option also by its RelPID, the
 * connection to its feature); any other element is the Or of its children.
 */
public class ConfigXMLServices {

	public static SolverInput generateSolverExpression(String xmlExpression) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlExpression))).getDocumentElement();
		SolverInput input = new SolverInput();
		input.formula = formula(root, input);
		return input;
	}

	/** header, version, then the formula */
	public static String generateRuleCompiledFormStringFromSolverInput(SolverInput solverInput, String version, String header) {
		return header + version + ":" + (solverInput == null ? "" : solverInput.formula);
	}

	private static String formula(Element e, SolverInput input) throws Exception {
		String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
		List<Element> kids = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				kids.add((Element) n);
		if (kids.isEmpty()) {
			if (name.equalsIgnoreCase("And") || name.equalsIgnoreCase("Expression") || name.equalsIgnoreCase("CfgEffectivityExpression"))
				return "1";
			if (name.equalsIgnoreCase("Or"))
				return "0";
			String pid = e.getAttribute("PID");
			if (pid.isEmpty())
				throw new Exception("Criterion <" + name + "> has no PID");
			String relPid = e.getAttribute("RelPID");
			input.dependencies.add(relPid.isEmpty() ? new String[] { pid } : new String[] { pid, relPid });
			return pid;
		}
		List<String> parts = new ArrayList<String>();
		for (Element k : kids)
			parts.add(formula(k, input));
		if (name.equalsIgnoreCase("Not"))
			return "!(" + String.join("|", parts) + ")";
		if (parts.size() == 1)
			return parts.get(0);
		return "(" + String.join(name.equalsIgnoreCase("And") ? "&" : "|", parts) + ")";
	}
}
