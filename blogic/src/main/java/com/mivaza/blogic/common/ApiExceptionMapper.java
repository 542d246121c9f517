/*
 * Turns any exception that reaches the JAX-RS layer into an HTTP response whose body is a
 * ResponseMessage with code, message and reason. toResponse builds the response and then logs it
 * together with the exception. buildResponse picks the HTTP status and buildResponseMessage fills
 * the body, and both branch the same way: an LmsException supplies its own status and texts, a
 * DataIntegrityViolationException becomes 400 with a localized database-integrity message, and a
 * WebApplicationException keeps its response status when HttpStatusType recognises it. Status and
 * body code are chosen separately, so for an unmatched exception the status is 400 while the code
 * comes from GENERAL_ERROR.
 */
package com.mivaza.blogic.common;

import com.google.common.base.Optional;
import com.mivaza.api.clients.ResponseMessage;
import com.mivaza.common.localization.HttpStatusType;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Provider
@Component("lms-api-exception-mapper")
public class ApiExceptionMapper implements ExceptionMapper<Exception> {

    protected static final Logger LOG = LoggerFactory.getLogger(ApiExceptionMapper.class);

    @Override
    public Response toResponse(final Exception exception) {
        // The response is built before logging so that the error line records the status and
        // entity actually returned; every exception is logged at error level, client errors
        // included.
        Response res = buildResponse(exception);
        LOG.error(res.toString(), exception);
        return res;
    }

    private Response buildResponse(final Exception ex) {
        // 400 is the fallback for any exception type not matched below, and it also stays when a
        // WebApplicationException carries a status that HttpStatusType does not know.
        int status = Response.Status.BAD_REQUEST.getStatusCode();
        if (ex instanceof LmsException) {
            status = ((LmsException) ex).getResponseStatus().getStatusCode();
        } else if (ex instanceof DataIntegrityViolationException) {
            status = Response.Status.BAD_REQUEST.getStatusCode();
        } else if (ex instanceof WebApplicationException) {
            // fromStatusCode may return null, which Optional absorbs; for example a 404 response
            // yields status 404 only when HttpStatusType knows 404, otherwise 400 remains.
            Optional<Response.StatusType> statusType = Optional
                    .fromNullable(HttpStatusType.fromStatusCode(((WebApplicationException) ex).getResponse().getStatus()));
            if (statusType.isPresent()) {
                status = statusType.get().getStatusCode();
            }
        }
        ResponseMessage resMsg = buildResponseMessage(ex);
        return Response.status(status).entity(resMsg).build();
    }

    private ResponseMessage buildResponseMessage(Exception ex) {
        // These defaults apply to unmatched exception types: the general error code, the
        // exception's own message, and the message of its direct cause, or "" when it has none.
        String code = LMSStatus.GENERAL_ERROR.getHttpStatus().toString();
        String message = ex.getMessage();
        String reason = safeCause(ex);
        if (ex instanceof LmsException) {
            LmsException lmsException = (LmsException) ex;
            code = lmsException.getResponseStatus().toString();
            message = lmsException.getLocalizedMessage();
            reason = lmsException.getErrorReason();
        } else if (ex instanceof DataIntegrityViolationException) {
            code = LMSStatus.INVALID_PARAMETER.getHttpStatus().toString();
            message = MessageFormatter.formatMessage(LocalizedMessageKey.DB_INTEGRITY);
            // getMostSpecificCause gives the deepest cause in the chain, so the reason shows the
            // underlying failure text rather than Spring's wrapper message.
            Throwable cause = ((DataIntegrityViolationException) ex).getMostSpecificCause();
            reason = (cause != null) ? cause.getMessage() : "";
        } else if (ex instanceof WebApplicationException
                && HttpStatusType.fromStatusCode(((WebApplicationException) ex).getResponse().getStatus()) != null) {
            // A status that HttpStatusType does not recognise keeps the defaults above.
            code = getStatusCode(HttpStatusType.fromStatusCode(((WebApplicationException) ex).getResponse().getStatus()));
            message = HttpStatusType.fromStatusCode(((WebApplicationException) ex).getResponse().getStatus()).getReasonPhrase();
            Throwable cause = ex.getCause();
            reason = (cause != null) ? cause.getMessage() : ""; 
        }
        return ResponseMessage.builder()
                .message(message)
                .reason(reason)
                .code(code)
                .build();
    }

    /**
     * Returns the status type's string form; a value that is not an HttpStatusType is treated as a
     * Response.Status, and the only caller passes the result of HttpStatusType.fromStatusCode.
     */
    private String getStatusCode(Response.StatusType statusType) {
        if (statusType instanceof HttpStatusType) {
            return statusType.toString();
        }
        return ((Response.Status) statusType).toString();
    }

    /**
     * A null throwable and one without a cause both give ""; a cause whose message is null gives
     * null.
     */
    private String safeCause(Throwable t) {
        String cause = "";
        if (null != t) {
            cause = (t.getCause() == null) ? "" : t.getCause().getMessage();
        }
        return cause;
    }

}
