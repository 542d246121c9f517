/*
 * Checks that MessagePartitioner splits a URL of at least 700 bytes into more than one chunk. It
 * also checks that getNextPartition returns the chunks in the same order as get(i), and that
 * joining the chunks rebuilds the URL exactly.
 */
package com.mivaza.foundations.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.junit.jupiter.api.Test;

class MessagePartitionerTest {

    @Test
    void chunksOfUrlRebuildIt() {
        StringBuilder url = new StringBuilder("https://firmware.example.com/sps/fw-2.1.bin?X-Amz-Signature=");
        while (url.length() < 700) {
            url.append("0123456789abcdef");
        }
        byte[] payload = url.toString().getBytes();

        MessagePartitioner partitioner = new MessagePartitioner(ArrayUtils.toObject(payload));
        // A second partitioner over the same bytes is read only by index. The sequential and
        // indexed reads are therefore compared without sharing any cursor state.
        MessagePartitioner rebuilt = new MessagePartitioner(ArrayUtils.toObject(payload));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < partitioner.size(); i++) {
            Byte[] chunk = partitioner.getNextPartition();
            assertArrayEquals(chunk, rebuilt.get(i));
            joined.write(ArrayUtils.toPrimitive(chunk), 0, chunk.length);
        }

        assertTrue(partitioner.size() > 1);
        assertEquals(url.toString(), new String(joined.toByteArray()));
    }
}
