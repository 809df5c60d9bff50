package com.lanvebex.vplm.config.nav.constants;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

/**
 * Constants of the configuration navigation: the criteria an expression can use, the views an
 * expression is read in, and the modes a filter is applied with.
 */
public class ConfigurationConstants {

	/**
	 * Criteria that can be enabled on a configured reference and used in an effectivity.
	 * Each one carries the key of its NLS label (ExpressionStringResource) and a plain name.
	 */
	public enum Criteria {
		STATES("Criteria.Products", "State", "States"),
		FEATURES("Criteria.FeatureOption", "Feature", "Features"),
		MANUFACTURING_PLANS("Criteria.ManufacturingPlans", "Manufacturing Plan", "Manufacturing Plans"),
		UNITS("Criteria.Unit", "Unit", "Units"),
		CONTEXTUAL_DATE("Criteria.Date", "Contextual Date", "Contextual Dates"),
		GLOBAL_DATE("Criteria.Date", "Global Date", "Global Dates"),
		MILESTONE("Criteria.Milestone", "Milestone", "Milestones"),
		XREVISIONS("Criteria.XRevisions", "xRevision", "xRevisions");

		private final String nlsKey;
		private final String singularName;
		private final String pluralName;

		Criteria(String nlsKey, String singularName, String pluralName) {
			this.nlsKey = nlsKey;
			this.singularName = singularName;
			this.pluralName = pluralName;
		}

		/** Key of the criterion label in the ExpressionStringResource bundle. */
		public String getCorrespondingNLSKey() {
			return nlsKey;
		}

		/** True for the criteria of the evolution domain, false for the variant one. */
		public boolean isEvolutionCriterion() {
			return this != FEATURES;
		}

		/** Human readable name, not translated. */
		public String getCleanNonNLSName(boolean plural) {
			return plural ? pluralName : singularName;
		}
	}

	/** View in which an expression is read (source, projected, current). */
	public enum ExpressionView {
		CFG_EXPRVIEW_SOURCE(CfgExpressionView.CFG_EXPRVIEW_SOURCE),
		CFG_EXPRVIEW_PROJECTED(CfgExpressionView.CFG_EXPRVIEW_PROJECTED),
		CFG_EXPRVIEW_CURRENT(CfgExpressionView.CFG_EXPRVIEW_CURRENT);

		private final CfgExpressionView cfgView;

		ExpressionView(CfgExpressionView cfgView) {
			this.cfgView = cfgView;
		}

		public CfgExpressionView toCfgExpressionView() {
			return cfgView;
		}

		public static ExpressionView of(CfgExpressionView cfgView) {
			for (ExpressionView view : values()) {
				if (view.cfgView == cfgView)
					return view;
			}
			throw new IllegalArgumentException("Unknown expression view : " + cfgView);
		}
	}

	/**
	 * Mode in which a filter is applied. The code is the filter selection mode of the filtering
	 * engine (1 strict, 2 150%, 3 forced 150%).
	 */
	public enum FilterMode {
		CFG_MODE_STRICT(1),
		CFG_MODE_150(2),
		CFG_MODE_FORCE150(3);

		private final int code;

		FilterMode(int code) {
			this.code = code;
		}

		public int toFilterSelectionMode() {
			return code;
		}

		public static FilterMode of(int code) {
			for (FilterMode mode : values()) {
				if (mode.code == code)
					return mode;
			}
			throw new IllegalArgumentException("Unknown filter mode code : " + code);
		}
	}
}
