package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.Entity;

import java.util.Date;

/**
 * Raw SPS command response received from a unit; a negative IV marks a message the unit sent on its
 * own.
 */
public interface SpsCommandLogResponse extends Entity {

    String getErrorCode();

    String getErrorMessage();

    String getUnitPhone();

    Long getResponseIv();

    Byte[] getResponseRawData();

    Date getCreationDate();
}
