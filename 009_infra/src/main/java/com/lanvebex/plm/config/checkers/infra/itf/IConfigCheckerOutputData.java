package com.lanvebex.plm.config.checkers.infra.itf;

import jakarta.json.JsonObject;

/**
 * This interface must be implemented by any data set class exchanged between the ConfigurationCheckerTool and the checkers.
 * This allows checker to provide information to ConfigurationCheckerTool which will complete the traces and create the report.
 * Each config object targeted by the checkers will have an associated ConfigCheckerTool data set instance.
 */
public interface IConfigCheckerOutputData {
	
	/**
	 * Enumeration of all the possible statuses in a ConfigCheckerOutputData.
	 * @see IConfigCheckerOutputData
	 */
	public enum CfgObjectStatus {
	
		/**
		 * ok = no problem detected
		 */
		CFG_STATUS_OK,
	
		/**
		 * problem, the <config_object> compiled form is empty
		 */
		CFG_STATUS_EMPTY_COMPILED_FORM,
	
		/**
		 * problem, the <config_object> compiled form is not empty
		 */
		CFG_STATUS_NOT_EMPTY_COMPILED_FORM,
	
		/**
		 * problem, the <config_object> binary expression is empty (no effectivity)
		 */
		CFG_STATUS_EMPTY_BINARY_EXPRESSION,
	
		/**
		 * problem, the <config_object> binary expression has wrong boolean expressions (empty disjonctions, malformed boolean terms, only negative boolean terms, statement inside another)
		 */
		CFG_STATUS_WRONG_BOOLEAN,
	
		/**
		 * problem, the <config_object> has a pointed instance with errors
		 */
		CFG_STATUS_POINTED_INST_ERROR,
		
		/**
		 * problem, the <config_object> has a pointed instance with multiple effectivities pointing it
		 */
		CFG_STATUS_MULTIPLE_POINTING_EFFS,
		
		/**
		 * problem, the <config_object> has a pointed instance whose effectivities have different parentRef as the instance
		 */
		CFG_STATUS_EFF_POINTED_INST_HAVE_DIFFERENT_PARENTREF,
	
		/**
		 * mutating status, this is set by the ConfigTool to any checked object that has been automatically corrected
		 */
		CFG_STATUS_FIXED,
		
		/**
		 * problem, the <config_object> stored reserved state does not match the actual one
		 */
		CFG_STATUS_RESERVED_MISMATCH,
	
		/**
		 * problem, the <config_object> stored reservedBy value does not match the actual one
		 */
		CFG_RESERVEDBY_MISMATCH,
	
		/**
		 * problem, the <config_object> has an empty reservedBy attribute but is reserved
		 */
		CFG_EMPTY_RESERVEDBY,
		
		/**
		 * problem, the <config_object> has a non boolean reserved attribute
		 */
		CFG_INCORRECT_RESERVED,
	
		/**
		 * mutating status, this is set by the ConfigTool whenever a modification of the <config_object> has been successful on an unreserved effectivity
		 */
		CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_UNRESERVED,
	
		/**
		 * mutating status, this is set by the ConfigTool whenever a modification of the <config_object> has been successful on an effectivity the user has reserved himself
		 */
		CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY,
	
		/**
		 * mutating status, this is set by the ConfigTool whenever a modification of the <config_object> has been successful on an effectivity he has not reserved himself
		 */
		CFG_STATUS_SUCCESSFUL_MODIFICATION_EFFECTIVITY_RESERVEDBY,
	
		/**
		 * mutating status, this is set by the ConfigTool whenever a modification of the <config_object> failed
		 */
		CFG_STATUS_ERROR_MODIFICATION,
	
		/**
		 * problem, the <config_object> stored context boolean flag does not match the actual one
		 */
		CFG_STATUS_CONFIG_CONTEXT_WRONG_BOOLEAN,
	
		/**
		 * problem, the <config_object> has a stored effectivity while it does not have any stored context relationship
		 */
		CFG_STATUS_NO_CONTEXT_BUT_EFFECTIVITY_PRESENT,
	
		/**
		 * mutating status, this is set by the ConfigTool to any object that had a context relationship that has been detected as corrupted and deleted
		 */
		CFG_STATUS_HAS_CONFIG_CONTEXT_HAS_BEEN_RESET,
	
		/**
		 * mutating status, this is set by the update algorithm to any object that had a compiled form not empty (EXISTS) but w/ diff index database (effectivityKind) and that has been detected as corrupted and reseted
		 */
		CFG_STATUS_EFFECTIVITY_KIND_HAS_BEEN_RESET,
	
		/**
		 * mutating status, this is set by the ConfigTool to any object that had bit diff from the stored value that the one corrupted and that has been detected as corrupted and deleted
		 */
		CFG_STATUS_COMPILED_FORM_HAS_BEEN_RESET,
	
		/**
		 * mutating status, this is set by the ConfigTool to any object that had bit diff from the expected status and that has been detected as corrupted and deleted
		 */
		CFG_STATUS_HAS_EFFECTIVITY_HAS_BEEN_RESET,
	
		/**
		 * problem, this is set by the ConfigTool to any object that had bit compiled form dif index DB than the stored value
		 */
		CFG_STATUS_COMPILED_FORM_DIFF_INDEX_DATABASE,
	
		/**
		 * problem, the <config_object> stored context boolean flag does not match the actual one
		 */
		CFG_STATUS_HAS_CONFIG_CONTEXT_TO_BE_RESET,
	
		/**
		 * problem, set by the update algorithm if the effectivity kind is not defined
		 */
		CFG_STATUS_EFFECTIVITY_KIND_TO_BE_RESET,
	
		/**
		 * problem, set by the update algorithm if the compiled form exists, not empty, whatever and is not set
		 */
		CFG_STATUS_COMPILED_FORM_TO_BE_RESET,
		
		/**
		 * problem, set by the update algorithm if the has an effectivity defined set
		 */
		CFG_STATUS_HAS_EFFECTIVITY_TO_BE_RESET,
	
		/**
		 * problem, set by the update algorithm if the object has an effectivity defined and a missing stored configuration context (empty "has config context" flag)
		 */
		CFG_STATUS_NO_CONTEXT_FOUND,
	
		/**
		 * problem, set by the ConfigTool to any object that had a context relationship that needs to be deleted (has no effectivity)
		 */
		CFG_STATUS_REL_CONFIG_CONTEXT_TO_DELETE,
	
		/**
		 * problem, set by the update algorithm if <config_object> has been impacted by a change action (Exception: LC State change and reserved by change can be purely ignored)
		 */
		CFG_STATUS_IMPACTED_BY_CA,
		
		/**
		 * problem, set by the update algorithm if the object has a partial effectivity but that is not "partial effectivity used", then set true
		 */
		CFG_STATUS_EFF_PARTIAL_FALSE,
		
		/**
		 * Unlike the constants above, this one and the ones below are not marked as either a
		 * problem or a mutating status. Only CFG_STATUS_OK is documented as meaning no problem, so
		 * a success check should compare against it rather than infer anything from these names.
		 */
		CFG_STATUS_EFF_FALSE,
		
		CFG_STATUS_COMPILED_FORM_TO_BE_COMPUTED,
		CFG_STATUS_COMPILED_FORM_HAS_BEEN_SET,
		CFG_STATUS_INSTANCE_WITHOUT_EFFECTIVITY,
		CFG_STATUS_EMPTY_DEPENDENCY,
		CFG_STATUS_DELETED_DEPENDENCY,
		CFG_STATUS_DELETED_DEPENDENCY_REL,
		CFG_STATUS_USED_MODEL_NOT_ATTACHED,
		CFG_STATUS_USED_CRITERIA_NOT_ENABLED,
		CFG_STATUS_MULTIPLE_VPMCFGCONTEXT,
		CFG_STATUS_NON_READABLE_BINARIES,
		CFG_STATUS_NO_SCOPED_MODEL,
		CFG_STATUS_WRONG_SCOPED_MODEL,
		/**
		 * The trailing comma is legal Java. Add new constants after this one: ordinal() and
		 * values() follow declaration order, so inserting a constant higher up shifts the ordinal
		 * of every constant after it.
		 */
		CFG_STATUS_NO_XREVISION_FOUND,
	}

	/**
	 * Get the status of the object.
	 * @return the status of the object
	 */
	public CfgObjectStatus getStatus();
	
	/**
	 * When tool is used headless, in order to best format the display of the output, the title of each traces for each checker needs to be accessible.
	 * @return the column titles of the CSV output
	 */
	public String getCSVColumnsTitle();

	/**
	 * When tool is used as a CLI, in order to display the output in a readable human-friendly way, the print of each instance of checked objects for each checker needs to be accessible.
	 * @return the output formatted as a plain String
	 */
	public String getTXTOutput();
	
	/**
	 * When tool is used batch, in order to know what has been accomplished by the checker, the print of each instance of checked objects for each checker needs to be accessible.
	 * @return the output formatted as a plain String, only major change is "&" replaced by " | "
	 */
	public String getCSVOutput();
	
	/**
	 * When tool is used through API, in order to know what has been accomplished by the checker, the data of each instance of checked objects for each checker needs to be accessible.
	 * @return the output formatted as a jsonObject
	 */
	public JsonObject getJsonOutput();

}
