/*
 * Static methods that build and return, but do not throw, a CfgException, so the caller must throw
 * it. Each one pairs a fixed EnumCfgException code with an English message; methods that take an
 * argument write it into the message and also into a new HashMap under a named key, while methods
 * without arguments pass null as the parameter map. A new map is built on every call, so no state
 * is shared between calls or threads.
 */
package com.lanvebex.plm.config.as_stream.itf.exceptions;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory in charge of creating the CfgException to be thrown. Each method builds the {@link CfgException}
 * of one {@link EnumCfgException}, with its English message and, where needed, its parameters.
 */
public class CfgExceptionAsStreamBuilder 
{
	public static CfgException buildErrorNonMatchingBeanVersionException()
	{
		// The message has no variable part, so the parameter map is null.
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorNonMatchingBeanVersion, "Version mismatch. Cannot process further",null);
	}
	
	/**
	 * @param inContextType the context type of the configurable, which we can use to enrich the message of the exception
	 */
	public static CfgException buildErrorModelNotSpecifiedForModelVersionException(String inContextType)
	{	
		// A null inContextType is allowed: HashMap accepts null values, and the concatenation
		// below prints it as "null".
		Map<String, String> inParameters = new HashMap<String,String>();
		inParameters.put("type", inContextType);
		
		// For example, a context type "MODEL_VERSION" gives the message "The context type used by
		// the configurable is: MODEL_VERSION, but the Model PID has not been provided" and the
		// parameter type=MODEL_VERSION.
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorModelNotSpecifiedForModelVersion, "The context type used by the configurable is: " + inContextType + ", but the Model PID has not been provided",inParameters);
	}
	
	public static CfgException buildErrorModelVersionAlreadySpecifiedException()
	{	
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorModelVersionAlreadySpecified, "Cannot add another attached context since we already have a Model/Model Version couple attached",null);
	}
	
	/**
	 * @param inContextTypeConfigurable the context type of the Configurable where we try to attach a context
	 * @param inContextTypeContext the context type of the context to be attached
	 */
	public static CfgException buildErrorIncorrectContextTypeException(String inContextTypeConfigurable, String inContextTypeContext)
	{	
		// The two values go into separate keys, so the expected and received types can be told
		// apart without parsing the message.
		Map<String, String> inParameters = new HashMap<String,String>();
		inParameters.put("expectedParameterType", inContextTypeConfigurable);
		inParameters.put("receivedParameterType", inContextTypeContext);
		
		// For example, a configurable of type MODEL_VERSION and a context of type MODEL give
		// "...is: MODEL_VERSION, whereas we try to attach context(s) of type: MODEL".
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorIncorrectContextType,"The context type used by the configurable is: " + inContextTypeConfigurable + ", "
				+ "whereas we try to attach context(s) of type: " + inContextTypeContext, inParameters);
	}
	
	public static CfgException buildErrorXMLExpressionMissingException()
	{
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorXMLExpressionMissing,"The XML expression is missing from the input",null);
	}
	
	public static CfgException buildErrorFilterablesMissingException()
	{
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorFilterablesMissing,"No filterable provided, cannot process further",null);
	}
	
	/**
	 * @param inCriterionMandatory the mandatory criterion, depending on the Configurable's context type
	 */
	public static CfgException buildErrorMissingCriterionInXMLException(String inCriterionMandatory)
	{
		Map<String, String> inParameters = new HashMap<String,String>();
		// The key "criterion" is also used by buildErrorCriteriaNotEnabledException, so both
		// errors expose the criterion in the same way.
		inParameters.put("criterion", inCriterionMandatory);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorMissingCriterionInXML,"The XML that we want to apply does not contain a mandatory criterion: " + inCriterionMandatory,inParameters);
	}
	
	public static CfgException buildErrorIncorrectCriteriaToEnableException(String inCriteriaInput)
	{
		Map<String, String> inParameters = new HashMap<String,String>();
		// The rejected input is kept exactly as received, under "criteria", and is also repeated
		// in the message.
		inParameters.put("criteria", inCriteriaInput);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorIncorrectCriteriaToEnable,"The criteria to be enabled are incorrect (" + inCriteriaInput + "), there should only be the criterion 'VARIANT'",inParameters);
	}
	
	/**
	 * @param inFieldName name of the field that is missing
	 */
	public static CfgException buildMissingParameterInWebServiceException(String inFieldName)
	{
		// This method and buildIncorrectParameterValueInWebServiceException both store the field
		// name under "key"; only the error code and the message differ.
		Map<String, String> inParameters = new HashMap<String,String>();
		inParameters.put("key", inFieldName);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorMissingParameterInWebService,"Missing parameter " + inFieldName + ". Please include all required parameters when making the request", inParameters);
	}
	
	/**
	 * @param inFieldName name of the field that has an incorrect value
	 */
	public static CfgException buildIncorrectParameterValueInWebServiceException(String inFieldName)
	{
		Map<String, String> inParameters = new HashMap<String,String>();
		inParameters.put("key", inFieldName);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorIncorrectParameterValueInWebService,"Wrong parameter value for " + inFieldName + ". Please include a valid parameter value when making the request.", inParameters);
	}
	
	/**
	 * @param inContextPIDToRemove PID of the context detached
	 */
	public static CfgException buildErrorFilterableUsingContextException(String inContextPIDToRemove)
	{
		Map<String, String> inParameters = new HashMap<String,String>();
		// The PID stored under "pid" is the context that the caller asked to detach, not the
		// filterable that uses it.
		inParameters.put("pid", inContextPIDToRemove);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorFilterableUsingContext,"At least one filterable has an effectivity with the context PID: " + inContextPIDToRemove + " that we want to detach. We refuse the detach context operation", inParameters);
	}
	
	public static CfgException buildErrorInputParameterException()
	{
		// No parameters are passed, so neither the message nor the parameter map says which PID is
		// not attached.
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorInputParameter,"At least one context PID to detach is not attached to the configurable",null);
	}
	
	public static CfgException buildErrorCriteriaNotEnabledException(String inCriterionMandatory)
	{
		Map<String, String> inParameters = new HashMap<String,String>();
		inParameters.put("criterion", inCriterionMandatory);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorCriteriaNotEnabled,"The configurable does not have the following criterion enabled: " + inCriterionMandatory,inParameters);
	}
	
	public static CfgException buildErrorModelNotAttachedException(String inContextPIDMandatory)
	{
		Map<String, String> inParameters = new HashMap<String,String>();
		// The value is stored under "contexts" as one string, exactly as passed; if it lists
		// several PIDs, they are not split into separate keys.
		inParameters.put("contexts", inContextPIDMandatory);
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorModelNotAttached,"The configurable does not have all of the following contexts attached: " + inContextPIDMandatory,inParameters);
	}
	
	public static CfgException buildErrorReadOnlyModeException()
	{
		// The message has no variable part, so the parameter map is null.
		return CfgException.buildForNlsNotTranslatedYet(EnumCfgException.ErrorReadOnlyMode,"The expression context has been loaded with the 'read-only' mode due to P&O restriction",null);
	}
}
