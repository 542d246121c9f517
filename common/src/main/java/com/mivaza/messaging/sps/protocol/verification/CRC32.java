package com.mivaza.messaging.sps.protocol.verification;

/**
 * CRC-32 as the unit computes it: the standard (IEEE 802.3) CRC-32, as a signed int.
 */
public class CRC32 {

    public static int crc32(byte[] bytes) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes);
        return (int) crc.getValue();
    }
}
