/*
 * Turns configuration criteria ids into ordered Path.Element lists, and finds the paths that point
 * at given objects or relationships. Element data (type, physicalid, majorid, logicalid, cestamp)
 * is read in one of two ways: MQL commands whose '%'-separated dump output is split by position,
 * or select queries keyed by the five names from getPathCriteriaSelectsForRule, whose maps
 * createNewPathElement turns into elements. getBusRelMap sorts ids into BUS_TEXT and REL_TEXT
 * lists, which match the split between getBusCriteriaForPath and getRelCriteriaForPath. The
 * retrieve methods read path elements and the Dependency Index attribute into OrderedString
 * entries. All methods are static and share no mutable state.
 */
package com.lanvebex.plm.config.expression.services;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.Relationship;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigPathServices {

	/**
	 * Key under which getBusRelMap stores business-object ids; REL_TEXT is its key for
	 * relationship ids.
	 */
	public static final String BUS_TEXT = "BUS";
	public static final String REL_TEXT = "REL";
	/**
	 * Builds one element per id, in input order, so each element's order equals the id's index in
	 * iUUIDList; an empty array gives an empty list. Each id is searched first as a business
	 * object and, only when that returns nothing, as a connection. An id found by neither search
	 * throws CfgException and no list is returned.
	 */
	public static List<Path.Element> generatePathElementsForRule(Context iContext, String[] iUUIDList) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "generatePathElementsForRule");
		List<Path.Element> iPathList = new ArrayList<Path.Element>();
		String vQueryCriteriaPid = null;
		String qsCPFormat = null;

		for(int iCount = 0; iCount < iUUIDList.length; iCount++){
			String iUUID = iUUIDList[iCount];
			String vQueryCriteriaType = null;

			boolean isConnection = false;


			long startTime = System.currentTimeMillis();
			try {
				// Search the physical id given as path data.
				String sQueryCriteria = "temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 $9 dump $10";
				// The three '*' arguments match any type, name and revision, and '%' is the dump
				// separator that the split below depends on; the five selects are printed in the
				// order type, physicalid, majorid, logicalid, cestamp.
				String[] args = {"*","*","*","physicalid=="+iUUID, "type", "physicalid","majorid","logicalid","cestamp", "%"};
				qsCPFormat = MqlUtil.mqlCommand(iContext, sQueryCriteria, args);
				ConfigTrace.Trace("MasterExpression", "queryCriteriaPidResult=" + qsCPFormat);
				if (qsCPFormat.isEmpty()) {
					// might be a connection or rel
					sQueryCriteria = "query connection where $1 select $2 $3 $4 $5 $6 dump $7";
					args = new String[] { "physicalid==" + iUUID, "type", "physicalid", "majorid", "logicalid", "cestamp", "%" };
					qsCPFormat = MqlUtil.mqlCommand(iContext, sQueryCriteria, args);
					// isConnection is set before the result is checked, but an empty result still
					// throws below, so the flag only reaches elements that were actually found.
					isConnection = true;
					ConfigTrace.Trace("MasterExpression", "queryCriteriaPidResult2=" + qsCPFormat);
				}
			} catch (FrameworkException e) {
				// A FrameworkException from either query is wrapped with its cause kept.
				throw new CfgException(e, EnumCfgException.ErrorGetSetData);
			}
			if (qsCPFormat.isEmpty()) {
				throw new CfgException(EnumCfgException.ErrorGetSetData,"Unable to find criteria with pid=" + iUUID);
			}

			vQueryCriteriaPid = qsCPFormat;
			ConfigTrace.Trace("MasterExpression", "queryCriteriaPidResult="+vQueryCriteriaPid);
			int iOrder = iCount;
			String vQueryCriteriaMid = null;
			String vQueryCriteriaLid = null;
			String vQueryCriteriaCestamp = null;
			boolean iDeleted = false;
			String[] lFeatureAttributes;
			
			lFeatureAttributes = vQueryCriteriaPid.split("%");
			ConfigTrace.Trace("MasterExpression", "featureAttributes.length="+lFeatureAttributes.length);
			// Field offset into the dump line. With eight fields the five selects sit at indexes 3
			// to 7 (shift 3), after the three leading fields of a business-object row. Any other
			// field count reads them from indexes 1 to 5 (shift 1).
			int shift = 1;
			if (lFeatureAttributes.length==8) shift=3;
			
			vQueryCriteriaType = lFeatureAttributes[shift+0];
			vQueryCriteriaPid = lFeatureAttributes[shift+1];
			vQueryCriteriaMid = lFeatureAttributes[shift+2];
			vQueryCriteriaLid = lFeatureAttributes[shift+3];
			vQueryCriteriaCestamp = lFeatureAttributes[shift+4];
			
			ConfigTrace.Trace("MasterExpression", "order="+iOrder+"; isConnection="+isConnection
					+"; criteriaType="+vQueryCriteriaType+"; criteriaPid="+vQueryCriteriaPid
					+"; criteriaMid="+vQueryCriteriaMid+"; criteriaLid="+vQueryCriteriaLid);
			
			
			ConfigTrace.Trace("MasterExpression", "current implemenation="+(System.currentTimeMillis()-startTime));
						
			// element kind: 2 for a connection, 1 for a business object
			Path.Element iPathElement = new Path.Element(iOrder, isConnection ? 2 : 1, vQueryCriteriaType, vQueryCriteriaPid, vQueryCriteriaMid, vQueryCriteriaLid, vQueryCriteriaCestamp, iDeleted);
			iPathList.add(iPathElement);

		}
		ConfigTrace.TraceOut("MasterExpression");
		return iPathList;
	}

	/**
	 * Select names used by getBusCriteriaForPath and getRelCriteriaForPath; they are also the map
	 * keys that createNewPathElement reads, so a change to one must be made in the other. A new
	 * list is built on each call.
	 */
	private static StringList getPathCriteriaSelectsForRule(){
		StringList vSelects = new StringList(5);
		vSelects.add("type");
		vSelects.add("physicalid");
		vSelects.add("majorid");
		vSelects.add("logicalid");
		vSelects.add("cestamp");
		return vSelects;
	}


	/**
	 * Builds an element that is not marked deleted from a map keyed by the five select names, such
	 * as one value of getBusCriteriaForPath or getRelCriteriaForPath. A key missing from the map
	 * gives a null field, since Map.get returns null. iIsConnection picks kind 2 over kind 1, the
	 * same coding that generatePathElementsForRule uses.
	 */
	public static Path.Element createNewPathElement(int iOrder, boolean iIsConnection, Map<String, String> vRuleCriteria) throws CfgException{
		ConfigTrace.TraceIn("MasterExpression", "createNewPathElement");
		ConfigTrace.Trace("MasterExpression", "criteria to create path element for rule="+vRuleCriteria);
		Path.Element iPathElement = new Path.Element(iOrder, 
				iIsConnection ? 2
						: 1, 
						vRuleCriteria.get("type"), 
						vRuleCriteria.get("physicalid"), 
						vRuleCriteria.get("majorid"), 
						vRuleCriteria.get("logicalid"), 
						vRuleCriteria.get("cestamp"), false);
		ConfigTrace.TraceOut("MasterExpression");
		return iPathElement;
	}

	
	
	/**
	 * Sorts ids by existence checks. An id that exists as a business object goes to the BUS_TEXT
	 * list without a relationship check; otherwise it goes to REL_TEXT if it exists as a
	 * relationship. The result always holds both keys, and an empty set gives two empty lists. Ids
	 * keep the set's iteration order.
	 */
	public static Map<String, List<String>> getBusRelMap(Context iContext, Set<String> iUUIDList) throws CfgException {
		ConfigTrace.TraceIn("MasterExpression", "getObjectData");
		Map<String, List<String>> busRelMap = new HashMap<String, List<String>>();
		try {
			List<String> busPIDList = new ArrayList<String>();
			List<String> relPIDList = new ArrayList<String>();
			for(String uuid:iUUIDList){
				if (BusinessObject.exists(iContext, uuid)){
					busPIDList.add(uuid);
				} else if (Relationship.exists(iContext, uuid)){
					relPIDList.add(uuid);
				} else {
					throw new CfgException(EnumCfgException.ErrorGetSetData,"Unable to find criteria with pid=" + uuid);
				}
			}
			busRelMap.put(BUS_TEXT, busPIDList);
			busRelMap.put(REL_TEXT, relPIDList);
		} catch (Exception e) {
			// The CfgException thrown above for an unknown id is caught here too, so callers get a
			// new CfgException that carries only the original message.
			throw new CfgException(EnumCfgException.ErrorGetSetData,e.getMessage());
		}
		ConfigTrace.TraceOut("MasterExpression");
		return busRelMap;
	}

	/**
	 * Returns the five select values for each business object, keyed by its id from busPIDList; an
	 * empty list gives an empty map.
	 */
	public static Map<String, Map<String, String>> getBusCriteriaForPath(Context iContext, List<String> busPIDList) throws CfgException{
		ConfigTrace.TraceIn("MasterExpression", "getBusCriteriaForPath");
		Map<String, Map<String, String>> result = new HashMap<>();

		StringList vSelects = getPathCriteriaSelectsForRule();

		ConfigTrace.Trace("MasterExpression", "busPIDList size="+busPIDList.size()+"; list="+busPIDList);
		// try-with-resources closes the query iterator on every exit, and any exception inside is
		// rethrown as CfgException with its message only.
		try(QueryIterator qItar = QueryParams.getParams().setIds(new StringList(busPIDList)).setSelectStatements(vSelects).exec(iContext)){
			Iterator<BusinessObjectWithSelect> itr = qItar.iterator();
			int idx = 0;
			while(itr.hasNext()){
				BusinessObjectWithSelect busWithSelect = itr.next();
				Map<String, String> objectSelectValueMap = new HashMap<>(vSelects.size());
				Iterator<String> vSelectsItr = vSelects.iterator();
				while(vSelectsItr.hasNext()){
					String selectKey = vSelectsItr.next();
					objectSelectValueMap.put(selectKey, busWithSelect.getSelectData(selectKey));
				}
				// Rows are paired with ids by position: the n-th row returned is stored under
				// busPIDList.get(n). The query must therefore return exactly one row per id, in
				// list order. If an id appears twice in the list, the map keeps only one entry for
				// it.
				result.put(busPIDList.get(idx), objectSelectValueMap);
				idx++;
			}
		} catch(Exception e){
			throw new CfgException(EnumCfgException.ErrorGetSetData,e.getMessage());
		}
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}

	/**
	 * Relationship counterpart of getBusCriteriaForPath; each row is keyed by the id at the same
	 * position in relPIDList.
	 */
	public static Map<String, Map<String, String>> getRelCriteriaForPath(Context iContext, List<String> relPIDList) throws CfgException{
		ConfigTrace.TraceIn("MasterExpression", "getRelCriteriaForPath");
		Map<String, Map<String, String>> result = new HashMap<>();

		StringList vSelects = getPathCriteriaSelectsForRule();

		ConfigTrace.Trace("MasterExpression", "relPIDList size="+relPIDList.size()+"; list="+relPIDList);
		try(RelationshipQueryIterator qItar = RelationshipQueryParams.getParams().setIds(new StringList(relPIDList)).setSelectStatements(vSelects).exec(iContext)){
			Iterator<RelationshipWithSelect> itr = qItar.iterator();
			int idx = 0;
			while(itr.hasNext()){
				RelationshipWithSelect relWithSelect = itr.next();
				Map<String, String> objectSelectValueMap = new HashMap<>(vSelects.size());
				Iterator<String> vSelectsItr = vSelects.iterator();
				while(vSelectsItr.hasNext()){
					String selectKey = vSelectsItr.next();
					objectSelectValueMap.put(selectKey, relWithSelect.getSelectData(selectKey));
				}
				result.put(relPIDList.get(idx), objectSelectValueMap);
				idx++;
			}
		} catch(Exception e){
			throw new CfgException(EnumCfgException.ErrorGetSetData,e.getMessage());
		}
		ConfigTrace.TraceOut("MasterExpression");
		return result;
	}
	
	
	/**
	 * Resolves one id, matched against either physicalid or logicalid, to a path. The path holds
	 * one business-object element (order 0, kind 1) and, when the object is of the option type, a
	 * second connection element (order 1, kind 2).
	 */
	public static List<Path.Element> generatePathElements(Context iContext, String iUUID) throws CfgException {
		List<Path.Element> iPathList = new ArrayList<Path.Element>();
		String vFormatedFeatureData = null;
		
		try {
			String sQueryCriteria = "temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15 dump $16";
			// Each dump line reads
			// type%name%revision%physicalid%logicalid%majorid%cestamp%isFeature%isOption, followed
			// by type, physicalid, logicalid, majorid and cestamp of the incoming Configuration
			// Options connection, at indexes 9 to 13.
			String[] args = {"*","*","*","physicalid=="+iUUID+" OR logicalid=="+iUUID, "physicalid", "logicalid","majorid","cestamp", "type.kindof["+ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE+"]", "type.kindof["+ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION+"]", "to[Configuration Options].type", "to[Configuration Options].physicalid", "to[Configuration Options].logicalid", "to[Configuration Options].majorid", "to[Configuration Options].cestamp","%"};
			vFormatedFeatureData = MqlUtil.mqlCommand(iContext, sQueryCriteria, args);
		} catch (FrameworkException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}
		if (vFormatedFeatureData.isEmpty()) {
			throw new CfgException(EnumCfgException.ErrorGetSetData,"Unable to found criteria with pid/lid=" + iUUID);
		}
		
		// The OR condition can match several objects, and each one comes back on its own line.
		String[] formatedFeatureArray = vFormatedFeatureData.split("\n");
		String[] lFeatureAttributes = null;
		String vFeaturePid = null, vFeatureType = null, vFeatureLid = null, vFeatureMid = null, vFeatureCestamp = null;
		int iOrder = 0;
		boolean isConnection = false;
		for(int i=0;i<formatedFeatureArray.length;i++) {
			String strFeatureformated = formatedFeatureArray[i];
			// A limit of -1 keeps trailing empty fields, so the fixed indexes up to 13 still line
			// up when the connection selects are empty.
			lFeatureAttributes = strFeatureformated.split("%", -1);
			vFeatureType = lFeatureAttributes[0];
			vFeaturePid = lFeatureAttributes[3];
			vFeatureLid = lFeatureAttributes[4];
			vFeatureMid = lFeatureAttributes[5];
			vFeatureCestamp = lFeatureAttributes[6];
			boolean isCriteriaFeature = "TRUE".equalsIgnoreCase(lFeatureAttributes[7]);
			isConnection = "TRUE".equalsIgnoreCase(lFeatureAttributes[8]);
			// Takes the first line that is either feature-kind or whose physicalid equals the
			// given id, ignoring case. For example, an id that matched only as a logicalid is
			// taken only if the object is feature-kind.
			if(isCriteriaFeature ||  vFeaturePid.equalsIgnoreCase(iUUID)){
				break;
			}
			// Clearing the pid means that a loop ending without a match reaches the not-found
			// error. After a break, lFeatureAttributes and isConnection still hold the chosen
			// line.
			vFeaturePid = null;
		}
		if(null == vFeaturePid || vFeaturePid.isEmpty()){
			throw new CfgException(EnumCfgException.ErrorGetSetData,"Unable to found criteria for uuid=" + iUUID);
		}
		Path.Element iPathElement = new Path.Element(iOrder++, 1, vFeatureType, vFeaturePid, vFeatureMid, vFeatureLid, vFeatureCestamp, false);
		iPathList.add(iPathElement);
		
		// isConnection holds the option-kind flag from index 8 of the chosen line. Indexes 10 to
		// 12 come in physicalid, logicalid, majorid order and are passed to the constructor in its
		// pid, mid, lid order.
		if(isConnection) {
			vFeatureType = lFeatureAttributes[9];
			vFeaturePid = lFeatureAttributes[10];
			vFeatureLid = lFeatureAttributes[11];
			vFeatureMid = lFeatureAttributes[12];
			vFeatureCestamp = lFeatureAttributes[13];
			iPathElement = new Path.Element(iOrder++, 2, vFeatureType, vFeaturePid, vFeatureMid, vFeatureLid, vFeatureCestamp, false);
			iPathList.add(iPathElement);
		}
		return iPathList;
	}

	/**
	 * Returns one entry per Expression Context path of the object, taking the data from the first
	 * row of the select result. When the object has no such paths, the element list is null and
	 * the result is empty.
	 */
	public static List<OrderedString> retrievePathModelIdsFromObject(Context iContext, BusinessObject iObject) throws Exception {
		ConfigTrace.TraceIn("MasterExpression", "retrievePathModelIdsFromObject");
		List<OrderedString> lMasterExpressionsIds = new ArrayList<>();
		
		StringList listsSelect = new StringList( new String [] {
				"paths[Expression Context].path.element[0]"
				, "paths[Expression Context].path.attribute[Dependency Index]"});
		
		BusinessObjectWithSelectList objsSelect = BusinessObject.getSelectBusinessObjectData(iContext, new String[] { iObject.getObjectId() }, listsSelect);
		
		// Process first object found.
		StringList listsElement = ((BusinessObjectWithSelect) objsSelect.firstElement()).getSelectDataList("paths[Expression Context].path.element[0]");
		StringList listsDependencyIndex = ((BusinessObjectWithSelect) objsSelect.firstElement()).getSelectDataList("paths[Expression Context].path.attribute[Dependency Index]");
		ConfigTrace.Trace("MasterExpression", "listsElement         : " + listsElement);
		ConfigTrace.Trace("MasterExpression", "listsDependencyIndex : " + listsDependencyIndex);		
		if (null != listsElement) {
			for (int ii = 0; ii < listsElement.size(); ii++) {
				// Both select lists are read at the same index, so they must have equal length.
				// Only the first comma-separated value of the Dependency Index is parsed; for
				// example "2,5" gives 2.0f. A non-numeric value throws NumberFormatException from
				// Float.valueOf.
				String[] vCollectionValue = listsDependencyIndex.get(ii).split(",");
				float lDependencyIndex = Float.valueOf(vCollectionValue[0]);
				
				String[] vElementValues = listsElement.get(ii).split(",");
				if (vElementValues != null && vElementValues.length >= 0) {
					// The entry id is the third comma-separated field of element[0]; the split
					// fields are kept in the entry, with null in place of a second element.
					lMasterExpressionsIds.add(new OrderedString(vElementValues[2], lDependencyIndex, vElementValues, null));	
				}
			} 
		}
		ConfigTrace.TraceOut("MasterExpression");
		return lMasterExpressionsIds;		
	}	

	    
	/**
	 * Like retrievePathModelIdsFromObject, but it reads Expression Criteria paths and keeps each
	 * path's element[1] fields too, using null when no element[1] values are returned.
	 */
	public static List<OrderedString> retrievePathCriteriaIdsFromObject(Context iContext, BusinessObject iObject) throws Exception {
		List<OrderedString> lCriteriaIds = new ArrayList<>();
		
		StringList listsSelect = new StringList( new String [] {
			  "paths[Expression Criteria].path.element[0]"
			, "paths[Expression Criteria].path.element[1]"
			, "paths[Expression Criteria].path.attribute[Dependency Index]"
		});
		
		BusinessObjectWithSelectList objsSelect = BusinessObject.getSelectBusinessObjectData(iContext, new String[] { iObject.getObjectId() }, listsSelect);
		
		// Process first object found.
		StringList listsElement0 = ((BusinessObjectWithSelect) objsSelect.firstElement()).getSelectDataList("paths[Expression Criteria].path.element[0]");
		StringList listsElement1 = ((BusinessObjectWithSelect) objsSelect.firstElement()).getSelectDataList("paths[Expression Criteria].path.element[1]");
		StringList listsDependencyIndex = ((BusinessObjectWithSelect) objsSelect.firstElement()).getSelectDataList("paths[Expression Criteria].path.attribute[Dependency Index]");
		if (null != listsElement0) {
			for (int ii = 0; ii < listsElement0.size(); ii++) {
				String[] vCollectionValue = listsDependencyIndex.get(ii).split(",");
				float lDependencyIndex = Float.valueOf(vCollectionValue[0]);
				
				String[] vElementValues = listsElement0.get(ii).split(",");
				String[] vElementValues1 = null;
				if (listsElement1 != null)
					vElementValues1 = listsElement1.get(ii).split(",");
				
				if (vElementValues != null && vElementValues.length >= 2) {
					// The id field depends on element[0]'s second field. If that field names the
					// configuration feature type, ignoring case, the id comes from the fourth
					// field. For any other type it comes from the third field.
					if (vElementValues[1].equalsIgnoreCase(ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE)) {
						lCriteriaIds.add(new OrderedString(vElementValues[3], lDependencyIndex, vElementValues, vElementValues1));
					} else {
						lCriteriaIds.add(new OrderedString(vElementValues[2], lDependencyIndex, vElementValues, vElementValues1));
					}
				}
			} 
		}
		
		return lCriteriaIds;		
	}	

	/**
	 * Finds every path of type iPathType, in any vault, that has an element whose physicalid is in
	 * iOptionPIDS. It returns one entry per path, keyed by the owner's physicalid, so an owner
	 * with several matching paths appears several times.
	 */
	public static List<OrderedString> retrievePathCriteriaIdsToIds(Context iContext, String[] iOptionPIDS, String iPathType) throws Exception {
		List<OrderedString> lCriteriaIds = new ArrayList<>();

		PathQuery pathQry = new PathQuery();		
		pathQry.setVaultPattern("*");
		// The where clause comes from ConfigConfigurationsServices, which builds a match-list
		// condition on element.physicalid from the given ids.
		pathQry.setWhereExpression(new ConfigConfigurationsServices().buildWhereClauseForQueryWithMatchlist("element.physicalid", iOptionPIDS).toString());
		pathQry.setPathType(iPathType);
		
		StringList selects = new StringList();
		selects.add("owner.physicalid");
		selects.add("attribute[Dependency Index]");
		selects.add("element[0]");
		selects.add("element[1]");

		PathQueryIterator pathQryItr = null;
	
		try {
			// The iterator is closed in finally whether the loop ends normally or throws. Only
			// MatrixException is wrapped as CfgException; other exceptions propagate unchanged.
			pathQryItr = pathQry.getIterator(iContext, selects, (short) 60, null, false);

			while (pathQryItr.hasNext()) {
				PathWithSelect pathWithSelect = (PathWithSelect) pathQryItr.next();
		        String pathId = pathWithSelect.getSelectData("owner.physicalid");
		        String pathDependencyIndex = pathWithSelect.getSelectData("attribute[Dependency Index]");
				String[] iElement0 = pathWithSelect.getSelectData("element[0]").split(",");
				String element1 = pathWithSelect.getSelectData("element[1]");
				String[] iElement1 = null;
				if (element1 != null) iElement1 = element1.split(",");
				
				float lDependencyIndex = 0.0f;
				// A path without a Dependency Index value gets 0.0f, so it still produces an
				// entry.
				if (pathDependencyIndex != null && !pathDependencyIndex.isEmpty()) {
					lDependencyIndex = Float.valueOf(pathDependencyIndex);
				}
				
				lCriteriaIds.add(new OrderedString(pathId, lDependencyIndex, iElement0, iElement1));
				
			}

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		} finally {
			
			if (null != pathQryItr)
				pathQryItr.close();
		}
		
		return lCriteriaIds;		
	}	

    
	/**
	 * Same search as retrievePathCriteriaIdsToIds, but for a single relationship, whose physicalid
	 * is first looked up from the relationship's name.
	 */
	public static List<OrderedString> retrievePathCriteriaIdsToRel(Context iContext, Relationship iRelationship, String iPathType) throws Exception {
		List<OrderedString> lCriteriaIds = new ArrayList<>();

		// Takes the physicalid from the first row returned by the select on the relationship name,
		// and then uses it in a plain equality where clause.
		String relationshipPid = ((RelationshipWithSelect)Relationship.getSelectRelationshipData(iContext, new String[] {iRelationship.getName() }, new StringList("physicalid")).getElement(0)).getSelectData("physicalid");
		
		PathQuery pathQry = new PathQuery();		
		pathQry.setVaultPattern("*");
		pathQry.setWhereExpression("element.physicalid" + "==" + relationshipPid);
		pathQry.setPathType(iPathType);
		
		StringList selects = new StringList();
		selects.add("owner.physicalid");
		selects.add("attribute[Dependency Index]");
		selects.add("element[0]");
		selects.add("element[1]");

		PathQueryIterator pathQryItr = null;
	
		try {
			pathQryItr = pathQry.getIterator(iContext, selects, (short) 60, null, false);

			while (pathQryItr.hasNext()) {
				PathWithSelect pathWithSelect = (PathWithSelect) pathQryItr.next();
				
		        String pathId = pathWithSelect.getSelectData("owner.physicalid");
		        String pathDependencyIndex = pathWithSelect.getSelectData("attribute[Dependency Index]");
				
				String[] iElement0 = pathWithSelect.getSelectData("element[0]").split(",");
				
				String element1 = pathWithSelect.getSelectData("element[1]");
				String[] iElement1 = null;
				if (element1 != null) iElement1 = element1.split(",");
				
				// Unlike retrievePathCriteriaIdsToIds, this parse has no default. A null
				// Dependency Index throws NullPointerException and an empty one throws
				// NumberFormatException; both pass through unwrapped after finally closes the
				// iterator.
				float lDependencyIndex = Float.valueOf(pathDependencyIndex);
				
				lCriteriaIds.add(new OrderedString(pathId, lDependencyIndex, iElement0, iElement1));
			}

		} catch (MatrixException e) {
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		} finally {
			
			if (null != pathQryItr)
				pathQryItr.close();
		}
		
		return lCriteriaIds;		
	}	
}
