/*
 * Exposes the authoring operations as POST endpoints under /authoringServices, each reading a JSON
 * body and returning JSON. Every endpoint traces the raw input and obtains an authenticated
 * platform context with its application set to VPLM. It then parses the body into its argument
 * object, starts a transaction, runs the operation through JsonUtilities, commits, and returns the
 * result with status 200. Any exception goes to abortContext, is traced, and becomes an error JSON
 * with status 400. The context is shut down in finally on both paths.
 */
package com.lanvebex.plm.configxrevision.webservices.authoring_services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.configxrevision.webservices.JsonUtilities;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.AllocateToXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.AttachExistingXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.CreateXRevision;
import com.lanvebex.plm.configxrevision.webservices.authoring_services.args.DeallocateFromXRevision;
import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesConstants;
import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesErrorUtils;
import com.lanvebex.plm.configxrevision.webservices.utils.ConfigXRevisionServicesUtils;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * Joined to the application path, the create endpoint answers at
 * /resources/modeler/configXRevision/authoringServices/create relative to the web application
 * root.
 */
@Path("/authoringServices")
public class ConfigXRevisionAuthoringWebServices extends RestService {

	/**
	 * Entry point into the operation logic, building the JsonObject that each endpoint serializes.
	 */
	JsonUtilities jsonUtilitiesObj = new JsonUtilities();
	/**
	 * Turns an exception message into the error body returned with status 400.
	 */
	ConfigXRevisionServicesErrorUtils xRevisionErrorUtils = new ConfigXRevisionServicesErrorUtils();
	/**
	 * Supplies the transaction start, commit and abort and the context shutdown used around every
	 * call.
	 */
	ConfigXRevisionServicesUtils xRevisionUtils = new ConfigXRevisionServicesUtils();
	
	/**
	 * Creates an xRevision graph on the reference named in the body, which CreateXRevision parses
	 * into a version and a reference PID.
	 */
	@POST
    @Path("/create")
    @Consumes({ "application/json", "application/ds-json" })
    @Produces({ "application/json", "application/ds-json" })
    public Response createXRevision(@Context HttpServletRequest req, String inputJson) throws Exception {

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "createXRevision");

		// The whole request body is traced before anything else, so even unparsable input is
		// recorded.
		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Input Json Object - " + inputJson);
		// Declared outside the try so the catch and finally can reach whatever context was
		// obtained. It stays null if getContext throws.
		matrix.db.Context context = null;
		String outputJson = "";
		
        try {

            context = getContext(req, false);
            
            // Parsing happens before the transaction starts, so malformed input fails without
            // opening one, yet it still goes through abortContext in the catch.
            CreateXRevision createXRevObj = new CreateXRevision(context, inputJson);

            xRevisionUtils.startTransaction(context);
            
            JsonObject js = jsonUtilitiesObj.createXRevision(context,createXRevObj);

            // Commit comes only after the operation returns, so any failure inside it reaches the
            // catch before a commit.
            xRevisionUtils.commitTransaction(context);
            
            // Serialized after the commit, and the 200 response carries exactly this text.
            outputJson = js.toString();
         
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Output Json Object - " + outputJson);
            
            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_200).entity(outputJson).build();

        } catch (Exception e) {
        	
        	// Called for every failure, including ones raised by getContext or by parsing before
        	// any transaction was started.
        	xRevisionUtils.abortContext(context);

        	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);     	

        	// Only the message reaches the client, so a localized message chosen by the authoring
        	// helper ends up in this body.
        	JsonObject err = xRevisionErrorUtils.getErrorJson(context, e.getMessage());

            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_400).entity(err.toString()).build();
            
        } finally {
            // Runs on success and failure alike, after the response object has been built.
            xRevisionUtils.shutDownContext(context);
            ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
        }
    }
	
	/**
	 * Replaces allocations for the element PIDs in the body within one transaction, so a failure
	 * on any element ends in abortContext for the whole request.
	 */
	@POST
    @Path("/allocation")
    @Consumes({ "application/json", "application/ds-json" })
    @Produces({ "application/json", "application/ds-json" })
    public Response allocateToXRevision(@Context HttpServletRequest req, String inputJson) throws Exception {

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "allocateToXRevision");

		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Input Json Object - " + inputJson);
		matrix.db.Context context = null;
		String outputJson = "";
		
        try {

            context = getContext(req, false);
            
            AllocateToXRevision allocateToXRevObj = new AllocateToXRevision(context, inputJson);

            xRevisionUtils.startTransaction(context);
            
            JsonObject js = jsonUtilitiesObj.allocateToXRevision(context,allocateToXRevObj);

            xRevisionUtils.commitTransaction(context);
            
            outputJson = js.toString();
         
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Output Json Object - " + outputJson);
            
            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_200).entity(outputJson).build();

        } catch (Exception e) {
        	
        	xRevisionUtils.abortContext(context);

        	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);     	

        	JsonObject err = xRevisionErrorUtils.getErrorJson(context, e.getMessage());

            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_400).entity(err.toString()).build();
            
        } finally {
            xRevisionUtils.shutDownContext(context);
            ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
        }
    }
	
	/**
	 * Removes the listed allocations for each element PID in the body, following the same
	 * transaction and error path as the other endpoints.
	 */
	@POST
    @Path("/deallocation")
    @Consumes({ "application/json", "application/ds-json" })
    @Produces({ "application/json", "application/ds-json" })
    public Response deallocateFromXRevision(@Context HttpServletRequest req, String inputJson) throws Exception {

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "deallocateFromXRevision");

		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Input Json Object - " + inputJson);
		matrix.db.Context context = null;
		String outputJson = "";
		
        try {

            context = getContext(req, false);
            
            DeallocateFromXRevision createXRevObj = new DeallocateFromXRevision(context, inputJson);

            xRevisionUtils.startTransaction(context);
            
            JsonObject js = jsonUtilitiesObj.deallocateFromXRevision(context,createXRevObj);

            xRevisionUtils.commitTransaction(context);
            
            outputJson = js.toString();
         
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Output Json Object - " + outputJson);
            
            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_200).entity(outputJson).build();

        } catch (Exception e) {
        	
        	xRevisionUtils.abortContext(context);

        	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);     	

        	JsonObject err = xRevisionErrorUtils.getErrorJson(context, e.getMessage());

            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_400).entity(err.toString()).build();
            
        } finally {
            xRevisionUtils.shutDownContext(context);
            ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
        }
    }
	
	/**
	 * Attaches existing graphs to references in one transaction. A null result for any pair raises
	 * the attach-failed error, which reaches the client as a 400.
	 */
	@POST
    @Path("/attachExistingXRevision")
    @Consumes({ "application/json", "application/ds-json" })
    @Produces({ "application/json", "application/ds-json" })
    public Response attachExistingXRevision(@Context HttpServletRequest req, String inputJson) throws Exception {

		ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "attachExistingXRevision");

		ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Input Json Object - " + inputJson);
		matrix.db.Context context = null;
		String outputJson = "";
		
        try {

            context = getContext(req, false);
            
            AttachExistingXRevision attachExistingObj = new AttachExistingXRevision(context, inputJson);

            xRevisionUtils.startTransaction(context);
            
            JsonObject js = jsonUtilitiesObj.attachExistingXRevision(context,attachExistingObj);

            xRevisionUtils.commitTransaction(context);
            
            outputJson = js.toString();
         
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Output Json Object - " + outputJson);
            
            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_200).entity(outputJson).build();

        } catch (Exception e) {
        	
        	xRevisionUtils.abortContext(context);

        	ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);     	

        	JsonObject err = xRevisionErrorUtils.getErrorJson(context, e.getMessage());

            return Response.status(ConfigXRevisionServicesConstants.HTTP_STATUS_400).entity(err.toString()).build();
            
        } finally {
            xRevisionUtils.shutDownContext(context);
            ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
        }
    }

	
	
	/**
	 * Wraps getAuthenticatedContext and forces the context's application to VPLM before any
	 * operation runs, and every endpoint shown passes bypass as false. A null context is returned
	 * as is, without the application check.
	 */
	public matrix.db.Context getContext(HttpServletRequest req, boolean bypass) throws Exception {

        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getContext");

        matrix.db.Context iCtx = null;

        try {

            iCtx = getAuthenticatedContext(req, bypass);

            if (iCtx != null) {
                // Comparing against the literal first also covers a null application, which is
                // then replaced with VPLM.
                if (!"VPLM".equals(iCtx.getApplication()))
                {
                    ConfigTrace.Trace("ConfigXRevisionWebServicesModeler",
                            "Context was not valid. Setting it to valid value \"" +"VPLM" + "\"");
                    iCtx.setApplication("VPLM");
                }
            }
        } catch (Exception e) {
            // Only the message is traced here. The exception is rethrown so the endpoint's catch
            // aborts and returns a 400.
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e.getMessage());
            throw e;
        } finally {
            ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
        }

        return iCtx;

    }
	
}
