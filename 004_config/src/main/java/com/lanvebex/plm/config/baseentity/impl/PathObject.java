/*
 * Static helpers that read and build configuration paths for expression holders. query returns the
 * opened paths of one type stored on a holder's business object. generatePathElements and
 * generatePathElementsForObjects turn object ids into Path.Element lists carrying type, physical,
 * major and logical ids and cestamp, the element form that addPath accepts.
 * retrievePointingObjectsBySR goes the other way, from a path end back to the business objects
 * owning SemanticRelation paths. Every method calls TraceOut before each return or throw, so trace
 * entries and exits stay balanced on every exit.
 */
package com.lanvebex.plm.config.baseentity.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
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
 * Encapsulating any path query in model and computation
 */
public class PathObject {

	/**
	 * Trace category
	 */
	private static final String CONFIG_TRACE_ENTITY_LEVEL_FILE = "ConfigExpressionModeler";

	/**
	 * Hidden constructor, static utility class
	 */
	protected PathObject() {
	}

	/**
	 * Retrieve path for given type
	 */
	public static List<Path> query(Context context, HolderObjExpression parentBusiness, String pathType)
			throws CfgException {
		
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "query");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "pathType : " + pathType);

		// The select reads the ids of every path of the requested type on the object; the same
		// string is used again to read the result, so both must stay identical.
		StringList selects = new StringList();
		selects.add("paths[" + pathType + "].path.id");

		BusinessObjectWithSelectList lListSelection;
		try {
			// The holder's physical id is the only input id, so a successful call is expected to
			// return a single row; a MatrixException here becomes ErrorObjectNotFound.
			lListSelection = BusinessObject.getSelectBusinessObjectData(context,
					new String[] { parentBusiness.getPhysicalId(context) }, selects);
		} catch (MatrixException e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorObjectNotFound);
		}
		// Any result other than exactly one row, including a null list, ends in the throw below.
		if (null != lListSelection && 1 == lListSelection.size()) {
			StringList pathsIds = ((BusinessObjectWithSelect) lListSelection.getElement(0))
					.getSelectDataList("paths[" + pathType + "].path.id");
			// A null value list means the object has no path of this type and yields an empty list
			// rather than an error.
			if (pathsIds != null) {
				Iterator<String> ite = pathsIds.iterator();
				List<Path> output = new ArrayList<>(pathsIds.size());
				while (ite.hasNext()) {
					String pathId = ite.next();
					// Empty ids in the select output are skipped, so the result can be shorter
					// than pathsIds.
					if (!pathId.isEmpty()) {
						Path currentPath;
						try {
							currentPath = new Path(pathId);
							// Each path is opened before being returned; the first one that fails
							// to open aborts the whole query and drops the paths already opened.
							currentPath.open(context);
						} catch (MatrixException e) {
							ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
							throw new CfgException(e, EnumCfgException.ErrorObjectNotFound);
						}
						output.add(currentPath);
					}
				}
				ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
				return output;
			} else {
				ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
				return new ArrayList<Path>();
			}
		} else {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			// Building this message calls getPhysicalId a second time, which can itself throw a
			// CfgException.
			throw new CfgException(EnumCfgException.ErrorObjectNotFound,
					"Unexpected query result for path on bus " + parentBusiness.getPhysicalId(context));
		}
	}

	/**
	 * Create {@link Path.Element} for the list of given object ids
	 * 
	 * @param context   dataLayer context
	 * @param objectIds physical/logical ids
	 * @param isRoot    is the role member or not
	 * @return List of Element
	 * @throws CfgException in case of error
	 */
	public static List<List<Path.Element>> generatePathElementsForObjects(Context context, List<String> objectIds,
			boolean isRoot) throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "generatePathElementsForObjects");

		// Sized for one entry per input id, but entries are only added for rows the select
		// returns, in the order the iterator yields them.
		List<List<Path.Element>> pathElementsForObjectIds = new ArrayList<>(objectIds.size());
		StringList selects = new StringList(5);
		selects.add("type");
		selects.add("physicalid");
		selects.add("logicalid");
		selects.add("majorid");
		selects.add("cestamp"); //not sure needed for crit 
		
		BusinessObjectWithSelectList listBackboneCrit = null;
		try {
			// All ids go into one select call; a MatrixException becomes ErrorGetSetData.
			listBackboneCrit = BusinessObject.getSelectBusinessObjectData(context,
					objectIds.toArray(new String[objectIds.size()]), selects);
		} catch (MatrixException e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		}

		BusinessObjectWithSelectItr ite = new BusinessObjectWithSelectItr(listBackboneCrit);
		while (ite.next()) {
			BusinessObjectWithSelect bowsCrit = ite.obj();
			List<Path.Element> pathElement = new ArrayList<>(1);
			// Each object becomes a single step 0 element. The constructor takes majorid before
			// logicalid, the same argument order used in generatePathElements, which differs from
			// the select list above.
			Path.Element critElem = new Path.Element((short) 0, (short) 1,
					bowsCrit.getSelectData("type"), bowsCrit.getSelectData("physicalid"),
					bowsCrit.getSelectData("majorid"), bowsCrit.getSelectData("logicalid"),
					bowsCrit.getSelectData("cestamp"), isRoot);
			pathElement.add(critElem);
			pathElementsForObjectIds.add(pathElement);
		}

		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return pathElementsForObjectIds;
	}

	/**
	 * Generate the path elements for input criteria
	 * 
	 * @param context              dataLayer context
	 * @param dependencyObjectUUID criteria to dpnd pid or lid
	 * @return list of Element
	 * @throws CfgException in case of error
	 */
	public static List<Path.Element> generatePathElements(Context context, String dependencyObjectUUID)
			throws CfgException {
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "generatePathElements");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "dependencyObjectUUID : " + dependencyObjectUUID);

		boolean useConnection = false;
		List<Path.Element> pathElements = new ArrayList<>();
		String phrase = null;
		try {
			// Finds business objects whose physical or logical id equals the uuid, selecting their
			// ids, cestamp, whether the type is a kind of configuration feature or option, and the
			// type and ids of the incoming Configuration Options connection; dump with % gives one
			// %-separated line per object.
			phrase = MqlUtil.mqlCommand(context,
					"temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15 dump $16",
					new String[] { "*", "*", "*", "physicalid==" + dependencyObjectUUID + " OR logicalid=="
							+ dependencyObjectUUID, "physicalid", "logicalid",
							"majorid", "cestamp",
							"type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_FEATURE + "]",
							"type.kindof[" + ConfigDictionaryServices.TYPE_CONFIGURATION_OPTION + "]",
							"to[Configuration Options].type", "to[Configuration Options].physicalid",
							"to[Configuration Options].logicalid", "to[Configuration Options].majorid",
							"to[Configuration Options].cestamp", "%" });
			// Empty output means no business object matched, so the uuid is looked up as a
			// connection physical id; logical ids are not tried there.
			if (phrase.isEmpty()) { // search on connections
				useConnection = true;
				phrase = MqlUtil.mqlCommand(context, "query connection where $1 select $2 $3 $4 $5 dump $6",
						new String[] { "physicalid==" + dependencyObjectUUID,
								"physicalid", 
								"logicalid",
								"majorid",
								"cestamp","%" });
				// Neither a business object nor a connection matched, so the lookup stops here.
				if (phrase.isEmpty()) {
					ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
					throw new CfgException(EnumCfgException.ErrorObjectNotFound,
							"Unable to found criteria with pid/lid=" +
					dependencyObjectUUID);
				}
			}
		} catch (FrameworkException e2) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e2, EnumCfgException.ErrorGetSetData);
		}

		// Retrieve information relative to criteria
		String[] lObjectsDetailLines = phrase.split("\n");
		String[] lObject = null;
		String critPhysicalId = null, logicalId = null, majorId = null, version = null,
				type = null;

		boolean isFeature = false, isOption = false;
		for (int i = 0; i < lObjectsDetailLines.length; i++) {
			// The -1 limit keeps trailing empty fields, so the fixed column indexes below stay
			// valid when the last selects are empty.
			lObject = lObjectsDetailLines[i].split("%", -1);
			type = lObject[0];
			// A business object line starts with type, name and revision, which dump prints before
			// the selects, so the selects begin at column 3 and columns 7 and 8 hold the kindof
			// flags.
			if (!useConnection) {
				critPhysicalId = lObject[3];
				logicalId = lObject[4];
				majorId = lObject[5];
				version =  lObject[6];
				isFeature = "TRUE".equalsIgnoreCase(lObject[7]);
				isOption = "TRUE".equalsIgnoreCase(lObject[8]);
			} else {
				// A connection line carries its four selects in columns 1 to 4, after the type
				// read from column 0; isFeature and isOption stay false.
				critPhysicalId =  lObject[1];
				logicalId =  lObject[2];
				majorId =  lObject[3];
				version =  lObject[4];
			}

			// The first line that is a feature, or whose physical id equals the uuid ignoring
			// case, is kept. A line matched only through its logical id is accepted only when its
			// type is a kind of configuration feature; otherwise critPhysicalId is cleared and the
			// next line is tried.
			if (isFeature || critPhysicalId.equalsIgnoreCase(dependencyObjectUUID)) {
				break;
			}
			critPhysicalId = null;
		}

		// Create criteria object
		if (null == critPhysicalId || critPhysicalId.isEmpty()) {
			// Reached when no line qualified, since every rejected line cleared critPhysicalId, or
			// when the kept line has an empty physical id.
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(EnumCfgException.ErrorObjectNotFound,
					"Unable to found criteria for uuid : " + dependencyObjectUUID);
		}
		
		short stepCounter = 0;		
		// isOption and lObject still hold the kept line because the loop broke on it. For an
		// option, the connection columns 9 to 13 become step 0 and the option itself step 1; a
		// feature or a connection gives a single element at step 0.
		if (isOption && !useConnection) {
			// Create option to be able to drive feature
			String type1 = lObject[9];
			String physicalid = lObject[10];
			String logicalid = lObject[11];
			String majorId1 = lObject[12];
			String version1 = lObject[13];
			Path.Element element = new Path.Element(stepCounter++, (short) 2, type1, physicalid, majorId1, logicalid,
					version1, false);
			pathElements.add(element);
		}

		// The second argument is 2 for a connection and 1 for a business object, as for the
		// option's connection element above.
		Path.Element crit = new Path.Element(stepCounter, useConnection ? ((short) 2) : ((short) 1), type, critPhysicalId, majorId, logicalId, version,
				false);
		pathElements.add(crit);

		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return pathElements;
	}
	
	/**
	 * Retrieve the business objects owning a semantic relation path ending on the given object
	 * @param context context
	 * @param iPathEnd object the semantic relation paths end with
	 * @param vplmRoleSemantics optional, role semantics the paths must have
	 * @return list of owning business objects
	 * @throws CfgException in case of error
	 */
	public static List<HolderBusExpression> retrievePointingObjectsBySR(Context context, HolderObjExpression iPathEnd, String vplmRoleSemantics) throws CfgException{
		ConfigTrace.TraceIn(CONFIG_TRACE_ENTITY_LEVEL_FILE, "retrievePointingObjectsBySR");
		ConfigTrace.Trace(CONFIG_TRACE_ENTITY_LEVEL_FILE, "vplmRoleSemantics : " + vplmRoleSemantics);
		// Queries SemanticRelation paths in every vault whose last element is the given holder's
		// physical id.
		PathQuery pQueryExtRequest = new PathQuery();
		pQueryExtRequest.setVaultPattern("*");
		pQueryExtRequest.setPathType("SemanticRelation");
		pQueryExtRequest.setCriterion(PathQuery.QueryKind.ENDS_WITH, Arrays.asList(iPathEnd.getPhysicalId(context)));

		StringList sr = new StringList();
		sr.add("attribute[RoleSemantics]");
		sr.add("owner.physicalid");
		sr.add("owner.type.admintype");

		PathQueryIterator iterator = null;
		List<HolderBusExpression> result = new ArrayList<>();
		try {
			// The finally block closes the iterator whether the loop ends normally or through any
			// exception thrown inside it.
			iterator = pQueryExtRequest.getIterator(context, sr, (short) 60, null, false);
			while (iterator.hasNext()) {
				PathWithSelect psSR = (PathWithSelect) iterator.next();
				String roleSemantics = psSR.getSelectData("attribute[RoleSemantics]");
				// A null vplmRoleSemantics accepts every path; otherwise the path's RoleSemantics
				// must be non-null and equal to it, case-sensitively.
				if (null == vplmRoleSemantics || (null != vplmRoleSemantics && null != roleSemantics && vplmRoleSemantics.equals(roleSemantics))) {
					String currentPhysicalId = psSR.getSelectData("owner.physicalid");
					String adminType = psSR.getSelectData("owner.type.admintype");
					// Paths whose owner physical id is missing or empty are skipped silently.
					if (null != currentPhysicalId && !currentPhysicalId.isEmpty()) {
						// Only owners whose admin type is "type", ignoring case, are wrapped as
						// business object holders; any other owner aborts the whole call with
						// ErrorObjectNotFound and drops the holders gathered so far.
						if ("type".equalsIgnoreCase(adminType)) {
							result.add(new HolderBusExpression(context, currentPhysicalId));
						} else {
							ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
							throw new CfgException(EnumCfgException.ErrorObjectNotFound,
									"Retrieved object pid isn't a bus : "
											+ currentPhysicalId);
						}
					}
				}
			}
		} catch (MatrixException e) {
			ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
			throw new CfgException(e, EnumCfgException.ErrorGetSetData);
		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}

		ConfigTrace.TraceOut(CONFIG_TRACE_ENTITY_LEVEL_FILE);
		return result;
	}

}
