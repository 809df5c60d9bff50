/*
 * Reads and writes the semantic relations (SRs) that tie a configured connection object to its
 * criteria. Static readers run one MQL query on the connection, split its %-separated dump into
 * one eight-field vector per SR path, then filter by role and sort by AppIndex.
 * generateExpressionDataCriteria turns the sorted criteria paths into ordered ids in an
 * ExpressionCfgData. createSemanticRelations goes the other way and writes three SRs from such
 * data, resolving each criteria id to a path through modifyCriteriaUUID and a static cache shared
 * by all instances and threads.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import matrix.db.Context;

public class ConfiguredConnectionBaseImpl extends HolderBusExpression {

	/**
	 * Business type of the connection; it is the queried type in generateExpressionDataCriteria,
	 * the Oxid type in createOneSR, and it decides how impacting criteria are resolved.
	 */
	protected String connectionBaseType = null;
	/**
	 * Cache from a criteria id to the path elements modifyCriteriaUUID computed for it; static, so
	 * it outlives instances, and only read or written inside synchronized blocks.
	 */
	protected static HashMap mappedCriteria= new HashMap(100);
	/**
	 * Maps each criteria id resolved by modifyCriteriaUUID to the type field of its query row,
	 * guarded the same way.
	 */
	protected static HashMap mappedCriteriaType= new HashMap(100);



	public ConfiguredConnectionBaseImpl(Context context,String getObjectId,String connectionBaseType) throws Exception {
		super(context, getObjectId);	
		ConfigTrace.TraceIn("ConfigExpressionModeler","ConfiguredConnectionBaseImpl");
		this.connectionBaseType = connectionBaseType;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}


	
	/**
	 * Returns one vector per SR path on the connection holding, in order: first element
	 * physicalid, type and logicalid, RoleSemantics, AppIndex, then second element physicalid,
	 * type and logicalid. Fields missing from the dump become empty strings, and the result is
	 * empty when no token starts with CFG_.
	 */
	public static Vector<Vector<String>> getAllPointedObjectsBySR(Context context,String connectionType,String connectionPID) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","getAllPointedObjectsBySR");

		ConfigTrace.Trace("ConfigExpressionModeler","connectionType : "+connectionType);
		ConfigTrace.Trace("ConfigExpressionModeler","connectionPID  : "+connectionPID);

	

		//vecOutput is the vector to return with all pointed object
		Vector<Vector<String>> vecOutput = new Vector();
		
		String wildCard1 = new String("*");
		String wildCard2 = new String("*");
		String query_path0_object = new String("paths[SemanticRelation].path.element[0].physicalid");
		String query_path0_type = new String("paths[SemanticRelation].path.element[0].type");
		String query_path0_logical_id = new String("paths[SemanticRelation].path.element[0].logicalid");
		String query_semantic_role = new String("paths[SemanticRelation].path.attribute[RoleSemantics]");
		String query_semantic_index = new String("paths[SemanticRelation].path.attribute[AppIndex]");
		String query_path1_object = new String("paths[SemanticRelation].path.element[1].physicalid");
		String query_path1_type = new String("paths[SemanticRelation].path.element[1].type");
		String query_path1_logical_id = new String("paths[SemanticRelation].path.element[1].logicalid");
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("physicalid==\"");
		whereClause.append(connectionPID);
		whereClause.append("\"");
		// Matches the object of the given type with this physicalid under any name and revision,
		// dumping every select value separated by %.
		String SRSemanticsFull = MqlUtil.mqlCommand(
				context, 
				"temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 $9 $10 $11 $12 dump $13",
				true,new String[]{connectionType,wildCard1,wildCard2,whereClause.toString(),query_path0_object,query_path0_type,
						query_path0_logical_id,query_semantic_role,query_semantic_index,query_path1_object,query_path1_type,query_path1_logical_id,"%"}
				);
		
		// We add a % at the end to get an empty string of the last result
		SRSemanticsFull += "%"+"END";
		ConfigTrace.Trace("ConfigExpressionModeler","SRSemanticsFull : "+SRSemanticsFull);

		// String.split drops trailing empty strings, so the appended END token keeps an empty last
		// value as its own element and the index arithmetic below stays aligned.
		String[] SRSemanticsTab = SRSemanticsFull.split("%");


		// The count of tokens starting with CFG_ is taken as the number of SR paths n.
		int numberOfSR= 0;
		int numberOfLines = SRSemanticsTab.length;

		for (int i = 0; i < numberOfLines; i++)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","SRSemanticsTab["+i+"] : "+SRSemanticsTab[i]);
			if (SRSemanticsTab[i].startsWith("CFG_"))
				numberOfSR +=1;
		}

		ConfigTrace.Trace("ConfigExpressionModeler","Number of SR found : "+numberOfSR);

		// Tokens 0 to 2 come before the select values, so the first select value is at index 3.
		if ((numberOfSR > 0) && (numberOfLines>3))
		{
	

			// Each select lists its n values together, so field k of path j (1-based) sits at 2 +
			// j + k*n. With n = 2, path 1 takes tokens 3, 5, 7, ... 17 and path 2 takes 4, 6, 8,
			// ... 18.
			for (int j = 1; j <= numberOfSR; j++)
			{

				String currentString ="";
				int index = 2+j;
				if ( index < numberOfLines)
					currentString = SRSemanticsTab[index];
				Vector<String> vecRole = new Vector<String>();
				vecRole.add(currentString);

				currentString ="";
				index = 2+(j+numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);

				currentString ="";
				index = 2+(j+2*numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);


				currentString ="";
				index = 2+(j+3*numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);

				currentString ="";
				index = 2+(j+4*numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);

				currentString ="";
				index = 2+(j+5*numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);

				currentString ="";
				index = 2+(j+6*numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);

				currentString ="";
				index = 2+(j+7*numberOfSR);
				if ( index < numberOfLines)
					currentString= SRSemanticsTab[index];
				vecRole.add(currentString);




				ConfigTrace.Trace("ConfigExpressionModeler","SR physical id : "+vecRole.get(0)+" type : "+vecRole.get(1)+" role : "+vecRole.get(3)+" AppIndex : "+vecRole.get(4));

				vecOutput.add(vecRole);

			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return vecOutput;

	}



	/**
	 * Keeps the paths whose RoleSemantics equals specificRole and returns them sorted by AppIndex
	 * read as an integer. A non-numeric or empty AppIndex makes Integer.parseInt throw, and two
	 * paths with the same AppIndex throw CfgException. The unchecked cast means the vectors hold
	 * Strings whatever T is.
	 */
	public static <T> List<Vector<T>> getPointedObjectsBySRForRole(Context context,String connectionType,String connectionPID,String specificRole) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","getPointedObjectsBySRForRole");

		ConfigTrace.Trace("ConfigExpressionModeler","connectionType : "+connectionType);
		ConfigTrace.Trace("ConfigExpressionModeler","connectionPID  : "+connectionPID);
		ConfigTrace.Trace("ConfigExpressionModeler","specificRole   : "+specificRole);

		Map<Integer, Vector<T>> mapOutput = new TreeMap<Integer, Vector<T>>();         // Output sorted by AppIndex

	
		String mapKey;
		String mapValueType;
		Vector vecRole;
		

		Vector<Vector<String>> vecOutput = getAllPointedObjectsBySR( context,connectionType,connectionPID);
	
		for (int i=0; i< vecOutput.size();i++ )
		{
			vecRole = (Vector)vecOutput.get(i);
			if ((vecRole!=null) && (vecRole.size() == 8))
			{		
				
				
				mapKey = (String)vecRole.get(0);
				mapValueType = (String)vecRole.get(1); // only traced
				String role = (String)vecRole.get(3);
				String appIndex = (String)vecRole.get(4);

				if (role.equals(specificRole))
				{
					String index = appIndex;

					ConfigTrace.Trace("ConfigExpressionModeler","adding to the output mapKey : "+mapKey+"  mapValueType : "+mapValueType+"  mapIndex : "+appIndex);
					// put returns any vector already stored under this AppIndex, so a non-null
					// result means a duplicate; the trace is closed before throwing.
					if (mapOutput.put(Integer.parseInt(index), vecRole)!= null)
					{
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(EnumCfgException.ErrorConfigDataModel, "More than one path with role "+role+" and AppIndex "+appIndex+" on effectivity "+connectionPID);
					}
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return new ArrayList<>(mapOutput.values());
	}


	/**
	 * Appends ids, in AppIndex order, to data.listOfOrderedCriteriaUUID from the connection's
	 * CFG_ExpressionCriteriaReference paths. A configuration feature gives its logical id, a
	 * configuration-options relation gives the second element's physicalid, and anything else
	 * gives the first element's physicalid.
	 */
	public void generateExpressionDataCriteria(Context context,IConfigExpressionServices.ExpressionCfgData data) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","generateExpressionDataCriteria");

		Collection<Vector<String>>  semanticRelation = getPointedObjectsBySRForRole(context,connectionBaseType, this.getPhysicalId(context),
				"CFG_ExpressionCriteriaReference");
		for (Vector<String> vector: semanticRelation)
		{
			if ((vector!=null) && (vector.size() == 8))
			{		
				String criteriaPID = vector.get(0);
				String type = vector.get(1);

		
				ConfigTrace.Trace("ConfigExpressionModeler","CriteriaPID : "+criteriaPID+"  type : "+type);

				if (ConfigInfraDicoAccess.isKindOfType(context, type , ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE))
				{
					//if the object is a Feature, we use the logical ID
					String logicalId = vector.get(2);
					ConfigTrace.Trace("ConfigExpressionModeler","We have a kind of Config Feature, take the logical id : "+logicalId);
					data.listOfOrderedCriteriaUUID.add(logicalId);
				}
				else if (ConfigInfraDicoAccess.isKindOfRelationClass(context, type , ConfigDictionaryServices.RELATIONSHIP_CONFIGURATION_OPTIONS))
				{
					//if the object is an Option, we use the physical ID of the second SR element
					String pidSRElement2 = vector.get(5);
					ConfigTrace.Trace("ConfigExpressionModeler","We have a kind of Config Options, take the physicalid of the second SR element : "+pidSRElement2);
					data.listOfOrderedCriteriaUUID.add(pidSRElement2);
				}
				else
				{
					ConfigTrace.Trace("ConfigExpressionModeler","regular class or relation element");
					data.listOfOrderedCriteriaUUID.add(criteriaPID);
				}

			}
		}


		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return ;
	}

	/**
	 * Creates the SR in holder on the business object criteriaPid of type connectionBaseType;
	 * createSemanticRelations passes the owning object's physicalid here.
	 */
	protected void createOneSR(Context context,ISRService srService,String criteriaPid,SRHolder holder) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","createOneSR");

		Oxid oxidExpression = new Oxid(criteriaPid, connectionBaseType ,BaseKind.businessobject);
		srService.createSR(context, oxidExpression, holder);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Writes three SRs on physicalId in order: CFG_ExpressionCriteria with one path per ordered
	 * criteria, CFG_CriteriaModel with one single-element path per dictionary, and
	 * CFG_ExpressionImpactingCriteria with one single-element path per impacting criteria. Each is
	 * created even when its list is empty. A failure skips the remaining SRs, and each catch
	 * closes the trace before rethrowing.
	 */
	public void createSemanticRelations(Context context, IConfigExpressionServices.ExpressionCfgData data, String physicalId)	throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","createSemanticRelations");

		ISRService srService = SemanticRelationsServices.getSRServices();

	
		try 
		{
			//--------------------------------
			//POINTED CRITERIA
			//--------------------------------
			List<PathHolder> paths = new ArrayList<>();

			for (String criteriaUUID: (List<String>) data.listOfOrderedCriteriaUUID)
			{
				ConfigTrace.Trace("ConfigExpressionModeler","Having a pointing ordered criteria : "+criteriaUUID);

				String[] queryResult;
				// Lookup and store are separate synchronized blocks, so two threads can both miss
				// and both query the same id; the later put overwrites the earlier.
				synchronized (mappedCriteria)
				{
					queryResult = (String[])mappedCriteria.get(criteriaUUID);
				}
				// On a miss the id is resolved by a database query and cached, so later calls from
				// any instance skip the query.
				if (queryResult == null)
				{
					//the CriteriaUUID can be an option or config feature
					//if it is a config feature, the physicalid can be used --> modification not needed
					//if it is an option connection, the physicalid of the relation should be used

					queryResult = modifyCriteriaUUID(context,criteriaUUID); 
					synchronized (mappedCriteria)
					{
						mappedCriteria.put(criteriaUUID, queryResult);
					}
				}

				// The bracketed form is built only for the trace; a two-element result shows as
				// [first,second].
				String endCriteriaUUID = "[";
				for (int i =0; i< queryResult.length; i++) 
				{
					endCriteriaUUID +=queryResult[i];
					if (i != queryResult.length -1)
						endCriteriaUUID += ",";
				}
				endCriteriaUUID +="]";

				ConfigTrace.Trace("ConfigExpressionModeler","creating a semantic relation for modified pointing criteria : "+endCriteriaUUID);

				
				paths.add(new PathHolder(queryResult));
			}

			SRHolder holder = new SRHolder(paths, "Reference",
					"CFG_ExpressionCriteria");
			createOneSR(context, srService, physicalId, holder );

		} 
		catch (Exception e) 
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Exception : "+e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		} 





		//--------------------------------
		//CRITERIA DICTIONARIES
		//--------------------------------
		try 
		{
			List<PathHolder> paths = new ArrayList<>();
			for (String criteriaModelPID: data.listOfOrderedCriteriaDictionaries)
			{
				ConfigTrace.Trace("ConfigExpressionModeler","creating a semantic relation for pointing model : "+criteriaModelPID);
				paths.add(new PathHolder(new String[]{criteriaModelPID}));
			}
			SRHolder holder = new SRHolder(paths,"Reference",
					"CFG_CriteriaModel");
			createOneSR(context, srService, physicalId, holder );

		} 
		catch (Exception e) 
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Exception : "+e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		} 



		//--------------------------------
		//IMPACTING CRITERIA
		//--------------------------------
		try 
		{
			List<PathHolder> paths = new ArrayList<>();
			for (String impactingCriteriaPID: (List<String>) data.listOfOrderedImpactingCriteria)
			{
				PathHolder pathHolder = null;
				// For a VPMCfgConfiguration each impacting id is a change action, replaced by the
				// physicalid of its VPMCfgApplicability connection; any count other than exactly
				// one throws.
				if (connectionBaseType.equals("VPMCfgConfiguration"))
				{
					List<String> connectionPIDs = ConfiguredEntityServices.getConnectionsPID(context, "VPMCfgApplicability",impactingCriteriaPID,"ChangeAction");;
					if (connectionPIDs.size() != 1)
					{
						throw new Exception ("More than one applicability connection retrieved for change entity with physicalid "+impactingCriteriaPID);
					}
					String connectionPID = connectionPIDs.get(0);
					ConfigTrace.Trace("ConfigExpressionModeler","creating a semantic relation for impacting criteria : "+connectionPID);
					pathHolder = new PathHolder(new String[]{connectionPID});
				}
				else
				{
					ConfigTrace.Trace("ConfigExpressionModeler","creating a semantic relation for impacting criteria : "+impactingCriteriaPID);
					pathHolder = new PathHolder(new String[]{impactingCriteriaPID});	
				}

				paths.add(pathHolder);
			}
			SRHolder holder = new SRHolder(paths,"Reference4",
					"CFG_ExpressionImpactingCriteria");
			createOneSR(context, srService, physicalId, holder );

		} 
		catch (Exception e) 
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Exception : "+e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		} 

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}



	/**
	 * Resolves a criteria id, given as the physicalid or logicalid of any object, to the element
	 * ids of its SR path. A configuration feature gives its physicalid, which turns a logical id
	 * into a physical one. A configuration option gives the physicalid of its incoming
	 * Configuration Options connection followed by the given id. Anything else keeps the given id.
	 * An empty query result throws.
	 */
	private String[] modifyCriteriaUUID(Context context,String criteriaUUID) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","modifyCriteriaUUID");


		String wildCard1 = new String("*");
		String wildCard2 = new String("*");

		String query_type = new String("physicalid");

		String query_isconfigfeatureType = new String(
				"type.kindof["+ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE+"]");

		String query_isconfigoptionsType = new String(
				"type.kindof["+ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION+"]");

		String query_featureOption_logicalid = new String("to[Configuration Options].physicalid");

		String whereClause = ("physicalid==" + criteriaUUID + " OR logicalid==" + criteriaUUID);
		
		// query to get more information on the criteria
		String queryCriteriaPidResult = MqlUtil.mqlCommand(
				context, 
				"temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 dump $9",
				new String[]{wildCard1,wildCard2,wildCard2,whereClause,query_type,
						query_isconfigfeatureType,query_isconfigoptionsType,query_featureOption_logicalid,"%"}
				);


		ConfigTrace.Trace("ConfigExpressionModeler","queryCriteriaPidResult : "+queryCriteriaPidResult);
		if (queryCriteriaPidResult.isEmpty())
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("ERROR: Unable to found criteria with pid or lid "+criteriaUUID);
		}

		
		//Takes only the first line
		String[] queryResultTab =  queryCriteriaPidResult.split("\n")[0].split("%");

		String criteriaType 		= queryResultTab[0];
		String criteriaLid 			= queryResultTab[3];
		String isConfigFeatureType 	= queryResultTab[4];
		String isConfigOptionType 	= queryResultTab[5];
		

		synchronized (mappedCriteriaType)
		{
			mappedCriteriaType.put(criteriaUUID, criteriaType);
		}

		String[] returnedTab = null;

		if("TRUE".equalsIgnoreCase(isConfigFeatureType))
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Configuration Feature - using the physicalid : "+criteriaLid);
			returnedTab = new String[1];
			returnedTab[0] = criteriaLid;
		}
		else if ("TRUE".equalsIgnoreCase(isConfigOptionType))
		{
			//In the case of an option, we will be forced to use the physicalid of the connections configuration Feature - Options
			//and the physicalid of the elements in the relation

			String connectionLid = queryResultTab[6];

			ConfigTrace.Trace("ConfigExpressionModeler","Configuration option - using the physicalid : "+criteriaUUID+" and the physicalid of the relation : "+connectionLid);
			returnedTab = new String[2];
			returnedTab[0] = connectionLid;
			returnedTab[1] = criteriaUUID;


		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler","No conversion");
			returnedTab = new String[1];
			returnedTab[0] = criteriaUUID;
		}


		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return returnedTab;

	}



}
