/*
 * Parses a unit's daily telemetry body into typed fields using java.nio.ByteBuffer. It reads the
 * 40-byte header field by field in a fixed order, then reads as many 6-byte hour packets as the
 * remaining bytes allow. The fields are set only inside the static deserializeSegmentFromBytes and
 * are read through getters. TelemetryHourDataPacket decodes each hour's flags byte into its valid
 * and partial bits.
 */
package com.mivaza.messaging.sps.protocol.commands.telemetry.daily;

import java.nio.ByteBuffer;

/**
 * Body of a unit's daily telemetry report. Layout, big-endian: a 40-byte day header (see
 * deserializeSegmentFromBytes), then one 6-byte packet per hour slot, as many as the body holds.
 */
public class DailyTelemetryBodySegment {

    private int timeStamp;
    private int creditMinutes;
    private short onTime;
    private short standbyTime;
    private short noReceptionTime;
    private short criticalEventsCounter;
    private short keyPressCounter;
    private byte averageCellularReception;
    private short cellularReceptionChangesSum;
    private byte maxTemperature;
    private byte chargingStatus;
    private short maxCurrentPanel;
    private short maxCurrentLoad;
    private short maxCurrentBattery;
    private short maxVoltPanel;
    private short maxVoltLoad;
    private short maxVoltBattery;
    private short batteryCycles;
    private byte stateOfHealth;
    private short numberOfSmsReceived;
    private TelemetryHourDataPacket[] telemetryHourDataPackets;

    /**
     * Reads strictly in field order, using ByteBuffer's default big-endian order. An array shorter
     * than the 40-byte header throws BufferUnderflowException before any packet is read. The
     * header widths add up as 4+4+2*5+1+2+1+1+2*6+2+1+2 = 40.
     */
    public static DailyTelemetryBodySegment deserializeSegmentFromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        DailyTelemetryBodySegment s = new DailyTelemetryBodySegment();
        s.timeStamp = buf.getInt();             // epoch UTC seconds of the start of hour slot 0
        s.creditMinutes = buf.getInt();
        s.onTime = buf.getShort();              // minutes
        s.standbyTime = buf.getShort();
        s.noReceptionTime = buf.getShort();
        s.criticalEventsCounter = buf.getShort();
        s.keyPressCounter = buf.getShort();
        // Single-byte fields are read signed, so the byte 0xFF becomes -1.
        s.averageCellularReception = buf.get();
        s.cellularReceptionChangesSum = buf.getShort();
        s.maxTemperature = buf.get();
        s.chargingStatus = buf.get();
        s.maxCurrentPanel = buf.getShort();
        s.maxCurrentLoad = buf.getShort();
        s.maxCurrentBattery = buf.getShort();
        s.maxVoltPanel = buf.getShort();        // half volts
        s.maxVoltLoad = buf.getShort();
        s.maxVoltBattery = buf.getShort();
        s.batteryCycles = buf.getShort();
        s.stateOfHealth = buf.get();
        s.numberOfSmsReceived = buf.getShort();

        // Integer division drops trailing bytes that do not fill a whole packet. For example, 40 +
        // 3 * 6 + 4 bytes gives 3 packets. A body of exactly 40 bytes gives an empty array, not
        // null.
        s.telemetryHourDataPackets = new TelemetryHourDataPacket[buf.remaining() / TelemetryHourDataPacket.SIZE];
        for (int i = 0; i < s.telemetryHourDataPackets.length; i++) {
            TelemetryHourDataPacket p = new TelemetryHourDataPacket();
            p.flags = buf.get();
            p.panelGeneratedPower = buf.getShort();
            p.userLoadPower = buf.getShort();
            p.nsoc = buf.get();
            s.telemetryHourDataPackets[i] = p;
        }
        return s;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public int getCreditMinutes() {
        return creditMinutes;
    }

    public short getOnTime() {
        return onTime;
    }

    public short getStandbyTime() {
        return standbyTime;
    }

    public short getNoReceptionTime() {
        return noReceptionTime;
    }

    public short getCriticalEventsCounter() {
        return criticalEventsCounter;
    }

    public short getKeyPressCounter() {
        return keyPressCounter;
    }

    public byte getAverageCellularReception() {
        return averageCellularReception;
    }

    public short getCellularReceptionChangesSum() {
        return cellularReceptionChangesSum;
    }

    public byte getMaxTemperature() {
        return maxTemperature;
    }

    public byte getChargingStatus() {
        return chargingStatus;
    }

    public short getMaxCurrentPanel() {
        return maxCurrentPanel;
    }

    public short getMaxCurrentLoad() {
        return maxCurrentLoad;
    }

    public short getMaxCurrentBattery() {
        return maxCurrentBattery;
    }

    public short getMaxVoltPanel() {
        return maxVoltPanel;
    }

    public short getMaxVoltLoad() {
        return maxVoltLoad;
    }

    public short getMaxVoltBattery() {
        return maxVoltBattery;
    }

    public short getBatteryCycles() {
        return batteryCycles;
    }

    public byte getStateOfHealth() {
        return stateOfHealth;
    }

    public short getNumberOfSmsReceived() {
        return numberOfSmsReceived;
    }

    public TelemetryHourDataPacket[] getTelemetryHourDataPackets() {
        return telemetryHourDataPackets;
    }

    /**
     * One hour slot: a flags byte (bit 0 valid, bit 1 partial hour), panel and load energy (Wh,
     * 2 bytes each) and the state of charge (%, 1 byte).
     */
    public static class TelemetryHourDataPacket {

        /**
         * Size of one packet as read above: 1 + 2 + 2 + 1 bytes. The packet count is computed from
         * this value, so it must match the reads.
         */
        public static final int SIZE = 6;
        private static final int VALID = 0x1;
        private static final int PARTIAL = 0x2;

        /**
         * Private, so callers see the flags only through isValidPacket and isPartialPacket.
         */
        private byte flags;
        public short panelGeneratedPower;
        public short userLoadPower;
        public byte nsoc;

        public boolean isValidPacket() {
            // Tests bit 0 only: flags 3 counts as valid (and partial), and flags 0 counts as
            // neither.
            return (flags & VALID) != 0;
        }

        public boolean isPartialPacket() {
            return (flags & PARTIAL) != 0;
        }
    }
}
