/*
 * Enumerates the error types a CfgException carries, read back through getExceptionType so callers
 * can branch before rethrowing. Names appear in text: getLocalizedMessage prints name(), and a
 * blank message falls back to it.
 */
package com.lanvebex.plm.config.expression.exception;

/**
 * <p>
 * List of Exceptions handled by the library
 *
 * </p>
 *
 */
public enum EnumCfgException
	{
	XMLNotWellFormated,
	XMLNotRespectingXSD,
	ErrorXMLTransformation,

	AccessDeniedInContext,
	TransactionNotOpenWrite,
	TransactionNotOpenRead,
	NotMatchingCES,

	ErrorObjectNotFound,
	ContextNotFound,

	ErrorDuringSave,
	ErrorGetSetAttribute,
	ErrorGetSetData,
	/**
	 * Set by DictionaryElementFactory when finding or invoking the dictionary implementation by
	 * reflection fails.
	 */
	ErrorInitializingModeler,
	ErrorInitializingEngine,
	ErrorConfigEngineOutput,
	/**
	 * Also produced by the engine-error strategy for invalid calculation inputs.
	 */
	ErrorInputParameter,
	ErrorConfigDataModel,
	ErrorSetConfigInterface,
	ErrorMethodNotImplemented,
	ErrorUnauthorizedAccess,
	/**
	 * Replaces a null type in every CfgException constructor, and is chosen when an engine error's
	 * type name matches no conversion strategy.
	 */
	UnknownError,
	ErrorLoadDictionary,
	ErrorFailedToRetrieveFrozenFilterOfModels,
	ErrorInstancePIDsIncorrect,
	ErrorNotUsingCorrectDomain,
	/**
	 * Carried by both the invalidated-expression exception and the projected-expression warning.
	 */
	ErrorExpressionInvalidated,
	/**
	 * Shared by several subclasses, so the class or getKey, not this type, tells those cases
	 * apart.
	 */
	ErrorOperationNotAllowed,
	ErrorInstanceWithoutEffectivity,
	ErrorDecouplingNotActivated,
	ErrorCleanConfigurationDataInfo,
	ErrorInstanceNotFoundOnEffectivity,
	ErrorDataOutOfDate,
	ErrorTooManyDomains,
	ErrorWrongCombinationOfDomains,
	ErrorInstanceControlledByCA,
	ErrorFrozenEvolutionImpacted,
	ErrorCompiledBinaryUnreadable,
	ErrorInstancesNotFilterable,
	ErrorNullPointer,
	ErrorStaticMappingAttributeCoherence,
	ErrorStaticMappingAlreadyExists,
	ErrorStaticMappingNotEnabled,
	ErrorStaticMappingConfigFilterUnknownToChildRef,
	ErrorStaticMappingNotExisting,
	ErrorFrozenInstanceCantCreateStaticMapping,
	ErrorFrozenInstanceCantDeleteStaticMapping,
	ErrorFrozenInstanceCantReplaceFilterOfStaticMapping,
	ErrorFrozenInstanceCantChangeStaticMappingData,
	ErrorFrozenInstanceCantUpdatePCUsedByStaticMapping,
	ErrorLicenseSetEvolutionNotGranted,
	ErrorLicenseSetVariantNotGranted,
	ErrorDeniedModelFilters,
	ErrorReadOnlyMode,
	Error3DPartReference,
	ErrorXCADReference,

	ErrorNoEnabledCriteria,
	ErrorNoModelAttached,
	ErrorReferenceNotConfigurable,
	ErrorModelNotAttached,
	ErrorCriteriaNotEnabled,
	ErrorCriteriaUsedInEff,

	ErrorLastCriteriaCannotBeDisabled,
	ErrorEvolCriteriaCannotBeDisabled,
	ErrorEvolCriteriaCannotBeEnabled,

	ErrorUpdatingCfgRev,
	ErrorFrozenCfgRevImpacted,

	/**
	 * This pair and the four Extend types come from converting engine errors, each with a resource
	 * key and a default text used when the key is missing.
	 */
	ErrorCANotRejectableForEffectivities,
	ErrorOperationForbiddenWithAlreadyRejectedCA,

	ErrorExtendInstanceWithoutEffectivity,
	ErrorExtendExpressionTrue,
	ErrorExtendVariantOnlyEffectivity,
	ErrorExtendUselessExtension,

	ErrorNonMatchingBeanVersion,
	ErrorModelNotSpecifiedForModelVersion,
	ErrorModelVersionAlreadySpecified,

	ErrorIncorrectContextType,
	ErrorXMLExpressionMissing,
	ErrorFilterablesMissing,
	ErrorMissingCriterionInXML,
	ErrorIncorrectCriteriaToEnable,
	ErrorFilterableUsingContext,
	ErrorMissingParameterInWebService,
	ErrorIncorrectParameterTypeInWebService,
	ErrorIncorrectParameterValueInWebService,
	ErrorIncorrectArraySizeInWebService,

	ErrorUnableToPerformAutoAllocationDuringSetScope,
	ErrorNoVariantsFoundDuringSetScope
}
