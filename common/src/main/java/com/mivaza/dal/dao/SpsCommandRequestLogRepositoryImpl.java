/*
 * Queries stored SPS command requests in two ways. One is a criteria listing, newest first,
 * narrowed by whichever optional filters are present. The other is an HQL lookup of the newest
 * request that matches an IV and a unit phone. Both run against SpsCommandLogRequestImpl through
 * the shared session.
 */
package com.mivaza.dal.dao;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepositoryImpl;
import com.mivaza.dal.dao.model.SpsCommandLogRequest;
import com.mivaza.dal.dao.model.SpsCommandLogRequestImpl;

import java.util.Collection;
import java.util.Date;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SpsCommandRequestLogRepositoryImpl extends BaseRepositoryImpl<SpsCommandLogRequest>
        implements SpsCommandRequestLogRepository {

    public SpsCommandRequestLogRepositoryImpl() {
        super(SpsCommandLogRequestImpl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<SpsCommandLogRequest> getUnitSpsRequestLogs(Optional<String> unitPhone, Optional<Long> lastId,
            Optional<Long> pageSize, Optional<Date> start, Optional<Date> end, Optional<Long> jobId) {
        // Descending id order is what lets lastId page backwards: the next page starts below the
        // smallest id of the previous one.
        Criteria criteria = databaseSession.createCriteria(SpsCommandLogRequestImpl.class, false).addOrder(Order.desc("id"));
        if (unitPhone.isPresent()) {
            criteria.add(Restrictions.eq("unitPhone", unitPhone.get()));
        }
        if (lastId.isPresent()) {
            // The comparison is strict, so the row with id lastId is not repeated. For example, a
            // page ending at id 41 is followed by a call with lastId 41, which returns ids 40 and
            // lower.
            criteria.add(Restrictions.lt("id", lastId.get()));
        }
        if (pageSize.isPresent()) {
            // The limit applies to the whole query after every filter and the ordering, whatever
            // order they are added in.
            criteria.setMaxResults(pageSize.get().intValue());
        }
        if (start.isPresent()) {
            // The start and end bounds are both inclusive.
            criteria.add(Restrictions.ge("creationDate", start.get()));
        }
        if (end.isPresent()) {
            criteria.add(Restrictions.le("creationDate", end.get()));
        }
        if (jobId.isPresent()) {
            criteria.add(Restrictions.eq("jobId", jobId.get()));
        }
        return criteria.list();
    }

    @Override
    public SpsCommandLogRequest getRequestByUnitAndIv(long requestIv, String unitPhone) {
        // Descending id, together with findFirst's limit of one row, picks the newest match. The
        // long requestIv is boxed to match the Long field.
        return findFirst("from SpsCommandLogRequestImpl r where r.requestIv = ?1 and r.unitPhone = ?2 order by r.id desc",
                requestIv, unitPhone);
    }
}
