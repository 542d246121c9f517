package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.Entity;

import java.util.Date;

public interface Component extends Entity {

    /**
     * The name of a ComponentType constant.
     */
    String getType();

    void setType(String type);

    String getSerialNumber();

    void setSerialNumber(String serialNumber);

    String getSwVersion();

    void setSwVersion(String swVersion);

    String getHwVer();

    void setHwVer(String hwVer);

    String getTenantName();

    void setTenantName(String tenantName);

    /**
     * The unit the component is bundled in, or null.
     */
    Unit getUnit();

    void setUnit(Unit unit);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);
}
