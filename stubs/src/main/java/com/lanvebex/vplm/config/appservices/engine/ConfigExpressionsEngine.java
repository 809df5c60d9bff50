// Stand-in for the platform's kernel configuration engine (expression solving): it reads the compiled form of an
// effectivity or filter (the engine's JSON form, or an XML expression), turns it into an OR of ANDs of criteria, and answers
// satisfiability, filter validity, criteria, options, units and inclusion questions from that form alone.
package com.lanvebex.vplm.config.appservices.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.ExpressionView;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;
import com.lanvebex.vplm.config.nav.implementation.services.CfgNavEffectivitiesServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Each service method takes instance compiled forms, either the ones passed in or the ones stored
 * on the instances, and decodes each form into an Expression. It restricts the resulting normal
 * form to the evolution or variant domain where needed, then checks its terms with isSatisfiable.
 * Expanding past 4096 terms throws TooComplexException. isOccurrenceValidForCriteria reports that
 * case as a too-complex result, while most other methods report it as a plain failure.
 */
public class ConfigExpressionsEngine implements IConfigExpressionsEngineServices, IConfigEffectivitiesIntersectionsServices {

	static final String ENGINE_FAILURE = "ERROR : there was a failure during kernel config engine execution";
	private static final int MAX_TERMS = 4096;

	// ---------------------------------------------------------------- expression model

	/** A criterion: one value of a group (a variant, a tree series, the xRevisions ...). */
	static final class Atom {
		final String model;      // holder name of the Context, or null
		final String groupTag;   // element that lists the values (Feature, TreeSeries, XRevision ...)
		final Map<String, String> groupAttrs;
		final String leafTag;    // element of the value (Option, Single, Range ...)
		final Map<String, String> leafAttrs;
		final boolean evolution;

		Atom(String model, String groupTag, Map<String, String> groupAttrs, String leafTag, Map<String, String> leafAttrs,
				boolean evolution) {
			this.model = model;
			this.groupTag = groupTag;
			this.groupAttrs = groupAttrs;
			this.leafTag = leafTag;
			this.leafAttrs = leafAttrs;
			this.evolution = evolution;
		}

		String group() {
			return (model == null ? "" : model + "/") + groupTag + groupAttrs;
		}

		String groupName() {
			String name = groupAttrs.get("Name");
			if (name == null)
				name = groupAttrs.get("Type");
			return name == null ? groupTag : name;
		}

		String value() {
			return String.join(" ", leafAttrs.values());
		}

		String key() {
			return group() + "=" + leafTag + leafAttrs;
		}

		/**
		 * True when the object is the value of this atom: by its physical id when the atom carries
		 * one, else by its name (and revision, if any).
		 */
		boolean isValue(String pid, String name, String revision) {
			String leafPID = leafAttrs.get("PID");
			if (leafPID != null && pid != null)
				return leafPID.equals(pid);
			String leafName = leafAttrs.get("Name");
			String leafRevision = leafAttrs.get("Revision");
			if (leafName != null)
				return leafName.equals(name) && (leafRevision == null || revision == null || leafRevision.equals(revision));
			return leafRevision != null && leafRevision.equals(revision);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Atom && ((Atom) o).key().equals(key());
		}

		@Override
		public int hashCode() {
			return key().hashCode();
		}

		@Override
		public String toString() {
			return groupName() + "=" + value();
		}
	}

	/** An atom, negated or not. */
	static final class Literal {
		final Atom atom;
		final boolean not;

		Literal(Atom atom, boolean not) {
			this.atom = atom;
			this.not = not;
		}

		@Override
		public String toString() {
			return (not ? "NOT " : "") + atom;
		}
	}

	/** An OR of ANDs of literals. No term: false; one empty term: true. */
	static final class Dnf {
		final List<List<Literal>> terms = new ArrayList<>();

		static Dnf ofTrue() {
			Dnf d = new Dnf();
			d.terms.add(new ArrayList<>());
			return d;
		}

		static Dnf ofAtom(Atom atom) {
			Dnf d = new Dnf();
			List<Literal> t = new ArrayList<>();
			t.add(new Literal(atom, false));
			d.terms.add(t);
			return d;
		}

		Dnf or(Dnf other) {
			Dnf d = new Dnf();
			d.terms.addAll(terms);
			d.terms.addAll(other.terms);
			check(d);
			return d;
		}

		Dnf and(Dnf other) {
			Dnf d = new Dnf();
			for (List<Literal> a : terms) {
				for (List<Literal> b : other.terms) {
					List<Literal> t = new ArrayList<>(a);
					t.addAll(b);
					d.terms.add(t);
				}
			}
			check(d);
			return d;
		}

		Dnf not() {
			Dnf result = ofTrue();
			for (List<Literal> term : terms) {
				Dnf negTerm = new Dnf();
				for (Literal l : term) {
					List<Literal> t = new ArrayList<>();
					t.add(new Literal(l.atom, !l.not));
					negTerm.terms.add(t);
				}
				result = result.and(negTerm);
			}
			return result;
		}

		/** Keeps the literals of one domain (evolution or variant); null keeps both. */
		Dnf restrict(Boolean evolution, String model) {
			Dnf d = new Dnf();
			for (List<Literal> term : terms) {
				List<Literal> t = new ArrayList<>();
				for (Literal l : term) {
					if ((evolution == null || l.atom.evolution == evolution) && (model == null || model.equals(l.atom.model)))
						t.add(l);
				}
				d.terms.add(t);
			}
			return d;
		}

		boolean hasLiterals() {
			for (List<Literal> t : terms) {
				if (!t.isEmpty())
					return true;
			}
			return false;
		}

		Set<Atom> atoms() {
			Set<Atom> atoms = new LinkedHashSet<>();
			for (List<Literal> t : terms) {
				for (Literal l : t)
					atoms.add(l.atom);
			}
			return atoms;
		}

		List<List<Literal>> satisfiableTerms() {
			List<List<Literal>> result = new ArrayList<>();
			for (List<Literal> t : terms) {
				if (isSatisfiable(t))
					result.add(t);
			}
			return result;
		}

		@Override
		public String toString() {
			if (terms.isEmpty())
				return "FALSE";
			List<String> parts = new ArrayList<>();
			for (List<Literal> t : terms) {
				List<String> lits = new ArrayList<>();
				for (Literal l : t)
					lits.add(l.toString());
				parts.add(lits.isEmpty() ? "TRUE" : (t.size() > 1 && terms.size() > 1 ? "(" : "") + String.join(" AND ", lits)
						+ (t.size() > 1 && terms.size() > 1 ? ")" : ""));
			}
			return String.join(" OR ", parts);
		}

		private static void check(Dnf d) {
			if (d.terms.size() > MAX_TERMS)
				throw new TooComplexException();
		}
	}

	static final class TooComplexException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		TooComplexException() {
			super("expression too complex for its disjunctive normal form");
		}
	}

	/** A term is satisfiable unless it holds an atom and its negation, or two values of one group. */
	static boolean isSatisfiable(List<Literal> term) {
		Map<String, Atom> chosen = new LinkedHashMap<>();
		Set<Atom> positives = new LinkedHashSet<>();
		for (Literal l : term) {
			if (!l.not) {
				positives.add(l.atom);
				Atom other = chosen.putIfAbsent(l.atom.group(), l.atom);
				if (other != null && !other.equals(l.atom))
					return false;
			}
		}
		for (Literal l : term) {
			if (l.not && positives.contains(l.atom))
				return false;
		}
		return true;
	}

	/** A decoded compiled form. */
	static final class Expression {
		final String xml;
		final Dnf dnf;
		final boolean strictFilter;

		Expression(String xml, Dnf dnf, boolean strictFilter) {
			this.xml = xml;
			this.dnf = dnf;
			this.strictFilter = strictFilter;
		}
	}

	// ---------------------------------------------------------------- decoding

	/**
	 * Reads a compiled form: the JSON the configuration engine stores (ConfigCompiledForm: the source
	 * XML of each domain and the changes applied over it, read in the current view, or a filter XML
	 * and its mode), or an XML expression (plain or Base64), parsed by ConfigFormula.
	 *
	 * @return null when the compiled form is empty (no effectivity)
	 */
	static Expression decode(String compiledForm) throws Exception {
		return decode(compiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
	}

	/** Same, with the changes of the given view applied. */
	static Expression decode(String compiledForm, CfgExpressionView view) throws Exception {
		if (compiledForm == null || compiledForm.trim().isEmpty())
			return null;
		String form = compiledForm.trim();
		try {
			if (form.startsWith("{"))
				return decodeJson(ConfigCompiledForm.read(form), view);
			String xml = form;
			if (!xml.startsWith("<")) {
				try {
					xml = new String(Base64.getDecoder().decode(xml), StandardCharsets.UTF_8).trim();
				} catch (IllegalArgumentException e) {
					throw new Exception(ENGINE_FAILURE + " : unreadable compiled form");
				}
				if (!xml.startsWith("<"))
					throw new Exception(ENGINE_FAILURE + " : unreadable compiled form");
			}
			boolean[] strict = { false };
			Dnf dnf = parse(ConfigFormula.parseXML(xml), null, null, null, null, strict);
			return new Expression(xml, dnf, strict[0]);
		} catch (CfgEngineException e) {
			throw new Exception(ENGINE_FAILURE + " : " + e.getMessage());
		}
	}

	/** The domain of the criteria of an XML: evolution (true), variant (false) or both (null). */
	private static Boolean domainOf(String domainName) {
		String d = domainName.toUpperCase();
		return d.contains("EVOLUTION") ? Boolean.TRUE : d.contains("VARIANT") ? Boolean.FALSE : null;
	}

	private static Dnf parseDomain(String xml, CfgDomain domainName) throws CfgEngineException {
		Boolean domain = domainOf(domainName.name());
		Dnf dnf = parse(ConfigFormula.parseXML(xml), null, null, null, domain, new boolean[1]);
		return domain == null ? dnf : dnf.restrict(domain, null);
	}

	private static Expression decodeJson(ConfigCompiledForm cf, CfgExpressionView view) throws CfgEngineException {
		if (cf.filter != null) {
			Dnf dnf = parse(ConfigFormula.parseXML(cf.filter), null, null, null, null, new boolean[1]);
			return new Expression(cf.filter, dnf, cf.mode == 1);
		}
		Map<CfgDomain, Dnf> byDomain = new LinkedHashMap<>();
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<CfgDomain, String> source : cf.domains.entrySet()) {
			xml.append(source.getValue());
			byDomain.put(source.getKey(), parseDomain(source.getValue(), source.getKey()));
		}
		for (ConfigCompiledForm.Operation op : cf.operations) {
			if (!ConfigCompiledForm.inView(op.status, view))
				continue;
			for (CfgDomain domain : op.domains) {
				Dnf g = op.xml == null ? Dnf.ofTrue() : parseDomain(op.xml, domain);
				Dnf f = byDomain.get(domain);
				if (op.type == CfgOperationType.CFG_OPERATION_CONSTRAIN)
					f = f == null ? g : f.and(g);
				else if (op.type == CfgOperationType.CFG_OPERATION_CUT)
					f = (f == null ? Dnf.ofTrue() : f).and(g.not());
				else
					f = f == null ? g : f.or(g);
				byDomain.put(domain, f);
			}
		}
		if (byDomain.isEmpty())
			return null;
		Dnf dnf = Dnf.ofTrue();
		for (Dnf f : byDomain.values())
			dnf = dnf.and(f);
		return new Expression(xml.toString(), dnf, false);
	}

	/** Attributes of a group or value element (the schema location left out). */
	private static Map<String, String> attributes(Element e) {
		Map<String, String> result = ConfigFormula.attributes(e);
		result.remove("schemaLocation");
		return result;
	}

	private static boolean isEvolutionGroup(String groupTag, Map<String, String> groupAttrs) {
		String t = (groupTag + " " + groupAttrs.getOrDefault("Type", "")).toLowerCase();
		return !(t.contains("feature") || t.contains("variant") || t.contains("option"));
	}

	private static Dnf parse(Element e, String model, String groupTag, Map<String, String> groupAttrs, Boolean domain,
			boolean[] strict) {
		String tag = ConfigFormula.name(e);
		List<Element> kids = ConfigFormula.children(e);
		switch (tag) {
		case "And":
			return andOf(kids, model, groupTag, groupAttrs, domain, strict);
		case "Or": {
			Dnf d = new Dnf();
			for (Element k : kids)
				d = d.or(parse(k, model, groupTag, groupAttrs, domain, strict));
			return d;
		}
		case "Not":
			return andOf(kids, model, groupTag, groupAttrs, domain, strict).not();
		case "Context":
			return andOf(kids, e.getAttribute("HolderName"), groupTag, groupAttrs, domain, strict);
		case "Expression": {
			String d = e.getAttribute("Domain").toLowerCase();
			Boolean dom = d.contains("evolution") ? Boolean.TRUE : d.contains("variant") ? Boolean.FALSE : domain;
			return andOf(kids, model, groupTag, groupAttrs, dom, strict);
		}
		case "FilterSelection":
			String mode = e.getAttribute("SelectionMode");
			strict[0] = mode.isEmpty() || "Strict".equalsIgnoreCase(mode);
			return andOf(kids, model, groupTag, groupAttrs, domain, strict);
		default:
			break;
		}
		if ((e.getParentNode() == null || e.getParentNode() == e.getOwnerDocument()) && (!kids.isEmpty() || tag.endsWith("Expression")))
			return andOf(kids, model, groupTag, groupAttrs, domain, strict); // root (a root leaf, <Option/>, is a criterion)
		if (kids.isEmpty()) {
			String gTag = groupTag != null ? groupTag : tag;
			Map<String, String> gAttrs = groupTag != null ? groupAttrs : new LinkedHashMap<>();
			boolean evolution = domain != null ? domain : isEvolutionGroup(gTag, gAttrs);
			return Dnf.ofAtom(new Atom(model, gTag, gAttrs, tag, attributes(e), evolution));
		}
		// a group: the values it lists are alternatives
		Dnf d = new Dnf();
		for (Element k : kids)
			d = d.or(parse(k, model, tag, attributes(e), domain, strict));
		return d;
	}

	private static Dnf andOf(List<Element> kids, String model, String groupTag, Map<String, String> groupAttrs, Boolean domain,
			boolean[] strict) {
		Dnf d = Dnf.ofTrue();
		for (Element k : kids)
			d = d.and(parse(k, model, groupTag, groupAttrs, domain, strict));
		return d;
	}

	// ---------------------------------------------------------------- rendering

	static String toXML(Dnf dnf, String domain) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"").append(domain).append("\">");
		sb.append("<Or>");
		for (List<Literal> term : dnf.terms) {
			sb.append("<And>");
			for (Literal l : term) {
				if (l.not)
					sb.append("<Not>");
				if (l.atom.model != null)
					sb.append("<Context HolderType=\"Model\" HolderName=\"").append(esc(l.atom.model)).append("\">");
				sb.append('<').append(l.atom.groupTag);
				appendAttrs(sb, l.atom.groupAttrs);
				sb.append("><").append(l.atom.leafTag);
				appendAttrs(sb, l.atom.leafAttrs);
				sb.append("/></").append(l.atom.groupTag).append('>');
				if (l.atom.model != null)
					sb.append("</Context>");
				if (l.not)
					sb.append("</Not>");
			}
			sb.append("</And>");
		}
		sb.append("</Or></Expression></CfgEffectivityExpression>");
		return sb.toString();
	}

	private static void appendAttrs(StringBuilder sb, Map<String, String> attrs) {
		for (Map.Entry<String, String> a : attrs.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- database access

	/** Compiled forms: the given ones, or the ones stored on the instances. */
	private static Map<String, String> compiledForms(Context context, Map<String, String> given, List<String> pids)
			throws Exception {
		if (given != null && !given.isEmpty())
			return given;
		Map<String, String> result = new LinkedHashMap<>();
		if (pids == null || pids.isEmpty())
			return result;
		Map<String, String> stored = CfgNavEffectivitiesServices.getCompiledBinaries(context, pids);
		for (String pid : pids) {
			if (stored.containsKey(pid))
				result.put(pid, stored.get(pid));
		}
		return result;
	}

	private static Map<String, String[]> nameAndRevision(Context context, Iterable<String> pids) throws Exception {
		Map<String, String[]> result = new LinkedHashMap<>();
		StringList list = new StringList();
		for (String pid : pids)
			list.add(pid);
		if (list.isEmpty())
			return result;
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("name");
		selects.add("revision");
		selects.add("to[Configuration Options].from.name");
		BusinessObjectWithSelectList objects = BusinessObject.getSelectBusinessObjectData(context, list, selects, false);
		for (Object one : objects) {
			BusinessObjectWithSelect bo = (BusinessObjectWithSelect) one;
			result.put(bo.getSelectData("physicalid"), new String[] { bo.getSelectData("name"), bo.getSelectData("revision"),
					bo.getSelectData("to[Configuration Options].from.name") });
		}
		return result;
	}

	/** Variants of a model (through its versions): variant name to [variant PID, option name to PID]. */
	private static Map<String, Object[]> variantsOfModel(Context context, String modelPID) throws Exception {
		Map<String, Object[]> result = new LinkedHashMap<>();
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("from[Products].to.physicalid");
		BusinessObjectWithSelectList models = BusinessObject.getSelectBusinessObjectData(context, new String[] { modelPID },
				selects, false);
		Set<String> holders = new LinkedHashSet<>();
		holders.add(modelPID);
		for (Object one : models) {
			StringList versions = ((BusinessObjectWithSelect) one).getSelectDataList("from[Products].to.physicalid");
			if (versions != null)
				holders.addAll(versions);
		}
		StringList variantSelects = new StringList();
		variantSelects.add("from[Configuration Features].to.physicalid");
		BusinessObjectWithSelectList holderData = BusinessObject.getSelectBusinessObjectData(context, StringList.create(holders),
				variantSelects, false);
		Set<String> variantPIDs = new LinkedHashSet<>();
		for (Object one : holderData) {
			StringList pids = ((BusinessObjectWithSelect) one).getSelectDataList("from[Configuration Features].to.physicalid");
			if (pids != null)
				variantPIDs.addAll(pids);
		}
		if (variantPIDs.isEmpty())
			return result;
		StringList optionSelects = new StringList();
		optionSelects.add("physicalid");
		optionSelects.add("name");
		optionSelects.add("from[Configuration Options].to.physicalid");
		optionSelects.add("from[Configuration Options].to.name");
		BusinessObjectWithSelectList variants = BusinessObject.getSelectBusinessObjectData(context,
				StringList.create(variantPIDs), optionSelects, false);
		for (Object one : variants) {
			BusinessObjectWithSelect v = (BusinessObjectWithSelect) one;
			Map<String, String> options = new LinkedHashMap<>();
			StringList pids = v.getSelectDataList("from[Configuration Options].to.physicalid");
			StringList names = v.getSelectDataList("from[Configuration Options].to.name");
			if (pids != null && names != null) {
				for (int i = 0; i < pids.size() && i < names.size(); i++)
					options.put(names.get(i), pids.get(i));
			}
			result.put(v.getSelectData("name"), new Object[] { v.getSelectData("physicalid"), options });
		}
		return result;
	}

	// ---------------------------------------------------------------- filters

	/**
	 * Value of a literal under a filter: the options the filter selects (by PID or by name) are true,
	 * the other values of a variant it lists false.
	 */
	private static boolean literalUnderFilter(Literal l, Expression filter, Map<String, String[]> objects) {
		boolean value = false, listed = filter.strictFilter;
		for (Atom f : filter.dnf.atoms()) {
			boolean sameVariant = variant(f, objects).equals(variant(l.atom, objects));
			value |= sameVariant && sameOption(f, l.atom, objects);
			listed |= sameVariant;
		}
		if (!value && !listed)
			return true; // 150%: a criterion the filter does not value does not filter
		return l.not ? !value : value;
	}

	/** The variant of the option of a variant atom (read from the kernel, else its group's name); the group of another atom. */
	private static String variant(Atom a, Map<String, String[]> objects) {
		String[] o = objects.get(a.leafAttrs.get("PID"));
		return o != null && o[2] != null && !o[2].isEmpty() ? o[2] : a.evolution ? a.group() : a.groupName();
	}

	/** Whether two atoms name the same option: by PID when both carry one, else by name (the name of a PID read from the kernel). */
	private static boolean sameOption(Atom a, Atom b, Map<String, String[]> objects) {
		String pidA = a.leafAttrs.get("PID"), pidB = b.leafAttrs.get("PID");
		if (pidA != null && pidB != null)
			return pidA.equals(pidB);
		return pidA == null ? a.isValue(null, name(b, objects), null) : b.isValue(null, name(a, objects), null);
	}

	private static String name(Atom a, Map<String, String[]> objects) {
		String[] o = objects.get(a.leafAttrs.get("PID"));
		return o != null ? o[0] : a.leafAttrs.get("Name");
	}

	/** Name, revision and variant of the objects that the criteria of the expressions name by PID. */
	private static Map<String, String[]> objects(Context context, Expression... expressions) throws Exception {
		Set<String> pids = new LinkedHashSet<>();
		for (Expression x : expressions)
			for (Atom a : x.dnf.atoms())
				if (a.leafAttrs.containsKey("PID") && BusinessObject.exists(context, a.leafAttrs.get("PID")))
					pids.add(a.leafAttrs.get("PID"));
		return nameAndRevision(context, pids);
	}

	private static boolean validUnderFilter(Expression eff, Expression filter, Map<String, String[]> objects) {
		for (List<Literal> term : eff.dnf.satisfiableTerms()) {
			boolean all = true;
			for (Literal l : term)
				all &= literalUnderFilter(l, filter, objects);
			if (all)
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- IConfigEffectivitiesIntersectionsServices

	@Override
	public CfgOccurenceAndFilterIntersectionReport computeIntersectionsWithFilter(Context context,
			CfgOccurenceAndFilterIntersectionReport report, boolean withBinaries, boolean applyMasterComposition)
			throws Exception {
		Expression filter;
		try {
			filter = decode(report.get_FilterCompiledForm());
		} catch (Exception e) {
			report.set_CalculsResult(CfgEffectivityIntersectionCalculusResult.Failed);
			return report;
		}
		if (filter == null) {
			report.set_CalculsResult(CfgEffectivityIntersectionCalculusResult.Failed);
			return report;
		}
		List<Map<String, CfgEffectivityValidity>> statuses = new ArrayList<>();
		try {
			for (List<CfgPathElement> path : report.getPaths()) {
				Map<String, String> given = new LinkedHashMap<>();
				List<String> pids = new ArrayList<>();
				for (CfgPathElement el : path) {
					pids.add(el.getInstcancePID());
					if (withBinaries)
						given.put(el.getInstcancePID(), el.getCompiledForm());
				}
				Map<String, String> forms = compiledForms(context, withBinaries ? given : null, pids);
				Map<String, CfgEffectivityValidity> status = new LinkedHashMap<>();
				boolean aboveInvalid = false;
				for (String pid : pids) {
					Expression eff = decode(forms.get(pid));
					CfgEffectivityValidity validity;
					if (eff == null || !eff.dnf.hasLiterals())
						validity = aboveInvalid ? CfgEffectivityValidity.Unvalid : CfgEffectivityValidity.Empty;
					else
						validity = (!aboveInvalid && validUnderFilter(eff, filter, objects(context, eff, filter))) ? CfgEffectivityValidity.Valid
								: CfgEffectivityValidity.Unvalid;
					if (applyMasterComposition && validity == CfgEffectivityValidity.Unvalid)
						aboveInvalid = true;
					status.put(pid, validity);
				}
				statuses.add(status);
			}
		} catch (Exception e) {
			report.set_CalculsResult(CfgEffectivityIntersectionCalculusResult.Failed);
			return report;
		}
		report.set_statusInstanceByInstanceForOccList(statuses);
		report.set_CalculsResult(CfgEffectivityIntersectionCalculusResult.Succeeded);
		return report;
	}

	/** The AND of the effectivities of the instances of an occurrence; null when none has one. */
	private static Dnf occurrenceDnf(Context context, List<?> occurrence, boolean withBinaries) throws Exception {
		Map<String, String> given = new LinkedHashMap<>();
		List<String> pids = new ArrayList<>();
		for (Object o : occurrence) {
			CfgPathElement el = o instanceof CfgPathElement ? (CfgPathElement) o : new CfgPathElement(String.valueOf(o));
			pids.add(el.getInstcancePID());
			if (withBinaries)
				given.put(el.getInstcancePID(), el.getCompiledForm());
		}
		Map<String, String> forms = compiledForms(context, withBinaries ? given : null, pids);
		Dnf result = null;
		for (String pid : pids) {
			Expression eff = decode(forms.get(pid));
			if (eff != null)
				result = result == null ? eff.dnf : result.and(eff.dnf);
		}
		return result;
	}

	@Override
	public CfgOccurenceValidityForCriteria isOccurrenceValidForCriteria(Context context, CfgOccurenceValidityForCriteria input,
			boolean withBinaries, CfgCommonOrSpecifCriteria commonOrSpecific) throws Exception {
		List<String> criteriaPIDs = new ArrayList<>();
		if (input.getCriterias() != null) {
			for (String c : input.getCriterias())
				criteriaPIDs.add(c);
		}
		Map<String, String[]> criteria = nameAndRevision(context, criteriaPIDs);
		List<List> occurrences = input.getInputOccurrences();
		CfgOccurrenceValidity[] results = new CfgOccurrenceValidity[occurrences.size()];
		int errors = 0;
		for (int i = 0; i < occurrences.size(); i++) {
			try {
				Dnf dnf = occurrenceDnf(context, occurrences.get(i), withBinaries);
				int validFor = 0;
				for (String pid : criteriaPIDs) {
					String[] nr = criteria.get(pid);
					if (nr == null)
						throw new Exception("Unknown criterion " + pid);
					if (dnf == null || compatibleWith(dnf, pid, nr))
						validFor++;
				}
				boolean valid = commonOrSpecific == CfgCommonOrSpecifCriteria.COMMON ? validFor == criteriaPIDs.size()
						: validFor > 0 && validFor < criteriaPIDs.size();
				results[i] = valid ? CfgOccurrenceValidity.SUCCESS_VALID : CfgOccurrenceValidity.SUCCESS_INVALID;
			} catch (TooComplexException e) {
				results[i] = CfgOccurrenceValidity.ERROR_TOO_COMPLEX_DNF_FORM;
				errors++;
			} catch (Exception e) {
				results[i] = CfgOccurrenceValidity.ERROR;
				errors++;
			}
		}
		input.setResultByOccurrence(results);
		input.setGloblalResult(errors == 0 ? CfgOccurrencesGlobalResult.SUCCEED
				: errors == results.length ? CfgOccurrencesGlobalResult.FAILED : CfgOccurrencesGlobalResult.PARTIALLY_FAILED);
		return input;
	}

	/**
	 * True when the criterion (name, revision, and the variant it is a value of, if any) can be
	 * selected with the effectivity: some satisfiable term neither negates it nor selects another
	 * value of its group.
	 */
	private static boolean compatibleWith(Dnf dnf, String pid, String[] criterion) {
		String name = criterion[0];
		String revision = criterion[1];
		Set<String> groups = new LinkedHashSet<>();
		if (criterion[2] != null && !criterion[2].isEmpty())
			groups.add(criterion[2]);
		for (Atom a : dnf.atoms()) {
			if (a.isValue(pid, name, revision))
				groups.add(a.groupName());
		}
		for (List<Literal> term : dnf.satisfiableTerms()) {
			boolean ok = true;
			for (Literal l : term) {
				boolean isCriterion = l.atom.isValue(pid, name, revision) && groups.contains(l.atom.groupName());
				if (l.not && isCriterion)
					ok = false;
				if (!l.not && !isCriterion && groups.contains(l.atom.groupName()))
					ok = false;
			}
			if (ok)
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- IConfigExpressionsEngineServices

	private static Criteria criteriaOf(Atom atom) {
		String t = (atom.groupTag + " " + atom.groupAttrs.getOrDefault("Type", "") + " " + atom.leafTag).toLowerCase();
		if (t.contains("xrevision"))
			return Criteria.XREVISIONS;
		if (t.contains("milestone"))
			return Criteria.MILESTONE;
		if (t.contains("manufacturing") || t.contains("plan"))
			return Criteria.MANUFACTURING_PLANS;
		if (t.contains("unit"))
			return Criteria.UNITS;
		if (t.contains("globaldate"))
			return Criteria.GLOBAL_DATE;
		if (t.contains("date"))
			return Criteria.CONTEXTUAL_DATE;
		if (t.contains("feature") || t.contains("variant") || t.contains("option"))
			return Criteria.FEATURES;
		return Criteria.STATES;
	}

	@Override
	public Map<String, List<Criteria>> getEnabledCriteriaFromCompiledForm(Context context,
			Map<String, String> compiledFormsByInstancePID) throws Exception {
		Map<String, List<Criteria>> result = new LinkedHashMap<>();
		// an instance given without its compiled form is read with the one stored on it
		List<String> withoutForm = new ArrayList<>();
		for (Map.Entry<String, String> entry : compiledFormsByInstancePID.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty())
				withoutForm.add(entry.getKey());
		}
		Map<String, String> stored = compiledForms(context, null, withoutForm);
		for (Map.Entry<String, String> entry : compiledFormsByInstancePID.entrySet()) {
			Expression eff = decode(withoutForm.contains(entry.getKey()) ? stored.get(entry.getKey()) : entry.getValue());
			List<Criteria> criteria = new ArrayList<>();
			if (eff != null) {
				for (Atom a : eff.dnf.atoms()) {
					Criteria c = criteriaOf(a);
					if (!criteria.contains(c))
						criteria.add(c);
				}
			}
			result.put(entry.getKey(), criteria);
		}
		return result;
	}

	@Override
	public CfgGetCriteriasFromInstancesData getCriteriasAndExpressionInfoFromInstances(Context context, boolean isEdit,
			CfgGetCriteriasFromInstancesData data) throws Exception {
		String modelPID = data.getModelPID();
		Map<String, String[]> model = nameAndRevision(context, List.of(modelPID));
		if (!model.containsKey(modelPID))
			throw new Exception("Unknown model " + modelPID);
		String modelName = model.get(modelPID)[0];
		Map<String, Object[]> variants = variantsOfModel(context, modelPID);

		Map<String, String> forms = compiledForms(context, data.getInstancesWithBinaries(), data.getInstancePIDs());
		List<String> instances = data.getInstancePIDs() != null ? data.getInstancePIDs()
				: new ArrayList<>(data.getInstancesWithBinaries().keySet());
		Map<String, Set<String>> usedOptionsByVariant = new LinkedHashMap<>();
		for (String pid : instances) {
			if (!forms.containsKey(pid)) {
				data.getClassifcationforNonDisplayedInstances().put(pid, new classification("UnknownInstance",
						"The instance " + pid + " cannot be read"));
				continue;
			}
			Expression eff = decode(forms.get(pid));
			if (eff == null) {
				data.getClassifcationforNonDisplayedInstances().put(pid, new classification("NoEffectivity",
						"The instance " + pid + " has no effectivity"));
				continue;
			}
			Dnf variant = eff.dnf.restrict(Boolean.FALSE, modelName);
			if (!variant.hasLiterals()) {
				data.getClassifcationforNonDisplayedInstances().put(pid, new classification("NotUsingModel",
						"The effectivity of the instance " + pid + " does not use the model " + modelName));
				continue;
			}
			optionsSelected[][] expression = new optionsSelected[variant.terms.size()][];
			for (int i = 0; i < variant.terms.size(); i++) {
				List<Literal> term = variant.terms.get(i);
				expression[i] = new optionsSelected[term.size()];
				for (int j = 0; j < term.size(); j++) {
					Literal l = term.get(j);
					Object[] v = variants.get(l.atom.groupName());
					@SuppressWarnings("unchecked")
					String optionPID = l.atom.leafAttrs.containsKey("PID") ? l.atom.leafAttrs.get("PID")
							: v == null ? null : ((Map<String, String>) v[1]).get(l.atom.leafAttrs.get("Name"));
					if (v == null || optionPID == null)
						throw new Exception("The option " + l.atom + " of the effectivity of " + pid + " is not in the model " + modelName);
					expression[i][j] = new optionsSelected(optionPID, l.not);
					usedOptionsByVariant.computeIfAbsent(l.atom.groupName(), k -> new LinkedHashSet<>()).add(optionPID);
				}
			}
			data.getExpressionsForModel().put(pid, expression);
			data.getXmlExpressions().put(pid, eff.xml);
		}
		for (Map.Entry<String, Set<String>> used : usedOptionsByVariant.entrySet()) {
			Object[] v = variants.get(used.getKey());
			@SuppressWarnings("unchecked")
			Map<String, String> allOptions = (Map<String, String>) v[1];
			String[] options = isEdit ? allOptions.values().toArray(new String[0]) : used.getValue().toArray(new String[0]);
			data.getUsedCriterias().put(new featureUsed((String) v[0], true), options);
		}
		return data;
	}

	/** Status of one domain of an effectivity. */
	private static Object[] domainStatus(Dnf domain) {
		if (!domain.hasLiterals())
			return new Object[] { CfgExpressionStatus.NO_Expression, new String[0] };
		List<List<Literal>> satisfiable = domain.satisfiableTerms();
		Set<String> falseModels = new LinkedHashSet<>();
		for (List<Literal> term : domain.terms) {
			if (!isSatisfiable(term)) {
				for (Literal l : term) {
					if (l.atom.model != null)
						falseModels.add(l.atom.model);
				}
			}
		}
		if (satisfiable.isEmpty())
			return new Object[] { CfgExpressionStatus.FALSE_EXPRESSION, falseModels.toArray(new String[0]) };
		if (satisfiable.size() < domain.terms.size())
			return new Object[] { CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION, falseModels.toArray(new String[0]) };
		return new Object[] { CfgExpressionStatus.VALID_EXPRESSION, new String[0] };
	}

	@Override
	public CfgEffectivitiesFalseStatus getEffectivityFalseStatus(Context context, effectivitiesToGetFalseStatusFor effectivities,
			CfgDomainsToCompute domains, CfgViewsToCompute views, boolean detailedResult) throws Exception {
		CfgEffectivitiesFalseStatus result = new CfgEffectivitiesFalseStatus();
		Map<String, String> forms = compiledForms(context, effectivities.m_withBinaries ? effectivities.m_binaries : null,
				effectivities.m_IDs);
		List<String> ids = effectivities.m_withBinaries ? new ArrayList<>(effectivities.m_binaries.keySet()) : effectivities.m_IDs;
		boolean withEvolution = domains != CfgDomainsToCompute.CfgVariant;
		boolean withVariant = domains != CfgDomainsToCompute.CfgEvolution;
		for (String id : ids) {
			if (!forms.containsKey(id))
				throw new Exception("Unknown instance PIDs were provided without their compiled forms : " + id);
			Expression eff = decode(forms.get(id));
			if (eff == null) {
				result.m_globalStatus.put(id, CfgExpressionStatus.NO_Eff);
				continue;
			}
			Object[] evolution = withEvolution ? domainStatus(eff.dnf.restrict(Boolean.TRUE, null))
					: new Object[] { CfgExpressionStatus.NotRelevant, new String[0] };
			Object[] variant = withVariant ? domainStatus(eff.dnf.restrict(Boolean.FALSE, null))
					: new Object[] { CfgExpressionStatus.NotRelevant, new String[0] };
			// the whole expression: false when no term of both domains together holds
			Object[] whole = domainStatus(eff.dnf.restrict(withEvolution && withVariant ? null : withEvolution, null));
			CfgExpressionStatus global = (CfgExpressionStatus) whole[0];
			if (global == CfgExpressionStatus.VALID_EXPRESSION && (evolution[0] == CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION
					|| variant[0] == CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION))
				global = CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION;
			result.m_globalStatus.put(id, global);
			if (detailedResult && global == CfgExpressionStatus.PARTIALLY_FALSE_EXPRESSION) {
				CfgPartiallyFalseDetailedStatus detail = new CfgPartiallyFalseDetailedStatus();
				detail.m_evolutionStatus = (CfgExpressionStatus) evolution[0];
				// both views read the stored expression
				detail.m_CurrentViewStatus = views == CfgViewsToCompute.CfgProjectedView ? CfgExpressionStatus.NotRelevant
						: (CfgExpressionStatus) evolution[0];
				detail.m_FalseModelsForCurrentView = (String[]) evolution[1];
				detail.m_ProjectedViewStatus = views == CfgViewsToCompute.CfgCurrentView ? CfgExpressionStatus.NotRelevant
						: (CfgExpressionStatus) evolution[0];
				detail.m_FalseModelsForProjectedView = (String[]) evolution[1];
				detail.m_variantStatus = (CfgExpressionStatus) variant[0];
				detail.m_FalseModelsForVariant = (String[]) variant[1];
				detail.m_LegacyEffStatus = CfgExpressionStatus.NotRelevant;
				result.m_detailedStatus.put(id, detail);
			}
		}
		return result;
	}

	private static boolean wantsView(List<?> views, String view) {
		if (views == null || views.isEmpty())
			return true;
		for (Object v : views) {
			if (v != null && v.toString().toUpperCase().contains(view))
				return true;
		}
		return false;
	}

	@Override
	public ResultComputeOccsXMLs computeOccsEvolXMLs(Context context, String modelPID, boolean displayText, List<?> views,
			Map<String, List<String>> pathsWithInstances) throws Exception {
		ResultComputeOccsXMLs result = new ResultComputeOccsXMLs();
		Map<String, String[]> model = nameAndRevision(context, List.of(modelPID));
		String modelName = model.containsKey(modelPID) ? model.get(modelPID)[0] : null;
		for (Map.Entry<String, List<String>> occ : pathsWithInstances.entrySet()) {
			ResultComputeOccsXMLs.ResultOccXML one = new ResultComputeOccsXMLs.ResultOccXML();
			one.occID = occ.getKey();
			try {
				if (modelName == null)
					throw new Exception("Unknown model " + modelPID);
				Dnf dnf = occurrenceDnf(context, occ.getValue(), false);
				Dnf evolution = dnf == null ? Dnf.ofTrue() : dnf.restrict(Boolean.TRUE, null);
				// the criteria of the model (its context, or its tree series) and the ones of no model
				Dnf forModel = new Dnf();
				for (List<Literal> term : evolution.satisfiableTerms()) {
					List<Literal> kept = new ArrayList<>();
					for (Literal l : term) {
						if (ofModel(l.atom, modelName))
							kept.add(l);
					}
					forModel.terms.add(kept);
				}
				// both views read the stored expression
				String xml = toXML(forModel, "ConfigChange_Evolution");
				String text = displayText ? ConfigExpressionXMLServices.formatExpression(context, xml) : null;
				if (wantsView(views, "CURRENT")) {
					one.XML_evol_current = xml;
					one.TXT_evol_current = text;
				}
				if (wantsView(views, "PROJECTED")) {
					one.XML_evol_projected = xml;
					one.TXT_evol_projected = text;
				}
				one._status = CfgOccurencesGlobalResult.Succeeded;
			} catch (Exception e) {
				one._status = CfgOccurencesGlobalResult.Failed;
			}
			result.resultsXMLs.add(one);
		}
		return result;
	}

	/** Whether a criterion is one of the model (of its context, or of its tree series), or of no model. */
	private static boolean ofModel(Atom atom, String modelName) {
		String groupName = atom.groupAttrs.get("Name");
		return modelName.equals(atom.model) || modelName.equals(groupName) || (atom.model == null && groupName == null);
	}

	@Override
	public CfgOccurrencesTranslatedUnitsReport translateEffectivityToUnits(Context context,
			CfgOccurenceAndFilterIntersectionReport occurrences, String modelPID, boolean withBinaries, boolean generateXML,
			CfgViewsToCompute views) throws Exception {
		CfgOccurrencesTranslatedUnitsReport report = new CfgOccurrencesTranslatedUnitsReport();
		String modelName = nameAndRevision(context, List.of(modelPID)).get(modelPID)[0];
		int failed = 0;
		for (List<CfgPathElement> path : occurrences.getPaths()) {
			CfgOccurrencesTranslatedUnitsReport.CfgOccTranslatedUnitsIndividualReport one = new CfgOccurrencesTranslatedUnitsReport.CfgOccTranslatedUnitsIndividualReport();
			for (CfgPathElement el : path)
				one.instances.add(el.getInstcancePID());
			try {
				Dnf dnf = occurrenceDnf(context, path, withBinaries);
				Dnf units = new Dnf();
				Set<String> values = new LinkedHashSet<>();
				if (dnf != null) {
					for (List<Literal> term : dnf.satisfiableTerms()) {
						List<Literal> unitTerm = new ArrayList<>();
						for (Literal l : term) {
							if (criteriaOf(l.atom) == Criteria.UNITS && !l.not && ofModel(l.atom, modelName)) {
								unitTerm.add(l);
								values.add(l.atom.value());
							}
						}
						if (!unitTerm.isEmpty())
							units.terms.add(unitTerm);
					}
				}
				if (values.isEmpty())
					throw new Exception("The effectivity of the occurrence is not expressed in units");
				if (views != CfgViewsToCompute.CfgProjectedView) {
					one.getValidUnitsCurrentView().addAll(values);
					if (generateXML)
						one.effInUnitsXMLCurrentView = toXML(units, "ConfigChange_Evolution");
				}
				if (views != CfgViewsToCompute.CfgCurrentView) {
					one.getValidUnitsProjectedView().addAll(values);
					if (generateXML)
						one.effInUnitsXMLProjectedView = toXML(units, "ConfigChange_Evolution");
				}
				one.setStatusForAllUnits(CfgOccurencesGlobalResult.Succeeded);
			} catch (Exception e) {
				one.setStatusForAllUnits(CfgOccurencesGlobalResult.Failed);
				// no units expression for an occurrence that failed
				if (generateXML) {
					one.effInUnitsXMLCurrentView = "";
					one.effInUnitsXMLProjectedView = "";
				}
				failed++;
			}
			report.addIndivReport(one);
		}
		int total = occurrences.getPaths().size();
		report.setGlobalStatuts(failed == 0 ? CfgOccurencesGlobalResult.Succeeded
				: failed == total ? CfgOccurencesGlobalResult.Failed : CfgOccurencesGlobalResult.PartiallyFailed);
		return report;
	}

	@Override
	public CfgWhereUsedOptionData computeWhereUsedCfgOptionResult(Context context, CfgWhereUsedOptionData data,
			ExpressionView view) throws Exception {
		List<String> optionPIDs = new ArrayList<>();
		for (CfgOptionSelection s : data.getOptionSelections())
			optionPIDs.add(s.getOption());
		Map<String, String[]> options = nameAndRevision(context, optionPIDs);
		Map<String, String> forms = compiledForms(context, data.isWithBinaries() ? data.getInstancePIDCBs() : null,
				data.getInstancePIDList());
		List<String> instances = data.isWithBinaries() ? new ArrayList<>(data.getInstancePIDCBs().keySet()) : data.getInstancePIDList();
		for (String pid : instances) {
			Expression eff = decode(forms.get(pid), view.toCfgExpressionView());
			List<CfgOptionSelection> found = new ArrayList<>();
			if (eff != null) {
				Set<Atom> used = new LinkedHashSet<>();
				for (List<Literal> term : eff.dnf.restrict(Boolean.FALSE, null).terms) {
					for (Literal l : term) {
						if (!l.not)
							used.add(l.atom);
					}
				}
				for (CfgOptionSelection s : data.getOptionSelections()) {
					String[] option = options.get(s.getOption());
					if (option == null)
						continue;
					for (Atom a : used) {
						if (a.isValue(s.getOption(), option[0], null) && (option[2] == null || option[2].isEmpty() || option[2].equals(a.groupName()))) {
							found.add(s);
							break;
						}
					}
				}
			}
			boolean isUsed = data.getOperator() == cfgOptionsOperator.AND ? !found.isEmpty() && found.size() == data.getOptionSelections().size()
					: !found.isEmpty();
			data.get_GlobalResultByInst().put(pid, isUsed);
			data.get_DetailedResultByInst().put(pid, found);
		}
		return data;
	}

	@Override
	public ResultComputeEffsInclusions computeEffsInclusions(Context context, String modelPID, CfgExpressionView view,
			boolean withCompiledBinaries, String definitionRangeInstancePID, String definitionRangeCompiledForm,
			Map<String, String> implementationRangesCompiledForms) throws Exception {
		Map<String, String> defForms = compiledForms(context,
				withCompiledBinaries ? Map.of(definitionRangeInstancePID, definitionRangeCompiledForm) : null,
				List.of(definitionRangeInstancePID));
		Map<String, String> implForms = compiledForms(context, withCompiledBinaries ? implementationRangesCompiledForms : null,
				new ArrayList<>(implementationRangesCompiledForms.keySet()));
		Expression def = decode(defForms.get(definitionRangeInstancePID), view);
		if (def == null)
			throw new Exception("ERROR: Unsupported or unexpected input for this JNI service : no definition range effectivity");
		Dnf definition = def.dnf.restrict(Boolean.TRUE, null);
		Dnf implementations = new Dnf();
		for (String form : implForms.values()) {
			Expression impl = decode(form, view);
			if (impl != null)
				implementations = implementations.or(impl.dnf.restrict(Boolean.TRUE, null));
		}
		// covered when "definition AND NOT implementations" has no satisfiable term
		Dnf uncovered = definition.and(implementations.not());
		ResultComputeEffsInclusions result = new ResultComputeEffsInclusions();
		result.isCovered = uncovered.satisfiableTerms().isEmpty();
		return result;
	}
}
