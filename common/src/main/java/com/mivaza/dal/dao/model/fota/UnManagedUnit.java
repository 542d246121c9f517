package com.mivaza.dal.dao.model.fota;

import com.mivaza.dal.common.Entity;

import java.util.Date;

/**
 * A unit that is not registered as a managed unit but is upgraded by FOTA; it keeps its own IV
 * counter, keyed by serial.
 */
public interface UnManagedUnit extends Entity {

    void setSerialNumber(String serialNumber);

    void setCreationDate(Date creationDate);

    void setUpdateDate(Date updateDate);
}
