package com.mivaza.common.logging;

/**
 * Writes an audit entry: who did what, in which component and area, on which object.
 */
public interface Auditor {
    void audit(String component, String area, String actionData, String userName, String objectId, Object details);
}
