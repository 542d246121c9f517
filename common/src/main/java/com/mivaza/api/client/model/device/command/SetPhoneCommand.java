/*
 * Carries a direction and phone number on top of the base command values.
 */
package com.mivaza.api.client.model.device.command;

import com.google.common.base.MoreObjects;

/**
 * The direction's first letter, i or o, picks the incoming or outgoing number.
 */
public class SetPhoneCommand extends SpsBaseCommand {

    /**
     * Only the first letter is read, so both in and i pick the incoming number.
     */
    private String direction;

    private String phoneNumber;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper()
                .add("direction", direction)
                .add("phoneNumber", phoneNumber);
    }
}
