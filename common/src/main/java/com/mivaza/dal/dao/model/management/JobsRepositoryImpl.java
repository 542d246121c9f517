/*
 * Hibernate-backed queries over JobImpl rows that implement the job lookups. One Criteria query
 * with optional filters pages through top-level jobs, and the other lookups are HQL queries sent
 * through the base class's find and findFirst with positional parameters. Parent jobs and sub-jobs
 * are told apart by parentId, and jobs spawned by another job by originId. Lookups by message id,
 * security token, destination id or unit serial join the job's commandArguments. Where one job is
 * wanted, queries order by id descending so the highest id comes first; lists are built in
 * ascending id order.
 */
package com.mivaza.dal.dao.model.management;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepositoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class JobsRepositoryImpl extends BaseRepositoryImpl<Job> implements JobsRepository {

    public JobsRepositoryImpl() {
        super(JobImpl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Job> getJobs(Optional<Long> lastJobId, Optional<Integer> pageSize, Optional<String> execType,
            Optional<String> status, Optional<String> spsId) {
        // Only top-level jobs (null parentId) are listed, highest id first, which makes lastJobId
        // a cursor: after a page with ids 50 down to 41, passing 41 returns ids 40 and below.
        Criteria criteria = databaseSession.createCriteria(JobImpl.class, false)
                .add(Restrictions.isNull("parentId")).addOrder(Order.desc("id"));
        if (lastJobId.isPresent()) {
            criteria.add(Restrictions.lt("id", lastJobId.get()));
        }
        if (pageSize.isPresent()) {
            criteria.setMaxResults(pageSize.get());
        }
        // Unlike JobStatus.fromString, valueOf here needs the exact constant name, so
        // "in_progress" or " IN_PROGRESS" throws IllegalArgumentException; an absent status skips
        // the filter.
        if (status.isPresent()) {
            criteria.add(Restrictions.eq("status", JobStatus.valueOf(status.get())));
        }
        // The commandArguments alias is an inner join and drops jobs with no command arguments. It
        // is added only when one of its two filters is used, so unfiltered calls still see those
        // jobs.
        if (execType.isPresent() || spsId.isPresent()) {
            criteria.createAlias("commandArguments", "args");
            if (execType.isPresent()) {
                criteria.add(Restrictions.eq("args.execType", execType.get()));
            }
            if (spsId.isPresent()) {
                criteria.add(Restrictions.eq("args.unitSerial", spsId.get()));
            }
        }
        return criteria.list();
    }

    @Override
    public Collection<Job> getSubJobsByParentId(Long parentId) {
        // Sub-jobs come out in ascending id order. getLastSubJobByParentId uses the same filter in
        // descending order to pick the highest-id one.
        return find(0, "from JobImpl j where j.parentId = ?1 order by j.id", parentId);
    }

    @Override
    public Job getLastSubJobByParentId(Long parentId) {
        return findFirst("from JobImpl j where j.parentId = ?1 order by j.id desc", parentId);
    }

    @Override
    public List<Job> getSpawnedJobsByOriginId(Long originId) {
        return find(0, "from JobImpl j where j.originId = ?1 order by j.id", originId);
    }

    @Override
    public Job getSpawnedJobByOriginIdAndType(Long originId, JobType type) {
        return findFirst("from JobImpl j where j.originId = ?1 and j.type = ?2 order by j.id desc", originId, type);
    }

    // The medium message id and the security token are also written on the parent job, so only
    // sub-jobs are searched.
    @Override
    public Job getSubJobByMediumMessageId(String messageId) {
        return findFirst("select j from JobImpl j join j.commandArguments a"
                + " where a.messageId = ?1 and j.parentId is not null order by j.id desc", messageId);
    }

    @Override
    public Job getSubJobBySecurityTokenAndDestId(String securityToken, String destinationId) {
        return findFirst("select j from JobImpl j join j.commandArguments a"
                + " where a.securityToken = ?1 and a.destinationId = ?2 and j.parentId is not null order by j.id desc",
                securityToken, destinationId);
    }

    @Override
    public Job getByRequestId(String requestId) {
        return findFirst("from JobImpl j where j.requestId = ?1 order by j.id desc", requestId);
    }

    @Override
    public Job getRunningFotaJob(String unitPhone) {
        // Collects every status whose isFinal is false, which with the current JobStatus gives
        // PREPARING, IN_PROGRESS, ERROR and ABORTING; a FOTA job left in ERROR is therefore still
        // returned here.
        List<JobStatus> running = new ArrayList<>();
        for (JobStatus status : JobStatus.values()) {
            if (!status.isFinal()) {
                running.add(status);
            }
        }
        // Matches only top-level FOTA jobs, by the destination id in their command arguments, and
        // returns the highest-id one if several are open.
        return findFirst("select j from JobImpl j join j.commandArguments a"
                + " where j.type = ?1 and j.status in (?2) and a.destinationId = ?3 and j.parentId is null"
                + " order by j.id desc", JobType.FOTA, running, unitPhone);
    }

    @Override
    public Job getInProgressFotaJob(String destinationId) {
        // Delegates to getRunningFotaJob, so it returns a job in any non-final status, not only
        // IN_PROGRESS, and matches destinationId against the same command-argument field as the
        // unit phone.
        return getRunningFotaJob(destinationId);
    }
}
