package com.mivaza.foundations.messaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a payload into fixed-size chunks, in order; the same payload always gives the same chunks.
 */
public class MessagePartitioner {

    // A chunk travels as one command argument of an SMS command, so it stays well below an SMS length.
    private static final int CHUNK_SIZE = 100;

    private final List<Byte[]> partitions = new ArrayList<>();
    private int next = 0;

    public MessagePartitioner(Byte[] payload) {
        for (int from = 0; from < payload.length; from += CHUNK_SIZE) {
            partitions.add(Arrays.copyOfRange(payload, from, Math.min(from + CHUNK_SIZE, payload.length)));
        }
    }

    public Byte[] getNextPartition() {
        return partitions.get(next++);
    }

    public Byte[] get(int index) {
        return partitions.get(index);
    }

    public int size() {
        return partitions.size();
    }
}
