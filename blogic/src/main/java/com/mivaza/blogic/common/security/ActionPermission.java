/*
 * Defines each guarded service action as a constant that pairs a display name with the roles
 * allowed to perform it. AuthorizationInterceptor picks the constant from a method's
 * AuthorizedAction annotation, and PermissionsStore.hasPermission checks the caller's role strings
 * against getAuthorizedRoles. A constant with no roles is granted to every caller, even one
 * without a session.
 */
package com.mivaza.blogic.common.security;

import com.mivaza.dal.common.RoleCode;

public enum ActionPermission
{
    /**
     * Declared without roles, so the one-argument constructor gives it an empty array and
     * hasPermission returns true before it looks at any user roles.
     */
    GET_STATUS("Get Status"),
    GET_VERSION("Get Version"),
    GET_AUDIT_LOGS("Get Audit Logs", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    LIST_COMPONENTS("List Components", RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    GET_COMPONENT("Get Component", RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    CREATE_COMPONENT("Create Component", RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN),
    DELETE_COMPONENT("Delete Component", RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN),
    LIST_UNITS("List Units", RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR, RoleCode.SUPPORT_OPERATOR),
    /**
     * Only this action and COMPOSE_SPS admit CRM_MGR. The listed roles are alternatives: a user
     * needs any one of them, and their order does not matter.
     */
    GET_UNIT_DETAILS("Get Unit Details", RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR, RoleCode.SUPPORT_OPERATOR, RoleCode.CRM_MGR),
    CREATE_UNIT("Create Unit",RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN),
    DELETE_UNIT("Delete Unit",RoleCode.LMS_ENGINEER, RoleCode.LMS_ADMIN),
    COMPOSE_SPS("Compose SPS", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR, RoleCode.SUPPORT_OPERATOR, RoleCode.CRM_MGR),
    LIST_PROPERTIES("List Properties", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR, RoleCode.SUPPORT_OPERATOR),
    ADD_PROPERTY("Add Property", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    GET_PROPERTY("Get Property", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR, RoleCode.SUPPORT_OPERATOR),
    UPDATE_PROPERTY("Update Property", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    DELETE_PROPERTY("Delete Property", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    /**
     * Also role-free, so it passes even when no session exists and the user-role array is null.
     */
    LOGIN("Login"),
    /**
     * ALL_ROLES admits a caller holding any role.
     */
    LOGOUT("Logout", RoleCode.ALL_ROLES),
    EXECUTE_SPS_CMD("Execute SPS Command", RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    CMD_OVERRIDE("Command override", RoleCode.LMS_ADMIN, RoleCode.SUPPORT_MGR),
    LIST_JOBS("List Jobs", RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    GET_JOB_DETAILS("Get Job Details", RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    DELETE_JOB("Delete Job", RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    EXECUTE_JOB_CMD("Execute JOB Command", RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    LIST_FIRMWARE_VERSIONS("List firmware versions stored AWS S3 versions bucket",  RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    SPS_STATE_OPERATIONS("read operations on sps state records",  RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    LIST_TELEMETRY_RECORDS("List telemetry records", RoleCode.SUPPORT_OPERATOR, RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN),
    DELETE_TELEMETRY_RECORDS("Delete telemetry records", RoleCode.SUPPORT_MGR, RoleCode.LMS_ADMIN);

    private String name;
    /**
     * Returned as-is by getAuthorizedRoles, not copied, so every caller shares this array and must
     * not write into it.
     */
    private RoleCode[] authorizedRoles;

    ActionPermission(String name)
    {
        // Passes an empty array rather than null; hasPermission treats null and empty the same
        // way, as no role requirement.
        this(name, new RoleCode[0]);
    }

    ActionPermission(String name, RoleCode... authorizedRoles)
    {
        this.name = name;
        this.authorizedRoles = authorizedRoles;
    }

    public String getName()
    {
        return name;
    }

    public RoleCode[] getAuthorizedRoles()
    {
        return authorizedRoles;
    }
}
