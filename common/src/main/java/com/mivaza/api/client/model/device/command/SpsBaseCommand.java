package com.mivaza.api.client.model.device.command;

import com.google.common.base.MoreObjects;

/**
 * Base of the SPS commands. A null encrypted flag is filled in from the unit's encryption mode;
 * the description becomes the job's description.
 */
public abstract class SpsBaseCommand {

    private Boolean encrypted;

    private String description;

    public Boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("encrypted", encrypted)
                .add("description", description);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
