/*
 * Read view of an audit log entry; only the user name can be changed through it.
 */
package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.Entity;

import java.util.Date;

public interface AuditLog extends Entity {

    Category getCategory();

    Action getAction();

    Result getUserActionResult();

    String getActionData();

    String getUserName();

    void setUserName(String userName);

    Date getCreationDate();

    Date getUpdateDate();
}
