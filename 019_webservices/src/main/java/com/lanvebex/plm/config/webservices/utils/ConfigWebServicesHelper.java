/*
 * Builds the JSON payloads for the configuration web services. It parses JSON text and
 * attribute-generator output into jakarta JsonObjects, and it maps domain and view strings onto
 * the CfgDomain and CfgExpressionView enums. Its main work is gathering effectivity expressions
 * into JsonOutputUtil objects keyed by existing-instance ID. The effectivity methods share one
 * path: they create an output per existing instance, then resolve IDs to INavBusConnection objects
 * through createNavBusConnections and wrap them as filterables with ConfigFilterablesFactory. They
 * then query expressions once per domain and view, and file each result under the existing or the
 * new (copied) instance, moving it to the ConfigChange domain when the decoupling status is "Non
 * Decouplable". The remaining methods wrap Context transactions, turn engine error text into
 * numeric codes with localized messages, and read selected attributes of business objects and
 * relationships.
 */
package com.lanvebex.plm.config.webservices.utils;

import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.attributesmngt.rest.v1.ENOAttributesGenerator;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

public class ConfigWebServicesHelper {
	
	/**
	 * Trace key passed to every ConfigTrace call in this class, so one trace switch turns the
	 * whole helper's tracing on or off.
	 */
	private static final String strTraceKey = "ConfigWebServicesModeler";
	/**
	 * Used as the view name when a decoupled Variant expression is stored, and as the result of
	 * getConstantDomainName for unknown input.
	 */
	private static final String EMPTY_STRING = "";
	/**
	 * Builder factory created with no configuration; only the two getObjectAttributes overloads
	 * use it, while other methods call the static Json builders directly.
	 */
	private JsonBuilderFactory factory = Json.createBuilderFactory(null);
    /**
     * Resource bundle name that getErrorCodeAndErrorMessage passes to EnoviaResourceBundle to
     * resolve localized error messages.
     */
    private static final String EFF_RESOURCE = "ConfigWebServicesStringResource";
	
	
	/**
	 * Parses a JSON object from text. Any read failure is caught and swallowed, so the caller gets
	 * an empty object rather than an exception and cannot tell invalid input apart from "{}".
	 */
	public JsonObject getJsonObjectFromJsonString(final String jsonString) throws Exception {
		ConfigTrace.TraceIn(strTraceKey,"getJsonObjectFromJsonString");
		
		// Default result that is returned unchanged when the reader throws, for example on
		// malformed text or text whose top level is an array.
		JsonObject outputJson = Json.createObjectBuilder().build();
		JsonReader jsonReader = null;
		
		try {
			jsonReader = Json.createReader(new StringReader(jsonString));
			outputJson = jsonReader.readObject();
			jsonReader.close();
		}  catch (Exception e) {
			e.getMessage();
		}
		
		ConfigTrace.TraceOut(strTraceKey);
		return outputJson;
		
	}
	
	
	/**
	 * Asks ENOAttributesGenerator for the display attributes of the given model PIDs, with an
	 * empty select list and all three flags true, and then re-parses the maker's string form into
	 * a JsonObject. Failures from the generator or the reader are not caught here and reach the
	 * caller.
	 */
	public JsonObject getModelDetailsASJson(final Context context, final StringList modelPIDList ) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getModelDetails");
		List<String> lstSelectAttributes = new ArrayList<String>();
		JsonObjectMaker jsonObjectMaker = ENOAttributesGenerator.getAttributesToDisplay(context, modelPIDList,lstSelectAttributes,true,true,true);
		JsonObject outputJson = null;
		JsonReader jsonReader = Json.createReader(new StringReader(jsonObjectMaker.toString()));
		outputJson = jsonReader.readObject();
		jsonReader.close();
		ConfigTrace.TraceOut(strTraceKey);
		return outputJson;
	}
	
	/**
	 * This API returns CfgDomain Enum object corresponding to given String representation
	 * @param strDomain
	 * @return IConfigExpressionServices.CfgDomain
	 */
	public IConfigExpressionServices.CfgDomain getCfgDomain(final String strDomain) {
		// Case-insensitive match of a domain name, so "variant" and "VARIANT" both give
		// CFG_DOMAIN_CONFIG_CHANGE_VARIANT. Unknown names and null give null; because the literal
		// is the receiver, a null argument does not throw. The null enum is then handed on to the
		// expression queries as it is.
		ConfigTrace.TraceIn(strTraceKey, "getCfgDomain");
		
		if("Evolution".equalsIgnoreCase(strDomain)) {
			ConfigTrace.TraceOut(strTraceKey);
			return IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
		} else if("Variant".equalsIgnoreCase(strDomain)) {
			ConfigTrace.TraceOut(strTraceKey);
			return IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
		} else if("ConfigChange".equalsIgnoreCase(strDomain)) {
			ConfigTrace.TraceOut(strTraceKey);
			return IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;
		}
		
		ConfigTrace.TraceOut(strTraceKey);
		return null;
	}
	
	
	/**
	 * This API returns  Enum CfgExpressionView Object  corresponding to String representation of CfgExpressionView
	 * @param strView
	 * @return IConfigExpressionServices.CfgExpressionView
	 */
	
	public IConfigExpressionServices.CfgExpressionView getCfgExpressionView(final String strView) {
		// Same matching rule as getCfgDomain, applied to views: "current", "projected" and
		// "source" in any casing map to their enum constants, and anything else, including null,
		// returns null.
		ConfigTrace.TraceIn(strTraceKey, "CfgExpressionView");
		if("Current".equalsIgnoreCase(strView)) {
			ConfigTrace.TraceOut(strTraceKey);
			return IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;
		}else if("Projected".equalsIgnoreCase(strView)) {
			ConfigTrace.TraceOut(strTraceKey);
			return IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
		} else if("Source".equalsIgnoreCase(strView)) {
			ConfigTrace.TraceOut(strTraceKey);
			return IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return null;
	}
	
	/**
	 * Convenience overload that forwards to the full single-pair version with no filter program
	 * parameters (null).
	 */
	public JsonOutputUtil getEffectivityExpressions(final Pair<IConfigNavFilterable, Object> inputInstancePair, final Context context, final Vector<String> domains, final String strXMLFormat, final Vector<String> views, final String isProjected) throws Exception {
		
		return getEffectivityExpressions(inputInstancePair, context, domains,  strXMLFormat, views,  isProjected,null);
	}
	/**
	 * This method gets the existing and new effectivities for given inputInstances for requested domains & views
	 * @param inputInstancePair - represents a pair for the existing instance & its copy instance (or the exception raised while copying)
	 * @param context
	 * @param domains - contains the list of domains (ConfigChange, Evolution, Variant)
	 * @param strXMLFormat - XML or TXT format for expressions.
	 * @param views - contains the list of views (Current, Projected, Source)
	 * @param isProjected - flag for projected effectivity
	 * @param mFilterProgramParams - parameters passed to the expression retrieval
	 * @return JsonOutputUtil
	 * @throws Exception
	 */
	public JsonOutputUtil getEffectivityExpressions(final Pair<IConfigNavFilterable, Object> inputInstancePair, final Context context, final Vector<String> domains, final String strXMLFormat, final Vector<String> views, final String isProjected, final Map<String, String> mFilterProgramParams) throws Exception {
			// Works on one existing/copy pair and fills a single JsonOutputUtil. The order is:
			// collect the filterables, then return early for a missing instance, a known copy
			// failure, or an existing instance without effectivity, and finally loop over the
			// instances, the domains and then the views. Failures inside the domain loop end the
			// method with status ERROR instead of throwing.
			ConfigTrace.TraceIn(strTraceKey, "getEffectivityExpressions");
			ConfigTrace.Trace(strTraceKey,"+=======================================================================================+");
			ConfigTrace.Trace(strTraceKey,"|           ConfigWebServicesHelper.getEffectivityExpressions execution START           |");
			ConfigTrace.Trace(strTraceKey,"+=======================================================================================+");
			// These variables are declared outside the loops so that the catch block's error text
			// can name the domain and view that were being processed when the failure happened.
			String strDomain = "";
			String strView = "";
			String strExpression = "";
			boolean bProjectedFormation = false;
			JsonOutputUtil jsonOutputUtil = null;
			EnumTypeExpr enumTypeExpr = EnumTypeExpr.TypeXML;
			Exception exceptionCaught = null;
			//Adding existing and new instances in the list
			List <IConfigNavFilterable> listFilterables = new ArrayList<IConfigNavFilterable>();
			// The existing instance always goes first in the list, followed by the copy when the
			// pair's value is a filterable. A null key leaves the list empty; a value that is not
			// a filterable is taken as the exception raised while copying, and a null value leaves
			// exceptionCaught null.
			if(null != inputInstancePair.getKey()) {
				listFilterables.add(inputInstancePair.getKey());
				
				if(null != inputInstancePair.getValue() && inputInstancePair.getValue() instanceof IConfigNavFilterable)
					listFilterables.add((IConfigNavFilterable)inputInstancePair.getValue());
				else {
					exceptionCaught = (Exception)inputInstancePair.getValue();
				}
					
			}
			
			jsonOutputUtil = new JsonOutputUtil();
			
			//Projected formation flag
			if(isProjected.equalsIgnoreCase("YES")) 
				bProjectedFormation = true;
			
			
			// Set the format of the expressions
			if(null != strXMLFormat && strXMLFormat.equalsIgnoreCase("TXT")) {
				enumTypeExpr = EnumTypeExpr.TypeXSLTransformed ;
			} 
		
			// This can only happen when the pair's key was null. The caller then gets SUCCESS with
			// hasEffectivity "ERROR" and no instance IDs.
			if(listFilterables.isEmpty()) {
				jsonOutputUtil = new JsonOutputUtil();
				ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions: Instance is not filterable");
				jsonOutputUtil.setStatus("SUCCESS");
				jsonOutputUtil.setHasEffectivity("ERROR");
				ConfigTrace.TraceOut(strTraceKey);
				return jsonOutputUtil;
			} 
			
			// The existing instance's effectivity is read here only to decide the early exits
			// below; the main loop reads it again for each instance.
			IFilterableExpression filterableExpression = listFilterables.get(0).getEffectivity(context);
			// Only ConfigInvalidOperationException and CfgPartIsNotConfiguredException from the
			// copy step end the call with FAILED, the exception message and hasEffectivity "NO".
			// Any other exception type falls through, and the existing instance is then processed
			// on its own.
			if(null != exceptionCaught) {
				
					if(listFilterables.get(0) == inputInstancePair.getKey()) { //Check for existing instance
						jsonOutputUtil.setExistingID((listFilterables.get(0)).getId());
					}
					if(exceptionCaught instanceof ConfigInvalidOperationException) {
						jsonOutputUtil.setStatus("FAILED");
						jsonOutputUtil.setErrorDetails(exceptionCaught.getMessage());
						jsonOutputUtil.setHasEffectivity("NO");
						ConfigTrace.TraceOut(strTraceKey);
						return jsonOutputUtil;
					}else if(exceptionCaught instanceof CfgPartIsNotConfiguredException) {
						jsonOutputUtil.setStatus("FAILED");
						jsonOutputUtil.setErrorDetails(exceptionCaught.getMessage());
						jsonOutputUtil.setHasEffectivity("NO");
						ConfigTrace.TraceOut(strTraceKey);
						return jsonOutputUtil;
						}
				}
				
			// When the existing instance has no effectivity, the method returns SUCCESS with "NO"
			// and does not look at the copy, even if one exists.
			if(null==filterableExpression ) {
				
				if(listFilterables.get(0) == inputInstancePair.getKey()) { //Check for existing instance
					jsonOutputUtil.setExistingID((listFilterables.get(0)).getId());
				}
				
				jsonOutputUtil.setStatus("SUCCESS");
				jsonOutputUtil.setHasEffectivity("NO");
				ConfigTrace.TraceOut(strTraceKey);
				return jsonOutputUtil;
			}
			
			// The existing instance is visited first and then the copy. filterableExpression is
			// reassigned for each one, so every expression below comes from the instance that is
			// currently being visited.
			for(IConfigNavFilterable objNavFilterable: listFilterables) {
				
				filterableExpression = objNavFilterable.getEffectivity(context);
				
				// Reference equality with the pair's members decides whether IDs and expressions
				// go into the existing slots or the new slots of the output.
				if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
					jsonOutputUtil.setExistingID(objNavFilterable.getId());
				}else if(objNavFilterable == inputInstancePair.getValue()) {
					jsonOutputUtil.setNewID(objNavFilterable.getId());
				}
				
				// hasEffectivity becomes "YES" as soon as either instance has an effectivity and
				// is never set back. A failure during this check is only traced and does not stop
				// the loop.
				try {
				if(null != objNavFilterable.getEffectivity(context))
					jsonOutputUtil.setHasEffectivity("YES");
				}catch(Exception ex) {
					ConfigTrace.Trace(strTraceKey,ex);
				}
				
				// Each requested domain is handled independently. A name other than ConfigChange,
				// Evolution or Variant matches no branch, so it adds nothing to the output.
				for(int i=0; i<domains.size(); i++) {	

					strView = "";
					strDomain = domains.get(i);
					strExpression = "";
					CfgDomain cfgDomain = getCfgDomain(strDomain);
					
					try {
						
					//**************************************************************** CASE of ConfigChange *************************************************
					if(strDomain.equalsIgnoreCase("ConfigChange")) {
					
							// ConfigChange branch: one expression is fetched per requested view
							// and stored under the domain string exactly as the caller passed it,
							// keeping its casing.
							ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions: Decoupling flag not activated");
							//For each view
							for(int k=0; k<views.size(); k++) {
								strView = views.get(k);
								CfgExpressionView cfgExpressionView = getCfgExpressionView(strView);
								ConfigTrace.Trace(strTraceKey, "Get expression for Domain=" + strDomain + ": View=" + strView);
								
								strExpression = filterableExpression.getExpression(context, cfgDomain, enumTypeExpr, cfgExpressionView, true, bProjectedFormation, mFilterProgramParams); 
								
								ConfigTrace.Trace(strTraceKey, " Expression for Domain=" + strDomain + ": View=" + strView + " is " + strExpression);
								if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
									jsonOutputUtil.setExistingEffectivityExpression(strDomain, strView, strExpression);
								}else if(objNavFilterable == inputInstancePair.getValue()) {
									jsonOutputUtil.setNewEffectivityExpression(strDomain, strView, strExpression);
								}
								
							}
					}
					//**************************************************************** CASE of Evolution ************************************************************
					else if(strDomain.equalsIgnoreCase("Evolution")) {
						//For each view
							for(int k=0; k<views.size(); k++) {
								// Evolution branch: one expression per view. It is filed under
								// "ConfigChange" when the effectivity is non-decouplable and under
								// the requested domain otherwise; the check is repeated for every
								// view.
								strView = views.get(k);
								CfgExpressionView cfgExpressionView = getCfgExpressionView(strView);
								ConfigTrace.Trace(strTraceKey, "Get expression for Domain=" + strDomain + ": View=" + strView);
								
								
								strExpression = filterableExpression.getExpression(context, cfgDomain, enumTypeExpr, cfgExpressionView, true, bProjectedFormation, mFilterProgramParams);
								
								ConfigTrace.Trace(strTraceKey, " Expression for Domain=" + strDomain + ": View=" + strView + " is " + strExpression);
								
								// A non-decouplable effectivity is reported under the ConfigChange domain
								 if(filterableExpression.isNonDecouplable(context)) {
									 ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions: Effectivity is non-decouplable");
										if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
											jsonOutputUtil.setExistingEffectivityExpression("ConfigChange", strView, strExpression);
										}else if(objNavFilterable == inputInstancePair.getValue()) {
											jsonOutputUtil.setNewEffectivityExpression("ConfigChange", strView, strExpression);
										}
											
								 }else {
									 ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions: Effectivity is decouplable");
										if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
											jsonOutputUtil.setExistingEffectivityExpression(strDomain, strView, strExpression);
										}else if(objNavFilterable == inputInstancePair.getValue()) {
											jsonOutputUtil.setNewEffectivityExpression(strDomain, strView, strExpression);
										}
									
								 }
									
								
							
							}
						
					
					}
					//*******************************************************************************************************************************************
					//***************************CASE OF VARIANT ************************************************************************************
					else if(strDomain.equalsIgnoreCase("Variant")) {
						//first view
							strView = views.get(0);
							// Variant branch: the first view is always queried, so an empty views
							// list throws here; the catch below turns that into status ERROR.
							CfgExpressionView cfgExpressionView = getCfgExpressionView(strView);
							ConfigTrace.Trace(strTraceKey, "Get expression for Domain=" + strDomain + ": View=" + strView);
							
							
							strExpression = filterableExpression.getExpression(context, cfgDomain, enumTypeExpr, cfgExpressionView, true, bProjectedFormation, mFilterProgramParams);
							
							ConfigTrace.Trace(strTraceKey, " Expression for Domain=" + strDomain + ": View=" + strView + " is " + strExpression);
							
							// A non-decouplable effectivity is reported under the ConfigChange domain for every view
							 if(filterableExpression.isNonDecouplable(context)) {
								 ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions: Effectivity is non-decouplable");
									if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
										jsonOutputUtil.setExistingEffectivityExpression("ConfigChange", strView, strExpression);
									}else if(objNavFilterable == inputInstancePair.getValue()) {
										jsonOutputUtil.setNewEffectivityExpression("ConfigChange", strView, strExpression);
									}
								
									
									//Now repeat for the remaining views
									for(int k=1; k<views.size(); k++) {
										// In the non-decouplable case every remaining view is
										// fetched too, and all of them are filed under
										// "ConfigChange". Example: with views [Current,
										// Projected], two ConfigChange entries are written, one
										// for each view.
										strView = views.get(k);
										CfgExpressionView cfgExpressionViews = getCfgExpressionView(strView);
										ConfigTrace.Trace(strTraceKey, "Get expression for Domain=" + strDomain + ": View=" + strView);
										
										strExpression = filterableExpression.getExpression(context, cfgDomain, enumTypeExpr, cfgExpressionViews, true, bProjectedFormation, mFilterProgramParams);
										
										
										
										ConfigTrace.Trace(strTraceKey, " Expression for Domain=" + strDomain + ": View=" + strView + " is " + strExpression);
										if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
											jsonOutputUtil.setExistingEffectivityExpression("ConfigChange", strView, strExpression);
										}else if(objNavFilterable == inputInstancePair.getValue()) {
											jsonOutputUtil.setNewEffectivityExpression("ConfigChange", strView, strExpression);
										}
																			
									
									}			
							 }else {
								 // In the decoupled case only the first view's expression is kept,
								 // and it is stored with an empty view name. Example: with views
								 // [Current, Projected], the output holds a single entry,
								 // Variant/""/expression from Current.
								 ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions: Effectivity is decouplable");
									if(objNavFilterable == inputInstancePair.getKey()) { //Check for existing instance
										jsonOutputUtil.setExistingEffectivityExpression(strDomain, EMPTY_STRING, strExpression);
										
									}else if(objNavFilterable == inputInstancePair.getValue()) {
										jsonOutputUtil.setNewEffectivityExpression(strDomain, EMPTY_STRING, strExpression);
									}
								
							 }
						
					
					}													
					
				} catch (Exception e) {						
						// Any failure in a domain aborts the whole call with ERROR. Expressions
						// already stored for earlier domains, and for the existing instance when
						// the copy fails, stay in the returned object.
						jsonOutputUtil.setStatus("ERROR");
						jsonOutputUtil.setErrorDetails("ConfigWebServicesHelper.getEffectivityExpressions: Error while retrieving effectivity for domain" + strDomain + "and view"+strView);
						
						ConfigTrace.Trace(strTraceKey, e);
						ConfigTrace.TraceOut(strTraceKey);

						return jsonOutputUtil;
					}
					
					
					
				}			
			}
			ConfigTrace.Trace(strTraceKey,"+=======================================================================================+");
			ConfigTrace.Trace(strTraceKey,"|           ConfigWebServicesHelper.getEffectivityExpressions execution END             |");
			ConfigTrace.Trace(strTraceKey,"+=======================================================================================+");
			ConfigTrace.TraceOut(strTraceKey);
		return jsonOutputUtil;
		}

	/**
	 * Turns a domain name in any casing into its canonical spelling, for example "EVOLUTION" gives
	 * "Evolution". Unknown names and null give the empty string.
	 */
	public String getConstantDomainName(final String strDomain) {
		ConfigTrace.TraceIn(strTraceKey, "getConstantDomainName");
		
		if("Evolution".equalsIgnoreCase(strDomain)) {
			ConfigTrace.TraceOut(strTraceKey);
			return "Evolution";
		} else if("Variant".equalsIgnoreCase(strDomain)) {
			ConfigTrace.TraceOut(strTraceKey);
			return "Variant";
		} else if("ConfigChange".equalsIgnoreCase(strDomain)) {
			ConfigTrace.TraceOut(strTraceKey);
			return "ConfigChange";
		}
		
		ConfigTrace.TraceOut(strTraceKey);
		return EMPTY_STRING;

	}

	/**
	 * Convenience overload that forwards to the pair-list version with no configuration revision
	 * (null).
	 */
	public Map<String, JsonOutputUtil> getEffectivityExpressions(final Context context, final List<Pair<INavBusConnection, Object>> listInputInstancePairs, final List<Pair<String, String>> listIDPairs, final Vector<String> domains, final String strXMLFormat, final Vector<String> views, final String isProjected, final Map<String, String> mFilterProgramParams) throws Exception {
		return getEffectivityExpressions( context, listInputInstancePairs,listIDPairs,  domains,  strXMLFormat, views,  isProjected, mFilterProgramParams,null);
	}
	
	/**
	 * This method gets the existing and new effectivities for the given operation results for requested domains & views
	 * @param context
	 * @param mapOperationResults - result of the operation for each existing instance ID
	 * @param domainsL - list of domains
	 * @param viewsL - list of views
	 * @param strXMLFormat - XML or TXT format for expressions.
	 * @param isProjected - flag for projected effectivity
	 * @param mFilterProgramParams - parameters passed to the expression retrieval
	 * @param strConfigRevision - configuration revision, if any
	 * @param listInstanceIDs - IDs of the existing instances
	 * @param strMsg - error details set when there are no operation results
	 * @return Map<String, JsonOutputUtil>
	 * @throws Exception
	 */
	public Map<String, JsonOutputUtil> getEffectivityExpressions(final Context context, final Map<String, IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult> mapOperationResults, final List<String> domainsL, final List<String> viewsL, final String strXMLFormat, final boolean isProjected, final Map<String, String> mFilterProgramParams, final String strConfigRevision, final List<String> listInstanceIDs, final String strMsg) throws Exception {
		// The output map's iteration order follows listInstanceIDs. When the operation results are
		// missing or empty, every instance is marked FAILED with strMsg and nothing is queried.
		// Otherwise each listed ID must have an entry in mapOperationResults, and a present
		// optNewInstancePID adds the copy's ID to the query and records the new-to-existing link.
		ConfigTrace.TraceIn(strTraceKey, "getEffectivityExpressions");
		Map<String, JsonOutputUtil> jsonOutputMap = new LinkedHashMap<String, JsonOutputUtil>();
		List<String> listIDsToQuery = new ArrayList<String>();
		//Map for: new instance ID -> existing instance ID
		Map<String, String> mapNewIDToExistingID = new HashMap<String, String>();
		
		for(String strInstanceID : listInstanceIDs) {
			JsonOutputUtil jsonOutputUtil = new JsonOutputUtil();
			jsonOutputUtil.setExistingID(strInstanceID);
			if(null != mapOperationResults && !mapOperationResults.isEmpty()) {
				listIDsToQuery.add(strInstanceID);
				IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult result = mapOperationResults.get(strInstanceID);
				if(result.optNewInstancePID.isPresent()) {
					String strNewInstanceID = result.optNewInstancePID.get().toString();
					listIDsToQuery.add(strNewInstanceID);
					mapNewIDToExistingID.put(strNewInstanceID, strInstanceID);
					jsonOutputUtil.setNewID(strNewInstanceID);
				}
			} else {
				jsonOutputUtil.setStatus("FAILED");
				jsonOutputUtil.setErrorDetails(strMsg);
			}
			jsonOutputMap.put(strInstanceID, jsonOutputUtil);
		}
		
		// The query is skipped when there are no IDs, no domains or no views; the outputs then
		// hold only IDs and any failure data.
		if(listIDsToQuery.size() > 0 && domainsL.size() > 0 && viewsL.size() > 0) {
			// IDs that do not resolve to a relationship with a physical ID and a type are dropped
			// while the list of filterables is built, so they produce no results.
			IConfigNavListOfFilterables listFilterables = createListOfFilterables(context, listIDsToQuery);
			// "TXT" in any casing selects the text form here; null or any other value keeps XML.
			EnumTypeExpr enumTypeExpr = ((null != strXMLFormat) && strXMLFormat.equalsIgnoreCase("TXT")) ?
					EnumTypeExpr.TypeXSLTransformed : EnumTypeExpr.TypeXML;
			for(String strDomain: domainsL) {
				for(String strView: viewsL) {
					// One batch query is made per domain/view pair. The returned map goes from
					// instance ID to a list whose first element is the expression text and whose
					// second element, read only without a configuration revision, is the
					// decoupling status.
					final Map<String, List<String>> cfgResultMap = listFilterables.getExpressions(context, strConfigRevision, getCfgDomain(strDomain), enumTypeExpr, getCfgExpressionView(strView), true, isProjected, mFilterProgramParams);
					ConfigTrace.Trace(strTraceKey, "get expression result with domain - " + strDomain + " , view - " + strView + " is - " + cfgResultMap.toString());
					for (final String key: cfgResultMap.keySet()) {
						final List<String> cfgResult = cfgResultMap.get(key);
						JsonOutputUtil jsonOutputUtil = null;
						// A result key is either an existing ID, which has its own output, or a
						// copy's ID, which is redirected through mapNewIDToExistingID so that both
						// instances share one JsonOutputUtil.
						if(jsonOutputMap.containsKey(key)) {
							jsonOutputUtil = jsonOutputMap.get(key);
						}
						else if(mapNewIDToExistingID.containsKey(key)) { // new instance shares the output of its existing instance
							jsonOutputUtil = jsonOutputMap.get(mapNewIDToExistingID.get(key));
						}
						
						String strExpressionDetails = cfgResult.get(0);
						// With a configuration revision only the expression is read and the status
						// is "", so the domain is never rewritten and the view is never blanked;
						// success then sets hasConfigRevEffectivity instead of hasEffectivity.
						String strDecouplingStatus = strConfigRevision != null && !strConfigRevision.isEmpty() ?  "" : cfgResult.get(1);
						
						if(null != strExpressionDetails && !strDecouplingStatus.equalsIgnoreCase("ERROR")) {
							jsonOutputUtil.setStatus("SUCCESS");
							if(null != strConfigRevision && !strConfigRevision.isEmpty())
								jsonOutputUtil.setHasConfigRevEffectivity("YES");
							else
								jsonOutputUtil.setHasEffectivity("YES");
							// Example: status "Non Decouplable" with Evolution/Current is stored
							// as ConfigChange/Current. Status "Decoupled" with Variant/Projected
							// is stored as Variant/"". The second test is case-sensitive, so a
							// domain spelled "variant" keeps its view name.
							String dName = strDecouplingStatus.equalsIgnoreCase("Non Decouplable") ? "ConfigChange" : strDomain;
							String vName = strDecouplingStatus.equals("Decoupled") && strDomain.equals("Variant") ? EMPTY_STRING : strView;
							if(mapNewIDToExistingID.containsKey(key))
								jsonOutputUtil.setNewEffectivityExpression(dName, vName, strExpressionDetails);
							else
								jsonOutputUtil.setExistingEffectivityExpression(dName, vName, strExpressionDetails);
						}
						else {
							jsonOutputUtil.setStatus("ERROR");
							jsonOutputUtil.setErrorDetails("Failure while retriving effectvity for " + key + " instance with domain " + strDomain + "and view " + strView);
						}
						
						// Outputs are written back only under the existing ID, so the returned map
						// never gets keys that are copy IDs.
						if(mapNewIDToExistingID.containsKey(key)) {
							jsonOutputMap.put(mapNewIDToExistingID.get(key), jsonOutputUtil);
							continue;
						}
						jsonOutputMap.put(key, jsonOutputUtil);
					}
				}
			}
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonOutputMap;
	}
	
	/**
	 * This method gets the existing and new effectivities for the given operation results for requested domains & views.
	 * Instances whose operation was ignored are reported as failed.
	 * @param context
	 * @param mapOperationResults - result of the operation for each existing instance ID
	 * @param domainsL - list of domains
	 * @param viewsL - list of views
	 * @param strXMLFormat - XML or TXT format for expressions.
	 * @param isProjected - flag for projected effectivity
	 * @param mFilterProgramParams - parameters passed to the expression retrieval
	 * @param strConfigRevision - configuration revision, if any
	 * @return Map<String, JsonOutputUtil>
	 * @throws Exception
	 */
	public Map<String, JsonOutputUtil> getEffectivityExpressions(final Context context, final Map<String, IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult> mapOperationResults, final List<String> domainsL, final List<String> viewsL, final String strXMLFormat, final boolean isProjected, final Map<String, String> mFilterProgramParams, final String strConfigRevision) throws Exception {
		// Same query and output logic as the previous overload, but the instances come from the
		// keys of mapOperationResults and an instance is skipped according to its status. The
		// output order is the iteration order of that map.
		ConfigTrace.TraceIn(strTraceKey, "getEffectivityExpressions");
		Map<String, JsonOutputUtil> jsonOutputMap = new LinkedHashMap<String, JsonOutputUtil>();
		List<String> listIDsToQuery = new ArrayList<String>();
		//Map for: new instance ID -> existing instance ID
		Map<String, String> mapNewIDToExistingID = new HashMap<String, String>();
		
		for(String strInstanceID : mapOperationResults.keySet()) {
			JsonOutputUtil jsonOutputUtil = new JsonOutputUtil();
			jsonOutputUtil.setExistingID(strInstanceID);
			IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult result = mapOperationResults.get(strInstanceID);
			// A null result, or any of the six IGNORED_* statuses, marks the instance FAILED and
			// keeps it out of the query. The result's details, when present, become the error
			// text.
			if(null != result
					&& result.instanceStatus != IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.IGNORED_NO_CONFIGURATION_CONTEXT
					&& result.instanceStatus != IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.IGNORED_FEATURE_CRITERIA_NOT_ENABLED
					&& result.instanceStatus != IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.IGNORED_NO_EFFECTIVITY
					&& result.instanceStatus != IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.IGNORED_NO_VARIANT_PART
					&& result.instanceStatus != IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.IGNORED_MISSING_ATTACHED_MODELS
					&& result.instanceStatus != IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus.IGNORED_MISSING_ENABLED_CRITERIAS) {
				listIDsToQuery.add(strInstanceID);
				if(result.optNewInstancePID.isPresent()) {
					String strNewInstanceID = result.optNewInstancePID.get().toString();
					listIDsToQuery.add(strNewInstanceID);
					mapNewIDToExistingID.put(strNewInstanceID, strInstanceID);
					jsonOutputUtil.setNewID(strNewInstanceID);
				}
			} else {
				jsonOutputUtil.setStatus("FAILED");
				if(null != result && result.details.isPresent())
					jsonOutputUtil.setErrorDetails(result.details.get().toString());
			}
			jsonOutputMap.put(strInstanceID, jsonOutputUtil);
		}
		
		// From here on, the handling matches the overload above: one batch query per domain/view
		// pair, copy IDs redirected to their existing instance, "Non Decouplable" filed under
		// ConfigChange, and decoupled Variant stored with an empty view.
		if(listIDsToQuery.size() > 0 && domainsL.size() > 0 && viewsL.size() > 0) {
			IConfigNavListOfFilterables listFilterables = createListOfFilterables(context, listIDsToQuery);
			EnumTypeExpr enumTypeExpr = ((null != strXMLFormat) && strXMLFormat.equalsIgnoreCase("TXT")) ?
					EnumTypeExpr.TypeXSLTransformed : EnumTypeExpr.TypeXML;
			for(String strDomain: domainsL) {
				for(String strView: viewsL) {
					final Map<String, List<String>> cfgResultMap = listFilterables.getExpressions(context, strConfigRevision, getCfgDomain(strDomain), enumTypeExpr, getCfgExpressionView(strView), true, isProjected, mFilterProgramParams);
					ConfigTrace.Trace(strTraceKey, "get expression result with domain - " + strDomain + " , view - " + strView + " is - " + cfgResultMap.toString());
					for (final String key: cfgResultMap.keySet()) {
						final List<String> cfgResult = cfgResultMap.get(key);
						JsonOutputUtil jsonOutputUtil = null;
						if(jsonOutputMap.containsKey(key)) {
							jsonOutputUtil = jsonOutputMap.get(key);
						}
						else if(mapNewIDToExistingID.containsKey(key)) { // new instance shares the output of its existing instance
							jsonOutputUtil = jsonOutputMap.get(mapNewIDToExistingID.get(key));
						}
						
						String strExpressionDetails = cfgResult.get(0);
						String strDecouplingStatus = strConfigRevision != null && !strConfigRevision.isEmpty() ?  "" : cfgResult.get(1);
						
						if(null != strExpressionDetails && !strDecouplingStatus.equalsIgnoreCase("ERROR")) {
							jsonOutputUtil.setStatus("SUCCESS");
							if(null != strConfigRevision && !strConfigRevision.isEmpty())
								jsonOutputUtil.setHasConfigRevEffectivity("YES");
							else
								jsonOutputUtil.setHasEffectivity("YES");
							String dName = strDecouplingStatus.equalsIgnoreCase("Non Decouplable") ? "ConfigChange" : strDomain;
							String vName = strDecouplingStatus.equals("Decoupled") && strDomain.equals("Variant") ? EMPTY_STRING : strView;
							if(mapNewIDToExistingID.containsKey(key))
								jsonOutputUtil.setNewEffectivityExpression(dName, vName, strExpressionDetails);
							else
								jsonOutputUtil.setExistingEffectivityExpression(dName, vName, strExpressionDetails);
						}
						else {
							jsonOutputUtil.setStatus("ERROR");
							jsonOutputUtil.setErrorDetails("Failure while retriving effectvity for " + key + " instance with domain " + strDomain + "and view " + strView);
						}
						
						if(mapNewIDToExistingID.containsKey(key)) {
							jsonOutputMap.put(mapNewIDToExistingID.get(key), jsonOutputUtil);
							continue;
						}
						jsonOutputMap.put(key, jsonOutputUtil);
					}
				}
			}
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonOutputMap;
	}
	
	/** This method gets the existing and new effectivities for given inputInstances for requested domains & views
	 * @param context
	 * @param listInputInstancePairs - List of Pair of Relationship INavBusConnection object for Existing and New instances represented as pair
	 * existing -> INavBusConnection
	 * new -> INavBusConnection or Exception object (if exception thrown while copy)
	 * @param listIDPairs - List of Pair of string representing the ID of the Existing and New instances represented as Pair
	 * @param domains - contains the list of domains
	 * @param strXMLFormat - XML or TXT format for expressions.
	 * @param views - contains the list of views
	 * @param isProjected - flag for projected effectivity
	 * @param mFilterProgramParams - parameters passed to the expression retrieval
	 * @param strConfigRevision - configuration revision, if any
	 * @return Map<String, JsonOutputUtil>
	 * @throws Exception
	 */
	public Map<String, JsonOutputUtil> getEffectivityExpressions(final Context context, final List<Pair<INavBusConnection, Object>> listInputInstancePairs, final List<Pair<String, String>> listIDPairs, final Vector<String> domains, final String strXMLFormat, final Vector<String> views, final String isProjected, final Map<String, String> mFilterProgramParams, final String strConfigRevision) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getEffectivityExpressions");
		ConfigTrace.Trace(strTraceKey,"+===============================================================================+");
		ConfigTrace.Trace(strTraceKey,"|     ConfigWebServicesHelper.getEffectivityExpressions execution START         |");
		ConfigTrace.Trace(strTraceKey,"+===============================================================================+");
		
		IConfigNavListOfFilterables listFilterables = null;
		
		String strDomain = "";
		String strView = "";
		boolean bProjectedFormation			   = false;
		
		EnumTypeExpr enumTypeExpr 			   = EnumTypeExpr.TypeXML;

	
		// LinkedHashMap keeps the output in the order of the existing IDs in listIDPairs.
		Map<String, JsonOutputUtil> jsonOutputMap = new LinkedHashMap<String, JsonOutputUtil>(); // Initialize the linked hashmap
		
		try {
			//Map for: PhysicalID -> String ID
			Map<String, String> mapPhysicalIDToStringID = new HashMap<String, String>();
			
			// Two parallel lists of size 2n are built: position 2k holds pair k's existing
			// connection, and position 2k+1 holds its copy or null. The exception list holds the
			// copy-step exception at 2k+1. Example: pairs [(A,B),(C,ex)] give connections
			// [A,B,C,null] and exceptions [null,null,null,ex].
			List<INavBusConnection> listNavBusConnections = new ArrayList<INavBusConnection>(listInputInstancePairs.size()*2);
			//Filtering out the valid connection.
			List<Exception> listExceptionException        = new ArrayList<Exception>(listInputInstancePairs.size()*2);
			for(Pair<INavBusConnection,Object> pair : listInputInstancePairs) {
				listNavBusConnections.add(pair.getKey());
				listExceptionException.add(null);
				
				// A null value also takes the else branch; casting null gives null, so both slots
				// at that position stay null.
				if(pair.getValue()  instanceof INavBusConnection) {
					listNavBusConnections.add((INavBusConnection)pair.getValue());
					listExceptionException.add(null);
				}else { //NULL
					listNavBusConnections.add(null);
					listExceptionException.add((Exception)pair.getValue());
				}
				
			}
			
			// listStringIDs follows the same layout with string IDs, existing at even positions
			// and new at odd ones. listIDPairs must therefore have the same length and order as
			// listInputInstancePairs.
			List<String> listStringIDs = new ArrayList<String>(listIDPairs.size()*2);
			for(Pair<String, String> pair : listIDPairs) {
				listStringIDs.add(pair.getKey());
				listStringIDs.add(pair.getValue());
			}
			
			/* CREATE THE MAPPING FROM PHYSICAL ID TO STRING ID*/
			for(int k=0; k< listInputInstancePairs.size(); k++) {
				Pair<INavBusConnection,Object> pair = listInputInstancePairs.get(k);
				INavBusConnection objNavBusConnection = pair.getKey();
				IOxIdentifiable objInstance = (IOxIdentifiable)objNavBusConnection;
				String strPhysicalID     = objInstance.getOxid().getPhysicalid();
				String strID             = listIDPairs.get(k).getKey();
				ConfigTrace.Trace(strTraceKey,"Mapping - PhysicalID - " + strPhysicalID + "  with ID - " +  strID);
				mapPhysicalIDToStringID.put(strPhysicalID, strID);
			}

			// The whole list of connections, including null entries for copies that failed, is
			// handed to the factory in one call.
			listFilterables =  ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterables(context, listNavBusConnections);
			
			
			
			if(null != strXMLFormat && strXMLFormat.equalsIgnoreCase("TXT")) {
				enumTypeExpr = EnumTypeExpr.TypeXSLTransformed ;
			}
			if(isProjected.equalsIgnoreCase("YES") )
				bProjectedFormation = true;	
			
			String strExpressionDetails = "";
			String strDecouplingStatus = "";
			
			//Create an output entry for each existing instance and record the ID of its new instance
			JsonOutputUtil jsonOutputUtil = null;
			// First pass: an even position creates the output entry for an existing ID, and the
			// following odd position records the copy's ID on that same entry. An ID that is
			// already in the map reuses its entry and skips both branches, so a repeated existing
			// ID is not reset.
			for(int i=0; i<listStringIDs.size(); i++) {	
				
				if(jsonOutputMap.containsKey(listStringIDs.get(i))) {
					jsonOutputUtil = jsonOutputMap.get(listStringIDs.get(i));
				}
				else if(i%2 == 0) { //Input Part i.e. ID
					jsonOutputUtil = new JsonOutputUtil();
					jsonOutputUtil.setExistingID(listStringIDs.get(i));
					//Checking if existing object is not configurable or configured --> 2 Cases
					if(listExceptionException.get(i+1) instanceof ConfigInvalidOperationException) {
						// The copy's slot (i+1) says whether the copy step failed with one of the
						// two known exception types. If so, the entry is marked FAILED with "NO"
						// on hasConfigRevEffectivity when a revision is given, and on
						// hasEffectivity otherwise.
						jsonOutputUtil.setStatus("FAILED");
						jsonOutputUtil.setErrorDetails(listExceptionException.get(i+1).getMessage());
						if(null != strConfigRevision && !strConfigRevision.isEmpty())
							jsonOutputUtil.setHasConfigRevEffectivity("NO");
						else
							jsonOutputUtil.setHasEffectivity("NO");
						ConfigTrace.TraceOut(strTraceKey);
					}
					else if(listExceptionException.get(i+1) instanceof CfgPartIsNotConfiguredException) {
						jsonOutputUtil.setStatus("FAILED");
						jsonOutputUtil.setErrorDetails(listExceptionException.get(i+1).getMessage());
						if(null != strConfigRevision && !strConfigRevision.isEmpty())
							jsonOutputUtil.setHasConfigRevEffectivity("NO");
						else
							jsonOutputUtil.setHasEffectivity("NO");
						ConfigTrace.TraceOut(strTraceKey);
					}
					jsonOutputMap.put(listStringIDs.get(i), jsonOutputUtil);
				}else { //New instance
					// This relies on jsonOutputUtil still holding the entry created at the
					// previous even position; the copy's ID may be null.
					jsonOutputUtil.setNewID(listStringIDs.get(i));
				}
			}
			
			//For each domain
			for(int i=0; i<domains.size(); i++) {
				// Reset for each domain; it becomes true once any instance returns "Non
				// Decouplable" for this domain, and it controls whether Variant goes on to further
				// views.
				boolean nonDecoupledOnce = false;
				strDomain = domains.get(i);
				CfgDomain cfgDomain = getCfgDomain(strDomain);
				
				//For each views
				for(int  k = 0 ; k< views.size(); k++) {
					strView = views.get(k);
					CfgExpressionView cfgExpressionView = getCfgExpressionView(strView);
					ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Going to get expressions for Domain =" + strDomain + ": View =" + strView);
					
					// One batch query is made per domain/view pair for all instances at once, and
					// the result is keyed by string ID.
					final Map<String, List<String>> cfgResultMap = listFilterables
							.getExpressions(context, strConfigRevision, cfgDomain, enumTypeExpr, cfgExpressionView, true, bProjectedFormation, mFilterProgramParams);

					// j follows the position in listStringIDs, so its parity tells existing (even)
					// from new (odd). Null IDs are skipped but still advance j, which keeps that
					// parity.
					int j=0;
					for(String strIUniqueKeyableID : listStringIDs) {
						
						if(null == strIUniqueKeyableID) {
							j++;
							continue;
						}
						
			    		final String strEffectivityInstanceID =  strIUniqueKeyableID;
			    		ConfigTrace.Trace(strTraceKey, "Got instance ID to be fill in output - " + strEffectivityInstanceID +  " for physicalID - " + strIUniqueKeyableID);
					
			    		// An instance that is missing from the result map is left as it is for
			    		// this domain and view.
			    		final List<String> cfgResult = cfgResultMap.get(strEffectivityInstanceID);
			    				    		
			    		if(null != cfgResult) {
			    			strExpressionDetails = cfgResult.get(0);
			    			strDecouplingStatus = "";
			    			if(null == strConfigRevision || strConfigRevision.isEmpty())
			    				strDecouplingStatus = cfgResult.get(1);
			    			
			    			// At this point, we got the result
			    			if(null == strExpressionDetails) {
				    			//ERROR in getting effectivity
				    			jsonOutputUtil = new JsonOutputUtil();
				    			// A null expression, or an "ERROR" status via getErrorObject,
				    			// replaces the working object with a fresh error object. At an
				    			// even position it is put into the map and overwrites everything
				    			// gathered for that instance so far.
				    			jsonOutputUtil.setStatus("ERROR");
				    			jsonOutputUtil.setErrorDetails("Failure while retriving effectvity for " + strEffectivityInstanceID+ " instance with domain " + strDomain + "and view " + strView);
				    		}
				    		else if(strDecouplingStatus.equalsIgnoreCase("ERROR")) {
								//Toss the output and add error in json util for the corresponding instance ID
								jsonOutputUtil = getErrorObject(strEffectivityInstanceID,strDomain, strView, cfgResult);
				    		}
				    		else {
			    				ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Got expression for ID = "+ strEffectivityInstanceID + " or  Pid = " + strIUniqueKeyableID +" : Domain = "+ strDomain + ": View =" + strView + " is " + strExpressionDetails);
			    				
			    				// Non-decouplable expressions are filed under "ConfigChange". At
			    				// an odd position whose ID is not a key, the variable still holds
			    				// the object from the previous iteration, normally the existing
			    				// partner's entry, so the copy's expression lands in that output.
			    				if(strDecouplingStatus.equalsIgnoreCase("Non Decouplable")) {
			    					nonDecoupledOnce = true;
			    					ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions : Effectivity is non-decouplable");
			    					if(jsonOutputMap.containsKey(strEffectivityInstanceID)) {
			    						jsonOutputUtil = jsonOutputMap.get(strEffectivityInstanceID);
			    					}
			    					else if(j%2 == 0)// ONLY for an existing instance
			    						jsonOutputUtil = new JsonOutputUtil();
			    					
			    					if(null != strConfigRevision && !strConfigRevision.isEmpty())
			    						jsonOutputUtil.setHasConfigRevEffectivity("YES");
			        				else
			        					jsonOutputUtil.setHasEffectivity("YES");
									if(j%2 == 0) // Input  object ID
										jsonOutputUtil.setExistingEffectivityExpression("ConfigChange", strView, strExpressionDetails);
									else
										jsonOutputUtil.setNewEffectivityExpression("ConfigChange", strView, strExpressionDetails);
										
								
				    				
				    				
			    				}
			    				else { //Checking for decouplable
			    					ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions : Effectivity is decouplable");//Decoupled case
			    				
			    					if(jsonOutputMap.containsKey(strEffectivityInstanceID)) {
			    						jsonOutputUtil = jsonOutputMap.get(strEffectivityInstanceID);
			    					}
			    					else if(j%2 == 0)// ONLY for an existing instance
			    						jsonOutputUtil = new JsonOutputUtil();
			    					
			    					
			    					
			    					if(null != strConfigRevision && !strConfigRevision.isEmpty())
			    						jsonOutputUtil.setHasConfigRevEffectivity("YES");
			        				else
			        					jsonOutputUtil.setHasEffectivity("YES");
									// For a decoupled effectivity in the Variant domain (compared
									// case-insensitively here), the view name is blanked, because
									// only one view is kept for decoupled Variant.
									String temp = strView;
									if(strDomain.equalsIgnoreCase("Variant")) {
										temp = EMPTY_STRING;
										
									}
									if(j%2 == 0) // Input  object ID
										jsonOutputUtil.setExistingEffectivityExpression(strDomain, temp, strExpressionDetails);
									else
										jsonOutputUtil.setNewEffectivityExpression(strDomain, temp, strExpressionDetails);

								
								
							}//Checking decouplable end		    					
			    			
			    		}//Got expression verification END
			    			// Only existing positions are written to the map; copy data reaches
			    			// the output through the shared object.
			    			if(j%2 == 0)
			    				jsonOutputMap.put(strEffectivityInstanceID, jsonOutputUtil);
						}//CfgResult END						    			
				    	
						
			    		j++;
					} //RelationshipIDS List for loop END
					
					//If in Variant all are decoupled only one view is needed. So, break
					if(!nonDecoupledOnce && strDomain.equalsIgnoreCase("Variant")) {
						 // When no instance in this Variant domain was non-decouplable, the
						 // remaining views are skipped. Example: with views [Current, Projected]
						 // and every instance decoupled, only Current is queried.
						 break;
					}
					
					
				} //Views For loop end
			}// Domains for loop
			
			// Adding missing IUniqueKeyables with no effectivity in the output
			int j=0;
			// Makes sure that each existing position has an output, using an empty JsonOutputUtil
			// for an instance with nothing recorded.
			for(String strIUniqueKeyableID : listStringIDs) {
				if(!jsonOutputMap.containsKey(strIUniqueKeyableID) && (j%2 == 0)) {
					ConfigTrace.Trace(strTraceKey,"instance ID - " + strIUniqueKeyableID + " does not have an effectivity");
					jsonOutputMap.put(strIUniqueKeyableID, new JsonOutputUtil());
				}
				j++;
			}
			
			/***************************PRINT JSON OUTPUT*********************************************/
			if (ConfigTrace.areTracesOn(strTraceKey))
			{
				// Trace-only dump of every output's internal map; the casts require that map to
				// hold String keys and String values.
				Iterator<Entry<String, JsonOutputUtil>> it = jsonOutputMap.entrySet().iterator();
				Entry<String, JsonOutputUtil> pair;
				ConfigTrace.Trace(strTraceKey, "Printing the output Map START");
				while(it.hasNext()) {
					pair = it.next();
					String strInstancePid = pair.getKey();
					JsonOutputUtil jsonOutput = pair.getValue();
					ConfigTrace.Trace(strTraceKey, "strInstancePid = "+ strInstancePid);
					
					
					Iterator it1 = jsonOutput.getInternalMap().entrySet().iterator();
					
					ConfigTrace.Trace(strTraceKey,"Traversing the internal Map");
				
						while(it1.hasNext()) {
							Map.Entry pair1 = (Map.Entry)it1.next();
							//Input Values
							String strKey   = (String) pair1.getKey();
							String strValue = (String) pair1.getValue();
							ConfigTrace.Trace(strTraceKey,"key = " + strKey);
							ConfigTrace.Trace(strTraceKey,"value = "+ strValue);
						}
						ConfigTrace.Trace(strTraceKey,"*********************************************");
					
					
				}
				
				ConfigTrace.Trace(strTraceKey,"Printing the output Map DONE");
			}
		
		
		}catch(Exception e) {
			// Any failure is traced and rethrown, so the partly built map is not returned.
			ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions : ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
			
		}

		ConfigTrace.Trace(strTraceKey,"+=======================================================================================+");
		ConfigTrace.Trace(strTraceKey,"|           ConfigWebServicesHelper.getEffectivityExpressions execution END             |");
		ConfigTrace.Trace(strTraceKey,"+=======================================================================================+");
		ConfigTrace.TraceOut(strTraceKey);
		return jsonOutputMap;		
	}
	
	/**
	 * Fetches expressions for instance IDs through the CV-index list of filterables, with one
	 * batch query per domain/view pair. It has no copy handling: every result goes into the
	 * existing-expression slot of an output keyed by the result's ID, in the order those keys
	 * first appear.
	 */
	public Map<String, JsonOutputUtil> getCVIndexBasedEffectivityExpressions(final Context context, final java.util.List<String> iidList, final java.util.List<String> domainsL,final java.util.List<String> viewsL, final String strXMLFormat, final boolean isProjected, final Map<String, String> mFilterProgramParams, final String strConfigRevision) throws Exception {

		ConfigTrace.TraceIn( strTraceKey, "getCVIndexBasedEffectivityExpressions");

		String strExpressionDetails = "";
		String strDecouplingStatus  = "";


		Map<String, JsonOutputUtil> jsonOutputMap = new LinkedHashMap<String, JsonOutputUtil>();

		// IDs without a physical ID or a type are dropped while the connections are built, so they
		// never appear in the output.
		List <INavBusConnection> navBuslist = createNavBusConnections(context, iidList);
		ICVIndexListOfFilterables cvListFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createCVListOfFilterables(context, navBuslist);
		EnumTypeExpr enumTypeExpr = ((null != strXMLFormat) && strXMLFormat.equalsIgnoreCase("TXT")) ?
				EnumTypeExpr.TypeXSLTransformed : EnumTypeExpr.TypeXML;
		
		for(String strDomain: domainsL) {
			for(String strView: viewsL) {
				ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Going to get expressions for Domain ="+ strDomain + ": View =" + strView);
				final Map<String, List<String>>  cfgResultMap = cvListFactory.getExpressions(context, strConfigRevision, getCfgDomain(strDomain), enumTypeExpr, getCfgExpressionView(strView), true, isProjected, mFilterProgramParams);
				ConfigTrace.Trace(strTraceKey, "get expression result with domain - " + strDomain + " , view - " + strView + " is - " + cfgResultMap.toString());
				for (final String key: cfgResultMap.keySet()) {
					final List<String> cfgResult = cfgResultMap.get(key);
					JsonOutputUtil jsonOutputUtil = null;
					// An output is created the first time a key is seen and reused for later
					// domain/view pairs.
					if(jsonOutputMap.containsKey(key)) {
						jsonOutputUtil = jsonOutputMap.get(key);
					}
					else // ONLY in first iteration
						jsonOutputUtil = new JsonOutputUtil();

					strExpressionDetails = cfgResult.get(0);
					// Without a configuration revision, the second element of the result is the
					// decoupling status; with a revision, the status is "".
					strDecouplingStatus = strConfigRevision != null && !strConfigRevision.isEmpty() ?  "" : cfgResult.get(1);

					// At this point, we got the result
					if(null == strExpressionDetails || strDecouplingStatus.equalsIgnoreCase("ERROR")) {
						//ERROR in getting effectivity
						
						jsonOutputUtil.setHasEffectivity("ERROR");
		    			// A failed lookup sets hasEffectivity to "ERROR" even when a configuration
		    			// revision was requested, and the error text names the instance, domain
		    			// and view.
		    			jsonOutputUtil.setStatus("ERROR");
		    			jsonOutputUtil.setErrorDetails("Failure while retriving effectvity for " + key + " instance with domain " + strDomain + " and view " + strView);
		    		}
		    		else {
		    			jsonOutputUtil.setStatus("SUCCESS");
		    			if(null != strConfigRevision && !strConfigRevision.isEmpty())
		    				jsonOutputUtil.setHasConfigRevEffectivity("YES");
		        		else
		        			jsonOutputUtil.setHasEffectivity("YES");
		        		// Same domain and view rules as the instance-ID overloads: "Non
		        		// Decouplable" is filed under ConfigChange, and "Decoupled" with the exact
		        		// domain "Variant" gets an empty view.
		        		String dName = strDecouplingStatus.equalsIgnoreCase("Non Decouplable") ? "ConfigChange" : strDomain;
		        		String vName   =  strDecouplingStatus.equals("Decoupled") && strDomain.equals("Variant") ? EMPTY_STRING : strView;
						jsonOutputUtil.setExistingEffectivityExpression(dName, vName, strExpressionDetails);
		    		}
					jsonOutputMap.put(key, jsonOutputUtil);
				}
			}
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonOutputMap;
	}
	
	/**
	 * A private method to setup a custom json object if an error occured while fetching effectivity for the instance
	 * @param strInstanceID
	 * @param strDomain
	 * @param strView
	 * @param cfgResult
	 * @return JsonOutputUtil
	 */
	private JsonOutputUtil getErrorObject(final String strInstanceID, final String strDomain, final String strView,final List<String> cfgResult) {
		// Builds a new output with hasEffectivity "ERROR" and no instance IDs. Status and details
		// are set only when the result's first element equals the engine's exact retrieval-error
		// message; otherwise only hasEffectivity is set.
		ConfigTrace.TraceIn(strTraceKey, "getErrorObject");
		ConfigTrace.Trace(strTraceKey,"+===============================================================================+");
		ConfigTrace.Trace(strTraceKey,"|     ConfigWebServicesHelper.getErrorObject     |");
		ConfigTrace.Trace(strTraceKey,"+===============================================================================+");
		
		JsonOutputUtil errorJson = new JsonOutputUtil();
		errorJson.setHasEffectivity("ERROR");
		
		if("Error while retrieving the expression of the effectivity".equals(cfgResult.get(0))) {
			errorJson.setStatus("ERROR");
			errorJson.setErrorDetails("Failure while retrieving effectvity for " + strInstanceID+ " instance with domain " + strDomain + "and view " + strView);
			ConfigTrace.Trace(strTraceKey,"ConfigWebServicesHelper.getEffectivityExpressions : "+ strInstanceID+" --> Error while retrieving the expression of the effectivity");
		}
		
		ConfigTrace.TraceOut(strTraceKey);
		return errorJson;
	}
	/**
	 * This API returns JsonObject which contains the Json Object in form 
	 * {"errorID":"errorId","errorMessage":"errorMessage"}
	 * @param strErrorId: String - can be error code or a error name
	 * @param strError: String error Message
	 * @return JsonObject
	 * @throws Exception
	 */
	public JsonObject createErrorJson(final String strErrorId, final String strError) throws Exception {
		// Builds {"errorID": id, "errorMessage": text}.
		ConfigTrace.TraceIn(strTraceKey, "createErrorJson");
		ConfigTrace.Trace(strTraceKey,"Error message is: " + strError);
		JsonObjectBuilder outputJsonBuilder = Json.createObjectBuilder();
		final String ERROR = "errorID";
		final String ERROR_MESSAGE = "errorMessage";

		try{
			// jakarta.json rejects a null value with NullPointerException; the catch only traces
			// it, so a null id gives an object with neither key, and a null message gives one with
			// only errorID.
			outputJsonBuilder.add(ERROR, strErrorId);
			outputJsonBuilder.add(ERROR_MESSAGE, strError);

		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
		}
		ConfigTrace.TraceOut(strTraceKey);
		return outputJsonBuilder.build();
	}
	
	/**
	 * This method returns the filterable object from given instance ID
	 * @param context
	 * @param strInstanceID
	 * @return IConfigNavFilterable
	 * @throws Exception
	 */
	public IConfigNavFilterable getInstanceFilterable(final Context context, final String strInstanceID) throws Exception {
		
		// Returns null when the ID does not resolve to a relationship with a physical ID and a
		// type. Exceptions are traced and rethrown, and the trace is closed in every case by the
		// finally block.
		IConfigNavFilterable objFilterable = null;
		ConfigTrace.TraceIn(strTraceKey, "getInstanceFilterable");
		try {
			final List<String> listIDs = new ArrayList<>();
			listIDs.add(strInstanceID);
			List<INavBusConnection> listNavBusConnection = createNavBusConnections(context,listIDs);
			
			if(listNavBusConnection.size()>0) {
				INavBusConnection objNavBusConnection = listNavBusConnection.get(0);
				objFilterable = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createFilterable(context, objNavBusConnection);
			}
			
		} catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "Exception - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return objFilterable;
	}
	
	/**
	 * This method will return List of INavBusConnection which is created from list of InstanceId and enterprise context
	 * @param context
	 * @param listInstanceID
	 * @return List<INavBusConnection>
	 * @throws Exception
	 */
	public List<INavBusConnection> createNavBusConnections(final Context context, final List<String> listInstanceID) throws Exception {
		// Reads the physical ID and type of every relationship ID in one bulk call and wraps each
		// row as an INavBusConnection through the navigation provider.
		ConfigTrace.TraceIn(strTraceKey, "createNavBusConnections");
		List<INavBusConnection> listNavBusConnection = new ArrayList<INavBusConnection>();
		
		try {
			
			StringList selectStatements = new StringList();
			selectStatements.add("physicalid");
			selectStatements.add("type");
			
			INavBusProvider objNavBusProvider = NavigationServicesProvider.getNavBusProvider();
			RelationshipWithSelectList listRelationship = Relationship.getSelectRelationshipData(context, listInstanceID.toArray(new String[0]), selectStatements);
			int i = 0;
			int size = listRelationship.size();
			String strPID = null;
			String strType = null;
			RelationshipWithSelect objRelationshipWithSelect = null;
			for(i=0; i<size; i++) {
				objRelationshipWithSelect  = (RelationshipWithSelect) listRelationship.getElement(i);
				strPID  = objRelationshipWithSelect.getSelectData("physicalid");
				strType = objRelationshipWithSelect.getSelectData("type");
				
				// Rows with an empty physical ID or type are skipped, so the result can be shorter
				// than the input and its positions need not match the input IDs.
				if(null == strPID || strPID.isEmpty())
					continue;
				
				if(null == strType || strType.isEmpty())
					continue;
				
				ConfigTrace.Trace(strTraceKey, "Relationship (" + (i+1)+ ") : " + strPID + " "+ strType);
				listNavBusConnection.add(objNavBusProvider.createNavBusConnection(context,objRelationshipWithSelect));
			}
			
		} catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "Exception - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		return listNavBusConnection;
	}
	
	/**
	 * This method return jsonObject from Map of String and jsonObject
	 * @param mapJsonObject
	 * @return jsonObject
	 * @throws Exception
	 */
	public JsonObject mapToJson(final Map<String, JsonObject> mapJsonObject) throws Exception {
		// Copies each entry into a JSON object in the map's iteration order. A null key or value
		// makes the builder throw, and that failure is traced and rethrown.
		ConfigTrace.TraceIn(strTraceKey, "mapToJson");
		JsonObjectBuilder builder = Json.createObjectBuilder();
		try {
			Iterator<Entry<String, JsonObject>> it = mapJsonObject.entrySet().iterator();
			while(it.hasNext()) {
				Entry<String, JsonObject> entry = it.next();
				builder.add(entry.getKey(), entry.getValue());
			}

		} catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.mapToJson : Error while creating Json Builder...!");
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return builder.build();
	}
	
	/**
	 * This method return current date and time in string
	 * @return String
	 * @throws Exception
	 */
	public String getDateAndTime() throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getDateAndTime");
		String strDateAndTime = null;
		try{
		// Pattern "MM/dd/yy HH:mm:ss" gives month/day/two-digit year with a 24-hour clock, in the
		// JVM's default time zone. A new formatter is made on every call because SimpleDateFormat
		// is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		Date date = new Date();
		strDateAndTime = dateFormat.format(date);
		}catch(Exception e) {
			ConfigTrace.Trace(strTraceKey, e);
		}

		ConfigTrace.TraceOut(strTraceKey);
		return strDateAndTime;
	}
	
	/**
	 * This method corresponds to commit transaction from context
	 * @param context
	 * @throws Exception
	 */
	public void commitTransaction(final Context context) throws Exception {
		// Commits only when a transaction is active; otherwise nothing happens.
		ConfigTrace.TraceIn(strTraceKey, "commitTransaction");
		if(context.isTransactionActive()) {
			ConfigTrace.Trace(strTraceKey, "commitTransaction : The transaction is active, committing the transaction");
			context.commit();
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	/**
	 * This method corresponds to starting a new transaction and it starts when the transaction is not already active
	 * @param context
	 * @throws Exception
	 */
	public void startTransaction(final Context context) throws Exception {
		// Opens a transaction only when none is active, so a call made inside an existing
		// transaction joins it instead of nesting. start(true) asks for an update transaction.
		ConfigTrace.TraceIn(strTraceKey, "startTransaction");
		if(!context.isTransactionActive()) {
			ConfigTrace.Trace(strTraceKey, "startTransaction : The transaction is not already active, starting new one");
			context.start(true);
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	/**
	 * This method will corresponds to abort transaction
	 * @param context
	 * @throws Exception
	 */
	public void abortContext(final Context context) throws Exception {
		// Accepts a null context and aborts only an active transaction.
		ConfigTrace.TraceIn(strTraceKey, "abortContext");
		if( (null != context) && (context.isTransactionActive())) {
			context.abort();
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	/**
	 * This method will shutdown the context
	 * @param context
	 * @throws Exception
	 */
	public void shutDownContext(final Context context) throws Exception {
		// Accepts a null context; otherwise shuts the context down.
		ConfigTrace.TraceIn(strTraceKey, "shutDownContext");
		if(null != context) {
			context.shutdown();
		}
		ConfigTrace.TraceOut(strTraceKey);
	}
	
	/**
	 * This method corresponds to get JsonObject of objects attributes 
	 * @param context
	 * @param strInstanceID
	 * @return JsonObject
	 * @throws Exception
	 */
	public JsonObject getObjectAttributes(Context context, String strInstanceID) throws Exception {
		// Single-ID form of the attribute lookup. The starting empty object is replaced by the
		// parsed generator output, and failures are traced and rethrown.
		ConfigTrace.TraceIn(strTraceKey, "getObjectAttributes");
		JsonObject jsonObject = factory.createObjectBuilder().build();
		try {
			StringList lstIID = new StringList();
			lstIID.add(strInstanceID);

			List<String> lstSelectAttributes = new ArrayList<String>();
			JsonObjectMaker jsonObjectMaker = ENOAttributesGenerator.getAttributesToDisplay(context, lstIID,lstSelectAttributes,true,true,true);
			JsonReader jsonReader = Json.createReader(new StringReader(jsonObjectMaker.toString()));
			jsonObject = jsonReader.readObject();
			jsonReader.close();
			
		} catch (Exception e) {
			ConfigTrace.Trace(strTraceKey,"Exception : ConfigWebServicesHelper.getObjectAttributes - " + e.getMessage());
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonObject;
	}
	
	/**
	 * This method gets json response from getAttributesToDisplay API for the whole stringList of ids
	 * also parses it and makes out individual JsonObjects and Map it with ids to be used later 
	 * @param context
	 * @param listIds listOfObjects
	 * @return Map<String, JsonObject> mapObjectsVsJson
	 * @throws Exception
	 */
	public Map<String, JsonObject> getObjectAttributes(Context context, List<String> listIds) throws Exception {
		// Makes one generator call for all IDs, then splits its "results" array by position into
		// one {"results":[item]} object per ID. Example: ids [a,b] give a→{"results":[r0]} and
		// b→{"results":[r1]}; a repeated ID keeps the later object.
		ConfigTrace.TraceIn(strTraceKey, "getObjectAttributes");
		JsonObject jsonObject = factory.createObjectBuilder().build();
		final Map<String, JsonObject> mapObjectsVsJson = new HashMap<>();
		try {
			
			final StringList lstIID = new StringList(listIds);
			ConfigTrace.Trace(strTraceKey,"The unique StringList of objects: " + lstIID.toString());
			
			List<String> lstSelectAttributes = new ArrayList<String>();
			JsonObjectMaker jsonObjectMaker = ENOAttributesGenerator.getAttributesToDisplay(context, lstIID,lstSelectAttributes,true,true,true);
			JsonReader jsonReader = Json.createReader(new StringReader(jsonObjectMaker.toString()));
			jsonObject = jsonReader.readObject();
			jsonReader.close();
			JsonArray results = jsonObject.getJsonArray("results");
			
			// The split relies on the results having the same count and order as listIds, so any
			// size mismatch is thrown as an error instead of pairing the IDs wrongly.
			if (results.size() != listIds.size()) // sanity check ...
			{
                ConfigTrace.Trace(strTraceKey, "Error, Expected attributes array size = " + listIds.size()+", however actual size is " + results.size());
			    throw new Exception("getAttributesToDisplay API returning incorrect results");
			}
			for (int i=0; i<listIds.size(); i++)
			{
				JsonObjectBuilder builder2 = factory.createObjectBuilder();
				JsonArrayBuilder arrayBuilder =  factory.createArrayBuilder();
				arrayBuilder.add(results.getJsonObject(i));
				jsonObject = builder2.add("results", arrayBuilder.build()).build();
				mapObjectsVsJson.put(listIds.get(i),jsonObject);
			}
			
		} catch (Exception e) {
			throw e;
		}
		ConfigTrace.TraceOut(strTraceKey);
		return mapObjectsVsJson;
	}
	/**
	 * This method is responsible to create ListOfFilterables from List of ids and context
	 * @param context
	 * @param listInstanceID
	 * @return IConfigNavListOfFilterables
	 * @throws Exception
	 */
	public IConfigNavListOfFilterables createListOfFilterables(final Context context, final List<String> listInstanceID) throws Exception {
		// Resolves the IDs through createNavBusConnections, silently dropping those that cannot be
		// resolved, and then builds the list of filterables from the remaining connections.
		ConfigTrace.TraceIn(strTraceKey, "createListOfFilterables");
		List<INavBusConnection> listRelationship = createNavBusConnections(context, listInstanceID); //Get list of relationships
		IConfigNavListOfFilterables listFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterables(context, listRelationship);
		ConfigTrace.TraceOut(strTraceKey);
		return listFilterables;
	}
	
	/**
	 * This method is responsible to return List of domain
	 * @param strDomain
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> getDomains(final String strDomain) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getDomains");
		
		final List<String> domains = new ArrayList<String>();

		// The exact, case-sensitive "All" expands to Evolution and Variant only, without
		// ConfigChange. Null gives an empty list, and any other value is passed through unchanged.
		if("All".equals(strDomain)) {
			domains.add("Evolution");
			domains.add("Variant");
		} else if(null != strDomain) {
			domains.add(strDomain);
		}
		ConfigTrace.TraceOut(strTraceKey);
		return domains;
		
	}
	
	/**
	 * This method is responsible to return List of views
	 * @param strView
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> getViews(final String strView) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getViews");
		final List<String> views = new ArrayList<String>();
		
		// The exact "All" expands to Current and Projected only, without Source. Null gives an
		// empty list, and any other value is passed through unchanged.
		if("All".equals(strView)) {
			views.add("Current");
			views.add("Projected");
		}else if(null != strView) {
			views.add(strView);
		}
		ConfigTrace.TraceOut(strTraceKey);
		return views;
	}
	
	/**
	 * This method corresponds to set the errorcode and error message based on error message received
	 * @param context
	 * @param strError
	 * @return Pair<Integer, String>
	 * @throws Exception
	 */
	public static Pair<Integer, String> getErrorCodeAndErrorMessage(final Context context, final String strError) throws Exception {  
		// Scans the error text for known engine messages in a fixed order, and the first match
		// wins. Example: "X is a 3DPart which is not configurable" gives 121, not 130, because the
		// general "is not configurable" test comes later. Unmatched text gives 199. A null
		// strError throws, and the exception is traced and rethrown.
		ConfigTrace.TraceIn(strTraceKey, "getErrorCodeAndErrorMessage");
		Pair<Integer, String> errorPair = null;
		try {
			//Match the error message and resolve the corresponding nls key through the resource bundle
			if(strError.contains("Error during the engine call")) { 
				//Incorrect XML expression
				errorPair = new Pair<Integer, String>(117, EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.IncorrectEffectivityXML"));
			}else if(strError.contains("there is not the same number of instances and couples of Domain/XML")) { //Inconsistent number of instances and effectivityExpressionList
				//Invalid instance physical ID
				errorPair = new Pair<Integer, String>(118,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.InvalidInstancePhysicalID"));
			}else if(strError.contains("Error during the call to load the dictionaries")) { //Failure while loading dictionary
				// Codes 117 to 138 each pair with a localized message from EFF_RESOURCE in the
				// context's locale; the later branches follow the same pattern.
				errorPair = new Pair<Integer, String>(119,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.LoadDictionaryFailed"));
			}else if(strError.contains("does not have a criteria enabled")) { //Criteria not enabled for given object
				errorPair = new Pair<Integer, String>(120,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.CriteriaNotEnabled"));
			}else if(strError.contains("is a 3DPart which is not configurable")) { //3DPARTS are non configurable 
				errorPair = new Pair<Integer, String>(121,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.3DPartNotConfigurable"));
			}else if(strError.contains("is an XCAD reference which is not configurable")) { //XCAD References are non configurable
				errorPair = new Pair<Integer, String>(122,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.XCADNotConfigurable"));
			}else if(strError.contains("Following Model has been found in the input XML expression but is not attached to the Reference")) { //The model in the input expression is not attached to the reference.
				errorPair = new Pair<Integer, String>(123,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.ModelNotAttached"));
			}else if(strError.contains("Following Model has been found in the input XML expression but is not accessible or does not exist")) { //the models of the input expression are not accessible or don't exist
				errorPair = new Pair<Integer, String>(124,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.ModelNotAccessibleORExist"));
			}else if(strError.contains("No model retrieved from input XML expression")) { //There are no models in the input expression
				errorPair = new Pair<Integer, String>(125,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.NoModelFoundInExpression"));
			}else if(strError.contains("but this criterion is not enabled") || strError.contains("but this criteria is not enabled")) { //Criteria used in the input XML is not enabled
				errorPair = new Pair<Integer,String>(126,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.CriteriaUsedInXMLNotEnabled"));
			}else if(strError.contains("Error during the save of the new effectivities")) { //Error while saving the new set of effectivities
				errorPair = new Pair<Integer, String>(127,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.ErrorSaveEffectivities"));
			}else if(strError.contains("Error during the update of Configuration Revision effectivities")) { //Error while updating Configuration Revision effectivities
				errorPair = new Pair<Integer, String>(128,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.ErrorDueToUpdateConfigRevEff"));
			}else if(strError.contains("Effectivities cannot be set because changing at least one of them would impact frozen evolution range")) { //Frozen Evolution
				errorPair = new Pair<Integer, String>(129,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.SetEffFailedDueFrozenEvolution"));
			}else if(strError.contains("is not configurable")) { //Input reference is not configurable
				// This broad match must stay after the more specific "not configurable" texts
				// above, or it would catch them first.
				errorPair = new Pair<Integer, String>(130,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.ReferenceNotConfigurable"));
			}else if(strError.contains("does not have a model attached") || strError.contains("The parent part of the given relationship does not have a Configuration Context")) { //Root part is not configured
				errorPair = new Pair<Integer, String>(131,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.RootNotConfigured"));
			}else if(strError.contains("The input instance is controlled by a Change") || strError.contains("is controlled by at least one CA")) { //Input Instance is controlled by a Change
				errorPair = new Pair<Integer, String>(132,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.InstControlledByChange"));
			}else if(strError.contains("Impossible to set the expressions because it would add or remove at least one frozen evolution criterion to the effectivities")) { //Frozen criteria in the effectivity
				errorPair = new Pair<Integer, String>(133,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.SetEffFailedDueToFrozenCriteria"));
			}else if(strError.contains("Not all necessary models are attached on the parent reference")) { //Not all necessary models are attached
				errorPair = new Pair<Integer, String>(134,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.NotAllNecessaryModelsAttached"));
			}else if(strError.contains("Change Action is already in the effectivity and defined as negative")) { //A change action defined as negative already exists in the effectivity
				errorPair = new Pair<Integer, String>(135,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.SetVarFailedDueToAlreadyExistingCA"));
			}else if(strError.contains("There is no intersection between the instance's effectivity range")) { //No intersection with the instance's effectivity range
				errorPair = new Pair<Integer, String>(136,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.FailureDueToNoIntersection"));
			}else if(strError.contains("cannot be attached, too many objects")) {
				//failed to attach the configuration context
				errorPair = new Pair<Integer, String>(137,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.AttachCfgContext.FailedDueToMultipleMVs"));
			}else if(strError.contains("cannot be detached because it is used by an effectivity expression")) {
				//failed to detach as it is used by the effectivity
				errorPair = new Pair<Integer, String>(138,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.DetachCfgContext.CannotDetachUsedInEffectivity"));
			}else {
				errorPair = new Pair<Integer, String>(199,EnoviaResourceBundle.getProperty(context,EFF_RESOURCE, context.getLocale(),"Error.SetEffectivity.FailureDuringOperation"));
			}
		} catch(Exception e) {
			ConfigTrace.Trace(strTraceKey,e.getMessage());
			throw e;
		} finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return errorPair;
	}
	/**
	 * This API gets VARIANT/VALUE attributes for the set of ids.
	 * @param context
	 * @param PIDs
	 * @return map of physical ID to its attributes
	 * @throws Exception
	 */
	public Map<String, Map<String, String>> getVariantAndValueAttributes(final Context context, final Set <String> PIDs) throws Exception
	{
		// Bulk-reads the selected attributes of the given business objects and returns a map from
		// physical ID to attribute name/value pairs. A null or empty set returns an empty map
		// without a database call.
		ConfigTrace.TraceIn(strTraceKey,"getVariantAndValueAttributes");
		Map<String, Map<String, String>> retRes = new HashMap<String, Map<String, String>>();
		StringList selects = null;
		
		try 
		{
			if (PIDs != null && PIDs.size() > 0)
			{
				   selects = new StringList();
				   selects.add("type");
				   selects.add("name");
				   selects.add("revision");
				   selects.add("policy");
				   selects.add("id");
				   selects.add("logicalid");
				   selects.add("physicalid");
				   selects.add("current");
				   selects.add("attribute[Configuration Selection Type]");
				   selects.add("to[Configuration Features].attribute[Configuration Selection Criteria]");
				   selects.add("to[Configuration Features].attribute[Sequence Order]");
				   selects.add("originated");
				   selects.add("attribute[Display Name]");
				   selects.add("to[Configuration Features].attribute[Configuration Type]");
				   selects.add("to[Configuration Options].physicalid");
				   selects.add("to[Configuration Options].logicalid");
				   selects.add("to[Configuration Options].attribute[Default Selection]");
				   selects.add("to[Configuration Options].attribute[Sequence Order]");
				   //Get the attributes on the objects
				   BusinessObjectWithSelectList bows = BusinessObject.getSelectBusinessObjectData(context,PIDs.toArray(new String[PIDs.size()]), selects,false);
				   
			       // Results are keyed by the physical ID that was read back, not by the input
			       // strings, so an input given in another ID form still lands under its physical
			       // ID.
			       for (int i = 0; i < bows.size(); i++) 
			       {
			           BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bows.getElement(i);
			           String aPID                  = bws.getSelectData("physicalid");
			           String aType                 = bws.getSelectData("type");
			           String aState                = bws.getSelectData("current");
			           String aPolicy               = bws.getSelectData("policy");
			           
			           // LinkedHashMap keeps the attributes in insertion order for each object.
			           Map<String, String> attrs = new LinkedHashMap<String, String>();
			           attrs.put("type", aType);
			           attrs.put("name",bws.getSelectData("name"));
			           attrs.put("revision",bws.getSelectData("revision"));
			           attrs.put("id",bws.getSelectData("id"));
			           attrs.put("logicalId", bws.getSelectData("logicalid"));
			           attrs.put("physicalid", aPID);
			           attrs.put("current", aState);
			           attrs.put("selectionType", bws.getSelectData("attribute[Configuration Selection Type]"));
			           attrs.put("originated", bws.getSelectData("originated"));
			           attrs.put("displayValue", bws.getSelectData("attribute[Display Name]"));
			           attrs.put("parentRelId", bws.getSelectData("to[Configuration Options].physicalid"));    
			           attrs.put("parentRelLogicalId", bws.getSelectData("to[Configuration Options].logicalid"));
			           attrs.put("default",bws.getSelectData("to[Configuration Options].attribute[Default Selection]"));

					   StringList selectionCriteriaList = bws.getSelectDataList("to[Configuration Features].attribute[Configuration Selection Criteria]");
			           // A null or empty list gives null; otherwise only the first feature
			           // relationship's value is kept.
			           String aSelectionCriteria = selectionCriteriaList instanceof StringList && !selectionCriteriaList.isEmpty() ? selectionCriteriaList.get(0) : null;
			           
					   StringList sequenceOrderList = bws.getSelectDataList("to[Configuration Features].attribute[Sequence Order]");
			           String aSequenceOrder = sequenceOrderList instanceof StringList && !sequenceOrderList.isEmpty() ? sequenceOrderList.get(0) : null;
			           
			           //If there is no sequence on the feature relationship, take the one on the option relationship
			           if (aSequenceOrder == null || "".equals(aSequenceOrder))
			        	   aSequenceOrder = bws.getSelectData("to[Configuration Options].attribute[Sequence Order]");			        		 
			           
			           // featureType is "Exclusive" for any kind of Variant, "NonExclusive" for
			           // any kind of Variability Group, and "" otherwise; the Variant test comes
			           // first.
			           String aConfigType = "";
			          
			           if (ConfigInfraDicoAccess.isKindOfType(context, aType, "Variant")) // direct access to the dico ...
			        	   aConfigType = "Exclusive";
			           else if (ConfigInfraDicoAccess.isKindOfType(context, aType, "Variability Group"))
			        	   aConfigType = "NonExclusive";
			           
			           attrs.put("selectionCriteria", aSelectionCriteria);
			           attrs.put("sequenceOrder", aSequenceOrder);
			           attrs.put("featureType", aConfigType);
			           
			           // internationalization ...
			           attrs.put("type_NLS", EnoviaResourceBundle.getProperty(context,"Framework",("emxFramework.Type."+aType).replace(" ", "_"),context.getSession().getLanguage()));
			           // NLS keys are built as "emxFramework.Type.<type>" and
			           // "emxFramework.State.<policy>.<state>", with spaces turned into
			           // underscores, and looked up in the session language; for example type "Foo
			           // Bar" gives "emxFramework.Type.Foo_Bar".
			           attrs.put("current_NLS", EnoviaResourceBundle.getProperty(context,"Framework",("emxFramework.State."+aPolicy+"."+aState).replace(" ", "_"),context.getSession().getLanguage()));
			           
			           retRes.put(aPID, attrs);
			       }
			       
			}
		}
		catch(Exception e)
		{
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		
		return retRes;
	
	}
	
	/**
	 * This method will return effectivity's compiled form.
	 * 
	 * @param context
	 * @param PIDs
	 * @return map of physical ID to compiled form
	 * @throws Exception
	 */
	public Map<String, String> getEffectivityCompiledFormForInstances(final Context context, Set<String> PIDs) throws Exception
	{
		// Bulk-reads the compiled effectivity of relationship IDs and returns a map from physical
		// ID to compiled form; a null or empty set returns an empty map.
		ConfigTrace.TraceIn(strTraceKey, "getEffectivityCompiledFormForInstances");
		Map<String, String> retRes = new HashMap<String, String>();
		StringList selects = null;		
		try 
		{
			if (PIDs != null && PIDs.size() > 0)
			{
				selects = new StringList();
				selects.add("physicalid");
				selects.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
				selects.add("attribute[UnifiedEffectivity.EffCompiledForm]");
				
				RelationshipWithSelectList rwsl = Relationship.getSelectRelationshipData(context,PIDs.toArray(new String[PIDs.size()]), selects);
				for (int i = 0; i < rwsl.size(); i++) 
			    {
					RelationshipWithSelect rws = (RelationshipWithSelect) rwsl.getElement(i);
					 
					String aPID = rws.getSelectData("physicalid");
			        String vEffectivity = rws.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
			        String unifiedEffectivity = rws.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]");
			        // The unified compiled form wins when it is non-empty; otherwise the instance
			        // attribute is used, which may itself be null or empty.
			        retRes.put(aPID, (unifiedEffectivity !=null && !unifiedEffectivity.isEmpty())?unifiedEffectivity: vEffectivity);
			    }
			}
		}
		catch(Exception e)
		{
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally
		{
			ConfigTrace.TraceOut(strTraceKey);
		}
return retRes;
	}
}
