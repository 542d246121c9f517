/*
 * Mutable body that groups a unit serial number and phone number with three more serial numbers:
 * idu, idugw and battery. Every field starts null and is set and read through plain accessors.
 * toString prints all five values by name in a fixed order.
 */
package com.mivaza.api.client.model.device;

import com.google.common.base.MoreObjects;

public class UnitForBundle {

    private String unitSerialNumber;

    private String phoneNumber;

    private String iduSerialNumber;

    private String idugwSerialNumber;

    private String batterySerialNumber;

    public String getUnitSerialNumber() {
        return unitSerialNumber;
    }

    public void setUnitSerialNumber(String unitSerialNumber) {
        this.unitSerialNumber = unitSerialNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getIduSerialNumber() {
        return iduSerialNumber;
    }

    public void setIduSerialNumber(String iduSerialNumber) {
        this.iduSerialNumber = iduSerialNumber;
    }

    public String getIdugwSerialNumber() {
        return idugwSerialNumber;
    }

    public void setIdugwSerialNumber(String idugwSerialNumber) {
        this.idugwSerialNumber = idugwSerialNumber;
    }

    public String getBatterySerialNumber() {
        return batterySerialNumber;
    }

    public void setBatterySerialNumber(String batterySerialNumber) {
        this.batterySerialNumber = batterySerialNumber;
    }

    @Override
    public String toString() {
        // Unset fields show as null. For example, with only unitSerialNumber set to s1, it gives
        // UnitForBundle{unitSerialNumber=s1, phoneNumber=null, iduSerialNumber=null,
        // idugwSerialNumber=null, batterySerialNumber=null}.
        return MoreObjects.toStringHelper(this)
                .add("unitSerialNumber", unitSerialNumber)
                .add("phoneNumber", phoneNumber)
                .add("iduSerialNumber", iduSerialNumber)
                .add("idugwSerialNumber", idugwSerialNumber)
                .add("batterySerialNumber", batterySerialNumber)
                .toString();
    }
}
