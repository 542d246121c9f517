/*
 * JPA entity for one hourly packet of a daily telemetry record, stored in
 * daily_telemetry_data_packets with a required link to its DailyTelemetryImpl. Two static helpers
 * derive a packet's start and end times from the record's timestamp and an hour index. The setters
 * exist only on this class, so code that writes packets works with the implementation while
 * readers use the interface.
 */
package com.mivaza.dal.dao.model.telemetry.daily;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "daily_telemetry_data_packets")
public class DailyTelemetryDataPacketImpl extends BasicEntity implements DailyTelemetryDataPacket {

    private Date startTime;
    private Date endTime;
    private boolean partialData;
    private int panelGeneratedPower;
    private int userLoadPower;
    private int stateOfCharge;
    /**
     * This side owns the daily_telemetry_id column, because the record's collection is mappedBy
     * this field. A packet added to that collection without setDailyTelemetry keeps a null link,
     * which the non-null column refuses on insert.
     */
    @ManyToOne(targetEntity = DailyTelemetryImpl.class)
    @JoinColumn(name = "daily_telemetry_id", nullable = false)
    private Daily dailyTelemetry;

    /**
     * Start of hour slot hourIndex of the day that starts at the record's timestamp.
     */
    public static Date resolvePacketTimeStampStart(Date telemetryTimeStamp, int hourIndex) {
        // Adds hourIndex whole hours in milliseconds: for a timestamp T and hourIndex 2, the start
        // is T plus 7,200,000 ms. A negative index gives a time before T, and a null timestamp
        // throws NullPointerException.
        return new Date(telemetryTimeStamp.getTime() + TimeUnit.HOURS.toMillis(hourIndex));
    }

    /**
     * End of hour slot hourIndex, which is the start of the next slot.
     */
    public static Date resolvePacketTimeStampEnd(Date telemetryTimeStamp, int hourIndex) {
        // Reusing the start of slot hourIndex + 1 makes consecutive slots meet exactly, each
        // 3,600,000 ms long.
        return resolvePacketTimeStampStart(telemetryTimeStamp, hourIndex + 1);
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean isPartialData() {
        return partialData;
    }

    public void setPartialData(boolean partialData) {
        this.partialData = partialData;
    }

    @Override
    public int getPanelGeneratedPower() {
        return panelGeneratedPower;
    }

    public void setPanelGeneratedPower(int panelGeneratedPower) {
        this.panelGeneratedPower = panelGeneratedPower;
    }

    @Override
    public int getUserLoadPower() {
        return userLoadPower;
    }

    public void setUserLoadPower(int userLoadPower) {
        this.userLoadPower = userLoadPower;
    }

    @Override
    public int getStateOfCharge() {
        return stateOfCharge;
    }

    public void setStateOfCharge(int stateOfCharge) {
        this.stateOfCharge = stateOfCharge;
    }

    public void setDailyTelemetry(Daily dailyTelemetry) {
        this.dailyTelemetry = dailyTelemetry;
    }
}
