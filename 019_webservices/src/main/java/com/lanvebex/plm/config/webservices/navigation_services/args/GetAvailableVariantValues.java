package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Parses and validates the JSON input of the available variant values service in the constructor.
 * Any invalid field throws with a message read from the ConfigWebServicesStringResource bundle in
 * the context locale.
 */
public class GetAvailableVariantValues {

	private static final String strTraceKey   = "ConfigWebServicesModeler";

	/**
	 * Version of the services used as input arguments 
	 */
	private String strVersion = null; 

	/**
	 * Reference PID of the variant
	 */
	private String strReferencePID = null; 

	/**
	 *  If work under is a AC then compiled from (work under) of that AC is used as reference 
	 */
	private String strWorkUnderCompiledForm = null; 

	/**
	 *  inputs instance compiled form 
	 */
	private Map<String, String> mapOfInstancePIDWithEffCompForm = new HashMap<>(); 
	
	/**
	 *  model object 
	 */
	private Set<String> setModelPIDs = new HashSet<>();
	
	/**
	 * Change/Authoring Context PID
	 */
	private String strChangeORAuthContextPID = null;

	/**
	 * set of instance to get effectivity compiled form 
	 */
	private Set<String> setOfInstancesToGetCompiledForm = new HashSet<>();
	
	
	public GetAvailableVariantValues(final Context context, final String input) throws Exception {

		ConfigTrace.TraceIn(strTraceKey, "GetAvailableVariantValues");
		ConfigWebServicesHelper configWebservicesHelper = new ConfigWebServicesHelper(); 
		try {
			
			// retrieve change orderID from context 
			String changeORderId = context.getCustomData("Change Id");
			// retrieve authoring context ID from context 
			String authoringContextID = context.getCustomData("AuthoringContextID");
			
			// A change id takes precedence over an authoring context ID. When neither is set, or
			// both are empty, the PID stays null.
			if(changeORderId != null && !changeORderId.isEmpty()) {
				strChangeORAuthContextPID =changeORderId;
			}else if(authoringContextID != null && !authoringContextID.isEmpty()) {
				strChangeORAuthContextPID = authoringContextID; 
			}

			

			JsonObject jsonInputArgument = configWebservicesHelper.getJsonObjectFromJsonString(input);

			// version parameter should be present 
			if (!jsonInputArgument.containsKey("version")) {
				throw (new Exception(
						EnoviaResourceBundle.getProperty(context,
								"ConfigWebServicesStringResource",
								context.getLocale(),
								"Error.AttributeVersionIsNotPresent")));
			}
			
			// getString throws ClassCastException when the value is not a JSON string, so such
			// input reaches the catch with that exception instead of a bundle message.
			strVersion = jsonInputArgument.getString("version");			
			
			// supported version is 1.0 
			if(!"1.0".equals(strVersion)) {
				throw (new Exception(
						EnoviaResourceBundle.getProperty(context, 
								"ConfigWebServicesStringResource",
								context.getLocale(),
								"Error.AttributeVersionIsInvalid")));
			}
			
			// reference PID should be present 
			if (!jsonInputArgument.containsKey("referencePID")) {
				throw (new Exception(
						EnoviaResourceBundle.getProperty(context, 
								"ConfigWebServicesStringResource",
								context.getLocale(),
								"Error.AttributeVersionReferencePIDNotPresent")));
			}
			

			strReferencePID = jsonInputArgument.getString("referencePID");

			if( strReferencePID == null || strReferencePID.isEmpty()) {
				throw (new Exception(
						EnoviaResourceBundle.getProperty(context, 
								"ConfigWebServicesStringResource",
								context.getLocale(),
								"Error.AttributeVersionReferencePIDNotInvalid")));
			}
			
			// parameter work under compiled form is optional 
			// if it is present then it should not be empty 
			if(jsonInputArgument.containsKey("workUnderCompiledForm")) {
				
				// Optional, but when the key is present its value must be non-empty. When the key
				// is absent the field stays null.
				strWorkUnderCompiledForm = jsonInputArgument.getString("workUnderCompiledForm");
				
				if(strWorkUnderCompiledForm == null || strWorkUnderCompiledForm.isEmpty()) {
					throw (new Exception(
							EnoviaResourceBundle.getProperty(context, 
									"ConfigWebServicesStringResource",
									context.getLocale(),
									"Error.AttributeWorkUnderCompiledForm")));
				}
				
			}
			
			//instance PID and compiled form are optional parameter in input
			// If instance are present then each instance PID should be mandatorily present in input instance group  
			// If compiled form is empty then we do not throw error 
			if(jsonInputArgument.containsKey("instances")) {

				JsonArray jsaInputInstanceGroup = jsonInputArgument.getJsonArray("instances");

				// An empty instances array is accepted and records nothing.
				if(jsaInputInstanceGroup != null && !jsaInputInstanceGroup.isEmpty()) {

					for (int indexOfInstanceElement = 0; indexOfInstanceElement < jsaInputInstanceGroup.size(); indexOfInstanceElement++) {

						// Each element must be a JSON object, otherwise getJsonObject throws
						// ClassCastException.
						JsonObject instanceElementObject = jsaInputInstanceGroup.getJsonObject(indexOfInstanceElement);

						// instancePID should be present in each instance element 
						if (!instanceElementObject.containsKey("instancePID")) {
							throw (new Exception(
									EnoviaResourceBundle.getProperty(context,
											"ConfigWebServicesStringResource",
											context.getLocale(),
											"Error.AttributeInstancePIDNotPresent")));
						}

						String strInstancePID = instanceElementObject.getString("instancePID");
						
						if( strInstancePID == null || strInstancePID.isEmpty()) {
							throw (new Exception(
									EnoviaResourceBundle.getProperty(context,
											"ConfigWebServicesStringResource",
											context.getLocale(),
											"Error.AttributeInstancePIDNotValid")));
						}

						// compiled form key should be present 
						if (!instanceElementObject.containsKey("effectivityCompiledForm")) {
							throw (new Exception(
									EnoviaResourceBundle.getProperty(context,
											"ConfigWebServicesStringResource",
											context.getLocale(),
											"Error.AttributeEffectivityCompiledFormNotPresent")));
						}


						// compiled form can be empty so no need to throw error for that but in this case we need to go to the instance have and get the compiled form 
						String strEffectivityCompiledForm = instanceElementObject.getString("effectivityCompiledForm");


						// If compiled form is present in input then retain it as it is (won't ask for effectivity binary again)
						// else consider this as instance for which compiled form should be returned for. 
						if(strEffectivityCompiledForm != null &&  !strEffectivityCompiledForm.isEmpty()) {
							// The "No Effectivity" marker is stored as an empty compiled form. The
							// instance then counts as known and is not queued for fetching.
							if("No Effectivity".equals(strEffectivityCompiledForm)) {
								mapOfInstancePIDWithEffCompForm.put(strInstancePID, "");
							}else {
								// If a PID is repeated with forms, the later form overwrites the
								// earlier one. A PID given once with a form and once without lands
								// in both the map and the set.
								mapOfInstancePIDWithEffCompForm.put(strInstancePID, strEffectivityCompiledForm);
							}
						}else {
							// An empty compiled form means the caller has none, so the PID is
							// queued to get its compiled form.
							setOfInstancesToGetCompiledForm.add(strInstancePID);
						}
					}
				}
			}
			
			
			if(jsonInputArgument.containsKey("modelPIDs")) {

				JsonArray jsaModelPIDGroup = jsonInputArgument.getJsonArray("modelPIDs");

				if(jsaModelPIDGroup != null && ! jsaModelPIDGroup.isEmpty()) {

					for (int indexValue = 0; indexValue < jsaModelPIDGroup.size(); indexValue++) {

						String strModelPID = jsaModelPIDGroup.getString(indexValue);

						if(strModelPID == null || strModelPID.isEmpty()) {
							throw(new Exception(
									EnoviaResourceBundle.getProperty(context,
											"ConfigWebServicesStringResource",
											context.getLocale(),
											"Error.AtleastOneModelPIDIsNullOREmpty")));
						}

						// Duplicate model PIDs collapse into one entry.
						setModelPIDs.add(strModelPID);
					
					}
				
				}
			
			}
			
		}catch(Exception exception) {
			ConfigTrace.Trace(strTraceKey, exception);
			// Rethrown unchanged; the finally block closes the trace on both paths.
			throw exception;
			
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
			
		}
		
	}
	
	/**
     * <i>Getter : </i>Returns config service version. 
     *
     * @return version to be used by service.
     */
	public String getVersion() {
		return strVersion;
	}
	
	/**
     * <i>Getter : </i>reference PID given as input.
     *
     * @return reference PID
     */
	public String getReferencePID() {
		return strReferencePID;
	}
	
	/**
     * <i>Getter : </i>compiled form of the work under object. 
     *
     * @return work under compiled form given as input
     */
	public String getWorkUnderCompiledForm() {
		return strWorkUnderCompiledForm;
	}

	/**
     * <i>Getter : </i>Input instances whose compiled form was given. 
     *
     * @return instance with compiled form
     */
	public Map<String, String> getMapOfInstanceWithEffCompilForm() {
		// Returns the internal map itself, so changes made by the caller affect this object.
		return mapOfInstancePIDWithEffCompForm;
	}
	
	/**
     * <i>Getter : </i>all model objects present in client 
     *
     * @return Model PIDs present in client
     */
	public Set<String> getModelPIDs() {
		return setModelPIDs; 
	}
	
	/**
     * <i>Getter : </i>Change Order or Authoring context object. 
     *
     * @return Change order or authoring context present in client 
     */
	public String getChangeORAuthContextPID() {
		// Null when the context carries neither a change id nor an authoring context ID.
		return strChangeORAuthContextPID; 
	}

	
	/**
     * <i>Getter : </i>instances for which the binary should be fetched. 
     *
     * @return instances
     */
	public Set<String> getInstancePIDsToGetBinary() {
		// Returns the internal set itself. It shares no PID with the map keys unless a PID was
		// repeated in the input.
		return setOfInstancesToGetCompiledForm;  
	}
}
