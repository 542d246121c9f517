/*
 * Carries a mode and a cache flag on top of the base command values.
 */
package com.mivaza.api.client.model.device.command;

import com.google.common.base.MoreObjects;

/**
 * The mode is 0 to 3; negative is not given.
 */
public class SetOperationalModeCommand extends SpsBaseCommand {

    /**
     * Starts at -1, so a mode never set reads as not given rather than as mode 0.
     */
    private int mode = -1;

    /**
     * A primitive, so it reads false until set.
     */
    private boolean saveToCache;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean getSaveToCache() {
        return saveToCache;
    }

    public void setSaveToCache(boolean saveToCache) {
        this.saveToCache = saveToCache;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper()
                .add("mode", mode)
                .add("saveToCache", saveToCache);
    }
}
