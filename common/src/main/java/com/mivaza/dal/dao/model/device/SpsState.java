package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.Entity;
import com.mivaza.foundations.messaging.FotaStatus;
import com.mivaza.foundations.messaging.FotaStatusMessage;

import java.util.Date;

/**
 * State of an SPS unit as last reported, keyed by the unit serial, with the unit's IV counter.
 */
public interface SpsState extends Entity {

    String getSerialNumber();

    void setSerialNumber(String serialNumber);

    /**
     * Unit clock minus server clock, in seconds.
     */
    int getTimeDiff();

    void setTimeDiff(int timeDiff);

    EncryptionMode getEncryptionMode();

    void setEncryptionMode(EncryptionMode encryptionMode);

    FotaStatus getFotaStatus();

    void setFotaStatus(FotaStatus fotaStatus);

    FotaStatusMessage getFotaErrorMessage();

    void setFotaErrorMessage(FotaStatusMessage fotaErrorMessage);

    int getIV();

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);
}
