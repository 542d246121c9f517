/*
 * Spring repository that binds the base repository to WhoAmIImpl. It adds HQL lookups by job id
 * and by unit id and a full list in ascending id order.
 */
package com.mivaza.dal.dao.model.telemetry;

import com.mivaza.dal.common.BaseRepositoryImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class WhoAmIRepositoryImpl extends BaseRepositoryImpl<WhoAmI> implements WhoAmIRepository {

    public WhoAmIRepositoryImpl() {
        super(WhoAmIImpl.class);
    }

    @Override
    public WhoAmI getEntityById(Long id) {
        return get(id);
    }

    @Override
    public WhoAmI getEntityByJobId(long jobId) {
        // Several records may share one job; ordering by id descending makes findFirst return the
        // one with the highest id.
        return findFirst("from WhoAmIImpl w where w.job.id = ?1 order by w.id desc", jobId);
    }

    @Override
    public List<WhoAmI> getEntitiesList() {
        return find(0, "from WhoAmIImpl w order by w.id");
    }

    @Override
    public List<WhoAmI> getEntitiesListByUnitId(long unitId, int pageSize) {
        // pageSize is passed to find as its limit, and the highest ids come first, so a unit's
        // most recent ids are returned.
        return find(pageSize, "from WhoAmIImpl w where w.unit.id = ?1 order by w.id desc", unitId);
    }
}
