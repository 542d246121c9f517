package com.mivaza.dal.dao.model.telemetry.daily;

import com.mivaza.dal.common.BaseRepository;

import java.util.Date;
import java.util.List;

public interface DailyTelemetryRepository extends BaseRepository<Daily> {

    Daily getEntityById(Long id);

    Daily getEntityByJobId(long jobId);

    List<Daily> getEntitiesList();

    /**
     * The newest pageSize records of the unit with that id.
     */
    List<Daily> getEntitiesListByUnitId(long unitId, int pageSize);

    /**
     * The newest pageSize records of the unit whose telemetry timestamp lies within [start, end]; a
     * null bound leaves that side open.
     */
    List<Daily> getEntitiesListByUnitIdAndDateRange(long unitId, Date start, Date end, Integer pageSize);

    /**
     * The first pageSize records of the unit created at or after createdAt, oldest first.
     */
    List<Daily> getEntitiesListByUnitIdAndRecordCreationDate(long unitId, Date createdAt, Integer pageSize);
}
