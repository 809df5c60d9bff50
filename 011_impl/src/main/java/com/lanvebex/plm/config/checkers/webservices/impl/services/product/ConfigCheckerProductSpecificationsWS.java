package com.lanvebex.plm.config.checkers.webservices.impl.services.product;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.product.args.ProdSpecificationsAllArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.product.args.ProdSpecificationsByPIDsArgs;
import com.lanvebex.plm.config.checkers.webservices.impl.services.product.output.ProductAllOutBuilder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

/**
 * <b>Class is the first entry in the WebService. Call transferred to this class
 * from here. </b><BR>
 * 
 * RestFull interface is defined using the JAX-RS API (Json for data exchange).
 * 
 */
public class ConfigCheckerProductSpecificationsWS extends ConfigCheckerAbstractRestService {
	private static final String LOGGER = "ConfigCheckerTools";

	/**
	 * <b>Product Specifications by PIDs webservice.</b><BR>
	 * Retrieve the input json and start the execution to get the output json.</BR>
	 * 
	 * @param inputJsonString : input json string as post json body
	 * @param httpRequest     : HttpServletRequest
	 * @return - Response of the tool
	 * @throws Exception {@link Exception}
	 */
	@POST
	@Path("/product-specifications-by-ids")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response configCheckerProductSpecificationsByPIDs(@Context HttpServletRequest httpRequest,
			String inputJsonString) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "configCheckerProductSpecificationsByPIDs");
		ConfigTrace.Trace(LOGGER, "Input: " + inputJsonString);
		// Stays null if getContext throws. Then finally closes nothing and handleException
		// receives null.
		matrix.db.Context cntx = null;
		try {
			cntx = getContext(httpRequest);

			// The body must be a single JSON object. readObject throws on an array or malformed
			// text, and the catch below turns that into the error response.
			JsonReader jsonReader = Json.createReader(new StringReader(inputJsonString));
			JsonObject jsonObject = jsonReader.readObject();
			jsonReader.close();

			ProdSpecificationsByPIDsArgs args = new ProdSpecificationsByPIDsArgs.Builder().fromJsonObject(jsonObject)
					.build();

			// The tool is fetched by name on every call. The same name labels the empty report
			// built by ProductAllOutBuilder.
			final IConfigCheckerTool checkerTool = ConfigCheckerToolsFactory
					.getConfigCheckerTool("ConfigCheckerProductConfiguration");
			checkerTool.setInputData(cntx, args.getPids(), null);
			ConfigTrace.Trace(LOGGER, "Execute the tool");
			checkerTool.execute(cntx, args.getOperationMode());
			// Serialized to a String here, before finally closes the context the tool ran with.
			String response = checkerTool.createJsonReports().toString();

			ConfigTrace.Trace(LOGGER, "Output: " + response);
			return Response.status(Response.Status.OK).entity(response).build();
		} catch (Exception e) {
			return this.handleException(cntx, e);
		} finally {
			// Runs on success and after handleException, so the context is closed on every path.
			if (cntx != null) {
				cntx.close();
			}
			ConfigTrace.TraceOut(LOGGER);
		}
	}

								/**
								 * <b>Product Specifications All webservice.</b><BR>
								 * Retrieve the input json and start the execution to get the output json.</BR>
								 * 
								 * @param inputJsonString : input json string as post json body
								 * @param httpRequest     : HttpServletRequest
								 * @param page            : page number
								 * @param limit           : limit of the list
								 * @return - Response of the tool
								 * @throws Exception {@link Exception}
								 */
								@POST
								@Path("/product-specifications-all")
								@Consumes({ "application/json", "application/ds-json" })
								@Produces({ "application/json", "application/ds-json" })
								public Response configCheckerProductSpecificationsAll(@Context HttpServletRequest httpRequest,
										String inputJsonString, @DefaultValue("0") @QueryParam("page") String page,
										@DefaultValue("0") @QueryParam("limit") String limit) throws Exception {
									// page and limit arrive as raw strings and default to "0".
									// They are parsed and checked in
									// ProdSpecificationsAllArgs.Builder.
									ConfigTrace.TraceIn(LOGGER, "configCheckerProductSpecificationsAll");
									ConfigTrace.Trace(LOGGER, "Input: " + inputJsonString);
									matrix.db.Context cntx = null;
									try {
										cntx = getContext(httpRequest);

										JsonReader jsonReader = Json.createReader(new StringReader(inputJsonString));
										JsonObject jsonObject = jsonReader.readObject();
										jsonReader.close();

										ProdSpecificationsAllArgs args = new ProdSpecificationsAllArgs.Builder()
												.fromJsonObjectAndQueryParams(jsonObject, page, limit).build();

										// Querying, filtering and paging happen in
										// ProductAllOutBuilder with this same context. toString
										// completes before the context is closed.
										String response = ProductAllOutBuilder.exportOutput(args, cntx).toString();

										ConfigTrace.Trace(LOGGER, "Output: " + response);
										return Response.status(Response.Status.OK).entity(response).build();
									} catch (Exception e) {
										return this.handleException(cntx, e);
									} finally {
										if (cntx != null) {
											cntx.close();
										}
										ConfigTrace.TraceOut(LOGGER);
									}
								}

}
