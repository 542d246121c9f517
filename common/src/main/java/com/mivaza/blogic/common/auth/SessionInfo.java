package com.mivaza.blogic.common.auth;

/**
 * The signed-in user of a session: id, name, tenant, roles, expiration time (epoch millis) and
 * session id.
 */
public class SessionInfo {

    private final String userId;
    private final String userName;
    private final String tenantName;
    private final String[] userRoles;
    private long expirationDate;
    private final String sessionId;

    public SessionInfo(String userId, String userName, String tenantName, String[] userRoles, long expirationDate,
                       String sessionId) {
        this.userId = userId;
        this.userName = userName;
        this.tenantName = tenantName;
        this.userRoles = userRoles;
        this.expirationDate = expirationDate;
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String[] getUserRoles() {
        return userRoles;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * A copy with its own roles array, so the copy can be handed out while the cached one changes.
     */
    @Override
    public SessionInfo clone() {
        return new SessionInfo(userId, userName, tenantName, userRoles.clone(), expirationDate, sessionId);
    }
}
