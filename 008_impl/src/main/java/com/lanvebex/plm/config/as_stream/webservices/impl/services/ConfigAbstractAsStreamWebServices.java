/*
 * Turns exceptions from the as-stream REST endpoints into HTTP 500 responses with a JSON error
 * body, and opens the authenticated database context those endpoints run in. Subclasses call
 * getContext first and, on failure, pass that context and the exception to handleException.
 * handleException rewrites Jackson mapping errors into a parameter error, maps known CfgException
 * types to a service error id and a translated message, and sends everything else to
 * handleDefaultException. Both error paths abort any active transaction before building the
 * response; closing the context is left to the caller.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.services;

import com.lanvebex.platform.restServices.RestService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.OutExceptionError;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.as_stream.webservices.impl.enums.WebServicesErrorsEnum;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfigAbstractAsStreamWebServices extends RestService{

	private static final String LOGGER = "CfgExprAsStreamModeler";


	protected Response handleException(Context context, Exception e) throws MatrixException, JsonProcessingException {
		ConfigTrace.TraceIn(LOGGER, "handleException");
		// With a null context, the rewrite and the mapping are both skipped and the default
		// handler is used, since the message lookup below needs the context.
		if (context != null) {

			// A mapping error with a non-empty path is replaced by a CfgException naming the
			// outermost field on that path, so a bad value under "contextPIDs" reports
			// "contextPIDs". With an empty path the original exception is kept and ends in the
			// default handler.
			if(e instanceof JsonMappingException) {
				ConfigTrace.Trace(LOGGER, "Handling jackson exception");
				List<JsonMappingException.Reference> pathToLookFor = ((JsonMappingException)e).getPath();
				if(!pathToLookFor.isEmpty()) {
					String firstParamName = pathToLookFor.get(0).getFieldName();
					e = CfgExceptionAsStreamBuilder.buildIncorrectParameterValueInWebServiceException(firstParamName);
				}
			}

			// Only CfgException types that WebServicesErrorsEnum maps to a service error get the
			// specific response; unmapped types fall through to handleDefaultException.
			if(e instanceof CfgException) {
				CfgException cfgE = (CfgException)e;
				Optional<WebServicesErrorsEnum> optionalWebServicesError = WebServicesErrorsEnum.getErrorCodeByEnumCfgException(cfgE.getExceptionType());

				if(optionalWebServicesError.isPresent()) {
					ConfigTrace.Trace(LOGGER, "getErrorId: "+optionalWebServicesError.get().getErrorId());
					ConfigTrace.Trace(LOGGER, "getNlsKey: "+optionalWebServicesError.get().getNlsKey());
					ConfigTrace.TraceOut(LOGGER);
					return handleExceptionWithKnownWebServicesErrors(context, cfgE, optionalWebServicesError.get());
				}
			}

		}

		ConfigTrace.TraceOut(LOGGER);

		return handleDefaultException(context, e);
	}

	/**
	 * Builds a 500 response whose body holds the enum's error id and a message prefixed with
	 * "Error : ".
	 */
	private Response handleExceptionWithKnownWebServicesErrors(Context context, CfgException aConfigException, WebServicesErrorsEnum aWebServicesError) throws MatrixException, JsonProcessingException {
		ConfigTrace.TraceIn(LOGGER, "handleExceptionWithKnownWebServicesErrors");
		String errorMessage = "Error : ";
		// Exceptions flagged for translation get a localized text from
		// "ExpressionAsStreamStringResource" under the enum's NLS key. The parameterized lookup is
		// used only when the exception carries a non-empty parameter map; any other exception
		// appends its raw message.
		if(aConfigException.getTranslationState() == CfgException.ExceptionTranslationState.EXCEPTION_NEEDS_TRANSLATION) {
			Map< String, String> additionalParametersForNLS = aConfigException.getAdditionalParamsForNLS();
			if(additionalParametersForNLS==null || additionalParametersForNLS.isEmpty()) {
				errorMessage+=ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionAsStreamStringResource", aWebServicesError.getNlsKey(), aConfigException.getMessage());
			}else {
				errorMessage+=(ConfigErrorMessageService.getParameterizedNLSErrorMessage(context, "ExpressionAsStreamStringResource", aWebServicesError.getNlsKey(), aConfigException.getMessage(), null, additionalParametersForNLS));
			}
			ConfigTrace.Trace(LOGGER, "Translated error: "+errorMessage);
		}else {
			errorMessage += aConfigException.getMessage();
		}

		// Aborting the active transaction undoes work done under the context opened by getContext
		// before the error is reported.
		if (context != null) {
			if (context.isTransactionActive()) {
				context.abort();
			}
		}

		OutExceptionError outError = new OutExceptionError();

		outError.errorID = aWebServicesError.getErrorId();
		outError.errorMessage = errorMessage;
		ObjectMapper aMapper = new ObjectMapper();
		String toExport = aMapper.writeValueAsString(outError);
		ConfigTrace.TraceOut(LOGGER);
		// Known errors also return status 500; they differ from unknown ones only through the
		// errorID in the body.
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(toExport).build();
	}


	/**
	 * Returns an authenticated context whose transaction is active. A transaction is started only
	 * when none is active, so one already open is reused. Failures are traced and rethrown
	 * unchanged, which leaves the caller's context variable null.
	 */
	protected Context getContext(HttpServletRequest request) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "getContext");

		Context localContext = null;

		try {
			localContext = getAuthenticatedContext(request, true);
			
			
			ConfigTrace.TraceUserDetails(LOGGER, localContext);

			if (!localContext.isTransactionActive()) {
				ConfigTrace.Trace(LOGGER, "StartTransaction: The transaction is not already active, starting new one");

				localContext.start(true);
			}

		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "ERROR : " + e.getMessage());
			ConfigTrace.Trace(LOGGER, e);

			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);

		return localContext;
	}

	/**
	 * Traces every stack frame, aborts any active transaction, and returns 500 with errorID 500
	 * and the raw exception message, which is null when the exception has none.
	 */
	protected Response handleDefaultException(Context context, Throwable anException) throws MatrixException, JsonProcessingException {
		ConfigTrace.TraceIn(LOGGER, "handleDefaultException");
		ConfigTrace.Trace(LOGGER, "CanonicalName: "+anException.getClass().getCanonicalName());
		StackTraceElement[] lstStack = anException.getStackTrace();
		if (lstStack != null && lstStack.length > 0) {
			for (int i = 0; i < lstStack.length; i++) {

				ConfigTrace.Trace(LOGGER, "Error Found in " + lstStack[i].getFileName() + "."
						+ lstStack[i].getMethodName() + "() in " + lstStack[i].getLineNumber());
			}
		}
		

		if (context != null) {
			if (context.isTransactionActive()) {
				context.abort();
			}			
		}
		
		OutExceptionError outError = new OutExceptionError();
		outError.errorID = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		outError.errorMessage = anException.getMessage();
		ObjectMapper aMapper = new ObjectMapper();
		String toExport = aMapper.writeValueAsString(outError);
		ConfigTrace.TraceOut(LOGGER);
		
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(toExport).build();
	}

	

}
