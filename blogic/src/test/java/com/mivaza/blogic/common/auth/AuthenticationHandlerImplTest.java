/*
 * Exercises the authentication handler from the shared context. Tokens it issues are cached and
 * found again by their header value, and sessions not in the cache are asked of the sign-in
 * server. Invalidation removes only cached entries, and the associated session is held per thread.
 * The second test relies on fixed session ids of users 1001 and 1004 that the sign-in server
 * knows.
 */
package com.mivaza.blogic.common.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.blogic.LmsContextTestBase;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AuthenticationHandlerImplTest extends LmsContextTestBase {

    /** The header of a token, as the sign-in server hands it out (see auth-users.properties). */
    static String header(String sessionId, String userId) {
        // Builds the header with the same Token builder whose header value the handler reads, so
        // any session id and user id can be put in it.
        return Token.builder().sessionId(sessionId).userId(userId).originExpiredAt("4102444799000").build()
                .toHeaderValue();
    }

    @Test
    void issuedTokenIsServedFromTheCacheUntilInvalidated() {
        String userId = "user-" + unique(9);
        String[] roles = {"LMS_ADMIN"};
        Token token = authenticationHandler.obtainToken(userId, "name", "tenant-a", roles);
        // A second request for the same user, tenant and roles returns the cached token, so the
        // session ids match.
        assertEquals(token.getSessionId(),
                authenticationHandler.obtainToken(userId, "name", "tenant-a", roles).getSessionId());
        // With null roles no token is issued and null comes back.
        assertNull(authenticationHandler.obtainToken(userId, "name", "tenant-a", null));

        String header = token.toHeaderValue();
        SessionInfo session = authenticationHandler.getSessionInfo(header);
        assertEquals(userId, session.getUserId());
        assertEquals("tenant-a", session.getTenantName());
        assertArrayEquals(roles, session.getUserRoles());
        // another session of the same user is neither cached nor known to the sign-in server
        assertNull(authenticationHandler.getSessionInfo(header("other", userId)));
        // A header that cannot be read as a token gives null rather than an exception.
        assertNull(authenticationHandler.getSessionInfo("not a token"));
        // a token of another session of the user does not end the cached one
        assertFalse(authenticationHandler.invalidateToken(header("other", userId)));
        assertEquals(userId, authenticationHandler.getSessionInfo(header).getUserId());

        // invalidateToken returns true only when it removed a cached session, so once this
        // succeeds the header is unknown and a repeat returns false.
        assertTrue(authenticationHandler.invalidateToken(header));
        assertNull(authenticationHandler.getSessionInfo(header));
        assertFalse(authenticationHandler.invalidateToken(header));
    }

    @Test
    void unknownSessionIsAskedOfTheSignInServerAndSessionsAreAssociatedPerThread() throws Exception {
        String header = header("stub-session-1001", "1001");
        // Drops any entry an earlier test left in the cache, so the lookup that follows has to go
        // to the sign-in server.
        authenticationHandler.invalidateToken(header);
        SessionInfo session = authenticationHandler.getSessionInfo(header);
        assertEquals("admin", session.getUserName());
        assertEquals("tenant-a", session.getTenantName());
        assertEquals("stub-session-1001", session.getSessionId());
        assertArrayEquals(new String[]{"LMS_ADMIN", "ALL_ROLES"}, session.getUserRoles());
        assertTrue(authenticationHandler.invalidateToken(header), "the looked-up session is cached");
        assertNull(authenticationHandler.getSessionInfo(header("stub-session-1004", "1004")), "expired");

        authenticationHandler.associateSession(session);
        assertEquals("stub-session-1001", authenticationHandler.getSessionInfo().getSessionId());
        // Seeded with the session, so null after the join shows the other thread read no session,
        // not that it never wrote.
        AtomicReference<SessionInfo> elsewhere = new AtomicReference<>(session);
        Thread thread = new Thread(() -> elsewhere.set(authenticationHandler.getSessionInfo()));
        thread.start();
        // join also makes the other thread's write visible here before the check.
        thread.join();
        assertNull(elsewhere.get());
    }
}
