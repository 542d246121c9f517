/*
 * JPA entity for one daily telemetry record of a unit, stored in daily_telemetry. It holds
 * day-level counters, maxima and voltages, an eager set of hourly data packets, a security token,
 * a creation date, a required unit and an optional job. It is written through its own setters,
 * because the Daily interface only reads. The telemetry timestamp is set from epoch seconds and
 * read back as a Date, which the packet helpers use as the base of each hour slot.
 */
package com.mivaza.dal.dao.model.telemetry.daily;

import com.mivaza.dal.common.BasicEntity;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@javax.persistence.Entity
@Table(name = "daily_telemetry")
public class DailyTelemetryImpl extends BasicEntity implements Daily {

    /**
     * Set only through the epoch-seconds setter below, so no Date setter matches
     * getTelemetryTimeStamp. It is the base from which
     * DailyTelemetryDataPacketImpl.resolvePacketTimeStampStart counts hour slots.
     */
    private Date telemetryTimeStamp;
    /**
     * The numeric fields are primitives, so a value never set is stored as 0 (0.0 for the doubles)
     * rather than null, and a reader cannot tell a missing reading from a real zero.
     */
    private int creditMinutes;
    private int onTime;
    private int standbyTime;
    private int noReceptionTime;
    private int criticalEventsCounter;
    private int keyPressCounter;
    private int averageCellularReception;
    private int cellularReceptionChangesSum;
    private int maxTemperature;
    /**
     * A short fits only -32768..32767, so a wider int value must be cast before setChargingStatus,
     * and that cast wraps values out of range.
     */
    private short chargingStatus;
    private int maxCurrentPanel;
    private int maxCurrentLoad;
    private int maxCurrentBattery;
    private double maxVoltPanel;
    private double maxVoltLoad;
    private double maxVoltBattery;
    private int batteryCycles;
    private int stateOfHealth;
    private int numberOfSmsReceived;
    /**
     * Loaded eagerly with a separate select per record rather than a join. Persist, merge, remove,
     * refresh and detach of the record all cascade to its packets. This collection is the inverse
     * side, so each packet must also point back here through setDailyTelemetry. It starts as an
     * empty HashSet, so getDataPackets returns an empty set, not null, until setDataPackets
     * replaces it.
     */
    @OneToMany(mappedBy = "dailyTelemetry", targetEntity = DailyTelemetryDataPacketImpl.class, fetch = FetchType.EAGER,
            cascade = CascadeType.ALL)
    @Fetch(FetchMode.SELECT)
    private Set<DailyTelemetryDataPacket> dataPackets = new HashSet<>();
    private int securityToken;
    private Date creationDate;
    /**
     * unit_id is non-null, so the unit must be set before the record is inserted; job_id below may
     * stay null.
     */
    @ManyToOne(targetEntity = UnitImpl.class)
    @JoinColumn(name = "unit_id", nullable = false)
    private Unit unit;
    @ManyToOne(targetEntity = JobImpl.class)
    @JoinColumn(name = "job_id")
    private Job job;

    @Override
    public Date getTelemetryTimeStamp() {
        return telemetryTimeStamp;
    }

    /**
     * The unit's timestamp, in epoch seconds.
     */
    public void setTelemetryTimeStamp(long epochSeconds) {
        // Multiplies by 1000 in long arithmetic because Date takes milliseconds: 86,400 seconds
        // becomes 86,400,000 ms. A value already in milliseconds passed here lands 1000 times too
        // far from the epoch.
        this.telemetryTimeStamp = new Date(epochSeconds * 1000L);
    }

    @Override
    public int getCreditMinutes() {
        return creditMinutes;
    }

    public void setCreditMinutes(int creditMinutes) {
        this.creditMinutes = creditMinutes;
    }

    @Override
    public int getOnTime() {
        return onTime;
    }

    public void setOnTime(int onTime) {
        this.onTime = onTime;
    }

    @Override
    public int getStandbyTime() {
        return standbyTime;
    }

    public void setStandbyTime(int standbyTime) {
        this.standbyTime = standbyTime;
    }

    @Override
    public int getNoReceptionTime() {
        return noReceptionTime;
    }

    public void setNoReceptionTime(int noReceptionTime) {
        this.noReceptionTime = noReceptionTime;
    }

    @Override
    public int getCriticalEventsCounter() {
        return criticalEventsCounter;
    }

    public void setCriticalEventsCounter(int criticalEventsCounter) {
        this.criticalEventsCounter = criticalEventsCounter;
    }

    @Override
    public int getKeyPressCounter() {
        return keyPressCounter;
    }

    public void setKeyPressCounter(int keyPressCounter) {
        this.keyPressCounter = keyPressCounter;
    }

    @Override
    public int getAverageCellularReception() {
        return averageCellularReception;
    }

    public void setAverageCellularReception(int averageCellularReception) {
        this.averageCellularReception = averageCellularReception;
    }

    @Override
    public int getCellularReceptionChangesSum() {
        return cellularReceptionChangesSum;
    }

    public void setCellularReceptionChangesSum(int cellularReceptionChangesSum) {
        this.cellularReceptionChangesSum = cellularReceptionChangesSum;
    }

    @Override
    public int getMaxTemperature() {
        return maxTemperature;
    }

    public void setMaxTemperature(int maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    @Override
    public short getChargingStatus() {
        return chargingStatus;
    }

    public void setChargingStatus(short chargingStatus) {
        this.chargingStatus = chargingStatus;
    }

    @Override
    public int getMaxCurrentPanel() {
        return maxCurrentPanel;
    }

    public void setMaxCurrentPanel(int maxCurrentPanel) {
        this.maxCurrentPanel = maxCurrentPanel;
    }

    @Override
    public int getMaxCurrentLoad() {
        return maxCurrentLoad;
    }

    public void setMaxCurrentLoad(int maxCurrentLoad) {
        this.maxCurrentLoad = maxCurrentLoad;
    }

    @Override
    public int getMaxCurrentBattery() {
        return maxCurrentBattery;
    }

    public void setMaxCurrentBattery(int maxCurrentBattery) {
        this.maxCurrentBattery = maxCurrentBattery;
    }

    @Override
    public double getMaxVoltPanel() {
        return maxVoltPanel;
    }

    public void setMaxVoltPanel(double maxVoltPanel) {
        this.maxVoltPanel = maxVoltPanel;
    }

    @Override
    public double getMaxVoltLoad() {
        return maxVoltLoad;
    }

    public void setMaxVoltLoad(double maxVoltLoad) {
        this.maxVoltLoad = maxVoltLoad;
    }

    @Override
    public double getMaxVoltBattery() {
        return maxVoltBattery;
    }

    public void setMaxVoltBattery(double maxVoltBattery) {
        this.maxVoltBattery = maxVoltBattery;
    }

    @Override
    public int getBatteryCycles() {
        return batteryCycles;
    }

    public void setBatteryCycles(int batteryCycles) {
        this.batteryCycles = batteryCycles;
    }

    @Override
    public int getStateOfHealth() {
        return stateOfHealth;
    }

    public void setStateOfHealth(int stateOfHealth) {
        this.stateOfHealth = stateOfHealth;
    }

    @Override
    public int getNumberOfSmsReceived() {
        return numberOfSmsReceived;
    }

    public void setNumberOfSmsReceived(int numberOfSmsReceived) {
        this.numberOfSmsReceived = numberOfSmsReceived;
    }

    @Override
    public Set<DailyTelemetryDataPacket> getDataPackets() {
        return dataPackets;
    }

    /**
     * Replaces the set itself, and packets in the new set still need setDailyTelemetry(this). No
     * orphanRemoval is set, so packets dropped from the old set are not deleted by this call.
     */
    public void setDataPackets(Set<DailyTelemetryDataPacket> dataPackets) {
        this.dataPackets = dataPackets;
    }

    @Override
    public int getSecurityToken() {
        return securityToken;
    }

    /**
     * Stored as a plain int, while the job lookup by security token takes a String, so callers
     * convert between the two forms themselves.
     */
    public void setSecurityToken(int securityToken) {
        this.securityToken = securityToken;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Set by the caller and separate from the unit-reported telemetry timestamp; nothing here
     * fills it in on insert.
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    @Override
    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
