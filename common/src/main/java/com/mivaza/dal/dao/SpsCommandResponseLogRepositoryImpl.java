/*
 * Finds stored SPS command responses by unit phone and IV with an HQL query, oldest first. CRUD
 * comes from the shared base.
 */
package com.mivaza.dal.dao;

import com.mivaza.dal.common.BaseRepositoryImpl;
import com.mivaza.dal.dao.model.SpsCommandLogResponse;
import com.mivaza.dal.dao.model.SpsCommandLogResponseImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SpsCommandResponseLogRepositoryImpl extends BaseRepositoryImpl<SpsCommandLogResponse>
        implements SpsCommandResponseLogRepository {

    public SpsCommandResponseLogRepositoryImpl() {
        super(SpsCommandLogResponseImpl.class);
    }

    @Override
    public List<SpsCommandLogResponse> getResponseByUnitAndIv(int responseIv, String unitPhone) {
        // The int IV is widened to long so the bound value matches the Long responseIv field. A
        // maxResults of 0 returns every match.
        return find(0, "from SpsCommandLogResponseImpl r where r.responseIv = ?1 and r.unitPhone = ?2 order by r.id",
                (long) responseIv, unitPhone);
    }
}
