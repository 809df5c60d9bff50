package com.lanvebex.plm.config.webservices.utils;

/**
 * Error Codes specific to this service
 *
 */
public class ConfigWebServicesErrorCodes {

	/**
	 * Each value equals the number in its name. Codes run 117 to 145, and 199 stands alone as the
	 * catch-all. Plain int constants do nothing to keep values unique, so check existing numbers
	 * before adding one.
	 */
	public static final int WS_ERR_117 = 117; // invalid STEPDeliverable parameter

	public static final int WS_ERR_118 = 118; // invalid effectivityParam parameter

	public static final int WS_ERR_119 = 119; // invalid startEffectivity parameter

	public static final int WS_ERR_120 = 120; // invalid endEffectivity parameter

	public static final int WS_ERR_121 = 121; // invalid variant parameter

	public static final int WS_ERR_122 = 122; // invalid expressionType parameter

	public static final int WS_ERR_123 = 123; // invalid expressionType parameter value

	public static final int WS_ERR_124 = 124; // invalid isBaseline parameter

	public static final int WS_ERR_125 = 125; // invalid isBaseline parameter value

	public static final int WS_ERR_126 = 126; // invalid includeEnumValues parameter

	public static final int WS_ERR_127 = 127; // invalid isBaseline parameter value

	public static final int WS_ERR_128 = 128; // invalid startEffectivity End effect DateTime specified is lesser than the
												// Start Effect DateTime

	public static final int WS_ERR_129 = 129; // invalid startEffectivity End effect DateTime specified is lesser than the
												// Start Effect DateTime for Variant

	public static final int WS_ERR_130 = 130; // invalid effectivity datetime specified

	public static final int WS_ERR_131 = 131; // invalid effectivity dateformat specified

	public static final int WS_ERR_132 = 132; // invalid effectivity datetime specified in the variant

	public static final int WS_ERR_133 = 133; // invalid effectivity dateformat specified in variant

	public static final int WS_ERR_134 = 134; // invalid STEPAssy parameter

	public static final int WS_ERR_135 = 135; // invalid supportMultVersion parameter

	public static final int WS_ERR_136 = 136; // invalid supportMultVersion parameter value

	public static final int WS_ERR_137 = 137; // invalid filteringLevel parameter

	public static final int WS_ERR_138 = 138; // invalid filteringLevel parameter value

	public static final int WS_ERR_139 = 139; // invalid DownwardLinks filteringLevel parameter

	public static final int WS_ERR_140 = 140; // invalid DownwardLinks filteringLevel parameter value

	public static final int WS_ERR_141 = 141; // invalid UpWardLinks filteringLevel parameter

	public static final int WS_ERR_142 = 142; // invalid UpWardLinks filteringLevel parameter value

	public static final int WS_ERR_143 = 143; // invalid Include parameter

	public static final int WS_ERR_144 = 144; // invalid Include parameter value

	public static final int WS_ERR_145 = 145; // invalid ExpansionLevel parameter value

	/**
	 * Kept apart from the 117 to 145 run, so new specific codes can take the numbers in between.
	 */
	public static final int WS_ERR_199 = 199; // Unmapped error codes

}
