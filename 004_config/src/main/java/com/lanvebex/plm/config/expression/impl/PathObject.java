/*
 * Reads and builds configuration paths in the PLM database through the matrix.db API and MQL.
 * query opens the paths of a named type held by a holder object. The two generate methods turn
 * physical or logical ids into Path.Element lists, trying business objects first and connections
 * second. retrievePointingObjectsBySR goes the other way and returns the owners of
 * SemanticRelation paths that end on the holder. Database failures are rethrown as CfgException
 * with an EnumCfgException code, and no state is kept between calls.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Management of the paths of an object.
 */
public class PathObject {

	// Hidden constructor for utility class
	protected PathObject () {
		
	}
	/**
	 * Retrieve the paths of the given path type held by the object.
	 * 
	 * @param context
	 * @param holder
	 * @param sPathName
	 * @return
	 * @throws CfgException
	 */
	public static List<Path> query(Context context, HolderObjExpression holder, String sPathName) throws CfgException {
		// Select data for obj
		StringList objSelectables = new StringList();
		// The selectable reads the ids of every path of type sPathName held by the object; the
		// same string is built again to read the values back, so both copies must stay identical.
		objSelectables.addElement("paths["+sPathName+"].path.id");
		BusinessObjectWithSelectList objectList = null; // query result
		try {
			objectList = BusinessObject.getSelectBusinessObjectData(context, new String[]{holder.getPhysicalId(context)}, objSelectables);
		} catch (MatrixException e){
			throw new CfgException(e,EnumCfgException.ErrorObjectNotFound);
		}
		// Exactly one row is expected because exactly one id was queried; a null result or any
		// other row count is reported as object not found.
		if(null == objectList || 1!=objectList.size()) throw new CfgException(EnumCfgException.ErrorObjectNotFound, "Unexpected query result for path on bus " + holder.getPhysicalId(context));

		BusinessObjectWithSelect objectData = objectList.getElement(0);
		// Get all path ids of the object
		StringList pathIds = objectData.getSelectDataList("paths["+sPathName+"].path.id");
		List<Path> pathList;
		// A null id list means the object holds no path of that type, and the method then returns
		// an empty list rather than null.
		if(null != pathIds) {
			Iterator<String> it = pathIds.iterator();
			String sPathId;
			pathList = new ArrayList<>(pathIds.size());
			while(it.hasNext()) {
				sPathId = it.next();
				// Empty ids are skipped, but an id whose path fails to open aborts the whole call
				// instead of being skipped.
				if(!sPathId.isEmpty()) {
					try {
						Path myPath = new Path(sPathId);
						myPath.open(context);
						pathList.add(myPath);
					} catch (MatrixException e){
						throw new CfgException(e,EnumCfgException.ErrorObjectNotFound);
					}					
				}
			}
		} else pathList = new ArrayList<>();
		return pathList;		
	}

	/**
	 * Generates a path from objects list.
	 * 
	 * @param context
	 * @param sIds
	 * @param bDontCheckCompositePath Doesn't check composite path
	 * @return A list of single-element paths
	 * @throws CfgException 
	 */
	public static List<List<Path.Element>> generatePathElementsForObjects(Context context, List<String> sIds, boolean bDontCheckCompositePath) throws CfgException {

		// All objects are read in one batched select, and each returned row becomes its own inner
		// list holding a single element at index 0.
		List<List<Path.Element>> pathList = new ArrayList<>(sIds.size());
		
		StringList selectables = new StringList(5);
		selectables.addElement("type");
		selectables.addElement("physicalid");
		selectables.addElement("logicalid");
		selectables.addElement("majorid");
		selectables.addElement("cestamp");
		
		BusinessObjectWithSelectList objectList = null; 
		try {
			objectList = BusinessObject.getSelectBusinessObjectData(context, sIds.toArray(new String[sIds.size()]), selectables);
		} catch (MatrixException e){
			// A failure of the batched read aborts the call for every id at once.
			throw new CfgException(e,EnumCfgException.ErrorGetSetData);
		}
		
		BusinessObjectWithSelect objectData;
		BusinessObjectWithSelectItr it = new BusinessObjectWithSelectItr(objectList);
		while(it.next())
		{
			objectData = it.obj();
			// The constructor takes majorid before logicalid, the same argument order
			// generatePathElements uses.
			ArrayList<Path.Element> idList = new ArrayList<>(1);
			// Element type 1: business object
			idList.add(new Path.Element(0, 1, objectData.getSelectData("type"), 
										objectData.getSelectData("physicalid"), objectData.getSelectData("majorid"), 
										objectData.getSelectData("logicalid"), objectData.getSelectData("cestamp"),
										bDontCheckCompositePath));
			pathList.add(idList);
		}
		
		return pathList;
	}
	
	/**
	 * Generates a configuration path for the object or connection with the given pid/lid,
	 * prefixed with the Configuration Options relation when dealing with a Configuration Option.
	 * 
	 * @param context
	 * @param id
	 * @return A list of path.element
	 * @throws CfgException 
	 */
	public static List<Path.Element> generatePathElements(Context context, String id) throws CfgException {
		List<Path.Element> idList = new ArrayList<>();
		boolean bDeduceTypeFromData = false;
		// Generate query to find the object associated to the provided pid/lid
		String mqlQuery = "temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15 dump $16";		
		// $1 to $3 are wildcards, so only the where clause in $4 filters. $5 to $15 are eleven
		// selects whose order fixes the field positions read after the split, and $16 makes % the
		// dump separator.
		String[] mqlArgs = new String[16];
		mqlArgs[0] = "*";
		mqlArgs[1] = "*";
		mqlArgs[2] = "*";		
		mqlArgs[4] = "physicalid";
		mqlArgs[5] = "logicalid";
		mqlArgs[6] = "majorid";
	    mqlArgs[7] = "cestamp";
	    mqlArgs[8] = "type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + "]";
	    mqlArgs[9] = "type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION + "]";
	    mqlArgs[10] = "to[Configuration Options].type";
	    mqlArgs[11] = "to[Configuration Options].physicalid";
	    mqlArgs[12] = "to[Configuration Options].logicalid";
	    mqlArgs[13] = "to[Configuration Options].majorid";
	    mqlArgs[14] = "to[Configuration Options].cestamp";
	    mqlArgs[15] = "%";
	    
	    String mqlRes = null;
		try {
		// First try a bus query on PID or LID
    	    String sQuotedId = quoteWhereValue(id);
    	    // Both physicalid and logicalid are compared, so an id of either kind finds the
    	    // business object; $4 is filled only here, once the id has been quoted.
    	    mqlArgs[3] = "physicalid==" + sQuotedId + " OR logicalid==" + sQuotedId;		
			mqlRes = MqlUtil.mqlCommand(context, mqlQuery, mqlArgs);
	    	// An empty result means no business object has this id, so the id is retried as a
	    	// connection physicalid only. If that also returns nothing the call fails; otherwise
	    	// the lines are parsed in the connection layout.
	    	if(mqlRes.isEmpty()) {
				// Second query is a try as connection obj
	    		String mqlQueryConn = "query connection where $1 select $2 $3 $4 $5 dump $6";		
	    		String[] mqlArgsConn = new String[6];
	    		mqlArgsConn[1] = "physicalid";
	    		mqlArgsConn[2] = "logicalid";
	    		mqlArgsConn[3] = "majorid";
	    	    mqlArgsConn[4] = "cestamp";
	    	    mqlArgsConn[5] = "%";	    	    
	    	    mqlArgsConn[0] = "physicalid==" + sQuotedId;	    	
	    	    mqlRes = MqlUtil.mqlCommand(context, mqlQueryConn, mqlArgsConn);
	        	if(mqlRes.isEmpty()) {
	        		throw new CfgException(EnumCfgException.ErrorObjectNotFound, "Unable to found criteria with pid/lid=" + id);
	    		}
	        	else bDeduceTypeFromData = true;
	    	} 		
		} catch(FrameworkException e) {
			// Modeling error
			throw new CfgException(e,EnumCfgException.ErrorGetSetData);
		}
		
    	String[] sDatas = mqlRes.split("\n");
    	String[] deduce4Bus = null;
    	String sType= null;
    	String sPid= null;
    	String sLid= null;
    	String sMid= null;
    	String sCestamp= null;
    	boolean bFeature= false;
    	boolean bOption= false;
    	// Stop at the first feature or at the line matching the provided id
    	for(int i=0; i<sDatas.length; i++) {
    		// Each output line is one match; splitting with limit -1 keeps trailing empty fields
    		// instead of dropping them.
    		deduce4Bus = sDatas[i].split("%", -1);
    		sType = deduce4Bus[0];
    		// In the connection layout the code reads the type at field 0 and the four ids at
    		// fields 1 to 4. In the bus layout fields 1 and 2 are not read, the ids sit at 3 to 6
    		// and the two kindof flags at 7 and 8.
    		if(bDeduceTypeFromData) {
    			sPid = deduce4Bus[1];    		
    			sLid = deduce4Bus[2];
    			sMid = deduce4Bus[3];
    			sCestamp = deduce4Bus[4];
    		} else {	    		
    			sPid = deduce4Bus[3];    		
    			sLid = deduce4Bus[4];
    			sMid = deduce4Bus[5];
    			sCestamp = deduce4Bus[6];
    			bFeature = "TRUE".equalsIgnoreCase(deduce4Bus[7]);
    			bOption = "TRUE".equalsIgnoreCase(deduce4Bus[8]);
    		}
    		// The loop stops at the first Configuration Feature or at the line whose physicalid
    		// equals id, ignoring case. Otherwise sPid is cleared, so a loop that ends without a
    		// break leaves it null and fails below. For example, a single non-feature line with
    		// physicalid P, found through logical id L, ends with sPid null. Connection lines
    		// never set bFeature, so they match only by id.
    		if(bFeature || sPid.equalsIgnoreCase(id)) break;
    		sPid = null;
    	}
    	if(null == sPid || sPid.isEmpty()) {
    		throw new CfgException(EnumCfgException.ErrorObjectNotFound,"Unable to found criteria for uuid=" + id);
    	}
    	// Path Extension to handle Configuration Option - Configuration Options relation
    	int iIndex = 0;
    	// deduce4Bus still holds the fields of the line that ended the loop, so the Configuration
    	// Options relation at fields 9 to 13 belongs to that same option. The relation becomes
    	// element 0 and the option element 1.
    	if(bOption && !bDeduceTypeFromData) {
	    	String sRfType = deduce4Bus[9];
	    	String sRfPid = deduce4Bus[10];
	    	String sRfLid = deduce4Bus[11];
	    	String sRfMid = deduce4Bus[12];
	    	String sRfCestamp = deduce4Bus[13];
			// Relation element then base
			idList.add(new Path.Element(iIndex++, 2, sRfType, 
					sRfPid, sRfMid, sRfLid, sRfCestamp, false));
    	}
    		
		// Element type: 2 for a connection, 1 for a business object
		int eltType;
		if(bDeduceTypeFromData) {
			eltType = 2;
		} else {
			eltType = 1;	
		}
		// A plain object or connection gets index 0; after the option prefix the object gets index
		// 1.
		idList.add(new Path.Element(iIndex, eltType, sType, 
						sPid, sMid, sLid, sCestamp, /* bDontCheckCompositePath */ false));
		return idList;
	}

	/**
	 * Quotes an id so that it is compared as a single literal value in a where-clause.
	 */
	private static String quoteWhereValue(String id) throws CfgException {
		// A null id, or one containing a single quote, double quote or backslash, is rejected as
		// not found rather than escaped, so the quoted result is one literal; for example abc
		// becomes 'abc'.
		if(null == id || id.indexOf('\'') >= 0 || id.indexOf('"') >= 0 || id.indexOf('\\') >= 0) {
			throw new CfgException(EnumCfgException.ErrorObjectNotFound, "Unable to found criteria with pid/lid=" + id);
		}
		return "'" + id + "'";
	}

	/**
	 * Searches SemanticRelation paths in every vault whose end matches the holder's physical id
	 * and returns a business object holder for each owner found.
	 */
	public static List<HolderBusExpression> retrievePointingObjectsBySR(Context context,
			HolderObjExpression holder, String sRoleSemantics) throws CfgException {
		PathQuery paQ = new PathQuery();
		paQ.setVaultPattern("*");
		paQ.setPathType("SemanticRelation");
		List<String> pathEnd = Arrays.asList(holder.getPhysicalId(context));
		paQ.setCriterion(PathQuery.ENDS_WITH, pathEnd);
		StringList sList = new StringList();
	    sList.add("attribute[RoleSemantics]");
	    sList.add("owner.physicalid");
	    sList.add("owner.type.admintype");
		PathQueryIterator pathItr = null;
		List<HolderBusExpression> bexps = new ArrayList<>();
		try {
		    // The iterator is closed in the finally block, whether iteration ends normally or by
		    // an exception.
		    pathItr = paQ.getIterator(context, sList, (short)60, null, false);
		    while (pathItr.hasNext()) {
		      PathWithSelect nextPath = pathItr.next();
		      String sRoleSemanticsComputed = nextPath.getSelectData("attribute[RoleSemantics]");
		      // A null sRoleSemantics keeps every path. Otherwise only paths whose RoleSemantics
		      // attribute equals it exactly are kept, and a missing attribute counts as a
		      // mismatch.
		      if(null != sRoleSemantics && (null == sRoleSemantics || null == sRoleSemanticsComputed || !sRoleSemantics.equals(sRoleSemanticsComputed))) continue;
		      String sPid = nextPath.getSelectData("owner.physicalid");
		      String sAdmin = nextPath.getSelectData("owner.type.admintype");
		      // Paths without an owner physical id are skipped. An owner whose admin type is not
		      // type aborts the whole call instead.
		      if(null == sPid || sPid.isEmpty()) continue;
		      if("type".equalsIgnoreCase(sAdmin)) {
		    		bexps.add(new HolderBusExpression(context,sPid));				  
		      } else {
		    		throw new CfgException(EnumCfgException.ErrorObjectNotFound, "Retrieved object pid isn't a bus : " + sPid);		    	  
		      }
		    }
		} catch (MatrixException e) {
			throw new CfgException(e,EnumCfgException.ErrorGetSetData);				
		} finally {
			if(null !=pathItr) pathItr.close();
		}
		return bexps;
	}

}
