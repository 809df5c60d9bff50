/*
 * Two POST endpoints that attach a configuration context to a configurable or detach one from it.
 * Each opens a transactional context with getContext, reads the JSON body with Jackson into an
 * input bean, and converts it to service arguments. It then calls the service from
 * ConfigurableServicesFactory, exports the resulting configurable through the bean export visitor,
 * and writes it back as JSON. Any exception goes to handleException, which aborts the transaction
 * and builds the error response. The finally block closes the context on both paths, after any
 * error response has been built.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.AttachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.DetachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.configurable.InAttachContext;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.configurable.InDettachContext;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.OutDettachContext;
import com.lanvebex.plm.config.as_stream.itf.beans.results.configurable.DetachContextResults;
import com.lanvebex.plm.config.as_stream.itf.enums.BlackBoxStatus;
import com.lanvebex.plm.config.as_stream.itf.factories.BeanExportVisitorFactory;
import com.lanvebex.plm.config.as_stream.itf.factories.ConfigurableServicesFactory;
import com.lanvebex.plm.config.as_stream.webservices.impl.builders.ConfigurableAsStreamArgsBuilder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

@Path("/configurable")
public class ConfigurableAsStreamWebServices extends ConfigAbstractAsStreamWebServices {

	private static final String LOGGER = "CfgExprAsStreamModeler";

	@Path("/attach")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response attachConfigurationContext(@Context HttpServletRequest request, String anInput) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "attachContext");
		ConfigTrace.Trace(LOGGER, "Input: " + anInput);
		String toExport = null;
		matrix.db.Context localContext = null;
		// getContext sits inside the try, so an authentication failure also becomes a JSON error
		// response, with localContext still null.
		try {
			localContext = getContext(request);
			ObjectMapper aMapper = new ObjectMapper();
			// Malformed or mistyped input fails here with a Jackson exception, which
			// handleException turns into a parameter error naming the offending field when the
			// error has a path.
			InAttachContext inAttachContext = aMapper.readValue(anInput, InAttachContext.class);
			AttachContextArgs attachContextArgs = ConfigurableAsStreamArgsBuilder.buildAttachContextArgs(inAttachContext);
			IConfigurable returnedConfigurable = ConfigurableServicesFactory.createContextAttacher().attachContext(attachContextArgs).getConfigurable();
			ExportedConfigurable outConfigurable = returnedConfigurable.export(BeanExportVisitorFactory.createBeanExportVisitor(), ExportedConfigurable.class);
			toExport = aMapper.writeValueAsString(outConfigurable);
			ConfigTrace.Trace(LOGGER, "Output: " + toExport);
		} catch (Exception e) {
			// Returning from the catch still runs finally, so the context is closed only after
			// handleException has aborted its transaction.
			return handleException(localContext, e);
		} finally {
			if (localContext != null) {
				localContext.close();
			}

			ConfigTrace.TraceOut(LOGGER);
		}
		// Reached only when no exception occurred, so toExport holds the serialized configurable.
		return Response.status(Response.Status.OK).entity(toExport).build();
	}

	@Path("/detach")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response detachConfigurationContext(@Context HttpServletRequest request, String anInput) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "detachContext");
		ConfigTrace.Trace(LOGGER, "Input: " + anInput);
		String toExport = null;
		matrix.db.Context localContext = null;
		try {
			localContext = getContext(request);
			ObjectMapper aMapper = new ObjectMapper();
			InDettachContext inDettachContext = aMapper.readValue(anInput, InDettachContext.class);
			DetachContextArgs dettachContextArgs = ConfigurableAsStreamArgsBuilder.buildDettachContextArgs(inDettachContext);
			DetachContextResults dettachContextResults = ConfigurableServicesFactory.createContextDetacher().detachContext(dettachContextArgs);
			OutDettachContext anOutDettachContext = new OutDettachContext();
			// An empty optional means nothing is left to configure after the detach. The client is
			// then told TO_REMOVE and configurable stays unset in the output; otherwise the
			// updated configurable is exported with TO_UPDATE.
			Optional<IConfigurable> aConfigurable = dettachContextResults.getOptionalConfigurable();
			if(aConfigurable.isPresent()) {
				anOutDettachContext.blackBoxStatus = BlackBoxStatus.TO_UPDATE;
				anOutDettachContext.configurable = aConfigurable.get().export(BeanExportVisitorFactory.createBeanExportVisitor(), ExportedConfigurable.class);
			}else {
				anOutDettachContext.blackBoxStatus = BlackBoxStatus.TO_REMOVE;
				
			}
					
			toExport = aMapper.writeValueAsString(anOutDettachContext);
			ConfigTrace.Trace(LOGGER, "Output: " + toExport);
		} catch (Exception e) {
			// Unlike attach, the message is traced here before the exception is handed to
			// handleException.
			ConfigTrace.Trace(LOGGER, "Error: " + e.getMessage());
			return handleException(localContext, e);
		} finally {
			if (localContext != null) {
				localContext.close();
			}

			ConfigTrace.TraceOut(LOGGER);
		}
		return Response.status(Response.Status.OK).entity(toExport).build();
	}
}
