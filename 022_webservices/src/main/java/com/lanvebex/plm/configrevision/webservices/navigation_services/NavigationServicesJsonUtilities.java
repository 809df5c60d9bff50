/*
 * Turns parsed navigation-service requests into JSON response builders for configuration
 * revisions. Each public method takes a Context and an argument object that has already been
 * validated. It traces entry, gets the configuration revision factory for that context, and
 * queries either one revision or the factory's revision services. The raw result maps then go to
 * NavigationServicesOutputBuilder, which produces the returned JsonObjectBuilder. No mutable state
 * is kept, so the methods can be called in any order on any instance, and failures are traced and
 * rethrown rather than turned into JSON.
 */
package com.lanvebex.plm.configrevision.webservices.navigation_services;

import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetConfigRevForListOfFilterables;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetContent;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.GetRelevantChanges;
import com.lanvebex.plm.configrevision.webservices.navigation_services.args.InstancesBelongToFrozenConfigRev;
import com.lanvebex.plm.configrevision.webservices.navigation_services.output.NavigationServicesOutputBuilder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.Pair;
import com.calnera.apps.modeler_services.TypeServices;

import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class NavigationServicesJsonUtilities 
{
	/**
	 * The argument classes use the same key string, so request parsing and processing trace under
	 * one channel.
	 */
	private static final String strTraceKey = "ConfigRevisionWebServicesModeler";
	
	public NavigationServicesJsonUtilities() { }
	
	/**
	 * Fetches the content of the revision named by configRevision, running only the lookups that
	 * GetContent's four flags ask for.
	 */
	public JsonObjectBuilder getContentAsJsonBuilder (Context context, GetContent inputGetContent) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "getContentAsJsonBuilder");
		JsonObjectBuilder jsonBuilder = null;
		
		try {
			ConfigTrace.Trace(strTraceKey, inputGetContent.toString());
			 
			IConfigurationRevisionFactory configurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
			// The revision is resolved from its physical id before any flag is examined, so this
			// lookup runs even when all four flags are false.
			IConfigurationRevision configurationRevision = configurationRevisionFactory.getConfigurationRevision(context, inputGetContent.getConfigRevisionPID());
			
			
			// Both maps stay null unless requested, and the output builder receives null for any
			// kind that was not asked for.
			Map contentByChanges = null;
			Map contentByInstances = null;
			
			// One change-based query serves both change flags, and either instance flag likewise
			// triggers the single instance-based query; e.g. contentByLocalChange Yes alone fills
			// contentByChanges and leaves contentByInstances null.
			if (inputGetContent.getContentByLocalChange() || inputGetContent.getContentByInheritedChange())
				contentByChanges = configurationRevision.getContentChangeBased(context);
			
			if (inputGetContent.getContentByLocalInstances() || inputGetContent.getContentByInheritedInstances())
				contentByInstances = configurationRevision.getContentInstanceBased(context);
			
			// Building Json Output object
			jsonBuilder = NavigationServicesOutputBuilder.getOutputBuilder_GetContent(context, inputGetContent, contentByChanges, contentByInstances);

		}
		catch (Exception e) {
			// The exit trace is written here before rethrowing because the TraceOut after the try
			// is skipped on the exception path.
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}
		
		ConfigTrace.TraceOut(strTraceKey);
		return jsonBuilder;
	}
	
	/**
	 * Lists the change actions relevant to a revision's structure, including implicit ones only
	 * when the request set implicitChangesRequired to Yes.
	 */
	public JsonObjectBuilder getRelevantChangesAsJsonBuilder (Context context, GetRelevantChanges inputGetRelevantChanges) throws Exception 
	{	
		ConfigTrace.TraceIn(strTraceKey, "getRelevantChangesAsJsonBuilder");
		JsonObjectBuilder jsonBuilder = null;

		try {
			String strVersion 				 = inputGetRelevantChanges.getVersion();
			String strConfigRevisionPID 	 = inputGetRelevantChanges.getConfigRevisionPID();
			boolean bImplicitChangesRequired = inputGetRelevantChanges.getImplicitChangesRequired();
			
			ConfigTrace.Trace(strTraceKey, inputGetRelevantChanges.toString());
			
			IConfigurationRevisionFactory configurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
			
			// The same boolean goes to the revision services here and, with the version, to the
			// output builder below, so the output matches the kind of query that was made.
			Map mapOfChangeActions =  configurationRevisionFactory.getConfigurationRevisionServices(context).getListOfChangeActionForStructure(context, strConfigRevisionPID, bImplicitChangesRequired);
			ConfigTrace.Trace(strTraceKey, "getListOfChangeActionForStructure() modeler API output - " + mapOfChangeActions);
									
			// Building Json Output object
			jsonBuilder = NavigationServicesOutputBuilder.getOutputBuilder_GetRelevantChanges(context, strVersion, bImplicitChangesRequired, mapOfChangeActions);
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			// Runs on success and failure alike, after the catch has logged the message and stack.
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return jsonBuilder;
	}
	
	/**
	 * Looks up the configuration revisions for the request's instance ids as given, without the
	 * type filtering that the frozen-revision method applies.
	 */
	public JsonObjectBuilder getConfigRevForMultipleFilterablesAsJsonbuilder (Context context, GetConfigRevForListOfFilterables inputGetConfigRevForListOfFilterables) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "getConfigRevForMultipleFilterablesAsJsonbuilder");
		JsonObjectBuilder jsonBuilder = null;
		
		try {
			ConfigTrace.Trace(strTraceKey, inputGetConfigRevForListOfFilterables.toString());
						
			IConfigurationRevisionFactory configurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
			
			// The result is traced only when non-null but is handed to the output builder either
			// way.
			Map mapOfConfigRev =  configurationRevisionFactory.getConfigurationRevisionServices(context).getListOfConfigRevisionForListOfInstances(context, inputGetConfigRevForListOfFilterables.getListOfInstances());
			
			// Tracing mapOfConfigRev - Only for debugging
			if (mapOfConfigRev != null)
				ConfigTrace.Trace(strTraceKey, "Result - " + mapOfConfigRev.toString());
			
			// Building Json Output object
			jsonBuilder = NavigationServicesOutputBuilder.getOutputBuilder_GetConfigRevForListOfFilterables(context, inputGetConfigRevForListOfFilterables.getVersion(), mapOfConfigRev);
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.TraceOut(strTraceKey);
			throw e;
		}

		ConfigTrace.TraceOut(strTraceKey);
		return jsonBuilder;
	}

	/**
	 * Reports which requested instances belong to a frozen configuration revision. The ids are
	 * first read back from the database with their type, and only those whose type is in the
	 * filterable list reach the frozen-revision query.
	 */
	public JsonObjectBuilder instancesBelongToFrozenConfigRevAsJsonBuilder (Context context, InstancesBelongToFrozenConfigRev inInstancesBelongToFrozenConfigRev) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "instancesBelongToFrozenConfigRevAsJsonBuilder");
		JsonObjectBuilder jsonBuilder = null;
		
		try {
			String strVersion 				 = inInstancesBelongToFrozenConfigRev.getVersion();
			String arrayOfInstancePIDs[] 	 = inInstancesBelongToFrozenConfigRev.getArrayOfInstancePIDs();
			
			ConfigTrace.Trace(strTraceKey, inInstancesBelongToFrozenConfigRev.toString());
			
			// It first keeps only the instances whose type is filterable.
			List<String> lInstancePhysicalIds = new ArrayList<String>();
			// These two selectable names are the keys read back from each RelationshipWithSelect
			// below, so they must match exactly.
			StringList strListSelectParams = new StringList();
			strListSelectParams.add("physicalid");
			strListSelectParams.add("type");
			
			List<String> filterableList = TypeServices.getListOfAllFilterableTypes(context);
			
			for (Iterator iterator = Relationship.getSelectRelationshipData(context, arrayOfInstancePIDs, strListSelectParams).iterator(); iterator.hasNext();) {
				RelationshipWithSelect relWithSelect = (RelationshipWithSelect) iterator.next();
				String strPhysicalID = relWithSelect.getSelectData("physicalid");
				String strInstOrEBOMType = relWithSelect.getSelectData("type");
				
				// Filtering
				ConfigTrace.Trace(strTraceKey, "strPhysicalID - " + strPhysicalID + ", strInstOrEBOMType - " + strInstOrEBOMType);
				
				// Example: for resources [r1, r2] where r2's type is not filterable, only r1 is
				// kept; an entry whose physicalid is null or empty is also dropped.
				if (strPhysicalID != null && !strPhysicalID.isEmpty() && filterableList.contains(strInstOrEBOMType))
					lInstancePhysicalIds.add(strPhysicalID);
			}
			
			// Block to fetch frozen config rev for given list of instances.
			IConfigurationRevisionFactory configurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
			
			// Only the filtered list is queried, yet the output builder still receives the full
			// original id array, so it gets every requested id alongside a map built from the
			// filterable subset.
			Map mapOfConfigRev =  configurationRevisionFactory.getConfigurationRevisionServices(context).getListOfFrozenConfigRevisionForListOfInstances(context, lInstancePhysicalIds);
			
			// Tracing mapOfConfigRev - Only for debugging
			ConfigTrace.Trace(strTraceKey, "getListOfFrozenConfigRevisionForListOfInstances() modeler API output - " + mapOfConfigRev.toString());
			
			
			// Building Json Output object
			jsonBuilder = NavigationServicesOutputBuilder.getOutputBuilder_InstancesBelongToFrozenConfigRev(context, strVersion, arrayOfInstancePIDs, mapOfConfigRev);
		}
		catch (Exception e) {
			ConfigTrace.Trace(strTraceKey, "ERROR - " + e.getMessage());
			ConfigTrace.Trace(strTraceKey, e);
			throw e;
		}
		finally {
			ConfigTrace.TraceOut(strTraceKey);
		}
		
		return jsonBuilder;
	}
	
	/**
	 * Collects the filter of each configuration revision in the pair's value set, keyed by
	 * revision id, and passes the pair's key unchanged to the output builder.
	 */
	public JsonObjectBuilder getNextGenFilterAsJsonbuilder (Context context, Pair<String, Set<String>> pNextGenFilterInfo) throws Exception
	{
		ConfigTrace.TraceIn(strTraceKey, "getNextGenFilterAsJsonbuilder");
		JsonObjectBuilder jsonBuilder = null;
		try {
		
		ConfigTrace.Trace(strTraceKey, "Key - " + pNextGenFilterInfo.getKey() + " , Value - " + pNextGenFilterInfo.getValue().toString());
		
		IConfigurationRevisionFactory configurationRevisionFactory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
		
		Map <String, String> mapOfNextGenFilters = new HashMap<String, String>();
		
		// Each id costs one revision lookup and one filter read; because the ids come from a Set,
		// every map key is distinct.
		for (String strConfigRevisionPID : pNextGenFilterInfo.getValue()) {
			IConfigurationRevision configurationRevision = configurationRevisionFactory.getConfigurationRevision(context, strConfigRevisionPID);
			
			String strNextGenFitler = configurationRevision.getFilter(context);
			// A revision with no filter gets this warning text instead, so the map never holds
			// null values; e.g. {A, B} with A undefined maps A to the warning and B to its filter.
			if (strNextGenFitler == null)
				strNextGenFitler = "WARNING - NextGenFilter is not yet defined.";
			
			mapOfNextGenFilters.put(strConfigRevisionPID, strNextGenFitler);		
		}
		
		// Tracing mapOfNextGenFilters for debugging.
		ConfigTrace.Trace(strTraceKey, "Result - " + mapOfNextGenFilters.toString());
		
		// Building Json Output object
		jsonBuilder = NavigationServicesOutputBuilder.getOutputBuilder_GetNextGenFilter(context, pNextGenFilterInfo.getKey(), mapOfNextGenFilters);
		
		}
		finally {
			// With no catch here, an exception reaches the caller directly after this exit trace.
			ConfigTrace.TraceOut(strTraceKey);
		}
		return jsonBuilder;
	}
}
