/*
 * Contract for a managed device unit: its serial and phone identity, owner, tenant, encryption
 * mode, activation window, bundled components and the id of its SPS state row.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.Entity;

import java.util.Date;
import java.util.Set;

public interface Unit extends Entity {

    String getSerialNumber();

    void setSerialNumber(String serialNumber);

    String getPhoneNumber();

    void setPhoneNumber(String phoneNumber);

    String getOwnerPhone();

    void setOwnerPhone(String ownerPhone);

    String getCrmAssetId();

    void setCrmAssetId(String crmAssetId);

    String getTenantName();

    void setTenantName(String tenantName);

    EncryptionMode getEncryptionMode();

    void setEncryptionMode(EncryptionMode encryptionMode);

    Date getActivationStart();

    Date getActivationEnd();

    void setActivationEnd(Date activationEnd);

    /**
     * In UnitImpl this is the entity's own set, so changes made to it are saved with the unit.
     */
    Set<Component> getComponents();

    void setComponents(Set<Component> components);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);

    /**
     * The state is linked by its id value only, not by an entity reference.
     */
    void setSpsStateId(Long spsStateId);
}
