package com.lanvebex.plm.config.webservices.utils;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import matrix.db.Context;

/** Service class to get the effectivity expression information for the
 * business objects passed.
 *
 *
 */

public class PublicConfigWebServicesHelper extends ConfigWebServicesHelper {

	private final static String		strTraceKey		= "ConfigWebServicesModeler";

	private final static String		EMPTY_STRING	= "";

	/**
	 * This function calls the MX api , ConfigNavListOfFilterables.getExpressions to get the effectivity expressions
	 * for the given set of business objects passed.
	 *
	 * @param i_context Matrix context provided
	 * @param i_arrFilterableObjs Business objects whose effectivity expressions are requested
	 * @param i_arrID IDs to report in the output, in the same order as i_arrFilterableObjs
	 * @param i_arrDomains The domains required for the expressions (Current, Projected etc)
	 * @param i_strTypeExpr The type of expression
	 * @param i_arrViewTypes The types of views required. (Backbone, Simplified , Basic etc for an Effectivity expression)
	 * @param i_strhasEffectivity "YES" to have the MX API include names
	 * @param i_mapExportCriteria Export criteria passed to the MX API
	 *
	 * @return Map<String , JsonOutputUtil> key of map being the ID of the business object,
	 * 						value holding its effectivity expressions and status
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, JsonOutputUtil> getEffectivityExpressions(Context i_context,
			List<Pair<INavBusConnection, Object>> i_arrFilterableObjs,
			List<Pair<String, String>> i_arrID,
			Vector<String> i_arrDomains,
			String i_strTypeExpr,
			Vector<String> i_arrViewTypes,
			String i_strhasEffectivity,
			Map<String, String> i_mapExportCriteria) throws Exception {
		ConfigTrace.TraceIn(strTraceKey, "getEffectivityExpressions");

		ConfigTrace.Trace(strTraceKey, "+===============================================================================+");
		ConfigTrace.Trace(strTraceKey, "|     PublicConfigWebServicesHelper.getEffectivityExpressions execution START         |");
		ConfigTrace.Trace(strTraceKey, "+===============================================================================+");

		// Keyed by the caller's ID, not the physical ID. One entry per instance collects
		// expressions across all domains and views.
		Map<String, JsonOutputUtil> mapPrimitiveResults = new HashMap<>();

		try {

			IConfigNavListOfFilterables oFilterables = null;
			String strInstancePID = null;
			List <String> vctInstancePid = null;
			String strTemp1 = null;
			String strTemp2 = null;
			IConfigExpressionServices.CfgDomain eDomain;
			EnumTypeExpr eType ;
			IConfigExpressionServices.CfgExpressionView eView ;
			boolean boolIncludeNames = false;
			String strInstance = null;
			PublicJsonOutputUtil jsonOutputUtil = null;
			// PhysicalID - ID map
			HashMap <String, String> mapInstancePhysicalidToIdMap = new HashMap<String, String>();
			// Only the keys of the pairs are used. The Object halves are ignored here.
			List <INavBusConnection> vctbusObjBusCon = i_arrFilterableObjs.stream().map(p -> p.getKey()).collect(Collectors.toList());
			vctInstancePid = i_arrID.stream().map(p -> p.getKey()).collect(Collectors.toList());

			// Prepare the Map of PhysicalID - ID
			for(int l = 0; l < i_arrFilterableObjs.size(); l++) {
				INavBusConnection instanceConnection = i_arrFilterableObjs.get(l).getKey();
				
				// Every connection must implement IOxIdentifiable, or the cast throws
				// ClassCastException. If two objects share a physical ID, the later ID wins.
				String strPhysicalID = ((IOxIdentifiable) instanceConnection).getOxid().getPhysicalid();
				// Entry l of i_arrID is paired with entry l of i_arrFilterableObjs, so both lists
				// must be index-aligned and i_arrID at least as long.
				String strID = i_arrID.get(l).getKey();

				ConfigTrace.Trace(strTraceKey, "Mapping - PhysicalID - " + strPhysicalID + "  with ID - "+ strID);

				mapInstancePhysicalidToIdMap.put(strPhysicalID , strID);
			}

			// Built once from all objects and reused for every domain and view call.
			oFilterables = ConfigFilterablesFactory.getConfigFilterablesFactory(i_context).createListOfFilterables(i_context, new ArrayList<>(vctbusObjBusCon));
			eType = EnumTypeExpr.TypeXML;

			// Only "TXT", in any case, selects the transformed form. Any other value gives XML,
			// and a null value throws NullPointerException.
			if (i_strTypeExpr.equalsIgnoreCase("TXT"))
				eType = EnumTypeExpr.TypeXSLTransformed;
			else
				eType = EnumTypeExpr.TypeXML;

			// Only "YES", in any case, turns names on. A null value throws NullPointerException.
			if (i_strhasEffectivity.equalsIgnoreCase("YES"))
				boolIncludeNames = true;

			for (int k = 0; k < i_arrDomains.size(); k++) {
				Map<String, List<String>> mapExprResult = null;
				// Reset for each domain. Once any instance reports a non-decouplable result, all
				// remaining views of this domain are queried, including for Variant.
				boolean bEffectivityIsNonDecouplable = false;
				String strDomain = i_arrDomains.get(k);

				eDomain = getCfgDomain(strDomain);

				for (int l = 0; l < i_arrViewTypes.size(); l++) {
					// arguments to pass to the getExpressions API
					String strViewType = i_arrViewTypes.get(l);

					eView = getCfgExpressionView(strViewType);
					ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Going to get expressions for Domain =" + strDomain +": View =" +strViewType);
					// call getExpression

					mapExprResult = oFilterables.getExpressions(i_context, eDomain, eType, eView, true,
							boolIncludeNames, i_mapExportCriteria);

					// A null result map adds nothing for this view. Instances left without an
					// entry get defaults at the end.
					if (null != mapExprResult) {

						Set<Map.Entry<String, List<String>>> entrySet = mapExprResult.entrySet();

						Iterator<Map.Entry<String, List<String>>> it = entrySet.iterator();

						Map.Entry<String, List<String>> entry = null;

						List<String> lstResultList = null;

						while (it.hasNext()) {
							entry = it.next();
							// The key is a physical ID and is mapped back to the caller's ID. A
							// physical ID missing from that mapping gives a null ID, which HashMap
							// accepts as a key.
							strInstancePID = entry.getKey();

							// Get the Instance ID corresponding to this instance PID
							strInstance = mapInstancePhysicalidToIdMap.get(strInstancePID);
							
							ConfigTrace.Trace(strTraceKey, "Got instance ID to be fill in output - " + strInstance + " for physicalID - " + strInstancePID);

							lstResultList = entry.getValue();

							// A null list leaves any earlier result for this instance unchanged.
							if (null != lstResultList) {

								// Index 0 holds the expression or an error message, and index 1
								// holds a status. "ERROR" in both means not filterable. "ERROR"
								// only at index 1 means an error. "Non Decouplable" means a
								// config-change expression, and any other status is treated as
								// decouplable.
								strTemp1 = lstResultList.get(0);
								strTemp2 = lstResultList.get(1);

								// if no expression is returned, report a failure for this instance

								if (strTemp1 == null ) {
									// The error and non-filterable branches start a fresh object,
									// replacing anything stored for this instance by earlier
									// domains or views.
									jsonOutputUtil = new PublicJsonOutputUtil();
									jsonOutputUtil.setStatus("ERROR");
									jsonOutputUtil.setErrorDetails("Failure while retriving effectvity for "+strInstance+" instance with domain "+strDomain +"and view "+strViewType);
								} else if (strTemp2.equalsIgnoreCase("ERROR") && strTemp1.equalsIgnoreCase("ERROR")) {
									jsonOutputUtil = new PublicJsonOutputUtil();
									jsonOutputUtil.setIsFilterable("NO");
								} else if (strTemp2.equalsIgnoreCase("ERROR"))
									jsonOutputUtil = (PublicJsonOutputUtil) getErrorObject(strInstance, strDomain, strViewType, lstResultList);
								else {
									ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Got expression for ID = " + strInstance + " or  Pid = " + strInstancePID + " : Domain = " + strDomain +": View =" +strViewType+" is "+strTemp1);
									if (strTemp2.equalsIgnoreCase("Non Decouplable")) {
										ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Effectivity is non-decouplable");
										bEffectivityIsNonDecouplable = true;
										// Reuses the stored object so results from several domains
										// and views collect in one entry. The cast holds because
										// this method only stores PublicJsonOutputUtil.
										if(mapPrimitiveResults.containsKey(strInstance)) {
											jsonOutputUtil = (PublicJsonOutputUtil) mapPrimitiveResults.get(strInstance);
										}
										else {
											jsonOutputUtil = new PublicJsonOutputUtil();
										}
										jsonOutputUtil.setHasEffectivity("YES");
										// Filed under ConfigChange plus the view, whatever the
										// domain. View "Backbone" gives key
										// "ConfigChange_Backbone", and a later domain with the
										// same view overwrites it.
										jsonOutputUtil.setExistingEffectivityExpression("ConfigChange", strViewType, strTemp1);
									} else {
										ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : Effectivity is decouplable");
										if(mapPrimitiveResults.containsKey(strInstance)) {
											jsonOutputUtil = (PublicJsonOutputUtil) mapPrimitiveResults.get(strInstance);
										}
										else {
											jsonOutputUtil = new PublicJsonOutputUtil();
										}
										// For Variant the view part is empty, so domain "Variant"
										// gives key "Variant_". Other domains use domain and view,
										// for example "Current_Backbone".
										jsonOutputUtil.setHasEffectivity("YES");
										//In case the domain is Variant need to add the view as empty string
										if (strDomain.equalsIgnoreCase("Variant"))
											jsonOutputUtil.setExistingEffectivityExpression(strDomain, EMPTY_STRING, strTemp1);
										else
											jsonOutputUtil.setExistingEffectivityExpression(strDomain, strViewType, strTemp1);

									}
								}
								mapPrimitiveResults.put(strInstance, jsonOutputUtil);
							}
						} // end of the entry set loop
					}

					// A decouplable Variant expression does not depend on the view: skip the remaining views
					if (!bEffectivityIsNonDecouplable && strDomain.equalsIgnoreCase("Variant")) {
						break;
					}
				} // Individual call to get multiple expressions per view loop.
			} // outer loop for the array of domains

			// Every requested ID gets an entry. An ID with no results returns defaults: status
			// SUCCESS, hasEffectivity NO, isFilterable YES.
			for (String strInstancePid : vctInstancePid) {
				if (!mapPrimitiveResults.containsKey(strInstancePid)) {
					JsonOutputUtil jsonOutputOnly = new PublicJsonOutputUtil();
					mapPrimitiveResults.put(strInstancePid, jsonOutputOnly);
				}
			}

			// Trace-only dump. Only the existing-expression map is printed, not the new
			// expressions or the flags.
			if ( ConfigTrace.areTracesOn( strTraceKey ))
			{
				Iterator<Map.Entry<String, JsonOutputUtil>> it2 = mapPrimitiveResults.entrySet().iterator();
				ConfigTrace.Trace(strTraceKey, "Printing the output Map START");
				while ( it2.hasNext())
				{
					Map.Entry<String, JsonOutputUtil> entryObj = it2.next();
					ConfigTrace.Trace(strTraceKey, "strInstancePid = "+entryObj.getKey());
					JsonOutputUtil oJsonObj = entryObj.getValue();
					Map<String,String> oMap = oJsonObj.getInternalMap();
					Iterator<Map.Entry<String, String>> it = oMap.entrySet().iterator();
					ConfigTrace.Trace(strTraceKey, "Traversing the internal Map");
					while ( it.hasNext())
					{
						Map.Entry<String, String> entryTemp = it.next();
						String key = entryTemp.getKey();
						String value = entryTemp.getValue();
						ConfigTrace.Trace(strTraceKey, "key = "+key);
						ConfigTrace.Trace(strTraceKey, "value = "+value);

					}
					ConfigTrace.Trace(strTraceKey, "*********************************************");
				}
				ConfigTrace.Trace(strTraceKey, "Printing the output Map DONE");
			}
		}
		catch (Exception e) {
			// TraceOut here balances TraceIn, because the TraceOut at the end is skipped when
			// rethrowing.
			ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}

		ConfigTrace.Trace(strTraceKey, "+=======================================================================================+");
		ConfigTrace.Trace(strTraceKey, "|           ConfigWebServicesHelper.getEffectivityExpressions execution END             |");
		ConfigTrace.Trace(strTraceKey, "+=======================================================================================+");

		ConfigTrace.TraceOut(strTraceKey);
		return mapPrimitiveResults;
	}

	/***
	 * This method prepares the JsonOutputUtil to be returned when an error in the getExpression API occurs
	 */
	private JsonOutputUtil getErrorObject(String i_strID, String i_strDomain, String i_strViewType, List<String> i_vctErr) {
		// hasEffectivity is always ERROR on the returned object. Status and details depend on the
		// message at index 0.
		ConfigTrace.TraceIn(strTraceKey, "getErrorObject");

		ConfigTrace.Trace(strTraceKey, "+===============================================================================+");
		ConfigTrace.Trace(strTraceKey, "|     ConfigWebServicesHelper.getErrorObject     |");
		ConfigTrace.Trace(strTraceKey, "+===============================================================================+");

		JsonOutputUtil jsonOutputUtil = new PublicJsonOutputUtil();
		jsonOutputUtil.setHasEffectivity("ERROR");
		// Exact, case-sensitive comparison. Any other message leaves status SUCCESS with no error
		// details, so only hasEffectivity marks the error.
		if ("Error while retrieving the expression of the effectivity".equals(i_vctErr.get(0))) {
			jsonOutputUtil.setStatus("ERROR");
			jsonOutputUtil.setErrorDetails("Failure while retrieving effectvity for "+i_strID+" instance with domain "+i_strDomain +"and view "+i_strViewType);
			ConfigTrace.Trace(strTraceKey, "ConfigWebServicesHelper.getEffectivityExpressions : "+i_strID +" --> Error while retrieving the expression of the effectivity");
		}
		ConfigTrace.TraceOut(strTraceKey);
		return jsonOutputUtil;
	}
}
