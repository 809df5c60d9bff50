/*
 * Turns a filter expression's configuration data into a JSON object builder. It traces each input
 * field, then adds the version, the expression binary and the compiled form as strings, and adds
 * the three criteria lists as string arrays in list order. The builder is returned unbuilt, so a
 * caller can add more members before building it. Any failure is traced with its message and
 * rethrown, and the trace scope is closed whatever the outcome.
 */
package com.lanvebex.plm.config.webservices.filtering_services.output;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.List;

public class FilteringServicesOutputBuilder 
{
	private static final String strTraceKey = "ConfigWebServicesModeler";
	/**
	 * Shared by every call; a null configuration map gives the library's default builders.
	 */
	private static JsonBuilderFactory factory = Json.createBuilderFactory(null);
	
	/**
	 * pExpressionCfgData and its three lists must be non-null, since a null list fails as soon as
	 * it is iterated. A null string field also fails, because the JSON-P builder's add rejects
	 * null values with NullPointerException.
	 */
	public static JsonObjectBuilder getFilterDefinition_OutputBuilder (String pVersion, IConfigExpressionServices.ExpressionCfgData pExpressionCfgData) throws Exception
	{		
		ConfigTrace.TraceIn(strTraceKey, "getFilterDefinition_OutputBuilder");		
				
		//empty initialization
		JsonObjectBuilder	pJsonObjectBuilder	= factory.createObjectBuilder();		
		
		try
		{						
			String 
			strExprDefinition 				= pExpressionCfgData.exprDefinition,
			strExprCompiledForm 			= pExpressionCfgData.exprCompiledForm;
			
			List 
			listOfOrderedCriteriaUUID 			= pExpressionCfgData.listOfOrderedCriteriaUUID,
			listOfOrderedImpactingCriteria 		= pExpressionCfgData.listOfOrderedImpactingCriteria,
			listOfOrderedCriteriaDictionaries 	= pExpressionCfgData.listOfOrderedCriteriaDictionaries;
			
			// The traces run before any JSON is built, so the inputs are logged even when a later
			// step fails.
			ConfigTrace.Trace(strTraceKey, "Filter Expression Binary             - " + strExprDefinition);						
			ConfigTrace.Trace(strTraceKey, "Filter Compiled Form                 - " + strExprCompiledForm);
			ConfigTrace.Trace(strTraceKey, "Filter Ordered Criteria              - " + listOfOrderedCriteriaUUID);
			ConfigTrace.Trace(strTraceKey, "Filter Ordered Impacting Criteria    - " + listOfOrderedImpactingCriteria);
			ConfigTrace.Trace(strTraceKey, "Filter Ordered Criteria Dictionaries - " + listOfOrderedCriteriaDictionaries);
			
			//version Json Data
			pJsonObjectBuilder.add("version", pVersion);
			
			//Expression Definition Json Data
			pJsonObjectBuilder.add("expressionBinary", strExprDefinition);
			
			//Compiled form Json Data
			pJsonObjectBuilder.add("compiledForm", strExprCompiledForm);
			
			//Manage Ordered Criteria (criteria Ids list)...
			JsonArrayBuilder 	orderedCriteriaArrayBuilder 			= factory.createArrayBuilder();
			// The lists are raw, so each element is cast to String, and a non-String element
			// throws ClassCastException, which the catch below traces and rethrows. An empty list
			// yields an empty array, for example [] for orderedCriteria.
			Iterator 			orderedCriteriaIterator 				= listOfOrderedCriteriaUUID.iterator();				
			
			while (orderedCriteriaIterator.hasNext()) 
			{
				String curCriterion = (String)orderedCriteriaIterator.next();
				orderedCriteriaArrayBuilder.add(curCriterion);
			}
			
			pJsonObjectBuilder.add("orderedCriteria", orderedCriteriaArrayBuilder.build());
			
			//Manage Ordered Impacting Criteria (criteria Ids list)...
			JsonArrayBuilder	orderedImpactingCriteriaArrayBuilder 	= factory.createArrayBuilder();
			Iterator 			orderedImpactingCriteriaIterator 		= listOfOrderedImpactingCriteria.iterator();
			
			while (orderedImpactingCriteriaIterator.hasNext()) 
			{
				String curCriterion = (String)orderedImpactingCriteriaIterator.next();
				orderedImpactingCriteriaArrayBuilder.add(curCriterion);
			}
			 
			pJsonObjectBuilder.add("orderedImpactingCriteria", orderedImpactingCriteriaArrayBuilder.build());
			
			//Manage Ordered Criteria Dictionaries...
			JsonArrayBuilder 	orderedCriteriaDictionariesArrayBuilder 				= factory.createArrayBuilder();
			Iterator 			orderedOrderedCriteriaDictionariesIterator 				= listOfOrderedCriteriaDictionaries.iterator();				
			
			while (orderedOrderedCriteriaDictionariesIterator.hasNext()) 
			{
				String curCriterion = (String)orderedOrderedCriteriaDictionariesIterator.next();
				orderedCriteriaDictionariesArrayBuilder.add(curCriterion);
			}
			
			pJsonObjectBuilder.add("orderedCriteriaDictionaries", orderedCriteriaDictionariesArrayBuilder.build());			
		}	
		catch (Exception e)
		{
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());		
			// Rethrowing after tracing keeps the original exception type for the caller, and the
			// finally block still closes the trace scope.
			throw e;
		}
		finally
		{	
			ConfigTrace.TraceOut(strTraceKey);
		}					
			
		return pJsonObjectBuilder;
	}
}
