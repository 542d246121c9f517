package com.mivaza.dal.dao;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepository;
import com.mivaza.dal.dao.model.SpsCommandLogRequest;

import java.util.Collection;
import java.util.Date;

public interface SpsCommandRequestLogRepository extends BaseRepository<SpsCommandLogRequest> {

    /**
     * Request logs, newest first, filtered by whichever values are present: unit phone, ids below
     * lastId (paging), at most pageSize of them, creation date within [start, end], and job id.
     */
    Collection<SpsCommandLogRequest> getUnitSpsRequestLogs(Optional<String> unitPhone, Optional<Long> lastId,
            Optional<Long> pageSize, Optional<Date> start, Optional<Date> end, Optional<Long> jobId);

    /**
     * The newest request with that IV to that unit, or null.
     */
    SpsCommandLogRequest getRequestByUnitAndIv(long requestIv, String unitPhone);
}
