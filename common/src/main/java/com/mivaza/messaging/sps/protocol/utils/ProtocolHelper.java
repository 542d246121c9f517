package com.mivaza.messaging.sps.protocol.utils;

import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * IV rules of the SPS protocol. A request carries the unit's next IV (0 and up). The unit answers
 * with that IV with RESPONSE_IV_BIT set, so no IV is used twice under the unit's key. A message
 * the unit sends on its own carries a negative IV. Raw unit messages start with the IV as a
 * big-endian 4-byte int.
 */
public class ProtocolHelper {

    private static final int RESPONSE_IV_BIT = 0x40000000;

    /**
     * Status messages of the worker carry the request IV itself; data and raw messages carry the
     * unit's response IV.
     */
    public static int resolveRequestIv(MessagingResponse response, int iv) {
        if (response.getType() == MessagingResponse.Type.Status || isSelfInvokeIv(iv)) {
            return iv;
        }
        return iv & ~RESPONSE_IV_BIT;
    }

    public static int resolveResponseIv(int requestIv) {
        return requestIv | RESPONSE_IV_BIT;
    }

    public static long extractIvFromRawData(byte[] rawData) {
        return ByteBuffer.wrap(rawData).getInt();
    }

    public static boolean isSelfInvokeIv(long iv) {
        return iv < 0;
    }

    public static int getEpochTimeUtcNow() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String byteArrToBase64Str(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
