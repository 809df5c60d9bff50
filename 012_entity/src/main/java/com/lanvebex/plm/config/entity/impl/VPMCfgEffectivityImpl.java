/*
 * Represents an effectivity business object of type "VPMCfgEffectivity" and stores its
 * configuration expression and links as semantic relations from its physical id.
 * createDependencies writes the data in order: the expression attribute, then one relation to the
 * filtered instance, then the relations built by the inherited createSemanticRelations.
 * generateFullExpressionCfgData reads them back. It fetches every pointed object once and passes
 * that list to getSRsForOneRole for each role, which orders the entries by application index. The
 * ordered results fill three lists of the caller's ExpressionCfgData, and retrieveChangeActions
 * adds the linked change actions to the caller's map.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import matrix.db.Context;

/**
 * 
 * VPMCfgEffectivity implementation object
 * 
 * 
 */

public class VPMCfgEffectivityImpl extends ConfiguredConnectionBaseImpl {

	/**
	 * Passes the fixed type name "VPMCfgEffectivity" to the superclass, so the inherited helpers
	 * work on that type.
	 */
	public VPMCfgEffectivityImpl (Context iContext, String pid) throws Exception {


		super (iContext, pid, "VPMCfgEffectivity");
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "VPMCfgEffectivityImpl");


		ConfigTrace.TraceOut ("ConfigExpressionModeler");

	}

	

	/**
	 * Delete all semantic relations of the current effectivity object
	 * @param iContext
	 * @throws Exception
	 */
	public void deleteAllSemanticRelations (Context iContext) throws Exception  {

		ConfigTrace.TraceIn ("ConfigExpressionModeler", "deleteAllSemanticRelations");

		ISRService isrService = SemanticRelationsServices.getSRServices ();

		try {
			// The Oxid is built from this object's physical id, the same fixed type name and the
			// business object kind, so deleteSR targets the relations owned by this effectivity.
			isrService.deleteSR (iContext, new Oxid ( getPhysicalId (iContext), "VPMCfgEffectivity", BaseKind.businessobject) );
		}
		catch (Exception e_srDeletion) {
			ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : " + e_srDeletion);

			// TraceOut runs before the throw so each TraceIn stays matched on the failure path.
			ConfigTrace.TraceOut ("ConfigExpressionModeler");
			// The original exception is replaced, not chained, so its detail survives only in the
			// trace written just above.
			throw new Exception ("ERROR: during deletion of the semantic relations of the effectivity " + getPhysicalId (iContext));
		}

		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	}

	
	public void createDependencies (	Context iContext,
										IConfigExpressionServices.ExpressionCfgData iExpressionCfgData,
										String iPID_InstanceConfiguration) throws Exception 	{

		ConfigTrace.TraceIn ("ConfigExpressionModeler", "createDependencies");

		//--------------------------------------------------------------------------------------
		// 1- attribute : the binary expression
		//--------------------------------------------------------------------------------------
		if (null != iExpressionCfgData.exprDefinition) {
			ConfigTrace.Trace ("ConfigExpressionModeler", "updating the V_IO_EXPR attribute on the effectivity (binary expression)");
			// The attribute is written only when an expression is supplied, so a null
			// exprDefinition leaves the stored value unchanged.
			setAttribute (iContext, "VPMCfgCoreExpression.V_Expression", iExpressionCfgData.exprDefinition);
		}
		

		//--------------------------------------------------------------------------------------
		// 2- link to the instance (CFG_FilterableObject)
		//--------------------------------------------------------------------------------------
		ISRService isrService = SemanticRelationsServices.getSRServices ();
		try {

			List ltPathHolder = new ArrayList();

			ConfigTrace.Trace ("ConfigExpressionModeler", "creating a semantic relation pointing to the instance : " + iPID_InstanceConfiguration);
			// The path has a single element, the instance's physical id, so the relation points
			// directly at that instance.
			ltPathHolder.add (new PathHolder (new String[] {iPID_InstanceConfiguration}));

			// The role CFG_FilterableObject is the value stored at index 3 of the data read back,
			// which is how readers tell this link apart from the criteria links.
			SRHolder srHolder = new SRHolder(ltPathHolder, "Reference7", "CFG_FilterableObject");

			createOneSR (iContext, isrService, getPhysicalId (iContext), srHolder);

		}
		catch (Exception e) {	
			// The exception is traced and rethrown unchanged after balancing the trace, so step 3
			// never runs when this link fails.
			ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : " + e);

			ConfigTrace.TraceOut ("ConfigExpressionModeler");
			throw e;		
		}

		//--------------------------------------------------------------------------------------
		// 3- other semantic relations built from the expression data
		//--------------------------------------------------------------------------------------
		createSemanticRelations (	iContext,
									iExpressionCfgData,
									getPhysicalId (iContext) );


		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	}

	
	
	/**
	 * Fill the given expression data and the map of changes from the semantic relations of the effectivity
	 * 
	 */
	public void generateFullExpressionCfgData ( Context iContext, 
												IConfigExpressionServices.ExpressionCfgData oExprCfgData,
												Map <String, IConfigOperand> oMapOfChanges) throws Exception
	{
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "generateFullExpressionCfgData");


		//-------------------------------------------------------------------------------
		// parse all the semantic relations already created
		// because we need to have additional information on the PIDs from this physical id
		// and the objects are connected to this object with semantic relationship
		//-------------------------------------------------------------------------------
		Vector <Vector<String>> result = getAllPointedObjectsBySR (iContext, connectionBaseType, getPhysicalId (iContext) );

		

		// One iterator is reused for the three role passes below. Each pass resets it from a new
		// collection.
		Iterator connectionsIt;

		//-------------------------------------------------------------------------------
		// a- feed the data structure on the criteria in the table of dictionaries
		//-------------------------------------------------------------------------------
		Collection specificRelationship = getSRsForOneRole (iContext, result, "CFG_CriteriaModelReference");

		// The collection is already ordered by ascending application index, so the list is filled
		// in that order.
		connectionsIt = specificRelationship.iterator();
		while (connectionsIt.hasNext()) {
			// Each entry holds eight strings: index 0 is the pointed physical id, 1 its type, 2 a
			// logical id, 3 the role, 4 the application index and 5 the physical id of the second
			// path element.
			Vector <String> vCouple = (Vector<String>)connectionsIt.next(); 
			if ( (vCouple != null) && ( vCouple.size() == 8)  ) {
				String criteriaPidCriteriaModel = vCouple.get (0);
	
				
				ConfigTrace.Trace ("ConfigExpressionModeler", " listOfOrderedCriteriaDictionaries" + 
						"CriteriaPID : " + criteriaPidCriteriaModel +
						"  type : " + vCouple.get (1) );

				// Only the pointed physical id is kept. The position in the list comes from the
				// application index.
				oExprCfgData.listOfOrderedCriteriaDictionaries.add (criteriaPidCriteriaModel);
			}
		}


		//-------------------------------------------------------------------------------
		// b- map the criteria set on the effectivity
		//-------------------------------------------------------------------------------
		specificRelationship = getSRsForOneRole (iContext, result, "CFG_ExpressionCriteriaReference");

		connectionsIt = specificRelationship.iterator();
		while (connectionsIt.hasNext()) {
			Vector <String> vCouple = (Vector<String>)connectionsIt.next(); 
			if ( (vCouple != null) && ( vCouple.size() == 8)  ) {
				String criteriaPidCriteriaModel = vCouple.get (0);
	
				String typeOfTheObject = vCouple.get (1);
				
				ConfigTrace.Trace ("ConfigExpressionModeler", "CriteriaPID : " + criteriaPidCriteriaModel + "  type : " + typeOfTheObject);
				
				// One value is chosen per criterion. A type that is a kind of Configuration
				// Feature gives index 2, a relation class that is a kind of Configuration Options
				// gives index 5, and anything else gives index 0. Each criterion therefore adds
				// exactly one entry, and the positions stay aligned with the application indexes.
				if ( ConfigInfraDicoAccess.isKindOfType (iContext, typeOfTheObject, ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE) ) {
					// The criterion is a Config Feature: use its logical id
					String logicalID = vCouple.get (2);
					
					ConfigTrace.Trace ("ConfigExpressionModeler", 
							"We have a kind of Config Feature, take the logical id : " + logicalID );
				
					ConfigTrace.Trace ("ConfigExpressionModeler", 
							"listOfOrderedCriteriaUUID" + " logicalID : " + logicalID + "  type : " + typeOfTheObject );
					
					
					// The logical id is used here instead of the physical id at index 0.
					oExprCfgData.listOfOrderedCriteriaUUID.add (logicalID);

				} else if ( ConfigInfraDicoAccess.isKindOfRelationClass (iContext, typeOfTheObject, ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS) ) {
					// The criterion is a Config Options: use the physical id of the second element of the path
					String PIDOfTheSecondElementOfTheSR = vCouple.get (5);
					
					ConfigTrace.Trace ("ConfigExpressionModeler", 
							"We have a kind of Config Options, take the physicalid of the second SR element : " + PIDOfTheSecondElementOfTheSR );
					
					ConfigTrace.Trace ("ConfigExpressionModeler", 
							"listOfOrderedCriteriaUUID" + " physicalID : " + PIDOfTheSecondElementOfTheSR + "  type : " + typeOfTheObject );
					
					// For option relations the second element of the path is the criterion to
					// record, not the pointed object itself.
					oExprCfgData.listOfOrderedCriteriaUUID.add (PIDOfTheSecondElementOfTheSR);

				} else {
					// Other cases: use the criteria physical id
					ConfigTrace.Trace ("ConfigExpressionModeler", "regular class or relation element");
					ConfigTrace.Trace ("ConfigExpressionModeler", "listOfOrderedCriteriaUUID" + " CriteriaPID : " + criteriaPidCriteriaModel + "  type : " + typeOfTheObject );
					
					// Default case: the pointed physical id is recorded as-is.
					oExprCfgData.listOfOrderedCriteriaUUID.add (criteriaPidCriteriaModel);
				}
			}
			
		}

		//-------------------------------------------------------------------------------
		// c- find the Impacting Criteria
		//-------------------------------------------------------------------------------
		specificRelationship = getSRsForOneRole (iContext, result, "CFG_ExpressionImpactingCriteriaReference4");

		// The impacting criteria are read in the same way, filtered by the role
		// CFG_ExpressionImpactingCriteriaReference4.
		connectionsIt = specificRelationship.iterator();

		while (connectionsIt.hasNext()) {
			Vector <String> vCouple = (Vector<String>)connectionsIt.next(); 
			if ( (vCouple != null) && ( vCouple.size() == 8)  ) {
				String criteriaPid = vCouple.get (0);
				ConfigTrace.Trace ("ConfigExpressionModeler", 
					"listOfOrderedImpactingCriteria CriteriaPID : " + criteriaPid + "  type : " + vCouple.get (1) );

				// As with the dictionaries, only the physical id at index 0 is recorded.
				oExprCfgData.listOfOrderedImpactingCriteria.add (criteriaPid);
			}
		}

		
	
		//-------------------------------------------------------------------------------
		// Parse the changes linked to the expression
		//-------------------------------------------------------------------------------

		retrieveChangeActions (iContext, result, oMapOfChanges);

		// The change actions are read after all three lists because retrieveChangeActions scans
		// the full relation list by type, not by role.
		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	}

	
	/**
	 * Keep the semantic relations with the given role, ordered by their application index
	 * 
	 * 
	 * 
	 */

	private Collection <Vector<String>> getSRsForOneRole (	Context iContext,
															Vector<Vector <String>> iSemanticRelations,
															String iSpecificRelationRole) throws CfgException
	{
		ConfigTrace.TraceIn ("ConfigExpressionModeler", "getSRsForOneRole");

		ConfigTrace.Trace ("ConfigExpressionModeler", "specificRole : " + iSpecificRelationRole);

		String smergedpid;
		String stype;
		String srole;
		String sIxp;
		Vector<String>vElemData;

		// A TreeMap keyed by the numeric index returns values in numeric order. For example,
		// indexes "10" and "2" come out as 2 then 10, not in string order.
		Map <Integer, Vector<String>> mapOfSRForOneRole = new TreeMap<Integer, Vector<String>>();

		// parse the list of semantic relations available
		int size = iSemanticRelations.size();
		for (int i=0; i < size; i++) {		
			vElemData = iSemanticRelations.elementAt (i);
			// Null entries and entries without exactly eight elements are skipped silently.
			if ( (vElemData != null) && (vElemData.size() == 8) ) {
				smergedpid = vElemData.elementAt (0);
				stype = vElemData.elementAt (1);
				srole = vElemData.elementAt (3);
				sIxp = vElemData.elementAt (4);
				// The role at index 3 is dereferenced directly, so a null role in a well-sized
				// entry throws a NullPointerException.
				if (srole.equals (iSpecificRelationRole) ) {
					ConfigTrace.Trace (  "ConfigExpressionModeler", 	"adding to the output " + 
						"mapKey : " + smergedpid + 
						"  mapValueType : " + stype +
						"  mapIndex : " + sIxp);
					
					// put returns the entry already stored under that index. A non-null result
					// means two paths share one role and index, which is rejected as a data-model
					// error. A non-numeric index makes parseInt throw NumberFormatException.
					if (mapOfSRForOneRole.put( Integer.parseInt(sIxp), vElemData) != null) {
						ConfigTrace.TraceOut ("ConfigExpressionModeler");
						throw new CfgException (EnumCfgException.ErrorConfigDataModel, "More than one path with role " + srole +" and AppIndex " + sIxp + " on effectivity " + getPhysicalId (iContext) );
					}
				}
			}
		}

		ConfigTrace.TraceOut ("ConfigExpressionModeler");

		// The collection is a view of the map's values in index order. It is empty when no entry
		// has the role.
		return mapOfSRForOneRole.values();
	}


	/**
	 * Retrieve all the changes linked to the effectivity
	 * 
	 * @param iContext
	 * @param iSemanticRelations
	 * @param oListOfChanges
	 * @throws Exception
	 */
	private void retrieveChangeActions (Context iContext, Vector<Vector <String>> iSemanticRelations, Map <String, IConfigOperand> oListOfChanges) throws Exception{

		ConfigTrace.TraceIn ("ConfigExpressionModeler", "retrieveChangeActions");


		String typeOfTheObject;

		String physicalId;


		// The change action classes are loaded by reflection
		Class caFactory = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
		// The factory is obtained through its no-argument static creator, invoked with a null
		// target, before any relation is examined. A missing class therefore fails the call even
		// when no change action is linked.
		Method mtdCreateChangeActionFactory = caFactory.getDeclaredMethod( "CreateChangeActionFactory");
		Object ochangeActionFactoryObj  = mtdCreateChangeActionFactory.invoke(null);


		// Only the interface is loaded here. The method is looked up on it for each match and then
		// invoked on the factory object.
		Class caChangeActionServices = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");			



		int size = iSemanticRelations.size();

		Vector<String> vPathData;

		// The whole relation list is scanned regardless of role. The type alone decides what
		// counts as a change action.
		for (int i=0; i < size; i++) {
			vPathData = iSemanticRelations.get (i);

			if ( (vPathData != null) && (vPathData.size() == 8) ) {
				physicalId = vPathData.get (0);
				typeOfTheObject = vPathData.get (1);

				// Only objects whose type is a kind of change action are loaded. All other entries
				// are ignored.
				if ( ConfigInfraDicoAccess.isKindOfType (iContext, typeOfTheObject, ConfigDictionaryServices.TYPE_CHANGE_ACTION) ) {
					ConfigTrace.Trace ("ConfigExpressionModeler", "Change id : " + physicalId);


					// get the method retrieveChangeActionFromDatabase
					Method retrieveChangeActionFromDatabase = caChangeActionServices.getDeclaredMethod ("retrieveChangeActionFromDatabase", Context.class, String.class);

					// The factory object must implement the looked-up interface, or invoke throws.
					// A null result means the change could not be retrieved and is skipped.
					Object changeActionObj = retrieveChangeActionFromDatabase.invoke (ochangeActionFactoryObj, iContext, physicalId);
					if (null != changeActionObj) {
						ConfigTrace.Trace ("ConfigExpressionModeler", "The change is not null");

						// The result is cast to IConfigOperand and keyed by physical id. Several
						// relations to the same change therefore leave one map entry.
						oListOfChanges.put (physicalId, (IConfigOperand) changeActionObj);
					}

				}
			}
		} // end of all semantic relations links
		ConfigTrace.TraceOut ("ConfigExpressionModeler");
	}
}
