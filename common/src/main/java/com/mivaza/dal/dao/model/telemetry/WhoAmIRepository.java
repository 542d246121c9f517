package com.mivaza.dal.dao.model.telemetry;

import com.mivaza.dal.common.BaseRepository;

import java.util.List;

public interface WhoAmIRepository extends BaseRepository<WhoAmI> {

    WhoAmI getEntityById(Long id);

    WhoAmI getEntityByJobId(long jobId);

    List<WhoAmI> getEntitiesList();

    /**
     * The newest pageSize records of the unit with that id.
     */
    List<WhoAmI> getEntitiesListByUnitId(long unitId, int pageSize);
}
