/*
 * Declares the configuration engine's operations on unified effectivities. Each effectivity is an
 * EffectivityCfgData holding a compiled form, the ordered impacting criteria and nested lists of
 * per-couple ExpressionData. Every method takes an ExpressionContext and a map of effectivities,
 * and returns a map with the same value type. The operations refresh binaries, unset a domain,
 * reject a change action, and read ordered change stacks.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;

/**
 * Services of the configuration engine on unified effectivities (one compiled form per instance,
 * made of couples model / xRevision family with their variant and evolution expressions).
 */
public interface IConfigEngineEffectivityServices {

	public enum coupleStatus {
		/**
		 * Set on each ExpressionData through exprDataStatus to mark whether that couple is kept or
		 * removed.
		 */
		CoupleToKeep, CoupleToRemove
	}

	/** Expressions of one couple (model, xRevision family) of a unified effectivity. */
	public static class ExpressionData {
		public String coupleID;
		public String modelPID;
		public String xRevisionFamilyPID;
		/**
		 * The variant and evolution binaries each come with their own ordered list of criteria
		 * UUIDs.
		 */
		public String variantExpressionBinary;
		public List<String> variant_listOfOrderedCriteriaUUID;
		public String evolutionExpressionBinary;
		public List<String> evolution_listOfOrderedCriteriaUUID;
		public coupleStatus exprDataStatus;
	}

	/** A unified effectivity: compiled form, impacting criteria, couples per model. */
	public static class EffectivityCfgData {
		public String exprCompiledForm;
		public List<String> listOfOrderedImpactingCriteria;
		/**
		 * A list of lists of ExpressionData rather than a map, so a couple is found by scanning.
		 */
		public List<List<ExpressionData>> coupleToModelToExpressionData;

		public EffectivityCfgData() {
			// The compiled form starts null, unlike the empty string that ExpressionCfgData starts
			// with, while both lists start empty and can be added to.
			this(null, new ArrayList<String>(), new ArrayList<List<ExpressionData>>());
		}

		public EffectivityCfgData(String exprCompiledForm, List<String> listOfOrderedImpactingCriteria,
				List<List<ExpressionData>> coupleToModelToExpressionData) {
			this.exprCompiledForm = exprCompiledForm;
			this.listOfOrderedImpactingCriteria = listOfOrderedImpactingCriteria;
			this.coupleToModelToExpressionData = coupleToModelToExpressionData;
		}
	}

	public Map<String, EffectivityCfgData> updateBinaries(ExpressionContext context, Map<String, EffectivityCfgData> effectivities,
			boolean withCompiledForm) throws Exception;

	public Map<String, EffectivityCfgData> unsetEffectivityOnDomain(ExpressionContext context,
			Map<String, EffectivityCfgData> effectivities, CfgDomain domain) throws Exception;

	public Map<String, EffectivityCfgData> rejectCAForGivenInstances(ExpressionContext context, String changeActionPID,
			Map<String, EffectivityCfgData> effectivities) throws Exception;

	/**
	 * Shares its name with the ExpressionCfgData version in IConfigExpressionOperationServices,
	 * but returns a map to lists of stacks instead of nested lists.
	 */
	public Map<String, List<ChangeOperationStack>> getOrderedStackOfChanges2D(ExpressionContext context,
			Map<String, EffectivityCfgData> effectivities, CfgExpressionView view) throws Exception;
}
