package com.mivaza.blogic.common.security;

import com.mivaza.blogic.common.auth.SessionInfo;
import com.mivaza.dal.common.RoleCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionsStore
{
    private static final Logger logger = LoggerFactory.getLogger(PermissionsStore.class);

    public PermissionsStore()
    {
    }

    public static boolean hasPermission(SessionInfo sessionInfo, ActionPermission action)
    {
        String[] userRoles = sessionInfo == null ? null : sessionInfo.getUserRoles();
        return hasPermission(userRoles, action);
    }

    /**
     * An action with no configured roles is granted whatever userRoles holds. Otherwise at least
     * one user role must match a permitted role (any role matches ALL_ROLES), and null or empty
     * userRoles is refused.
     */
    public static boolean hasPermission(String[] userRoles, ActionPermission action)
    {
        boolean authorized = false;
        if (action.getAuthorizedRoles() == null || action.getAuthorizedRoles().length == 0)
        {
            // in case no role is configured for the action, allow it
            return true;
        }

        if (userRoles == null || userRoles.length == 0)
        {
            logger.error("provided user roles are empty but action has permitted roles defined");
            return false;
        }

        RoleCode[] permittedRoles = action.getAuthorizedRoles();
        // check if at least one role of the user is a permitted role
        for (String userRole : userRoles)
        {
            for (RoleCode permittedRole : permittedRoles)
            {
                // A permitted ALL_ROLES admits any user role; other roles are compared exactly and
                // case-sensitively with RoleCode.toString(). The inner break and the outer check
                // stop at the first match.
                if (permittedRole == RoleCode.ALL_ROLES || permittedRole.toString().equals(userRole))
                {
                    authorized = true;
                    break;
                }
            }
            if (authorized)
            {
                break;
            }
        }
        return authorized;
    }

}
