package com.lanvebex.plm.config.expression.storage;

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
* This internal class define the storage for Object needed for the Config navigate FTR, 
* The configuration-related information are cached on the first creation of the object, 
* And Configuration Criteria-dependent information are storted after the evaluation of the Configuration Criteria 
*/
public class ConfigNavListOfERInstanceData {
	
	/** PID of the instance in Enovia.*/
	public String instancePID					= null;
	
	/** ID of the instance in Enovia (revision dependent).*/
	public String instanceID					= null;
	
	/** Type of the instance in Enovia.*/
	public String instanceType					= null;
	
	/** Does the instance have a Configuration effectivity? (TRUE/FALSE).*/
	public String instanceHasConfigEffectivity	= null;
	
	/** External Id of the instance (used for catalog).*/
	public String instanceExternalID			= null;
	
	/** Type of effectivity: Numeric ? Catalog External ID ? CA?*/
	public String instanceEffectivityTypes		= null;
	
	/** Effectivity expression used on the instance.*/
	public String	instanceEffectivityExpression	= null;
	
	/** Effectivity indexes.*/
	public String	instanceEffectivityIndexes		= null;
	
	/** Binary stored Expression using the UUID representation.*/
	public String instanceEffExpressionBinary		= null;
	
	/** Ordered List of Ordered Internal Representation Criteria Dictionaries. In description format.*/
	public  String instanceEffOrderedCriteria		= null;
	
	/** Ordered List of Ordered Internal Representation Impacting Criteria Dictionaries. In description format.*/
	public  String instanceEffImpactingCriteria		= null;
	
	/**  Ordered List of  Internal Representation Criteria. In UUID format.*/
	public  String instanceEffCriteriaDictionary	= null;
	
	/** Compiled form of the Expression definition (after pre-evaluation).*/
	public String instanceEffCompiledForm			= null;
	
	/** List of active configuration Contexts*/
	public StringList instanceConfigContexts				= null;
	
	/** List of active configuration Contexts Model Versions*/
	public StringList instanceConfigContextModelVersions	= null;
	/** List of Named Effectivity at stake in the Expression. */
	public StringList instanceNamedEffectivities			= null;
	
	/** PID of the reference used by the Effectivity Usage: to be access with PID we can not use 
	 * an Expression definition directly on the Named Effectivity Usage as we have to perform a match between PID, Numeric and 
	 * named Effectivity Usages and we do not have the UUID. */
	public String referencePID						= null;
	
	/** EnoviaID of the reference targeted by the Effectivity Usage.*/
	public String referenceID							= null;
	
	/** Type of the reference targeted by the Effectivity Usage.*/
	public String referenceType						= null;
	
	/** Revision of the reference targeted by the Effectivity Usage.*/
	public String referenceRevision					= null;
	
	/** Name of the reference targeted by the Effectivity Usage.*/
	public String referenceName						= null;
	
	/** Interface of the reference targeted by the Effectivity Usage.*/
	public String referenceCfgItf						= null;
	
	/** Effectivity kind of the reference.*/
	public String referenceEffKind					= null;
	
    /** Expression data & ordered criteria & impact criteria discarding any recording of effectivities.*/
	public IConfigExpressionServices.ExpressionCfgData expressionData				= null;
	
    /** All Config Operands present in the expression.*/
	public Map<String, IConfigOperand> configOperands 		= null;
	
	/** Is the Ordered Criteria String in the right model order?*/
	public boolean isOrderedCriteriaInModelOrder = false;
	
	
	/**
	 * Generate an Expression Cfg Data structure from unpacking of the input data or do nothing if the Expression Data is already computed 
	 * @param contextX
	 * @return
	 * @throws Exception
	 */
	public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData( final Context contextX ) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "generateExpressionCfgData");
		
		// The result is cached. Once built, later calls return it even if the instance fields have
		// changed since.
		if (expressionData == null) {
			// Only a case-insensitive "TRUE" builds data. Otherwise expressionData stays null,
			// null is returned, and the check is repeated on every call.
			if ( instanceHasConfigEffectivity != null && ! instanceHasConfigEffectivity.isEmpty() && instanceHasConfigEffectivity.equalsIgnoreCase("TRUE")) {
				IConfigExpressionServices.ExpressionCfgData cfgData = new IConfigExpressionServices.ExpressionCfgData(); 
				cfgData.exprDefinition = instanceEffExpressionBinary;
				cfgData.exprCompiledForm = instanceEffCompiledForm;
				// A null or empty delimited string leaves the matching list at the default of a
				// new ExpressionCfgData.
				if ( (null != instanceEffCriteriaDictionary) && !instanceEffCriteriaDictionary.isEmpty() ) {
					cfgData.listOfOrderedCriteriaUUID = ConfiguredEntity.getListFromDelimitedString(contextX, instanceEffCriteriaDictionary);
				}
				if ( (null != instanceEffOrderedCriteria) && !instanceEffOrderedCriteria.isEmpty() ) {
					cfgData.listOfOrderedCriteriaDictionaries = ConfiguredEntity.getListFromDelimitedString(contextX, instanceEffOrderedCriteria);
				}
				if ( (null != instanceEffImpactingCriteria) && !instanceEffImpactingCriteria.isEmpty() ) {
					cfgData.listOfOrderedImpactingCriteria = ConfiguredEntity.getListFromDelimitedString(contextX, instanceEffImpactingCriteria); 
				}
				// The cache is set only after all parsing succeeds. If parsing throws,
				// expressionData stays null and the next call tries again.
				expressionData = cfgData;
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return expressionData;
	}
	
	/**
	 * Return the current changes present in the expression. If needed getting it from the access method and keeping in cache. 
	 *
	 * @param contextX
	 * @param ChangeKInstances
	 * @return the map of the Config Operands of the changes present in the expression
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, IConfigOperand> retrieveChanges( final Context contextX, Map<String, IConfigOperand> ChangeKInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "retrieveChanges");
		
		// A null value means "not computed yet". It also stays null when there are no named
		// effectivities, so that case is re-checked on every call.
		if (configOperands == null) { // compute only once
			if ( instanceNamedEffectivities != null && !instanceNamedEffectivities.isEmpty() ) {
				
				// Creation of the Change Action Factory
				Class<?> changeActionFactoryClass = null;		   
				Object changeActionFactoryObj 	 = null;
				Class<?> changeActionServicesClass = null;
				
				// If a reflection lookup fails, the exception propagates before configOperands is
				// assigned, so the next call retries.
				changeActionFactoryClass = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
				Method factoryMethod     = changeActionFactoryClass.getDeclaredMethod("CreateChangeActionFactory"); 
				changeActionFactoryObj = factoryMethod.invoke(null);
				changeActionServicesClass = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");

				configOperands = new HashMap<String, IConfigOperand>();

				// The double cast is needed because StringList.toList is untyped. It assumes every
				// element is a String.
				List<String> listOfCaIds = (List<String>) (List) instanceNamedEffectivities.toList();
				for (String caChangeId : listOfCaIds) {

					ConfigTrace.Trace("ConfigExpressionModeler", "retrieving Change id : " + caChangeId);
					
					// ChangeKInstances is a cache shared by the caller. It must be non-null and
					// mutable, because found changes are added to it below.
					IConfigOperand caObject = ChangeKInstances.get(caChangeId); // Look up in the already retrieved changes

					if (caObject == null) {
						try {
							// get the Change action Object from the Factory
							Method retrieveCoInCaobjFromDB = changeActionServicesClass.getDeclaredMethod("retrieveChangeActionFromDatabase", new Class[]{ Context.class, String.class });

							// The factory object is the receiver of an IChangeActionServices
							// method, so it must implement that interface. A failing cast or
							// invoke is caught below.
							Object changeActionFromDatabase = retrieveCoInCaobjFromDB.invoke( changeActionFactoryObj, new Object[]{ contextX, caChangeId});
							if (changeActionFromDatabase != null) {
								IConfigOperand realCAObj = (IConfigOperand) changeActionFromDatabase;
								
								// Found changes go into both maps. Changes that are not found stay
								// only in the local map, so other instances look them up again.
								configOperands.put(caChangeId , realCAObj);
								ChangeKInstances.put(caChangeId , realCAObj);
							} else {
								// Keep the change id with no operand
								configOperands.put(caChangeId, null);
							}
						} catch (Exception e) {
							// After an exception the id is left out of configOperands entirely.
							// When the lookup returns null instead, the id is kept with a null
							// value, so callers can tell the two cases apart.
							ConfigTrace.Trace("ConfigExpressionModeler", "The change " + caChangeId + " does not exist or the current user cannot have access to it");
						} 
					} else {
						configOperands.put(caChangeId, caObject);
					}
				}
			}
			else 
				configOperands = null; // only to be sure to be able to exit earlier on reusing cached data
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return configOperands;
	}

	/**
	 * Method to replace the Source CA by target merged CA in the list of Named effectivity
	 * @param srcCAid
	 * @param destCAid
	 * @throws Exception
	 */
	public void replaceSourceCAByTargetCA( final String srcCAid, final String destCAid ) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "replaceSourceCAByTargetCA");

		// When the list is null, empty or lacks srcCAid, nothing happens and the cached operands
		// are kept.
		if ( instanceNamedEffectivities != null && !instanceNamedEffectivities.isEmpty() && instanceNamedEffectivities.contains(srcCAid) ) {
			// The index is taken before removal so the target CA takes the source's position.
			// remove(Object) drops only the first occurrence, which is the one found. If destCAid
			// is already in the list, it then appears twice.
			int index = instanceNamedEffectivities.indexOf(srcCAid);
			
			instanceNamedEffectivities.remove(srcCAid);
			instanceNamedEffectivities.add(index, destCAid);

			ConfigTrace.Trace("ConfigExpressionModeler", "found the source CA " + srcCAid + " at index " + index + " replaced by the target CA " + destCAid);
			
			// Cached operands are recomputed on next retrieval
			configOperands = null;

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
}
