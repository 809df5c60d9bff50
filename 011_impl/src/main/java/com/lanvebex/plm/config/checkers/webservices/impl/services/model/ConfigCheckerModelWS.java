/*
 * Exposes a POST endpoint that runs the model check on a list of PIDs. The request body is parsed
 * into ModelArgs, and the tool named ConfigCheckerModel is fetched from the factory and given the
 * context and PIDs. A transaction is started if none is active, the tool executes in the requested
 * mode, and its JSON reports are returned with status 200. Any exception goes to the inherited
 * handleException, and the finally block closes the context whenever one was obtained.
 */
package com.lanvebex.plm.config.checkers.webservices.impl.services.model;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerAbstractRestService;
import com.lanvebex.plm.config.checkers.webservices.impl.services.model.args.ModelArgs;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

public class ConfigCheckerModelWS extends ConfigCheckerAbstractRestService {
	private static final String LOGGER = "ConfigCheckerTools";

	/***
	 * REST method specification : /models-by-ids
	 * 
	 * @param httpRequest
	 * @param inputJson
	 * @return
	 * @throws Exception
	 */
	@POST
	@Path( "/models-by-ids" )
	@Consumes( {
			"application/json", "application/ds-json"
	} )
	@Produces( {
			"application/json", "application/ds-json"
	} )
	public Response configCheckerModelsByPIDs( @Context HttpServletRequest httpRequest, String inputJson ) throws Exception {
		ConfigTrace.TraceIn( LOGGER, "configCheckerModelsByPIDs" );
		ConfigTrace.Trace( LOGGER, "Input: " + inputJson );

		matrix.db.Context context = null;

		try {
			context = getContext( httpRequest );

			// A body that is not valid JSON, or not a JSON object, makes readObject throw, which
			// lands in handleException before any tool is fetched.
			JsonReader jsonReader = Json.createReader( new StringReader( inputJson ) );
			JsonObject inputJsonObject = jsonReader.readObject();
			jsonReader.close();

			ModelArgs modelArgs = new ModelArgs.Builder().fromJsonObject( inputJsonObject ).build();

			IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory.getConfigCheckerTool( "ConfigCheckerModel" );
			configCheckerTool.setInputData( context, modelArgs.getPids(), null );

			// The tool runs inside a transaction: an active one is left as is, otherwise
			// context.start(true) opens one.
			if (!context.isTransactionActive()) {
				ConfigTrace.Trace( LOGGER, "The transaction is not already active, starting new one" );
				context.start( true );
			}

			ConfigTrace.Trace( LOGGER, "Execute the tool" );
			configCheckerTool.execute( context, modelArgs.getOperationMode() );

			String outputJson = configCheckerTool.createJsonReports().toString();
			ConfigTrace.Trace( LOGGER, "Output: " + outputJson );

			return Response.status( Response.Status.OK ).entity( outputJson ).build();

		} catch (Exception ex) {
			return handleException( context, ex );

		} finally {
			// context is still null when getContext itself threw, so this guard keeps the finally
			// block from throwing over the handled response.
			if (null != context) {
				context.close();
			}

			ConfigTrace.TraceOut( LOGGER );
		}
	}

}
