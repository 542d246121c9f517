/*
 * Checks role permissions around service-layer calls. For each invocation it reads the
 * AuthorizedAction annotation of the invoked method, gets the current SessionInfo from
 * AuthenticationHandler and lets PermissionsStore decide whether the session's roles cover the
 * action. The target method runs only if an annotation exists and the check passes; otherwise an
 * LmsException with status FORBIDDEN is thrown.
 */
package com.mivaza.blogic.common.security;

import com.mivaza.blogic.common.auth.AuthenticationHandler;
import com.mivaza.blogic.common.auth.SessionInfo;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.validation.LmsException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Authorization interceptor used by AOP to intercept service layer invocations and check authorization
 */
@Component
public class AuthorizationInterceptor implements MethodInterceptor
{
    private static final Logger logger = LoggerFactory.getLogger(AuthorizationInterceptor.class);

    @Autowired
    private AuthenticationHandler authenticationHandler;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable
    {
        logger.debug("Before invocation of [" + invocation + "]");
        // check the authorization of calling operation

        logger.debug("Performing authorization check");
        ActionPermission action = getActionPermission(getTargetMethodAuthActionAnnotation(invocation));
        // Methods without the annotation are refused rather than allowed, so every intercepted
        // method must declare its action.
        if (action == null)
        {
            // if no operation action is specified, something is wrong, return FORBIDDEN
            logger.error("Method " + invocation.getMethod().getName() +
                    " is missing an authorization definition and by this prohibited!");
            throw new LmsException(LMSStatus.FORBIDDEN);
        }

        SessionInfo sessionInfo = authenticationHandler.getSessionInfo();
        // A null session is passed on as well; it is granted only actions that list no roles.
        boolean authorized = PermissionsStore.hasPermission(sessionInfo, action);
        if (authorized)
        {
            return invocation.proceed();
        }
        else
        {
            throw new LmsException(LMSStatus.FORBIDDEN);
        }
    }

    private AuthorizedAction getTargetMethodAuthActionAnnotation(MethodInvocation invocation)
    {
        // Method.getAnnotation sees only annotations declared on this exact Method object, not
        // those on methods it overrides or that override it.
        return invocation.getMethod().getAnnotation(AuthorizedAction.class);
    }

    private ActionPermission getActionPermission(AuthorizedAction annotation)
    {
        return annotation == null ? null : annotation.action();
    }
}
