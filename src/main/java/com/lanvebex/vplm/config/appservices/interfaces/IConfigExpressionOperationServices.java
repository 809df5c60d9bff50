/*
 * Declares operations that change or inspect effectivities held as ExpressionCfgData. They apply a
 * constrain, cut or extend operation, taken from a change or from an XML expression with target
 * domains. Others read the ordered stacks of changes applied, recompute expressions without change
 * actions, report false status, and test compiled forms against frozen criteria filters.
 * ChangeOperation pairs a change physical id with an operation type, and ChangeOperationStack
 * keeps those pairs in order for the stack readers.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;

/**
 * Operations of the configuration engine on effectivities: applying a change (constrain, cut,
 * extend), stacks of changes, false expressions, frozen criteria.
 */
public interface IConfigExpressionOperationServices {

	public enum CfgOperationType {
		/**
		 * Selects what performOperation does with the change or expression it receives.
		 */
		CFG_OPERATION_CONSTRAIN, CFG_OPERATION_CUT, CFG_OPERATION_EXTEND, CFG_OPERATION_EXTEND_BASELINE
	}

	/** Status of an effectivity: no expression, valid, false on some models, false. */
	public enum FalseStatus {
		/**
		 * Returned by both false-detail methods and stored in the status fields of
		 * CfgDetailedFalseExpressionInEffectivity.
		 */
		NoExpression, Expression_Valid, Expression_PartiallyFalse, Expression_False
	}

	/** One change applied to an effectivity. */
	public static class ChangeOperation {
		public String changePhysicalId;
		public CfgOperationType operationType;

		/**
		 * Leaves both fields null, which toString renders as "null(null)".
		 */
		public ChangeOperation() {
		}

		public ChangeOperation(String changePhysicalId, CfgOperationType operationType) {
			this.changePhysicalId = changePhysicalId;
			this.operationType = operationType;
		}

		@Override
		public String toString() {
			// Prints the enum name followed by the id, for example "CFG_OPERATION_CUT(X)".
			return operationType + "(" + changePhysicalId + ")";
		}
	}

	/** The changes applied to an effectivity, in order. */
	public static class ChangeOperationStack {
		/**
		 * The reference is final but the list is not: callers append through getOperationStack.
		 */
		private final List<ChangeOperation> operationStack = new ArrayList<ChangeOperation>();

		public List<ChangeOperation> getOperationStack() {
			// Returns the live list, not a copy, so changes made through it stay in the stack.
			return operationStack;
		}

		@Override
		public String toString() {
			// Two operations print as "[CFG_OPERATION_CUT(X), CFG_OPERATION_EXTEND(Y)]".
			return operationStack.toString();
		}
	}

	/** Details of a false effectivity: status per domain and view, and the models it is false on. */
	public static class CfgDetailedFalseExpressionInEffectivity {
		/**
		 * Global statuses per domain (config change, variant, evolution), then per view (current,
		 * projected).
		 */
		public FalseStatus m_globalStatusConfigChange;
		public FalseStatus m_globalStatusForVariant;
		public FalseStatus m_globalStatusForEvolution;
		public FalseStatus m_CurrentExpr;
		public FalseStatus m_ProjectedExpr;
		/**
		 * Model lists that go with the variant, current and projected status fields above.
		 */
		public String[] m_FalseModelsVariant;
		public String[] m_FalseModelsCurrent;
		public String[] m_FalseModelProjected;
	}

	/**
	 * Two overloads take a ChangeRefData and two take an XML expression with target domains; each
	 * pair has a form with an explicit view.
	 */
	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			ChangeRefData change) throws Exception;

	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			ChangeRefData change, CfgExpressionView view) throws Exception;

	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			String xmlExpression, CfgDomain[] domains) throws Exception;

	public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext context, ExpressionCfgData[] datas,
			String xmlExpression, CfgDomain[] domains, CfgExpressionView view) throws Exception;

	/**
	 * Same stack reading as the engine's map-based version, but results come as nested lists over
	 * the given array.
	 */
	public List<List<ChangeOperationStack>> getOrderedStackOfChanges2D(ExpressionContext context, ExpressionCfgData[] datas,
			CfgExpressionView view) throws Exception;

	public ChangeOperationStack[] getOrderedStackOfChanges_old(ExpressionContext context, ExpressionCfgData[] datas,
			CfgExpressionView view) throws Exception;

	public Map<String, ExpressionCfgData> computeExpressionWithoutCA(ExpressionContext context,
			HashMap<String, ExpressionCfgData> datas) throws Exception;

	/**
	 * Besides the returned status, receives a details object to hold the per-domain and per-view
	 * results.
	 */
	public FalseStatus getFalseExpressionDetailsInEffectivity(String compiledForm, CfgDetailedFalseExpressionInEffectivity details)
			throws Exception;

	public FalseStatus getFalseExpressionDetailsInApplicability(String compiledForm, CfgDetailedFalseExpressionInEffectivity details)
			throws Exception;

	/**
	 * Both frozen-criteria checks return a list of booleans and take frozen filters grouped under
	 * string keys in a map.
	 */
	public List<Boolean> isEffIntersectingAFrozenCriteria(List<String> compiledForms, Map<String, List<String>> modelToFrozenFilters)
			throws Exception;

	/**
	 * Also takes a second list of date compiled forms beside the effectivity compiled forms.
	 */
	public List<Boolean> isXORIntersectingWithFrozenCriteriaFilters(List<String> compiledForms, List<String> dateCompiledForms,
			Map<String, List<String>> modelToFrozenFilters) throws Exception;

	/** The filters read in the given view. */
	public String[] setViewOnFilters(String[] compiledForms, CfgExpressionView view) throws Exception;
}
