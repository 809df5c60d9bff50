/*
 * Hands out configuration engine services and database settings through static factory methods.
 * Each engine getter builds a new ConfigExpressionEngine from an optional context, an optional XSD
 * path and a decoupling flag. Getters without a context pass null and decoupling true; context
 * getters without an explicit flag read decoupling from the DecouplingActivation setting. Each
 * setting getter builds a new ConfigDatabaseSetting naming its database expression and its
 * enabling and disabling values, so every read goes to the database afresh.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.engine.ConfigExpressionEngine;

import matrix.db.Context;

/**
 * Entry point to the services of the configuration engine (expressions, operations, analysis,
 * unified effectivities, filters, tree series) and to the configuration settings stored in the
 * database.
 */
public class ConfigServicesToolbox {

	/** Change control over several models (database expression ChangeMultiModelControlActivation). */
	public interface IConfigChangeMultiModelControlActivation {
		/**
		 * Implemented by ConfigDatabaseSetting as an exact match of the stored value against its
		 * enabling value.
		 */
		public boolean hasChangeControl(Context context) throws Exception;
	}

	/** Number of instances from which the expressions are read by list (database expression CGE_ActivateInstanceCutOffGetExpression). */
	public interface IConfigInstanceCutOffGetExpression {
		/**
		 * Implemented by ConfigDatabaseSetting, which returns -1 when the expression is missing or
		 * does not hold a number.
		 */
		public int getInstanceCutOffGetExpressionValue(Context context) throws Exception;
	}

	/** Number of instances from which the expressions are set by list (database expression CGE_ActivateInstanceCutOffSetExpression). */
	public interface IConfigInstanceCutOffSetExpression {
		public int getInstanceCutOffSetExpressionValue(Context context) throws Exception;
	}

	/**
	 * Static access only.
	 */
	private ConfigServicesToolbox() {
	}

	// ------------------------------------------------------------ engine services

	public static IConfigExpressionServices getExpressionServices(String xsdPath) throws Exception {
		// No context, and decoupling forced on, so the setting is not read.
		return new ConfigExpressionEngine(null, xsdPath, true);
	}

	public static IConfigExpressionServices getExpressionServices(Context context, String xsdPath) throws Exception {
		// Decoupling is read from the database on each call, through a new DecouplingActivation
		// setting; a missing expression means off.
		return new ConfigExpressionEngine(context, xsdPath, getDecouplingParam().isDecouplingActivated(context));
	}

	public static IConfigExpressionServices getExpressionServices(Context context, String xsdPath, boolean decoupling)
			throws Exception {
		// An explicit flag skips the database read.
		return new ConfigExpressionEngine(context, xsdPath, decoupling);
	}

	public static IConfigExpressionOperationServices getExpressionOperationServices(Context context, String xsdPath)
			throws Exception {
		return new ConfigExpressionEngine(context, xsdPath, getDecouplingParam().isDecouplingActivated(context));
	}

	public static IConfigExpressionOperationServices getExpressionOperationServices(Context context, String xsdPath,
			boolean decoupling) throws Exception {
		return new ConfigExpressionEngine(context, xsdPath, decoupling);
	}

	public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(String xsdPath) throws Exception {
		return new ConfigExpressionEngine(null, xsdPath, true);
	}

	public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(Context context, String xsdPath,
			boolean decoupling) throws Exception {
		return new ConfigExpressionEngine(context, xsdPath, decoupling);
	}

	public static IConfigEngineEffectivityServices getEffectivityServices(String xsdPath) throws Exception {
		return new ConfigExpressionEngine(null, xsdPath, true);
	}

	public static IConfigFilteringServices getFilteringServices() throws Exception {
		// Neither a context nor an XSD path is passed to the engine.
		return new ConfigExpressionEngine(null, null, true);
	}

	public static IConfigFilteringServices getFilteringServices(String xsdPath) throws Exception {
		return new ConfigExpressionEngine(null, xsdPath, true);
	}

	public static IConfigTreeSeriesServices getTreeSeriesServicesFromComputationPolicy(String revisionType, String policy)
			throws Exception {
		// Built by the engine from the revision type and policy, with no context.
		return ConfigExpressionEngine.getTreeSeriesServices(revisionType, policy);
	}

	// ------------------------------------------------------------ settings

	public static IConfigDecouplingActivation getDecouplingParam() {
		// isDecouplingActivated is true only when the stored value is exactly EnableDecoupling.
		return new ConfigDatabaseSetting("DecouplingActivation", "EnableDecoupling", "DisableDecoupling");
	}

	public static IConfigMilestoneActivation getMilestoneParam() {
		// Milestone, unit, contextual date, static mapping, composition matrix and multi-model
		// change control all use Enabled and Disabled as their values.
		return new ConfigDatabaseSetting("MilestoneActivation", "Enabled", "Disabled");
	}

	public static IConfigUnitActivation getUnitParam() {
		return new ConfigDatabaseSetting("UnitActivation", "Enabled", "Disabled");
	}

	public static IConfigContextualDateActivation getContextualDateParam() {
		return new ConfigDatabaseSetting("ContextualDateActivation", "Enabled", "Disabled");
	}

	public static IConfigStaticMappingActivation getStaticMappingActivationParam() {
		return new ConfigDatabaseSetting("StaticMappingActivation", "Enabled", "Disabled");
	}

	public static IConfigCompositionMatrixActivation getCompositionMatrixActivationParam() {
		return new ConfigDatabaseSetting("CompositionMatrixActivation", "Enabled", "Disabled");
	}

	public static IConfigChangeMultiModelControlActivation getChangeMultiModelControlActivationParam() {
		return new ConfigDatabaseSetting("ChangeMultiModelControlActivation", "Enabled", "Disabled");
	}

	public static IConfigInstanceCutOffGetExpression getInstanceCutOffGetExpressionParam() {
		// Cut-off settings are read only as numbers through this interface, so their enabling and
		// disabling values are not compared.
		return new ConfigDatabaseSetting("CGE_ActivateInstanceCutOffGetExpression", "", "");
	}

	public static IConfigInstanceCutOffSetExpression getInstanceCutOffSetExpressionParam() {
		return new ConfigDatabaseSetting("CGE_ActivateInstanceCutOffSetExpression", "", "");
	}
}
