// Stand-in for the configuration engine's compiled form: what the engine stores on an instance, a change or a filter
// (the XML expression per domain, the stack of changes applied, the models, and for filters mode and view), as JSON.
package com.lanvebex.vplm.config.appservices.engine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException.CfgEngineExceptionType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

/**
 * A compiled form: the source XML per domain, the changes applied over it (in order), the models
 * it was written against, and for a filter its XML, mode and view.
 */
final class ConfigCompiledForm {

	/** One change applied: operation, change id, its publication status, its XML and the domains it applies to. */
	static final class Operation {
		CfgOperationType type;
		String change;
		String status;
		String xml;
		List<CfgDomain> domains = new ArrayList<CfgDomain>();
	}

	final Map<CfgDomain, String> domains = new LinkedHashMap<CfgDomain, String>();
	final List<Operation> operations = new ArrayList<Operation>();
	final Set<String> models = new LinkedHashSet<String>();
	String filter;
	int mode;
	int view;

	static ConfigCompiledForm read(String compiledForm) throws CfgEngineException {
		ConfigCompiledForm cf = new ConfigCompiledForm();
		// the product's binary compiled form (hexadecimal), which the code writes only empty (the variant value
		// checker's repair), holds no compiled form for the stand-in, whose forms are JSON
		if (compiledForm == null || compiledForm.isBlank() || compiledForm.matches("[0-9A-Fa-f]+"))
			return cf;
		JsonObject o;
		try {
			o = Json.createReader(new StringReader(compiledForm)).readObject();
		} catch (Exception e) {
			throw new CfgEngineException(CfgEngineExceptionType.CfgErrorInput, "Invalid compiled form : " + e.getMessage());
		}
		JsonObject dom = o.getJsonObject("dom");
		if (dom != null)
			dom.forEach((k, v) -> cf.domains.put(CfgDomain.valueOf(k), ((JsonString) v).getString()));
		if (o.containsKey("ops"))
			for (JsonValue v : o.getJsonArray("ops")) {
				JsonObject op = v.asJsonObject();
				Operation operation = new Operation();
				operation.type = CfgOperationType.valueOf(op.getString("op"));
				operation.change = op.getString("chg", null);
				operation.status = op.getString("st", null);
				operation.xml = op.getString("xml", null);
				for (JsonValue d : op.getJsonArray("dom"))
					operation.domains.add(CfgDomain.valueOf(((JsonString) d).getString()));
				cf.operations.add(operation);
			}
		if (o.containsKey("models"))
			for (JsonValue v : o.getJsonArray("models"))
				cf.models.add(((JsonString) v).getString());
		// the unified compiled form (ConfigExpressionEngine.unifiedCompiledForm): the domains, changes and models of
		// the compiled forms of its couples; a domain that several couples give holds where any of them holds
		if (o.containsKey("couples"))
			for (JsonValue v : o.getJsonArray("couples"))
				for (String part : new String[] { "variant", "evolution" }) {
					ConfigCompiledForm couple = read(v.asJsonObject().getString(part, null));
					for (Map.Entry<CfgDomain, String> d : couple.domains.entrySet()) {
						String other = cf.domains.get(d.getKey());
						if (other == null) {
							cf.domains.put(d.getKey(), d.getValue());
							continue;
						}
						StringBuilder out = new StringBuilder("<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\""
								+ xmlName(d.getKey()) + "\">");
						ConfigFormula.or(formula(other, d.getKey()), formula(d.getValue(), d.getKey())).write(out);
						cf.domains.put(d.getKey(), out.append("</Expression></CfgEffectivityExpression>").toString());
					}
					cf.operations.addAll(couple.operations);
					cf.models.addAll(couple.models);
				}
		cf.filter = o.getString("filter", null);
		cf.mode = o.getInt("mode", 0);
		cf.view = o.getInt("view", 0);
		return cf;
	}

	@Override
	public String toString() {
		JsonObjectBuilder o = Json.createObjectBuilder();
		if (!domains.isEmpty()) {
			JsonObjectBuilder dom = Json.createObjectBuilder();
			domains.forEach((k, v) -> dom.add(k.name(), v));
			o.add("dom", dom);
		}
		if (!operations.isEmpty()) {
			JsonArrayBuilder ops = Json.createArrayBuilder();
			for (Operation op : operations) {
				JsonObjectBuilder b = Json.createObjectBuilder().add("op", op.type.name());
				if (op.change != null)
					b.add("chg", op.change);
				if (op.status != null)
					b.add("st", op.status);
				if (op.xml != null)
					b.add("xml", op.xml);
				JsonArrayBuilder d = Json.createArrayBuilder();
				op.domains.forEach(x -> d.add(x.name()));
				ops.add(b.add("dom", d));
			}
			o.add("ops", ops);
		}
		if (!models.isEmpty()) {
			JsonArrayBuilder m = Json.createArrayBuilder();
			models.forEach(m::add);
			o.add("models", m);
		}
		if (filter != null)
			o.add("filter", filter).add("mode", mode).add("view", view);
		return o.build().toString();
	}

	// ------------------------------------------------------------ domains and views

	/** Name of a domain in the XML (Expression Domain attribute). */
	static String xmlName(CfgDomain domain) {
		switch (domain) {
		case CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION:
			return "ConfigChange_Evolution";
		case CFG_DOMAIN_CONFIG_CHANGE_VARIANT:
			return "ConfigChange_Variant";
		case CFG_DOMAIN_CONFIG_CHANGE:
			return "ConfigChange";
		case CFG_DOMAIN_ENGINEERING_ACTIVATION:
			return "EngineeringActivation";
		default:
			return "History";
		}
	}

	/** Whether an operation of a change with that status is seen in the view. */
	static boolean inView(String status, CfgExpressionView view) {
		if (view == CfgExpressionView.CFG_EXPRVIEW_SOURCE)
			return false;
		if (view == CfgExpressionView.CFG_EXPRVIEW_CURRENT)
			return "Validated".equals(status);
		return !"Rejected".equals(status);
	}

	/** The domains valuated: set in the source, or by a change of the view. */
	Set<CfgDomain> valuatedDomains(CfgExpressionView view, Map<String, String> statuses) {
		Set<CfgDomain> result = new LinkedHashSet<CfgDomain>(domains.keySet());
		for (Operation op : operations)
			if (inView(status(op, statuses), view))
				result.addAll(op.domains);
		return result;
	}

	static String status(Operation op, Map<String, String> statuses) {
		String s = statuses == null ? null : statuses.get(op.change);
		return s != null ? s : op.status;
	}

	/** The formula of one domain of an XML expression (all its Expression elements of that domain, or without domain). */
	static ConfigFormula formula(String xml, CfgDomain domain) throws CfgEngineException {
		List<ConfigFormula> fs = new ArrayList<ConfigFormula>();
		for (Map.Entry<String, org.w3c.dom.Element> e : ConfigFormula.expressionsByDomain(xml).entrySet())
			if (e.getKey().isEmpty() || e.getKey().equals(xmlName(domain)))
				fs.add(ConfigFormula.of(e.getValue()));
		return ConfigFormula.andAll(fs);
	}

	/** The formula of a domain in a view: the source with the changes of the view applied in order; null if not valuated. */
	ConfigFormula formula(CfgDomain domain, CfgExpressionView view, Map<String, String> statuses) throws CfgEngineException {
		String source = domains.get(domain);
		ConfigFormula f = source == null ? null : formula(source, domain);
		for (Operation op : operations) {
			if (!op.domains.contains(domain) || !inView(status(op, statuses), view))
				continue;
			ConfigFormula g = op.xml == null ? ConfigFormula.TRUE : formula(op.xml, domain);
			switch (op.type) {
			case CFG_OPERATION_CONSTRAIN:
				f = f == null ? g : ConfigFormula.and(f, g);
				break;
			case CFG_OPERATION_CUT:
				f = ConfigFormula.and(f == null ? ConfigFormula.TRUE : f, ConfigFormula.not(g));
				break;
			default:
				f = f == null ? g : ConfigFormula.or(f, g);
			}
		}
		return f;
	}

	/** The formula of all domains in a view (true when none is valuated). */
	ConfigFormula formula(CfgExpressionView view, Map<String, String> statuses) throws CfgEngineException {
		List<ConfigFormula> fs = new ArrayList<ConfigFormula>();
		for (CfgDomain d : valuatedDomains(view, statuses))
			fs.add(formula(d, view, statuses));
		return ConfigFormula.andAll(fs);
	}

	/** The XML of a domain in a view: the source as stored when no change applies, else the formula written out. */
	String xml(CfgDomain domain, CfgExpressionView view, Map<String, String> statuses) throws CfgEngineException {
		boolean changed = false;
		for (Operation op : operations)
			changed |= op.domains.contains(domain) && inView(status(op, statuses), view);
		if (!changed)
			return domains.get(domain);
		ConfigFormula f = formula(domain, view, statuses);
		StringBuilder out = new StringBuilder(
				"<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"" + xmlName(domain) + "\">");
		f.write(out);
		return out.append("</Expression></CfgEffectivityExpression>").toString();
	}

	/** The criteria named by the source and the changes, or by the filter, in order of appearance (a criterion with a PID is named by its PID only). */
	List<String> criteria() throws CfgEngineException {
		Set<ConfigFormula.Criterion> set = new LinkedHashSet<ConfigFormula.Criterion>();
		for (Map.Entry<CfgDomain, String> d : domains.entrySet())
			formula(d.getValue(), d.getKey()).criteria(set);
		if (filter != null)
			ConfigFormula.of(ConfigFormula.parseXML(filter)).criteria(set);
		Set<String> result = new LinkedHashSet<String>();
		for (ConfigFormula.Criterion c : set)
			if (c.attributes.containsKey("PID"))
				result.add(c.attributes.get("PID"));
			else
				result.addAll(c.attributes.values());
		return new ArrayList<String>(result);
	}

	/** Ids of the changes applied. */
	List<String> changes() {
		List<String> result = new ArrayList<String>();
		for (Operation op : operations)
			if (op.change != null && !result.contains(op.change))
				result.add(op.change);
		return result;
	}
}
