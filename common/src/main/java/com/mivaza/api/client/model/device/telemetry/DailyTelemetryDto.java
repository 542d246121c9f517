/*
 * Holds one day's telemetry readings of a unit, made through the nested DailyDtoBuilder and read
 * back through getters only. A caller creates a builder, chains its setters in any order, each
 * returning the same builder, and calls createDailyDto, whose private constructor copies every
 * builder field into the new record. Nothing is validated or defaulted along the way, so any field
 * left unset comes out as 0, false or null. The data packet list and the Date fields are passed by
 * reference, so the built record shares those objects with the builder and with whoever supplied
 * them.
 */
package com.mivaza.api.client.model.device.telemetry;

import java.util.Date;
import java.util.List;

/**
 * One daily telemetry record of a unit. Both charging status fields carry the raw charging status byte (0-255)
 * as the unit sent it.
 */
public class DailyTelemetryDto {

    /**
     * Null unless setId was called; the builder sets no defaults.
     */
    private String id;

    /**
     * Set only through setTelemetryTimeStamp and independent of creationDate; nothing in this
     * class links or orders the two dates.
     */
    private Date telemetryTimeStamp;

    /**
     * The int readings from here on start at 0 in the builder, so a record whose setter was
     * skipped shows 0, the same as a real reading of 0.
     */
    private int creditMinutes;

    private int onTime;

    private int standbyTime;

    private int noReceptionTime;

    private int criticalEventsCount;

    private int keyPressCount;

    private int averageCellularReception;

    private int cellularReceptionChangesSum;

    private int maxTemperature;

    /**
     * A short covers 0-255 and a signed Java byte would not. If the source value sits in a byte b,
     * pass (short) (b & 0xFF): for b = (byte) 0xC8 that gives 200, while (short) b gives -56.
     */
    private short chargingStatusDischarged;

    private short chargingStatusFull;

    /**
     * The current maxima are ints, so any fractional part is lost before a value can be set.
     */
    private int maxCurrentPanel;

    private int maxCurrentLoad;

    private int maxCurrentBattery;

    /**
     * The voltage maxima are doubles, whereas the current maxima above are ints, so only voltages
     * keep a fractional part.
     */
    private double maxVoltPanel;

    private double maxVoltLoad;

    private double maxVoltBattery;

    private int batteryCycles;

    private int stateOfHealth;

    private int numberOfSmsReceived;

    /**
     * Held by reference, not copied; may be null.
     */
    private List<DailyTelemetryDataPacketDto> dataPackets;

    /**
     * A plain int carried along like the readings; it is 0 when not set.
     */
    private int securityToken;

    /**
     * Shares its Date object with the caller that set it, so mutating that Date after building
     * changes what this record returns.
     */
    private Date creationDate;

    /**
     * Boxed, unlike the int fields, so null stands for not set.
     */
    private Long spsId;

    /**
     * False unless setIsBurst(true) was called.
     */
    private boolean isBurst;

    private Long jobId;

    /**
     * Private, so createDailyDto is the only way in. Copying field by field means later builder
     * setter calls leave this record unchanged; only the shared list and Date objects can still
     * change under it.
     */
    private DailyTelemetryDto(DailyDtoBuilder builder) {
        this.id = builder.id;
        this.telemetryTimeStamp = builder.telemetryTimeStamp;
        this.creditMinutes = builder.creditMinutes;
        this.onTime = builder.onTime;
        this.standbyTime = builder.standbyTime;
        this.noReceptionTime = builder.noReceptionTime;
        this.criticalEventsCount = builder.criticalEventsCount;
        this.keyPressCount = builder.keyPressCount;
        this.averageCellularReception = builder.averageCellularReception;
        this.cellularReceptionChangesSum = builder.cellularReceptionChangesSum;
        this.maxTemperature = builder.maxTemperature;
        this.chargingStatusDischarged = builder.chargingStatusDischarged;
        this.chargingStatusFull = builder.chargingStatusFull;
        this.maxCurrentPanel = builder.maxCurrentPanel;
        this.maxCurrentLoad = builder.maxCurrentLoad;
        this.maxCurrentBattery = builder.maxCurrentBattery;
        this.maxVoltPanel = builder.maxVoltPanel;
        this.maxVoltLoad = builder.maxVoltLoad;
        this.maxVoltBattery = builder.maxVoltBattery;
        this.batteryCycles = builder.batteryCycles;
        this.stateOfHealth = builder.stateOfHealth;
        this.numberOfSmsReceived = builder.numberOfSmsReceived;
        // Copies the reference: adding to the list given to setDataPackets after createDailyDto
        // also shows up in getDataPackets.
        this.dataPackets = builder.dataPackets;
        this.securityToken = builder.securityToken;
        this.creationDate = builder.creationDate;
        this.spsId = builder.spsId;
        this.isBurst = builder.isBurst;
        this.jobId = builder.jobId;
    }

    public String getId() {
        return id;
    }

    public Date getTelemetryTimeStamp() {
        return telemetryTimeStamp;
    }

    public int getCreditMinutes() {
        return creditMinutes;
    }

    public int getOnTime() {
        return onTime;
    }

    public int getStandbyTime() {
        return standbyTime;
    }

    public int getNoReceptionTime() {
        return noReceptionTime;
    }

    public int getCriticalEventsCount() {
        return criticalEventsCount;
    }

    public int getKeyPressCount() {
        return keyPressCount;
    }

    public int getAverageCellularReception() {
        return averageCellularReception;
    }

    public int getCellularReceptionChangesSum() {
        return cellularReceptionChangesSum;
    }

    public int getMaxTemperature() {
        return maxTemperature;
    }

    public short getChargingStatusDischarged() {
        return chargingStatusDischarged;
    }

    public short getChargingStatusFull() {
        return chargingStatusFull;
    }

    public int getMaxCurrentPanel() {
        return maxCurrentPanel;
    }

    public int getMaxCurrentLoad() {
        return maxCurrentLoad;
    }

    public int getMaxCurrentBattery() {
        return maxCurrentBattery;
    }

    public double getMaxVoltPanel() {
        return maxVoltPanel;
    }

    public double getMaxVoltLoad() {
        return maxVoltLoad;
    }

    public double getMaxVoltBattery() {
        return maxVoltBattery;
    }

    public int getBatteryCycles() {
        return batteryCycles;
    }

    public int getStateOfHealth() {
        return stateOfHealth;
    }

    public int getNumberOfSmsReceived() {
        return numberOfSmsReceived;
    }

    /**
     * Returns the live list, or null when none was set, so callers that iterate must check for
     * null first.
     */
    public List<DailyTelemetryDataPacketDto> getDataPackets() {
        return dataPackets;
    }

    public int getSecurityToken() {
        return securityToken;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Null when not set; auto-unboxing it into a long then throws NullPointerException.
     */
    public Long getSpsId() {
        return spsId;
    }

    public boolean getIsBurst() {
        return isBurst;
    }

    /**
     * Same null rule as getSpsId.
     */
    public Long getJobId() {
        return jobId;
    }

    /**
     * Plain mutable holder; one builder can make several records, each a snapshot of its fields at
     * the moment of that createDailyDto call.
     */
    public static class DailyDtoBuilder {

        private String id;

        private Date telemetryTimeStamp;

        private int creditMinutes;

        private int onTime;

        private int standbyTime;

        private int noReceptionTime;

        private int criticalEventsCount;

        private int keyPressCount;

        private int averageCellularReception;

        private int cellularReceptionChangesSum;

        private int maxTemperature;

        private short chargingStatusDischarged;

        private short chargingStatusFull;

        private int maxCurrentPanel;

        private int maxCurrentLoad;

        private int maxCurrentBattery;

        private double maxVoltPanel;

        private double maxVoltLoad;

        private double maxVoltBattery;

        private int batteryCycles;

        private int stateOfHealth;

        private int numberOfSmsReceived;

        private List<DailyTelemetryDataPacketDto> dataPackets;

        private int securityToken;

        private Date creationDate;

        private Long spsId;

        private boolean isBurst;

        private Long jobId;

        public DailyDtoBuilder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Keeps the caller's Date object, not a copy.
         */
        public DailyDtoBuilder setTelemetryTimeStamp(Date telemetryTimeStamp) {
            this.telemetryTimeStamp = telemetryTimeStamp;
            return this;
        }

        public DailyDtoBuilder setCreditMinutes(int creditMinutes) {
            this.creditMinutes = creditMinutes;
            return this;
        }

        public DailyDtoBuilder setOnTime(int onTime) {
            this.onTime = onTime;
            return this;
        }

        public DailyDtoBuilder setStandbyTime(int standbyTime) {
            this.standbyTime = standbyTime;
            return this;
        }

        public DailyDtoBuilder setNoReceptionTime(int noReceptionTime) {
            this.noReceptionTime = noReceptionTime;
            return this;
        }

        public DailyDtoBuilder setCriticalEventsCount(int criticalEventsCount) {
            this.criticalEventsCount = criticalEventsCount;
            return this;
        }

        public DailyDtoBuilder setKeyPressCount(int keyPressCount) {
            this.keyPressCount = keyPressCount;
            return this;
        }

        public DailyDtoBuilder setAverageCellularReception(int averageCellularReception) {
            this.averageCellularReception = averageCellularReception;
            return this;
        }

        public DailyDtoBuilder setCellularReceptionChangesSum(int cellularReceptionChangesSum) {
            this.cellularReceptionChangesSum = cellularReceptionChangesSum;
            return this;
        }

        public DailyDtoBuilder setMaxTemperature(int maxTemperature) {
            this.maxTemperature = maxTemperature;
            return this;
        }

        /**
         * Stores any short as given, so values outside 0-255, such as (short) 300, pass through
         * unchecked.
         */
        public DailyDtoBuilder setChargingStatusDischarged(short chargingStatusDischarged) {
            this.chargingStatusDischarged = chargingStatusDischarged;
            return this;
        }

        public DailyDtoBuilder setChargingStatusFull(short chargingStatusFull) {
            this.chargingStatusFull = chargingStatusFull;
            return this;
        }

        public DailyDtoBuilder setMaxCurrentPanel(int maxCurrentPanel) {
            this.maxCurrentPanel = maxCurrentPanel;
            return this;
        }

        public DailyDtoBuilder setMaxCurrentLoad(int maxCurrentLoad) {
            this.maxCurrentLoad = maxCurrentLoad;
            return this;
        }

        public DailyDtoBuilder setMaxCurrentBattery(int maxCurrentBattery) {
            this.maxCurrentBattery = maxCurrentBattery;
            return this;
        }

        public DailyDtoBuilder setMaxVoltPanel(double maxVoltPanel) {
            this.maxVoltPanel = maxVoltPanel;
            return this;
        }

        public DailyDtoBuilder setMaxVoltLoad(double maxVoltLoad) {
            this.maxVoltLoad = maxVoltLoad;
            return this;
        }

        public DailyDtoBuilder setMaxVoltBattery(double maxVoltBattery) {
            this.maxVoltBattery = maxVoltBattery;
            return this;
        }

        public DailyDtoBuilder setBatteryCycles(int batteryCycles) {
            this.batteryCycles = batteryCycles;
            return this;
        }

        public DailyDtoBuilder setStateOfHealth(int stateOfHealth) {
            this.stateOfHealth = stateOfHealth;
            return this;
        }

        public DailyDtoBuilder setNumberOfSmsReceived(int numberOfSmsReceived) {
            this.numberOfSmsReceived = numberOfSmsReceived;
            return this;
        }

        /**
         * Stores the caller's list itself; null is accepted and is what the record returns then.
         */
        public DailyDtoBuilder setDataPackets(List<DailyTelemetryDataPacketDto> dataPackets) {
            this.dataPackets = dataPackets;
            return this;
        }

        public DailyDtoBuilder setSecurityToken(int securityToken) {
            this.securityToken = securityToken;
            return this;
        }

        public DailyDtoBuilder setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public DailyDtoBuilder setSpsId(Long spsId) {
            this.spsId = spsId;
            return this;
        }

        public DailyDtoBuilder setIsBurst(boolean isBurst) {
            this.isBurst = isBurst;
            return this;
        }

        public DailyDtoBuilder setJobId(Long jobId) {
            this.jobId = jobId;
            return this;
        }

        /**
         * Each call returns a new record: setOnTime(5), createDailyDto() as A, setOnTime(9),
         * createDailyDto() as B leaves A at 5 and B at 9, while both share one data packet list if
         * it was set once.
         */
        public DailyTelemetryDto createDailyDto() {
            return new DailyTelemetryDto(this);
        }
    }
}
