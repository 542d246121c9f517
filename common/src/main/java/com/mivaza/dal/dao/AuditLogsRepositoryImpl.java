/*
 * Lists audit log entries through a Hibernate criteria over AuditLogEntity, adding one
 * creation-date bound for each date that is present. The shared CRUD operations come from the base
 * class, bound to the same entity class.
 */
package com.mivaza.dal.dao;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepositoryImpl;
import com.mivaza.dal.dao.model.AuditLog;
import com.mivaza.dal.dao.model.AuditLogEntity;

import java.util.Collection;
import java.util.Date;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class AuditLogsRepositoryImpl extends BaseRepositoryImpl<AuditLog> implements AuditLogsRepository {

    public AuditLogsRepositoryImpl() {
        super(AuditLogEntity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<AuditLog> getAuditLogs(Optional<Date> from, Optional<Date> to) {
        // The criteria is opened with readOnly false. Sorting by ascending id gives insertion
        // order.
        Criteria criteria = databaseSession.createCriteria(AuditLogEntity.class, false)
                .add(Restrictions.eq("deleted", false)).addOrder(Order.asc("id"));
        // Both bounds are inclusive, so equal from and to dates match only entries created at
        // exactly that instant.
        if (from.isPresent()) {
            criteria.add(Restrictions.ge("creationDate", from.get()));
        }
        if (to.isPresent()) {
            criteria.add(Restrictions.le("creationDate", to.get()));
        }
        return criteria.list();
    }
}
