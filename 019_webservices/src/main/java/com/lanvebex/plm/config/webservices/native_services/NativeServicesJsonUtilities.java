package com.lanvebex.plm.config.webservices.native_services;

import com.lanvebex.plm.config.webservices.native_services.output.NativeServicesOutputBuilder;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

public class NativeServicesJsonUtilities
{
	private static final String strTraceKey = "ConfigWebServicesModeler";
	private JsonBuilderFactory factory = Json.createBuilderFactory(null);

	/**
	 * Get product configuration
	 * 
	 * @param context
	 *            the context
	 * @param pPhysicalIdList
	 *            physicalIds to put in the member array
	 * @return {@link JsonObjectBuilder} json builder with a member array holding one id object per physicalId
	 */
	public JsonObjectBuilder getProductConfInfoAsJsonBuilder(Context context, List<String> pPhysicalIdList)
	{
		try (ConfigTrace trace = ConfigTrace.getInstance(strTraceKey))
		{
			JsonObjectBuilder jsonObjectBuilder = factory.createObjectBuilder();

			// create jsonarrayobject to store node id
			JsonArrayBuilder jsonArrayBuilderId = factory.createArrayBuilder();

			// A null list throws here, and a null element fails JsonObjectBuilder.add. An empty
			// list yields {"member":[]}. For example, ["a","b"] yields
			// {"member":[{"id":"a"},{"id":"b"}]}.
			Iterator<String> iteratorNodeToProcess = pPhysicalIdList.iterator();
			while (iteratorNodeToProcess.hasNext())
			{
				String physicalId = iteratorNodeToProcess.next();

				// Create id json object
				JsonObjectBuilder jsonObjectNode = factory.createObjectBuilder();

				// add id object into array
				jsonObjectNode.add("id", physicalId);

				// add the jsonobject as json array
				jsonArrayBuilderId.add(jsonObjectNode.build());
			}

			jsonObjectBuilder.add("member", jsonArrayBuilderId.build());

			return jsonObjectBuilder;
		}
	}

	/**
	 * Reads the derivation policy of the revision type and returns the next node index for "xR
	 * State", together with the policy and version "1.0".
	 */
	public JsonObjectBuilder getComputedNodeInfoAsJsonBuilder(Context ctx) throws Exception
	{
		try (ConfigTrace trace = ConfigTrace.getInstance(strTraceKey))
		{
			String version = "1.0";

			// Selects the DerivationNodeParameters property value of the revision type, using "|"
			// as the dump separator between values.
			String cdPolicy = MqlUtil.mqlCommand(ctx, "print type $1 select $2 dump $3", new String[] { xRevisionStrings.revisionType, "property[DerivationNodeParameters].value", "|" });
			// Only a null result is rejected here. Any returned string, including one without the
			// expected content, is passed on to the policy parser.
			if (cdPolicy == null)
			{
				String errormessage = "Could not find nodeIndexComputationPolicy in the database";
				trace.trace(errormessage);
				throw new Exception("Error : " + errormessage);
			}
			trace.trace("Computation Policy for " + xRevisionStrings.revisionType + " : " + cdPolicy);

			// The same policy string both selects the tree-series services and is echoed in the
			// output, so the index and the reported policy always match.
			return NativeServicesOutputBuilder.getComputedNodeInfo_OutputBuilder(version, ConfigServicesToolbox.getTreeSeriesServicesFromComputationPolicy(xRevisionStrings.revisionType, cdPolicy).computeIndexForNodeCreation("xR State"), cdPolicy);
		}
	}// End of getComputedNodeInfoAsJsonBuilder
}
