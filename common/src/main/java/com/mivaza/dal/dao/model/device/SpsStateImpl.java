/*
 * Persistent SPS state of one unit, keyed by a unique serial, mapped to the sps_states table. The
 * IV counter column is excluded from updates, so SpsStateRepository.atomicIncrementUnitIV is the
 * only path that changes it. The enums are stored by constant name.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BasicEntity;
import com.mivaza.foundations.messaging.FotaStatus;
import com.mivaza.foundations.messaging.FotaStatusMessage;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "sps_states")
public class SpsStateImpl extends BasicEntity implements SpsState {

    /**
     * Unique and required, so getSpsStateBySerialNumber matches at most one row.
     */
    @Column(nullable = false, unique = true)
    private String serialNumber;
    /**
     * Signed seconds of unit clock minus server clock. For example, a unit running 30 seconds
     * ahead stores 30.
     */
    private int timeDiff;
    // A new state starts unencrypted, idle and without a FOTA message.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private EncryptionMode encryptionMode = EncryptionMode.DEBUG;
    /**
     * Stored as the constant name, so renaming a FotaStatus or FotaStatusMessage constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private FotaStatus fotaStatus = FotaStatus.IDLE;
    @Enumerated(EnumType.STRING)
    private FotaStatusMessage fotaErrorMessage = FotaStatusMessage.NONE;
    // Changed only by SpsStateRepository.atomicIncrementUnitIV, so saving a state never writes back
    // a stale counter.
    @Column(updatable = false)
    private int iv;
    private Date creationDate;
    private Date updateDate;

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public int getTimeDiff() {
        return timeDiff;
    }

    @Override
    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    @Override
    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    @Override
    public void setEncryptionMode(EncryptionMode encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    @Override
    public FotaStatus getFotaStatus() {
        return fotaStatus;
    }

    @Override
    public void setFotaStatus(FotaStatus fotaStatus) {
        this.fotaStatus = fotaStatus;
    }

    @Override
    public FotaStatusMessage getFotaErrorMessage() {
        return fotaErrorMessage;
    }

    @Override
    public void setFotaErrorMessage(FotaStatusMessage fotaErrorMessage) {
        this.fotaErrorMessage = fotaErrorMessage;
    }

    /**
     * The value as loaded. An increment made later by the repository's bulk update is not
     * reflected in an already loaded instance, so use the value that atomicIncrementUnitIV
     * returns.
     */
    @Override
    public int getIV() {
        return iv;
    }

    /**
     * Callers set the creation and update dates; the class does not fill them in.
     */
    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Date getUpdateDate() {
        return updateDate;
    }

    @Override
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
