/*
 * Reports OK when the database answers a query. execute loads at most one row of the device
 * Component entity inside a transaction and discards it. Any failure reaches the caller as an
 * exception rather than as an ERROR result.
 */
package com.mivaza.blogic.status;

import com.mivaza.dal.common.DatabaseSession;
import com.mivaza.foundations.StatusResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * MySql liveness qualifier. performs db query, if no error - liveness exists.
 *
 */
@Component("mysql-status-qualifier")
public class MySqlStatusQualifier implements StatusQualifier {
	
	@Autowired
	protected DatabaseSession databaseSession;

	@Override
	@Transactional
	public StatusResult execute() throws Exception {
		databaseSession.createCriteria(com.mivaza.dal.dao.model.device.Component.class, true).setFirstResult(0).setMaxResults(1).list();
		return StatusResult.OK;

	}
}
