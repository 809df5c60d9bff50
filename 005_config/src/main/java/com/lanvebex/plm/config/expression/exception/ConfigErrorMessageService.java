package com.lanvebex.plm.config.expression.exception;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.domain.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Service providing generic error messages to unify the further management in case of localization(NLS) needs
 * 
 */

public class ConfigErrorMessageService {
    
	private static final String LOGGER = "ConfigExpressionModeler";	
	
	/**
	 * Provides a String localised message based on the errorkey provided as input
	 * 
	 * @param context 3DEXPERIENCE context
	 * @param baseName NLS string resource bundle
	 * @param key error message NLS key to retreive into the bundle
	 * @param defaultMessage error message to be used in case of NLS key missing
	 * @return NLS error message if key found, defaultMessage if no key found into the bundle
	 */
	public static String getNLSErrorMessage(Context context, String baseName, String key, String defaultMessage) {
		ConfigTrace.TraceIn(LOGGER,"getNLSErrorMessage");

		String errorMsg = defaultMessage;

		// A null bundle name or key throws NullPointerException before any lookup; defaultMessage
		// may be null.
		Objects.requireNonNull(baseName);
		Objects.requireNonNull(key);

		errorMsg = EnoviaResourceBundle.getProperty(context, baseName, context.getLocale(), key);
		// A result equal to the key is treated as a missing entry and replaced by defaultMessage.
		if (key.equals(errorMsg)) {
			errorMsg = defaultMessage;
		}

		ConfigTrace.TraceOut(LOGGER);
		return errorMsg;
	}
	
	
	/**
	 * Provides a String localized message based on the errorkey provided as input and substituting values for Map keys for the matching placeholders.
	 * 
	 * @param context 3DEXPERIENCE context
	 * @param baseName NLS string resource bundle
	 * @param key error message NLS key to retrieve into the bundle
	 * @param defaultMessage error message to be used in case of NLS key missing  or failure into substitute data
	 * @param businessObject object id to be used for data substitution
	 * @param additionalParams a Map of Key,Value pair representing placeholders to be found in the NLS message and the related substitutions
	 * @return error message 
	 */
	public static String getParameterizedNLSErrorMessage(Context context, String baseName, String key, String defaultMessage, String businessObject, Map<String, String> additionalParams) {
		ConfigTrace.TraceIn(LOGGER,"getParameterizedNLSErrorMessage");

		String errorMsg = defaultMessage;

		Objects.requireNonNull(baseName);
		Objects.requireNonNull(key);

		try {
			Map<String, String> objectData = new HashMap<>();

			// Object data is read only for a non-empty id; otherwise only additionalParams fill
			// placeholders.
			if (businessObject != null && !businessObject.isEmpty()) {
				objectData.putAll(getObjectData(context, baseName, key, businessObject));
			}

			if (additionalParams != null) {
				// Added after the object data, so a caller entry such as "name" overrides the
				// value read from the object.
				objectData.putAll(additionalParams);
			}

			// Parallel arrays in map iteration order: key i always pairs with value i.
			String[] nlsKeys = new String[objectData.size()];
			String[] nlsValues = new String[objectData.size()];
			Integer i = 0;
			for (Map.Entry<String, String> entry : objectData.entrySet()) {
				nlsKeys[i]   = entry.getKey();
				nlsValues[i] = entry.getValue();
				i++;
			}

			errorMsg = MessageUtil.getMessage(context, businessObject, key, nlsKeys, nlsValues, null, context.getLocale(), baseName);

			if (key.equals(errorMsg)) {
				errorMsg = defaultMessage;
			}

			ConfigTrace.Trace(LOGGER,"Error: "+errorMsg);

		} catch (Exception ex) {
			ConfigTrace.Trace(LOGGER,ex.getMessage());
			errorMsg = defaultMessage;
		}

		ConfigTrace.TraceOut(LOGGER);
		return errorMsg;
	}
	/**
	 * Return type, marketing name, name and revision for object Id
	 * 
	 */
	private static Map<String, String> getObjectData(Context context, String baseName, String key, String businessObject) throws Exception {

		ConfigTrace.TraceIn(LOGGER,"getObjectData");

		Map<String, String> objectData = new HashMap<>();

		BusinessObjectWithSelect businessObjectWithSelect;

		ConfigTrace.Trace(LOGGER,"objectPID: "+businessObject);
		try {
			// The map keys "type", "name", "marketingName" and "revision" are the placeholder
			// names; type is translated to the session language.
			businessObjectWithSelect = (new BusinessObject(businessObject)).select(context, StringList.asList(new String[] { "type", "name", "revision", "attribute[Marketing Name]" }), false);
			objectData.put("type"           , EnoviaResourceBundle.getTypeI18NString(context, businessObjectWithSelect.getSelectData("type"), context.getSession().getLanguage()));
			objectData.put("name"           , businessObjectWithSelect.getSelectData("name"));
			objectData.put("marketingName"  , businessObjectWithSelect.getSelectData("attribute[Marketing Name]"));
			objectData.put("revision"       , businessObjectWithSelect.getSelectData("revision"));
		}catch (Exception e) {
			// TraceOut runs before the rethrow so the trace entry and exit stay paired.
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return objectData;
	}

}
