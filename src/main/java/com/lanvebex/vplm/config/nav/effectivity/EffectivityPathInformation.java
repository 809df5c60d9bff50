package com.lanvebex.vplm.config.nav.effectivity;

/**
 * Result codes of an effectivity intersection computed along a path of instances.
 */
public class EffectivityPathInformation {

	/** Outcome of the intersection calculus as a whole. */
	public enum CfgEffectivityIntersectionCalculusResult {
		Succeeded, Failed
	}

	/** Validity of one instance of a path against the filter. */
	public enum CfgEffectivityValidity {
		Empty, Valid, Unvalid
	}
}
