/*
 * Connects a product-structure instance, reached through a relationship holder, to the effectivity
 * business object that carries its configuration expression. generateExpressionCfgData reads this
 * data into one ExpressionCfgData: the compiled form from the instance, the definition from the
 * effectivity, and three ordered id lists from the effectivity's SemanticRelation paths.
 * setExpressionCfgData writes the data back. Depending on its input, it creates, rewrites or
 * deletes the effectivity and its paths. Either constructor starts from one holder and looks up
 * the other, and the read cache is shared by both operations.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigurationVPMProductStructureServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class FilterableExpressionVPLM {

	/**
	 * Instance side of the link. It holds the has-effectivity flag and the compiled form, while
	 * the expression definition is stored on the effectivity object.
	 */
	private HolderRelationShipExpression m_instanceHolderRel = null;
	
	/**
	 * Effectivity side of the link. Null means the instance has no effectivity yet: reads then
	 * leave the cache null, and the first non-null write creates the object.
	 */
	private HolderBusExpression m_effectivityHolderBus = null;
	
	/**
	 * Result of the last read or accepted write. It is returned as is until setExpressionCfgData
	 * replaces or clears it.
	 */
	private IConfigExpressionServices.ExpressionCfgData cachedExprData = null;

	/**
	 * Starts from the instance. The effectivity is the owner of a SemanticRelation path that ends
	 * at the instance with role CFG_FilterableObjectReference7. When no such path exists, the
	 * effectivity stays null and the instance is treated as having none.
	 */
	public FilterableExpressionVPLM(Context iContext, HolderRelationShipExpression instanceHolderRel)
			throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "FilterableExpressionVPLM");
		m_instanceHolderRel = instanceHolderRel; // toujours connecter
		// queryEffectivityIdPointingInstance returns null when nothing matches, so both the null
		// check and the empty check route that case to "no effectivity".
		String effectivityId = queryEffectivityIdPointingInstance(iContext, instanceHolderRel.getPhysicalId(iContext));
		if ((null != effectivityId) && !effectivityId.isEmpty()) // existe déja, charger la BUS
		{
			m_effectivityHolderBus = new HolderBusExpression(iContext, effectivityId);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Starts from the effectivity and needs exactly one path with role
	 * CFG_FilterableObjectReference7. The physicalid of that path's first element names the
	 * instance relationship. No path or two paths raise ErrorGetSetData, and an empty id raises
	 * ErrorObjectNotFound.
	 */
	public FilterableExpressionVPLM(Context iContext, HolderBusExpression effectivityHolderBus)
			throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "FilterableExpressionVPLM");
		m_effectivityHolderBus = effectivityHolderBus;
		PathWithSelectList paths = getEffectivityPaths(iContext, "CFG_FilterableObjectReference7");
		if (1 == paths.size()) {
			PathWithSelect path = paths.firstElement();
			String physicalId = path.getSelectData("element[0].physicalid");
			if ((null != physicalId) && !physicalId.isEmpty()) {
				m_instanceHolderRel = new HolderRelationShipExpression(iContext, physicalId);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return;
			} else {
				throw new CfgException(EnumCfgException.ErrorObjectNotFound,
						"Empty target physicalid on SR FilterableObject for effectivity "
								+ effectivityHolderBus.getPhysicalId(iContext));
			}
		} else {
			throw new CfgException(EnumCfgException.ErrorGetSetData,
					"Unexpected number of SR FilterableObject " + paths.size()
							+ " for effectivity " + effectivityHolderBus.getPhysicalId(iContext));
		}
	}

	/**
	 * The flag counts as set only when the stored value equals "TRUE" with exact case. A
	 * CfgException while reading the attribute is swallowed and reported as false.
	 */
	public boolean hasEff(Context iContext) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasEff");
		boolean bHasEff = false;
		try {
			Attribute a = m_instanceHolderRel.getAttribute(iContext, "PLMInstance.V_hasConfigEffectivity");
			String b = a.getValue();
			if ((null != b) && (0 == b.compareTo("TRUE"))) {
				bHasEff = true;
			}
		} catch (CfgException e) {
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return bHasEff;
	}

	/**
	 * Builds the data at most once per cached state. With no effectivity, nothing is read and the
	 * current cache, possibly null, is returned. Each list follows the AppIndex order produced by
	 * getEffectivityPaths, so list positions match the stored path indexes.
	 */
	public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData(Context iContext) throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionCfgData");
		if ((null == cachedExprData) && (null != m_effectivityHolderBus)) {
			IConfigExpressionServices.ExpressionCfgData exprData = new IConfigExpressionServices.ExpressionCfgData();
			Attribute aCompiledForm = m_instanceHolderRel.getAttribute(iContext, "PLMInstance.V_EffectivityCompiledForm");
			Attribute aDefinition = m_effectivityHolderBus.getAttribute(iContext, "VPMCfgCoreExpression.V_Expression");
			exprData.exprCompiledForm = aCompiledForm.getValue();
			exprData.exprDefinition = aDefinition.getValue();

			// Each call keeps only the paths whose role equals the given name, sorted by ascending
			// AppIndex. For example, paths with indexes 3 and 1 come back as 1 then 3.
			PathWithSelectList modelFilterPaths = getEffectivityPaths(iContext,
					"CFG_CriteriaModelReference");
			PathWithSelectList criteriaFilterPaths = getEffectivityPaths(iContext,
					"CFG_ExpressionCriteriaReference");

			PathWithSelectList impactingFilterPaths = getEffectivityPaths(iContext,
					"CFG_ExpressionImpactingCriteriaReference4");

			Iterator<PathWithSelect> itrAllPathWS;

			itrAllPathWS = modelFilterPaths.iterator();
			ConfigTrace.Trace("ConfigExpressionModeler", "collecting listOfOrderedCriteriaDictionaries ...");
			// A model entry is the physicalid of the first element of its path.
			while (itrAllPathWS.hasNext())
				exprData.listOfOrderedCriteriaDictionaries.add(itrAllPathWS.next().getSelectData("element[0].physicalid"));
			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries collected");
			ConfigTrace.Trace("ConfigExpressionModeler", " " + exprData.listOfOrderedCriteriaDictionaries.toString());

			ConfigTrace.Trace("ConfigExpressionModeler", "collecting listOfOrderedCriteriaUUID ...");
			itrAllPathWS = criteriaFilterPaths.iterator();
			// The counter only numbers criteria in the trace output.
			Integer criteriaNb = 0;
			// The id recorded for a criterion depends on the type of the path's first element. A
			// configuration feature, or any subtype of it, gives its logicalid. A configuration
			// options relationship gives the physicalid of the path's second element. Any other
			// type gives the first element's physicalid.
			while (itrAllPathWS.hasNext()) {
				criteriaNb++;
				PathWithSelect pws = itrAllPathWS.next();
				ConfigTrace.Trace("ConfigExpressionModeler", "id for #" + criteriaNb + " criteria type(" + pws.getSelectData("element[0].type") + ")");
				// dans le cas CF on a besoin d'enregistrer son logicalid
				if (ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE.equals(pws.getSelectData("element[0].type"))) {
					exprData.listOfOrderedCriteriaUUID.add(pws.getSelectData("element[0].logicalid"));
					ConfigTrace.Trace("ConfigExpressionModeler", ".." + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + " detected taking logicalid");
				}
				// dans le cas relation cfg options on a besoin d'enregistrer le physicalid du deuxieme
				// element qui est la config option
				else if (ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS.equals(pws.getSelectData("element[0].type"))) {
					exprData.listOfOrderedCriteriaUUID.add(pws.getSelectData("element[1].physicalid"));
					ConfigTrace.Trace("ConfigExpressionModeler", ".." + ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS
							+ " detected taking physicalid");
				} else {
					String val = pws.getSelectData("element[0].type");
					ConfigTrace.Trace("ConfigExpressionModeler", "other case with type : " + val);
					ConfigTrace.Trace("ConfigExpressionModeler","We have to check for subtypes, see if this is a kind of CF or not");
					try {
						// The dictionary is asked whether the type is a kind of configuration
						// feature. A failed lookup aborts the whole read with ErrorGetSetData and
						// leaves the cache untouched.
						if (new IPLMDictionaryPublicFactory().getDictionary().getClass(iContext, val)
								.isKindOf(iContext, ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE)) {
							exprData.listOfOrderedCriteriaUUID.add(pws.getSelectData("element[0].logicalid"));
							ConfigTrace.Trace("ConfigExpressionModeler", "This is a subtype of " + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + " so taking logicalid");
						}
						// dans les autres cas on prend le physicalid
						else {
							exprData.listOfOrderedCriteriaUUID.add(pws.getSelectData("element[0].physicalid"));
							ConfigTrace.Trace("ConfigExpressionModeler", ".. Default detected taking physicalid");
						}
					} catch (MatrixException e) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Dictionary search KO for subtypes of CF");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(e, EnumCfgException.ErrorGetSetData);
					}
				}
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID collected");
			ConfigTrace.Trace("ConfigExpressionModeler", " " + exprData.listOfOrderedCriteriaUUID.toString());

			ConfigTrace.Trace("ConfigExpressionModeler", "collecting listOfOrderedImpactingCriteria ...");
			// An impacting entry is likewise the physicalid of the first element of its path.
			itrAllPathWS = impactingFilterPaths.iterator();
			while (itrAllPathWS.hasNext())
				exprData.listOfOrderedImpactingCriteria.add(itrAllPathWS.next().getSelectData("element[0].physicalid"));
			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedImpactingCriteria collected");
			ConfigTrace.Trace("ConfigExpressionModeler", " " + exprData.listOfOrderedImpactingCriteria.toString());

			// The cache is assigned only after all three lists are complete, so an exception
			// earlier in the read leaves it null and the next call reads again.
			cachedExprData = exprData;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return cachedExprData;
	}

	/**
	 * Three cases. Null data with no effectivity does nothing. Null data with an effectivity
	 * deletes it. Non-null data creates the effectivity if missing, then rewrites the compiled
	 * form, the definition and every path role.
	 */
	public void setExpressionCfgData(Context iContext, IConfigExpressionServices.ExpressionCfgData exprCfg) throws CfgException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressionCfgData");
		if ((null == exprCfg) && (null == m_effectivityHolderBus)) 
		{	// efface alors que null
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}
		else if (null == exprCfg)
		{  // destruction de la connexion
			ConfigTrace.Trace("ConfigExpressionModeler", "deleting the effectivity, update the compiled form");
			// The instance attributes are reset before the effectivity object is deleted. Nulling
			// the field afterwards makes later reads skip the store.
			m_instanceHolderRel.setAttribute(iContext, "PLMInstance.V_hasConfigEffectivity", "false");
			m_instanceHolderRel.setAttribute(iContext, "PLMInstance.V_EffectivityCompiledForm", "");
			m_effectivityHolderBus.delete(iContext);
			m_effectivityHolderBus = null;
		}
		else
		{ // creation/mise-à-jour de la connexion
			// On a first write, the effectivity is created as VPMCfgEffectivity under the
			// effectivity connection policy and named after its own physicalid. A path back to the
			// instance is attached, and the instance flag is set to "true".
			if (null == m_effectivityHolderBus) {
				ConfigTrace.Trace("ConfigExpressionModeler", "creating a new effectivity (connection)");
				String policy = ConfigurationVPMProductStructureServices.getEffectivityConnectionPolicy(iContext);
				m_effectivityHolderBus = HolderBusExpression.create(iContext, "VPMCfgEffectivity",
						m_instanceHolderRel.getFromId(iContext), "vplm", policy, m_instanceHolderRel.getFromId(iContext));
				m_effectivityHolderBus.setName(iContext, m_effectivityHolderBus.getPhysicalId(iContext));
				int indexCurrentSR = 0;
				List<List<SemanticRelationObject.PathElement>> pathElements = new ArrayList<List<SemanticRelationObject.PathElement>>(
						1);
				pathElements.add(SemanticRelationObject.generatePathElements(iContext, m_instanceHolderRel.getPhysicalId(iContext)));
				indexCurrentSR += SemanticRelationObject.setSemanticRelationPaths(iContext, m_effectivityHolderBus, indexCurrentSR,
						"334", "9",
						"CFG_FilterableObjectReference7", pathElements);
				ConfigTrace.Trace("ConfigExpressionModeler", "updating the V_HAS_CONFIG_EFFECTIVITY attribute on the instance to true");
				m_instanceHolderRel.setAttribute(iContext, "PLMInstance.V_hasConfigEffectivity", "true");
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "updating the V_EFFECTIVITY_COMPILED_FORM attribute on the instance (compiled form)");
			// The compiled form is written before anything else is touched. A failure is traced
			// and rethrown, so nothing after it runs.
			try {
				m_instanceHolderRel.setAttribute(iContext, "PLMInstance.V_EffectivityCompiledForm", exprCfg.exprCompiledForm);
			} catch (CfgException e) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"ERROR: Cannot update attribute PLMInstance.V_EffectivityCompiledForm");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
			// A null definition leaves the stored expression as it is.
			if (null != exprCfg.exprDefinition)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "updating the V_IO_EXPR attribute on the instance (binary expression)");
				m_effectivityHolderBus.setAttribute(iContext, "VPMCfgCoreExpression.V_Expression", exprCfg.exprDefinition);
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "processing models, process criteria and process impacting criteria");
			// Toujours enlever/ajouter le lien instance
			int index = 0;
			List<List<SemanticRelationObject.PathElement>> paths = new ArrayList<List<SemanticRelationObject.PathElement>>(1);
			paths.add(SemanticRelationObject.generatePathElements(iContext, m_instanceHolderRel.getPhysicalId(iContext)));
			index += SemanticRelationObject.setSemanticRelationPaths(iContext, m_effectivityHolderBus, index,
					"334", "9",
					"CFG_FilterableObjectReference7", paths);

			ConfigTrace.Trace("ConfigExpressionModeler", "nb models = " + (null != exprCfg.listOfOrderedCriteriaDictionaries ? exprCfg.listOfOrderedCriteriaDictionaries.size() : 0));

			// Enlever/ajouter les liens modele
			if (null != exprCfg.listOfOrderedCriteriaDictionaries) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"listOfOrderedCriteriaDictionaries is not empty, add semantic relations for models");
				List<List<SemanticRelationObject.PathElement>> modelPaths = SemanticRelationObject
						.generatePathElementsForObjects(iContext, exprCfg.listOfOrderedCriteriaDictionaries, false);
				index += SemanticRelationObject.setSemanticRelationPaths(iContext, m_effectivityHolderBus, index,
						"339", "1",
						"CFG_CriteriaModelReference", modelPaths);
			} else {
				SemanticRelationObject.removeSemanticRelationPaths(iContext, m_effectivityHolderBus,
						"CFG_CriteriaModelReference");
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "nb criteria = " + (null != exprCfg.listOfOrderedCriteriaUUID ? exprCfg.listOfOrderedCriteriaUUID.size() : 0));

			// Enlever/ajouter les liens criteres
			if (null != exprCfg.listOfOrderedCriteriaUUID) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"listOfOrderedCriteriaUUID is not empty, add semantic relations for criteria");
				List<List<SemanticRelationObject.PathElement>> criteriaPaths = new ArrayList<List<SemanticRelationObject.PathElement>>(
						exprCfg.listOfOrderedCriteriaUUID.size());
				// Each criterion id gets its own path element list, built in list order, so the
				// positions match listOfOrderedCriteriaUUID.
				for (String criteriaId : exprCfg.listOfOrderedCriteriaUUID) {
					criteriaPaths.add(SemanticRelationObject.generatePathElements(iContext, criteriaId));
				}
				index += SemanticRelationObject.setSemanticRelationPaths(iContext, m_effectivityHolderBus, index,
						"337", "1",
						"CFG_ExpressionCriteriaReference", criteriaPaths);
			} else {
				SemanticRelationObject.removeSemanticRelationPaths(iContext, m_effectivityHolderBus,
						"CFG_ExpressionCriteriaReference");
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "nb impacting = " + (null != exprCfg.listOfOrderedImpactingCriteria ? exprCfg.listOfOrderedImpactingCriteria.size() : 0));

			StringList changeActionNameOnChangeImpacting = new StringList();

			// Enlever/ajouter les liens criteres impactants
			if (null != exprCfg.listOfOrderedImpactingCriteria) {
				ConfigTrace.Trace("ConfigExpressionModeler",
						"listOfOrderedImpactingCriteria is not empty, add semantic relations for impacting criteria (changes)");
				List<List<SemanticRelationObject.PathElement>> impactingCriteriaPaths = SemanticRelationObject
						.generatePathElementsForObjects(iContext, exprCfg.listOfOrderedImpactingCriteria, true);
				// Holds one updatestamp for each impacting object whose type is "Change Action".
				// Type, name and updatestamp come from a single select on that id. Objects of
				// other types add no entry.
				List<String> impactingAttributes = new ArrayList<String>(exprCfg.listOfOrderedImpactingCriteria.size());
				for (int i = 0; i < exprCfg.listOfOrderedImpactingCriteria.size(); i++) {
					String impactingCriteria = exprCfg.listOfOrderedImpactingCriteria.get(i);

					String updatestamp = null;
					BusinessObject bo;
					try {
						bo = new BusinessObject(impactingCriteria);
				        StringList finalBusSelects = new StringList();
				        finalBusSelects.add("updatestamp");
				        finalBusSelects.add("name");
				        finalBusSelects.add("type");
				        String[] tab = new String[1];
				        tab[0] = impactingCriteria;
				        BusinessObjectWithSelectList rtbl = BusinessObject.getSelectBusinessObjectData(iContext, tab, finalBusSelects);
				        Iterator itr;
				        itr = rtbl.iterator();
						while (itr.hasNext()) {
							BusinessObjectWithSelect select = (BusinessObjectWithSelect) itr.next();
							String typ = select.getSelectData("type");
							ConfigTrace.Trace("ConfigExpressionModeler", "type = " + typ);
							if (typ.equals("Change Action")) {
								changeActionNameOnChangeImpacting.add(impactingCriteria);
								String changeActionName = select.getSelectData("name");
								ConfigTrace.Trace("ConfigExpressionModeler", "name = " + changeActionName);
								updatestamp = select.getSelectData("updatestamp");
								ConfigTrace.Trace("ConfigExpressionModeler", "updtestamp = " + updatestamp);
								impactingAttributes.add(updatestamp);
							 } 
						}
					} catch (MatrixException e) {
						ConfigTrace.Trace("ConfigExpressionModeler", "erreur: "+e.getMessage());
						e.printStackTrace();
					}
				}
				// The impacting paths are written together with the collected updatestamps.
				index += SemanticRelationObject.setSemanticRelationPaths(iContext, m_effectivityHolderBus, index,
						"338", "6",
						"CFG_ExpressionImpactingCriteriaReference4", impactingCriteriaPaths, impactingAttributes);
			} else {
				SemanticRelationObject.removeSemanticRelationPaths(iContext, m_effectivityHolderBus,
						"CFG_ExpressionImpactingCriteriaReference4");
			}
		}
		// The cache takes the caller's object as it is, without re-reading it, unless its definition
		// or one of its lists is null: that null kept or removed what is stored, so the cache is
		// dropped and the next read re-reads the store. After a deletion it becomes null.
		cachedExprData = ((null != exprCfg) && (null != exprCfg.exprDefinition) && (null != exprCfg.listOfOrderedCriteriaDictionaries)
				&& (null != exprCfg.listOfOrderedCriteriaUUID) && (null != exprCfg.listOfOrderedImpactingCriteria)) ? exprCfg : null;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	// Access to SemanticRelation paths
	private PathWithSelectList getEffectivityPaths(Context iContext, String filterRel) throws CfgException {
		// Without an effectivity there are no paths, and null is returned. Otherwise every
		// SemanticRelation path owned by the effectivity is read with the physicalid, logicalid
		// and type of all its elements, plus its AppIndex and role. A null or empty role name
		// returns this list unfiltered and in query order.
		if (null == m_effectivityHolderBus) {
			return null;
		}
		PathWithSelectList pathWSList = null;
		String[] tmpTabPaths;
		List<Path> tmpPathList = PathObject.query(iContext, m_effectivityHolderBus, "SemanticRelation");
		// The array is sized to the query result so that toArray fills it in place with the path
		// names.
		tmpTabPaths = new String[tmpPathList.size()];
		{
			Iterator<Path> itr = tmpPathList.iterator();
			List<String> pathList = new ArrayList<String>(tmpPathList.size());
			while (itr.hasNext()) {
				pathList.add(itr.next().getName());
			}
			tmpTabPaths = pathList.toArray(tmpTabPaths);
		}
		StringList lstCriteria = new StringList();
		lstCriteria.addElement("element[].physicalid");
		lstCriteria.addElement("element[].logicalid");
		lstCriteria.addElement("element[].type");
		lstCriteria.addElement(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_APP_INDEX_SELECTABLE);
		lstCriteria.addElement(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS_SELECTABLE);
		
		try {
			// A null result from the select is turned into ErrorGetSetData, just as a
			// MatrixException is wrapped.
			pathWSList = Path.getSelectPathData(iContext, tmpTabPaths, lstCriteria);
			if (null == pathWSList) {
				throw new CfgException(EnumCfgException.ErrorGetSetData, "Get data for paths returns a null value");
			}
		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}
		if ((null == filterRel) || filterRel.isEmpty()) {
			return pathWSList;
		}
		//Filtering on App Index
		Map<Integer, PathWithSelect> sortedMap;
		// The TreeMap keys are parsed AppIndex values, which gives ascending order. For example,
		// indexes "2", "0" and "1" yield 0, 1, 2. Two paths with the same index raise
		// ErrorConfigDataModel, and a missing or empty index raises ErrorGetSetData.
		// Integer.parseInt throws NumberFormatException on text that is not a number.
		sortedMap = new TreeMap<Integer, PathWithSelect>();
		Iterator<PathWithSelect> itrAllPathWS = pathWSList.iterator();
		while (itrAllPathWS.hasNext()) {
			PathWithSelect path = itrAllPathWS.next();
			if (filterRel.equals(path.getSelectData(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS_SELECTABLE))) {
				String strKey = path.getSelectData(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_APP_INDEX_SELECTABLE);
				if ((null != strKey) && !strKey.isEmpty()) {
					int key = Integer.parseInt(strKey);
					if (null != sortedMap.put(key, path)) {
						throw new CfgException(EnumCfgException.ErrorConfigDataModel,
								"More than one path with role " + filterRel + " and AppIndex "
										+ strKey + " on effectivity " +
										m_effectivityHolderBus.getPhysicalId(iContext));
					}
				} else {
					throw new CfgException(EnumCfgException.ErrorGetSetData,
							"Attribute AppIndex isn't defined for path " + path.getSelectData("id"));
				}
			} else {
				continue;
			}
		}
		// A new list holds only the matching paths, in key order.
		pathWSList = new PathWithSelectList();
		pathWSList.addAll(sortedMap.values());
		return pathWSList;
	}

	/**
	 * Searches every vault for SemanticRelation paths ending at the instance id, selecting their
	 * role and owner id. The owner of the first path with role CFG_FilterableObjectReference7 is
	 * returned, or null if there is none. The iterator is closed in finally, so it is closed after
	 * the break, after a normal end, and after a MatrixException.
	 */
	private static String queryEffectivityIdPointingInstance(Context iContext, String instanceId) throws CfgException {
		String foundEffId = null;
		PathQueryIterator itrPathQuery = null;
		PathQuery query = new PathQuery();
		query.setVaultPattern("*");
		query.setPathType("SemanticRelation");
		query.setCriterion(PathQuery.ENDS_WITH, Arrays.asList(instanceId));
		StringList lstCriteria = new StringList();
		lstCriteria.addElement(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS_SELECTABLE);
		lstCriteria.addElement("owner.id");
		try {
			itrPathQuery = query.getIterator(iContext, lstCriteria, (short) 60, null, false);
			while (itrPathQuery.hasNext()) {
				PathWithSelect pathWS = itrPathQuery.next();
				if ("CFG_FilterableObjectReference7"
						.equals(pathWS.getSelectData(ConfigurationVPMProductStructureServices.ATTRIBUTE_NAME_ROLE_SEMANTICS_SELECTABLE))) {
					foundEffId = pathWS.getSelectData("owner.id");
					break;
				}
			}
		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		} finally {
			if (null != itrPathQuery) {
				itrPathQuery.close();
			}
		}
		return foundEffId;
	}

}
