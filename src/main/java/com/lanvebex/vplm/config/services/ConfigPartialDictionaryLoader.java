package com.lanvebex.vplm.config.services;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices.DictionaryLoadingMode;
import com.lanvebex.vplm.config.util.exceptions.ImmutabilityException;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Fills an ExpressionContext with the dictionaries that a set of expressions needs, and only with
 * what they need:
 * <ul>
 * <li>the dictionaries are the ids given (models, configuration contexts, xRevision graph masters),
 * the dictionaries named by the compiled expressions (listOfOrderedCriteriaDictionaries) and the
 * xRevision graphs of the references set with setMapReferenceToxRevisionGraph; with "only used
 * models", only the dictionaries named by the compiled expressions when there are some;</li>
 * <li>when only compiled expressions are given (no XML), a dictionary holds only the criteria these
 * expressions use (listOfOrderedCriteriaUUID; the impacting criteria are changes, not criteria of
 * a dictionary); an XML expression may name any criterion, so with XML the dictionaries are
 * complete;</li>
 * <li>a criterion used by a compiled expression and found in no dictionary (the user cannot read
 * it) puts the context in READ_ONLY mode, unless the loader ignores such P&amp;O issues;</li>
 * <li>with setCheckFrozenCriteriaInExpr(i), the evolution criteria of the i-th XML must not belong
 * to a kind of evolution that the frozen filters of its model deny.</li>
 * </ul>
 */
public class ConfigPartialDictionaryLoader {

	private static final String TRACE_KEY = "ConfigExpressionModeler";
	private static final String DENIED = "#DENIED!";
	private static final String FROZEN_ITF = "CfgPreComputedInformation";
	/** tree series type of the XML -&gt; attribute of the model holding the frozen filter of that kind */
	private static final Map<String, String> FROZEN_ATTRIBUTES = Map.of(
			"ProductState", "attribute[" + FROZEN_ITF + ".Frozen Model Version FCB]",
			"ManufacturingPlan", "attribute[" + FROZEN_ITF + ".Frozen Manufacturing Plan FCB]",
			"Unit", "attribute[" + FROZEN_ITF + ".Frozen Unit FCB]");

	private final boolean onlyUsedModels;
	private final boolean withDescription;
	private final boolean withoutPAndOIssues;
	/** whether the expressions go to a store rather than to the database; kept as given */
	private final boolean storeTarget;
	private int checkFrozenCriteriaInExpr = -1;
	private Map<String, String> referenceToxRevisionGraph = null;
	private ConfigPartialLoaderUnifiedEffCriteriaMap instanceCriteriaMap = null;

	public ConfigPartialDictionaryLoader(boolean iWithDescription) {
		this(false, iWithDescription, false, false);
	}

	public ConfigPartialDictionaryLoader(boolean iWithDescription, boolean iWithoutPAndOIssues) {
		this(false, iWithDescription, iWithoutPAndOIssues, false);
	}

	public ConfigPartialDictionaryLoader(boolean iOnlyUsedModels, boolean iWithDescription, boolean iStoreTarget) {
		this(iOnlyUsedModels, iWithDescription, false, iStoreTarget);
	}

	private ConfigPartialDictionaryLoader(boolean iOnlyUsedModels, boolean iWithDescription, boolean iWithoutPAndOIssues,
			boolean iStoreTarget) {
		this.onlyUsedModels = iOnlyUsedModels;
		this.withDescription = iWithDescription;
		this.withoutPAndOIssues = iWithoutPAndOIssues;
		this.storeTarget = iStoreTarget;
	}

	/** index, in the XML array of the next computation, of the expression to check against the frozen filters */
	public void setCheckFrozenCriteriaInExpr(int iIndex) {
		this.checkFrozenCriteriaInExpr = iIndex;
	}

	/** reference physical id -&gt; physical id of its xRevision graph master; the graphs are loaded as dictionaries */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setMapReferenceToxRevisionGraph(HashMap iMap) {
		this.referenceToxRevisionGraph = iMap;
	}

	/** the criteria of these unified effectivities are loaded too, and described in the map */
	public void activateInstanceCriteriaMap(ConfigPartialLoaderUnifiedEffCriteriaMap iMap) {
		this.instanceCriteriaMap = iMap;
	}

	public void computePartialExpressionContext(Context context, ExpressionContext ioContext, String[] iXMLs, ExpressionCfgData iData,
			List<String> iDictionaries) throws Exception {
		computePartialExpressionContextList(context, ioContext, iXMLs, iData == null ? null : new ExpressionCfgData[] { iData },
				iDictionaries);
	}

	public void computePartialExpressionContextList(Context context, ExpressionContext ioContext, String[] iXMLs, ExpressionCfgData[] iDatas,
			List<String> iDictionaries) throws Exception {
		compute(context, ioContext, iXMLs, iDatas, iDictionaries, withDescription);
	}

	/** same, the given flag telling whether the dictionaries hold the descriptions */
	public void computePartialExpressionContextList(Context context, ExpressionContext ioContext, String[] iXMLs, ExpressionCfgData[] iDatas,
			List<String> iDictionaries, boolean iWithDescription) throws Exception {
		compute(context, ioContext, iXMLs, iDatas, iDictionaries, iWithDescription);
	}

	private void compute(Context context, ExpressionContext ioContext, String[] iXMLs, ExpressionCfgData[] iDatas,
			List<String> iDictionaries, boolean iWithDescription) throws Exception {
		ConfigTrace.TraceIn(TRACE_KEY, "ConfigPartialDictionaryLoader.compute");
		try {
			boolean hasXML = false;
			if (iXMLs != null)
				for (String xml : iXMLs)
					hasXML |= xml != null && !xml.isEmpty();

			// dictionaries
			Set<String> usedByData = new LinkedHashSet<String>();
			Set<String> criteria = new LinkedHashSet<String>();
			if (iDatas != null)
				for (ExpressionCfgData data : iDatas)
					if (data != null) {
						addAll(usedByData, data.listOfOrderedCriteriaDictionaries);
						addAll(criteria, data.listOfOrderedCriteriaUUID);
					}
			if (instanceCriteriaMap != null) {
				usedByData.addAll(instanceCriteriaMap.getAllDictionaries());
				criteria.addAll(instanceCriteriaMap.getAllCriteria());
			}
			Set<String> dictionaries = new LinkedHashSet<String>();
			if (!(onlyUsedModels && !usedByData.isEmpty()))
				addAll(dictionaries, iDictionaries);
			dictionaries.addAll(usedByData);
			if (referenceToxRevisionGraph != null)
				addAll(dictionaries, referenceToxRevisionGraph.values());
			dictionaries.remove(null);
			dictionaries.remove("");
			ConfigTrace.Trace(TRACE_KEY, "dictionaries to load : " + dictionaries + (hasXML ? " (complete)" : " criteria : " + criteria)
					+ (storeTarget ? " for a store" : ""));

			// criteria: all of them as soon as an XML may name any of them
			Collection<String> filter = (hasXML || criteria.isEmpty()) ? null : criteria;
			Map<String, Object> described = instanceCriteriaMap != null ? instanceCriteriaMap.getListOfCriteriaData()
					: new HashMap<String, Object>();
			ConfigDictionaryServices services = new ConfigDictionaryServices();
			services.setWithDescription(iWithDescription);
			Map<String, String> loaded;
			try {
				loaded = services.loadDictionaries(context, new ArrayList<String>(dictionaries), DictionaryLoadingMode.CFG_DICTIONARY_LOAD_ALL,
						filter, described);
			} catch (Exception e) {
				throw new CfgException(e, EnumCfgException.ErrorLoadDictionary, "Unable to load the dictionaries " + dictionaries);
			}
			for (Map.Entry<String, String> entry : loaded.entrySet()) {
				ioContext.getXMLDictionariesMap().put(entry.getKey(), entry.getValue());
				if (!ioContext.listDictionaries.contains(entry.getValue()))
					ioContext.listDictionaries.add(entry.getValue());
			}

			// criteria the user cannot read
			List<String> missing = new ArrayList<String>();
			for (String criterion : criteria)
				if (!described.containsKey(criterion))
					missing.add(criterion);
			if (!missing.isEmpty()) {
				ConfigTrace.Trace(TRACE_KEY, "criteria not found in the dictionaries : " + missing);
				if (!withoutPAndOIssues)
					ioContext.setUsageMode(ExpressionCtxtUsageMode.READ_ONLY);
			}

			if (checkFrozenCriteriaInExpr >= 0 && iXMLs != null && checkFrozenCriteriaInExpr < iXMLs.length)
				checkFrozenCriteria(context, iXMLs[checkFrozenCriteriaInExpr], described);
		} finally {
			ConfigTrace.TraceOut(TRACE_KEY);
		}
	}

	/**
	 * The evolution criteria that the XML names (TreeSeries of a model, by type) must not be of a
	 * kind the model's frozen filters deny.
	 */
	private void checkFrozenCriteria(Context context, String iXML, Map<String, Object> iDescribed) throws Exception {
		if (iXML == null || iXML.isEmpty())
			return;
		Map<String, Set<String>> seriesTypesPerModelName = new HashMap<String, Set<String>>();
		Document doc = parse(iXML);
		NodeList series = doc.getElementsByTagNameNS("*", "TreeSeries");
		for (int i = 0; i < series.getLength(); i++) {
			Element element = (Element) series.item(i);
			if (element.getElementsByTagNameNS("*", "Single").getLength() > 0 || element.getElementsByTagNameNS("*", "Range").getLength() > 0)
				seriesTypesPerModelName.computeIfAbsent(element.getAttribute("Name"), k -> new LinkedHashSet<String>())
						.add(element.getAttribute("Type"));
		}
		if (seriesTypesPerModelName.isEmpty())
			return;
		List<String> models = new ArrayList<String>();
		for (Object data : iDescribed.values())
			if (data instanceof modelData && ((modelData) data).isModel && seriesTypesPerModelName.containsKey(((modelData) data).modelName)
					&& !models.contains(((modelData) data).modelPID))
				models.add(((modelData) data).modelPID);
		if (models.isEmpty())
			return;
		StringList selects = new StringList();
		selects.add("name");
		selects.addAll(FROZEN_ATTRIBUTES.values());
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(
				BusinessObject.getSelectBusinessObjectData(context, models.toArray(new String[0]), selects));
		while (itr.next()) {
			BusinessObjectWithSelect bows = itr.obj();
			for (String type : seriesTypesPerModelName.get(bows.getSelectData("name"))) {
				String attribute = FROZEN_ATTRIBUTES.get(type);
				if (attribute != null && DENIED.equalsIgnoreCase(bows.getSelectData(attribute))) {
					ConfigTrace.Trace(TRACE_KEY, "the frozen filter of " + type + " of the model " + bows.getSelectData("name") + " is denied");
					throw new ImmutabilityException(
							"The expression uses " + type + " criteria of the model " + bows.getSelectData("name") + " that are frozen");
				}
			}
		}
	}

	static Document parse(String iXML) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(iXML)));
	}

	@SuppressWarnings("rawtypes")
	private static void addAll(Set<String> set, Collection values) {
		if (values != null)
			for (Object value : values)
				if (value != null && !value.toString().isEmpty())
					set.add(value.toString());
	}
}
