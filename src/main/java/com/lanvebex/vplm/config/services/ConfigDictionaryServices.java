/*
 * Builds criteria dictionaries as XML strings and puts them into an ExpressionContext.
 * generateExpressionContextFromModels cleans the id list, takes what it can from an optional
 * cache, and hands the rest to loadDictionaries. loadDictionaries resolves each id to one or more
 * model objects, and loadModels renders every model once as a Context element. The append helpers
 * fill each Context with features, series, milestones or revisions, read through commonSelects.
 * When a map is given, putItem records each written object in it, and the keep filter limits
 * output to the requested criteria.
 */
package com.lanvebex.vplm.config.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Dictionary of criteria: loads the criteria of models (or of the configuration contexts pointing
 * to them, or of xRevision graph masters) from the database and writes each dictionary as XML into
 * an ExpressionContext, keyed by the id it was asked for.
 * <p>
 * Dictionary XML (namespace urn:com:lanvebex:config):
 *
 * <pre>
 * &lt;CfgDictionary xmlns="urn:com:lanvebex:config" DictionaryPID="id asked for"&gt;
 *   &lt;Context HolderType="Model|xRevisionGraph" HolderName PID LID Type Name Revision [Description]&gt;
 *     &lt;Feature PID LID Type Name [Description]&gt;                   variant criteria
 *       &lt;Option PID LID Type Name RelPID [Description]/&gt;         RelPID: the "Configuration Options" connection
 *     &lt;/Feature&gt;
 *     &lt;TreeSeries Type="ProductState|Unit|ManufacturingPlan" Name="model name"&gt;   evolution criteria
 *       &lt;Single PID LID Type Name Revision [Description]/&gt;
 *     &lt;/TreeSeries&gt;
 *     &lt;MilestonesTrack PID Type Name&gt;&lt;Milestone PID Type Name [Date]/&gt;&lt;/MilestonesTrack&gt;
 *     &lt;XRevision&gt;&lt;Single PID Type Name Revision/&gt;&lt;/XRevision&gt;   revisions of a graph master
 *   &lt;/Context&gt;
 * &lt;/CfgDictionary&gt;
 * </pre>
 *
 * Values of the database are written escaped; the order is the order the database returns them.
 */
public class ConfigDictionaryServices {

	private static final String TRACE_KEY = "ConfigDictionaryServices";

	/**
	 * Type and relationship names used in kindof selects and in the baseKind of recorded items;
	 * HOLDER_ values are the HolderType attribute written for models and for xRevision graph
	 * masters.
	 */
	public static final String TYPE_MODEL = "Model";
	public static final String TYPE_PRODUCTS = "Products";
	public static final String TYPE_BUILDS = "Builds";
	public static final String TYPE_CONFIGURATION_FEATURE = "Configuration Feature";
	public static final String TYPE_CONFIGURATION_OPTION = "Configuration Option";
	public static final String RELATIONSHIP_CONFIGURATION_OPTIONS = "Configuration Options";
	public static final String TYPE_MANUFACTURING_PLAN_MASTER = "Manufacturing Plan Master";
	public static final String TYPE_MANUFACTURING_PLAN = "Manufacturing Plan";
	public static final String TYPE_MILESTONES_TRACK = "Milestone Holder";
	public static final String TYPE_MILESTONE = "Milestone";
	public static final String TYPE_CHANGE_ACTION = "Change Action";
	static final String TYPE_CONFIGURATION_CONTEXT = "VPMCfgContext";
	static final String TYPE_XREVISION_MASTER = "GenericPLMItem";
	static final String HOLDER_MODEL = "Model";
	static final String HOLDER_XREVISION_GRAPH = "xRevisionGraph";

	/** Kinds of criteria of a dictionary; CFG_CRITERIA_ALL stands for all of them. */
	public enum CriteriaTypes {
		CFG_CRITERIA_FEATURE, CFG_CRITERIA_PRODUCT_REVISION, CFG_CRITERIA_MANUF_PLAN, CFG_CRITERIA_UNIT,
		CFG_CRITERIA_GLOBAL_DATE, CFG_CRITERIA_CONTEXTUAL_DATE, CFG_CRITERIA_MILESTONES,
		CFG_CRITERIA_ALL
	}

	/** Which criteria a dictionary holds: all, the variant ones (features) or the evolution ones. */
	public enum DictionaryLoadingMode {
		CFG_DICTIONARY_LOAD_ALL, CFG_DICTIONARY_LOAD_VARIANT, CFG_DICTIONARY_LOAD_EVOLUTION
	}

	/**
	 * Read by attributes on every element written, so it must be set before the dictionaries are
	 * generated.
	 */
	private boolean withDescription = false;

	/** dictionary XML per "id|mode", kept for the life of this object once useCache(true) */
	private Map<String, String> cache = null;

	public void setWithDescription(boolean iWithDescription) {
		this.withDescription = iWithDescription;
	}

	/**
	 * Each call replaces the cache, so useCache(true) also empties an existing cache and
	 * useCache(false) turns caching off. The cache key holds the id and the mode but not
	 * withDescription, so a cached dictionary keeps the description setting it was built with.
	 */
	public void useCache(boolean iUseCache) {
		this.cache = iUseCache ? new HashMap<String, String>() : null;
	}

	public ExpressionContext generateExpressionContextFromModels(Context context, List<String> iModelIds) throws Exception {
		return generateExpressionContextFromModels(context, iModelIds, DictionaryLoadingMode.CFG_DICTIONARY_LOAD_ALL);
	}

	/**
	 * One dictionary per id of the list (a model, a configuration context or an xRevision graph
	 * master), each id once. An id the database does not know throws.
	 */
	public ExpressionContext generateExpressionContextFromModels(Context context, List<String> iModelIds,
			DictionaryLoadingMode iMode) throws Exception {
		// Null, empty and repeated ids are dropped first, so each dictionary is built and added
		// once.
		ConfigTrace.TraceIn(TRACE_KEY, "generateExpressionContextFromModels");
		ExpressionContext result = new ExpressionContext();
		try {
			List<String> ids = new ArrayList<String>();
			if (iModelIds != null)
				for (String id : iModelIds)
					if (id != null && !id.isEmpty() && !ids.contains(id))
						ids.add(id);
			ConfigTrace.Trace(TRACE_KEY, "dictionaries : " + ids + " mode : " + iMode);
			List<String> toLoad = new ArrayList<String>();
			// With no cache every id is loaded. With a cache only ids missing under "id|mode" are
			// loaded, so the same id in VARIANT and in ALL mode is cached as two entries.
			for (String id : ids)
				if (cache == null || !cache.containsKey(id + "|" + iMode))
					toLoad.add(id);
			// An empty toLoad list returns an empty map without a database call.
			Map<String, String> loaded = loadDictionaries(context, toLoad, iMode, null, null);
			for (String id : ids) {
				// When the cache is null every id was in toLoad, and loadDictionaries returns an
				// entry for each id or throws, so the cache branch is reached only when a cache
				// exists.
				String xml = loaded.containsKey(id) ? loaded.get(id) : cache.get(id + "|" + iMode);
				if (xml == null)
					throw new Exception("No dictionary found for " + id);
				// Full dictionaries are cached here, since this path calls loadDictionaries with
				// no criteria filter.
				if (cache != null)
					cache.put(id + "|" + iMode, xml);
				// Keyed by the id as the caller gave it, a physical id or an object id.
				result.getXMLDictionariesMap().put(id, xml);
				if (!result.listDictionaries.contains(xml))
					result.listDictionaries.add(xml);
			}
		} finally {
			ConfigTrace.TraceOut(TRACE_KEY);
		}
		return result;
	}

	// ------------------------------------------------------------------ loading

	/**
	 * Loads the dictionaries of the given ids. When iCriteria is not null only those criteria (by
	 * physical or logical id) are written. Every model and criterion written is also put in
	 * ioCriteriaData (by physical id) as modelData / modelItemData when that map is not null.
	 */
	Map<String, String> loadDictionaries(Context context, List<String> iIds, DictionaryLoadingMode iMode,
			Collection<String> iCriteria, Map<String, Object> ioCriteriaData) throws Exception {
		Map<String, String> result = new LinkedHashMap<String, String>();
		// Returning early avoids a select on an empty id array.
		if (iIds.isEmpty())
			return result;

		// what the ids are: a dictionary object, or a configuration context pointing to models
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("id");
		selects.add("type");
		// The kindof test decides whether the object is a configuration context; element[0] of its
		// SemanticRelation paths gives the models it points to.
		selects.add("type.kindof[" + TYPE_CONFIGURATION_CONTEXT + "]");
		selects.add("paths[SemanticRelation].path.element[0].physicalid");
		BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, iIds.toArray(new String[0]), selects);
		Map<String, List<String>> modelsPerId = new LinkedHashMap<String, List<String>>();
		List<String> allModels = new ArrayList<String>();
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(list);
		while (itr.next()) {
			BusinessObjectWithSelect bows = itr.obj();
			// The dictionary is keyed by whichever form the caller used: the physical id if it was
			// in iIds, otherwise the object id.
			String id = iIds.contains(bows.getSelectData("physicalid")) ? bows.getSelectData("physicalid") : bows.getSelectData("id");
			List<String> models = new ArrayList<String>();
			// For a context, its distinct path heads become its models. Any other object,
			// including a model or graph master, is its own single model.
			if ("TRUE".equalsIgnoreCase(bows.getSelectData("type.kindof[" + TYPE_CONFIGURATION_CONTEXT + "]"))) {
				for (Object pid : bows.getSelectDataList("paths[SemanticRelation].path.element[0].physicalid"))
					if (!models.contains(pid))
						models.add((String) pid);
			} else {
				models.add(bows.getSelectData("physicalid"));
			}
			// allModels gathers each model once across all ids, so a model shared by two contexts
			// is read and rendered only once.
			for (String pid : models)
				if (!allModels.contains(pid))
					allModels.add(pid);
			modelsPerId.put(id, models);
		}
		// An id the query did not return has no entry in modelsPerId, and the whole call fails
		// instead of returning a partial result.
		for (String id : iIds)
			if (!modelsPerId.containsKey(id))
				throw new Exception("No dictionary found for " + id);

		Map<String, String> modelXML = loadModels(context, allModels, iMode, iCriteria, ioCriteriaData);
		for (String id : iIds) {
			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<CfgDictionary xmlns=\"urn:com:lanvebex:config\" DictionaryPID=\"").append(esc(id)).append("\">");
			// Models that loadModels did not return are left out, which can leave an empty
			// CfgDictionary element.
			for (String model : modelsPerId.get(id))
				if (modelXML.containsKey(model))
					xml.append(modelXML.get(model));
			xml.append("</CfgDictionary>");
			result.put(id, xml.toString());
			ConfigTrace.Trace(TRACE_KEY, "dictionary " + id + " : " + xml);
		}
		return result;
	}

	private Map<String, String> loadModels(Context context, List<String> iModels, DictionaryLoadingMode iMode,
			Collection<String> iCriteria, Map<String, Object> ioCriteriaData) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		if (iModels.isEmpty())
			return result;
		// ALL sets both flags, VARIANT sets only variant, and EVOLUTION sets only evolution.
		boolean variant = iMode != DictionaryLoadingMode.CFG_DICTIONARY_LOAD_EVOLUTION;
		boolean evolution = iMode != DictionaryLoadingMode.CFG_DICTIONARY_LOAD_VARIANT;

		// One select covers every kind of holder, so the model, graph and link selects are all
		// read in a single database call.
		StringList selects = commonSelects();
		selects.add("type.kindof[" + TYPE_MODEL + "]");
		selects.add("type.kindof[" + TYPE_XREVISION_MASTER + "]");
		selects.add("from[Configuration Features].to.physicalid");
		selects.add("from[Products].to.physicalid");
		selects.add("from[Model Build].to.physicalid");
		selects.add("to[Series Master].from.physicalid");
		selects.add("from[Configuration Criteria].to.physicalid");
		selects.add("to[isVersionOf].from.physicalid");
		BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, iModels.toArray(new String[0]), selects);
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(list);
		while (itr.next()) {
			BusinessObjectWithSelect bows = itr.obj();
			String pid = bows.getSelectData("physicalid");
			boolean isModel = "TRUE".equalsIgnoreCase(bows.getSelectData("type.kindof[" + TYPE_MODEL + "]"));
			String name = bows.getSelectData("name");

			modelData data = new modelData();
			data.modelPID = pid;
			data.modelRealType = bows.getSelectData("type");
			data.modelName = name;
			data.isModel = isModel;
			// The holder is recorded even when iCriteria filters out all its criteria, so callers
			// can look up the model of every recorded item.
			if (ioCriteriaData != null)
				ioCriteriaData.put(pid, data);

			StringBuilder xml = new StringBuilder();
			boolean isGraph = "TRUE".equalsIgnoreCase(bows.getSelectData("type.kindof[" + TYPE_XREVISION_MASTER + "]"));
			// Objects that are neither a Model nor a graph master get their escaped type as
			// HolderType and an empty Context, since neither criteria block below applies to them.
			String holderType = isModel ? HOLDER_MODEL : isGraph ? HOLDER_XREVISION_GRAPH : esc(data.modelRealType);
			xml.append("<Context HolderType=\"").append(holderType).append("\" HolderName=\"")
					.append(esc(name)).append("\"").append(attributes(bows, true)).append(">");
			if (isModel && variant)
				appendFeatures(context, xml, pid, list(bows, "from[Configuration Features].to.physicalid"), iCriteria, ioCriteriaData);
			if (isModel && evolution) {
				appendSeries(context, xml, pid, name, "ProductState", list(bows, "from[Products].to.physicalid"), iCriteria, ioCriteriaData);
				appendSeries(context, xml, pid, name, "Unit", list(bows, "from[Model Build].to.physicalid"), iCriteria, ioCriteriaData);
				// Manufacturing plans are reached in two hops: the Series Master objects pointing
				// to the model, then the Managed Series each of them leads to.
				appendSeries(context, xml, pid, name, "ManufacturingPlan",
						related(context, list(bows, "to[Series Master].from.physicalid"), "from[Managed Series].to.physicalid"), iCriteria,
						ioCriteriaData);
				appendMilestones(context, xml, pid, list(bows, "from[Configuration Criteria].to.physicalid"), iCriteria, ioCriteriaData);
			}
			// The XRevision element is written for a graph master in evolution mode even when no
			// revision is kept, unlike TreeSeries, which is omitted when empty.
			if (isGraph && evolution) {
				List<BusinessObjectWithSelect> revisions = read(context, list(bows, "to[isVersionOf].from.physicalid"), commonSelects());
				xml.append("<XRevision>");
				for (BusinessObjectWithSelect rev : revisions)
					if (keep(rev, iCriteria)) {
						xml.append("<Single").append(attributes(rev, true)).append("/>");
						putItem(ioCriteriaData, rev, pid, null);
					}
				xml.append("</XRevision>");
			}
			xml.append("</Context>");
			result.put(pid, xml.toString());
		}
		return result;
	}

	private void appendFeatures(Context context, StringBuilder xml, String modelPID, List<String> featurePIDs, Collection<String> iCriteria,
			Map<String, Object> ioCriteriaData) throws Exception {
		StringList selects = commonSelects();
		selects.add("from[" + RELATIONSHIP_CONFIGURATION_OPTIONS + "].physicalid");
		selects.add("from[" + RELATIONSHIP_CONFIGURATION_OPTIONS + "].to.physicalid");
		for (BusinessObjectWithSelect feature : read(context, featurePIDs, selects)) {
			// Connection ids and option ids come from two selects on the same relationship, and
			// the option at index i is given the i-th connection id.
			List<String> relPIDs = list(feature, "from[" + RELATIONSHIP_CONFIGURATION_OPTIONS + "].physicalid");
			List<String> optionPIDs = list(feature, "from[" + RELATIONSHIP_CONFIGURATION_OPTIONS + "].to.physicalid");
			List<BusinessObjectWithSelect> options = read(context, optionPIDs, commonSelects());
			StringBuilder optionsXML = new StringBuilder();
			for (int i = 0; i < options.size(); i++) {
				BusinessObjectWithSelect option = options.get(i);
				// When there are fewer connection ids than options, RelPID is empty.
				String relPID = i < relPIDs.size() ? relPIDs.get(i) : "";
				// An option is kept when it matches the filter itself or when its Configuration
				// Options connection is among the requested criteria.
				if (keep(option, iCriteria) || (iCriteria != null && iCriteria.contains(relPID))) {
					optionsXML.append("<Option").append(attributes(option, false)).append(" RelPID=\"").append(esc(relPID)).append("\"/>");
					putItem(ioCriteriaData, option, modelPID, relPID);
				}
			}
			// A feature is written when at least one option is kept or when the feature itself is
			// requested, so a requested feature can appear with no options.
			if (optionsXML.length() > 0 || keep(feature, iCriteria)) {
				xml.append("<Feature").append(attributes(feature, false)).append(">").append(optionsXML).append("</Feature>");
				putItem(ioCriteriaData, feature, modelPID, null);
			}
		}
	}

	private void appendSeries(Context context, StringBuilder xml, String modelPID, String modelName, String seriesType, List<String> pids,
			Collection<String> iCriteria, Map<String, Object> ioCriteriaData) throws Exception {
		StringBuilder singles = new StringBuilder();
		for (BusinessObjectWithSelect item : read(context, pids, commonSelects()))
			if (keep(item, iCriteria)) {
				singles.append("<Single").append(attributes(item, true)).append("/>");
				putItem(ioCriteriaData, item, modelPID, null);
			}
		// An empty singles buffer means nothing passed the filter, and the whole TreeSeries is
		// left out.
		if (singles.length() > 0)
			xml.append("<TreeSeries Type=\"").append(seriesType).append("\" Name=\"").append(esc(modelName)).append("\">").append(singles)
					.append("</TreeSeries>");
	}

	private void appendMilestones(Context context, StringBuilder xml, String modelPID, List<String> holderPIDs, Collection<String> iCriteria,
			Map<String, Object> ioCriteriaData) throws Exception {
		StringList selects = commonSelects();
		selects.add("from[First Configuration Item].to.physicalid");
		selects.add("from[Configuration Item].to.physicalid");
		for (BusinessObjectWithSelect holder : read(context, holderPIDs, selects)) {
			// Milestones from First Configuration Item come first, then the others from
			// Configuration Item, each once.
			List<String> milestonePIDs = list(holder, "from[First Configuration Item].to.physicalid");
			for (String pid : list(holder, "from[Configuration Item].to.physicalid"))
				if (!milestonePIDs.contains(pid))
					milestonePIDs.add(pid);
			StringBuilder milestones = new StringBuilder();
			for (BusinessObjectWithSelect milestone : read(context, milestonePIDs, commonSelects()))
				if (keep(milestone, iCriteria)) {
					milestones.append("<Milestone").append(attributes(milestone, false));
					String date = milestone.getSelectData("attribute[Milestone Date]");
					// The Date attribute is written only for a non-empty Milestone Date value.
					if (date != null && !date.isEmpty())
						milestones.append(" Date=\"").append(esc(date)).append("\"");
					milestones.append("/>");
					putItem(ioCriteriaData, milestone, modelPID, null);
				}
			// Same rule as for features: a track is written when a milestone is kept or the holder
			// itself is requested.
			if (milestones.length() > 0 || keep(holder, iCriteria)) {
				xml.append("<MilestonesTrack").append(attributes(holder, false)).append(">").append(milestones).append("</MilestonesTrack>");
				putItem(ioCriteriaData, holder, modelPID, null);
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	private StringList commonSelects() {
		// One select list serves every criterion kind, so attributes, keep and baseKind can read
		// any object fetched through read without further queries.
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("logicalid");
		selects.add("type");
		selects.add("name");
		selects.add("revision");
		selects.add("description");
		selects.add("attribute[Milestone Date]");
		selects.add("type.kindof[" + TYPE_CONFIGURATION_FEATURE + "]");
		selects.add("type.kindof[" + TYPE_CONFIGURATION_OPTION + "]");
		selects.add("type.kindof[" + TYPE_PRODUCTS + "]");
		selects.add("type.kindof[" + TYPE_MANUFACTURING_PLAN + "]");
		selects.add("type.kindof[" + TYPE_MILESTONE + "]");
		selects.add("type.kindof[" + TYPE_MILESTONES_TRACK + "]");
		return selects;
	}

	private String attributes(BusinessObjectWithSelect bows, boolean withRevision) {
		StringBuilder sb = new StringBuilder();
		sb.append(" PID=\"").append(esc(bows.getSelectData("physicalid"))).append("\"");
		sb.append(" LID=\"").append(esc(bows.getSelectData("logicalid"))).append("\"");
		sb.append(" Type=\"").append(esc(bows.getSelectData("type"))).append("\"");
		sb.append(" Name=\"").append(esc(bows.getSelectData("name"))).append("\"");
		// Revision is written only on Context and Single elements; Feature, Option, Milestone and
		// MilestonesTrack elements omit it.
		if (withRevision)
			sb.append(" Revision=\"").append(esc(bows.getSelectData("revision"))).append("\"");
		String description = bows.getSelectData("description");
		if (withDescription && description != null && !description.isEmpty())
			sb.append(" Description=\"").append(esc(description)).append("\"");
		return sb.toString();
	}

	/** base kind of a criterion, as the dependencies of the effectivities name it */
	private static String baseKind(BusinessObjectWithSelect bows) {
		// The kinds are tested in array order and the first one that matches wins. For example, a
		// type derived from Configuration Option gives "Configuration Option", and a type matching
		// none of them gives its own type name.
		String[] kinds = { TYPE_CONFIGURATION_FEATURE, TYPE_CONFIGURATION_OPTION, TYPE_PRODUCTS, TYPE_MANUFACTURING_PLAN, TYPE_MILESTONE,
				TYPE_MILESTONES_TRACK };
		for (String kind : kinds)
			if ("TRUE".equalsIgnoreCase(bows.getSelectData("type.kindof[" + kind + "]")))
				return kind;
		return bows.getSelectData("type");
	}

	private static void putItem(Map<String, Object> ioCriteriaData, BusinessObjectWithSelect bows, String modelPID, String linkPID) {
		// Loading without a map writes the XML only and records nothing.
		if (ioCriteriaData == null)
			return;
		modelItemData item = new modelItemData();
		item.itemPID = bows.getSelectData("physicalid");
		item.itemLID = bows.getSelectData("logicalid");
		item.itemName = bows.getSelectData("name");
		item.itemRealType = bows.getSelectData("type");
		item.itemType = baseKind(bows);
		item.CFCOLinkPID = linkPID;
		item.modelPID = modelPID;
		// The item is stored under its physical id, its logical id and, for options, its
		// connection id. A lookup by any of them finds the same entry, and a later item with the
		// same key replaces the earlier one.
		ioCriteriaData.put(item.itemPID, item);
		if (item.itemLID != null && !item.itemLID.isEmpty())
			ioCriteriaData.put(item.itemLID, item);
		if (linkPID != null && !linkPID.isEmpty())
			ioCriteriaData.put(linkPID, item);
	}

	private static boolean keep(BusinessObjectWithSelect bows, Collection<String> iCriteria) {
		// A null filter keeps everything; otherwise the object's physical or logical id must be
		// listed. Connection ids are tested separately in appendFeatures.
		return iCriteria == null || iCriteria.contains(bows.getSelectData("physicalid")) || iCriteria.contains(bows.getSelectData("logicalid"));
	}

	private static List<BusinessObjectWithSelect> read(Context context, List<String> pids, StringList selects) throws Exception {
		List<BusinessObjectWithSelect> result = new ArrayList<BusinessObjectWithSelect>();
		// An empty list returns without a database call, so callers can pass select results that
		// have no values.
		if (pids.isEmpty())
			return result;
		BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(
				BusinessObject.getSelectBusinessObjectData(context, pids.toArray(new String[0]), selects));
		while (itr.next())
			result.add(itr.obj());
		return result;
	}

	/** the objects reached from the given ones by a select of physical ids, each once */
	private static List<String> related(Context context, List<String> pids, String select) throws Exception {
		List<String> result = new ArrayList<String>();
		StringList selects = new StringList();
		selects.add(select);
		// The result keeps the first occurrence of each id, in the order the objects and their
		// values are returned.
		for (BusinessObjectWithSelect bows : read(context, pids, selects))
			for (String pid : list(bows, select))
				if (!result.contains(pid))
					result.add(pid);
		return result;
	}

	private static List<String> list(BusinessObjectWithSelect bows, String select) {
		List<String> result = new ArrayList<String>();
		StringList values = bows.getSelectDataList(select);
		// Null and empty values and duplicates are skipped, so callers get distinct non-empty ids
		// in database order.
		if (values != null)
			for (Object value : values)
				if (value != null && !((String) value).isEmpty() && !result.contains(value))
					result.add((String) value);
		return result;
	}

	/**
	 * The five XML special characters are replaced, so values are safe inside double-quoted
	 * attributes; for example A<B&"C" becomes A&lt;B&amp;&quot;C&quot;. A null value becomes an
	 * empty string, which keeps required attributes present.
	 */
	static String esc(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
