package com.mivaza.blogic.common;

import com.mivaza.dal.dao.model.Action;
import com.mivaza.dal.dao.model.Category;
import com.mivaza.dal.dao.model.Result;

/**
 * Public interface for logging auditable messages into audit log.
 * Particular implementation details are hidden from the application.
 */
public interface AuditLogger {
    /**
     * The overloads differ only in whether the caller also supplies a result, a category, or both.
     */
    void log(String actionData, Action action);
    void log(String actionData, Action action, Result result);
    void log(String actionData, Action action, Category category);
    void log(String actionData, Action action, Result result, Category category);

}
