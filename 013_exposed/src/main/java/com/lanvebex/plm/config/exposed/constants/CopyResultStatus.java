package com.lanvebex.plm.config.exposed.constants;

/**
 *
 *	Enumerator for results returned by Copy Full Effectivity Content APIs or web services.
 *
 */
public enum CopyResultStatus {
	/** Target Physical ID does not exist.
	 */
	COPY_ERROR_INVALID_PID,
	/** Target Physical ID is not unique.
	 */
	COPY_ERROR_MULTIPLE_TARGET_INSTANCE,
	/** Target input physical ID is null.
	 */
	COPY_ERROR_NULL_DATA,
	/** Two instances with the same Physical ID does not have the same attached models.
	 */
	COPY_ERROR_INCOMPATIBLE_ATTACHED_MODELS,
	/** The source instance has at least one configuration and therefore copy of criteria is not allowed
	 *  (Expression Selector). */
	COPY_ERROR_SOURCE_INSTANCE_CONTROLLED_BY_CA,
	/** The target instance has at least one configuration and therefore copy of criteria is not allowed
	 *  (Expression Selector). */
	COPY_ERROR_TARGET_INSTANCE_CONTROLLED_BY_CA,
	/** The content of effectivity expressions have been copied, but not the configuration usages.
	 * The source instance have no configuration.
	 * We assert that the source instance have not exposed model families attached either.
	 */
	COPY_SUCCESS_NO_EFFECTIVITY,
	/** The content of effectivity expressions have been copied,
	 * and attached configurations (if any) also copied.
	 */
	COPY_SUCCESS_EFFECTIVITY_COPY,
	/** Default value. Do not use it.
	 */
	COPY_DEFAULT
}
