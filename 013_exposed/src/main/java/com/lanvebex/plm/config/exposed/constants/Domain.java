package com.lanvebex.plm.config.exposed.constants;

/**
 *
 *	Enumerator to input the required domain type for getting effectivities in the case of  Wizard case
 *  Enumerator to input the required domain type for getting attached criteria to configuration feature instance for non manufacturing plan
 *
 */
public enum Domain {
	/** The input will be the enumerator value for get effectivities from Wizard case.
	 *  It returns result of Evolution and Variant
	 */
	EVOLUTION,
	/** The input will be the enumerator value for get effectivities from Wizard case.
	 *  It returns result of Evolution and Variant
	 */
	VARIANT,
	/** The input will be the enumerator value for get effectivities from Wizard case.
	 *  It returns result of Variant
	 */
	ALL,
	/** The input will be the enumerator value for get criteria for non Manufacturing Plan
	 *  It returns result for all including Manufacturing Plan
	 */
	Default
}
