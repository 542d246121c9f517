/*
 * Persistent unmanaged unit keyed by a unique serial, mapped to the unmanaged_units table, with
 * its own IV counter. It exposes only setters.
 */
package com.mivaza.dal.dao.model.fota;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "unmanaged_units")
public class UnManagedUnitImpl extends BasicEntity implements UnManagedUnit {

    /**
     * Unique and required, so lookups and IV increments by serial touch at most one row.
     */
    @Column(nullable = false, unique = true)
    private String serialNumber;
    // Changed only by UnManagedUnitsRepository.atomicIncrementIV.
    @Column(updatable = false)
    private int iv;
    private Date creationDate;
    private Date updateDate;

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
