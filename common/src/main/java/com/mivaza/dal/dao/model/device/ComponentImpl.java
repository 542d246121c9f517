/*
 * Persistent hardware component such as a battery or panel, mapped to the components table and
 * identified by a unique serial number. A component may point to the unit it is bundled in, and
 * this reference is what writes the unit_id link. The class keeps no logic beyond plain accessors,
 * so callers set the dates and keep the type consistent with ComponentType.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "components")
public class ComponentImpl extends BasicEntity implements Component {

    /**
     * Holds a ComponentType constant name as text. Nothing here checks it, so a caller can store
     * any non-null string.
     */
    @Column(nullable = false)
    private String type;
    /**
     * Unique and required, so ComponentsRepository.getEntityBySerialNumber finds at most one row.
     */
    @Column(nullable = false, unique = true)
    private String serialNumber;
    private String swVersion;
    private String hwVer;
    private String tenantName;
    /**
     * Owning side of the unit link, because UnitImpl.components is mappedBy this field. Only
     * setting this field changes unit_id; adding the component to a unit's set alone does not.
     */
    @ManyToOne(targetEntity = UnitImpl.class)
    @JoinColumn(name = "unit_id")
    private Unit unit;
    /**
     * Neither date is filled in automatically; callers set both.
     */
    private Date creationDate;
    private Date updateDate;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getSwVersion() {
        return swVersion;
    }

    @Override
    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    @Override
    public String getHwVer() {
        return hwVer;
    }

    @Override
    public void setHwVer(String hwVer) {
        this.hwVer = hwVer;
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
    public Unit getUnit() {
        return unit;
    }

    @Override
    public void setUnit(Unit unit) {
        this.unit = unit;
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
}
