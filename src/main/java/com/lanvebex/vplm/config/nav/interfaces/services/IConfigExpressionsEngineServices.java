package com.lanvebex.vplm.config.nav.interfaces.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.ExpressionView;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgViewsToCompute;

import matrix.db.Context;

/**
 * Services of the expression engine on the compiled forms of effectivities: criteria and options
 * they use, their satisfiability, their translation in units, where-used of options, inclusion.
 */
public interface IConfigExpressionsEngineServices {

	/** Domains of an effectivity to compute. */
	public enum CfgDomainsToCompute {
		CfgEvolution, CfgVariant, CfgEvolutionAndVariant
	}

	/** Status of an effectivity expression. */
	public enum CfgExpressionStatus {
		VALID_EXPRESSION, FALSE_EXPRESSION, PARTIALLY_FALSE_EXPRESSION, NO_Eff, NO_Expression,
		VALID_LegacyEff, PARTIALLY_FALSE_LegacyEff, NotRelevant
	}

	/** Global result of a computation over several occurrences. */
	public enum CfgOccurencesGlobalResult {
		Succeeded, PartiallyFailed, Failed
	}

	/** Operator between the options searched by a where-used. */
	public enum cfgOptionsOperator {
		OR, AND
	}

	/** Why an instance is not displayed in a variant grid. */
	public static class classification {
		public String _code;
		public String _message;

		public classification(String code, String message) {
			this._code = code;
			this._message = message;
		}

		@Override
		public String toString() {
			return _code + " : " + _message;
		}
	}

	/** A variant (feature) used by an effectivity. */
	public static class featureUsed {
		public String _featurePID;
		public boolean _isExclusive;

		public featureUsed(String featurePID, boolean isExclusive) {
			this._featurePID = featurePID;
			this._isExclusive = isExclusive;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof featureUsed))
				return false;
			featureUsed that = (featureUsed) other;
			return _isExclusive == that._isExclusive && Objects.equals(_featurePID, that._featurePID);
		}

		@Override
		public int hashCode() {
			return Objects.hash(_featurePID, _isExclusive);
		}

		@Override
		public String toString() {
			return _featurePID + (_isExclusive ? " (exclusive)" : "");
		}
	}

	/** An option of an AND term of an effectivity, negated or not. */
	public static class optionsSelected {
		public String _optionPID;
		public boolean _isNot;

		public optionsSelected(String optionPID, boolean isNot) {
			this._optionPID = optionPID;
			this._isNot = isNot;
		}

		@Override
		public String toString() {
			return (_isNot ? "NOT " : "") + _optionPID;
		}
	}

	/**
	 * Input and output of getCriteriasAndExpressionInfoFromInstances: a model and instances (with
	 * their compiled forms or by PID) in; variants and options used, the effectivities as OR of
	 * AND of options, the classification of the instances left out and the XML expressions out.
	 */
	public static class CfgGetCriteriasFromInstancesData {
		private final String modelPID;
		private final Map<String, String> instancesWithBinaries;
		private final List<String> instancePIDs;
		private Map<featureUsed, String[]> usedCriterias = new LinkedHashMap<>();
		private Map<String, optionsSelected[][]> expressionsForModel = new LinkedHashMap<>();
		private Map<String, classification> classifcationforNonDisplayedInstances = new LinkedHashMap<>();
		private Map<String, String> xmlExpressions = new LinkedHashMap<>();

		public CfgGetCriteriasFromInstancesData(String modelPID, Map<String, String> instancesWithBinaries) {
			this.modelPID = modelPID;
			this.instancesWithBinaries = instancesWithBinaries;
			this.instancePIDs = null;
		}

		public CfgGetCriteriasFromInstancesData(String modelPID, List<String> instancePIDs) {
			this.modelPID = modelPID;
			this.instancesWithBinaries = null;
			this.instancePIDs = instancePIDs;
		}

		public String getModelPID() {
			return modelPID;
		}

		/** Instance PID to compiled form, or null when the instances are given by PID. */
		public Map<String, String> getInstancesWithBinaries() {
			return instancesWithBinaries;
		}

		/** Instance PIDs, or null when the instances are given with their compiled forms. */
		public List<String> getInstancePIDs() {
			return instancePIDs;
		}

		public Map<featureUsed, String[]> getUsedCriterias() {
			return usedCriterias;
		}

		public Map<String, optionsSelected[][]> getExpressionsForModel() {
			return expressionsForModel;
		}

		public Map<String, classification> getClassifcationforNonDisplayedInstances() {
			return classifcationforNonDisplayedInstances;
		}

		public Map<String, String> getXmlExpressions() {
			return xmlExpressions;
		}
	}

	/** Effectivities whose false status is asked, by compiled form or by instance PID. */
	public static class effectivitiesToGetFalseStatusFor {
		public final boolean m_withBinaries;
		public final Map<String, String> m_binaries = new LinkedHashMap<>();
		public final List<String> m_IDs = new ArrayList<>();

		public effectivitiesToGetFalseStatusFor(boolean withBinaries) {
			this.m_withBinaries = withBinaries;
		}

		public void addEffectivityBinary(String instanceID, String binary) {
			m_binaries.put(instanceID, binary);
		}

		public void addEffectivitiesIDs(String[] instanceIDs) {
			m_IDs.addAll(Arrays.asList(instanceIDs));
		}
	}

	/** Detailed status of a partially false effectivity. */
	public static class CfgPartiallyFalseDetailedStatus {
		public CfgExpressionStatus m_evolutionStatus;
		public CfgExpressionStatus m_CurrentViewStatus;
		public String[] m_FalseModelsForCurrentView;
		public CfgExpressionStatus m_ProjectedViewStatus;
		public String[] m_FalseModelsForProjectedView;
		public CfgExpressionStatus m_variantStatus;
		public String[] m_FalseModelsForVariant;
		public CfgExpressionStatus m_LegacyEffStatus;
	}

	/** Status of each effectivity, and details for the partially false ones. */
	public static class CfgEffectivitiesFalseStatus {
		public Map<String, CfgExpressionStatus> m_globalStatus = new LinkedHashMap<>();
		public Map<String, CfgPartiallyFalseDetailedStatus> m_detailedStatus = new LinkedHashMap<>();
	}

	/** An option searched by a where-used, with the model it belongs to when known. */
	public static class CfgOptionSelection {
		private final String model;
		private final String option;

		public CfgOptionSelection(String model, String option) {
			this.model = model;
			this.option = option;
		}

		public CfgOptionSelection(String option) {
			this(null, option);
		}

		public String getModel() {
			return model;
		}

		public String getOption() {
			return option;
		}

		@Override
		public String toString() {
			return (model == null ? "" : model + "/") + option;
		}
	}

	/** Input and output of a where-used of options among instance effectivities. */
	public static class CfgWhereUsedOptionData {
		private final boolean withBinaries;
		private final cfgOptionsOperator operator;
		private final List<CfgOptionSelection> optionSelections = new ArrayList<>();
		private final Map<String, String> instancePIDCBs = new LinkedHashMap<>();
		private final List<String> instancePIDs = new ArrayList<>();
		private final Map<String, Boolean> globalResultByInst = new LinkedHashMap<>();
		private final Map<String, List<CfgOptionSelection>> detailedResultByInst = new LinkedHashMap<>();

		public CfgWhereUsedOptionData(boolean withBinaries, cfgOptionsOperator operator) {
			this.withBinaries = withBinaries;
			this.operator = operator;
		}

		public boolean isWithBinaries() {
			return withBinaries;
		}

		public cfgOptionsOperator getOperator() {
			return operator;
		}

		public void addOptionSelectionList(List<CfgOptionSelection> selections) {
			optionSelections.addAll(selections);
		}

		public List<CfgOptionSelection> getOptionSelections() {
			return optionSelections;
		}

		public void addInstancePIDCBs(Map<String, String> instancePIDToCompiledForm) {
			instancePIDCBs.putAll(instancePIDToCompiledForm);
		}

		public Map<String, String> getInstancePIDCBs() {
			return instancePIDCBs;
		}

		public void addInstancePIDList(List<String> pids) {
			instancePIDs.addAll(pids);
		}

		public List<String> getInstancePIDList() {
			return instancePIDs;
		}

		public Map<String, Boolean> get_GlobalResultByInst() {
			return globalResultByInst;
		}

		public Map<String, List<CfgOptionSelection>> get_DetailedResultByInst() {
			return detailedResultByInst;
		}
	}

	/** Effectivities of occurrences translated in units. */
	public static class CfgOccurrencesTranslatedUnitsReport {
		private final List<CfgOccTranslatedUnitsIndividualReport> reports = new ArrayList<>();
		private CfgOccurencesGlobalResult globalStatus;

		/** Units of one occurrence. */
		public static class CfgOccTranslatedUnitsIndividualReport {
			public List<String> instances = new ArrayList<>();
			private CfgOccurencesGlobalResult statusForAllUnits;
			private List<String> validUnitsCurrentView = new ArrayList<>();
			private List<String> validUnitsProjectedView = new ArrayList<>();
			public String effInUnitsXMLCurrentView;
			public String effInUnitsXMLProjectedView;

			public CfgOccurencesGlobalResult getStatusForAllUnits() {
				return statusForAllUnits;
			}

			public void setStatusForAllUnits(CfgOccurencesGlobalResult status) {
				this.statusForAllUnits = status;
			}

			public List<String> getValidUnitsCurrentView() {
				return validUnitsCurrentView;
			}

			public List<String> getValidUnitsProjectedView() {
				return validUnitsProjectedView;
			}

			@Override
			public String toString() {
				return "instances=" + instances + ", status=" + statusForAllUnits + ", current="
						+ validUnitsCurrentView + ", projected=" + validUnitsProjectedView;
			}
		}

		public void addIndivReport(CfgOccTranslatedUnitsIndividualReport report) {
			reports.add(report);
		}

		public CfgOccTranslatedUnitsIndividualReport[] getAllIndivReport() {
			return reports.toArray(new CfgOccTranslatedUnitsIndividualReport[0]);
		}

		public CfgOccurencesGlobalResult getGlobalStatuts() {
			return globalStatus;
		}

		public void setGlobalStatuts(CfgOccurencesGlobalResult globalStatus) {
			this.globalStatus = globalStatus;
		}

		@Override
		public String toString() {
			return "global=" + globalStatus + ", reports=" + reports;
		}
	}

	/** Evolution effectivities of occurrences, as XML and as text, per view. */
	public static class ResultComputeOccsXMLs {
		public List<ResultOccXML> resultsXMLs = new ArrayList<>();

		/** Result for one occurrence. */
		public static class ResultOccXML {
			public String occID;
			public String XML_evol_current;
			public String XML_evol_projected;
			public String TXT_evol_current;
			public String TXT_evol_projected;
			public CfgOccurencesGlobalResult _status;

			@Override
			public String toString() {
				return occID + " " + _status + " current=" + TXT_evol_current + " projected=" + TXT_evol_projected;
			}
		}
	}

	/** Whether implementation range effectivities cover a definition range. */
	public static class ResultComputeEffsInclusions {
		public boolean isCovered;
	}

	/** @return for each instance PID, the criteria its compiled form uses. */
	Map<String, List<Criteria>> getEnabledCriteriaFromCompiledForm(Context context, Map<String, String> compiledFormsByInstancePID)
			throws Exception;

	/** Fills the output part of the data with what the instance effectivities use of the model. */
	CfgGetCriteriasFromInstancesData getCriteriasAndExpressionInfoFromInstances(Context context, boolean isEdit,
			CfgGetCriteriasFromInstancesData data) throws Exception;

	/** Status (valid, false, partially false ...) of each effectivity. */
	CfgEffectivitiesFalseStatus getEffectivityFalseStatus(Context context, effectivitiesToGetFalseStatusFor effectivities,
			CfgDomainsToCompute domains, CfgViewsToCompute views, boolean detailedResult) throws Exception;

	/** Evolution effectivity of each occurrence (path of instances) on the model, per view. */
	ResultComputeOccsXMLs computeOccsEvolXMLs(Context context, String modelPID, boolean displayText, List<?> views,
			Map<String, List<String>> pathsWithInstances) throws Exception;

	/** Units in which each occurrence of the report is valid. */
	CfgOccurrencesTranslatedUnitsReport translateEffectivityToUnits(Context context,
			CfgOccurenceAndFilterIntersectionReport occurrences, String modelPID, boolean withBinaries,
			boolean generateXML, CfgViewsToCompute views) throws Exception;

	/** Instances whose effectivity uses the options (any of them for OR, all for AND). */
	CfgWhereUsedOptionData computeWhereUsedCfgOptionResult(Context context, CfgWhereUsedOptionData data,
			ExpressionView view) throws Exception;

	/** Whether the implementation range effectivities cover the definition range effectivity. */
	ResultComputeEffsInclusions computeEffsInclusions(Context context, String modelPID, CfgExpressionView view,
			boolean withCompiledBinaries, String definitionRangeInstancePID, String definitionRangeCompiledForm,
			Map<String, String> implementationRangesCompiledForms) throws Exception;
}
