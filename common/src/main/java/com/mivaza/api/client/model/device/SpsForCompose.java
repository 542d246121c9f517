/*
 * Mutable body holding a unit serial number, a panel serial number, an asset id and an owner
 * phone. Each field starts null and is set and read through plain accessors, and toString prints
 * all four values by name.
 */
package com.mivaza.api.client.model.device;

import com.google.common.base.MoreObjects;

public class SpsForCompose {

    private String unitSerialNumber;

    private String panelSerialNumber;

    private String crmAssetId;

    private String ownerPhone;

    public String getUnitSerialNumber() {
        return unitSerialNumber;
    }

    public void setUnitSerialNumber(String unitSerialNumber) {
        this.unitSerialNumber = unitSerialNumber;
    }

    public String getPanelSerialNumber() {
        return panelSerialNumber;
    }

    public void setPanelSerialNumber(String panelSerialNumber) {
        this.panelSerialNumber = panelSerialNumber;
    }

    public String getCrmAssetId() {
        return crmAssetId;
    }

    public void setCrmAssetId(String crmAssetId) {
        this.crmAssetId = crmAssetId;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }

    @Override
    public String toString() {
        // Prints the fields in a fixed order and shows unset ones as null. For example, with only
        // ownerPhone set to p, it gives SpsForCompose{unitSerialNumber=null,
        // panelSerialNumber=null, crmAssetId=null, ownerPhone=p}.
        return MoreObjects.toStringHelper(this)
                .add("unitSerialNumber", unitSerialNumber)
                .add("panelSerialNumber", panelSerialNumber)
                .add("crmAssetId", crmAssetId)
                .add("ownerPhone", ownerPhone)
                .toString();
    }
}
