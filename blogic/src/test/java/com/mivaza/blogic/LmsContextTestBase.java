package com.mivaza.blogic;

import com.mivaza.blogic.common.auth.AuthenticationHandler;
import com.mivaza.blogic.common.auth.SessionInfo;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Tests through the program's own Spring context (MariaDB, Kafka and the S3 stand-in must be up:
 * stubs/start-all.sh). The context is loaded once and shared by every subclass.
 */
@SpringJUnitConfig(locations = "classpath:lms-context.xml")
public abstract class LmsContextTestBase {

    @Autowired
    protected AuthenticationHandler authenticationHandler;

    /** Associates a session with the calling thread, as the REST layer does per request. */
    protected SessionInfo associateSession(String userId, String tenant, String... roles) {
        SessionInfo session = new SessionInfo(userId, "user" + userId, tenant, roles,
                System.currentTimeMillis() + 600_000, UUID.randomUUID().toString());
        authenticationHandler.associateSession(session);
        return session;
    }

    /** A value no earlier run has stored, for unique columns such as serial and phone numbers. */
    protected static String unique(int digits) {
        String s = Long.toString(System.nanoTime());
        return s.substring(s.length() - digits);
    }
}
