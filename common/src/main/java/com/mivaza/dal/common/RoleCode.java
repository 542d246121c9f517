package com.mivaza.dal.common;

/**
 * User roles; a session's role strings are compared with the constant names.
 */
public enum RoleCode {
    LMS_ADMIN,
    LMS_ENGINEER,
    SUPPORT_MGR,
    SUPPORT_OPERATOR,
    CRM_MGR,
    ALL_ROLES
}
