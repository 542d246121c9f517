/*
 * Hibernate-backed lookups of daily telemetry records by id, job or unit. The fixed queries are
 * HQL strings run through the base class's find and findFirst helpers. The date-range query builds
 * a Criteria instead, so that a missing bound is simply left out.
 */
package com.mivaza.dal.dao.model.telemetry.daily;

import com.mivaza.dal.common.BaseRepositoryImpl;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DailyTelemetryRepositoryImpl extends BaseRepositoryImpl<Daily> implements DailyTelemetryRepository {

    public DailyTelemetryRepositoryImpl() {
        // Passes the mapped entity class, the same one the HQL queries name, to the base class.
        super(DailyTelemetryImpl.class);
    }

    @Override
    public Daily getEntityById(Long id) {
        return get(id);
    }

    @Override
    public Daily getEntityByJobId(long jobId) {
        // Descending id order makes findFirst return the record with the highest id when a job has
        // several.
        return findFirst("from DailyTelemetryImpl d where d.job.id = ?1 order by d.id desc", jobId);
    }

    @Override
    public List<Daily> getEntitiesList() {
        return find(0, "from DailyTelemetryImpl d order by d.id");
    }

    @Override
    public List<Daily> getEntitiesListByUnitId(long unitId, int pageSize) {
        return find(pageSize, "from DailyTelemetryImpl d where d.unit.id = ?1 order by d.id desc", unitId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Daily> getEntitiesListByUnitIdAndDateRange(long unitId, Date start, Date end, Integer pageSize) {
        Criteria criteria = databaseSession.createCriteria(DailyTelemetryImpl.class, false)
                .add(Restrictions.eq("unit.id", unitId)).addOrder(Order.desc("id")).setMaxResults(pageSize);
        if (start != null) {
            criteria.add(Restrictions.ge("telemetryTimeStamp", start));
        }
        if (end != null) {
            criteria.add(Restrictions.le("telemetryTimeStamp", end));
        }
        return criteria.list();
    }

    @Override
    public List<Daily> getEntitiesListByUnitIdAndRecordCreationDate(long unitId, Date createdAt, Integer pageSize) {
        // Ascending id order, so the first page holds the lowest ids from createdAt on; the bound
        // is inclusive.
        return find(pageSize, "from DailyTelemetryImpl d where d.unit.id = ?1 and d.creationDate >= ?2 order by d.id",
                unitId, createdAt);
    }
}
