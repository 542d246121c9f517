/*
 * Outcomes of audited user actions, which entries store by constant name.
 */
package com.mivaza.dal.dao.model;

public enum Result {
    AUDIT_RESULT_NOT_DEFINED
}
