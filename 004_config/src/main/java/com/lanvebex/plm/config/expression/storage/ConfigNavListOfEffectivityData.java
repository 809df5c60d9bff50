/*
 * Keeps the semantic relation data of one effectivity as parallel lists and lazily derives two
 * cached results from them: the change action operands and the expression configuration data.
 * getConfigOperands scans the types for change action kinds and loads each one by reflection,
 * sharing a cache that the caller supplies. generateExpressionCfgData gathers entries by role
 * through getSemanticRelationList, which orders them by AppIndex, and then fills the criteria
 * lists. replaceSourceCAByTargetCA rewrites SRPIDs and clears the cached operands, so the next
 * getConfigOperands call rebuilds them.
 */
package com.lanvebex.plm.config.expression.storage;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Objects which contains List of Effectivity properties
 *
 */
public class ConfigNavListOfEffectivityData {

	/**
	 * Appears only in the duplicate-AppIndex error message built by getSemanticRelationList.
	 */
	public String			effectivityPID						= null;
	public String			effectivityID						= null;
	/**
	 * Copied as exprDefinition into the expression data built by generateExpressionCfgData.
	 */
	public String			effectivityBinaryExpression			= null;

	/** Semantic relation IDs and types */
	public StringList		SRPIDs								= null;
	/**
	 * Each list here is read at the same index as SRPIDs, and loops run up to SRPIDs.size(), so
	 * every list must hold at least that many entries.
	 */
	public StringList		SRLIDs								= null;
	public StringList		SRTypes								= null;
	/**
	 * The SR1 lists describe the second element of each path, and the physical ID is used for
	 * Configuration Options criteria.
	 */
	public StringList		SR1PIDs								= null;
	public StringList		SR1LIDs								= null;
	public StringList		SR1Types							= null;
	/**
	 * Each value is parsed with Integer.parseInt to order the paths, and it must be non-empty for
	 * every entry whose role is requested.
	 */
	public StringList		SRAppIndexes						= null;
	/**
	 * Compared for equality with role names such as CFG_CriteriaModelReference to select the
	 * entries.
	 */
	public StringList		SRRoles								= null;

	// Lazy loading attributes
	public Map<String, IConfigOperand>					configOperands	= null;
	/**
	 * Built once by generateExpressionCfgData; replaceSourceCAByTargetCA does not reset it.
	 */
	public IConfigExpressionServices.ExpressionCfgData	expressionData	= null;

	public ConfigNavListOfEffectivityData() {
		getDictionaryInterface();
	}

	/**
	 * Only writes trace entry and exit; nothing is fetched.
	 */
	private void		getDictionaryInterface() {
		String					methodName					= "getDictionaryInterface";
		String					className					= "ConfigExpressionModeler";
		ConfigTrace.TraceIn(className, methodName);
		ConfigTrace.TraceOut(className);
	}
	/**
	 * Resolves the change action interface by name at run time, and a ClassNotFoundException
	 * propagates to the caller.
	 */
	private Class<?>	getIChangeActionServices()		throws Exception {
		final String			methodName				= "getIChangeActionServices";
		final String			className				= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName);
		Class<?>	frameworkClass	= Class.forName( "com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices" );
		ConfigTrace.TraceOut(className);
		return frameworkClass;
	}
	/**
	 * The factory method is static, so it is invoked with a null receiver; the returned object
	 * becomes the target of retrieveChangeActionFromDatabase.
	 */
	private Object	getCAServices()					throws Exception {
		final String			methodName				= "getCAServices";
		final String			className				= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName);
		Class<?>	myFactory	= Class.forName( "com.lanvebex.enovia.changeaction.factory.ChangeActionFactory" );
		Method		myMethod	= myFactory.getDeclaredMethod( "CreateChangeActionFactory" );
		Object		CAFactory	= myMethod.invoke( null );
		ConfigTrace.TraceOut(className);
		return CAFactory;
	}
	/**
	* Get the list of configuration data related to configuration operand for this effectivity expression
	* Lazy loading
	* In input : cache of already loaded operands
	* @param pMatrixContext the mql context
	* @return the list of all configuration operands for this expression
	*/
	public Map<String, IConfigOperand> getConfigOperands( Context pMatrixContext, Map<String, IConfigOperand> pExistingOperands ) throws Exception
	{
		final String			methodName				= "getConfigOperands";
		final String			className		= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName);
		// Only the first call builds the map, and later calls return it unchanged without reading
		// pExistingOperands.
		if (configOperands == null)
		{
			// Both reflective lookups run before the loop, even when no entry turns out to be a
			// change action.
			Class<?>								changeActionServices	= getIChangeActionServices();
			Object									myCAServices			= getCAServices();
			Map<String, IConfigOperand> resultOperands	= new HashMap<String, IConfigOperand>();
			int length = SRPIDs.size();
			ConfigTrace.TraceIn( className, "forLoop");
			for(int  i=0; i<length ; i++) {
				String type = SRTypes.get(i);
				ConfigTrace.Trace( className, "type : " + type);
				// get the Change Action ID
				if (ConfigInfraDicoAccess.isKindOfType( pMatrixContext, type, ConfigDictionaryServices.TYPE_CHANGE_ACTION)) {

					// For change actions the physical ID doubles as the key in both operand maps.
					String changeID = SRPIDs.get(i);
					ConfigTrace.Trace( className, "Change id : " + changeID);
					// A hit in the shared cache avoids a database read, so pExistingOperands must
					// be non-null and writable.
					IConfigOperand targetCA = pExistingOperands.get(changeID);
					if (targetCA == null) {
						try
						{
							// Any failure from here on, including the cast below, is caught, and
							// the entry is then left out of the result.
							Method docRetrieve = changeActionServices.getDeclaredMethod("retrieveChangeActionFromDatabase",Context.class,String.class);
							Object changeOp = docRetrieve.invoke(myCAServices, pMatrixContext, changeID );
							if (changeOp!=null) {
								ConfigTrace.Trace( className, "The change is not null");
								targetCA = (IConfigOperand) changeOp;
								resultOperands.put(changeID, targetCA);
								// Stored in the shared cache as well, so later effectivities that
								// reference the same change reuse it.
								pExistingOperands.put(changeID, targetCA);
							}
						}
						// The change does not exist or the user can't have access
						catch (Exception e)
						{
							// A missing or inaccessible change is only traced, and the returned
							// map simply lacks that ID.
							ConfigTrace.Trace( className, "The change " + changeID + " does not exist or the current user cannot have access to it");
						}
					}
					else
						resultOperands.put(changeID, targetCA);
				}
			}
			ConfigTrace.TraceOut( className );
			// An empty map is cached too, so failed lookups are not retried until
			// replaceSourceCAByTargetCA clears it.
			configOperands = resultOperands;
		}
		ConfigTrace.TraceOut( className );
		return configOperands;
	}
	
	/**
	 * get ExpressionCfgData related to this effectivity expression
	 * Lazy loading
	 * @param pMatrixContext the mql context
	 * @return The Expression Config Data
	 */
	public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData( Context pMatrixContext, String pExprCompiledForm ) throws Exception
	{
		final String			methodName						= "generateExpressionCfgData";
		final String			className						= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName);
		// After the first call, pExprCompiledForm is ignored and the cached data is returned.
		if (expressionData == null)
		{
			IConfigExpressionServices.ExpressionCfgData	exprData	= new IConfigExpressionServices.ExpressionCfgData();
			exprData.exprCompiledForm	= pExprCompiledForm;
			ConfigTrace.Trace( className, "Compiled form     : " + exprData.exprCompiledForm);
			exprData.exprDefinition	= effectivityBinaryExpression;
			ConfigTrace.Trace( className, "Binary expression : " + exprData.exprDefinition);
	
			/** list of ordered criteria . Ordered by AppIndex */
			ConfigTrace.TraceIn( className, "orderedCriteriaDictionary");
			// Physical IDs of the criteria dictionaries, in ascending AppIndex order.
			List<ConfigNavSemanticRelationData>	listPaths	= getSemanticRelationList(pMatrixContext, "CFG_CriteriaModelReference");
			ConfigTrace.Trace( className, "Number of Ordered Criteria Dictionary : " + listPaths.size());
			for (ConfigNavSemanticRelationData path : listPaths)
			{
				exprData.listOfOrderedCriteriaDictionaries.add(path.targetPhysicalID);
			}
			ConfigTrace.TraceOut( className );
	
			/** ordered impacting criteria */
			ConfigTrace.TraceIn( className, "orderedImpactingCriteria");
			// Physical IDs of the impacting criteria, in ascending AppIndex order.
			List<ConfigNavSemanticRelationData>	listPath	= getSemanticRelationList(pMatrixContext, "CFG_ExpressionImpactingCriteriaReference4");
			ConfigTrace.Trace( className, "Number of Ordered Impacting Criteria : " + listPath.size());
			for (ConfigNavSemanticRelationData path : listPath)
			{
				exprData.listOfOrderedImpactingCriteria.add(path.targetPhysicalID);
			}
			ConfigTrace.TraceOut( className);
	
			/** ordered criteria */
			ConfigTrace.TraceIn( className, "orderedCriteria");
			// For these criteria, which ID is stored depends on the target type, tested in the
			// branches below.
			List<ConfigNavSemanticRelationData>	listOfCriteria	= getSemanticRelationList(pMatrixContext, "CFG_ExpressionCriteriaReference");
			ConfigTrace.Trace( className, "Number of Impacting Criteria : " + listOfCriteria.size());
	
			for (ConfigNavSemanticRelationData criteria : listOfCriteria)
			{
				/** The critera comes from another bus, retrieve its unique ID and add it inside listOfCriteriaUUID */
				if (ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE.equals(criteria.targetType))
				{
					// Configuration features are identified by their logical ID.
					exprData.listOfOrderedCriteriaUUID.add(criteria.targetLogicalID);
				}
				else if (ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS.equals(criteria.targetType))
				{
					// For a Configuration Options relation, the ID comes from the second element
					// of the path.
					exprData.listOfOrderedCriteriaUUID.add(criteria.targetSecondPhysicalID);
				}
				else if (ConfigDictionaryServices.TYPE_MODEL.equals(criteria.targetType)
						|| ConfigDictionaryServices.TYPE_PRODUCTS.equals(criteria.targetType) || "Hardware Product".equals(criteria.targetType)
						|| ConfigDictionaryServices.TYPE_BUILDS.equals(criteria.targetType)
						|| ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN_MASTER.equals(criteria.targetType)
						|| ConfigDictionaryServices.TYPE_MANUFACTURING_PLAN.equals(criteria.targetType)
						|| ConfigDictionaryServices.TYPE_MILESTONES_TRACK.equals(criteria.targetType)
						|| ConfigDictionaryServices.TYPE_MILESTONE.equals(criteria.targetType))
				{
					// we are on simple criteria
					exprData.listOfOrderedCriteriaUUID.add(criteria.targetPhysicalID);
				}
				else
				{
					// Types with no exact match fall through to a dictionary lookup, so that
					// subtypes are classified the same way.
					checkForCriteriaSubTypes(pMatrixContext, criteria.targetType, exprData, criteria);
				}
			}
			ConfigTrace.TraceOut( className );
			expressionData = exprData;
		}
		ConfigTrace.TraceOut( className);
		return expressionData;
	}

	/**
	 * Repeats the caller's three-way choice with isKindOf checks, so subtypes of the feature type
	 * or of the options relation are handled; any other type keeps its physical ID, and a
	 * MatrixException is rethrown as a CfgException.
	 */
	private void checkForCriteriaSubTypes(Context pMatrixContext, String criteriaType, IConfigExpressionServices.ExpressionCfgData expressionData2, ConfigNavSemanticRelationData criteria) throws Exception {
		final String			methodName						= "checkForCriteriaSubTypes";
		final String			className						= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName );
		// we have to check for subtypes, see if this is a kind of CF or not
		ConfigTrace.Trace( className, "other case with type : " + criteriaType);
		ConfigTrace.Trace( className, "We have to check for subtypes, see if this is a kind of CF or not" );
		try {
			// For subtypes of Configuration Feature
			if (ConfigInfraDicoAccess.isKindOfType(pMatrixContext, criteriaType, ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE))
			{
				expressionData2.listOfOrderedCriteriaUUID.add(criteria.targetLogicalID);
				ConfigTrace.Trace( className, "This is a subtype of " + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + " so taking logicalid");
			}
			else if (ConfigInfraDicoAccess.isKindOfRelationClass(pMatrixContext, criteriaType, ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS)){
				ConfigTrace.Trace( className, "We have a kind of Config Options, take the physicalid of the second SR element : " + criteria.targetSecondPhysicalID);
				ConfigTrace.Trace( className, "listOfOrderedCriteriaUUID physicalID : " + criteria.targetSecondPhysicalID + "  type : " + criteriaType );
				expressionData2.listOfOrderedCriteriaUUID.add(criteria.targetSecondPhysicalID);
			}
			else {
				ConfigTrace.Trace( className, "regular bus or relation element" );
				ConfigTrace.Trace( className, "listOfOrderedCriteriaUUID CriteriaPID : " + criteria.targetPhysicalID + "  type : " + criteriaType );
				expressionData2.listOfOrderedCriteriaUUID.add(criteria.targetPhysicalID);
			}
		} catch (MatrixException e) {
			ConfigTrace.Trace( className, "Dictionary search KO for subtypes of CF");
			ConfigTrace.TraceOut(className);
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}
		ConfigTrace.TraceOut(className);
	}

	/**
	 * Get a list of SRs that both have a secified role and a valid path AppIndex.
	 * Order by this path AppIndex.
	 * 
	 * Throw an exception if more than one SR with this role has the same path AppIndex
	 * @param pMatrixContext the mql context
	 * @param pRole the role of the SRs to keep
	 * @return the SRs with this role, ordered by AppIndex
	 * @throws Exception
	 */
	private List<ConfigNavSemanticRelationData> getSemanticRelationList(Context pMatrixContext, String pRole) throws Exception
	{
		final String			methodName					= "getSemanticRelationList";
		final String			className					= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName);

		// The TreeMap sorts by numeric AppIndex; for example, indexes "2", "0" and "1" come out in
		// the order 0, 1, 2, and gaps such as 0 and 5 are accepted.
		Map<Integer, ConfigNavSemanticRelationData>				mapList		= new TreeMap<Integer, ConfigNavSemanticRelationData>();
		int length = SRPIDs.size();
		for(int  i=0; i<length ; i++)
		{
			// get the ordered criteria
			if (SRRoles.get(i).equals(pRole))
			{
				String	appIndex				= SRAppIndexes.get(i);
				
				// Only entries with the requested role are checked, so a missing AppIndex on other
				// roles does no harm.
				if (null==appIndex || appIndex.isEmpty())
				{
					ConfigTrace.TraceOut(className);
					throw new CfgException(EnumCfgException.ErrorGetSetData, "Attribute AppIndex isn't defined for a path");
				}
				
				ConfigNavSemanticRelationData	sr			= new ConfigNavSemanticRelationData();
				sr.targetPhysicalID				= SRPIDs.get(i);
				sr.targetLogicalID				= SRLIDs.get(i);
				sr.targetType					= SRTypes.get(i);
				sr.targetSecondPhysicalID		= SR1PIDs.get(i);
				sr.targetSecondLogicalID		= SR1LIDs.get(i);
				sr.targetSecondType				= SR1Types.get(i);

				// put returns the previous value, so a second path with the same index (for
				// example two with "1") throws; a non-numeric index throws NumberFormatException.
				if (null != mapList.put(Integer.parseInt(appIndex), sr))
				{
					ConfigTrace.TraceOut(className);
					throw new CfgException(EnumCfgException.ErrorConfigDataModel,
								"More than one path with role " + pRole + " and AppIndex " + appIndex + " on effectivity " + effectivityPID);
				}
			}
		}
		List<ConfigNavSemanticRelationData>			srlist	= new ArrayList<ConfigNavSemanticRelationData>();
		// The values come out in ascending key order, which gives the returned list its AppIndex
		// order.
		srlist.addAll(mapList.values());
		ConfigTrace.TraceOut(className);
		return srlist;
	}

	/**
	 * Replaces a Change Action by another one in the in-memory SR list of this expression
	 * and resets the cached operands.
	 * @param sourceCAPhysicalID : the CA previously associated to the expression
	 * @param targetPhysicalID : the CA we now associated to the expression
	 */
	public void replaceSourceCAByTargetCA(String sourceCAPhysicalID, String targetPhysicalID) throws Exception {
		final String			methodName				= "replaceSourceCAByTargetCA";
		final String			className				= "ConfigExpressionModeler";
		ConfigTrace.TraceIn( className, methodName );
		// The null and empty checks avoid a NullPointerException and a needless search when there
		// are no relations.
		if (SRPIDs != null && !SRPIDs.isEmpty() && SRPIDs.contains(sourceCAPhysicalID))
		{
			// update the SRs list
			int index = SRPIDs.indexOf(sourceCAPhysicalID);
			// remove(Object) drops the same first occurrence that indexOf found, and re-adding at
			// that index keeps SRPIDs aligned with the other lists, which are left unchanged.
			SRPIDs.remove(sourceCAPhysicalID);
			SRPIDs.add(index, targetPhysicalID);
			// Clearing configOperands after this makes the next getConfigOperands call load the
			// new change action.
			ConfigTrace.Trace( className, "found the source CA " + sourceCAPhysicalID + " at index " + index + " replaced by the target CA " + targetPhysicalID);
			// update the operand list
			configOperands = null;
		}
		ConfigTrace.TraceOut(className);
	}
}
