package com.mivaza.dal.dao;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepository;
import com.mivaza.dal.dao.model.AuditLog;

import java.util.Collection;
import java.util.Date;

public interface AuditLogsRepository extends BaseRepository<AuditLog> {

    /**
     * Entries not deleted whose creation date lies within [from, to], oldest first; an absent bound
     * leaves that side open.
     */
    Collection<AuditLog> getAuditLogs(Optional<Date> from, Optional<Date> to);
}
