/*
 * Checks how ApiExceptionMapper turns each kind of exception into a JAX-RS Response whose entity
 * is a ResponseMessage. The kinds covered are an LmsException, a Spring data-integrity error,
 * WebApplicationExceptions with a known and an unknown status, and a plain exception with a cause.
 * The mapper is built directly, so these checks need no Spring context.
 */
package com.mivaza.blogic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivaza.api.clients.ResponseMessage;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.validation.LmsException;

import java.sql.SQLException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataIntegrityViolationException;

class ApiExceptionMapperTest {

    private final ApiExceptionMapper mapper = new ApiExceptionMapper();

    @Test
    void mapsEachKindOfExceptionToStatusAndMessage() {
        assertResponse(new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, "Unit", "id", 1234),
                        new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, "Unit")),
                404, "NOT_FOUND", "Unit not found", "Unit with id 1234 was not found");
        // The expected reason is the message of the innermost SQLException, two causes down, and
        // not the message of the outer exception or the wrapper.
        assertResponse(new DataIntegrityViolationException("insert failed",
                        new RuntimeException("wrapped", new SQLException("Duplicate entry '7'"))),
                400, "BAD_REQUEST", "The request conflicts with the data stored in the database", "Duplicate entry '7'");
        // 405 is no Response.Status of JAX-RS 1.1: the mapper still keeps it
        assertResponse(new WebApplicationException(new IllegalStateException("no POST here"), 405),
                405, "METHOD_NOT_ALLOWED", "Method Not Allowed", "no POST here");
        // a status HttpStatusType does not know: 400 and the defaults
        assertResponse(new WebApplicationException(new IllegalStateException("teapot"), 418),
                400, "INTERNAL_SERVER_ERROR", "java.lang.IllegalStateException: teapot", "teapot");
        // For a plain exception the message is the exception's own message and the reason is its
        // direct cause's message, while the code stays INTERNAL_SERVER_ERROR under status 400.
        assertResponse(new IllegalArgumentException("bad input", new RuntimeException("direct cause")),
                400, "INTERNAL_SERVER_ERROR", "bad input", "direct cause");
    }

    /**
     * Status comes from the Response, and code, message and reason come from the entity, which
     * must be a ResponseMessage or the cast throws.
     */
    private void assertResponse(Exception e, int status, String code, String message, String reason) {
        Response response = mapper.toResponse(e);
        ResponseMessage body = (ResponseMessage) response.getEntity();
        assertEquals(status, response.getStatus());
        assertEquals(code, body.getCode());
        assertEquals(message, body.getMessage());
        assertEquals(reason, body.getReason());
    }
}
