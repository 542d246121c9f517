package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * A job. A sub-job (one try of its parent) links to the parent by parentId; a job spawned by a step
 * of another job links to that origin job by originId.
 */
public interface Job extends Entity {

    JobType getType();

    void setType(JobType type);

    JobStatus getStatus();

    void setStatus(JobStatus status);

    void setStatusUpdateDate(Date statusUpdateDate);

    String getRequestId();

    void setRequestId(String requestId);

    String getResponseCode();

    void setResponseCode(String responseCode);

    String getResponseLog();

    void setResponseLog(String responseLog);

    String getDescription();

    void setDescription(String description);

    Long getUserId();

    void setUserId(Long userId);

    String getTenantName();

    void setTenantName(String tenantName);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);

    Long getParentId();

    void setParentId(Long parentId);

    boolean hasParent();

    Long getOriginId();

    void setOriginId(Long originId);

    Collection<JobStep> getSteps();

    CommandArguments getCommandArguments();

    void setCommandArguments(CommandArguments commandArguments);

    /**
     * The command argument under that key, or null.
     */
    String getArgument(String key);

    void addArgument(String key, String value);

    String toShortString();
}
