package com.lanvebex.plm.config.expression.exception;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * <p>
 * Exception generic of the Modeler Libraries
 *
 * </p>
 *
 */
public class CfgException extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
	 * Only buildForNlsNotTranslatedYet sets EXCEPTION_NEEDS_TRANSLATION; every constructor leaves
	 * EXCEPTION_TRANSLATED.
	 */
	public enum ExceptionTranslationState
	{
		EXCEPTION_TRANSLATED, EXCEPTION_NEEDS_TRANSLATION
	}

	/**
	 * Consumer API : exception type, can be used to test/parse cause before throwing again exception
	 */
	private EnumCfgException mType = null;
	/**
	 * Never null after construction: a blank message falls back to the cause's toString or the
	 * type name. getMessage, toMyLog and toMqlNotice all use it.
	 */
	private String localMessage = null;
	/**
	 * The getter returns this live map. buildForNlsNotTranslatedYet replaces it with the caller's
	 * map reference, which may be null.
	 */
	private Map<String, String> additionalParamsForNLS = new HashMap<>();

	private ExceptionTranslationState translationState = ExceptionTranslationState.EXCEPTION_TRANSLATED;

	/**
	 * This constructor is only used when another kind of exception is thrown and caught to be thrown as a CfgException
	 *
	 * @param e
	 */
	public CfgException(Exception e, EnumCfgException enumType)
	{
		// The cause must not be null, since its toString is evaluated before the other constructor
		// runs.
		this(e, enumType, e.toString());
	}

	/**
	 * This constructor is only used when another kind of exception is thrown and caught to be thrown as a CfgException
	 * <p>
	 * It allows to give a custom message for the thrown exception.
	 * </p>
	 *
	 * @param e Exception that has been caugth
	 * @param enumType type of the new exception
	 * @param customMessage custom message to add in the new exception
	 */
	public CfgException(Exception e, EnumCfgException enumType, String customMessage)
	{
		super(e);
		// A null type becomes UnknownError, so mType.name() is always safe to call in
		// getLocalizedMessage.
		this.mType = (enumType == null ? EnumCfgException.UnknownError : enumType);

		// The text "null", as produced by concatenating a null reference, counts as blank just
		// like null or whitespace.
		if (customMessage == null ||
				customMessage.trim().length() == 0 ||
				customMessage.equalsIgnoreCase("null"))
		{
			// Use exception message
			this.localMessage = e.toString();
		}
		else
		{
			// Use custom message
			this.localMessage = customMessage;
		}
	}

	/**
	 * Creates an exception of the given type with a custom message.
	 *
	 * @param enumType type of the new exception
	 * @param customMessage custom message to add in the new exception
	 */
	public CfgException(EnumCfgException enumType, String customMessage)
	{
		super(customMessage);
		this.mType = (enumType == null ? EnumCfgException.UnknownError : enumType);

		if (customMessage == null ||
				customMessage.trim().length() == 0 ||
				customMessage.equalsIgnoreCase("null"))
		{
			// Use the type name
			this.localMessage = mType.name();
		}
		else
		{
			// Use custom message
			this.localMessage = customMessage;
		}
	}

	/**
	 * Service to test/parse cause before throwing again exception type
	 *
	 * @return the type attached
	 */
	public EnumCfgException getExceptionType()
	{
		return this.mType;
	}

	public Map<String, String> getAdditionalParamsForNLS()
	{
		return additionalParamsForNLS;
	}

	public ExceptionTranslationState getTranslationState()
	{
		return translationState;
	}

	/**
	 * Service to consume information from the exception , format : mType Localized(message)
	 *
	 * @return the message information
	 */
	@Override
	public String getLocalizedMessage()
	{
		String parentMessage = super.getLocalizedMessage();
		// Throwable.getLocalizedMessage returns getMessage(), which is localMessage here. With
		// these constructors that value is never blank.
		if (parentMessage == null ||
				parentMessage.trim().length() == 0 ||
				parentMessage.equalsIgnoreCase("null"))
		{
			parentMessage = this.toString();
		}

		String responseMessage;

		if (this.localMessage != null && this.localMessage.equals(parentMessage))
		{
			// Example: type ErrorOperationNotAllowed and message "x" give
			// "CfgException(ErrorOperationNotAllowed) : x".
			responseMessage = "CfgException(" + this.mType.name() + ") : " + parentMessage;
		}
		else
		{
			// Reached only when the parent text differs from localMessage; both texts are then
			// joined with a space.
			responseMessage = "CfgException(" + this.mType.name() + ") : " + parentMessage + " " + this.localMessage;
		}
		return responseMessage;
	}

	/**
	 * Service to consume information from the exception , format: message
	 *
	 * @return the message information
	 */

	@Override
	public String getMessage()
	{
		// Returns localMessage, not Throwable's stored detail message. For the cause constructor
		// this is the custom text rather than the cause's text.
		return this.localMessage;
	}

	/**
	 * Service to consume only the key information from the exception
	 *
	 * @return the key information
	 */
	public String getKey()
	{
		// Subclasses override this with a resource key; the base type has none.
		return "";
	}

	/**
	 * Service to log a message with the required logger
	 *
	 * @param logger
	 */
	public void toMyLog(Logger logger)
	{
		// Logs only the message text, without the cause or stack trace.
		logger.error(this.localMessage);
	}

	/**
	 * Sends the message as an MQL notice and returns false instead of throwing on any failure.
	 */
	public boolean toMqlNotice(Context context)
	{

		boolean isPrinted = false;

		try
		{
			// The message is passed as the $1 argument, not concatenated into the command, so its
			// content is not parsed as MQL.
			MqlUtil.mqlCommand(context, "notice $1", new String[] { this.localMessage });
			isPrinted = true;
		}
		catch (Exception e)
		{
			isPrinted = false;
		}

		return (isPrinted);

	}


	/**
	 * Converts an engine exception into a CfgException providing an NLS specific error message
	 *
	 * @param context the 3DEXPERIENCE context
	 * @param engineException the engine exception to be converted
	 */


	public static CfgException buildFromCfgEngineException_withNLSErrorMsg(Context context, CfgEngineException engineException) {

		ConfigTrace.TraceIn(LOGGER,"buildFromCfgEngineException_withNLSErrorMsg");
		ConfigTrace.Trace(LOGGER, "EngineException error: " + engineException.getMessage());

		// The strategy is picked by matching the engine exception's type name against the strategy
		// constant names.
		CfgException cfgException = ConvertEngineExToCfgExceptionStrategy.of(engineException).convertToCfgExceptionWithNLSErrorMsg(context);

		ConfigTrace.Trace(LOGGER, "CfgException error: " + cfgException.getMessage());
		ConfigTrace.TraceOut(LOGGER);

		return cfgException;
	}

	/**
	 * Converts an engine exception into a CfgException providing an NLS specific error message with parameters
	 *
	 * @param context the 3DEXPERIENCE context
	 * @param engineException the engine exception to be converted
	 * @param objectId Object id whose data is used in the NLS message
	 * @param additionalParams A Map of Key,Value pair representing placeholders found in the NLS messages for object data substitutions.
	 */

	public static CfgException buildFromCfgEngineException_withParameterizedNLSErrorMsg(Context context,
			CfgEngineException engineException,
			String objectId,
			Map<String, String> additionalParams) {

		ConfigTrace.TraceIn(LOGGER,"buildFromCfgEngineException_withParameterizedNLSErrorMsg");
		ConfigTrace.Trace(LOGGER, "EngineException error: " + engineException.getMessage());

		// The object id and parameters only fill placeholders; on any lookup failure the
		// strategy's default message is used.
		CfgException cfgException = ConvertEngineExToCfgExceptionStrategy.of(engineException).convertToCfgExceptionWithParameterizedNLSErrorMsg(context, objectId, additionalParams);

		ConfigTrace.Trace(LOGGER, "CfgException error: " + cfgException.getMessage());
		ConfigTrace.TraceOut(LOGGER);

		return cfgException;
	}

	/**
	 * Creates a CfgException providing the list of additional parameters to be used to resolve the NLS message
	 *
	 * @param enumType type of the new exception
	 * @param customMessage custom message to add in the new exception
	 * @param additionalParamsForNLS a Map of Key,Value pair representing placeholders to be found in the NLS message and the related substitutions
	 */
	public static CfgException buildForNlsNotTranslatedYet(EnumCfgException enumType, String customMessage, Map<String, String> additionalParamsForNLS)
	{
		ConfigTrace.TraceIn(LOGGER, "buildForNlsNotTranslatedYet");

		CfgException newExcpeption = new CfgException(enumType, customMessage);
		// The caller's map is stored by reference, not copied; a null map makes
		// getAdditionalParamsForNLS return null.
		newExcpeption.additionalParamsForNLS = additionalParamsForNLS;
		newExcpeption.translationState = ExceptionTranslationState.EXCEPTION_NEEDS_TRANSLATION;

		ConfigTrace.TraceOut(LOGGER);
		return newExcpeption;
	}

	/**
	 * Trace channel name, the same one used by ConfigErrorMessageService.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";


	/**
	 * Constant names must equal the engine exception type names exactly; the EnumCfgException,
	 * bundle, key and default text are what the engine type maps to.
	 */
	private enum ConvertEngineExToCfgExceptionStrategy{

		CfgErrorInput(EnumCfgException.ErrorInputParameter,
				"",
				"",
				"Invalid input(s) given to the calculation engine"),

				CfgErrorCANotRejectableForEffectivities(EnumCfgException.ErrorCANotRejectableForEffectivities,
						"ExpressionStringResource",
						"Expression.Error.CANotRejectableForEffectivities",
						"The Change Action cannot be rejected for at least one of these instances"),

						CfgErrorForbiddenOperationWithRejected(EnumCfgException.ErrorOperationForbiddenWithAlreadyRejectedCA,
								"ExpressionStringResource",
								"Expression.Error.OperationForbiddenWithAlreadyRejectedCA",
								"The operation cannot be executed with a Change Action that has been rejected for the given instances"),

								CfgErrorInstanceWithoutEffectivity(EnumCfgException.ErrorExtendInstanceWithoutEffectivity,
										"ExpressionStringResource",
										"CfgOperation.Error.Extend.InstanceWithoutEffectivity",
										"The extend operation cannot be done on instances without effectivities"),

										CfgErrorExpressionTrue(EnumCfgException.ErrorExtendExpressionTrue,
												"ExpressionStringResource",
												"CfgOperation.Error.Extend.ExpressionTrue",
												"The extend operation cannot be done on instances always valid"),

												CfgErrorVariantOnlyEffectivity(EnumCfgException.ErrorExtendVariantOnlyEffectivity,
														"ExpressionStringResource",
														"CfgOperation.Error.Extend.VariantOnlyEffectivity",
														"The extend operation cannot be done on instances that only have a variant part in their effectivities because they are always valid"),

														CfgErrorUselessExtension(EnumCfgException.ErrorExtendUselessExtension,
																"ExpressionStringResource",
																"CfgOperation.Error.Extend.UselessExtension",
																"The instances cannot be extended by a validity range that is fully contained in their existing validity range"),

																/**
																 * Fallback for any engine type without a matching
																 * constant name.
																 */
																CfgUnknownError(EnumCfgException.UnknownError,
																		"",
																		"",
																		"Unknown error in the calculation engine");

		private final EnumCfgException cfgExceptionType;

		private final String NLSBaseName;

		private final String NLSKey;

		private final String defaultErrorMsg;

		ConvertEngineExToCfgExceptionStrategy(EnumCfgException cfgExceptionType,final String NLSBaseName,final String NLSKey,final String defaultErrorMsg){
			this.cfgExceptionType = cfgExceptionType;
			this.NLSBaseName = NLSBaseName;
			this.NLSKey = NLSKey;
			this.defaultErrorMsg = defaultErrorMsg;
		}



		private String getNLSErrorMessage(final Context context) {
			return ConfigErrorMessageService.getNLSErrorMessage(
					context,
					this.NLSBaseName,
					this.NLSKey,
					this.defaultErrorMsg);
		}

		private String getParameterizedNLSErrorMessage(final Context context,
				final String objectId,
				final Map<String,String> additionalParams) {

			return ConfigErrorMessageService.getParameterizedNLSErrorMessage(
					context,
					this.NLSBaseName,
					this.NLSKey,
					this.defaultErrorMsg,
					objectId,
					additionalParams);
		}

		/**
		 * Linear search by name; the engine exception must have a non-null type. Any unmatched
		 * type yields CfgUnknownError.
		 */
		public static ConvertEngineExToCfgExceptionStrategy of(CfgEngineException engineException){
			return Arrays.stream(ConvertEngineExToCfgExceptionStrategy.values())
					.filter(strategy -> strategy.name().equals(engineException.getExceptionType().name()))
					.findFirst()
					.orElse(CfgUnknownError);
		}

		public CfgException convertToCfgExceptionWithParameterizedNLSErrorMsg(final Context context,
				final String objectId,
				final Map<String,String> additionalParams){

			return new CfgException(this.cfgExceptionType,this.getParameterizedNLSErrorMessage(context,
					objectId,
					additionalParams));

		}
		public CfgException convertToCfgExceptionWithNLSErrorMsg(final Context context){

			return new CfgException(this.cfgExceptionType,this.getNLSErrorMessage(context));

		}
	}


}
