/*
 * Audit log categories, which entries store by constant name.
 */
package com.mivaza.dal.dao.model;

public enum Category {
    AUDIT_CATEGORY_NOT_DEFINED
}
