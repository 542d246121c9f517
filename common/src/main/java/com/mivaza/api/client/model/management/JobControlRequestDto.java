/*
 * Request body with a single action string, settable after construction, whose toString prints it
 * through Guava, e.g. JobControlRequestDto{action=null} before setAction is called.
 */
package com.mivaza.api.client.model.management;

import com.google.common.base.MoreObjects;

public class JobControlRequestDto {

    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("action", action)
                .toString();
    }
}
