/*
 * Checks ProtocolHelper's IV rules. For Data and Raw responses, a response IV maps back to its
 * request IV. A Status response keeps the IV as it is. Negative IVs count as unit-originated and
 * pass through unchanged. The IV is read big-endian from the first four bytes of raw data.
 */
package com.mivaza.messaging.sps.protocol.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;

import org.junit.jupiter.api.Test;

class ProtocolHelperTest {

    /**
     * Sets only the type, because resolveRequestIv reads nothing else from the response.
     */
    private static MessagingResponse of(MessagingResponse.Type type) {
        return MessagingResponse.newBuilder().setType(type).build();
    }

    @Test
    void unitResponseIvResolvesBackToTheRequestIv() {
        // Sets bit 30: 42 | 0x40000000 = 1073741866. The result still differs from 42 and is still
        // positive.
        int responseIv = ProtocolHelper.resolveResponseIv(42);
        assertNotEquals(42, responseIv);
        assertFalse(ProtocolHelper.isSelfInvokeIv(responseIv));
        assertEquals(42, ProtocolHelper.resolveRequestIv(of(MessagingResponse.Type.Data), responseIv));
        assertEquals(42, ProtocolHelper.resolveRequestIv(of(MessagingResponse.Type.Raw), responseIv));
    }

    @Test
    void workerStatusCarriesTheRequestIv() {
        assertEquals(42, ProtocolHelper.resolveRequestIv(of(MessagingResponse.Type.Status), 42));
    }

    @Test
    void negativeIvIsUnitOriginated() {
        assertTrue(ProtocolHelper.isSelfInvokeIv(-1));
        assertFalse(ProtocolHelper.isSelfInvokeIv(0));
        assertEquals(-1, ProtocolHelper.resolveRequestIv(of(MessagingResponse.Type.Data), -1));
    }

    @Test
    void ivIsReadFromTheFirstFourRawBytes() {
        // The bytes 0x40 0 0 42 read big-endian give 0x4000002A, which is the response IV of 42.
        // The two trailing bytes are ignored.
        assertEquals(ProtocolHelper.resolveResponseIv(42),
                ProtocolHelper.extractIvFromRawData(new byte[]{0x40, 0, 0, 42, 7, 7}));
        // Four 0xFF bytes read as the int -1 and widen to the long -1, which is a self-invoked IV.
        assertEquals(-1, ProtocolHelper.extractIvFromRawData(new byte[]{-1, -1, -1, -1}));
    }
}
