package com.lanvebex.vplm.config.nav.interfaces.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;

import matrix.db.Context;

/**
 * Intersections of the effectivities of occurrences (paths of instances) with a filter or with
 * criteria of a model.
 */
public interface IConfigEffectivitiesIntersectionsServices {

	/** Views the engine computes. */
	public enum CfgViewsToCompute {
		CfgCurrentView, CfgProjectedView, CfgProjectedAndCurrentView
	}

	/** Whether occurrences must be common to all the criteria or specific to them. */
	public enum CfgCommonOrSpecifCriteria {
		COMMON, SPECIFIC
	}

	/** Global result of a computation over several occurrences. */
	public enum CfgOccurrencesGlobalResult {
		SUCCEED, PARTIALLY_FAILED, FAILED
	}

	/** Result for one occurrence. */
	public enum CfgOccurrenceValidity {
		SUCCESS_VALID, SUCCESS_INVALID, ERROR, ERROR_TOO_COMPLEX_DNF_FORM
	}

	/** One instance of an occurrence path, with its effectivity compiled form when known. */
	public static class CfgPathElement {
		private final String instancePID;
		private final String compiledForm;

		public CfgPathElement(String instancePID, String compiledForm) {
			this.instancePID = instancePID;
			this.compiledForm = compiledForm;
		}

		public CfgPathElement(String instancePID) {
			this(instancePID, null);
		}

		public String getInstcancePID() {
			return instancePID;
		}

		public String getCompiledForm() {
			return compiledForm;
		}

		@Override
		public String toString() {
			return instancePID;
		}
	}

	/**
	 * Input and output of the intersection of occurrences with a filter: the paths and the filter
	 * compiled form in, the validity of each instance of each path out.
	 */
	public static class CfgOccurenceAndFilterIntersectionReport {
		private final List<List<CfgPathElement>> paths = new ArrayList<>();
		private String filterCompiledForm;
		private CfgEffectivityIntersectionCalculusResult calculsResult;
		private List<Map<String, CfgEffectivityValidity>> statusInstanceByInstanceForOccList;

		public CfgOccurenceAndFilterIntersectionReport() {
		}

		/** Adds a path given as CfgPathElement or as instance PIDs. */
		public void addPath(List<?> path) {
			List<CfgPathElement> elements = new ArrayList<>();
			for (Object element : path) {
				if (element instanceof CfgPathElement)
					elements.add((CfgPathElement) element);
				else
					elements.add(new CfgPathElement(String.valueOf(element)));
			}
			paths.add(elements);
		}

		public List<List<CfgPathElement>> getPaths() {
			return paths;
		}

		public void set_FilterCompiledForm(String filterCompiledForm) {
			this.filterCompiledForm = filterCompiledForm;
		}

		public String get_FilterCompiledForm() {
			return filterCompiledForm;
		}

		public CfgEffectivityIntersectionCalculusResult get_CalculsResult() {
			return calculsResult;
		}

		public void set_CalculsResult(CfgEffectivityIntersectionCalculusResult calculsResult) {
			this.calculsResult = calculsResult;
		}

		public List<Map<String, CfgEffectivityValidity>> get_statusInstanceByInstanceForOccList() {
			return statusInstanceByInstanceForOccList;
		}

		public void set_statusInstanceByInstanceForOccList(List<Map<String, CfgEffectivityValidity>> status) {
			this.statusInstanceByInstanceForOccList = status;
		}

		@Override
		public String toString() {
			return "paths=" + paths + ", filter=" + filterCompiledForm + ", result=" + calculsResult
					+ ", status=" + statusInstanceByInstanceForOccList;
		}
	}

	/**
	 * Input and output of the validity of occurrences for criteria of a model: the model, the
	 * criteria and the occurrences in, a result per occurrence out.
	 */
	public static class CfgOccurenceValidityForCriteria {
		private final String modelPID;
		private final String[] criterias;
		private final List<List> inputOccurrences = new ArrayList<>();
		private CfgOccurrencesGlobalResult globlalResult;
		private CfgOccurrenceValidity[] resultByOccurrence;

		public CfgOccurenceValidityForCriteria(String modelPID, String[] criterias) {
			this.modelPID = modelPID;
			this.criterias = criterias;
		}

		public String[] getCriterias() {
			return criterias;
		}

		/** Occurrences given as lists of CfgPathElement or of instance PIDs. */
		public void setInputOccurrences(List<? extends List<?>> occurrences) {
			inputOccurrences.clear();
			for (List<?> occurrence : occurrences) {
				List<CfgPathElement> elements = new ArrayList<>();
				for (Object element : occurrence) {
					if (element instanceof CfgPathElement)
						elements.add((CfgPathElement) element);
					else
						elements.add(new CfgPathElement(String.valueOf(element)));
				}
				inputOccurrences.add(elements);
			}
		}

		/** Each occurrence is a list of CfgPathElement. */
		public List<List> getInputOccurrences() {
			return inputOccurrences;
		}

		public CfgOccurrencesGlobalResult getGloblalResult() {
			return globlalResult;
		}

		public void setGloblalResult(CfgOccurrencesGlobalResult globlalResult) {
			this.globlalResult = globlalResult;
		}

		public CfgOccurrenceValidity[] getResultByOccurrence() {
			return resultByOccurrence;
		}

		public void setResultByOccurrence(CfgOccurrenceValidity[] resultByOccurrence) {
			this.resultByOccurrence = resultByOccurrence;
		}

		@Override
		public String toString() {
			return "model=" + modelPID + ", criterias=" + Arrays.toString(criterias) + ", occurrences="
					+ inputOccurrences + ", global=" + globlalResult + ", results=" + Arrays.toString(resultByOccurrence);
		}
	}

	/**
	 * Computes, for each path of the report, the validity of each instance effectivity against the
	 * filter of the report, and fills the report.
	 *
	 * @param withBinaries the paths carry the compiled forms; otherwise they are read from the instances
	 * @param applyMasterComposition the instances of a path are intersected with the ones above them
	 */
	CfgOccurenceAndFilterIntersectionReport computeIntersectionsWithFilter(Context context,
			CfgOccurenceAndFilterIntersectionReport report, boolean withBinaries, boolean applyMasterComposition)
			throws Exception;

	/**
	 * Tells for each occurrence whether its effectivity is valid for all the given criteria
	 * (COMMON) or for some of them only (SPECIFIC).
	 */
	CfgOccurenceValidityForCriteria isOccurrenceValidForCriteria(Context context,
			CfgOccurenceValidityForCriteria input, boolean withBinaries, CfgCommonOrSpecifCriteria commonOrSpecific)
			throws Exception;
}
