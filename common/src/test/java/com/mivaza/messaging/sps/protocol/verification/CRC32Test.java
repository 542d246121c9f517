/*
 * Checks crc32 against the standard CRC-32 check value for ASCII "123456789". This value is
 * negative as an int.
 */
package com.mivaza.messaging.sps.protocol.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CRC32Test {

    @Test
    void standardCheckValue() {
        assertEquals(0xCBF43926, CRC32.crc32("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
