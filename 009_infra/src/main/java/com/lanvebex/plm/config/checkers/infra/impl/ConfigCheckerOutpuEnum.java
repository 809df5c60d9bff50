/*
 * Defines a fixed set of string keys for configuration checker results. Each constant carries one
 * string, which the constructor sets once and getName returns. The constants are grouped by topic:
 * run metadata, object attributes, counters and lists, pagination, expression and model data, and
 * reset or modification tracking. Callers must read the key through getName, because the inherited
 * name() and toString() return the upper-case constant identifier instead. Most keys are
 * camelCase, but several keep upper-case parts, so code that matches keys by case must use each
 * string exactly.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

public enum ConfigCheckerOutpuEnum 
{  	
	/**
	 * These keys describe the run itself; for example TOOL_NAME.getName() yields "toolName" while
	 * TOOL_NAME.name() yields "TOOL_NAME".
	 */
	TOOL_NAME ("toolName"),
	DATE ("date"),
	OPERATION_MODE ("operationMode"),
	EXECUTION_TIME ("executionTime"),

	/**
	 * These are per-object attribute keys. PID maps to the all-capitals string "PID" and
	 * EXTERNAL_ID to "externalID", so neither follows plain camelCase conversion of the
	 * identifier.
	 */
	PID ("PID"),
	TYPE ("type"),
	NAME ("name"),
	REVISION ("revision"),
	OWNER ("owner"),
	ORG ("org"),
	PROJECT ("project"),
	STATUS ("status"),
	RESERVED_BY ("reservedBy"),
	EXTERNAL_ID("externalID"),
	INSTANCE("instance"),
	INSTANCE_OF("instanceOf"),
	
	MODELS ("models"),
	CHANGE_ACTIONS ("changeActions"),
	
	/**
	 * These keys cover expressions and criteria attached to an object; the boolean key keeps its
	 * "is" prefix in the string, as "isEngineeringActivation".
	 */
	VARIANT_EXPRESSION ("variantExpression"),
	CURRENT_EVOLUTION_EXPRESSION ("currentEvolutionExpression"),
	PROJECTED_EVOLUTION_EXPRESSION ("projectedEvolutionExpression"),
	USED_CRITERIA ("usedCriteria"),
	FROZEN_CRITERIA ("frozenCriteria"),
	STATIC_MAPPING ("staticMapping"),
	IS_ENGINEERING_ACTIVATION ("isEngineeringActivation"),
	PARENT_REFERENCE ("parentReference"),
	EXPRESSION ("expression"),
	
	MESSAGES ("messages"),
	
	/**
	 * Count keys pair with list keys of the same stem, such as "numberOfGoodObjects" with
	 * "goodObjects" and "numberOfObjectsChecked" with "objectsChecked". The numberOf prefix
	 * convention runs through the later groups too.
	 */
	LOGICAL_PID ("logicalPID"),
    NUMBER_OF_GOOD_OBJECTS("numberOfGoodObjects"),
    NUMBER_OF_CORRUPTED_OBJECTS("numberOfCorruptedObjects"),
    NUMBER_OF_OBJECTS_CHECKED("numberOfObjectsChecked"),
    GOOD_OBJECTS("goodObjects"),
    CORRUPTED_OBJECTS("corruptedObjects"),
    OBJECTS_CHECKED ("objectsChecked"),
	/**
	 * MESSAGE ("message") is a separate key from MESSAGES ("messages") above; the two differ only
	 * by the trailing s.
	 */
	MESSAGE ("message"), 
	
	REFERENCE ("reference"),
	NUMBER_OF_REFERENCES_CHECKED ("numberOfReferencesChecked"),
	NUMBER_OF_OPERATIONS ("numberOfOperations"),
    COMPILED_FORM ("compiledForm"),	
    MARKETING_NAME ("marketingName"),	
	CREATED ("created"),
	
	/**
	 * PAGINATION is the container key, and the five keys after it hold the total object count, the
	 * current and total pages, and the next and previous pages.
	 */
	PAGINATION ("pagination"),
	TOTAL_OBJECTS ("totalObjects"),
	CURRENT_PAGE ("currentPage"),
	TOTAL_PAGES ("totalPages"),
	NEXT_PAGE ("nextPage"),
	PREV_PAGE ("prevPage"),
	
	PARENT_PID ("parentPID"),
	DESCRIPTION ("description"),
	NODE_INDEX ("nodeIndex"),
	TITLE("title"),
	MILESTONE_DISCIPLINE ("milestoneDiscipline"),
	OPTION_COUNT ("optionCount"),
	SELECTION_TYPE ("selectionType"),
	MILESTONE_DATE ("milestoneDate"),
	COMPILED_BINARY("compiledBinary"),
    PUBLICATION_STATUS("publicationStatus"),
    
    /**
     * These orphan and invalid-input counts have matching list keys with the same stems just
     * below.
     */
    NUMBER_OF_ORPHAN_EFFECTIVITIES("numberOfOrphanEffectivities"),
    NUMBER_OF_ORPHAN_STATIC_MAPPINGS("numberOfOrphanStaticMappings"),
    NUMBER_OF_INVALID_INPUTS("numberOfInvalidInputs"),

    ORPHAN_EFFECTIVITIES("orphanEffectivities"),
    ORPHAN_STATIC_MAPPINGS("orphanStaticMappings"),
    INVALID_INPUTS("invalidInputs"),
    
    /**
     * This group pairs each structure-analysis count key with its list key, for example
     * "numberOfObjectsWithoutEffectivity" with "objectsWithoutEffectivity".
     */
    STRUCTURE_ANALYSIS("structureAnalysis"),
    NUMBER_OF_OBJECTS_WITH_COMPILED_FORMS_TO_BE_COMPUTED("numberOfObjectsWithCompiledFormsToBeComputed"),
    OBJECTS_WITH_COMPILED_FORMS_TO_BE_COMPUTED("objectsWithCompiledFormsToBeComputed"),
    NUMBER_OF_OBJECTS_WITHOUT_EFFECTIVITY("numberOfObjectsWithoutEffectivity"),
    OBJECTS_WITHOUT_EFFECTIVITY("objectsWithoutEffectivity"),
    NUMBER_OF_OBJECTS_WITH_COMPILED_FORM_SET("numberOfObjectsWithCompiledFormSet"),
    OBJECTS_WITH_COMPILED_FORM_SET("objectsWithCompiledFormSet"),
    HAS_VPM_CONFIG_CONTEXT("hasVPMConfigContext"),
    HAS_EFFECTIVITY("hasEffectivity"),
    EFFECTIVITY_PID("effectivityPID"),
    
    /**
     * The model group mixes one entry key, "model", with per-category counters and the list and
     * identifier keys for configuration features and options.
     */
    MODEL("model"),   
    NUMBER_OF_MODEL_VERSIONS("numberOfModelVersions"),
    NUMBER_OF_CONFIGURATION_FEATURES("numberOfConfigurationFeatures"),
    NUMBER_OF_CONFIGURATION_OPTIONS("numberOfConfigurationOptions"),
    NUMBER_OF_MANUFACTURING_PLAN_MASTERS("numberOfManufacturingPlanMasters"),
    NUMBER_OF_MANUFACTURING_PLANS("numberOfManufacturingPlans"),
    NUMBER_OF_MILESTONE_HOLDERS("numberOfMilestoneHolders"),
    NUMBER_OF_MILESTONES("numberOfMilestones"),
    NUMBER_OF_BUILDS("numberOfBuilds"),
    NUMBER_OF_PRODUCT_CONFIGURATIONS("numberOfProductConfigurations"),
    NUMBER_OF_REFINED_VARIANT_DICTIONARIES("numberOfRefinedVariantDictionaries"),
    NUMBER_OF_CONFIGURATION_RULES("numberOfConfigurationRules"),
    NUMBER_OF_LOGICAL_FEATURES("numberOfLogicalFeatures"),
    CONFIGURATION_OPTIONS("configurationOptions"),
    CONFIGURATION_FEATURES("configurationFeatures"),
    CONFIGURATION_FEATURE_LID("configurationFeatureLID"),
    
    NUMBER_OF_REVISIONS("numberOfRevisions"),
    MODEL_REVISIONS("modelRevisions"),
    SEQUENCE_ORDER ("sequenceOrder"),
    EVOLUTION_EFFECTIVITY ("evolutionEffectivity"),
    VARIANT_EFFECTIVITY ("variantEffectivity"),
    /**
     * COMPOSITION_BINARY_KEY and COMPOSITION_BINARY are distinct keys, "compositionBinaryKey" and
     * "compositionBinary", even though one name contains the other.
     */
    COMPOSITION_BINARY_KEY  ("compositionBinaryKey"),
    COMPOSITION_BINARY ("compositionBinary"),
    
    CONFIGURATION_SELECTION_STATUS("configurationSelectionStatus"),
    
    TO("to"),
    LINK("link"),
    MODEL_ANALYSIS("modelAnalysis"),
    LINKED_TO("linkedTo"),
    POINTS_TO("pointsTo"),
    
    NUMBER_OF_INSTANCES_CHECKED("numberOfInstancesChecked"),
    
    NUMBER_OF_EFFECTIVITIES_CHECKED("numberOfEffectivitiesChecked"),
	/**
	 * Several identifiers in this group abbreviate words that the key spells in full. For example,
	 * OBJECTS_BINARY_EXP_SHOULD_BE_FILLED maps to "objectsBinaryExpressionShouldBeFilled", so a
	 * key cannot be derived from its identifier by case conversion.
	 */
	OBJECTS_COMPILED_FORM_SHOULD_BE_FILLED("objectsCompiledFormShouldBeFilled"),
	OBJECTS_COMPILED_FORM_SHOULD_BE_EMPTY("objectsCompiledFormShouldBeEmpty"),
	OBJECTS_BINARY_EXP_SHOULD_BE_FILLED("objectsBinaryExpressionShouldBeFilled"),
	OBJECTS_V_HAS_CONFIG_EFF_WRONG_BOOLEAN("objectsVHasConfigEffectivityWrongBoolean"),
	OBJECTS_EFF_NOT_POINT_VALID_INST("objectsEffectivityNotPointValidInstance"),
	OBJECTS_INST_POINTED_BY_MULTIPLE_EFF("objectsInstancePointedByMultipleEffectivities"),
	OBJECTS_INST_AND_EFF_DIFF_PARENT_REFF("objectsInstanceAndEffectivityDifferentParentReferences"),
	OBJECTS_V_HAS_CONFIG_CONTEXT_BOOLEAN_INCOHERENT_CONTEXT("objectsVHasConfigContextBooleanIncoherentContext"),
	OBJECTS_NO_CONTEXT_BUT_EFF_PRESENT("objectsNoContextButEffectivityPresent"),
	
	/**
	 * The same rule applies here: NUMBER_OF_INST_WITH_EVOLUTION_EFF maps to
	 * "numberOfInstancesWithEvolutionEffectivity".
	 */
	NUMBER_OF_INST_WITH_EVOLUTION_EFF("numberOfInstancesWithEvolutionEffectivity"),
    NUMBER_OF_INST_WITH_VARIANT_EFFECTIVITY("numberOfInstancesWithVariantEffectivity"),
    NUMBER_OF_INST_WITH_EVOLUTION_AND_VARIANT("numberOfInstancesWithEvolutionAndVariant"),
    NUMBER_OF_INST_WITH_CONFIG_CHANGE("numberOfInstancesWithConfigChange"),
    NUMBER_OF_INST_WITH_ENGINEERING_ACTIVATION_EFFECTIVITY("numberOfInstancesWithEngineeringActivationEffectivity"),
    NUMBER_OF_INST_WITH_DWS_EFF("numberOfInstancesWithDesignerWorkSpaceEffectivity"),
    NUMBER_OF_INST_WITH_EMPTY_OR_NO_EFFECTIVITY("numberOfInstancesWithEmptyOrNoEffectivity"),
    
    EFFECTIVITY("effectivity"),
    CORRUPTED_EFF_PID("corruptedEffectivityPID"),
    
    /**
     * PIDS maps to the mixed-case "PIDs", not "pids".
     */
    PIDS("PIDs"),
    BINARY_EXPRESSION("binaryExpression"),
    CLASSIFICATION("classification"),
    
    /**
     * The operator names stay upper-case inside these keys, as in
     * "numberOfOROperatorInTheExpression".
     */
    NUMBER_OF_OR_OPERATOR_IN_THE_EXPRESSION("numberOfOROperatorInTheExpression"),
    NUMBER_OF_AND_OPERATOR_IN_THE_EXPRESSION("numberOfANDOperatorInTheExpression"),
    
    NUMBER_OF_CHANGE_ACTIONS_CHECKED("numberOfChangeActionsChecked"),
    
    CHANGE_LOG_REPORTS("changeLogReports"),
	NUMBER_OF_IMPACTED_INSTANCES("numberOfImpactedInstances"),
    
	INSTANCES("instances"),
    REFERENCES("references"),
	
	MQL_INFO("mqlInfo"),
	OPERATIONS("operations"),
		
	NUMBER_OF_CHANGE_LOGS_FOUND("numberOfChangeLogsFound"),
	NUMBER_OF_CHANGE_LOGS_USED("numberOfChangeLogsUsed"),
	TYPE_OF_OPERATIONS_FOUND("typeOfOperationsFound"),
	IS_CONFIGURED_OPERATION("isConfiguredOperation"),
	FULL_ID("fullID"),
	CHANGE_LOGS("changeLogs"),

	NUMBER_OF_CHANGE_LOGS_NOT_REGISTERED("numberOfChangeLogsNotRegistered"),
	CHANGE_LOGS_NOT_REGISTERED("changeLogsNotRegistered"),

	/**
	 * The variant-value counters for all, good, corrupted and fixed values are followed by list
	 * keys for the same three outcomes.
	 */
	NUMBER_OF_VARIANT_VALUES("numberOfVariantValues"),
	NUMBER_OF_GOOD_VARIANT_VALUES("numberOfGoodVariantValues"),
	NUMBER_OF_CORRUPTED_VARIANT_VALUES("numberOfCorruptedVariantValues"),
	NUMBER_OF_FIXED_VARIANT_VALUES("numberOfFixedVariantValues"),
	GOOD_VARIANT_VALUES("goodVariantValues"),
	CORRUPTED_VARIANT_VALUES("corruptedVariantValues"),
	FIXED_VARIANT_VALUES("fixedVariantValues"),
	PARENT_VARIANT("parentVariant"),
	CHILD_VARIANT_VALUE("childVariantValue"),
	/**
	 * SET_OF_MODELS_ATTACHED_VIA_CFG maps to the long form
	 * "setOfModelsAttachedViaConfigurationContextRelationships".
	 */
	SET_OF_MODELS_ATTACHED_VIA_CFG("setOfModelsAttachedViaConfigurationContextRelationships"),
	SET_OF_MODELS_AS_ORDERED_CRITERIA("setOfModelsAsOrderedCriteria"),
	SET_OF_MODELS_ATTACHED_DIRECTLY("setOfModelsAttachedDirectly"),
	EXPRESSION_BINARY("expressionBinary"),
    DICTIONARY_CRITERIA("dictionaryCriteria"),
    ORDERED_CRITERIA("orderedCriteria"),
    IMPACTING_CRITERIA("impactingCriteria"),
    SET_OF_DELETED_CFG_CTXT_RELS("setOfDeletedConfigurationContextRelationships"),
    NEW_EFFECTIVITY("newEffectivity"),
    
    PURPOSE("purpose"),
    PRODUCT_CONFIGURATION("productConfiguration"),
    PARENT_MODEL_VERSION("parentModelVersion"),

    /**
     * The old and new compiled-form keys let a single entry carry both the value before a change
     * and the value after it.
     */
    OLD_COMPILED_FORM("oldCompiledForm"),
    NEW_COMPILED_FORM("newCompiledForm"),
    
    /**
     * Each to-be-reset key has a counterpart in the has-been-reset group below, covering config
     * context, effectivity kind, compiled form and has-effectivity.
     */
    OBJECTS_TO_BE_RESET("objectsToBeReset"),
    OBJECTS_WITH_CONFIG_CONTEXT_TO_BE_RESET("objectsWithConfigContextToBeReset"),
    OBJECTS_WITH_EFFECTIVITY_KIND_TO_BE_RESET("objectsWithEffectivityKindToBeReset"),
    OBJECTS_WITH_COMPILED_FORM_TO_BE_RESET("objectsWithCompiledFormToBeReset"),
    OBJECTS_WITH_HAS_EFFECTIVITY_TO_BE_RESET("objectsWithHasEffectivityToBeReset"),
    
    OBJECTS_WITH_NO_CONFIG_CONTEXT_FOUND("objectsWithNoConfigContextFound"),
    
    OBJECTS_HAVE_BEEN_RESET("objectsHaveBeenReset"),
    OBJECTS_WHERE_CONFIG_CONTEXT_HAS_BEEN_RESET("objectsWhereConfigContextHasBeenReset"),
    OBJECTS_WHERE_EFFECTIVITY_KIND_HAS_BEEN_RESET("objectsWhereEffectivityKindHasBeenReset"),
    OBJECTS_WHERE_COMPILED_FORM_HAS_BEEN_RESET("objectsWhereCompiledFormHasBeenReset"),
    OBJECTS_WHERE_HAS_EFFECTIVITY_HAS_BEEN_RESET("objectsWhereHasEffectivityHasBeenReset"),
    
	/**
	 * VPM_CFG_CONTEXT maps to "VPMCfgContext", which starts with capitals, unlike the camelCase
	 * keys around it.
	 */
	VPM_CFG_CONTEXT("VPMCfgContext"), 
    CONFIGURATION_REVISIONS("configurationRevisions"),
	IMPLICIT_CHANGE_ACTIONS("implicitChangeActions"),
	PHOTO_EFFECTIVITY_EVOLUTION_EXPRESSION("photoEffectivityEvolutionExpression"),
	PHOTO_EFFECTIVITY_VARIANT_EXPRESSION("photoEffectivityVariantExpression"),
	OBJECTS_WITH_INCORRECT_RESERVED_STATUS("objectsWithIncorrectReservedStatus"),
	OBJECTS_WITH_INCORRECT_RESERVED_BY("objectsWithIncorrectReservedBy"),
	OBJECTS_WITH_MODIFIED_RESERVED_STATUS("objectsWithModifiedReservedStatus"),
	OBJECTS_WITH_MODIFIED_RESERVED_BY("objectsWithModifiedReservedBy"),
	OBJECTS_WITH_MODIFIED_UNRESERVED("objectsWithModifiedUnreserved"),
	MODIFIED_OBJECTS("modifiedObjects"),
	RESERVED_STATUS("reservedStatus"),
	OBJECTS_THAT_COULD_NOT_BE_MODIFIED("objectsthatCouldNotBeModified"),
    /**
     * The trailing comma before this semicolon lets new constants be appended without editing the
     * previous line.
     */
    ;
	
	/**
	 * The constructor assigns this key string once, and nothing in the enum reassigns it. It is
	 * independent of Enum.name().
	 */
	private String name;
	
	/**
	 * Enum constructors are implicitly private, so only the constants declared above can exist.
	 */
	ConfigCheckerOutpuEnum(String name)
	{ this.name = name; }
	
	/**
	 * Returns the key string given to this constant; for example NUMBER_OF_OPERATIONS returns
	 * "numberOfOperations".
	 */
	public String getName() 
	{ return name; }
}
