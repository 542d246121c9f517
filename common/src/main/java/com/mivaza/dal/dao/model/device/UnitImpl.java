/*
 * Persistent managed unit mapped to the units table, identified by a unique serial and an optional
 * unique phone number. It owns a set of components that is loaded eagerly with a separate select
 * and saved along with the unit through the save-update cascade. The link to its SPS state is a
 * plain id column rather than an association. Callers set the dates.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@javax.persistence.Entity
@Table(name = "units")
public class UnitImpl extends BasicEntity implements Unit {

    /**
     * Unique and required, so UnitsRepository.getEntityBySerialNumber finds at most one unit.
     */
    @Column(nullable = false, unique = true)
    private String serialNumber;
    /**
     * Unique but nullable, which lets a unit exist before it has a phone number.
     */
    @Column(unique = true)
    private String phoneNumber;
    /**
     * Not unique, since several units may share an owner. This is why getUnitByOwnerPhoneNumber
     * orders by id.
     */
    private String ownerPhone;
    private String crmAssetId;
    private String tenantName;
    // A new unit runs unencrypted until the unit reports otherwise.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private EncryptionMode encryptionMode = EncryptionMode.DEBUG;
    private Date activationStart;
    private Date activationEnd;
    // Saving the unit also saves changes made to its components.
    @OneToMany(mappedBy = "unit", targetEntity = ComponentImpl.class, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @Cascade(CascadeType.SAVE_UPDATE)
    private Set<Component> components = new HashSet<>();
    private Date creationDate;
    private Date updateDate;
    /**
     * A raw id with no foreign-key mapping here, so nothing keeps it in step with the SpsState
     * row.
     */
    private Long spsStateId;

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getOwnerPhone() {
        return ownerPhone;
    }

    @Override
    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }

    @Override
    public String getCrmAssetId() {
        return crmAssetId;
    }

    @Override
    public void setCrmAssetId(String crmAssetId) {
        this.crmAssetId = crmAssetId;
    }

    @Override
    public String getTenantName() {
        return tenantName;
    }

    @Override
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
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
    public Date getActivationStart() {
        return activationStart;
    }

    @Override
    public Date getActivationEnd() {
        return activationEnd;
    }

    @Override
    public void setActivationEnd(Date activationEnd) {
        this.activationEnd = activationEnd;
    }

    /**
     * Returns the live set, not a copy, so additions made through it are saved with the unit. A
     * new component still needs setUnit so that its unit_id is written.
     */
    @Override
    public Set<Component> getComponents() {
        return components;
    }

    /**
     * Replaces the whole set. The cascade saves the elements of the new set, but removing a
     * component from the set does not clear that component's unit link.
     */
    @Override
    public void setComponents(Set<Component> components) {
        this.components = components;
    }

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

    @Override
    public void setSpsStateId(Long spsStateId) {
        this.spsStateId = spsStateId;
    }
}
