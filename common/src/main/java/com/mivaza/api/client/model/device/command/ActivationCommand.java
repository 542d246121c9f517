/*
 * Carries an activation's time, end time and accumulate flag on top of the base command values.
 */
package com.mivaza.api.client.model.device.command;

import com.google.common.base.MoreObjects;

/**
 * Activation for a time in minutes (negative: not given), ending at endTime (epoch seconds).
 */
public class ActivationCommand extends SpsBaseCommand {

    /**
     * Starts at -1, so a command whose time is never set reads as not given. endTime has no such
     * marker and starts at 0.
     */
    private int time = -1;

    private int endTime;

    /**
     * Boxed, so null means not set, unlike the two int fields.
     */
    private Boolean accumulate;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public Boolean getAccumulate() {
        return accumulate;
    }

    public void setAccumulate(Boolean accumulate) {
        this.accumulate = accumulate;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Appends the three fields after the base encrypted and description entries, so toString
        // shows five values.
        return super.toStringHelper()
                .add("time", time)
                .add("endTime", endTime)
                .add("accumulate", accumulate);
    }
}
