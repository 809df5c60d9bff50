package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.expression.impl.VPMExpressionCfgDataAnalyzer;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.effectivity.ConfiguredEntity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Holds one instance's attributes as loaded strings. The parsed expression data and the change
 * operands are built lazily and cached in fields.
 */
public class ConfigNavListOfERInstanceData {

	/*
	 * Attributes of the instance the list is referring to
	 */
	public String instancePID                 = null;
	public String instanceID                  = null;
	public String instanceType                = null;
	public String instanceHasConfigEffectivity = null;             // "TRUE" if an effectivity expression is defined

	public String instanceExternalID           = null;
	public String instanceEffectivityTypes = null;             // Only defined in case instance uses 3DExp config effectivities
	
	public String instanceEffectivityExpression = null;        // effectivity expression in Human form null -> no applicability condition
	public String instanceEffectivityIndexes = null;
	public String instanceEffExpressionBinary  = null;
	public String instanceEffOrderedCriteria   = null;
	public String instanceEffImpactingCriteria   = null;
	public String instanceEffCriteriaDictionary = null;
	public String instanceEffCompiledForm      = null;
	public StringList instanceConfigContexts   = null;
	public StringList instanceNamedEffectivities = null;
	
	/*
	 * Attributes of the reference of the instance 
	 */
	public String referencePID           = null;
	public String referenceID            = null;
	public String referenceType          = null;
	public String referenceRevision      = null;
	public String referenceName          = null;
	
	/*
	 * Effcompiler Effectivity Expression Data 
	 */
	public IConfigExpressionServices.ExpressionCfgData expressionData = null;
		
	/*
	 * Effcompiler Analyzer to compute the resolved value
	 */
	public VPMExpressionCfgDataAnalyzer dataAnalyzer = null;
	
	/*
	 * Operands of Named Effectivities (ChangeActions or Variants)
	 */
	public Map<String,IConfigOperand> configOperands = null; // Initialized by retrieveChanges; stays null when there is no named effectivity.
	
	/*
	 * Constructor which creates a dataAnalyzer
	 */
	public ConfigNavListOfERInstanceData() {
		/*
		 * Create a dataAnalyzer (the same for all the instances in the list)
		 */
		dataAnalyzer = new VPMExpressionCfgDataAnalyzer();
		dataAnalyzer.activateAll();

	}

	/**
	 * Built once and cached. When the "TRUE" flag (case-insensitive) is absent, null is returned
	 * and nothing is cached, so the flag is checked again on every call.
	 */
	public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData( Context iContext ) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionCfgData");

		if ( expressionData == null ) {
			if ( instanceHasConfigEffectivity != null && !instanceHasConfigEffectivity.isEmpty() && instanceHasConfigEffectivity.equalsIgnoreCase("TRUE") ) {
				/*
				 * If the instance has effectivity conditions, create the Java instance.
				 * If not null is returned that means that the instance has no effectivity expression so that its effectivity index should be set to 0
				 */
				IConfigExpressionServices.ExpressionCfgData newExpressionData = new IConfigExpressionServices.ExpressionCfgData();
				newExpressionData.exprDefinition = instanceEffExpressionBinary;
				newExpressionData.exprCompiledForm = instanceEffCompiledForm;

				// A list stays at the ExpressionCfgData default when its source string is null or
				// empty.
				if ( null != instanceEffCriteriaDictionary && !instanceEffCriteriaDictionary.isEmpty()) {
					newExpressionData.listOfOrderedCriteriaUUID = ConfiguredEntity.getListFromDelimitedString( iContext, instanceEffCriteriaDictionary );
				}

				if ( null != instanceEffOrderedCriteria && !instanceEffOrderedCriteria.isEmpty()) {
					newExpressionData.listOfOrderedCriteriaDictionaries = ConfiguredEntity.getListFromDelimitedString( iContext, instanceEffOrderedCriteria );
				}

				if ( null != instanceEffImpactingCriteria && !instanceEffImpactingCriteria.isEmpty()) {
					newExpressionData.listOfOrderedImpactingCriteria = ConfiguredEntity.getListFromDelimitedString( iContext, instanceEffImpactingCriteria );
				}
				expressionData = newExpressionData;
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return expressionData;
	}

	/**
	 * Keyed by named-effectivity PID, so duplicate PIDs collapse into one entry. When there are no
	 * named effectivities, null is returned and the check runs again on the next call.
	 */
	public Map<String,IConfigOperand> retrieveChanges( Context iContext ) throws Exception {
		if ( configOperands == null ) {
			if ( instanceNamedEffectivities != null && !instanceNamedEffectivities.isEmpty() ) {
				/*
				 * Loading classes dynamically
				 */
				Class changeActionFactoryClass = Class.forName( "com.lanvebex.enovia.changeaction.factory.ChangeActionFactory" );
				Method changeActionFactoryConstructor = changeActionFactoryClass.getDeclaredMethod( "CreateChangeActionFactory"); 
				Object changeActionFactory = changeActionFactoryConstructor.invoke( null );
				Class iChangeActionServicesClass = Class.forName( "com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices" );
				Class.forName( "com.lanvebex.enovia.changeaction.interfaces.IChangeAction" );
				
				// The map is assigned before the loop. If a retrieval throws partway through,
				// later calls return the partly filled map without retrying.
				configOperands = new HashMap<String,IConfigOperand>();

				for ( String changePID : (List<String>) (List) instanceNamedEffectivities.toList() ) {
					/*
					 * For each Named effectivity, get the operand and add it to the configOperands map
					 */
					ConfigTrace.Trace("ConfigExpressionModeler", "retrieving Change id : " + changePID);
					
					Method retrieveChangeAction = iChangeActionServicesClass.getDeclaredMethod( "retrieveChangeActionFromDatabase", Context.class, String.class );
					Object tmpChange = retrieveChangeAction.invoke( changeActionFactory, iContext, changePID);

					if ( tmpChange != null ) {
						// A non-null result that is not an IConfigOperand throws
						// ClassCastException, which is not caught here.
						IConfigOperand tmpOperand = (IConfigOperand)tmpChange;
						configOperands.put(changePID,tmpOperand);
					} else {
						// The null entry keeps the PID as a key, so callers can tell a change that
						// was not found apart from a PID that was never requested.
						configOperands.put(changePID,null);
					}
				}
			} else {
				configOperands = null;
			}
		}
		return configOperands;
	}

}
