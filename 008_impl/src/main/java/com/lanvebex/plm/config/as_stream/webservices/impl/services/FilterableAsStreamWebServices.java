/*
 * Exposes five JSON POST endpoints under /filterable that set, unset or read effectivity
 * expressions on filterable objects. Every endpoint follows one pattern: open a database context
 * from the HTTP request, parse the body with Jackson into an input bean, and turn it into service
 * arguments through FilterableAsStreamArgsBuilder. It then calls a service made by
 * FilterableServicesFactory for that context, serializes the result and returns it with status
 * 200. Failures go to the inherited handleException, and the context is closed in finally whatever
 * the outcome.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.GetExpressionsArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.SetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.filterable.UnsetExpressionArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable.InGetExpressions;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable.InSetExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.filterable.InUnsetExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.OutExpressionWithIndex;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.OutGetExpressions;
import com.lanvebex.plm.config.as_stream.itf.factories.FilterableServicesFactory;
import com.lanvebex.plm.config.as_stream.webservices.impl.builders.FilterableAsStreamArgsBuilder;
import com.lanvebex.plm.config.as_stream.webservices.impl.export.FilterableAsStreamExport;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * Resource root for the endpoints below; getContext and handleException come from
 * ConfigAbstractAsStreamWebServices.
 */
@Path("/filterable")
public class FilterableAsStreamWebServices extends ConfigAbstractAsStreamWebServices {

	/**
	 * Trace channel name, the same string BeanExportVisitor uses.
	 */
	private static final String LOGGER = "CfgExprAsStreamModeler";

	@POST
	@Path("/setVariant")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response setVariant(@Context HttpServletRequest request, String inputDTO) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "setVariant");
		// The raw request body is logged before parsing, so it appears even when parsing later
		// fails.
		ConfigTrace.Trace(LOGGER, "Input: " + inputDTO);
		// Declared outside the try so the finally block can close it; it stays null if getContext
		// throws.
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			// A fresh mapper per call; it both parses the request and serializes the response.
			ObjectMapper mapper = new ObjectMapper();
			// Malformed JSON throws here and reaches the catch block with the context already
			// open.
			InSetExpression in = mapper.readValue(inputDTO, InSetExpression.class);

			// The variant builder is the only step that sets this endpoint apart from
			// setEvolution; both then use the same expression setter.
			SetExpressionArgs args = FilterableAsStreamArgsBuilder.buildSetVariantArgs(in);

			// Runs the setter, takes getFilterables from its result and exports them to output
			// beans before writing the JSON string.
			String outDTOString = mapper
					.writeValueAsString(FilterableAsStreamExport.exportFilterables(FilterableServicesFactory
							.createExpressionSetter(context).setExpression(args).getFilterables()));
			ConfigTrace.Trace(LOGGER, "Output: " + outDTOString);
			return Response.status(Response.Status.OK).entity(outDTOString).build();
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error: " + e.getMessage());
			// Any exception, including parse and service errors, is turned into the response by
			// the inherited handler; context is null here when getContext itself failed.
			return handleException(context, e);
		} finally {
			// The null check covers the case where getContext threw before assignment.
			if (context != null) {
				context.close();
			}
			// Closes the trace opened by TraceIn on every path, success or error.
			ConfigTrace.TraceOut("CfgExprAsStreamModeler");
		}

	}

	@POST
	@Path("/setEvolution")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response setEvolution(@Context HttpServletRequest request, String inputDTO) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "setEvolution");
		ConfigTrace.Trace(LOGGER, "Input: " + inputDTO);
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			ObjectMapper mapper = new ObjectMapper();
			InSetExpression in = mapper.readValue(inputDTO, InSetExpression.class);

			// Same flow as setVariant except for this builder call.
			SetExpressionArgs args = FilterableAsStreamArgsBuilder.buildSetEvolutionArgs(in);

			String outDTOString = mapper
					.writeValueAsString(FilterableAsStreamExport.exportFilterables(FilterableServicesFactory
							.createExpressionSetter(context).setExpression(args).getFilterables()));
			ConfigTrace.Trace(LOGGER, "Output: " + outDTOString);
			return Response.status(Response.Status.OK).entity(outDTOString).build();
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error: " + e.getMessage());
			return handleException(context, e);
		} finally {
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut("CfgExprAsStreamModeler");
		}
	}

	@POST
	@Path("/unsetVariant")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response unsetVariant(@Context HttpServletRequest request, String inputDTO) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "unsetVariant");
		ConfigTrace.Trace(LOGGER, "Input: " + inputDTO);
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			ObjectMapper mapper = new ObjectMapper();
			InUnsetExpression in = mapper.readValue(inputDTO, InUnsetExpression.class);

			// Variant and evolution unsets share one argument builder; only the unsetter method
			// called below differs between them.
			UnsetExpressionArgs args = FilterableAsStreamArgsBuilder.buildUnsetExpressionArgs(in);

			// Unlike the set endpoints, the unsetter's whole result is exported, with statuses as
			// well as filterables.
			String outDTOString = mapper
					.writeValueAsString(FilterableAsStreamExport.exportFilterablesAndStatuses(FilterableServicesFactory
							.createExpressionUnsetter(context).unsetVariant(args)));
			ConfigTrace.Trace(LOGGER, "Output: " + outDTOString);
			return Response.status(Response.Status.OK).entity(outDTOString).build();
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error: " + e.getMessage());
			return handleException(context, e);
		} finally {
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut("CfgExprAsStreamModeler");
		}
	}

	@POST
	@Path("/unsetEvolution")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response unsetEvolution(@Context HttpServletRequest request, String inputDTO) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "unsetEvolution");
		ConfigTrace.Trace(LOGGER, "Input: " + inputDTO);
		matrix.db.Context context = null;
		try {
			context = getContext(request);
			ObjectMapper mapper = new ObjectMapper();
			InUnsetExpression in = mapper.readValue(inputDTO, InUnsetExpression.class);

			UnsetExpressionArgs args = FilterableAsStreamArgsBuilder.buildUnsetExpressionArgs(in);

			String outDTOString = mapper
					.writeValueAsString(FilterableAsStreamExport.exportFilterablesAndStatuses(FilterableServicesFactory
							.createExpressionUnsetter(context).unsetEvolution(args)));
			ConfigTrace.Trace(LOGGER, "Output: " + outDTOString);
			return Response.status(Response.Status.OK).entity(outDTOString).build();
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error: " + e.getMessage());
			return handleException(context, e);
		} finally {
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut("CfgExprAsStreamModeler");
		}
	}

	@Path("/getEffectivityContent")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getEffectivityContent(@Context HttpServletRequest request, String inputDTO) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getEffectivityContent");
		ConfigTrace.Trace(LOGGER, "Input: " + inputDTO);
		matrix.db.Context context = null;

		try {
			context = getContext(request);
			ObjectMapper mapper = new ObjectMapper();
			InGetExpressions in = mapper.readValue(inputDTO, InGetExpressions.class);
			GetExpressionsArgs args = FilterableAsStreamArgsBuilder.buildGetExpressionsArgs(in);

			// The result maps each instance index to its expression string.
			Map<String, String> expressionsMap = FilterableServicesFactory.createExpressionGetter(context)
					.getFilterableExpressions(args).getInstanceIndexesToExpressions();

			OutGetExpressions out = new OutGetExpressions();
			// Flattens the map into a list of index/expression pairs, e.g. {"1"->"A", "2"->"B"}
			// gives two entries; their order follows the map's iteration order, and an empty map
			// yields no entries.
			expressionsMap.forEach((k, v) -> {
				OutExpressionWithIndex expression = new OutExpressionWithIndex();
				expression.index = k;
				expression.expression = v;
				out.expressions.add(expression);
			});

			String outDTOString = mapper.writeValueAsString(out);
			ConfigTrace.Trace(LOGGER, "Output: " + outDTOString);
			return Response.status(Response.Status.OK).entity(outDTOString).build();

		} catch (Exception e) {
			// No error trace is written here before the handler builds the response.
			return handleException(context, e);
		} finally {
			if (context != null) {
				context.close();
			}
			ConfigTrace.TraceOut("CfgExprAsStreamModeler");
		}
	}
}
