/*
 * Persistent job mapped to the jobs table, with type and status stored as enum names and parent
 * and origin jobs referenced by id only. Its steps and command arguments are loaded eagerly, each
 * by its own select. Removing the job removes its steps, and every operation cascades to its
 * arguments. The arguments side owns the link, so attaching arguments needs both
 * setCommandArguments here and setJob on the arguments.
 */
package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.BasicEntity;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@javax.persistence.Entity
@Table(name = "jobs")
public class JobImpl extends BasicEntity implements Job {

    /**
     * Stored as the constant name, so renaming a JobType or JobStatus constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private JobType type;
    @Enumerated(EnumType.STRING)
    private JobStatus status;
    /**
     * setStatus does not touch this date, so callers that change the status set it themselves.
     */
    private Date statusUpdateDate;
    private String requestId;
    private String responseCode;
    @Column(columnDefinition = "TEXT")
    private String responseLog;
    @Column(columnDefinition = "TEXT")
    private String description;
    private Long userId;
    private String tenantName;
    private Date creationDate;
    private Date updateDate;
    /**
     * Non-null only for a sub-job, and it drives hasParent. These are plain id columns, so
     * deleting the parent or origin job does not affect them.
     */
    private Long parentId;
    private Long originId;
    // Steps are saved through JobStepsRepository; deleting the job deletes its steps.
    @OneToMany(mappedBy = "job", targetEntity = JobStepImpl.class, fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    @Fetch(FetchMode.SELECT)
    @OrderBy("id")
    private Set<JobStep> steps = new LinkedHashSet<>();
    /**
     * The job_id column lives in command_arguments. Cascade ALL saves and deletes the arguments
     * with the job, but the link is only written if the arguments' own job field is set.
     */
    @OneToOne(mappedBy = "job", targetEntity = CommandArgumentsImpl.class, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private CommandArguments commandArguments;

    @Override
    public JobType getType() {
        return type;
    }

    @Override
    public void setType(JobType type) {
        this.type = type;
    }

    @Override
    public JobStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(JobStatus status) {
        this.status = status;
    }

    @Override
    public void setStatusUpdateDate(Date statusUpdateDate) {
        this.statusUpdateDate = statusUpdateDate;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getResponseCode() {
        return responseCode;
    }

    @Override
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String getResponseLog() {
        return responseLog;
    }

    @Override
    public void setResponseLog(String responseLog) {
        this.responseLog = responseLog;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public String getTenantName() {
        return tenantName;
    }

    @Override
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Date getUpdateDate() {
        return updateDate;
    }

    @Override
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public boolean hasParent() {
        return parentId != null;
    }

    @Override
    public Long getOriginId() {
        return originId;
    }

    @Override
    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    /**
     * Returns the live set, loaded in id order and kept in that order by the LinkedHashSet. Adding
     * to it does not save a step, because steps are saved through JobStepsRepository.
     */
    @Override
    public Collection<JobStep> getSteps() {
        return steps;
    }

    @Override
    public CommandArguments getCommandArguments() {
        return commandArguments;
    }

    @Override
    public void setCommandArguments(CommandArguments commandArguments) {
        // Sets only this side; call setJob on the arguments as well so the link is persisted.
        this.commandArguments = commandArguments;
    }

    @Override
    public String getArgument(String key) {
        // Null-safe: a job without arguments yields null for every key.
        return commandArguments == null ? null : commandArguments.getArgument(key);
    }

    @Override
    public void addArgument(String key, String value) {
        // Requires arguments to be set first; with none, this call throws a NullPointerException.
        // It stamps the arguments' updateDate.
        commandArguments.addArgument(key, value);
    }

    @Override
    public String toShortString() {
        // Uses getId() from the base entity and leaves out the request, parent and origin ids that
        // toString adds.
        return "Job[id=" + getId() + ", type=" + type + ", status=" + status + "]";
    }

    @Override
    public String toString() {
        return "Job[id=" + getId() + ", type=" + type + ", status=" + status + ", requestId=" + requestId
                + ", parentId=" + parentId + ", originId=" + originId + "]";
    }
}
