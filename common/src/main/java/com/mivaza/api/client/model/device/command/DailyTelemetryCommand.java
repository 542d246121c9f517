/*
 * Command for daily telemetry that adds a data index to the base values.
 */
package com.mivaza.api.client.model.device.command;

import com.google.common.base.MoreObjects;

public class DailyTelemetryCommand extends SpsBaseCommand {

    /**
     * An int, so an unset index reads as 0.
     */
    private int dataIndex;

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper()
                .add("dataIndex", dataIndex);
    }
}
