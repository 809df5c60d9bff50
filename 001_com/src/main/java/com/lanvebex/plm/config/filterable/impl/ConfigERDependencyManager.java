package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Services to deal with the EffectivityUsage and NamedEffectivityUsage relationships
 * between an instance owning an effectivity and the criteria of its expression.
 * 
 * When old dependencies are restored, an EffectivityContext relationship is also created
 * from each EffectivityUsage relationship to the related Model.
 *
 * */
public class ConfigERDependencyManager {

	/**
	 * PID of the instance which is the parent of the dependencies
	 */
	private String instancePID = null;

	/**
	 * command to create an EffectivityUsage relationship from a relationship to a business object.
	 */
	private String sCmdEUfromrelto = "add connection $1 fromrel $2 to $3 $4 $5 select $6 dump $7";
	
	/**
	 * command to create an EffectivityUsage relationship from a relationship to a relationship.
	 */
	private String sCmdEUfromreltorel = "add connection $1 fromrel $2 torel $3 $4 $5 select $6 dump $7";

	/**
	 * command to create an EffectivityContext relationship.
	 */
	private String sCmdEC = "add connection $1 fromrel $2 to $3 ";

	/**
	 * old CFF dependencies (with Effectivity Context) are used
	 * when the CFG_RestoreOldCFFDependencies environment variable is defined.
	 */
	private boolean restoreOldDeps = null != System.getenv("CFG_RestoreOldCFFDependencies");

	/**
	 * Relationship Effectivity Usage name
	 */
	private static final String RELATIONSHIP_EFFECTIVITY_USAGE = PropertyUtil
			.getSchemaProperty("relationship_EffectivityUsage");

	/**
	 * Relationship Named Effectivity Usage name
	 */
	private static final String RELATIONSHIP_NAMED_EFFECTIVITY_USAGE = PropertyUtil
			.getSchemaProperty("relationship_NamedEffectivityUsage");

	/**
	 * Relationship Effectivity Context name
	 */
	private static final String RELATIONSHIP_EFFECTIVITY_CONTEXT = PropertyUtil
			.getSchemaProperty("relationship_EffectivityContext");

	/**
	 * Attribute for Effectivity Usage index name
	 */
	private static final String ATTRIBUTE_EFFECTIVITY_USAGE_INDEX = PropertyUtil
			.getSchemaProperty("attribute_EffectivityUsageIndex");

	/**
	 * Contains for each UUID of criteria the information stored in the criteriaNavigation object
	 */
	private static HashMap listOfCriteria = new HashMap(200);

	/**
	 * Contains each UUID of criteria not used
	 */
	private static HashMap listOfUnusedCriteria = new HashMap(200);

	/**
	 * Constructor
	 * @param instancePID :	the instance which is the parent of the dependencies
	 */
    public ConfigERDependencyManager (String instancePID){
    	
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigERDependencyManager");

    	this.instancePID = instancePID;

    	ConfigTrace.TraceOut("ConfigExpressionModeler");

    }
    
    /** delete the EffectivityUsage and NamedEffectivityUsage relationships
     * which are connected to the instance.
     * @param context : context under which the method is run
     * @throws Exception
     * @return boolean true if successful (always!)
     */
	public boolean deleteAllDependencies(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteAllDependencies");

		// Never set to false; a failure surfaces as an exception instead.
		boolean result = true;

		String[] EffUsageIDs = null;

		EffUsageIDs = findAllDependencies(context, RELATIONSHIP_EFFECTIVITY_USAGE);

		// EffectivityUsage relationships are removed before NamedEffectivityUsage ones. An
		// exception from the first call leaves the named ones untouched.
		deleteDependencies(context, EffUsageIDs);
		//
		// now NamedEffectivityUsage
		//
		EffUsageIDs = findAllDependencies(context, RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);

		deleteDependencies(context, EffUsageIDs);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return result;
	}
	
	/**
	 * find all EffectivityUsage (CFG) dependencies of the kind connected to this instance
	 * @param context : context under which the method is run
	 * @param EffUsageKind  : kind of EffectivityUsage to find
	 * @return String[] containing the ids of Effectivity Usage relationships or null if none found
	 * @throws Exception
	 */
	private String[] findAllDependencies(Context context, String EffUsageKind) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "findAllDependencies");

		String effUsageName = EffUsageKind;

		ConfigTrace.Trace("ConfigExpressionModeler", "finding dependencies of type : " + effUsageName);

		StringBuffer sbEffUsage        = new StringBuffer();
		String       sCmdEffUsage      = "print connection $1 select $2 dump $3";
		String       sResult           = "";
		String[]     sEffUsageIDsArray = null;

		sbEffUsage.append("name=='");
		sbEffUsage.append(effUsageName);
		sbEffUsage.append("'");

		// frommid selects relationships that start from the instance connection, filtered on name
		// so only the requested kind is returned. The ids are dumped separated by "|".
		sResult = MqlUtil.mqlCommand(context,
				                     sCmdEffUsage, 
				                     new String[] { this.instancePID, 
						                            "frommid[" + effUsageName + "|" + sbEffUsage.toString() + "].id", 
						                            "|" });

		ConfigTrace.Trace("ConfigExpressionModeler", sCmdEffUsage + " with " + this.instancePID + " % " + "frommid[" + effUsageName + "|" + sbEffUsage.toString() + "].id");
		ConfigTrace.Trace("ConfigExpressionModeler", "sResult : " + sResult);

		// A null or empty result leaves the array null; both deleteDependencies and
		// getDependenciesData take null as "nothing found".
		if (sResult != null && sResult.length() > 0) {

			int    ipos = 0;
			// StringTokenizer skips empty tokens, so the array size from countTokens equals the
			// number of ids filled in.
			StringTokenizer sEffTokenizer = new StringTokenizer(sResult,"|");
			String sEffUsageID = "";
			sEffUsageIDsArray = new String[sEffTokenizer.countTokens()];

			while (sEffTokenizer.hasMoreTokens()) {
				sEffUsageID = sEffTokenizer.nextToken();
				sEffUsageIDsArray[ipos] = sEffUsageID;
				ConfigTrace.Trace("ConfigExpressionModeler", "   found relationship with id : " + sEffUsageID);
				ipos++;
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return sEffUsageIDsArray;
		
	}

	/**
	 * collect data about existing dependencies
	 * @param context : context under which the method is run
	 * @param sEffUsageIDsArray : array of Effectivity Usage relationships
	 * @param EffectivityKind : kind of Effectivity Usage relationships
	 * @throws Exception
	 * @return List<ConfigERDependencyData> for all found dependencies or null if none
	 */
	private List<ConfigERDependencyData> getDependenciesData(Context context, String[] sEffUsageIDsArray, String EffectivityKind) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getDependenciesData");

		// null comes from findAllDependencies finding nothing; it is passed on as null rather than
		// as an empty list.
		if (sEffUsageIDsArray == null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "no relationship to retrieve");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}
		
		ConfigTrace.Trace("ConfigExpressionModeler", "number of relationshipIds : " + sEffUsageIDsArray.length);

		List<ConfigERDependencyData> listOfEffectivityUsageDepData = new ArrayList<ConfigERDependencyData>();

		String sPid 		= "";
		String EffUsageIndex 	= "";
		String EffLeafPID 	= "";
		String EffLeafType 	= "";
		String EffRelLeafPID 	= "";
		String EffRelLeafType 	= "";

		StringList slSelectables = new StringList();

		slSelectables.add("id"); 										// id in slSelectables[0]
		slSelectables.add("attribute[" + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX + "]");			// attribut EffectivityUsageIndex in slSelectables[1]
		slSelectables.add("to.physicalid"); 								// physicalid of the Object at the end of the to relationship in slSelectables[2]
		slSelectables.add("to.type"); 									// type of the Object at the end of the to relationship in slSelectables[3]

		slSelectables.add("torel.physicalid"); 								// physicalid of the Relationship at the end of the torel relationship in slSelectables[4]
		slSelectables.add("torel.type"); 								// type of the Relationship at the end of the torel relationship in slSelectables[5]

		RelationshipWithSelectList rwsList = 
						Relationship.getSelectRelationshipData(context,	// context
						                                       sEffUsageIDsArray,	// list of relationships ids as String[]
						                                       slSelectables);	// list of selectables of the relationship

		int rwslistSize = rwsList.size();

		for (int ipos = 0; ipos < rwslistSize; ipos++) {

			RelationshipWithSelect rws = (RelationshipWithSelect) rwsList.getElement(ipos);

			sPid 		= rws.getSelectData("id");
			EffUsageIndex 	= rws.getSelectData("attribute[" + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX + "]");
			EffLeafPID 	= rws.getSelectData("to.physicalid");
			EffLeafType 	= rws.getSelectData("to.type");
			EffRelLeafPID 	= rws.getSelectData("torel.physicalid");
			EffRelLeafType 	= rws.getSelectData("torel.type");
			
			ConfigTrace.Trace("ConfigExpressionModeler", "dependency id : " + sPid);
			ConfigTrace.Trace("ConfigExpressionModeler", "   index                : " + EffUsageIndex);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to pid      : " + EffLeafPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to type     : " + EffLeafType);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel pid   : " + EffRelLeafPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel type  : " + EffRelLeafType);

			//
			// add the found deps to the list to be returned
			//
			ConfigERDependencyData deps = new ConfigERDependencyData();

			deps.EffUsageID = sPid;
			
			// An empty to-side means the EffectivityUsage ends on a relationship, such as a
			// Configuration Options relationship. Target and type then come from torel, and
			// EffUsageBusObj is false.
			if (EffLeafPID != null && !EffLeafPID.isEmpty())
			{
				deps.EffUsageTarget     = EffLeafPID;
				if (EffectivityKind.equals(RELATIONSHIP_EFFECTIVITY_USAGE))
				{
					deps.EffUsageTargetType     = EffLeafType;
				}
				else
				{
					// NamedEffectivity only connect to ChangeAction
					deps.EffUsageTargetType     = "ChangeAction basic type";
				}
				deps.EffUsageIndex      = EffUsageIndex;
			}
			else
			{
				deps.EffUsageTarget     = EffRelLeafPID;
				deps.EffUsageTargetType = EffRelLeafType;
				deps.EffUsageIndex      = EffUsageIndex;
				deps.EffUsageBusObj	   = false;
			}
			

			ConfigTrace.Trace("ConfigExpressionModeler", "Adding existing dependency : " + deps.toString());

			listOfEffectivityUsageDepData.add(deps);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return listOfEffectivityUsageDepData;
		
	}

	
	/**
	 * Delete the relationships of type Effectivity or Named Effectivity Usage 
	 * @param context : context under which the method is run
	 * @param EffUsageIDs : string array of Effectivity or Named Effectivity Usage relationships ids
	 * @throws Exception
	 */
	private void deleteDependencies(Context context, String[] EffUsageIDs) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteDependencies");

		if (EffUsageIDs != null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to delete : " + EffUsageIDs.length);
		}
		else ConfigTrace.Trace("ConfigExpressionModeler", "no dependency to delete");

		if (EffUsageIDs != null) {
			// Reached only with a non-null array. The runtime flag is placed on the context before
			// DomainRelationship.disconnect runs.
			PropertyUtil.setRPEValue(context, "MX_ALLOW_EFFECTIVITY_USAGE_DELETE", "true", false);

			DomainRelationship.disconnect(context, EffUsageIDs, false);     
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}
	
	/**
	 * re-create the expected dependencies for this instance. It means :
	 * 1. find the existing dependencies (if requested) and compute the expected ones
	 * 2. delete existing dependencies which are not expected anymore
	 * 3. create expected dependencies which do not already exist
	 * @param context : context under which the method is run
	 * @param eCfg : dependencies required by the instance
	 * @param lookForEffUsage : true if existing dependencies have to be found
	 * @throws Exception
	 * @return the string "Deprecated"
	 */
	public String updateDependencies (Context                              context,
			                             IConfigExpressionServices.ExpressionCfgData eCfg,
			                             boolean                             lookForEffUsage) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "updateDependencies");
		
		ConfigTrace.Trace("ConfigExpressionModeler", "Dependencies from instance : " + this.instancePID);
		ConfigTrace.Trace("ConfigExpressionModeler", "Are there existing dependencies to find : " + lookForEffUsage);

		//
		// the existing dependencies
		//
		String[] eEffUsageIDs = null;
		String[] eNamedEffUsageIDs = null;
		List<ConfigERDependencyData> eEffUsageData = null;
		List<ConfigERDependencyData> eNamedEffUsageData = null;

		// When lookForEffUsage is false, both existing lists stay null. Existing relationships are
		// then neither read nor deleted, and every expected dependency is connected again.
		if (lookForEffUsage)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "The instance already has an effectivity, so there are existing dependencies to check");
			eEffUsageIDs = findAllDependencies(context, RELATIONSHIP_EFFECTIVITY_USAGE);
			eEffUsageData = getDependenciesData(context, eEffUsageIDs, RELATIONSHIP_EFFECTIVITY_USAGE);

			//
			// now NamedEffectivityUsage
			//
			eNamedEffUsageIDs = findAllDependencies(context, RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);
			eNamedEffUsageData = getDependenciesData(context, eNamedEffUsageIDs, RELATIONSHIP_NAMED_EFFECTIVITY_USAGE); 
		}

		//
		// then with expected criteria
		//

		List<ConfigERDependencyData> oEffUsageData = this.computeDependencies(context, eCfg);
		List<ConfigERDependencyData> oNamedEffUsageData = this.computeNamedEffectivitiesDependencies (context, eCfg);

		//
		// now we have our 4 lists => we can compare
		//
		List<ConfigERDependencyData> deltaDepsToConnect = new ArrayList<ConfigERDependencyData>();
		List<ConfigERDependencyData> deltaDepsToDisconnect = new ArrayList<ConfigERDependencyData>();

		compareDependencies(eEffUsageData, oEffUsageData, deltaDepsToConnect, deltaDepsToDisconnect);

		List<ConfigERDependencyData> deltaNamedDepsToConnect = new ArrayList<ConfigERDependencyData>();
		List<ConfigERDependencyData> deltaNamedDepsToDisconnect = new ArrayList<ConfigERDependencyData>();

		compareDependencies(eNamedEffUsageData, oNamedEffUsageData, deltaNamedDepsToConnect, deltaNamedDepsToDisconnect);


		//
		// we disconnect and connect
		//
		String[] deltaEffUsageIDs = null;
		String[] deltaNamedEffUsageIDs = null;

		// All deletions of both kinds are done before any new relationship is created.
		if (deltaDepsToDisconnect.size() > 0)
		{
			deltaEffUsageIDs = new String[deltaDepsToDisconnect.size()];
			for(int i = 0; i < deltaDepsToDisconnect.size(); i++)
			{
				deltaEffUsageIDs[i] = deltaDepsToDisconnect.get(i).EffUsageID;
			}
			//
			// disconnect
			//
			deleteDependencies(context, deltaEffUsageIDs);
		}
		
		if (deltaNamedDepsToDisconnect.size() > 0)
		{
			deltaNamedEffUsageIDs = new String[deltaNamedDepsToDisconnect.size()];
			for(int i = 0; i < deltaNamedDepsToDisconnect.size(); i++)
			{
				deltaNamedEffUsageIDs[i] = deltaNamedDepsToDisconnect.get(i).EffUsageID;
			}
			//
			// disconnect
			//
			deleteDependencies(context, deltaNamedEffUsageIDs);
		}
		
		//
		// connect
		//
		createDependencies(context,deltaDepsToConnect);
		createNamedEffectivitiesDependencies(context,deltaNamedDepsToConnect);
		
		// The same fixed string is returned whatever was connected or disconnected.
		String sResult = new String("Deprecated");

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return sResult;

	}
	
	/**
	 * this method compares the list of expected dependencies with the list of actual existing dependencies 
	 * in order to decide which ones to disconnect and which ones to connect
	 * @param actuals list of existing dependencies to analyze
	 * @param expecteds list of dependencies specific to an instance
	 * @param toCreate list of dependencies to create - to be updated by this method
	 * @param toDelete list of dependencies to delete - to be updated by this method
	 */
	private void compareDependencies(List<ConfigERDependencyData> actuals, List<ConfigERDependencyData> expecteds, List<ConfigERDependencyData> toCreate, List<ConfigERDependencyData> toDelete)
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "compareDependencies");

		//
		// other criteria than expected => disconnect
		// or expected criteria not found => connect
		//
		
		if (actuals == null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No existing dependency, all the new ones have to be created");
			toCreate.addAll(expecteds);
		}
		else
		{

			//
			// deletion
			//
			
			int iSize = expecteds.size();

			// The map is used as a set of targets, so duplicate targets in expecteds collapse
			// here. If such a target is missing from actuals, every duplicate is still added to
			// toCreate in the loop below.
			HashMap hmapEntriesOfo = new HashMap(iSize);

			for (int i = 0; i < iSize; i++) {
				ConfigERDependencyData tmpoData = expecteds.get(i);
				hmapEntriesOfo.put(tmpoData.EffUsageTarget, tmpoData.EffUsageTarget);
			}

			iSize = actuals.size();
			
			for (int i = 0; i < iSize; i++) {
				ConfigERDependencyData tmpeData = actuals.get(i);
				// Dependencies are matched on EffUsageTarget alone; index, type and EffUsageBusObj
				// are not compared. For example, existing 2:X against expected 1:X is neither
				// deleted nor recreated.
				String hmapTarget = (String)hmapEntriesOfo.get(tmpeData.EffUsageTarget);
				if (hmapTarget == null) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Existing dependency to delete : " + tmpeData.toString());
					toDelete.add(tmpeData);
				}
			}

			
			//
			// creation
			//
			
			iSize = actuals.size();

			HashMap hmapEntriesOfe = new HashMap(iSize);
			
			for (int i = 0; i < iSize; i++) {
				ConfigERDependencyData tmpeData = actuals.get(i);
				hmapEntriesOfe.put(tmpeData.EffUsageTarget, tmpeData.EffUsageTarget);
			}

			iSize = expecteds.size();

			for (int i = 0; i < iSize; i++) {
				ConfigERDependencyData tmpoData = expecteds.get(i);
				String hmapeTarget = (String)hmapEntriesOfe.get(tmpoData.EffUsageTarget);
				if (hmapeTarget == null) {
					ConfigTrace.Trace("ConfigExpressionModeler", "New dependency to create : " + tmpoData.toString());
					toCreate.add(tmpoData);
				}
			}

		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}

	/**
	 * create the expected dependencies and named effectivities dependencies for this instance
	 * @param context : context under which the method is run
	 * @param eCfg : dependencies required by the instance
	 * @throws Exception
	 * @return dependencies descriptor string  
	 */
	public String createDependencies (Context        context,
			 						  IConfigExpressionServices.ExpressionCfgData eCfg) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "createDependencies");

		ConfigTrace.Trace("ConfigExpressionModeler", "Dependencies from instance " + this.instancePID);

		//
		// then with expected criteria
		//
		List<ConfigERDependencyData> oEffUsageData = this.computeDependencies(context, eCfg);

		//
		// we create the dependencies
		//
		String sResult =       createDependencies (context, oEffUsageData);

		//
		// then we compute named effectivity here under current context
		//
		List<ConfigERDependencyData> oNamedEffUsageData = this.computeNamedEffectivitiesDependencies (context, eCfg); 

		createNamedEffectivitiesDependencies (context, oNamedEffUsageData); 

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return sResult;

	}

	
	/**
	 * identify EffectivityUsage dependencies for a specific instance,
	 * with the old or the new dependencies depending on restoreOldDeps.
	 * @param context : context under which the method is run
	 * @param eCfg : dependencies required by the instance
	 * @return List<ConfigERDependencyData> list of expected criteria under which the instance is predicated 
	 * @throws Exception
	 */
	private List<ConfigERDependencyData> computeDependencies(Context        context,
					                                         IConfigExpressionServices.ExpressionCfgData eCfg) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependencies");

		List<ConfigERDependencyData> listOfEffectivityUsageDepData = null;

		//
		//
		// we only work on EFFECTIVITY_USAGE
		//
		//
		if (this.restoreOldDeps)
		{
			synchronized (ConfigERDependencyManager.class)
			{
				listOfEffectivityUsageDepData = this.computeDependenciesOldDeps(context, eCfg);
			}
		}
		else
		{
			synchronized (ConfigERDependencyManager.class)
			{
				listOfEffectivityUsageDepData = this.computeDependenciesNewDeps(context, eCfg);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return listOfEffectivityUsageDepData;
		
	}
	
	/** 
	 * identify EffectivityUsage dependencies for a specific instance, without Effectivity Context.
	 * 
	 * Each Configuration Option inside the criteria navigation is associated to a relationship.
	 *  
	 * @param context : context under which the method is run.
	 * @param eCfg : dependencies required by the instance.
	 * @return List<ConfigERDependencyData> list of expected criteria under which the instance is predicated.
	 * @throws Exception
	 */
	private List<ConfigERDependencyData> computeDependenciesNewDeps(
			Context context, IConfigExpressionServices.ExpressionCfgData eCfg) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesNewDeps");
		
		List<ConfigERDependencyData> listOfEffectivityUsageDepData = new ArrayList<ConfigERDependencyData>();
		

		// Indexes start at 1. Every criterion from listOfOrderedCriteriaUUID takes the current
		// iIndex, and only the dictionary Model loop advances it, after each use. Example: two
		// criteria plus two new dictionary Models give indexes 1, 1, 1, 2.
		int iIndex 				= 1;
		String[] unkPIDs 			= null;
		int iUnkCount 				= 0;

		List<String> listOfModelsPID = new ArrayList<String>();

		// Two passes over the same UUIDs: the first counts the unknown ones to size unkPIDs, the
		// second fills it. Both must apply the identical test, or iPos would run past iUnkCount.
		if (eCfg.listOfOrderedCriteriaUUID.size() > 0) {

			//
			// compute length of unknown PIDs table
			//
			Iterator itr = eCfg.listOfOrderedCriteriaUUID.iterator();

			while (itr.hasNext()) {
				String unkUUID = (String)itr.next();

				criteriaNavigation existingUUID = (criteriaNavigation)listOfCriteria.get(unkUUID);

				if (existingUUID == null)
				{
					//
					// it may be a unused criterion.
					// so before considering it as unknown, we check it is not already known as unused
					//
					String ununusedCriterion = (String)listOfUnusedCriteria.get(unkUUID);

					if (ununusedCriterion == null)
					{
						//
						// not found
						//
						ConfigTrace.Trace("ConfigExpressionModeler", "Ordered Criteria UUID " + unkUUID + " is unknown");

						iUnkCount++;
					}
				}
			}

			if (iUnkCount > 0)
			{
				unkPIDs	= new String[iUnkCount];
			}

			itr = eCfg.listOfOrderedCriteriaUUID.iterator();

			int iPos = 0;	
			while (itr.hasNext()) {

				String navUUID = (String)itr.next();

				criteriaNavigation existingUUID = (criteriaNavigation)listOfCriteria.get(navUUID);

				if (existingUUID == null)
				{
					//
					// it may be a unused criterion.
					// so before considering it as unknown, we check it is not already known as unused
					//
					String ununusedCriterion = (String)listOfUnusedCriteria.get(navUUID);

					if (ununusedCriterion == null)
					{
						//
						// not found
						//
						unkPIDs[iPos] = navUUID;
						iPos++;
					}
					// Unknown UUIDs get no dependency here; they are resolved together in one
					// batch query below, and UUIDs already known as unused are dropped.
					continue;
				}

				ConfigERDependencyData deps = new ConfigERDependencyData(); 


				//
				// we create whether it is a Configuration Option or a BusinessObject
				// because the Index is the same.
				//

				deps.EffUsageTarget     = existingUUID.physicalID;
				deps.EffUsageTargetType = existingUUID.type;
				deps.EffUsageIndex      = Integer.toString(iIndex);

				// Anything whose cached basic type is not Configuration Option is connected to a
				// business object. Models are recorded so the dictionary loop does not add a
				// second dependency to the same Model.
				if (!existingUUID.basicType.equals("Configuration Option"))
				{
					deps.EffUsageBusObj = true;
					if (existingUUID.basicType.equals("Model"))
					{
						if (!listOfModelsPID.contains(existingUUID.physicalID))
						{
							//
							// we take record of the Model already added
							//
							listOfModelsPID.add(existingUUID.physicalID);
						}
					}
				}
				else deps.EffUsageBusObj = false;

				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries hash map (" + existingUUID.basicType + ") : " + deps.toString());

				listOfEffectivityUsageDepData.add(deps);
			}

			if (iUnkCount > 0)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "Looking for " + iUnkCount + " unknown criteria");
				
				//
				// we retrieve the physicalid and type of each one of the unknown configuration criteria
				//

				StringList slSelectables = new StringList();
				slSelectables.add("physicalid");
				slSelectables.add("type");


				
				StringList configOptionsToDo = new StringList();

				BusinessObjectWithSelectList bwsList = 
						BusinessObject.getSelectBusinessObjectData(context,	// context
						                                           unkPIDs,		// list of objects ids as String[]
						                                           slSelectables);	// list of selectables of the object

				ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

				for(int j=0;j<bwsList.size();j++){

					BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

					String objPID = bws.getSelectData("physicalid");
					String objType = bws.getSelectData("type");

					ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType);


					// On this path, Configuration Options are gathered for a second query. Other
					// objects are kept only if they are a kind of Products, Model, Manufacturing
					// Plan or Milestone; any other type gets no dependency, is not cached, and is
					// later recorded as unused.
					if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Configuration Option"))
					{
						//
						// we add this Configuration Option PID to the list of configuration options to process
						//
						configOptionsToDo.add(objPID);
					}
					else
					{

						//
						// BusinessObject
						//
						ConfigERDependencyData deps = new ConfigERDependencyData(); 

						deps.EffUsageTarget     = objPID;
						deps.EffUsageTargetType = objType;
						deps.EffUsageIndex      = Integer.toString(iIndex);
						deps.EffUsageBusObj = true;

						criteriaNavigation toAdd = new criteriaNavigation();

						toAdd.physicalID = objPID;
						toAdd.type = objType;


	                    boolean isConfigurableElement = false;

	                    //
	                    // we set here the basic type of the criterion
	                    //

						if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Products"))
						{
							toAdd.basicType = "Hardware Product";
							isConfigurableElement = true;
						}
						else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Model"))
						{
							toAdd.basicType = "Model";
							isConfigurableElement = true;
							if (!listOfModelsPID.contains(objPID))
							{
								//
								// we take record of the Model already added
								//
								listOfModelsPID.add(objPID);
							}
						}
						else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Manufacturing Plan"))
						{
							toAdd.basicType = "Manufacturing Plan";
							isConfigurableElement = true;
						}
						else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Milestone"))
						{
							toAdd.basicType = "Milestone";
							isConfigurableElement = true;
						}

						// Only recognised kinds are added to the result and to the shared cache.
						if (isConfigurableElement)
						{
							ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID : " + deps.toString());

							listOfEffectivityUsageDepData.add(deps);

							//
							// we remember this criterion for further calls
							//
							listOfCriteria.put(objPID,toAdd);
						}
						else ConfigTrace.Trace("ConfigExpressionModeler", "This object is not a Hardware Product (Products), a Model, a Configuration Option, a Manufacturing Plan or a Milestone");
					}
				}

				if (configOptionsToDo.size() > 0)
				{
					//
					// we have some unknown Configuration Options to manage
					//
					iIndex = computeNewDependenciesForConfigOptions(context, configOptionsToDo, listOfEffectivityUsageDepData,iIndex);
				}
			}

			itr = eCfg.listOfOrderedCriteriaUUID.iterator();

			while (itr.hasNext()) {
				String uuid = (String)itr.next();

				criteriaNavigation existingUUID = (criteriaNavigation)listOfCriteria.get(uuid);

				// Any ordered UUID still absent from listOfCriteria at this point is marked
				// unused, so later calls skip it without querying. Resolved criteria are cached
				// under their selected physicalid, so a UUID that is not a physical ID never
				// matches and lands here. This happens even if its object was found and a
				// dependency was built in this call.
				if (existingUUID == null)
				{

					//
					// we remember this criterion as unused
					// to avoid further costly look up for it
					//

					listOfUnusedCriteria.put(uuid,"unused");

					ConfigTrace.Trace("ConfigExpressionModeler", "Ordered Criteria UUID " + uuid + " has not been found, it must be a logicalid, it is unused");
				}

			}

		}

		Iterator itrDico = eCfg.listOfOrderedCriteriaDictionaries.iterator();

		while (itrDico.hasNext()) {

			String modelPID = (String)itrDico.next();

			//
			// we do not create the relationship between the instance and a Model which is already linked
			// with the criteria navigation.
			//
			if (!listOfModelsPID.contains(modelPID))
			{

				ConfigERDependencyData deps = new ConfigERDependencyData(); 

				deps.EffUsageTarget     = modelPID;
				deps.EffUsageTargetType = "Model";
				deps.EffUsageIndex      = Integer.toString(iIndex);
				deps.EffUsageBusObj = true;

				//
				// these dictionaries would point directly to a Model anyway
				//

				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries : " + deps.toString());

				listOfEffectivityUsageDepData.add(deps);

				listOfModelsPID.add(modelPID);

				iIndex++;

			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return listOfEffectivityUsageDepData;

	}


	/**
	 * identify EffectivityUsage dependencies for a specific instance, with the Model
	 * to which the Effectivity Context of each dependency has to point.
	 * @param context : context under which the method is run
	 * @param eCfg : dependencies required by the instance
	 * @return List<ConfigERDependencyData> list of expected criteria under which the instance is predicated 
	 * @throws Exception
	 */
	private List<ConfigERDependencyData> computeDependenciesOldDeps(Context context,
			IConfigExpressionServices.ExpressionCfgData eCfg) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesOldDeps");
		
		List<ConfigERDependencyData> listOfEffectivityUsageDepData = new ArrayList<ConfigERDependencyData>();
		

		int iIndex 				= 1;
		String[] unkPIDs 			= null;
		int iUnkCount 				= 0;

		List<String> listOfModelsPID = new ArrayList<String>();

		if (eCfg.listOfOrderedCriteriaUUID.size() > 0) {

			//
			// compute length of unknown PIDs table
			//
			Iterator itr = eCfg.listOfOrderedCriteriaUUID.iterator();

			while (itr.hasNext()) {
				String unkUUID = (String)itr.next();

				criteriaNavigation existingUUID = (criteriaNavigation)listOfCriteria.get(unkUUID);

				if (existingUUID == null)
				{
					//
					// it may be a unused criterion.
					// so before considering it as unknown, we check it is not already known as unused
					//
					String ununusedCriterion = (String)listOfUnusedCriteria.get(unkUUID);

					if (ununusedCriterion == null)
					{
						//
						// not found
						//
						ConfigTrace.Trace("ConfigExpressionModeler", "Ordered Criteria UUID " + unkUUID + " is unknown");

						iUnkCount++;
					}
				}
			}

			if (iUnkCount > 0)
			{
				unkPIDs	= new String[iUnkCount];
			}

			itr = eCfg.listOfOrderedCriteriaUUID.iterator();

			int iPos = 0;	
			while (itr.hasNext()) {

				String navUUID = (String)itr.next();

				criteriaNavigation existingUUID = (criteriaNavigation)listOfCriteria.get(navUUID);

				if (existingUUID == null)
				{
					//
					// it may be a unused criterion.
					// so before considering it as unknown, we check it is not already known as unused
					//
					String ununusedCriterion = (String)listOfUnusedCriteria.get(navUUID);

					if (ununusedCriterion == null)
					{
						//
						// not found
						//
						unkPIDs[iPos] = navUUID;
						iPos++;
					}
					continue;
				}

				ConfigERDependencyData deps = new ConfigERDependencyData(); 


				//
				// we create whether it is a Configuration Option or a BusinessObject
				// because the Index is the same.
				//

				deps.EffUsageTarget     = existingUUID.physicalID;
				deps.EffUsageTargetType = existingUUID.type;
				deps.EffUsageIndex      = Integer.toString(iIndex);

				if (!existingUUID.basicType.equals("Configuration Option"))
				{
					deps.EffUsageBusObj = true;
					if (existingUUID.basicType.equals("Model"))
					{
						if (!listOfModelsPID.contains(existingUUID.physicalID))
						{
							//
							// we take record of the Model already added
							//
							listOfModelsPID.add(existingUUID.physicalID);
						}
					}
				}
				else deps.EffUsageBusObj = false;

				// The cached pathToModelPhysicalID becomes the target of the Effectivity Context
				// created for this dependency in createDependencies.
				deps.EffContextTargetModel = existingUUID.pathToModelPhysicalID;

				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries hash map (" + existingUUID.basicType + ") : " + deps.toString());

				listOfEffectivityUsageDepData.add(deps);
			}

			if (iUnkCount > 0)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "Looking for " + iUnkCount + " unknown criteria");
				
				//
				// we retrieve the physicalid and type of each one of the unknown configuration criteria
				//

				StringList slSelectables = new StringList();
				slSelectables.add("physicalid");
				slSelectables.add("type");


				StringList modelsPIDs = new StringList();

				StringList productsPIDs = new StringList();

				StringList configOptionsToDo = new StringList();

				StringList manufPlansPIDs = new StringList();

				StringList milestonesPIDs = new StringList();
				
				BusinessObjectWithSelectList bwsList = 
						BusinessObject.getSelectBusinessObjectData(context,	// context
						                                           unkPIDs,		// list of objects ids as String[]
						                                           slSelectables);	// list of selectables of the object

				ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

				for(int j=0;j<bwsList.size();j++){

					BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

					String objPID = bws.getSelectData("physicalid");
					String objType = bws.getSelectData("type");

					ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType);

					// First match wins: a type that is a kind of several categories goes to the
					// earliest test, in the order Products, Model, Configuration Option,
					// Manufacturing Plan, Milestone.
					if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Products"))
					{
						productsPIDs.add(objPID);
					}
					else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Model"))
					{
						// A Model is recorded at once in listOfModelsPID, so neither a repeated
						// UUID nor the dictionary loop adds it twice.
						if (!listOfModelsPID.contains(objPID))
						{
							//
							// we take record of the Model to add
							//
							modelsPIDs.add(objPID);
							listOfModelsPID.add(objPID);
						}
					}
					else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Configuration Option"))
					{
						//
						// we add this Configuration Option PID to the list of configuration options to retrieve the Models up to
						//
						configOptionsToDo.add(objPID);
					}
					else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Manufacturing Plan"))
					{
						//
						// we add this Manufacturing Plan PID to the list of Manufacturing Plan to retrieve the Models up to
						//
						manufPlansPIDs.add(objPID);
					}
					else if (ConfigInfraDicoAccess.isKindOfType(context,objType,"Milestone"))
					{
						//
						// we add this Milestone PID to the list of Milestones to retrieve the Models up to
						//
						milestonesPIDs.add(objPID);
					}
					else ConfigTrace.Trace("ConfigExpressionModeler", "This object is not a Hardware Product(Products), a Model, a Configuration Option, a Manufacturing Plan or a Milestone");
				}

				//
				// we do our business (of models, hw products, configuration options, manufacturing plans and milestones)
				//

				iIndex = computeDependenciesForModels(context,modelsPIDs,listOfEffectivityUsageDepData,iIndex);			

				iIndex = computeDependenciesForHardwareProducts(context,productsPIDs,listOfEffectivityUsageDepData,iIndex);			

				iIndex = computeDependenciesForConfigOptions(context,configOptionsToDo,listOfEffectivityUsageDepData,iIndex);

				iIndex = computeDependenciesForManufPlans(context,manufPlansPIDs,listOfEffectivityUsageDepData,iIndex);

				iIndex = computeDependenciesForMilestones(context,milestonesPIDs,listOfEffectivityUsageDepData,iIndex);
			}

			itr = eCfg.listOfOrderedCriteriaUUID.iterator();

			while (itr.hasNext()) {
				String uuid = (String)itr.next();

				criteriaNavigation existingUUID = (criteriaNavigation)listOfCriteria.get(uuid);

				// Same rule as the new-deps path: every ordered UUID not cached under that exact
				// string is recorded as unused and is never looked up again by any instance.
				if (existingUUID == null)
				{

					//
					// we remember this criterion as unused
					// to avoid further costly look up for it
					//

					listOfUnusedCriteria.put(uuid,"unused");

					ConfigTrace.Trace("ConfigExpressionModeler", "Ordered Criteria UUID " + uuid + " has not been found, it must be a logicalid, it is unused");
				}

			}

		}

		Iterator itrDico = eCfg.listOfOrderedCriteriaDictionaries.iterator();

		while (itrDico.hasNext()) {

			String modelPID = (String)itrDico.next();

			//
			// we do not create the relationship between the instance and a Model which is already linked
			// with the criteria navigation.
			//
			if (!listOfModelsPID.contains(modelPID))
			{

				ConfigERDependencyData deps = new ConfigERDependencyData(); 

				deps.EffUsageTarget     = modelPID;
				deps.EffUsageTargetType = "Model";
				deps.EffUsageIndex      = Integer.toString(iIndex);
				deps.EffUsageBusObj = true;

				//
				// these dictionaries would point directly to a Model anyway
				//
				deps.EffContextTargetModel = modelPID;

				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries : " + deps.toString());

				listOfEffectivityUsageDepData.add(deps);

				listOfModelsPID.add(modelPID);

				iIndex++;

			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return listOfEffectivityUsageDepData;

	}
	
	/**
	 * compute the expected named effectivities dependencies for this instance
	 * @param context : context under which the method is run
	 * @param eCfg : data found in Configuration Criteria
	 * @throws Exception
	 * @return List<ConfigERDependencyData> list of named effectivities dependencies
	 */
	private List<ConfigERDependencyData> computeNamedEffectivitiesDependencies (Context                  context,
																	    	    IConfigExpressionServices.ExpressionCfgData eCfg) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeNamedEffectivitiesDependencies");

		List<ConfigERDependencyData> listOfNamedEffectivitiesUsageDepData = new ArrayList<ConfigERDependencyData>();

		if (eCfg.listOfOrderedImpactingCriteria.size() > 0) {

			//
			// for each one of the effectivities, we create a NamedEffectivityUsage relationship 
			//

			Iterator itr = eCfg.listOfOrderedImpactingCriteria.iterator();

			while (itr.hasNext()) {

				String navName = (String)itr.next();

				ConfigERDependencyData deps = new ConfigERDependencyData(); 

				deps.EffUsageTarget     = navName;
				// This fixed type string is also what getDependenciesData sets for existing
				// NamedEffectivityUsage relationships pointing to an object.
				deps.EffUsageTargetType = "ChangeAction basic type";
				// Every NamedEffectivityUsage gets index "1". The target is the string taken as-is
				// from listOfOrderedImpactingCriteria.
				deps.EffUsageIndex      = "1";

				ConfigTrace.Trace("ConfigExpressionModeler", "Named Effectivity Dependency : " + deps.toString());

				listOfNamedEffectivitiesUsageDepData.add(deps);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return listOfNamedEffectivitiesUsageDepData;

	}


	private int computeDependenciesForModels(Context context, StringList slModelsPIDs, List<ConfigERDependencyData> listOfEffectivityUsageDepData, int iPos) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesForModels");

		if (slModelsPIDs.size() == 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No Models found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			// Returns iPos unchanged, here and on the normal path: every Model in the batch shares
			// the caller's index.
			return iPos;
		}

		Iterator itrm = (Iterator)slModelsPIDs.iterator();

		while (itrm.hasNext()) {

			String ModelPID = (String)itrm.next();

			ConfigERDependencyData deps = new ConfigERDependencyData();

			deps.EffUsageTarget     = ModelPID;
			deps.EffUsageTargetType = "Model";
			deps.EffUsageIndex      = Integer.toString(iPos);
			deps.EffUsageBusObj = true;

			// A Model is its own context target, and it is cached with itself as
			// pathToModelPhysicalID so later calls resolve it without a query.
			deps.EffContextTargetModel = ModelPID;

			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Model) : " + deps.toString());

			listOfEffectivityUsageDepData.add(deps);

			//
			// we feed now the map
			//
			criteriaNavigation toAdd = new criteriaNavigation();

			toAdd.physicalID = ModelPID;
			toAdd.type = "Model";
			toAdd.basicType = "Model";
			toAdd.pathToModelPhysicalID = ModelPID;

			listOfCriteria.put(ModelPID,toAdd);

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		// iPos is returned as received.
		return iPos;

	}

	private int computeDependenciesForHardwareProducts(Context context, StringList slProductsPIDs, List<ConfigERDependencyData> listOfEffectivityUsageDepData, int iPos) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesForHardwareProducts");


		int iSize = slProductsPIDs.size();

		if (iSize == 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No Hardware Products found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return iPos;
		}

		//
		// need to convert to String[] when we pass our args to getSelectBusinessObjectData (from StringList).
		//
		String[] PIDs	= new String[iSize];

		Iterator itrm = (Iterator)slProductsPIDs.iterator();

		int ipos = 0;	
		while (itrm.hasNext()) {
			PIDs[ipos] = (String)itrm.next();
			ipos++;
		}

		StringList slSelectables = new StringList();

		slSelectables.add("physicalid");
		slSelectables.add("type");
		slSelectables.add("to[Main Product].from.physicalid");
		slSelectables.add("to[Main Product].from.type");
		slSelectables.add("to[Products].from.physicalid");
		slSelectables.add("to[Products].from.type");

		BusinessObjectWithSelectList bwsList = 
				BusinessObject.getSelectBusinessObjectData(context,	// context
				                                           PIDs,		// list of objects ids as String[]
				                                           slSelectables);	// list of selectables of the object

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

		for(int j=0;j<bwsList.size();j++){

			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

			String objPID = bws.getSelectData("physicalid");
			String objType = bws.getSelectData("type");
			String objMPPID = bws.getSelectData("to[Main Product].from.physicalid");
			String objMPT   = bws.getSelectData("to[Main Product].from.type");
			String objCPPID = bws.getSelectData("to[Products].from.physicalid");
			String objCPT   = bws.getSelectData("to[Products].from.type");

			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType + "  MPPID : " + objMPPID + "  MPT : " + objMPT + "  PPID : " + objCPPID + "  PT : " + objCPT);

			ConfigERDependencyData deps = new ConfigERDependencyData(); 

			deps.EffUsageTarget     = objPID;
			deps.EffUsageTargetType = objType;
			deps.EffUsageIndex     = Integer.toString(iPos);
			deps.EffUsageBusObj = true;

			//
			// the Effectivity Context points to the parent through Main Product if any,
			// otherwise to the parent through Products
			//

			criteriaNavigation toAdd = new criteriaNavigation();

			toAdd.physicalID = objPID;
			toAdd.type = objType;
            toAdd.basicType = "Hardware Product";

			// The Main Product parent is preferred, and only when both its physical ID and type
			// are non-empty; otherwise the parent through Products is used.
			if ((objMPPID != null && !objMPPID.isEmpty()) && (objMPT != null && !objMPT.isEmpty()))
			{
				if (objMPPID.length() > 32)
				{
					// A physical ID is 32 characters long. When the parent is reached through
					// several connections, the selected value holds their IDs back to back, so
					// only the first 32 characters are kept. Example: a 64-character value keeps
					// the first parent's ID only.
					objMPPID = objMPPID.substring(0,32);			// keep the first physical ID only
				}
				deps.EffContextTargetModel = objMPPID;
				toAdd.pathToModelPhysicalID = objMPPID;
			}
			else 
			{
				if (objCPPID.length() > 32)
				{
					// Same 32-character cut as for the Main Product parent.
					objCPPID = objCPPID.substring(0,32);			// keep the first physical ID only
				}
				deps.EffContextTargetModel = objCPPID;
				toAdd.pathToModelPhysicalID = objCPPID;
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Hardware Product) : " + deps.toString());

			listOfEffectivityUsageDepData.add(deps);

			//
			// we feed now the map
			//

			listOfCriteria.put(objPID,toAdd);

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		// iPos is returned as received; all Hardware Products in the batch share that index.
		return iPos;

	}

	private int computeDependenciesForConfigOptions(Context context, StringList slConfigOptionsPIDs, List<ConfigERDependencyData> listOfEffectivityUsageDepData, int iPos) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesForConfigOptions");

		int iSize = slConfigOptionsPIDs.size();

		if (iSize == 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No Configuration Options found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return iPos;
		}

		String[] PIDs	= new String[iSize];

		Iterator itrm = (Iterator)slConfigOptionsPIDs.iterator();

		int ipos = 0;	
		while (itrm.hasNext()) {
			PIDs[ipos] = (String)itrm.next();
			ipos++;
		}

		StringList slSelectables = new StringList();

		slSelectables.add("physicalid");
		slSelectables.add("type");
		slSelectables.add("to[Configuration Options].physicalid");
		slSelectables.add("to[Configuration Options].type");
		slSelectables.add("to[Configuration Options].from.to[Committed Configuration Features].from.physicalid");
		slSelectables.add("to[Configuration Options].from.to[Committed Configuration Features].from.type");

		BusinessObjectWithSelectList bwsList = 
				BusinessObject.getSelectBusinessObjectData(context,	// context
						                                   PIDs,		// list of objects ids as String[]
				                                           slSelectables,false);	// list of selectables of the object

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

		for(int j=0;j<bwsList.size();j++){

			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

			String objPID = bws.getSelectData("physicalid");
			String objType = bws.getSelectData("type");
			String relCOPID = bws.getSelectData("to[Configuration Options].physicalid");
			String relCOType   = bws.getSelectData("to[Configuration Options].type");

			String modelPID = null;
			String modelType = null;

			StringList  concat_modelPIDs = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Committed Configuration Features].from.physicalid");

			// A null list means the option's parent has no Committed Configuration Features path,
			// so the model is searched for through the other paths. When several models are found,
			// only the first is used.
			if (concat_modelPIDs == null)
			{

				//
				// the configuration option is not linked with a Committed Configuration Feature, so we have a slighty heavier process
				// to identify its Model
				//
				StringList models = findModelForConfigurationOption(context, objPID);
				// findModelForConfigurationOption gives a two-element list, physical ID then type,
				// when a path is found.
				if (models.size() > 1)
				{
					modelPID = models.get(0);
					modelType = models.get(1);
				}

			}
			else
			{

				StringList  concat_modelTypes = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Committed Configuration Features].from.type");

				int concat_modelnumber = concat_modelPIDs.size();

				ConfigTrace.Trace("ConfigExpressionModeler", "number of attachments to models via Committed Configuration Features : " + concat_modelnumber);

				modelPID = concat_modelPIDs.get(0);
				modelType = concat_modelTypes.get(0);

			}

			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType + "  relCOPID : " + relCOPID + "  relCOType : " + relCOType + "  modelPID : " + modelPID + "  modelType : " + modelType);

			ConfigERDependencyData deps = new ConfigERDependencyData(); 

			deps.EffUsageTarget     = relCOPID;
			deps.EffUsageTargetType = relCOType;
			deps.EffUsageIndex      = Integer.toString(iPos);
			deps.EffUsageBusObj = false;


			deps.EffContextTargetModel = modelPID;

			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Configuration Option) : " + deps.toString());

			listOfEffectivityUsageDepData.add(deps);

			//
			// we feed now the map
			//
			criteriaNavigation toAdd = new criteriaNavigation();

			//
			// we feed with the relationship to Configuration Option information
			//
			toAdd.physicalID = relCOPID;
			toAdd.type = relCOType;
			toAdd.basicType = "Configuration Option";

			toAdd.pathToModelPhysicalID = modelPID;

			// The cache is keyed by the physical ID of the Configuration Option object, but it
			// stores the physical ID and type of the Configuration Options relationship that
			// points to it. A later hit on the option's UUID therefore gives a relationship
			// target, and the dependency is created with the torel command.
			listOfCriteria.put(objPID,toAdd);

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");


		// iPos is returned as received.
		return iPos;

	}

	private int computeNewDependenciesForConfigOptions(Context context, StringList slConfigOptionsPIDs, List<ConfigERDependencyData> listOfEffectivityUsageDepData, int iPos) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeNewDependenciesForConfigOptions");

		int iSize = slConfigOptionsPIDs.size();

		if (iSize == 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No Configuration Options found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return iPos;
		}

		String[] PIDs	= new String[iSize];

		Iterator itrm = (Iterator)slConfigOptionsPIDs.iterator();

		int ipos = 0;	
		while (itrm.hasNext()) {
			PIDs[ipos] = (String)itrm.next();
			ipos++;
		}

		StringList slSelectables = new StringList();

		slSelectables.add("physicalid");
		slSelectables.add("type");
		slSelectables.add("to[Configuration Options].physicalid");
		slSelectables.add("to[Configuration Options].type");

		BusinessObjectWithSelectList bwsList = 
				BusinessObject.getSelectBusinessObjectData(context,	// context
						                                   PIDs,		// list of objects ids as String[]
				                                           slSelectables,false);	// list of selectables of the object

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

		for(int j=0;j<bwsList.size();j++){

			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

			String objPID = bws.getSelectData("physicalid");
			String objType = bws.getSelectData("type");
			String relCOPID = bws.getSelectData("to[Configuration Options].physicalid");
			String relCOType   = bws.getSelectData("to[Configuration Options].type");


			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType + "  relCOPID : " + relCOPID + "  relCOType : " + relCOType);

			ConfigERDependencyData deps = new ConfigERDependencyData(); 

			deps.EffUsageTarget     = relCOPID;
			deps.EffUsageTargetType = relCOType;
			deps.EffUsageIndex      = Integer.toString(iPos);
			deps.EffUsageBusObj = false;


			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Configuration Option) : " + deps.toString());

			listOfEffectivityUsageDepData.add(deps);

			//
			// we feed now the map
			//
			criteriaNavigation toAdd = new criteriaNavigation();

			//
			// we feed with the relationship to Configuration Option information
			//
			toAdd.physicalID = relCOPID;
			toAdd.type = relCOType;
			toAdd.basicType = "Configuration Option";

			// As in the old-deps builder, the key is the option object's physical ID while the
			// stored target is its Configuration Options relationship. pathToModelPhysicalID is
			// left null on this path.
			listOfCriteria.put(objPID,toAdd);

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");


		// iPos is returned as received.
		return iPos;

	}
	private StringList findModelForConfigurationOption(Context context, String CONFOpid)  throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "findModelForConfigurationOption");
		
		ConfigTrace.Trace("ConfigExpressionModeler", "The Configuration Option " + CONFOpid + " is not linked with a Committed Configuration Features");

		StringList slResult = new StringList();

		// The batch select API takes an array, so the single ID is wrapped in a one-element array.
		String PIDs[] = new String[1];

		PIDs[0] = CONFOpid;
		
		StringList slSelectables = new StringList();

		slSelectables.add("physicalid");
		slSelectables.add("type");
		slSelectables.add("to[Configuration Options].from.to[Configuration Features].from.to[Products].from.physicalid");
		slSelectables.add("to[Configuration Options].from.to[Configuration Features].from.to[Products].from.type");

		slSelectables.add("to[Configuration Options].from.to[Configuration Features].from.to[Main Product].from.physicalid");
		slSelectables.add("to[Configuration Options].from.to[Configuration Features].from.to[Main Product].from.type");

		slSelectables.add("to[Configuration Options].from.to[Varies By].from.to[Products].from.physicalid");
		slSelectables.add("to[Configuration Options].from.to[Varies By].from.to[Products].from.type");

		slSelectables.add("to[Configuration Options].from.to[Varies By].from.to[Main Product].from.physicalid");
		slSelectables.add("to[Configuration Options].from.to[Varies By].from.to[Main Product].from.type");

		BusinessObjectWithSelectList bwsList = 
				BusinessObject.getSelectBusinessObjectData(context,	// context
						                                   PIDs,		// list of objects ids as String[]
				                                           slSelectables,false);

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

		for(int i=0;i<bwsList.size();i++){

			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(i);

			String objPID = bws.getSelectData("physicalid");
			String objType = bws.getSelectData("type");
			StringList  modelsProductsPIDs = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Configuration Features].from.to[Products].from.physicalid");
			StringList  modelsProductsTypes = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Configuration Features].from.to[Products].from.type");
			StringList  modelsMainProdPIDs = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Configuration Features].from.to[Main Product].from.physicalid");
			StringList  modelsMainProdTypes = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Configuration Features].from.to[Main Product].from.type");

			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType + "  modelsProductsPIDs : " + modelsProductsPIDs + "  modelsProductsTypes : " + modelsProductsTypes + "  modelsMainProdPIDs : " + modelsMainProdPIDs  + "  modelsMainProdTypes : " + modelsMainProdTypes);

			StringList  variesByModelsProductsPIDs = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Varies By].from.to[Products].from.physicalid");
			StringList  variesByModelsProductsTypes = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Varies By].from.to[Products].from.type");
			StringList  variesByModelsMainProdPIDs = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Varies By].from.to[Main Product].from.physicalid");
			StringList  variesByModelsMainProdTypes = (StringList)bws.getSelectDataList("to[Configuration Options].from.to[Varies By].from.to[Main Product].from.type");

            //
            // we put the list of Models listed in decreasing priority w.r.t what should be used in the effectivity context
            //
            //
            if (modelsMainProdPIDs != null && modelsMainProdTypes != null && modelsMainProdPIDs.size() > 0 && modelsMainProdTypes.size() > 0)
            {
                // Paths are tried in decreasing priority: Main Product through Configuration
                // Features, Products through Configuration Features, Products through Varies By,
                // then Main Product through Varies By. The first pair whose ID and type lists are
                // both non-null and non-empty wins, and only its first element is taken.
                slResult.add(modelsMainProdPIDs.get(0));
                slResult.add(modelsMainProdTypes.get(0));
            }
            else
            {
                if (modelsProductsPIDs != null && modelsProductsTypes != null && modelsProductsPIDs.size()>0 && modelsProductsTypes.size() > 0)
                {
                    slResult.add(modelsProductsPIDs.get(0));
                    slResult.add(modelsProductsTypes.get(0));
                }
                else if (variesByModelsProductsPIDs != null && variesByModelsProductsTypes != null && variesByModelsProductsPIDs.size() > 0 && variesByModelsProductsTypes.size() > 0)
                {
                    slResult.add(variesByModelsProductsPIDs.get(0));
                    slResult.add(variesByModelsProductsTypes.get(0));
                }
                else if (variesByModelsMainProdPIDs != null && variesByModelsMainProdTypes != null && variesByModelsMainProdPIDs.size() > 0 && variesByModelsMainProdTypes.size() > 0)
                {
                    slResult.add(variesByModelsMainProdPIDs.get(0));
                    slResult.add(variesByModelsMainProdTypes.get(0));
                }
            }
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		// slResult holds one ID/type pair, or nothing when no path reaches a model.
		return slResult;
	}

	private int computeDependenciesForManufPlans(Context context, StringList slManufPlansPIDs, List<ConfigERDependencyData> listOfEffectivityUsageDepData, int iPos) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesForManufPlans");


		int iSize = slManufPlansPIDs.size();

		if (iSize == 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No Manufacturing Plans found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return iPos;
		}

		//
		// need to convert to String[] when we pass our args to getSelectBusinessObjectData (from StringList).
		//
		String[] PIDs	= new String[iSize];

		Iterator itrm = (Iterator)slManufPlansPIDs.iterator();

		int ipos = 0;	
		while (itrm.hasNext()) {
			PIDs[ipos] = (String)itrm.next();
			ipos++;
		}

		StringList slSelectables = new StringList();

		slSelectables.add("physicalid");
		slSelectables.add("type");
		slSelectables.add("to[Managed Root].from.from[Series Master].to.physicalid");
		slSelectables.add("to[Managed Root].from.from[Series Master].to.type");
		slSelectables.add("to[Managed Series].from.from[Series Master].to.physicalid");
		slSelectables.add("to[Managed Series].from.from[Series Master].to.type");

		BusinessObjectWithSelectList bwsList = 
				BusinessObject.getSelectBusinessObjectData(context,	// context
						                                   PIDs,		// list of objects ids as String[]
				                                           slSelectables);	// list of selectables of the object

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

		for(int j=0;j<bwsList.size();j++){

			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

			String objPID = bws.getSelectData("physicalid");
			String objType = bws.getSelectData("type");
			String objMRPID = bws.getSelectData("to[Managed Root].from.from[Series Master].to.physicalid");
			String objMRT   = bws.getSelectData("to[Managed Root].from.from[Series Master].to.type");
			String objMSPID = bws.getSelectData("to[Managed Series].from.from[Series Master].to.physicalid");
			String objMST   = bws.getSelectData("to[Managed Series].from.from[Series Master].to.type");

			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType + "  MRPID : " + objMRPID + "  MRT : " + objMRT + "  MSPID : " + objMSPID + "  MST : " + objMST);

			ConfigERDependencyData deps = new ConfigERDependencyData(); 

			deps.EffUsageTarget     = objPID;
			deps.EffUsageTargetType = objType;
			deps.EffUsageIndex      = Integer.toString(iPos);
			deps.EffUsageBusObj = true;

			//
			// the Effectivity Context points to the Series Master through Managed Root if any,
			// otherwise through Managed Series
			//

			criteriaNavigation toAdd = new criteriaNavigation();

			toAdd.physicalID = objPID;
			toAdd.type = objType;
			toAdd.basicType = "Manufacturing Plan";

			// The Series Master reached through Managed Root is preferred, and only when both its
			// ID and type are non-empty; otherwise the one through Managed Series is used.
			if ((objMRPID != null && !objMRPID.isEmpty()) && (objMRT != null && !objMRT.isEmpty()))
			{
				if (objMRPID.length() > 32)
				{
					// Keep only the first 32-character physical ID when several are concatenated.
					objMRPID = objMRPID.substring(0,32);			// keep the first physical ID only
				}
				deps.EffContextTargetModel = objMRPID;
				toAdd.pathToModelPhysicalID = objMRPID;
			}
			else 
			{
				if (objMSPID != null && objMSPID.length() > 32)
				{
					// Same 32-character cut as for the Managed Root path.
					objMSPID = objMSPID.substring(0,32);			// keep the first physical ID only
				}
				deps.EffContextTargetModel = objMSPID;
				toAdd.pathToModelPhysicalID = objMSPID;
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Manufacturing Plan) : " + deps.toString());

			listOfEffectivityUsageDepData.add(deps);

			//
			// we feed now the map
			//

			listOfCriteria.put(objPID,toAdd);

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return iPos;

	}

	private int computeDependenciesForMilestones(Context context, StringList slMilestonesPIDs, List<ConfigERDependencyData> listOfEffectivityUsageDepData, int iPos) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesForMilestones");


		int iSize = slMilestonesPIDs.size();

		if (iSize == 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "No Milestones found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return iPos;
		}

		//
		// need to convert to String[] when we pass our args to getSelectBusinessObjectData (from StringList).
		//
		String[] PIDs	= new String[iSize];

		Iterator itrm = (Iterator)slMilestonesPIDs.iterator();

		int ipos = 0;	
		while (itrm.hasNext()) {
			PIDs[ipos] = (String)itrm.next();
			ipos++;
		}

		StringList slSelectables = new StringList();

		slSelectables.add("physicalid");
		slSelectables.add("type");
		slSelectables.add("to[First Configuration Item].from.to[Configuration Criteria].from.physicalid");
		slSelectables.add("to[First Configuration Item].from.to[Configuration Criteria].from.type");
		slSelectables.add("to[Configuration Item].from.to[Configuration Criteria].from.physicalid");
		slSelectables.add("to[Configuration Item].from.to[Configuration Criteria].from.type");

		// uniqueModels is local, so the one-dependency-per-model rule holds only within a single
		// call.
		StringList uniqueModels = new StringList();

		BusinessObjectWithSelectList bwsList = 
				BusinessObject.getSelectBusinessObjectData(context,	// context
						                                   PIDs,		// list of objects ids as String[]
				                                           slSelectables);	// list of selectables of the object

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " + bwsList.size());

		for(int j=0;j<bwsList.size();j++){

			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsList.getElement(j);

			String objPID = bws.getSelectData("physicalid");
			String objType = bws.getSelectData("type");
			String objFCIPID = bws.getSelectData("to[First Configuration Item].from.to[Configuration Criteria].from.physicalid");
			String objFCIT   = bws.getSelectData("to[First Configuration Item].from.to[Configuration Criteria].from.type");
			String objCIPID = bws.getSelectData("to[Configuration Item].from.to[Configuration Criteria].from.physicalid");
			String objCIT   = bws.getSelectData("to[Configuration Item].from.to[Configuration Criteria].from.type");


			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : " + objPID + "  objType : " + objType + "  FCIPID : " + objFCIPID + "  FCIT : " + objFCIT + "  CIPID : " + objCIPID + "  CIT : " + objCIT);

			ConfigERDependencyData deps = new ConfigERDependencyData(); 

			deps.EffUsageTarget     = objPID;
			deps.EffUsageTargetType = objType;
			deps.EffUsageIndex      = Integer.toString(iPos);
			deps.EffUsageBusObj = true;

			String modelToPoint = null;

			// The model reached through First Configuration Item is preferred, and only when both
			// ID and type are non-empty; otherwise the one through Configuration Item is used.
			if ((objFCIPID != null && !objFCIPID.isEmpty()) && (objFCIT != null && !objFCIT.isEmpty()))
			{
				if (objFCIPID.length() > 32)
				{
					// Keep only the first 32-character physical ID when several are concatenated.
					objFCIPID = objFCIPID.substring(0,32);			// keep the first physical ID only
				}
				modelToPoint = objFCIPID;
			}
			else 
			{
				if (objCIPID != null && objCIPID.length() > 32)
				{
					// Same 32-character cut as for the First Configuration Item path.
					objCIPID = objCIPID.substring(0,32);			// keep the first physical ID only
				}
				modelToPoint = objCIPID;
			}

			// Only the first Milestone leading to a given model gets a dependency in this batch;
			// later Milestones with the same model are left out of the list. Only the Milestone
			// that gets a dependency is put in listOfCriteria; the caller's final loop records
			// the UUIDs of the others as unused.
			if (!uniqueModels.contains(modelToPoint))
			{
				//
				// we do not create two relationships pointing to the same
				//
				uniqueModels.add(modelToPoint);

				deps.EffContextTargetModel = modelToPoint;

				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Milestone) : " + deps.toString());

				listOfEffectivityUsageDepData.add(deps);

				criteriaNavigation toAdd = new criteriaNavigation();

				toAdd.physicalID = objPID;
				toAdd.type = objType;
				toAdd.basicType = "Milestone";
				toAdd.pathToModelPhysicalID = modelToPoint;

				listOfCriteria.put(objPID,toAdd);
			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		// iPos is returned as received.
		return iPos;

	}

	/**
	 * create dependencies between an instance and a list of EffectivityUsage dependencies
	 * @param context : context under which the method is run
	 * @param list of dependencies inputs
	 * @return dependencies descriptor string which format is {index}:{UUID criterium}[,{index}:{UUID criterium}] if restoreOldDeps is set to true
	 * @throws Exception
	 */
	private String createDependencies(Context  context,                                
			                          List<ConfigERDependencyData> list) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createDependencies");

		String sResult = new String();

		int iSize = list.size();

		ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to create : " + iSize);

		Iterator itrm = (Iterator)list.iterator();

		while (itrm.hasNext()) {

			ConfigERDependencyData deps = (ConfigERDependencyData)itrm.next();

			String sEffUsageID = null;

			//
			// we select the id so that we directly get the id of the EffectivityUsage in result
			//
			if (deps.EffUsageBusObj)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "1 bo. executing " + sCmdEUfromrelto + " with " + RELATIONSHIP_EFFECTIVITY_USAGE + " % " + this.instancePID + " % " + deps.EffUsageTarget  + " % " + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX + " % " + deps.EffUsageIndex );

				sEffUsageID = MqlUtil.mqlCommand(context,
				                                 sCmdEUfromrelto,
				                                 true,
				                                 RELATIONSHIP_EFFECTIVITY_USAGE,
				                                 this.instancePID,
				                                 deps.EffUsageTarget, 
				                                 ATTRIBUTE_EFFECTIVITY_USAGE_INDEX,
				                                 deps.EffUsageIndex,
				                                 "id", "|" );

				ConfigTrace.Trace("ConfigExpressionModeler", "1 bo. result : " + sEffUsageID);
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "1 rel. executing " + sCmdEUfromreltorel + " with " + RELATIONSHIP_EFFECTIVITY_USAGE + " % " + this.instancePID + " % " + deps.EffUsageTarget  + " % " + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX + " % " + deps.EffUsageIndex );

				sEffUsageID = MqlUtil.mqlCommand(context,
				                                 sCmdEUfromreltorel,
				                                 true,
				                                 RELATIONSHIP_EFFECTIVITY_USAGE,
				                                 this.instancePID,
				                                 deps.EffUsageTarget, 
				                                 ATTRIBUTE_EFFECTIVITY_USAGE_INDEX,
				                                 deps.EffUsageIndex,
				                                 "id", "|" );

				ConfigTrace.Trace("ConfigExpressionModeler", "1 rel. result : " + sEffUsageID);
			}

			// Only in old-deps mode does each EffectivityUsage also get an Effectivity Context to
			// EffContextTargetModel, and only then is the descriptor built. Example: targets A and
			// B at index 1 give "1:A,1:B". Otherwise an empty string is returned.
			if (this.restoreOldDeps)
			{
				//
				// 2. we create the Effectivity Context from the Effectivity Usage to the related Model
				//
				ConfigTrace.Trace("ConfigExpressionModeler", "2. executing " + sCmdEC + " with " + RELATIONSHIP_EFFECTIVITY_CONTEXT + " % " + sEffUsageID + " % " + deps.EffContextTargetModel );

				// sEffUsageID is the id returned by the creation above; the Effectivity Context
				// hangs from that relationship.
				String sEffContextID = null;
				if (deps.EffContextTargetModel != null)
				{
					sEffContextID = MqlUtil.mqlCommand(context, sCmdEC, true, RELATIONSHIP_EFFECTIVITY_CONTEXT, sEffUsageID, deps.EffContextTargetModel);
				}

				ConfigTrace.Trace("ConfigExpressionModeler", "2. result : " + sEffContextID);

				if (sResult.length() > 0)
				{
					sResult += ",";
				}
				sResult += deps.EffUsageIndex + ":" + deps.EffUsageTarget;
			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return sResult;
		
	}

	/**
	 * create dependencies between an instance and a list of NamedEffectivityUsage dependencies,
	 * under the User Agent context
	 * @param context : context under which the method is run
	 * @param list of dependencies inputs
	 * @throws Exception
	 */
	private void createNamedEffectivitiesDependencies(Context  context,                                
			                          List<ConfigERDependencyData> list
			                          ) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createNamedEffectivitiesDependencies");

		int iSize = list.size();

		ConfigTrace.Trace("ConfigExpressionModeler", "number of named effectivities dependencies to create : " + iSize);

		if (iSize > 0) {

			// NamedEffectivityUsage connections are made as the User Agent person. The push
			// happens only for a non-empty list, and the pop in finally restores the caller's
			// context even when an MQL command throws.
			ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context,"person_UserAgent"),"","");

			try {
				Iterator itrm = (Iterator)list.iterator();

				while (itrm.hasNext()) {

					ConfigERDependencyData deps = (ConfigERDependencyData)itrm.next();

					ConfigTrace.Trace("ConfigExpressionModeler", "add connection $1 fromrel $2 to $3 $4 $5");

					ConfigTrace.Trace("ConfigExpressionModeler", RELATIONSHIP_NAMED_EFFECTIVITY_USAGE + " / " + this.instancePID + " / " + deps.EffUsageTarget  + " / " + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX + " / " + deps.EffUsageIndex );

					MqlUtil.mqlCommand(context,
							           "add connection $1 fromrel $2 to $3 $4 $5",
							           RELATIONSHIP_NAMED_EFFECTIVITY_USAGE,
							           this.instancePID,
					                   deps.EffUsageTarget, 
					                   ATTRIBUTE_EFFECTIVITY_USAGE_INDEX,
					                   deps.EffUsageIndex );
				}
			} finally {
				ContextUtil.popContext(context);
			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}

	/**
	 * criteriaNavigation nested class aims at storing information about criterion data.
	 * 
	 * physicalID - PID of the criterion
	 * type - type of the criterion
	 * basicType - basic type of the criterion
	 * pathToModelPhysicalID - physicalID of the corresponding Model
	 * 
	 */
	private class criteriaNavigation {

		/**
		 * For a Configuration Option, physicalID and type describe its Configuration Options
		 * relationship, not the option object. pathToModelPhysicalID is set only by the old-deps
		 * builders.
		 */
		public String    physicalID = null;
		public String    type = null;
		public String    basicType = null;
		public String    pathToModelPhysicalID = null;
	}

}
