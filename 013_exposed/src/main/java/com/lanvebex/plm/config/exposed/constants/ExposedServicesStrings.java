package com.lanvebex.plm.config.exposed.constants;

/**
 *
 *	Strings for EXP APIs
 *
 */
public class ExposedServicesStrings {
	/** variantContent String.
	 */
	public static final String EXP_VARIANT_CONTENT = "variantContent";
	/** evolutionContent String.
	 */
	public static final String EXP_EVOLUTION_CONTENT = "evolutionContent";
	/** pid String.
	 */
	public static final String EXP_PID = "pid";
	/** pidList String.
	 */
	public static final String EXP_PIDLIST = "pidList";
  /** enabledCriteria String.
	 */
	public static final String EXP_ENABLED_CRITERIA = "enabledCriteria";
	/** status String.
	 */
	public static final String EXP_STATUS = "status";
	/** errorDetails String.
	 */
	public static final String EXP_ERR_DETAILS = "errorDetails";
	/** existing String.
	 */
	public static final String EXP_EXISTING = "existing";
	/** new String.
	 */
	public static final String EXP_NEW = "new";
  /** id String.
	 */
	public static final String EXP_ID = "id";
	/** errorMessage String.
	 */
	public static final String EXP_ERROR_MESSAGE = "errorMessage";
	/** globalStatus String.
	 */
	public static final String EXP_GLOBAL_STATUS = "globalStatus";
	/** content String.
	 */
	public static final String EXP_CONTENT = "content";
	/** isConfigurable String.
	 */
	public static final String EXP_IS_CONFIGURABLE = "isConfigurable";
	/** hasConfigContext String.
	 */
	public static final String EXP_HAS_CONFIG_CONTEXT = "hasConfigContext";
	/** isCriteriaEnabled String.
	 */
	public static final String EXP_IS_CRITERIA_ENABLED = "isCriteriaEnabled";
	/** enabledCriterias String.
	 */
	public static final String EXP_ENABLED_CRITERIAS = "enabledCriterias";
	/** configContexts String.
	 */
	public static final String EXP_CONFIG_CONTEXTS = "configContexts";
	/** configurations String.
	 */
	public static final String EXP_CONFIGURATIONS = "configurations";
	/** Error String.
	 */
	public static final String EXP_ERROR = "Error";
	/** Success String.
	 */
	public static final String EXP_SUCCESS = "Success";
    /** Failed String.
	 */
	public static final String EXP_FAILED = "Failed";
	/** Attached String.
	 */
	public static final String EXP_ATTACHED = "Attached";
	/** AlreadyAttached String.
	 */
	public static final String EXP_ALREADY_ATTACHED = "AlreadyAttached";
	/** AtLeastOneFailed String.
	 */
	public static final String EXP_ATLEAST_ONE_FAILED = "AtLeastOneFailed";
	/** Detached String.
	 */
	public static final String EXP_DETACHED = "Detached";
	/** AlreadyDetached String.
	 */
	public static final String EXP_ALREADY_DETACHED = "AlreadyDetached";
  /** Attach String.
	 */
	public static final String EXP_ATTACH = "Attach";
	/** Detach String.
	 */
	public static final String EXP_DETACH = "Detach";
	/** Trace keys  String.
	 */
  public static final String EXP_TRACE_KEY_WS = "PublicWebServices";
	/** Trace keys  String.
	 */
  public static final String EXP_TRACE_KEY_API ="ConfigModelerExposedAPI";

	/** Error exception code  String.
	 */
  public static final int 	EXP_ERR_EXP_400 = 400;
	/** exception message String.
	 */
  public static final String EXP_PID_NOT_VALID = "Error : The input physical id is not valid";
	/** exception message String.
	 */
  public static final String EXP_NOT_TYPE_OF_MODEL = "Error : This physical id is not a type of Model.";
	/** exception message String.
	 */
  public static final String EXP_MODEL_USED_BY_EFFECTIVITY = "Error : Model cannot be detached because it is used by an effectivity expression.";
	/** exception message String.
	 */
  public static final String EXP_MODEL_USED_BY_CONFIGURATION = "Error : Model cannot be detached because it is used by a configuration.";
	/** exception message String.
	 */
  public static final String EXP_OPERATION_FAILED = "operation failed.";
	/** exception message String.
	 */
  public static final String EXP_CRITERIA_NOT_VALID = "Error : The input criteria is not valid";
	/** exception message String.
	 */
  public static final String EXP_ENABLE_CRITERIA_FAILED = "Error : Enable criteria operation failed";

}
