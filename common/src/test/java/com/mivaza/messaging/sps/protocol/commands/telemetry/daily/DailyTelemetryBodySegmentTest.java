/*
 * Builds a daily telemetry body by hand with ByteBuffer: a 40-byte header followed by three 6-byte
 * hour packets. It parses the body with deserializeSegmentFromBytes and checks every header field,
 * plus the flags and values of each packet.
 */
package com.mivaza.messaging.sps.protocol.commands.telemetry.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.messaging.sps.protocol.commands.telemetry.daily.DailyTelemetryBodySegment.TelemetryHourDataPacket;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class DailyTelemetryBodySegmentTest {

    @Test
    void readsHeaderAndValidPartialAndInvalidHourPackets() {
        // Exactly 58 bytes, so the parser finds 18 bytes after the header and makes exactly 3
        // packets.
        ByteBuffer buf = ByteBuffer.allocate(40 + 3 * 6);
        // The puts must follow the parser's field order and widths. A width change on either side
        // shifts every later field and breaks the assertions below.
        buf.putInt(1700000000).putInt(1234)
                .putShort((short) 600).putShort((short) 700).putShort((short) 30)
                .putShort((short) 2).putShort((short) 9)
                .put((byte) 17).putShort((short) 5).put((byte) -3).put((byte) -1)
                .putShort((short) 1500).putShort((short) 800).putShort((short) 2000)
                .putShort((short) 37).putShort((short) 25).putShort((short) 26)
                .putShort((short) 300).put((byte) 95).putShort((short) 12);
        buf.put((byte) 1).putShort((short) 120).putShort((short) 80).put((byte) 70);  // valid
        buf.put((byte) 3).putShort((short) 60).putShort((short) 40).put((byte) 65);   // valid, partial hour
        buf.put((byte) 0).putShort((short) 0).putShort((short) 0).put((byte) 0);      // invalid

        DailyTelemetryBodySegment s = DailyTelemetryBodySegment.deserializeSegmentFromBytes(buf.array());

        assertEquals(1700000000, s.getTimeStamp());
        assertEquals(1234, s.getCreditMinutes());
        assertEquals(600, s.getOnTime());
        assertEquals(700, s.getStandbyTime());
        assertEquals(30, s.getNoReceptionTime());
        assertEquals(2, s.getCriticalEventsCounter());
        assertEquals(9, s.getKeyPressCounter());
        assertEquals(17, s.getAverageCellularReception());
        assertEquals(5, s.getCellularReceptionChangesSum());
        // The negative values -3 and -1 confirm that single-byte fields are read signed, not
        // unsigned.
        assertEquals(-3, s.getMaxTemperature());
        assertEquals(-1, s.getChargingStatus());
        assertEquals(1500, s.getMaxCurrentPanel());
        assertEquals(800, s.getMaxCurrentLoad());
        assertEquals(2000, s.getMaxCurrentBattery());
        assertEquals(37, s.getMaxVoltPanel());
        assertEquals(25, s.getMaxVoltLoad());
        assertEquals(26, s.getMaxVoltBattery());
        assertEquals(300, s.getBatteryCycles());
        assertEquals(95, s.getStateOfHealth());
        assertEquals(12, s.getNumberOfSmsReceived());

        TelemetryHourDataPacket[] packets = s.getTelemetryHourDataPackets();
        // 3 packets = 18 remaining bytes / 6 bytes per packet.
        assertEquals(3, packets.length);
        assertTrue(packets[0].isValidPacket());
        assertFalse(packets[0].isPartialPacket());
        assertEquals(120, packets[0].panelGeneratedPower);
        assertEquals(80, packets[0].userLoadPower);
        assertEquals(70, packets[0].nsoc);
        assertTrue(packets[1].isValidPacket());
        assertTrue(packets[1].isPartialPacket());
        assertEquals(60, packets[1].panelGeneratedPower);
        assertEquals(65, packets[1].nsoc);
        // Flags 0 sets neither bit, so this packet is invalid. Its other fields are zero and are
        // not checked.
        assertFalse(packets[2].isValidPacket());
    }
}
