/*
 * Builds JSON answers for navigation web services about the xRevision graphs and effectivity
 * expressions of configured references. One path turns each instance id into a configured entity
 * and gathers its attached graph, scopes, primary-reference flag, graph status and allocation, and
 * variant criteria state into one JSON object per id. The other path builds one list of
 * filterables for all ids, asks it for evolution and variant effectivities, reduces the results to
 * a string map per id, and then turns that map into JSON per id. Each method traces entry and exit
 * under one shared key and logs exceptions before rethrowing them, but the two effectivity readers
 * turn a failed fetch into an ERROR status instead.
 */
package com.lanvebex.plm.config.webservices.navigation_services;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetMultipleConfigurationContextInfoArgs;
import com.lanvebex.plm.config.webservices.navigation_services.args.GetMultipleFilterableObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Its only fields are a JSON builder factory and a helper object; every result is built in local
 * builders and returned, so nothing carries over from one call to the next.
 */
public class xRevisionNavigationServicesJsonUtilities {

	/**
	 * Passing null as the configuration map gives a factory with default settings; it creates
	 * every array and object builder in this class.
	 */
	private JsonBuilderFactory jsonBuilderFactoryObj = Json.createBuilderFactory(null);
	/**
	 * Trace key shared by every TraceIn, Trace and TraceOut call in this class, so all of its
	 * trace output appears under one key.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";
	/**
	 * Name of the resource bundle from which the localized message for a non-configurable
	 * reference is read.
	 */
	private static final String STR_RESOURCE = "ConfigWebServicesStringResource";
	/**
	 * Helper used for two batch calls: reading the attributes of scope objects and building the
	 * bus connections that the effectivity factory needs.
	 */
	private ConfigWebServicesHelper servicesHelperObj = new ConfigWebServicesHelper();


	
	
	/**
	 * Answers YES when the configured entity for the id has a non-empty attached xRevision id and
	 * NO otherwise; an id for which the factory returns no entity also yields NO rather than an
	 * error.
	 */
	public String hasXRevisionGraph(Context i_context, String i_instanceId) throws Exception {
		String strMethodName = "hasXRevisionGraph";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		String strHasxRevisionGraph = "";
		try {
			IConfiguredEntitiesFactory configuredEntityFactoryObj=ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(i_context);	
			IConfiguredEntity context=configuredEntityFactoryObj.CreateConfiguredEntity(i_context, i_instanceId);		
			// A null entity maps to a null id here, so a non-configurable reference falls into the
			// NO branch below instead of throwing.
			String strAttachedxRevisionId = context == null ? null : context.getAttachedxRevision(i_context);	
			if(strAttachedxRevisionId == null || strAttachedxRevisionId.isEmpty())
				strHasxRevisionGraph ="NO";
			else
				strHasxRevisionGraph ="YES";
			
		}catch(Exception e) {
			// Only the message is traced; the exception itself is rethrown unchanged to the
			// caller.
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		}finally {
			// Runs on both success and failure, so each TraceIn is matched by a TraceOut.
			ConfigTrace.TraceOut(strTraceKey);
		}
		return strHasxRevisionGraph;
	}
	
	/**
	 * Produces one JSON object per input id, in list order, so a duplicate id yields a duplicate
	 * entry. The first exception from any id aborts the whole call and no partial array is
	 * returned.
	 */
	public JsonArray getXRevisionInformation(Context i_context, List<String> i_instanceIds, GetMultipleConfigurationContextInfoArgs i_GetMultipleConfigurationContextInfoArgsObj) throws Exception {
		String strMethodName = "getXRevisionInformation";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		
		JsonArrayBuilder jsonOutputArrayBuilderObj = jsonBuilderFactoryObj.createArrayBuilder();
		
		IConfiguredEntitiesFactory configuredEntityFactoryObj=ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(i_context);
		// The model-mask flag decides whether attached scopes come with their attributes; it is
		// read once and applies to every id.
		boolean bModelMask = i_GetMultipleConfigurationContextInfoArgsObj.isModelMask();
		
		
		
		try {
			for(String strInstanceId : i_instanceIds) {
				JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
				IConfiguredEntity configEntityObj = configuredEntityFactoryObj.CreateConfiguredEntity(i_context, strInstanceId);
				// A null entity means the reference is not configurable. The entry then carries
				// only errorCode 141 and a localized errorMessage, with no referencePID, so such
				// an entry can be matched to its id only by its position in the array.
				if(configEntityObj == null) {
					ConfigTrace.Trace(strTraceKey, "The referrence " + strInstanceId + " is non configurable.");
					jsonOutputObjectBuilderObj.add("errorCode", 141);
					jsonOutputObjectBuilderObj.add("errorMessage", EnoviaResourceBundle.getProperty(i_context, STR_RESOURCE, i_context.getLocale(), "Error.xRevision.ReferenceNotConfigurable"));
					// The error entry is added before skipping, which keeps the array as long as
					// the input list.
					jsonOutputArrayBuilderObj.add(jsonOutputObjectBuilderObj.build());
					continue;
				}
				jsonOutputObjectBuilderObj.add("referencePID", strInstanceId);
				jsonOutputObjectBuilderObj.add("xRevisionGraph", getXRevisionGraphInfo(i_context, configEntityObj));
				jsonOutputObjectBuilderObj.add("attachedScopes", getAttachedScopes(i_context, configEntityObj, bModelMask));
				// Graph-related flags use Yes and No, unlike the YES and NO of hasXRevisionGraph.
				String strIsPrimaryReference = configEntityObj.isPrimaryReference(i_context) ? "Yes" : "No";
				jsonOutputObjectBuilderObj.add("primaryReferenceForGraph", strIsPrimaryReference);
				// One graph status lookup feeds two fields: the pair key becomes
				// onlyReferenceForGraph and the pair value becomes graphAllocation.
				Pair<String, String> GraphStatusAndAllocationObj = getGraphStatusAndAllocation(i_context, configEntityObj);
				jsonOutputObjectBuilderObj.add("onlyReferenceForGraph", GraphStatusAndAllocationObj.getKey());
				jsonOutputObjectBuilderObj.add("graphAllocation", GraphStatusAndAllocationObj.getValue());
				jsonOutputObjectBuilderObj.add("variantCriteria", isVariantCriteriaEnabled(i_context, configEntityObj));
				jsonOutputArrayBuilderObj.add(jsonOutputObjectBuilderObj.build());
			}
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonOutputArrayBuilderObj.build();
	}

	/**
	 * Returns an object with the physicalid and name of the attached xRevision graph. Both are
	 * empty strings when no graph is attached, so the JSON always has both members.
	 */
	private JsonObject getXRevisionGraphInfo(Context i_context, IConfiguredEntity configEntityObj) throws Exception{
		String strMethodName = "getXRevisionGraphInfo";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		
		JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
		IxRevisionGraphFactory ixRevisionGraphFactoryObj = xRevisionGraphFactory.getIxRevisionGraphFactory(i_context);
		try {
			String strxRevisionId = configEntityObj.getAttachedxRevision(i_context);
			// Null is normalized to empty so that physicalid can be added, since a JSON object
			// builder rejects a null string value.
			strxRevisionId = strxRevisionId == null ? "" : strxRevisionId;
			String strxRevisionName = "";
			if(strxRevisionId != null && !strxRevisionId.isEmpty()) {
				Set<String> renxRevisionGraphPIDs = new HashSet<String>();
				renxRevisionGraphPIDs.add(strxRevisionId);
				// The graph master is fetched through a batch API with a one-element set and then
				// read back from the result under the same id.
				Map<String ,IxRevisionGraphMaster> tempMap = ixRevisionGraphFactoryObj.retrieveGraphMasters(i_context, renxRevisionGraphPIDs);
				strxRevisionName = tempMap.get(strxRevisionId).getDisplayName(i_context);
			}
			jsonOutputObjectBuilderObj.add("physicalid", strxRevisionId);
			jsonOutputObjectBuilderObj.add("name", strxRevisionName);
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonOutputObjectBuilderObj.build();
	}
	
	/**
	 * Lists each scope id of the entity as an object with modelPID. With bModelMask set, each
	 * object also carries the results member of that scope's attributes. A null or empty scope map
	 * gives an empty array.
	 */
	private JsonArray getAttachedScopes(Context i_context, IConfiguredEntity configEntityObj, boolean bModelMask) throws Exception{
		String strMethodName = "getAttachedScopes";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		
		JsonArrayBuilder jsonOutputArrayBuilderObj = jsonBuilderFactoryObj.createArrayBuilder();
		try {
			Map<String, String> attachedScopesMap = configEntityObj.getScope(i_context);
			if(attachedScopesMap != null && !attachedScopesMap.isEmpty()) {
				// Attributes for all scopes are fetched in one helper call before the loop;
				// without the mask an empty map is used and never read.
				Map<String , JsonObject> attributesMap = bModelMask ? servicesHelperObj.getObjectAttributes(i_context, new ArrayList<String>(attachedScopesMap.keySet())) : new HashMap<String, JsonObject>();
				// Only the keys of the scope map are used, and the array follows the map's
				// iteration order.
				for(String strScopePID : attachedScopesMap.keySet()) {
					JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
					jsonOutputObjectBuilderObj.add("modelPID", strScopePID);
					if(bModelMask)
						jsonOutputObjectBuilderObj.add("attributes", attributesMap.get(strScopePID).get("results"));
					jsonOutputArrayBuilderObj.add(jsonOutputObjectBuilderObj.build());
				}
			}
		}catch(Exception e) {
			// Here and in getGraphStatusAndAllocation the exception object itself is traced, while
			// the other methods trace only its message.
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonOutputArrayBuilderObj.build();
	}
	
	/**
	 * Turns the entity's graph information into two strings. The key is Yes only for a standalone
	 * graph status and No for any other; the value is the allocation as Fully, Partially, None,
	 * Not Applicable or Error.
	 */
	private Pair<String, String> getGraphStatusAndAllocation(Context i_context, IConfiguredEntity configEntityObj) throws Exception{
		String strMethodName = "getGraphStatusAndAllocation";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		Pair<String, String> tempPair = null;
		try {
			IConfiguredEntity.GraphInformation graphInformationObj = configEntityObj.getGraphStatus(i_context);
			
			String strGraphStatus = "No";
			IConfiguredEntity.GraphStatus GraphStatusObj = graphInformationObj.graphStatus;
			// Comparing from the constant side keeps a null status from throwing and makes it
			// count as No.
			if(IConfiguredEntity.GraphStatus.Standalone.equals(GraphStatusObj)) {
				strGraphStatus = "Yes";
			}
			// Starts empty, so an allocation that matches none of the five cases below, including
			// null, is reported as an empty string.
			String strGraphAllocation = "";
			IConfiguredEntity.GraphAllocation GraphAllocationObj = graphInformationObj.graphAllocation;
			if(IConfiguredEntity.GraphAllocation.Fully.equals(GraphAllocationObj)) {
				strGraphAllocation = "Fully";
			}else if(IConfiguredEntity.GraphAllocation.Partially.equals(GraphAllocationObj)) {
				strGraphAllocation = "Partially";
			}else if(IConfiguredEntity.GraphAllocation.None.equals(GraphAllocationObj)) {
				strGraphAllocation = "None";
			}else if(IConfiguredEntity.GraphAllocation.NotApplicable.equals(GraphAllocationObj)) {
				strGraphAllocation = "Not Applicable";
			}else if(IConfiguredEntity.GraphAllocation.Error.equals(GraphAllocationObj)) {
				strGraphAllocation = "Error";
			}			
			tempPair = new Pair<String, String>(strGraphStatus, strGraphAllocation);
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return tempPair;
	}
	
	/**
	 * Reports enabled or disabled according to whether the FEATURES criterion is switched on for
	 * the entity.
	 */
	private String isVariantCriteriaEnabled(Context i_context, IConfiguredEntity configEntityObj) throws Exception{
		String strMethodName = "isVariantCriteriaEnabled";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		String strOutput = "";
		try {
			strOutput = configEntityObj.isCriteriaEnabled(i_context, ConfigurationConstants.Criteria.FEATURES) ? "enabled" : "disabled";
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return strOutput;
	}
	
	/**
	 * Builds one list of filterables for all ids, chooses between a presence-only check and full
	 * expression retrieval, and formats the result as one JSON object per id, keyed by id.
	 * Duplicate ids collapse into one map entry.
	 */
	public Map<String, JsonObject> getXRevisionEffectivityExpressions(Context i_context, List<String> i_instanceIds, GetMultipleFilterableObjectInfoRequiredFacets i_GetMultipleFilterableObjectInfoRequiredFacetsObj) throws Exception {
		String strMethodName = "getXRevisionEffectivityExpressions";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);

		Map<String, JsonObject> outputJsonObjectMap = new HashMap<String, JsonObject>();
		
		try {
			List<IConfigExpressionServices.CfgDomain> cfgDomainList = i_GetMultipleFilterableObjectInfoRequiredFacetsObj.getCfgDomains();
			List<IConfigExpressionServices.CfgExpressionView> cfgExpressionView = i_GetMultipleFilterableObjectInfoRequiredFacetsObj.getCfgViews();
			
			EnumTypeExpr expressionTypeObj = i_GetMultipleFilterableObjectInfoRequiredFacetsObj.getExprFormat();
			// A null output object selects the presence-only path. It is also passed to the
			// formatter, which then leaves out the content member.
			JsonObject JsonobjectContent = i_GetMultipleFilterableObjectInfoRequiredFacetsObj.getOutputJsonObj();
			
			// Get UEListOfFilterables
			IConfigNavUEListOfFilterables  configUEListOfFilterablesObj = getUEListOfFilterables(
			        i_context, i_instanceIds);
			Map<String, Map<String, String>> effectivityMap = new HashMap<String, Map<String, String>>();
			// On the presence-only path the requested domains, views and format are ignored, and
			// all three expression kinds are read in one fixed format.
			if(JsonobjectContent==null){
				effectivityMap=doInstancesHaveXRevisionEffectivity(i_context, configUEListOfFilterablesObj, i_instanceIds);
			}else{
				effectivityMap=getEffectivityExpressions(i_context, i_instanceIds, configUEListOfFilterablesObj, cfgDomainList, cfgExpressionView, expressionTypeObj);
			}
			
			outputJsonObjectMap = getOutputForGetEffectivities(i_context,i_instanceIds,effectivityMap,JsonobjectContent);
			 
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		}finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return outputJsonObjectMap;
	}
	 
	
	/**
	 * Wraps all ids as navigation bus connections through the helper and hands that list to the
	 * unified-effectivities factory, so one filterables object serves the whole batch of ids.
	 */
	public IConfigNavUEListOfFilterables getUEListOfFilterables (Context i_context , List<String> i_instanceIds) throws Exception{
		String strMethodName = "getUEListOfFilterables";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);

		IConfigNavUEListOfFilterables configUEListOfFilterablesObj = null;

		try {

			List busconnlst = servicesHelperObj.createNavBusConnections(i_context, i_instanceIds);
			// Get the UE factory and create the ListOfFilterables object
			configUEListOfFilterablesObj = ConfigUnifiedEffectivitiesFactory
			        .getConfigUnifiedEffectivitiesFactory(i_context).createListOfFilterables(i_context, busconnlst);

		} catch (Exception e) {

			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		} finally {

			ConfigTrace.TraceOut(strTraceKey);

		} 

		return configUEListOfFilterablesObj;	
		
	}

	
	/**
	 * Reads only the requested domains and views and reduces them to a string map per id, with up
	 * to three expression keys plus hasEffectivity, status and errorDetails. An expression key
	 * holds the first expression returned for the id, or an empty string.
	 */
	private Map<String, Map<String, String>> getEffectivityExpressions(Context i_context, List<String> i_instanceIds, IConfigNavUEListOfFilterables  configUEListOfFilterablesObj, List<IConfigExpressionServices.CfgDomain> cfgDomainList, List<IConfigExpressionServices.CfgExpressionView> cfgExpressionView, EnumTypeExpr expressionTypeObj) throws Exception {
		String strMethodName = "getEffectivityExpressions";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		
		Map<String, Map<String, String>> effectivityMap = new HashMap<String, Map<String, String>>();
		try {

			// Initialize maps to store results from different domains
			Map<String, List<String>> curevoMap = new HashMap<String, List<String>>();
			Map<String, List<String>> projevoMap = new HashMap<String, List<String>>();
			// Because these maps start empty, a domain that was not requested, or one whose fetch
			// never ran after an earlier failure, yields no lists for any id.
			Map<String, List<String>> variantMap = new HashMap<String, List<String>>();
			
			String errorDetails = "";
			String status = "";

			// Check which domains and views are requested
			boolean hasEvolution = cfgDomainList.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			// Evolution is queried for a view only when the evolution domain is also requested. A
			// view requested without that domain still gets its key written below, but with an
			// empty value.
			boolean hasCurrent = cfgExpressionView.contains(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
			boolean hasProjected = cfgExpressionView.contains(IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
			// Variant effectivities are always read in the current view, whatever views were
			// requested.
			boolean hasVariant = cfgDomainList.contains(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);

			// This inner try turns a failed fetch into an ERROR status for every id instead of
			// failing the call, and maps filled before the failure keep their data.
			try {
				// Retrieve Current and Projected evolution data based on configuration
				if (hasEvolution) {
					// Get current evolution effectivity expressions
					if (hasCurrent) {
						curevoMap = configUEListOfFilterablesObj.getEffectivities(i_context, false,
						        IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, expressionTypeObj,
						        IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
					}
					// Get projected evolution effectivity expressions
					if (hasProjected) {
						projevoMap = configUEListOfFilterablesObj.getEffectivities(i_context, false,
						        IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, expressionTypeObj,
						        IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
					}
				}

				// Retrieve variant effectivity expressions
				if (hasVariant) {
					variantMap = configUEListOfFilterablesObj.getEffectivities(i_context, false,
					        IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, expressionTypeObj,
					        IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
				}
				// Reached only when every requested fetch returned, so SUCCESS means all requested
				// data was retrieved.
				status = "SUCCESS";
			} catch (Exception e) {
				// The message becomes the errorDetails of every id. The output step uses a
				// non-empty errorDetails to drop the content and report the error.
				errorDetails = e.getMessage();
				status = "ERROR";
				ConfigTrace.Trace(strTraceKey, errorDetails);
			}

			// Iterate through Instance Id's to retrieve effectivity expressions
			for (String instanceId : i_instanceIds) {

				// Variable to hold individual expression value
				String expression = "";

				// Initialize a map to store the final result for this instance ID
				Map<String, String> finalResultvar = new HashMap<String, String>();
				
				String hasEffectivity = "";
				
				// Process Current evolution data
				List<String> expressionsCurrentList = curevoMap.get(instanceId);
				// Only the first expression of each list is kept; any further entries are ignored.
				if(hasCurrent) {
					if(expressionsCurrentList != null && !expressionsCurrentList.isEmpty())
						expression = expressionsCurrentList.get(0);
					else
						expression = "";
						
					finalResultvar.put("current_evolution_expression", expression);
				}
				// Process Projected evolution data
				List<String> expressionsProjList = projevoMap.get(instanceId);
				if(hasProjected) {
					if(expressionsProjList != null && !expressionsProjList.isEmpty())
						expression = expressionsProjList.get(0);
					else
						expression = "";
						
					finalResultvar.put("projected_evolution_expression", expression);
				}

				// Process Variant data
				List<String> expressionsVariantList = variantMap.get(instanceId);
				if(hasVariant) {
					if(expressionsVariantList != null && !expressionsVariantList.isEmpty())
						expression = expressionsVariantList.get(0);
					else
						expression = "";
						
					finalResultvar.put("variant_expression", expression);
				}
				
				// Process if any of effectivity is available or not
				if(expressionsCurrentList == null || expressionsCurrentList.isEmpty()) {
					// Process Projected evolution data
					if(expressionsProjList == null || expressionsProjList.isEmpty()) {
						// Process Variant data
						if(expressionsVariantList == null || expressionsVariantList.isEmpty()) {
							hasEffectivity = "NO";
						}else {
							if(expressionsVariantList.get(0) == null || expressionsVariantList.get(0).isEmpty())
								hasEffectivity = "NO";
							else
								hasEffectivity = "YES";
						}
					}else {
						if(expressionsProjList.get(0) == null || expressionsProjList.get(0).isEmpty()) {
							// Process Variant data
							if(expressionsVariantList == null || expressionsVariantList.isEmpty()) {
								hasEffectivity = "NO";
							}else {
								if(expressionsVariantList.get(0) == null || expressionsVariantList.get(0).isEmpty())
									hasEffectivity = "NO";
								else
									hasEffectivity = "YES";
							}
						}else {
							hasEffectivity = "YES";
						}
					}
				}else {
					if(expressionsCurrentList.get(0) == null || expressionsCurrentList.get(0).isEmpty()) {
						if(expressionsProjList == null || expressionsProjList.isEmpty()) {
							if(expressionsVariantList == null || expressionsVariantList.isEmpty()) {
								hasEffectivity = "NO";
							}else {
								if(expressionsVariantList.get(0) == null || expressionsVariantList.get(0).isEmpty())
									hasEffectivity = "NO";
								else
									hasEffectivity = "YES";
							}
						}else {
							if(expressionsProjList.get(0) == null || expressionsProjList.get(0).isEmpty()) {
								if(expressionsVariantList == null || expressionsVariantList.isEmpty()) {
									hasEffectivity = "NO";
								}else {
									if(expressionsVariantList.get(0) == null || expressionsVariantList.get(0).isEmpty())
										hasEffectivity = "NO";
									else
										hasEffectivity = "YES";
								}
							}else {
								hasEffectivity = "YES";
							}
						}
					}else {
						hasEffectivity = "YES";
					}
				}
				
				
				finalResultvar.put("hasEffectivity", hasEffectivity);
				// Status and errorDetails are written for every id, with errorDetails empty on
				// success.
				finalResultvar.put("status", status);
				finalResultvar.put("errorDetails", errorDetails);
				// A duplicate id overwrites the earlier entry with an identical one.
				effectivityMap.put(instanceId, finalResultvar);

			}
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return effectivityMap;
	}
	
	/**
	 * Presence-only reader: it always reads current and projected evolution and current variant
	 * effectivities in the XSL-transformed format. Per id it records only hasEffectivity, status
	 * and, on failure, errorDetails.
	 */
	private Map<String, Map<String, String>> doInstancesHaveXRevisionEffectivity(Context i_context, IConfigNavUEListOfFilterables  configUEListOfFilterablesObj, List<String> i_instanceIds) throws Exception {
		String strMethodName = "doInstancesHaveXRevisionEffectivity";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
		
		Map<String, Map<String, String>> effectivityMap = new HashMap<String, Map<String, String>>();
		
		try {
			// Initialize maps to store results from different domains
			Map<String, List<String>> curevoMap = new HashMap<String, List<String>>();
			Map<String, List<String>> projevoMap = new HashMap<String, List<String>>();
			Map<String, List<String>> variantMap = new HashMap<String, List<String>>();
			
			String errorDetails = "";
			String status = "";
	
			try {
				// Retrieve Current and Projected evolution data based on configuration
				// Get current evolution effectivity expressions
				curevoMap = configUEListOfFilterablesObj.getEffectivities(i_context, false,
				        IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXSLTransformed,
				        IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
				// Get projected evolution effectivity expressions
				projevoMap = configUEListOfFilterablesObj.getEffectivities(i_context, false,
				        IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXSLTransformed,
				        IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
				// Retrieve variant effectivity expressions
				variantMap = configUEListOfFilterablesObj.getEffectivities(i_context, false,
				        IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, EnumTypeExpr.TypeXSLTransformed,
				        IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
				status = "SUCCESS";
			} catch (Exception e) {
				errorDetails = e.getMessage();
				status = "ERROR";
				ConfigTrace.Trace(strTraceKey, errorDetails);
			}
	
			// Iterate through Instance Id's to retrieve effectivity expressions
			for (String instanceId : i_instanceIds) {
				// Initialize a map to store the final result for this instance ID
				Map<String, String> finalResultvar = new HashMap<String, String>();
				// Defaults to NO, so an id missing from all three maps, or a run whose fetch
				// failed, reports no effectivity.
				String hasEffectivity="NO";
				List<String> expressionsCurrentList = curevoMap.get(instanceId);
				List<String> expressionsProjList = projevoMap.get(instanceId);
				List<String> expressionsVariantList = variantMap.get(instanceId);
	
				// Absent or empty lists become empty strings, so the test below only checks
				// whether each first entry has text.
				String expressionCurrent = (expressionsCurrentList == null|| expressionsCurrentList.isEmpty())?"":expressionsCurrentList.get(0);
				String expressionProj = (expressionsProjList==null || expressionsProjList.isEmpty())?"":expressionsProjList.get(0);
				String expressionVariant = (expressionsVariantList==null || expressionsVariantList.isEmpty())?"":expressionsVariantList.get(0);
				
				// YES as soon as any of the three first entries is non-empty; for example, empty
				// current and projected entries with variant F1 give YES.
				if((expressionCurrent!= null && !expressionCurrent.isEmpty())|| (expressionProj!= null && !expressionProj.isEmpty()) 
						|| (expressionVariant!= null && !expressionVariant.isEmpty()))
					hasEffectivity="YES";
								
				finalResultvar.put("hasEffectivity", hasEffectivity);
				finalResultvar.put("status", status);
				// Unlike the full reader, this one leaves errorDetails out on success.
				if ("ERROR".equalsIgnoreCase(status))
					finalResultvar.put("errorDetails", errorDetails);
				effectivityMap.put(instanceId, finalResultvar);
			}
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return effectivityMap;
	}

	/**
	 * Converts each id's string map into JSON with hasEffectivity and status, plus errorDetails
	 * when it is non-empty. A content object is added only when there is no error and an output
	 * object was requested. It holds Variant and an Evolution object with Current and Projected,
	 * each present only if its key is in the map.
	 */
	private Map<String, JsonObject> getOutputForGetEffectivities(Context i_context,
	        List<String> i_instanceIds, Map<String, Map<String, String>> effectivityMap, JsonObject JsonobjectContent) throws Exception{
	
		String strMethodName = "getOutputForGetEffectivities";
		ConfigTrace.TraceIn(strTraceKey, strMethodName);
	
		Map<String, JsonObject> outputJsonObjectMap = new HashMap<String, JsonObject>();
	
		try {
			for (String instanceId : i_instanceIds) {

			
				JsonObjectBuilder jsonOutputObjectBuilderObj = jsonBuilderFactoryObj.createObjectBuilder();
				JsonObjectBuilder objectIdBuilder = jsonBuilderFactoryObj.createObjectBuilder();
				objectIdBuilder.add("pid", instanceId);
				
				// A null or empty effectivity map leaves each id's JSON object empty.
				if(effectivityMap!=null && ! effectivityMap.isEmpty()){
					// Both readers add an entry for every id of the same list, so this lookup
					// finds a map for each id.
					Map<String, String> toConvert = effectivityMap.get(instanceId);
					
					JsonObjectBuilder dataBuilder = jsonBuilderFactoryObj.createObjectBuilder();
	
					// Check and add Variant data if present
					if (toConvert.containsKey("variant_expression")) {
						dataBuilder.add("Variant", toConvert.get("variant_expression"));
						
					}
				
	
					JsonObjectBuilder expressionsBuilder =jsonBuilderFactoryObj.createObjectBuilder();
					// Evolution is added only when at least one of its two views is present, so it
					// is never an empty object.
					if (toConvert.containsKey("current_evolution_expression")|| toConvert.containsKey("projected_evolution_expression")) {
						
						// Conditionally adding current evolution expression
						if (toConvert.containsKey("current_evolution_expression")) 
							expressionsBuilder.add("Current", toConvert.get("current_evolution_expression"));
						
	
						// Conditionally adding projected evolution expression
						if (toConvert.containsKey("projected_evolution_expression"))
							expressionsBuilder.add("Projected", toConvert.get("projected_evolution_expression"));
						
	
						dataBuilder.add("Evolution",expressionsBuilder.build());
						
						
					}
	
					String errorDetails = toConvert.get("errorDetails");
					boolean isError = false;
					// An error is decided by errorDetails, not by status; the full reader stores
					// an empty string on success, which counts as no error.
					if (errorDetails != null && !errorDetails.isEmpty()) {
						isError = true;
					}
	
					// On the presence-only path JsonobjectContent is null, so content is left out
					// there.
					if (!isError && JsonobjectContent!=null) { 
						jsonOutputObjectBuilderObj.add("content", dataBuilder.build());
						
					}
					
					jsonOutputObjectBuilderObj.add("hasEffectivity", toConvert.get("hasEffectivity"));
					jsonOutputObjectBuilderObj.add("status", toConvert.get("status"));
	
					if (isError) {
						jsonOutputObjectBuilderObj.add("errorDetails", errorDetails);
					}

				}
				// Results are keyed in a hash map, so the output does not keep the input order and
				// duplicate ids give one entry.
				outputJsonObjectMap.put(instanceId, jsonOutputObjectBuilderObj.build());
			}
			
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e.getMessage());
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return outputJsonObjectMap;
	}
		
}
