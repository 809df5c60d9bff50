package com.lanvebex.plm.config.exposed.constants;

/**
 * Criterias that are valid for Configuration Exposed Configurables services (Enable criteria).
 *
 */
public enum Criterias {
	/** Variant Criteria
	 */
	Variant,
	/** Model Version Criteria
	 */
	ModelVersion,
	/** Unit Criteria
	 */
	Unit,
	/** Contextual Date Criteria
	 */
	ContextualDate,
	/** Manufacturing Plan Criteria
	 */
	ManufacturingPlan,
}
