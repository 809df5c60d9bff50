/*
 * Builds the JSON responses for two xRevision navigation queries. Each method reads the version
 * and element PIDs from its parsed argument object, resolves all PIDs to graph elements in one
 * batch call on the graph factory, and collects scopes or allocations. It then passes the results
 * to ConfigNavigationServicesOutputBuilder, whose builder is returned. Each call is bracketed by
 * TraceIn and TraceOut, and any exception is traced and rethrown unchanged.
 */
package com.lanvebex.plm.configxrevision.webservices.navigation_services;

import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.args.GetAllocationsForXRevision;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.args.GetScopesFromXRevision;
import com.lanvebex.plm.configxrevision.webservices.navigation_services.output.ConfigNavigationServicesOutputBuilder;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphElement;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class NavigationServicesJsonUtilities {

	/**
	 * Shared by all instances and created once with no configuration, so every builder in this
	 * class comes from the same factory.
	 */
	private static 	JsonBuilderFactory JsonBuilderFactoryObj = Json.createBuilderFactory(null);
	
	/**
	 * Turns the collected results and error codes into the response builders returned by both
	 * methods.
	 */
	ConfigNavigationServicesOutputBuilder xRevisionOutputBuilder = new ConfigNavigationServicesOutputBuilder();

	/**
	 * This method is used to get the scope defined on a XRevision Element
	 */
	public JsonObjectBuilder getScopesFromXRevision(matrix.db.Context context, GetScopesFromXRevision getScopesFromXRevision) throws Exception{

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getScopesFromXRevision");

		//Initializing the response object
		JsonObjectBuilder scopeResponseJobObj = JsonBuilderFactoryObj.createObjectBuilder();
		try {
			String version = getScopesFromXRevision.getVersion();
			Set<String> xRevElementPIDs = getScopesFromXRevision.getXRevisionElementPIDs();
			// The lookup below uses the map retrieved from xRevElementPIDs, so this element is
			// only found if its PID is also in that set.
			String xRevisionGraphElementPID = getScopesFromXRevision.getXRevisionGraphElementPID();

			//Retrieve the object based on the PID received in input
			Map<String, IxRevisionGraphElement> pidToXRevisionElement = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphElements(context, xRevElementPIDs);
			
			// Stays empty when the element is not found, so the output gets an empty scope map
			// together with error code 105.
			Map<String,String> scopeList = new HashMap<>();
			IxRevisionGraphElement xRevisionElementObj = pidToXRevisionElement.get(xRevisionGraphElementPID);
			String errorCode = "";
			String errorMessage = "";
			// A missing element is reported in the response with a localized message rather than
			// thrown.
			if(xRevisionElementObj == null) {
				errorCode = "105";
				errorMessage = EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDNotValid");
			}
			else {
				// The scope is read from the graph master that owns the element, not from the
				// element itself.
				IxRevisionGraphMaster xRevGraphObj = xRevisionElementObj.getGraphMaster(context);

				//Get the Scopes on the XRevision Graph Element
				scopeList = xRevGraphObj.getScope(context);
			}

			// On success errorCode and errorMessage are still empty strings.
			scopeResponseJobObj = xRevisionOutputBuilder.getOutput_GetScopesFromXRevision(context, version, scopeList, errorCode, errorMessage);
		}
		catch (Exception ex) {
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", ex);
			throw ex;
		} finally
		{
		    ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
		}

		return scopeResponseJobObj;

	}

	/**
	 * This method is used to get the list of allocations for a XRevision Element
	 * @throws Exception 
	 */
	public JsonObjectBuilder getAllocationsForXRevision(matrix.db.Context context, GetAllocationsForXRevision getAllocationsForXRevision) throws Exception{

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getAllocationsForXRevision");

		//Initializing the response object
		JsonObjectBuilder allocationsForXRevisionResponseObj = JsonBuilderFactoryObj.createObjectBuilder();
		try {

			String version = getAllocationsForXRevision.getVersion();
			Set<String> xRevElementPIDs = getAllocationsForXRevision.getXRevisionElementPIDs();

			//Retrieve the object based on the PID received in input
			Map<String, IxRevisionGraphElement> pidToXRevisionElement = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphElements(context, xRevElementPIDs);
			
			//Holds an error pair for unknown PIDs, otherwise the allocations of the element
			Map allocationResult = new HashMap();
			
			// Walks the requested PIDs rather than the retrieved map, so every requested PID gets
			// an entry even when it could not be resolved.
			for (Iterator<String> iterator = xRevElementPIDs.iterator(); iterator.hasNext();) {
				String xRevisionElementId = iterator.next();
				IxRevisionGraphElement xRevisionElementObj = pidToXRevisionElement.get(xRevisionElementId);
				if(xRevisionElementObj == null) {
					// Because the map is raw, its values are either a Pair or a List<String>; for
					// requested PIDs {A, B} with only A found, the map holds A mapped to A's
					// allocations and B mapped to the Pair of "117" and the message.
					Pair pair = new Pair("117",EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.XRevisionElementPIDNotValid"));
					allocationResult.put(xRevisionElementId, pair);
				}
				else {
					//Get allocations for the XRevision element
					List<String> allocations = xRevisionElementObj.getAllocations(context);

					allocationResult.put(xRevisionElementId, allocations);
				}
			}
			// The whole mixed map of found and unknown PIDs is formatted in a single call.
			allocationsForXRevisionResponseObj = xRevisionOutputBuilder.getOutput_GetAllocationsForXRevision(context, version, allocationResult);
		}
		catch (Exception ex) {
			// Nothing is returned on failure; the exception is traced and rethrown to the caller.
			ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", ex);
			throw ex;
		} finally
		{
		    ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
		}

		return allocationsForXRevisionResponseObj;

	}
}
