/*
 * Turns configuration revision content results into JSON reply builders for the authoring
 * services. Each static method first writes the request's version and configuration revision
 * identifier. It then adds optional sections chosen by boolean flags: change definitions split
 * into local and inherited change actions, or instance identifiers split into local and inherited.
 * Both methods share one builder factory and bracket their work with ConfigTrace entry and exit
 * calls under a single trace key. The returned builder is left unbuilt, so the caller can still
 * add fields before building it.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services.output;

import com.lanvebex.plm.configrevision.itf.ConfigurationRevisionChangeDefinition;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision.ConfigurationRevisionInstanceDefinition;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class AuthoringServicesOutputBuilder {
	
	/**
	 * Trace key used for tracing
	 */
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler"; //$NON-NLS-1$
	
	/**
	 * Shared factory for JSON builders
	 */
	private static JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);

	/**
	 * Fills the reply from contentChangeDefinitionMap, reading only each definition's change
	 * action identifier, status and implicit list; the map keys themselves are never written.
	 * Example: with bLocalChanges true and bInheritedChanges false, an Explicit entry becomes
	 * {identifier, implicitChangeAction:[...]} under localChangeAction, an Inherited entry goes to
	 * the else trace, and inheritedChangeAction is left out. ctx and configRev are read only when
	 * bLocalInstances is true.
	 */
	public static JsonObjectBuilder getOutputBuilder_DefineConfigRevContentByChanges(Context ctx, String version, String sConfRevPID, boolean bLocalChanges, boolean bInheritedChanges, boolean bLocalInstances, Map<String, ConfigurationRevisionChangeDefinition> contentChangeDefinitionMap, IConfigurationRevision configRev) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getOutputBuilder_DefineConfigRevContentByChanges");
		JsonObjectBuilder jsonOutput = JsonBuilderFactoryObj.createObjectBuilder();
		try {
			jsonOutput.add("version", version);
			jsonOutput.add("configRevision", sConfRevPID);
			if(bLocalChanges || bInheritedChanges) {
				JsonObjectBuilder changeDefintionJsonObj = JsonBuilderFactoryObj.createObjectBuilder();
				JsonArrayBuilder localChangeActionJsonArray = JsonBuilderFactoryObj.createArrayBuilder();
				JsonArrayBuilder inheritedChangeActionJsonArray = JsonBuilderFactoryObj.createArrayBuilder();
				
				for(String key:contentChangeDefinitionMap.keySet()) {
					
					ConfigurationRevisionChangeDefinition changeDefintion = contentChangeDefinitionMap.get(key);
					String changeActionPID = changeDefintion.ChangeActionPID;
					// The status is compared through its string form, so only a status whose
					// toString is exactly "Explicit" or "Inherited" reaches a branch that writes
					// output.
					String sChangeActionStatus = changeDefintion.ChangeActionStatus.toString();
					ConfigTrace.Trace(strTraceKey, "Change Action PID - "+changeActionPID + ", Change Action Status - " + sChangeActionStatus);
					
					if("Explicit".equals(sChangeActionStatus) && bLocalChanges) {
						List<String> listOfImplicitChangeActionPIDs = changeDefintion.listOfImplicitChangeActionPIDs;
						ConfigTrace.Trace(strTraceKey, "Implicit Change Actions - "+listOfImplicitChangeActionPIDs.toString());
						
						JsonArrayBuilder implicitChangeActionJsonArray = JsonBuilderFactoryObj.createArrayBuilder();
						for(String sImplicitChA : listOfImplicitChangeActionPIDs) {
							implicitChangeActionJsonArray.add(sImplicitChA);
						}
						
						JsonObjectBuilder chaJsonObj = JsonBuilderFactoryObj.createObjectBuilder();
						chaJsonObj.add("identifier", changeActionPID);
						chaJsonObj.add("implicitChangeAction", implicitChangeActionJsonArray.build());
						localChangeActionJsonArray.add(chaJsonObj.build());
					}else if("Inherited".equals(sChangeActionStatus) && bInheritedChanges) {
						inheritedChangeActionJsonArray.add(changeActionPID);
					}else {
						ConfigTrace.Trace(strTraceKey, "Change Action status is not correct. It should be either \"Explicit\" or \"Inherited\".");
					}
					
				}
				// Each array is written only when its flag is set, so a disabled category is
				// absent from changeDefinition, while an enabled category with no matching entries
				// is written as [].
				if(bLocalChanges) {
					changeDefintionJsonObj.add("localChangeAction", localChangeActionJsonArray.build());
				}
				if(bInheritedChanges) {
					changeDefintionJsonObj.add("inheritedChangeAction", inheritedChangeActionJsonArray.build());
				}
				jsonOutput.add("changeDefinition", changeDefintionJsonObj.build());
			}
			if(bLocalInstances) {
				JsonArrayBuilder instancePIDJsonArray = JsonBuilderFactoryObj.createArrayBuilder();
				// Only the keys of the instance-based content map are used, giving a flat array of
				// instance identifiers in the map's iteration order.
				Set<String> instances = configRev.getContentInstanceBased(ctx).keySet();
				ConfigTrace.Trace(strTraceKey, "Instance Physicalids - "+instances.toString());
				
				for(String key:instances) {
					instancePIDJsonArray.add(key);
				}
				jsonOutput.add("instanceDefinition", instancePIDJsonArray.build());
			}
		}catch(Exception e) {
			// Traces the message and the exception, then rethrows it unchanged; the finally block
			// still emits the trace exit.
			ConfigTrace.Trace(strTraceKey, "ERROR - "+ e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonOutput;
	}
	
	/**
	 * Splits contentByInstancesMap by value: keys marked New become {identifier:key} objects, keys
	 * marked Inherited become bare strings, and any other value is dropped without a trace. For
	 * example, {a:New, b:Inherited} with both flags true gives instanceDefinition
	 * {"contentByLocalInstances":[{"identifier":"a"}],"contentByInheritedInstances":["b"]}. ctx is
	 * not read here.
	 */
	public static JsonObjectBuilder getOutputBuilder_DefineContentByInstances(Context ctx, String version, String sConfRevPID, boolean bLocalInstances, boolean bInheritedInstances, Map<String, ConfigurationRevisionInstanceDefinition> contentByInstancesMap) throws Exception{
		ConfigTrace.TraceIn(strTraceKey, "getOutputBuilder_DefineContentByInstances");
		JsonObjectBuilder jsonObject = JsonBuilderFactoryObj.createObjectBuilder();
		try {
			jsonObject.add("version", version);
			jsonObject.add("configRevision", sConfRevPID);
			if(bLocalInstances || bInheritedInstances) {
				JsonObjectBuilder instanceDefinitionObj = JsonBuilderFactoryObj.createObjectBuilder();
				JsonArrayBuilder localInstancesJsonArray = JsonBuilderFactoryObj.createArrayBuilder();
				JsonArrayBuilder inheritedInstancesJsonArray = JsonBuilderFactoryObj.createArrayBuilder();
				for(String key:contentByInstancesMap.keySet()) {
					ConfigurationRevisionInstanceDefinition instanceDefinitionObject = contentByInstancesMap.get(key);
					if(instanceDefinitionObject == ConfigurationRevisionInstanceDefinition.New && bLocalInstances) {
						JsonObjectBuilder localJsonObj = JsonBuilderFactoryObj.createObjectBuilder();
						localJsonObj.add("identifier", key);
						localInstancesJsonArray.add(localJsonObj);
						
					}else if(instanceDefinitionObject == ConfigurationRevisionInstanceDefinition.Inherited && bInheritedInstances) {
						inheritedInstancesJsonArray.add(key);
					}
				}
				if(bLocalInstances) {
					instanceDefinitionObj.add("contentByLocalInstances", localInstancesJsonArray.build());
				}
				if(bInheritedInstances) {
					instanceDefinitionObj.add("contentByInheritedInstances", inheritedInstancesJsonArray.build());
				}
				jsonObject.add("instanceDefinition", instanceDefinitionObj.build());
			}
		}catch(Exception e) {

			// This method has no finally block, so the trace exit is emitted here before
			// rethrowing and again on the normal path at the end.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);	
		return jsonObject;
	}
	
}
