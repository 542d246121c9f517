/*
 * Persists audit entries. Each log overload builds an AuditLog through the nested AuditLogBuilder,
 * setting only the fields it receives, then stamps the user name from the current session when one
 * exists and saves the entry through the repository. audit, required by Auditor, folds its
 * arguments into a single action-data string and goes through the two-argument log. Any field a
 * caller does not set keeps the builder's default: NOT_DEFINED enum values, empty strings, and the
 * builder's construction time for both dates.
 */
package com.mivaza.blogic.common;

import com.mivaza.blogic.common.auth.SessionInfo;
import com.mivaza.common.logging.Auditor;
import com.mivaza.dal.dao.AuditLogsRepository;
import com.mivaza.dal.dao.model.Action;
import com.mivaza.dal.dao.model.AuditLog;
import com.mivaza.dal.dao.model.AuditLogEntity;
import com.mivaza.dal.dao.model.Category;
import com.mivaza.dal.dao.model.Result;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class AuditLoggerImpl extends ApplicationService implements AuditLogger, Auditor {

    protected static final Logger logger = LoggerFactory.getLogger(AuditLoggerImpl.class);

    /**
     * Each log call results in exactly one save on this repository; nothing is batched or
     * deferred.
     */
    @Autowired
    protected AuditLogsRepository repository;

    /**
     * Builds and persists an AuditLog instance for the given action and action data.
     */
    @Override
    public void log(String actionData, Action action) {
        // Result and category are left at the builder's NOT_DEFINED defaults in this overload.
        AuditLog auditLog = new AuditLogBuilder()
            .setAction(action)
            .setActionData(actionData)
            .build();
        setUserNameFromSession(auditLog);
        repository.save(auditLog);
    }
    
    /**
     * getSessionInfo is inherited from ApplicationService; when it returns null the entry keeps
     * the builder's empty user name, so entries written outside a session still save.
     */
    private void setUserNameFromSession(AuditLog auditLog) {
    	SessionInfo sessionInfo = getSessionInfo();
    	if (sessionInfo != null) {
    		String userName = sessionInfo.getUserName();
    		auditLog.setUserName(userName);
    	}
    }

    @Override
    public void log(String actionData, Action action, Result result) {
        // Only the category stays at its NOT_DEFINED default here.
        AuditLog auditLog = new AuditLogBuilder()
            .setAction(action)
            .setActionData(actionData)
            .setResult(result)
            .build();
        setUserNameFromSession(auditLog);
        repository.save(auditLog);
    }

    @Override
    public void log(String actionData, Action action, Category category) {
        // Only the result stays at its NOT_DEFINED default here.
        AuditLog auditLog = new AuditLogBuilder()
            .setAction(action)
            .setActionData(actionData)
            .setCategory(category)
            .build();
        setUserNameFromSession(auditLog);
        repository.save(auditLog);
    }

    @Override
    public void log(String actionData, Action action, Result result, Category category) {
        // Every caller-controlled field is set; only the dates and user name come from defaults
        // and the session.
        AuditLog auditLog = new AuditLogBuilder()
            .setAction(action)
            .setActionData(actionData)
            .setResult(result)
            .setCategory(category)
            .build();
        setUserNameFromSession(auditLog);
        repository.save(auditLog);
    }

    /**
     * Example: component "Users", area "create", actionData "added", objectId "42" and null
     * details give "Users [create] added (id:42)"; with details "x" the text ends "(id:42, x)".
     * The action is always AUDIT_ACTION_NOT_DEFINED.
     */
    @Override
    public void audit(String component, String area, String actionData, String userName, String objectId, Object details) {
        // The entry takes the user name from the session, like every other entry.
        log(component + " [" + area + "] " + actionData + " (id:" + objectId + (details == null ? "" : ", " + details) + ")", Action.AUDIT_ACTION_NOT_DEFINED);
    }

    /**
     * Builder for AuditLog instance.
     */
    public static class AuditLogBuilder {

        /**
         * Values copied into the entity by build; each starts from a field initializer or the
         * constructor until a setter replaces it.
         */
        protected Action action;
        protected Category category;
        protected Result result;
        /* default to the current */
        protected Date creationDate = new Date();
        /**
         * Both dates start as the same Date taken when the builder is created, so an entry built
         * without date setters has equal creation and update times, marking builder creation
         * rather than the save.
         */
        protected Date updateDate = creationDate;
        protected String userName = "";
        protected String actionData;
        protected String responseData;

        /**
         * Setting the enums to their NOT_DEFINED members and actionData to "" means build never
         * copies a null for these fields unless a setter passes one.
         */
        public AuditLogBuilder() {
            this.result = Result.AUDIT_RESULT_NOT_DEFINED;
            this.action = Action.AUDIT_ACTION_NOT_DEFINED;
            this.category = Category.AUDIT_CATEGORY_NOT_DEFINED;
            this.actionData = "";
            this.responseData = "";
        }

        public AuditLogBuilder setAction(Action action) {
            this.action = action;
            return this;
        }

        public AuditLogBuilder setCategory(Category category) {
            this.category = category;
            return this;
        }

        public AuditLogBuilder setResult(Result result) {
            this.result = result;
            return this;
        }

        public AuditLogBuilder setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public AuditLogBuilder setUpdateDate(Date updateDate) {
            this.updateDate = updateDate;
            return this;
        }

        public AuditLogBuilder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public AuditLogBuilder setActionData(String actionData) {
            this.actionData = actionData;
            return this;
        }

        public AuditLogBuilder setResponseData(String responseData) {
            this.responseData = responseData;
            return this;
        }

        /**
         * Each call creates a fresh AuditLogEntity from the current field values, always with
         * deleted false, so one builder can produce several entries that share the same Date
         * objects.
         */
        public AuditLog build() {
            AuditLogEntity auditLogEntity = new AuditLogEntity();
            auditLogEntity.setCategory(category);;
            auditLogEntity.setUserName(userName);
            auditLogEntity.setDeleted(false);
            auditLogEntity.setAction(action);
            auditLogEntity.setCreationDate(creationDate);
            auditLogEntity.setUpdateDate(updateDate);
            auditLogEntity.setActionData(actionData);
            auditLogEntity.setUserActionResult(result);
            return auditLogEntity;
        }
    }

}
