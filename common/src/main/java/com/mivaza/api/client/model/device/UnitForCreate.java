/*
 * Request body carrying a serial number and a phone number, both set once by the constructor and
 * only read afterwards.
 */
package com.mivaza.api.client.model.device;

import com.google.common.base.MoreObjects;

public class UnitForCreate {

    private String serialNumber;

    private String phoneNumber;

    /**
     * The only way to set the values, since there are no setters. Either argument may be null and
     * is kept as given.
     */
    public UnitForCreate(String serialNumber, String phoneNumber) {
        this.serialNumber = serialNumber;
        this.phoneNumber = phoneNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("serialNumber", serialNumber)
                .add("phoneNumber", phoneNumber)
                .toString();
    }
}
