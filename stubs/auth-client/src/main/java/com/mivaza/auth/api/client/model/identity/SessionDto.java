// Stand-in for the auth (sign-in) server's client library: the session the server answers for a
// valid token.
package com.mivaza.auth.api.client.model.identity;

import java.util.Date;
import java.util.List;

public class SessionDto {

    private final String userId;
    private final String userName;
    private final String tenantName;
    private final List<String> userRoles;
    private final Date expiredAt;

    public SessionDto(String userId, String userName, String tenantName, List<String> userRoles, Date expiredAt) {
        this.userId = userId;
        this.userName = userName;
        this.tenantName = tenantName;
        this.userRoles = userRoles;
        this.expiredAt = expiredAt;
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

    public List<String> getUserRoles() {
        return userRoles;
    }

    public Date getExpiredAt() {
        return expiredAt;
    }
}
