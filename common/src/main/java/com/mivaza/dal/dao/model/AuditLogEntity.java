/*
 * Maps an audit log entry to the audit_logs table, storing each enum by its constant name and the
 * action data in a TEXT column. The setters other than setUserName exist only on this class, so
 * code holding the AuditLog interface can change nothing but the user name.
 */
package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "audit_logs")
public class AuditLogEntity extends BasicEntity implements AuditLog {

    /**
     * With string mapping, reordering the constants leaves stored values valid. Renaming a
     * constant means it no longer matches the rows already stored.
     */
    @Enumerated(EnumType.STRING)
    private Category category;
    @Enumerated(EnumType.STRING)
    private Action action;
    @Enumerated(EnumType.STRING)
    private Result userActionResult;
    @Column(columnDefinition = "TEXT")
    private String actionData;
    private String userName;
    // Soft delete: a deleted entry is kept but no longer listed.
    private boolean deleted;
    /**
     * Callers fill both dates through the setters; nothing here sets them. getAuditLogs filters on
     * creationDate, so an entry left without one matches no date bound.
     */
    private Date creationDate;
    private Date updateDate;

    @Override
    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public Result getUserActionResult() {
        return userActionResult;
    }

    public void setUserActionResult(Result userActionResult) {
        this.userActionResult = userActionResult;
    }

    @Override
    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * This field has no getter. Setting it to true hides the entry from getAuditLogs while the row
     * stays in the table.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
