package com.mivaza.api.client.model.properties;

import com.google.common.base.MoreObjects;

/**
 * Body of a property update; a null field leaves the stored value unchanged.
 */
public class PropertyForUpdate {

    private String value;

    private String description;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The value is not logged: property values include credentials (the AWS keys).
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("description", description)
                .toString();
    }
}
