// Stand-in for the configuration engine (expression, operation, analysis, unified effectivity, filtering and tree
// series services): it compiles XML expressions into ConfigCompiledForm and answers from them with ConfigFormula.
package com.lanvebex.vplm.config.appservices.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException.CfgEngineExceptionType;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigEffectivityIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigFilteringServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigTreeSeriesServices;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * The configuration engine: compiled forms are ConfigCompiledForm, decisions are made on
 * ConfigFormula. The views of an expression come from the publication status of the changes
 * (from the expression context when given, else as stored at the operation).
 */
public class ConfigExpressionEngine implements IConfigExpressionAnalysisServices, IConfigExpressionOperationServices,
		IConfigEngineEffectivityServices, IConfigFilteringServices {

	private final Context context;
	private final boolean decoupling;

	public ConfigExpressionEngine(Context context, String xsdPath, boolean decoupling) {
		this.context = context;
		this.decoupling = decoupling;
	}

	private static Map<String, String> statuses(ExpressionContext context) {
		Map<String, String> result = new HashMap<String, String>();
		if (context != null && context.listChangeRefs != null)
			for (ChangeRefData c : context.listChangeRefs)
				if (c.UUID != null && c.publicationStatus != null)
					result.put(c.UUID, c.publicationStatus.getValue());
		return result;
	}

	private static ConfigCompiledForm cf(ExpressionCfgData data) throws CfgEngineException {
		return ConfigCompiledForm.read(data == null ? null : data.exprCompiledForm);
	}

	/** The data of a compiled form: its criteria, changes, and the models (of the context) whose dictionary names a criterion. */
	@SuppressWarnings("unchecked")
	private static ExpressionCfgData data(ConfigCompiledForm cf, ExpressionContext context) throws CfgEngineException {
		ExpressionCfgData data = new ExpressionCfgData();
		List<String> criteria = cf.criteria();
		if (context != null)
			for (Map.Entry<String, String> dictionary : context.getXMLDictionariesMap().entrySet())
				for (String criterion : criteria)
					if (dictionary.getValue() != null && dictionary.getValue().contains("\"" + criterion + "\""))
						cf.models.add(dictionary.getKey());
		data.exprCompiledForm = cf.toString();
		data.exprDefinition = data.exprCompiledForm;
		data.listOfOrderedCriteriaUUID.addAll(criteria);
		data.listOfOrderedImpactingCriteria.addAll(cf.changes());
		data.listOfOrderedCriteriaDictionaries.addAll(cf.models);
		data.setOfConfiguredOwnerAttachedDictionaries = new LinkedHashSet<String>(cf.models);
		return data;
	}

	/** Refuses a criterion (an object, by its PID) that none of the dictionaries of the context holds. */
	private static void checkCriteria(ExpressionContext context, String xml, CfgDomain domain) throws CfgEngineException {
		Set<ConfigFormula.Criterion> criteria = new LinkedHashSet<ConfigFormula.Criterion>();
		ConfigCompiledForm.formula(xml, domain).criteria(criteria);
		for (ConfigFormula.Criterion c : criteria) {
			String pid = c.attributes.get("PID");
			if (context != null && pid != null
					&& context.getXMLDictionariesMap().values().stream().noneMatch(d -> d != null && d.contains("\"" + pid + "\"")))
				throw new CfgEngineException(CfgEngineExceptionType.CfgErrorInput,
						"The criterion " + pid + " is in none of the dictionaries of the context");
		}
	}

	private static boolean isSet(String xml) {
		return xml != null && !xml.isBlank() && !xml.contains("<UNSET>");
	}

	// ============================================================ IConfigExpressionServices

	@Override
	public int getMaximumModelCriteriaNumberAllowed() {
		return ConfigFormula.MAX_CRITERIA;
	}

	@Override
	public ExpressionCfgData[] generateChangeExpressionData(ExpressionContext context, String[] xmlExpressions)
			throws Exception {
		ExpressionCfgData[] result = new ExpressionCfgData[xmlExpressions.length];
		for (int i = 0; i < xmlExpressions.length; i++) {
			ConfigCompiledForm cf = new ConfigCompiledForm();
			if (isSet(xmlExpressions[i])) {
				ConfigFormula.parseXML(xmlExpressions[i]);
				cf.domains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, xmlExpressions[i]);
			}
			result[i] = data(cf, context);
		}
		return result;
	}

	@Override
	public ExpressionCfgData generateEffectivityExpressionData(ExpressionContext context, CfgExpressionDomain[] expressions,
			ExpressionCfgData currentData) throws Exception {
		ConfigCompiledForm cf = cf(currentData);
		for (CfgExpressionDomain e : expressions) {
			if (isSet(e.XMLExpression)) {
				ConfigFormula.parseXML(e.XMLExpression);
				checkCriteria(context, e.XMLExpression, e.ExpressionDomain);
				cf.domains.put(e.ExpressionDomain, e.XMLExpression);
			} else {
				cf.domains.remove(e.ExpressionDomain);
			}
		}
		return data(cf, context);
	}

	@Override
	public ExpressionCfgData[] generateByListEffectivityExpressionData(ExpressionContext context, CfgExpressionDomain expression,
			ExpressionCfgData[] currentDatas) throws Exception {
		ExpressionCfgData[] result = new ExpressionCfgData[currentDatas.length];
		for (int i = 0; i < currentDatas.length; i++)
			result[i] = generateEffectivityExpressionData(context, new CfgExpressionDomain[] { expression }, currentDatas[i]);
		return result;
	}

	@Override
	public Map<String, ExpressionCfgData> setByListEffectivityExpressionData(ExpressionContext context,
			Map<String, CfgEffectivityToSet> effectivitiesToSet) throws Exception {
		Map<String, ExpressionCfgData> result = new LinkedHashMap<String, ExpressionCfgData>();
		for (Map.Entry<String, CfgEffectivityToSet> e : effectivitiesToSet.entrySet())
			result.put(e.getKey(), generateEffectivityExpressionData(context, e.getValue().expressionsToSet, e.getValue().currentData));
		return result;
	}

	@Override
	public ExpressionCfgData[] generateFilterExpressionData(ExpressionContext context, FilterXMLData[] filters,
			CfgExpressionView[] views) throws Exception {
		ExpressionCfgData[] result = new ExpressionCfgData[filters.length];
		for (int i = 0; i < filters.length; i++) {
			ConfigCompiledForm cf = new ConfigCompiledForm();
			cf.filter = filters[i].xmlFilterExpression;
			String mode = "";
			for (org.w3c.dom.Element e : selections(ConfigFormula.parseXML(cf.filter)))
				mode = e.getAttribute("SelectionMode");
			cf.mode = mode.equalsIgnoreCase("Strict") || mode.isEmpty() ? 1 : mode.toLowerCase().startsWith("force") ? 3 : 2;
			CfgExpressionView view = views != null && i < views.length && views[i] != null ? views[i] : CfgExpressionView.CFG_EXPRVIEW_CURRENT;
			cf.view = viewCode(view);
			result[i] = data(cf, context);
		}
		return result;
	}

	private static List<org.w3c.dom.Element> selections(org.w3c.dom.Element root) {
		List<org.w3c.dom.Element> result = new ArrayList<org.w3c.dom.Element>();
		if (ConfigFormula.name(root).equals("FilterSelection"))
			result.add(root);
		for (org.w3c.dom.Element c : ConfigFormula.children(root))
			result.addAll(selections(c));
		return result;
	}

	/** Code of a view, as ConfigurationConstants.ExpressionView reads it (1 source, 2 projected, 3 current). */
	private static int viewCode(CfgExpressionView view) {
		return view == CfgExpressionView.CFG_EXPRVIEW_SOURCE ? 1 : view == CfgExpressionView.CFG_EXPRVIEW_PROJECTED ? 2 : 3;
	}

	@Override
	public ExpressionCfgData unsetDomainsOnExpressionData(ExpressionContext context, CfgDomain[] domains, ExpressionCfgData data)
			throws Exception {
		ConfigCompiledForm cf = cf(data);
		for (CfgDomain d : domains) {
			cf.domains.remove(d);
			cf.operations.removeIf(op -> op.domains.remove(d) && op.domains.isEmpty());
		}
		return data(cf, context);
	}

	@Override
	public ExpressionCfgData[] updateBinaries(ExpressionContext context, ExpressionCfgData[] datas) throws Exception {
		ExpressionCfgData[] result = new ExpressionCfgData[datas.length];
		for (int i = 0; i < datas.length; i++) {
			// without a compiled form (the repair tools give the stored definition only), it is computed from the definition
			boolean noCompiledForm = datas[i] != null && (datas[i].exprCompiledForm == null || datas[i].exprCompiledForm.isBlank());
			result[i] = data(noCompiledForm ? ConfigCompiledForm.read(datas[i].exprDefinition) : cf(datas[i]), context);
		}
		return result;
	}

	@Override
	public String[] getXMLExpressionForEffectivity(ExpressionContext context, ExpressionCfgData data, CfgExpressionView view,
			CfgDomain[] domains, boolean reloadBinaries, boolean withDescription) throws Exception {
		ConfigCompiledForm cf = cf(data);
		Map<String, String> statuses = statuses(context);
		List<String> result = new ArrayList<String>();
		for (CfgDomain d : domains == null ? cf.valuatedDomains(view, statuses).toArray(new CfgDomain[0]) : domains) {
			String xml = cf.xml(d, view, statuses);
			result.add(xml == null ? "" : xml);
		}
		return result.toArray(new String[0]);
	}

	@Override
	public String[] getXMLExpressionForEffectivity(ExpressionContext context, ExpressionCfgData[] datas, CfgExpressionView view,
			ExpressionTransformationType[] transformations) throws Exception {
		List<String> result = new ArrayList<String>();
		for (ExpressionCfgData data : datas)
			result.addAll(Arrays.asList(getXMLExpressionForEffectivity(context, data, view, null, false, false)));
		return result.toArray(new String[0]);
	}

	@Override
	public ConfigXMLExpressionWithIdentityCard getXMLExpressionIdentityCardForEffectivity(ExpressionContext context,
			ExpressionCfgData data, CfgExpressionView view, CfgDomain[] domains, boolean reloadBinaries, boolean withDescription,
			String[] models) throws Exception {
		ConfigCompiledForm cf = cf(data);
		Set<CfgDomain> valuated = cf.valuatedDomains(view, statuses(context));
		boolean mixed = valuated.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
		boolean decoupled = decoupling && !mixed;
		return new ConfigXMLExpressionWithIdentityCard(
				getXMLExpressionForEffectivity(context, data, view, domains, reloadBinaries, withDescription),
				new ConfigEffectivityIdentityCard(decoupled, !decoupled && !mixed));
	}

	@Override
	public ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(ExpressionContext[] contexts,
			ExpressionCfgData[] datas, CfgExpressionView view, CfgDomain[] domains, boolean reloadBinaries, boolean withDescription)
			throws Exception {
		return getByListXMLExpressionForEffectivities(contexts, datas, view, domains, reloadBinaries, withDescription, null);
	}

	@Override
	public ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(ExpressionContext[] contexts,
			ExpressionCfgData[] datas, CfgExpressionView view, CfgDomain[] domains, boolean reloadBinaries, boolean withDescription,
			String[] models) throws Exception {
		ConfigXMLExpressionWithIdentityCard[] result = new ConfigXMLExpressionWithIdentityCard[datas.length];
		for (int i = 0; i < datas.length; i++) {
			ExpressionContext context = contexts == null || contexts.length == 0 ? null : contexts[Math.min(i, contexts.length - 1)];
			result[i] = getXMLExpressionIdentityCardForEffectivity(context, datas[i], view, domains, reloadBinaries, withDescription, models);
		}
		return result;
	}

	@Override
	public ResultGetXML getXMLExpressionForChange(ExpressionContext context, ExpressionCfgData[] datas, boolean withDescription)
			throws Exception {
		ResultGetXML result = new ResultGetXML();
		int errors = 0;
		for (ExpressionCfgData data : datas) {
			XMLAndStatus x = new XMLAndStatus();
			try {
				x.xml = cf(data).domains.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
				x.status = CfgReturnStatusForElement.CFG_OK;
			} catch (CfgEngineException e) {
				x.status = CfgReturnStatusForElement.CFG_ERROR;
				errors++;
			}
			result.XmlAndStatusList.add(x);
		}
		result.globalStatus = errors == 0 ? CfgReturnStatusGlobal.CFG_ALL_OK
				: errors == datas.length ? CfgReturnStatusGlobal.CFG_GLOBAL_ERROR : CfgReturnStatusGlobal.CFG_PARTIAL_ERROR;
		return result;
	}

	@Override
	public String[] getXMLExpressionForFilter(ExpressionContext context, ExpressionCfgData[] datas, boolean withDescription)
			throws Exception {
		String[] result = new String[datas.length];
		for (int i = 0; i < datas.length; i++)
			result[i] = cf(datas[i]).filter;
		return result;
	}

	@Override
	public CfgDomain[] getValuatedDomains(ExpressionContext context, ExpressionCfgData data) throws Exception {
		return cf(data).valuatedDomains(CfgExpressionView.CFG_EXPRVIEW_PROJECTED, statuses(context)).toArray(new CfgDomain[0]);
	}

	@Override
	public CfgDomain[] getValuatedDomainsFromBinary(String compiledForm) throws Exception {
		return getValuatedDomainsFromBinary(compiledForm, true);
	}

	@Override
	public CfgDomain[] getValuatedDomainsFromBinary(String compiledForm, boolean withChangeDomains) throws Exception {
		ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForm);
		Set<CfgDomain> result = withChangeDomains ? cf.valuatedDomains(CfgExpressionView.CFG_EXPRVIEW_PROJECTED, null)
				: cf.domains.keySet();
		return result.toArray(new CfgDomain[0]);
	}

	@Override
	public Map<String, DomainsAndOperatorsFromBinary> getDomainsAndOperatorsFromBinaries(String[] compiledForms) throws Exception {
		Map<String, DomainsAndOperatorsFromBinary> result = new LinkedHashMap<String, DomainsAndOperatorsFromBinary>();
		for (String compiledForm : compiledForms) {
			ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForm);
			DomainsAndOperatorsFromBinary d = new DomainsAndOperatorsFromBinary();
			Set<CfgDomain> domains = cf.valuatedDomains(CfgExpressionView.CFG_EXPRVIEW_CURRENT, null);
			d.domains = domains.toArray(new CfgDomain[0]);
			d.hasVariantDomain = domains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
			d.hasEvolutionDomain = domains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			ConfigFormula f = cf.formula(CfgExpressionView.CFG_EXPRVIEW_CURRENT, null);
			d.nbOfAndOperators = f.count("AND");
			d.nbOfOrOperators = f.count("OR");
			result.put(compiledForm, d);
		}
		return result;
	}

	@Override
	public CfgEvolutionBounds[] getExpressionBoundsForEvolution(ExpressionContext context, ExpressionCfgData[] datas,
			boolean lightCheck, CfgExpressionView view) throws Exception {
		CfgEvolutionBounds[] result = new CfgEvolutionBounds[datas.length];
		for (int i = 0; i < datas.length; i++) {
			ConfigCompiledForm cf = cf(datas[i]);
			ConfigFormula f = cf.formula(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, view, statuses(context));
			CfgEvolutionBounds b = new CfgEvolutionBounds();
			b.modelPID = cf.models.isEmpty() ? null : cf.models.iterator().next();
			if (f != null && b.modelPID != null) {
				Set<ConfigFormula.Criterion> criteria = new LinkedHashSet<ConfigFormula.Criterion>();
				f.criteria(criteria);
				b.units = !criteria.isEmpty() && criteria.stream().allMatch(c -> c.group.contains("Type=Unit"));
				// the model versions (or units) where the formula can hold: each one selected, the other ones of its series not
				List<String> holding = new ArrayList<String>();
				for (String[] evolution : evolutions(b.modelPID, b.units)) {
					Map<ConfigFormula.Criterion, Boolean> values = new HashMap<ConfigFormula.Criterion, Boolean>();
					for (ConfigFormula.Criterion c : criteria)
						if (c.group.startsWith("TreeSeries") && c.group.contains("Type=Unit") == b.units)
							values.put(c, evolution[0].equals(c.attributes.get("PID")) || evolution[1].equals(c.attributes.get("Name")));
					if (ConfigFormula.satisfiable(f.assign(values)))
						holding.add(evolution[0]);
				}
				if (!holding.isEmpty()) {
					b.lowerBound = holding.get(0);
					b.upperBound = holding.get(holding.size() - 1);
				}
			}
			result[i] = b;
		}
		return result;
	}

	/** The model versions (or the units) of a model, as [physical id, name], in the order of their derivation graphs. */
	private List<String[]> evolutions(String modelPID, boolean units) throws Exception {
		String select = "from[" + (units ? "Model Build" : "Products") + "].to.physicalid";
		List<String> ordered = new ArrayList<String>();
		BusinessObjectWithSelect model = BusinessObject.getSelectBusinessObjectData(context,
				new String[] { modelPID }, new StringList(select)).getElement(0);
		for (String pid : model.getSelectDataList(select) == null ? new StringList() : model.getSelectDataList(select))
			for (ENOVersioningVersion version : VersioningFactory.getVersioningServices().getGraph(context, pid))
				if (!ordered.contains(version.getPhysicalId()))
					ordered.add(version.getPhysicalId());
		List<String[]> result = new ArrayList<String[]>();
		for (Object one : BusinessObject.getSelectBusinessObjectData(context, ordered.toArray(new String[0]), new StringList("name")))
			result.add(new String[] { ordered.get(result.size()), ((BusinessObjectWithSelect) one).getSelectData("name") });
		return result;
	}

	@Override
	public boolean isStrictlyEqual(String compiledForm1, String compiledForm2, CfgExpressionView view1, CfgExpressionView view2)
			throws Exception {
		ConfigCompiledForm a = ConfigCompiledForm.read(compiledForm1), b = ConfigCompiledForm.read(compiledForm2);
		Set<CfgDomain> domains = a.valuatedDomains(view1, null);
		if (!domains.equals(b.valuatedDomains(view2, null)))
			return false;
		for (CfgDomain d : domains)
			if (!String.valueOf(a.xml(d, view1, null)).equals(String.valueOf(b.xml(d, view2, null))))
				return false;
		return true;
	}

	@Override
	public Map<String, ExpressionCfgData> clearFalseExpressionWithMultiModel(ExpressionContext context,
			Map<String, ExpressionCfgData> datas) throws Exception {
		Map<String, ExpressionCfgData> result = new LinkedHashMap<String, ExpressionCfgData>();
		Map<String, String> statuses = statuses(context);
		for (Map.Entry<String, ExpressionCfgData> e : datas.entrySet()) {
			ConfigCompiledForm cf = cf(e.getValue());
			for (CfgDomain d : new ArrayList<CfgDomain>(cf.domains.keySet()))
				if (!ConfigFormula.satisfiable(cf.formula(d, CfgExpressionView.CFG_EXPRVIEW_SOURCE, statuses)))
					cf.domains.remove(d);
			result.put(e.getKey(), data(cf, context));
		}
		return result;
	}

	@Override
	public Map<String, CfgPartialEffectivityFromCAs> computePartialEffectivitiesFromCAList(ExpressionContext context,
			Map<String, ExpressionCfgData> datas, String[] changeActionIds, CfgExpressionView view,
			Map<String, EffStatusForConfigRev> incoherentStatuses) throws Exception {
		Map<String, CfgPartialEffectivityFromCAs> result = new LinkedHashMap<String, CfgPartialEffectivityFromCAs>();
		List<String> kept = Arrays.asList(changeActionIds);
		Map<String, String> statuses = statuses(context);
		for (Map.Entry<String, ExpressionCfgData> e : datas.entrySet()) {
			ConfigCompiledForm cf = cf(e.getValue());
			ConfigCompiledForm partial = ConfigCompiledForm.read(cf.toString());
			partial.operations.removeIf(op -> op.change != null && !kept.contains(op.change));
			CfgPartialEffectivityFromCAs p = new CfgPartialEffectivityFromCAs();
			p.effCompiledForm = partial.toString();
			p.evolutionXML = partial.xml(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, view, statuses);
			p.variantXML = partial.xml(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, view, statuses);
			result.put(e.getKey(), p);
			if (partial.operations.size() != cf.operations.size()) {
				EffStatusForConfigRev status = new EffStatusForConfigRev();
				status.status = "Changes out of the list : " + (cf.operations.size() - partial.operations.size());
				incoherentStatuses.put(e.getKey(), status);
			}
		}
		return result;
	}

	// ============================================================ IConfigExpressionAnalysisServices

	private static ConfigFormula formula(String compiledForm, CfgExpressionView view) throws CfgEngineException {
		return ConfigCompiledForm.read(compiledForm).formula(view, null);
	}

	@Override
	public boolean isEqual(String compiledForm1, String compiledForm2, CfgExpressionView view1, CfgExpressionView view2)
			throws Exception {
		return ConfigFormula.equivalent(formula(compiledForm1, view1), formula(compiledForm2, view2));
	}

	@Override
	public boolean isIntersect(String compiledForm1, String compiledForm2, CfgExpressionView view1, CfgExpressionView view2)
			throws Exception {
		return ConfigFormula.intersects(formula(compiledForm1, view1), formula(compiledForm2, view2));
	}

	@Override
	public String[] getModelPIDsValuatedInExpression(String compiledForm, CfgExpressionView view) throws Exception {
		return ConfigCompiledForm.read(compiledForm).models.toArray(new String[0]);
	}

	@Override
	public List<Boolean> isEvolutionExpressionsIncludingByModel(String includingCompiledForm, String[] includedCompiledForms,
			String modelPID, CfgExpressionView view) throws Exception {
		ConfigFormula including = evolution(includingCompiledForm, view);
		List<Boolean> result = new ArrayList<Boolean>();
		for (String included : includedCompiledForms)
			result.add(ConfigFormula.implies(evolution(included, view), including));
		return result;
	}

	private static ConfigFormula evolution(String compiledForm, CfgExpressionView view) throws CfgEngineException {
		ConfigFormula f = ConfigCompiledForm.read(compiledForm).formula(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, view, null);
		return f == null ? ConfigFormula.TRUE : f;
	}

	@Override
	public boolean isEffectivityValidOnDomain(CfgDomain domain, String compiledForm, CfgExpressionView view) throws Exception {
		ConfigFormula f = ConfigCompiledForm.read(compiledForm).formula(domain, view, null);
		return f == null || ConfigFormula.satisfiable(f);
	}

	// ============================================================ IConfigExpressionOperationServices

	private ExpressionCfgData[] apply(CfgOperationType type, ExpressionContext context, ExpressionCfgData[] datas, String change,
			String status, String xml, CfgDomain[] domains) throws Exception {
		if (isSet(xml))
			ConfigFormula.parseXML(xml);
		ExpressionCfgData[] result = new ExpressionCfgData[datas.length];
		for (int i = 0; i < datas.length; i++) {
			ConfigCompiledForm cf = cf(datas[i]);
			if (change != null && cf.changes().contains(change))
				throw new CfgEngineException(CfgEngineExceptionType.CfgErrorForbiddenOperationWithRejected,
						"The change " + change + " is already applied on the effectivity");
			ConfigCompiledForm.Operation op = new ConfigCompiledForm.Operation();
			op.type = type;
			op.change = change;
			op.status = status;
			op.xml = isSet(xml) ? xml : null;
			if (domains != null)
				op.domains.addAll(Arrays.asList(domains));
			else
				for (CfgDomain d : CfgDomain.values())
					if (d != CfgDomain.CFG_DOMAIN_HISTORY && (cf.domains.containsKey(d) || (op.xml != null && !ConfigCompiledForm.formula(op.xml, d).kids.isEmpty())))
						op.domains.add(d);
			cf.operations.add(op);
			result[i] = data(cf, context);
		}
		return result;
	}

	@Override
	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			ChangeRefData change) throws Exception {
		return performOperation(operation, context, datas, change, null);
	}

	@Override
	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			ChangeRefData change, CfgExpressionView view) throws Exception {
		String status = change.publicationStatus == null ? null : change.publicationStatus.getValue();
		return apply(operation, context, datas, change.UUID, status, change.XMLExpression, null);
	}

	@Override
	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			String xmlExpression, CfgDomain[] domains) throws Exception {
		return performOperation(operation, context, datas, xmlExpression, domains, null);
	}

	@Override
	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			String xmlExpression, CfgDomain[] domains, CfgExpressionView view) throws Exception {
		return apply(operation, context, datas, null, "Validated", xmlExpression, domains);
	}

	private static ChangeOperationStack stack(ConfigCompiledForm cf, CfgExpressionView view, Map<String, String> statuses) {
		ChangeOperationStack stack = new ChangeOperationStack();
		for (ConfigCompiledForm.Operation op : cf.operations)
			if (op.change != null && ConfigCompiledForm.inView(ConfigCompiledForm.status(op, statuses), view))
				stack.getOperationStack().add(new ChangeOperation(op.change, op.type));
		return stack;
	}

	@Override
	public List<List<ChangeOperationStack>> getOrderedStackOfChanges2D(ExpressionContext context, ExpressionCfgData[] datas,
			CfgExpressionView view) throws Exception {
		List<List<ChangeOperationStack>> result = new ArrayList<List<ChangeOperationStack>>();
		for (ExpressionCfgData data : datas)
			result.add(new ArrayList<ChangeOperationStack>(List.of(stack(cf(data), view, statuses(context)))));
		return result;
	}

	@Override
	public ChangeOperationStack[] getOrderedStackOfChanges_old(ExpressionContext context, ExpressionCfgData[] datas,
			CfgExpressionView view) throws Exception {
		ChangeOperationStack[] result = new ChangeOperationStack[datas.length];
		for (int i = 0; i < datas.length; i++)
			result[i] = stack(cf(datas[i]), view, statuses(context));
		return result;
	}

	@Override
	public Map<String, ExpressionCfgData> computeExpressionWithoutCA(ExpressionContext context, HashMap<String, ExpressionCfgData> datas)
			throws Exception {
		Map<String, ExpressionCfgData> result = new LinkedHashMap<String, ExpressionCfgData>();
		for (Map.Entry<String, ExpressionCfgData> e : datas.entrySet()) {
			ConfigCompiledForm cf = cf(e.getValue());
			cf.operations.removeIf(op -> op.change != null);
			result.put(e.getKey(), data(cf, context));
		}
		return result;
	}

	@Override
	public FalseStatus getFalseExpressionDetailsInEffectivity(String compiledForm, CfgDetailedFalseExpressionInEffectivity details)
			throws Exception {
		ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForm);
		Set<CfgDomain> domains = cf.valuatedDomains(CfgExpressionView.CFG_EXPRVIEW_PROJECTED, null);
		if (domains.isEmpty())
			return FalseStatus.NoExpression;
		details.m_globalStatusConfigChange = status(cf, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		details.m_globalStatusForVariant = status(cf, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		details.m_globalStatusForEvolution = status(cf, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		details.m_CurrentExpr = status(cf, null, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		details.m_ProjectedExpr = status(cf, null, CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
		String[] models = cf.models.toArray(new String[0]);
		details.m_FalseModelsVariant = details.m_globalStatusForVariant == FalseStatus.Expression_False ? models : new String[0];
		details.m_FalseModelsCurrent = details.m_CurrentExpr == FalseStatus.Expression_False ? models : new String[0];
		details.m_FalseModelProjected = details.m_ProjectedExpr == FalseStatus.Expression_False ? models : new String[0];
		if (details.m_CurrentExpr == FalseStatus.Expression_False && details.m_ProjectedExpr == FalseStatus.Expression_False)
			return FalseStatus.Expression_False;
		if (details.m_CurrentExpr == FalseStatus.Expression_False || details.m_ProjectedExpr == FalseStatus.Expression_False)
			return FalseStatus.Expression_PartiallyFalse;
		return FalseStatus.Expression_Valid;
	}

	/** Status of one domain (all domains for null) in a view. */
	private static FalseStatus status(ConfigCompiledForm cf, CfgDomain domain, CfgExpressionView view) throws CfgEngineException {
		ConfigFormula f = domain == null ? cf.formula(view, null) : cf.formula(domain, view, null);
		if (f == null)
			return FalseStatus.NoExpression;
		return ConfigFormula.satisfiable(f) ? FalseStatus.Expression_Valid : FalseStatus.Expression_False;
	}

	@Override
	public FalseStatus getFalseExpressionDetailsInApplicability(String compiledForm, CfgDetailedFalseExpressionInEffectivity details)
			throws Exception {
		return getFalseExpressionDetailsInEffectivity(compiledForm, details);
	}

	private static boolean intersectsAFilter(String compiledForm, List<String> filters) throws CfgEngineException {
		if (compiledForm == null || compiledForm.isEmpty() || filters == null)
			return false;
		ConfigFormula f = evolution(compiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		for (String filter : filters) {
			ConfigCompiledForm cf = ConfigCompiledForm.read(filter);
			if (cf.filter != null && ConfigFormula.intersects(f, ConfigFormula.of(ConfigFormula.parseXML(cf.filter))))
				return true;
		}
		return false;
	}

	@Override
	public List<Boolean> isEffIntersectingAFrozenCriteria(List<String> compiledForms, Map<String, List<String>> modelToFrozenFilters)
			throws Exception {
		List<Boolean> result = new ArrayList<Boolean>();
		for (String compiledForm : compiledForms) {
			boolean frozen = false;
			for (String model : ConfigCompiledForm.read(compiledForm).models)
				frozen |= intersectsAFilter(compiledForm, modelToFrozenFilters.get(model));
			result.add(frozen);
		}
		return result;
	}

	@Override
	public List<Boolean> isXORIntersectingWithFrozenCriteriaFilters(List<String> compiledForms, List<String> dateCompiledForms,
			Map<String, List<String>> modelToFrozenFilters) throws Exception {
		List<Boolean> a = isEffIntersectingAFrozenCriteria(compiledForms, modelToFrozenFilters);
		List<Boolean> b = isEffIntersectingAFrozenCriteria(dateCompiledForms, modelToFrozenFilters);
		List<Boolean> result = new ArrayList<Boolean>();
		for (int i = 0; i < a.size(); i++)
			result.add(a.get(i) ^ (i < b.size() && b.get(i)));
		return result;
	}

	@Override
	public String[] setViewOnFilters(String[] compiledForms, CfgExpressionView view) throws Exception {
		String[] result = new String[compiledForms.length];
		for (int i = 0; i < compiledForms.length; i++) {
			ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForms[i]);
			cf.view = viewCode(view);
			result[i] = cf.toString();
		}
		return result;
	}

	// ============================================================ IConfigFilteringServices

	@Override
	public int getFilterMode(String compiledForm) throws Exception {
		return ConfigCompiledForm.read(compiledForm).mode;
	}

	@Override
	public CfgExpressionView getFilterView(String compiledForm) throws Exception {
		int view = ConfigCompiledForm.read(compiledForm).view;
		return view == 1 ? CfgExpressionView.CFG_EXPRVIEW_SOURCE : view == 2 ? CfgExpressionView.CFG_EXPRVIEW_PROJECTED : CfgExpressionView.CFG_EXPRVIEW_CURRENT;
	}

	@Override
	public String changeFilterMode(String compiledForm, int mode) throws Exception {
		ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForm);
		cf.mode = mode;
		return cf.toString();
	}

	@Override
	public String[] getModelPIDsValuatedInFilter(String compiledForm) throws Exception {
		return ConfigCompiledForm.read(compiledForm).models.toArray(new String[0]);
	}

	@Override
	public List<String> transformMVtoXRevInPC(List<String> compiledForms, List<String> modelVersionPIDs, List<String> nodeIndexes)
			throws Exception {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < compiledForms.size(); i++) {
			ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForms.get(i));
			String mv = modelVersionPIDs.get(i), node = nodeIndexes.get(i);
			if (cf.filter != null)
				cf.filter = cf.filter.replace("\"" + mv + "\"", "\"" + node + "\"");
			List<String> models = new ArrayList<String>(cf.models);
			cf.models.clear();
			for (String m : models)
				cf.models.add(m.equals(mv) ? node : m);
			result.add(cf.toString());
		}
		return result;
	}

	// ============================================================ IConfigEngineEffectivityServices

	/** The unified compiled form: the compiled forms of the couples (variant and evolution per model). */
	private static String unifiedCompiledForm(EffectivityCfgData eff) {
		jakarta.json.JsonArrayBuilder couples = jakarta.json.Json.createArrayBuilder();
		for (List<ExpressionData> couple : eff.coupleToModelToExpressionData)
			for (ExpressionData d : couple) {
				jakarta.json.JsonObjectBuilder b = jakarta.json.Json.createObjectBuilder();
				if (d.coupleID != null)
					b.add("couple", d.coupleID);
				if (d.modelPID != null)
					b.add("model", d.modelPID);
				if (d.xRevisionFamilyPID != null)
					b.add("xrev", d.xRevisionFamilyPID);
				if (d.variantExpressionBinary != null)
					b.add("variant", d.variantExpressionBinary);
				if (d.evolutionExpressionBinary != null)
					b.add("evolution", d.evolutionExpressionBinary);
				couples.add(b);
			}
		return jakarta.json.Json.createObjectBuilder().add("couples", couples).build().toString();
	}

	private static EffectivityCfgData copy(EffectivityCfgData eff) {
		List<List<ExpressionData>> couples = new ArrayList<List<ExpressionData>>();
		for (List<ExpressionData> couple : eff.coupleToModelToExpressionData) {
			List<ExpressionData> c = new ArrayList<ExpressionData>();
			for (ExpressionData d : couple) {
				ExpressionData n = new ExpressionData();
				n.coupleID = d.coupleID;
				n.modelPID = d.modelPID;
				n.xRevisionFamilyPID = d.xRevisionFamilyPID;
				n.variantExpressionBinary = d.variantExpressionBinary;
				n.variant_listOfOrderedCriteriaUUID = d.variant_listOfOrderedCriteriaUUID;
				n.evolutionExpressionBinary = d.evolutionExpressionBinary;
				n.evolution_listOfOrderedCriteriaUUID = d.evolution_listOfOrderedCriteriaUUID;
				n.exprDataStatus = d.exprDataStatus;
				c.add(n);
			}
			couples.add(c);
		}
		return new EffectivityCfgData(eff.exprCompiledForm, new ArrayList<String>(eff.listOfOrderedImpactingCriteria), couples);
	}

	/** Recomputes the criteria and changes of each couple and the unified compiled form. */
	private static EffectivityCfgData recompute(EffectivityCfgData eff) throws CfgEngineException {
		Set<String> impacting = new LinkedHashSet<String>();
		for (List<ExpressionData> couple : eff.coupleToModelToExpressionData)
			for (ExpressionData d : couple) {
				if (d.variantExpressionBinary != null) {
					ConfigCompiledForm cf = ConfigCompiledForm.read(d.variantExpressionBinary);
					d.variant_listOfOrderedCriteriaUUID = cf.criteria();
					impacting.addAll(cf.changes());
				}
				if (d.evolutionExpressionBinary != null) {
					ConfigCompiledForm cf = ConfigCompiledForm.read(d.evolutionExpressionBinary);
					d.evolution_listOfOrderedCriteriaUUID = cf.criteria();
					impacting.addAll(cf.changes());
				}
			}
		eff.listOfOrderedImpactingCriteria = new ArrayList<String>(impacting);
		eff.exprCompiledForm = unifiedCompiledForm(eff);
		return eff;
	}

	@Override
	public Map<String, EffectivityCfgData> updateBinaries(ExpressionContext context, Map<String, EffectivityCfgData> effectivities,
			boolean withCompiledForm) throws Exception {
		Map<String, EffectivityCfgData> result = new LinkedHashMap<String, EffectivityCfgData>();
		for (Map.Entry<String, EffectivityCfgData> e : effectivities.entrySet()) {
			EffectivityCfgData eff = recompute(copy(e.getValue()));
			if (!withCompiledForm)
				eff.exprCompiledForm = e.getValue().exprCompiledForm;
			result.put(e.getKey(), eff);
		}
		return result;
	}

	@Override
	public Map<String, EffectivityCfgData> unsetEffectivityOnDomain(ExpressionContext context,
			Map<String, EffectivityCfgData> effectivities, CfgDomain domain) throws Exception {
		Map<String, EffectivityCfgData> result = new LinkedHashMap<String, EffectivityCfgData>();
		for (Map.Entry<String, EffectivityCfgData> e : effectivities.entrySet()) {
			EffectivityCfgData eff = copy(e.getValue());
			for (List<ExpressionData> couple : eff.coupleToModelToExpressionData)
				for (ExpressionData d : couple) {
					// a domain unset leaves with its criteria
					if (domain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
						d.variantExpressionBinary = null;
						d.variant_listOfOrderedCriteriaUUID = new ArrayList<String>();
					}
					if (domain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
						d.evolutionExpressionBinary = null;
						d.evolution_listOfOrderedCriteriaUUID = new ArrayList<String>();
					}
				}
			result.put(e.getKey(), recompute(eff));
		}
		return result;
	}

	@Override
	public Map<String, EffectivityCfgData> rejectCAForGivenInstances(ExpressionContext context, String changeActionPID,
			Map<String, EffectivityCfgData> effectivities) throws Exception {
		Map<String, EffectivityCfgData> result = new LinkedHashMap<String, EffectivityCfgData>();
		for (Map.Entry<String, EffectivityCfgData> e : effectivities.entrySet()) {
			EffectivityCfgData eff = copy(e.getValue());
			if (!eff.listOfOrderedImpactingCriteria.contains(changeActionPID))
				throw new CfgEngineException(CfgEngineExceptionType.CfgErrorCANotRejectableForEffectivities,
						"The change " + changeActionPID + " is not applied on the effectivity of " + e.getKey());
			for (List<ExpressionData> couple : eff.coupleToModelToExpressionData)
				for (ExpressionData d : couple) {
					d.variantExpressionBinary = reject(d.variantExpressionBinary, changeActionPID);
					d.evolutionExpressionBinary = reject(d.evolutionExpressionBinary, changeActionPID);
				}
			result.put(e.getKey(), recompute(eff));
		}
		return result;
	}

	private static String reject(String compiledForm, String change) throws CfgEngineException {
		if (compiledForm == null)
			return null;
		ConfigCompiledForm cf = ConfigCompiledForm.read(compiledForm);
		for (ConfigCompiledForm.Operation op : cf.operations)
			if (change.equals(op.change))
				op.status = "Rejected";
		return cf.toString();
	}

	@Override
	public Map<String, List<ChangeOperationStack>> getOrderedStackOfChanges2D(ExpressionContext context,
			Map<String, EffectivityCfgData> effectivities, CfgExpressionView view) throws Exception {
		Map<String, List<ChangeOperationStack>> result = new LinkedHashMap<String, List<ChangeOperationStack>>();
		Map<String, String> statuses = statuses(context);
		for (Map.Entry<String, EffectivityCfgData> e : effectivities.entrySet()) {
			List<ChangeOperationStack> stacks = new ArrayList<ChangeOperationStack>();
			for (List<ExpressionData> couple : e.getValue().coupleToModelToExpressionData)
				for (ExpressionData d : couple)
					for (String binary : new String[] { d.variantExpressionBinary, d.evolutionExpressionBinary })
						if (binary != null)
							stacks.add(stack(ConfigCompiledForm.read(binary), view, statuses));
			result.put(e.getKey(), stacks);
		}
		return result;
	}

	// ============================================================ IConfigTreeSeriesServices

	/**
	 * Tree series of a revision type: the policy is the ordered list of the indexes a new node can
	 * take (comma separated); a node takes the first and the next one is left available.
	 */
	public static IConfigTreeSeriesServices getTreeSeriesServices(String revisionType, String policy) {
		return state -> {
			List<String> indexes = new ArrayList<String>();
			for (String index : policy.split(","))
				if (!index.isBlank())
					indexes.add(index.trim());
			if (indexes.isEmpty())
				throw new CfgEngineException(CfgEngineExceptionType.CfgErrorInput,
						"No index in the computation policy of " + revisionType + " : " + policy);
			IConfigTreeSeriesServices.IndexationData data = new IConfigTreeSeriesServices.IndexationData();
			data.nodeIndex = indexes.get(0);
			data.nodeAvailableIndex = indexes.size() > 1 ? indexes.get(1) : indexes.get(0);
			return data;
		};
	}
}
