/*
 * Mutable request body that is filled through setters and read through getters. Every field starts
 * null until it is set, and toString prints all five values by name on one line.
 */
package com.mivaza.api.client.model.device;

import com.google.common.base.MoreObjects;

/**
 * Body of a component create, and of a move to another unit (only the unit id is read then).
 */
public class ComponentForCreate {

    private String serialNumber;

    private String type;

    private String hwVer;

    private String swVer;

    private String unitId;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHwVer() {
        return hwVer;
    }

    public void setHwVer(String hwVer) {
        this.hwVer = hwVer;
    }

    public String getSwVer() {
        return swVer;
    }

    public void setSwVer(String swVer) {
        this.swVer = swVer;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String toString() {
        // Prints the fields in a fixed order and shows unset ones as null. For example, with only
        // unitId set to u1, the output is ComponentForCreate{serialNumber=null, type=null,
        // hwVer=null, swVer=null, unitId=u1}.
        return MoreObjects.toStringHelper(this)
                .add("serialNumber", serialNumber)
                .add("type", type)
                .add("hwVer", hwVer)
                .add("swVer", swVer)
                .add("unitId", unitId)
                .toString();
    }
}
