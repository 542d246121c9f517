package com.mivaza.dal.dao.model.management;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepository;

import java.util.Collection;
import java.util.List;

/**
 * Jobs. Queries returning one job give the newest match, or null when none matches.
 */
public interface JobsRepository extends BaseRepository<Job> {

    /**
     * Top-level jobs, newest first, filtered by whichever values are present: ids below lastJobId
     * (paging), at most pageSize of them, the execution type, the status name and the unit serial.
     */
    Collection<Job> getJobs(Optional<Long> lastJobId, Optional<Integer> pageSize, Optional<String> execType,
            Optional<String> status, Optional<String> spsId);

    Collection<Job> getSubJobsByParentId(Long parentId);

    Job getLastSubJobByParentId(Long parentId);

    List<Job> getSpawnedJobsByOriginId(Long originId);

    Job getSpawnedJobByOriginIdAndType(Long originId, JobType type);

    Job getSubJobByMediumMessageId(String messageId);

    Job getSubJobBySecurityTokenAndDestId(String securityToken, String destinationId);

    Job getByRequestId(String requestId);

    /**
     * The FOTA job not yet in a final status for the unit with that phone number.
     */
    Job getRunningFotaJob(String unitPhone);

    Job getInProgressFotaJob(String destinationId);
}
