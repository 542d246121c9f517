/*
 * Contract for one step of a job: name, description, status, creation and update dates, and an
 * optional spawned job. The owning job can be set here, but this interface has no getter for it.
 */
package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.Entity;

import java.util.Date;

public interface JobStep extends Entity {

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    JobStatus getStatus();

    void setStatus(JobStatus status);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);

    /**
     * The job spawned by this step, or null.
     */
    Job getSpawnedJob();

    void setSpawnedJob(Job spawnedJob);

    void setJob(Job job);
}
