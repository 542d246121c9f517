package com.mivaza.dal.dao;

import com.mivaza.dal.common.BaseRepository;
import com.mivaza.dal.dao.model.SpsCommandLogResponse;

import java.util.List;

public interface SpsCommandResponseLogRepository extends BaseRepository<SpsCommandLogResponse> {

    /**
     * The responses with that IV from that unit, oldest first; empty when there are none.
     */
    List<SpsCommandLogResponse> getResponseByUnitAndIv(int responseIv, String unitPhone);
}
