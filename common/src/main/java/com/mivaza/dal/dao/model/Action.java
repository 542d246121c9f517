/*
 * Audit log actions, which entries store by constant name.
 */
package com.mivaza.dal.dao.model;

public enum Action {
    AUDIT_ACTION_NOT_DEFINED,
    AUDIT_ACTION_ACTIVATION
}
