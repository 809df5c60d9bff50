/*
 * Adds this service's parameter names, output keys and error text to ConfigWebServicesConstants,
 * so callers reach both sets through one class.
 */
package com.lanvebex.plm.config.webservices.utils;

public class PublicConfigWebServicesConstants extends ConfigWebServicesConstants {
	public static final String			STR_IDS									= "ids";

	/**
	 * The legacy and evolution keys each come in a current and a projected form; the variant key
	 * has only one.
	 */
	public static final String			KEY_LEGACY_CURRENT						= "LegacyEffectivity_current";

	public static final String			KEY_LEGACY_PROJECTED					= "LegacyEffectivity_projected";

	public static final String			KEY_EVOLUTION_CURRENT					= "Effectivity_Current_Evolution";

	public static final String			KEY_EVOLUTION_PROJECTED					= "Effectivity_Projected_Evolution";

	public static final String			KEY_VARIANT							 	= "Effectivity_Variant";

	public static final String			KEY_HASEFFECTIVITY						= "hasEffectivity";

	public static final String			KEY_ISFILTERABLE						= "isFilterable";

	public static final String			KEY_FORMAT								= "Effectivity_Format";

	public static final String			KEY_EFFECTIVITY_CONTENT					= "effectivitiesContent";
	
	/**
	 * Fixed message text for an ID that cannot be processed for effectivity.
	 */
	public static final String			STR_ERROR_INVALID_IDS					= "Error : ID provided is invalid or cannot be processed for Effectivity";

}
