/*
 * Shared base for the checker REST services. It opens a database context for a request and turns
 * any failure into an HTTP 500 reply whose body is a JSON object with errorID and errorMessage
 * strings. getContext authenticates the request and makes sure a transaction is running.
 * handleException then chooses between a mapped configuration error and a generic one. Both error
 * paths abort an active transaction on the context before the response is returned, and both write
 * trace lines under the CONFIG_ODT logger.
 */
package com.lanvebex.plm.config.checkers.webservices.impl;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.checkers.webservices.impl.enums.WebServicesErrorsEnum;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Optional;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfigCheckerAbstractRestService extends RestService
{
    private static final String	LOGGER				= "CONFIG_ODT";
    private static final String	ERRORID_STRING      =  "errorID";
    private static final String ERRORMESSAGE_STRING = "errorMessage";
    
    /**
     * Only a CfgException whose type has an entry in WebServicesErrorsEnum gets the specific error
     * ID and localized NLS text. Any other exception, including a CfgException of an unmapped
     * type, falls through to the generic handler.
     */
    protected Response handleException(Context context, Exception e) throws MatrixException
    {
        if (e instanceof CfgException)
        {
            CfgException cfgException = (CfgException) e;
            
            Optional<WebServicesErrorsEnum> errorCodeByEnumCfgException = WebServicesErrorsEnum.getErrorCodeByEnumCfgException(cfgException.getExceptionType());
            
            if (errorCodeByEnumCfgException.isPresent()) {
                return handleExceptionWithKnownWebServicesErrors(context, cfgException, errorCodeByEnumCfgException.get());
            }
        }
   
        return handleDefaultException(context, e);
    }
    
    /**
     * Builds the reply for a mapped error. For example, a missing-parameter CfgException gives
     * errorID "101" and an errorMessage of "Error : " followed by the text resolved for the enum's
     * NLS key in the ExpressionStringCheckerResource catalog, using the exception message and its
     * extra NLS parameters as arguments.
     */
    private Response handleExceptionWithKnownWebServicesErrors(Context context, CfgException e, WebServicesErrorsEnum wsee) throws MatrixException
    {
        ConfigTrace.TraceIn (LOGGER, "handleExceptionWithKnownWebServicesErrors");

        ConfigTrace.Trace (LOGGER, "Error: " + e.getLocalizedMessage());

        JsonObjectBuilder builder = Json.createObjectBuilder();
        String localizedNLSMessageByException = ConfigErrorMessageService.getParameterizedNLSErrorMessage(context, 
                                                                                                          "ExpressionStringCheckerResource", 
                                                                                                          wsee.getNlsKey(), 
                                                                                                          e.getMessage(), 
                                                                                                          null, 
                                                                                                          e.getAdditionalParamsForNLS());
        builder.add(ERRORID_STRING, wsee.getErrorId()+"");
        builder.add(ERRORMESSAGE_STRING, "Error : " + localizedNLSMessageByException);

        // The NLS lookup above runs with the context before any abort. A null context is accepted
        // and simply skips the rollback.
        if (context != null)
        {
            if (context.isTransactionActive())
            {
                context.abort();
            }
        }
        
        ConfigTrace.TraceOut (LOGGER);
        return Response.status(Status.INTERNAL_SERVER_ERROR).entity(builder.build().toString()).build();
    }
    
    /**
     * Returns an authenticated context with a transaction open, reusing one that is already active
     * rather than starting a second. A failure is traced, printed to standard error and rethrown
     * unchanged, so the caller never receives a partly set up context.
     */
    protected Context getContext (HttpServletRequest httpServletRequest) throws Exception {
        ConfigTrace.TraceIn (LOGGER, "getContext");
        
        Context context = null;
        try {
            context = getAuthenticatedContext(httpServletRequest, true);
            ConfigTrace.TraceUserDetails(LOGGER, context);
            
            if (!context.isTransactionActive())
            {
                ConfigTrace.Trace (LOGGER, "StartTransaction: The transaction is not already active, starting new one");
                context.start(true);
            }
            
        } 
        catch (Exception e) {
            ConfigTrace.Trace(LOGGER, "ERROR : " + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        ConfigTrace.TraceOut (LOGGER);
        return context;
    }
    
    /**
     * Fallback for any exception not mapped to a web-service error code. It traces the class name,
     * the message and every stack frame, aborts an active transaction, and reports the HTTP status
     * code itself as the error ID.
     */
    private Response handleDefaultException (Context context, Throwable e) throws MatrixException
    {
        ConfigTrace.TraceIn (LOGGER, "handleDefaultException");

        StackTraceElement[] traceElement = e.getStackTrace();
        ConfigTrace.Trace (LOGGER, "CanonicalName: " + e.getClass().getCanonicalName());
        ConfigTrace.Trace (LOGGER, "Error: " + e.getMessage());

        if (traceElement!=null && traceElement.length>0)
        {
            for (int i=0; i<traceElement.length; i++)
            {
                ConfigTrace.Trace (LOGGER, "Error Found in " + traceElement[i].getFileName() + "." + traceElement[i].getMethodName() +"() in " + traceElement[i].getLineNumber());
            }
        }

        if (context != null){
            if (context.isTransactionActive()){
                context.abort(  );
            }
        }
        
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // The error ID here is the string "500", which keeps it apart from the 1xx IDs used for
        // mapped configuration errors.
        builder.add(ERRORID_STRING, Status.INTERNAL_SERVER_ERROR.getStatusCode()+"");
        builder.add(ERRORMESSAGE_STRING, "Error : " + e.getLocalizedMessage());

        ConfigTrace.TraceOut (LOGGER);
        return Response.status(Status.INTERNAL_SERVER_ERROR).entity(builder.build().toString()).build();
    }
}
