/*
 * JPA entity in table job_steps that backs JobStep with plain field reads and writes and no
 * checks. name maps to a non-null column and description to a TEXT column. status is stored by its
 * constant name, so renaming a JobStatus constant leaves existing rows unreadable. Two many-to-one
 * links point to JobImpl: job_id must be set through setJob before insert, while spawned_job_id
 * may stay null.
 */
package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "job_steps")
public class JobStepImpl extends BasicEntity implements JobStep {

    @Column(nullable = false)
    private String name;
    @Column(columnDefinition = "TEXT")
    private String description;
    @Enumerated(EnumType.STRING)
    private JobStatus status;
    /**
     * Both dates are set by the caller; nothing here updates updateDate when other fields change.
     */
    private Date creationDate;
    private Date updateDate;
    @ManyToOne(targetEntity = JobImpl.class)
    @JoinColumn(name = "spawned_job_id")
    private Job spawnedJob;
    @ManyToOne(targetEntity = JobImpl.class)
    @JoinColumn(name = "job_id", nullable = false)
    private Job job;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
    public JobStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(JobStatus status) {
        this.status = status;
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
    public Job getSpawnedJob() {
        return spawnedJob;
    }

    @Override
    public void setSpawnedJob(Job spawnedJob) {
        this.spawnedJob = spawnedJob;
    }

    @Override
    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * Prints only the spawned job's id, or null, rather than the whole linked job object.
     */
    @Override
    public String toString() {
        return "JobStep[id=" + getId() + ", name=" + name + ", status=" + status + ", spawnedJob="
                + (spawnedJob == null ? null : spawnedJob.getId()) + "]";
    }
}
