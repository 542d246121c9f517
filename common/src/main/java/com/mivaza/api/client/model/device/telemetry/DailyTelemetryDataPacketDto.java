/*
 * Holds one daily telemetry packet with state of charge, user load power, panel generated power, a
 * partial-data flag and the start and end times. The nested builder collects the values through
 * chained setters, and createDailyTelemetryDataPacketDto passes itself to the private constructor,
 * which copies each one. There are no setters on the packet, so its values stay fixed once
 * created.
 */
package com.mivaza.api.client.model.device.telemetry;

import java.util.Date;

public class DailyTelemetryDataPacketDto {

    /**
     * The three power and charge ints read 0 when the builder never sets them.
     */
    private int stateOfCharge;

    private int userLoadPower;

    private int panelGeneratedPower;

    /**
     * A primitive, so it is false unless the builder sets it.
     */
    private boolean isPartialData;

    private Date startTime;

    private Date endTime;

    /**
     * Copies all six values once. Later builder changes do not alter a packet already created.
     */
    private DailyTelemetryDataPacketDto(DailyTelemetryDataPacketDtoBuilder builder) {
        this.stateOfCharge = builder.stateOfCharge;
        this.userLoadPower = builder.userLoadPower;
        this.panelGeneratedPower = builder.panelGeneratedPower;
        this.isPartialData = builder.isPartialData;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
    }

    public int getStateOfCharge() {
        return stateOfCharge;
    }

    public int getUserLoadPower() {
        return userLoadPower;
    }

    public int getPanelGeneratedPower() {
        return panelGeneratedPower;
    }

    /**
     * Named getIsPartialData rather than isPartialData, matching the builder's setIsPartialData.
     */
    public boolean getIsPartialData() {
        return isPartialData;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * A plain builder with no type parameter: each setter stores its value and returns this. Dates
     * start null and the rest start at their zero values.
     */
    public static class DailyTelemetryDataPacketDtoBuilder {

        private int stateOfCharge;

        private int userLoadPower;

        private int panelGeneratedPower;

        private boolean isPartialData;

        private Date startTime;

        private Date endTime;

        public DailyTelemetryDataPacketDtoBuilder setStateOfCharge(int stateOfCharge) {
            this.stateOfCharge = stateOfCharge;
            return this;
        }

        public DailyTelemetryDataPacketDtoBuilder setUserLoadPower(int userLoadPower) {
            this.userLoadPower = userLoadPower;
            return this;
        }

        public DailyTelemetryDataPacketDtoBuilder setPanelGeneratedPower(int panelGeneratedPower) {
            this.panelGeneratedPower = panelGeneratedPower;
            return this;
        }

        public DailyTelemetryDataPacketDtoBuilder setIsPartialData(boolean isPartialData) {
            this.isPartialData = isPartialData;
            return this;
        }

        public DailyTelemetryDataPacketDtoBuilder setStartTime(Date startTime) {
            this.startTime = startTime;
            return this;
        }

        public DailyTelemetryDataPacketDtoBuilder setEndTime(Date endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Each call builds a new packet from the current values, so one builder can produce
         * several.
         */
        public DailyTelemetryDataPacketDto createDailyTelemetryDataPacketDto() {
            return new DailyTelemetryDataPacketDto(this);
        }
    }
}
