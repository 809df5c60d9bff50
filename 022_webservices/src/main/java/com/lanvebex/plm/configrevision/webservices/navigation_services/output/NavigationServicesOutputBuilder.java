/*
 * Turns results computed elsewhere into Jakarta JSON response builders for the navigation
 * services. Each public method starts its object with the "version" it is given, then adds
 * sections whose entries are objects keyed by "identifier", and returns the unbuilt
 * JsonObjectBuilder so the caller can still add to it. All methods share one static
 * JsonBuilderFactory and open and close a ConfigTrace entry under a single trace key. The order of
 * entries follows the iteration order of the supplied maps or array.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services.output;

import com.lanvebex.plm.configrevision.itf.ConfigurationRevisionChangeDefinition;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetContent;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class NavigationServicesOutputBuilder {

	/**
	 * Trace key used by every method here; it is the same literal the argument validators use.
	 */
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";
	
	/**
	 * One factory, created with a null configuration map, which the JSON API accepts, is reused
	 * for every builder these methods create.
	 */
	private static JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);
	
	/**
	 * Builds the GetContent response. A changeDefinition section appears only when local or
	 * inherited changes were requested, and an instanceDefinition section only when local or
	 * inherited instances were requested. With all four flags off, the output holds just version
	 * and configRevision.
	 */
	public static JsonObjectBuilder getOutputBuilder_GetContent(Context context, GetContent input, Map<String, ConfigurationRevisionChangeDefinition> changeDefinition, Map<String, IConfigurationRevision.ConfigurationRevisionInstanceDefinition> instanceDefinition) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey,"getOutputBuilder_GetContent");

		JsonObjectBuilder outputBuilder = JsonBuilderFactoryObj.createObjectBuilder();

		try {
			
			outputBuilder.add("version", input.getVersion());
			
			outputBuilder.add("configRevision", input.getConfigRevisionPID());
			
			if (input.getContentByLocalChange() || input.getContentByInheritedChange()) {
			
				JsonObjectBuilder objChangeDefinitionBuilder = JsonBuilderFactoryObj.createObjectBuilder();
				
				JsonArrayBuilder arrOflocalChange = JsonBuilderFactoryObj.createArrayBuilder();
				
				JsonArrayBuilder arrOfInheritedChange = JsonBuilderFactoryObj.createArrayBuilder();
				
				// Sorts each change action by its status string. "Explicit" entries become objects
				// that carry their implicit change actions, "Inherited" entries become plain
				// identifiers, and anything else, including a valid status whose flag is off, is
				// only traced. With only the local flag set, {A: Explicit with [B, C], D:
				// Inherited} yields localChangeAction [{identifier A, implicitChangeAction [B,
				// C]}], and D is dropped.
				for (String changeActionPID : changeDefinition.keySet()) {
					
					ConfigurationRevisionChangeDefinition changedefinition = changeDefinition.get(changeActionPID);
					
					// The identifier written to the output comes from the definition object, not
					// from the map key.
					String changeActionPid = changedefinition.ChangeActionPID;
					
					String changeActionStatus = changedefinition.ChangeActionStatus.toString();
					
					ConfigTrace.Trace(strTraceKey, "Change Action PID - "+changeActionPid +", Change Action Status - "+changeActionStatus);
					
					if ("Explicit".equals(changeActionStatus) && input.getContentByLocalChange()) {
						
						List<String> listOfImplicitChangeActionPIDs = changedefinition.listOfImplicitChangeActionPIDs;
						
						ConfigTrace.Trace(strTraceKey, "Implicit Change Actions - "+listOfImplicitChangeActionPIDs.toString());
						
						JsonArrayBuilder arrImplicitChangeAction  = JsonBuilderFactoryObj.createArrayBuilder();
						
						for (String implictChangeActionPID : listOfImplicitChangeActionPIDs) {
							
							arrImplicitChangeAction.add(implictChangeActionPID);
						}
						JsonObjectBuilder objChangeAction  = JsonBuilderFactoryObj.createObjectBuilder();
						
						objChangeAction.add("identifier", changeActionPid);
				
						objChangeAction.add("implicitChangeAction", arrImplicitChangeAction.build());
						
						arrOflocalChange.add(objChangeAction.build());
					} else if ("Inherited".equals(changeActionStatus) && input.getContentByInheritedChange()) {
						
						arrOfInheritedChange.add(changeActionPid);
					} else {
						
						ConfigTrace.Trace(strTraceKey,"Change Action status is not correct. It should be either \"Explicit\" or \"Inherited\".");
					}
				}
				// Arrays are attached only for the kinds that were requested. A kind that was not
				// requested is absent from the output, while a requested kind with no matches
				// appears as an empty array.
				if (input.getContentByLocalChange()) {
					
					objChangeDefinitionBuilder.add("localChangeAction", arrOflocalChange.build()); 
				}
				if (input.getContentByInheritedChange()) {
					
					objChangeDefinitionBuilder.add("inheritedChangeAction", arrOfInheritedChange.build());
				}
				
				outputBuilder.add("changeDefinition", objChangeDefinitionBuilder.build());
			}
			
			if (input.getContentByLocalInstances() || input.getContentByInheritedInstances()) {
			
				JsonObjectBuilder objInstanceDefinitionBuilder = JsonBuilderFactoryObj.createObjectBuilder();
				
				JsonArrayBuilder arrOfLocalInstance = JsonBuilderFactoryObj.createArrayBuilder();
				
				JsonArrayBuilder arrOfInheritedInstance = JsonBuilderFactoryObj.createArrayBuilder();
				
				 // Instances classified as New go to localInstances, and those classified as
				 // Inherited go to inheritedInstances, each only when requested. Any other
				 // classification is skipped without a trace message.
				 for (String instancePID: instanceDefinition.keySet()) {
					 
					  IConfigurationRevision.ConfigurationRevisionInstanceDefinition instnaceDef = instanceDefinition.get(instancePID);
					  if (instnaceDef == IConfigurationRevision.ConfigurationRevisionInstanceDefinition.New && input.getContentByLocalInstances()) 
						  arrOfLocalInstance.add(instancePID);
					  else if (instnaceDef == IConfigurationRevision.ConfigurationRevisionInstanceDefinition.Inherited && input.getContentByInheritedInstances())
						  arrOfInheritedInstance.add(instancePID);
				}
				
				if (input.getContentByLocalInstances()) {
					
					objInstanceDefinitionBuilder.add("localInstances", arrOfLocalInstance.build()); 
				}
				if (input.getContentByInheritedInstances()) {
					
					objInstanceDefinitionBuilder.add("inheritedInstances", arrOfInheritedInstance.build());
				}				
					
				outputBuilder.add("instanceDefinition", objInstanceDefinitionBuilder.build());
			}
		} finally {
			
			ConfigTrace.TraceOut(strTraceKey);
		}
		return outputBuilder;
	}
	
	/**
	 * Lists relevant change actions under "relevantChangeActions". When implicitChangeAction is
	 * true, each entry also carries its implicit change actions; otherwise only identifiers are
	 * written.
	 */
	public static JsonObjectBuilder getOutputBuilder_GetRelevantChanges(Context context, String version, boolean implicitChangeAction, Map<String, List<String>> listOfRelvantChanges) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey,"getOutputBuilder_GetRelevantChanges");

		JsonObjectBuilder outputBuilder = JsonBuilderFactoryObj.createObjectBuilder();

		try {
			
			outputBuilder.add("version", version);
			
			JsonArrayBuilder arrOfJsonObjBuilderResources = JsonBuilderFactoryObj.createArrayBuilder();
			
			// A null map yields an empty relevantChangeActions array rather than leaving the key
			// out.
			if (listOfRelvantChanges != null) {
			
				Set<String> keySet = listOfRelvantChanges.keySet();
				
				for (String changeActionPhysicalId : keySet) {
					
					JsonObjectBuilder jsonObjBuilderResource = JsonBuilderFactoryObj.createObjectBuilder();
					
					jsonObjBuilderResource.add("identifier", changeActionPhysicalId);
					
					ConfigTrace.Trace(strTraceKey, "Relevant Change Action Physicalid - "+changeActionPhysicalId);
					
					if (implicitChangeAction) {
										
						List<String> implChangeActions = listOfRelvantChanges.get(changeActionPhysicalId);
						
						ConfigTrace.Trace(strTraceKey, "Implicit Change Actions - "+implChangeActions);
						
						JsonArrayBuilder arrOfJsonObjBuilderImplicitChangeActions = JsonBuilderFactoryObj.createArrayBuilder();
						
						// A key mapped to null still gets an empty implicitChangeAction array, so
						// the field is present on every entry when the flag is set.
						if (implChangeActions != null) {
							
							for (String implChangeActionPhysicalId : implChangeActions) {
								
								arrOfJsonObjBuilderImplicitChangeActions.add(implChangeActionPhysicalId);
							}	
						}
						jsonObjBuilderResource.add("implicitChangeAction", arrOfJsonObjBuilderImplicitChangeActions.build());
					}
					arrOfJsonObjBuilderResources.add(jsonObjBuilderResource.build());
				}
			}
			outputBuilder.add("relevantChangeActions", arrOfJsonObjBuilderResources.build());
		
		} catch(Exception exception) {
			
			// A failure is traced with its message and stack, then rethrown unchanged, after which
			// finally closes the trace.
			ConfigTrace.Trace(strTraceKey,"ERROR - "+exception.getMessage());
			ConfigTrace.Trace(strTraceKey,exception);
			throw exception;
		
		} finally {
			
			ConfigTrace.TraceOut(strTraceKey);
		}
		return outputBuilder;
	}

	/**
	 * Writes one resource object per map key, holding the filterable physical id as identifier and
	 * its configuration revision ids as configRevisions. A null map produces an empty resources
	 * array.
	 */
	public static JsonObjectBuilder getOutputBuilder_GetConfigRevForListOfFilterables(Context context, String version, Map<String, List<String>> resource2ConfigRevMap) throws Exception {
		
		ConfigTrace.TraceIn(strTraceKey,"getOutputBuilder_GetConfigRevForListOfFilterables");

		JsonObjectBuilder output = JsonBuilderFactoryObj.createObjectBuilder();

		try {
		
			output.add("version", version);
			
			JsonArrayBuilder resourcesBuilder = JsonBuilderFactoryObj.createArrayBuilder();
		
			if (resource2ConfigRevMap != null) {
				Set<String> phyIds = resource2ConfigRevMap.keySet();
				for (String physicalid : phyIds){
					JsonObjectBuilder resourceBuilder = JsonBuilderFactoryObj.createObjectBuilder();
					resourceBuilder.add("identifier", physicalid);
					List<String> configRevPhyIDs = resource2ConfigRevMap.get(physicalid);
					JsonArrayBuilder arrBuilderConfigRevIDs = JsonBuilderFactoryObj.createArrayBuilder();
					for (String configRevPhysicalId : configRevPhyIDs){
						arrBuilderConfigRevIDs.add(configRevPhysicalId);
					}
					// The object builder builds the nested array builder itself, so no explicit
					// build call is needed, and the same holds when adding resourceBuilder to the
					// array.
					resourceBuilder.add("configRevisions", arrBuilderConfigRevIDs);
					resourcesBuilder.add(resourceBuilder);
				}
			}
			
			output.add("resources", resourcesBuilder.build());
		} finally {
			
			ConfigTrace.TraceOut(strTraceKey);
		}
		return output;
	}

	/**
	 * Reports, for each requested id, whether the map lists at least one configuration revision
	 * for it. Ids that are not map keys also get an error message.
	 */
	public static JsonObjectBuilder getOutputBuilder_InstancesBelongToFrozenConfigRev(Context context, String version, String[] physicalids, Map<String, List<String>> resource2ConfigRevMap) throws Exception{
		
		ConfigTrace.TraceIn(strTraceKey ,"getOutputBuilder_InstancesBelongToFrozenConfigRev");
		
		JsonObjectBuilder output = JsonBuilderFactoryObj.createObjectBuilder();
		
		try {
			
			output.add("version", version);
			JsonArrayBuilder resourcesBuilder = JsonBuilderFactoryObj.createArrayBuilder();
			// Entries follow the input array, so a repeated id yields repeated entries.
			for (int i=0; i< physicalids.length; i ++){
				String physicalid= physicalids[i];
				
				// Status defaults to "No" and becomes "Yes" only when the id is a map key with a
				// non-empty list. For ids [P1, P2, P3] and map {P1: [R1], P2: []}, P1 is Yes, P2
				// is No, and P3 is No with an errorMessage because it is not a key.
				String status = "No";
				String errorMsg = "";
				
				JsonObjectBuilder resourceBuilder = JsonBuilderFactoryObj.createObjectBuilder();
				if (resource2ConfigRevMap.containsKey(physicalid)){
					if (resource2ConfigRevMap.get(physicalid).size() > 0) {
						status = "Yes";
					}	
				} else {
					errorMsg = "This physical id is not valid or not a type of filterable.";
				}
				
				resourceBuilder.add("identifier", physicalid);
				resourceBuilder.add("status", status);
				
				ConfigTrace.Trace(strTraceKey,"Instance physicalid - "+physicalid);
				ConfigTrace.Trace(strTraceKey,"Status - "+status);
				
				// The errorMessage field is written only for ids absent from the map, so an id
				// present with an empty list carries no message.
				if(errorMsg != null && !errorMsg.isEmpty()) {
					
					resourceBuilder.add("errorMessage", errorMsg);
					ConfigTrace.Trace(strTraceKey,"Error Message - "+errorMsg);
				}
				resourcesBuilder.add(resourceBuilder.build());
			}
			output.add("resources", resourcesBuilder.build());
		
		} catch(Exception exception) {
			
			ConfigTrace.Trace(strTraceKey,"ERROR - "+exception.getMessage());
			ConfigTrace.Trace(strTraceKey,exception);
			throw exception;
		
		} finally {
			
			ConfigTrace.TraceOut(strTraceKey);
		}
		return output;
	}

    /**
     * Pairs each resource physical id with its next-gen filter string under "resources", with one
     * object per map key. The version is added before the array.
     */
    public static JsonObjectBuilder getOutputBuilder_GetNextGenFilter(Context ctx, String version, Map<String, String> nextGenFiltersForresources) throws Exception{
        ConfigTrace.TraceIn(strTraceKey,"getOutputBuilder_GetNextGenFilter");
        JsonObjectBuilder outputBuilder = JsonBuilderFactoryObj.createObjectBuilder();
        outputBuilder.add("version", version);
        JsonArrayBuilder arrOfJsonObjBuilderResources = JsonBuilderFactoryObj.createArrayBuilder();
        for (String physicalId: nextGenFiltersForresources.keySet()){
            JsonObjectBuilder jsonObjBuilderResource = JsonBuilderFactoryObj.createObjectBuilder();
            jsonObjBuilderResource.add("identifier", physicalId);
            jsonObjBuilderResource.add("nextGenFilter", nextGenFiltersForresources.get(physicalId));
            arrOfJsonObjBuilderResources.add(jsonObjBuilderResource);
        }
        outputBuilder.add("resources", arrOfJsonObjBuilderResources.build());

        ConfigTrace.TraceOut(strTraceKey);
        return outputBuilder;
    }

}
