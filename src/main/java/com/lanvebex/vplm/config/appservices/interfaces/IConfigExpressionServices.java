package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expression services of the configuration engine: turns XML expressions (variant, evolution,
 * change, filter) into compiled forms and back, in the context of the dictionaries (models)
 * they are written against.
 */
public interface IConfigExpressionServices {

	/** Domain of an expression. */
	public enum CfgDomain {
		CFG_DOMAIN_CONFIG_CHANGE, CFG_DOMAIN_CONFIG_CHANGE_VARIANT, CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CFG_DOMAIN_ENGINEERING_ACTIVATION, CFG_DOMAIN_HISTORY
	}

	/** View of an expression: as set (source), with the changes applied (current), or with the changes to come (projected). */
	public enum CfgExpressionView {
		CFG_EXPRVIEW_SOURCE, CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_PROJECTED
	}

	/** Publication status of a change, with the value stored on the change (Unpublished, Validated, Rejected). */
	public enum CfgChangeRefPublicationStatus {
		CFG_PUBSTATUS_UNPUBLISHED("Unpublished"), CFG_PUBSTATUS_VALIDATED("Validated"), CFG_PUBSTATUS_REJECTED("Rejected");

		private final String value;

		private CfgChangeRefPublicationStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/** The status of a stored value, unpublished when unknown. */
		public static CfgChangeRefPublicationStatus fromPublicationStatusValue(String value) {
			for (CfgChangeRefPublicationStatus status : values())
				if (status.value.equals(value))
					return status;
			return CFG_PUBSTATUS_UNPUBLISHED;
		}
	}

	public enum CfgReturnStatusForElement {
		CFG_OK, CFG_ERROR
	}

	public enum CfgReturnStatusGlobal {
		CFG_ALL_OK, CFG_PARTIAL_ERROR, CFG_GLOBAL_ERROR
	}

	public enum ExpressionCtxtUsageMode {
		READ_WRITE, READ_ONLY
	}

	public enum ExpressionTransformationType {
		Develop, Simplify
	}

	/** Compiled data of an expression, as stored on an instance or a filter. */
	public static class ExpressionCfgData {
		/** Empty (not null) for an expression not compiled yet: callers test it with isEmpty(). */
		public String exprCompiledForm = "";
		public String exprDefinition;
		public List<String> listOfOrderedCriteriaDictionaries = new ArrayList<String>();
		@SuppressWarnings("rawtypes")
		public List listOfOrderedCriteriaUUID = new ArrayList<String>();
		@SuppressWarnings("rawtypes")
		public List listOfOrderedImpactingCriteria = new ArrayList<String>();
		public Set<String> setOfConfiguredOwnerAttachedDictionaries;

		@Override
		public String toString() {
			return "ExpressionCfgData[compiledForm=" + exprCompiledForm + ", definition=" + exprDefinition
					+ ", dictionaries=" + listOfOrderedCriteriaDictionaries + ", criteria=" + listOfOrderedCriteriaUUID
					+ ", impacting=" + listOfOrderedImpactingCriteria + "]";
		}
	}

	/** A change (change action) that an expression operation refers to. */
	public static class ChangeRefData {
		public String UUID;
		public String name;
		public String description;
		public String XMLExpression;
		public ExpressionCfgData binaryExpression;
		public CfgChangeRefPublicationStatus publicationStatus = CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;

		@Override
		public String toString() {
			return "ChangeRefData[" + UUID + ", " + name + ", " + publicationStatus + "]";
		}
	}

	/** The dictionaries (models, as XML) and changes an expression is read or written against. */
	public static class ExpressionContext {
		public List<String> listDictionaries = new ArrayList<String>();
		public List<ChangeRefData> listChangeRefs = new ArrayList<ChangeRefData>();
		private Map<String, String> xmlDictionariesMap = new HashMap<String, String>();
		private ExpressionCtxtUsageMode usageMode = ExpressionCtxtUsageMode.READ_WRITE;

		public Map<String, String> getXMLDictionariesMap() {
			return xmlDictionariesMap;
		}

		public ExpressionCtxtUsageMode getUsageMode() {
			return usageMode;
		}

		public void setUsageMode(ExpressionCtxtUsageMode usageMode) {
			this.usageMode = usageMode;
		}

		/** Adds the given changes (ids and their data, positionally) unless already there. */
		public void addChangeRefData(List<String> changeIds, List<ChangeRefData> changeRefDatas) {
			if (listChangeRefs == null)
				listChangeRefs = new ArrayList<ChangeRefData>();
			for (int i = 0; i < changeIds.size() && i < changeRefDatas.size(); i++) {
				ChangeRefData data = changeRefDatas.get(i);
				if (data.UUID == null)
					data.UUID = changeIds.get(i);
				if (!listChangeRefs.contains(data) && !containsChange(data.UUID))
					listChangeRefs.add(data);
			}
		}

		private boolean containsChange(String changeId) {
			if (changeId == null)
				return false;
			for (ChangeRefData existing : listChangeRefs)
				if (existing != null && changeId.equals(existing.UUID))
					return true;
			return false;
		}

		@Override
		public String toString() {
			return "ExpressionContext[dictionaries=" + xmlDictionariesMap.keySet() + ", changes=" + listChangeRefs
					+ ", mode=" + usageMode + "]";
		}
	}

	/** An XML expression with its domain. */
	public static class CfgExpressionDomain {
		public String XMLExpression;
		public CfgDomain ExpressionDomain;

		public static CfgExpressionDomain set(String xmlExpression, CfgDomain domain) {
			CfgExpressionDomain result = new CfgExpressionDomain();
			result.XMLExpression = xmlExpression;
			result.ExpressionDomain = domain;
			return result;
		}
	}

	/** The expressions to set on one effectivity, over its current compiled data. */
	public static class CfgEffectivityToSet {
		public ExpressionCfgData currentData;
		public CfgExpressionDomain[] expressionsToSet;

		public static CfgEffectivityToSet set(ExpressionCfgData currentData, CfgExpressionDomain[] expressionsToSet) {
			CfgEffectivityToSet result = new CfgEffectivityToSet();
			result.currentData = currentData;
			result.expressionsToSet = expressionsToSet;
			return result;
		}
	}

	/** XML of a configuration filter to compile. */
	public static class FilterXMLData {
		public String xmlFilterExpression;
	}

	/** First and last evolution criteria an evolution expression covers. */
	public static class CfgEvolutionBounds {
		public String modelPID;
		public String lowerBound;
		public String upperBound;
		/** The bounds are units (else model versions). */
		public boolean units;

		@Override
		public String toString() {
			return "[" + modelPID + " : " + lowerBound + " .. " + upperBound + "]";
		}
	}

	public static class XMLAndStatus {
		public String xml;
		public CfgReturnStatusForElement status;
	}

	public static class ResultGetXML {
		public CfgReturnStatusGlobal globalStatus;
		public List<XMLAndStatus> XmlAndStatusList = new ArrayList<XMLAndStatus>();
	}

	/** Effectivity of an instance recomputed from a list of change actions. */
	public static class CfgPartialEffectivityFromCAs {
		public String effCompiledForm;
		public String evolutionXML;
		public String variantXML;
	}

	/** Why an instance's effectivity is not coherent with a configuration revision. */
	public static class EffStatusForConfigRev {
		public String status;

		@Override
		public String toString() {
			return status;
		}
	}

	/** Domains and operator counts found in a compiled form. */
	public static class DomainsAndOperatorsFromBinary {
		public boolean hasVariantDomain;
		public boolean hasEvolutionDomain;
		public CfgDomain[] domains;
		public int nbOfAndOperators;
		public int nbOfOrOperators;
	}

	public int getMaximumModelCriteriaNumberAllowed() throws Exception;

	public ExpressionCfgData[] generateChangeExpressionData(ExpressionContext context, String[] xmlExpressions) throws Exception;

	public ExpressionCfgData generateEffectivityExpressionData(ExpressionContext context, CfgExpressionDomain[] expressions,
			ExpressionCfgData currentData) throws Exception;

	public ExpressionCfgData[] generateByListEffectivityExpressionData(ExpressionContext context, CfgExpressionDomain expression,
			ExpressionCfgData[] currentDatas) throws Exception;

	public Map<String, ExpressionCfgData> setByListEffectivityExpressionData(ExpressionContext context,
			Map<String, CfgEffectivityToSet> effectivitiesToSet) throws Exception;

	public ExpressionCfgData[] generateFilterExpressionData(ExpressionContext context, FilterXMLData[] filters,
			CfgExpressionView[] views) throws Exception;

	public ExpressionCfgData unsetDomainsOnExpressionData(ExpressionContext context, CfgDomain[] domains, ExpressionCfgData data)
			throws Exception;

	public ExpressionCfgData[] updateBinaries(ExpressionContext context, ExpressionCfgData[] datas) throws Exception;

	public String[] getXMLExpressionForEffectivity(ExpressionContext context, ExpressionCfgData data, CfgExpressionView view,
			CfgDomain[] domains, boolean reloadBinaries, boolean withDescription) throws Exception;

	public String[] getXMLExpressionForEffectivity(ExpressionContext context, ExpressionCfgData[] datas, CfgExpressionView view,
			ExpressionTransformationType[] transformations) throws Exception;

	public ConfigXMLExpressionWithIdentityCard getXMLExpressionIdentityCardForEffectivity(ExpressionContext context,
			ExpressionCfgData data, CfgExpressionView view, CfgDomain[] domains, boolean reloadBinaries, boolean withDescription,
			String[] models) throws Exception;

	public ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(ExpressionContext[] contexts,
			ExpressionCfgData[] datas, CfgExpressionView view, CfgDomain[] domains, boolean reloadBinaries, boolean withDescription)
			throws Exception;

	public ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(ExpressionContext[] contexts,
			ExpressionCfgData[] datas, CfgExpressionView view, CfgDomain[] domains, boolean reloadBinaries, boolean withDescription,
			String[] models) throws Exception;

	public ResultGetXML getXMLExpressionForChange(ExpressionContext context, ExpressionCfgData[] datas, boolean withDescription)
			throws Exception;

	public String[] getXMLExpressionForFilter(ExpressionContext context, ExpressionCfgData[] datas, boolean withDescription)
			throws Exception;

	public CfgDomain[] getValuatedDomains(ExpressionContext context, ExpressionCfgData data) throws Exception;

	public CfgDomain[] getValuatedDomainsFromBinary(String compiledForm) throws Exception;

	public CfgDomain[] getValuatedDomainsFromBinary(String compiledForm, boolean withChangeDomains) throws Exception;

	public Map<String, DomainsAndOperatorsFromBinary> getDomainsAndOperatorsFromBinaries(String[] compiledForms) throws Exception;

	public CfgEvolutionBounds[] getExpressionBoundsForEvolution(ExpressionContext context, ExpressionCfgData[] datas,
			boolean lightCheck, CfgExpressionView view) throws Exception;

	public boolean isStrictlyEqual(String compiledForm1, String compiledForm2, CfgExpressionView view1, CfgExpressionView view2)
			throws Exception;

	public Map<String, ExpressionCfgData> clearFalseExpressionWithMultiModel(ExpressionContext context,
			Map<String, ExpressionCfgData> datas) throws Exception;

	public Map<String, CfgPartialEffectivityFromCAs> computePartialEffectivitiesFromCAList(ExpressionContext context,
			Map<String, ExpressionCfgData> datas, String[] changeActionIds, CfgExpressionView view,
			Map<String, EffStatusForConfigRev> incoherentStatuses) throws Exception;
}
