/*
 * Puts AuthorizationInterceptor as advice on a Spring ProxyFactory proxy around an anonymous
 * Guarded, sets the thread's session through the authentication handler, and calls both methods. A
 * method without AuthorizedAction is refused even to the admin, so only annotated methods whose
 * action the session's roles permit get through. The second test calls PermissionsStore directly
 * to pin down how role names match.
 */
package com.mivaza.blogic.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.common.auth.SessionInfo;
import com.mivaza.blogic.common.auth.Token;
import com.mivaza.common.localization.HttpStatusType;
import com.mivaza.common.validation.LmsException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;

class AuthorizationInterceptorTest extends LmsContextTestBase {

    /**
     * One annotated and one bare method, so calls on both branches of the interceptor can be
     * tested.
     */
    public interface Guarded {
        @AuthorizedAction(action = ActionPermission.ADD_PROPERTY)
        String addProperty();

        String unguarded();
    }

    @Autowired
    private AuthorizationInterceptor authorizationInterceptor;

    @Test
    void onlyAnnotatedMethodsAndPermittedRolesPass() {
        ProxyFactory factory = new ProxyFactory(new Guarded() {
            public String addProperty() {
                return "added";
            }

            public String unguarded() {
                return "done";
            }
        });
        // Every call through the proxy passes the interceptor bean before reaching the target.
        factory.addAdvice(authorizationInterceptor);
        Guarded guarded = (Guarded) factory.getProxy();

        // the session of the sign-in server's admin, as the REST layer looks it up and associates it
        String header = Token.builder().sessionId("stub-session-1001").userId("1001")
                .originExpiredAt("4102444799000").build().toHeaderValue();
        // The admin session is fetched by header, so its roles are whatever the sign-in server
        // holds for user 1001.
        authenticationHandler.associateSession(authenticationHandler.getSessionInfo(header));
        assertEquals("added", guarded.addProperty());
        // Even the admin is refused a method that carries no AuthorizedAction.
        assertForbidden(guarded::unguarded);

        associateSession("7", "tenant-a", "SUPPORT_OPERATOR", "ALL_ROLES");
        // SUPPORT_OPERATOR together with ALL_ROLES still lacks ADD_PROPERTY.
        assertForbidden(guarded::addProperty);
        // With the thread's session cleared, the call is refused with FORBIDDEN as well.
        authenticationHandler.associateSession(null);
        assertForbidden(guarded::addProperty);
    }

    @Test
    void permissionsStoreMatchesRoleNamesExactly() {
        // With no session at all, GET_STATUS is granted while LOGOUT is not.
        assertTrue(PermissionsStore.hasPermission((SessionInfo) null, ActionPermission.GET_STATUS));
        assertFalse(PermissionsStore.hasPermission((SessionInfo) null, ActionPermission.LOGOUT));
        assertFalse(PermissionsStore.hasPermission(new String[0], ActionPermission.LOGOUT));
        // any role may log out; other names are case-sensitive
        assertTrue(PermissionsStore.hasPermission(new String[]{"SUPPORT_OPERATOR"}, ActionPermission.LOGOUT));
        // ALL_ROLES next to a lower-case admin role grants nothing here.
        assertFalse(PermissionsStore.hasPermission(new String[]{"ALL_ROLES", "lms_admin"}, ActionPermission.ADD_PROPERTY));
    }

    private static void assertForbidden(Executable call) {
        // Checks the response status the LmsException carries, not its message.
        assertEquals(HttpStatusType.FORBIDDEN, assertThrows(LmsException.class, call).getResponseStatus());
    }
}
