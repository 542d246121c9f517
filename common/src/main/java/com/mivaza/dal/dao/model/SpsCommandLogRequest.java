package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.Entity;

import java.util.Date;

/**
 * Raw SPS command request sent to a unit; a response is matched to it by unit phone and IV.
 */
public interface SpsCommandLogRequest extends Entity {

    String getErrorCode();

    String getErrorMessage();

    long getJobId();

    String getUnitPhone();

    Long getRequestIv();

    Byte[] getRequestRawData();

    Date getCreationDate();
}
