package com.galvetec.utils;

import java.nio.ByteBuffer;

/**
 * Direct (off-heap) buffers that the native engines can read in place.
 */
public class NativeMemoryAllocator {
    public static ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /** The memory of a direct buffer is given back when it is no longer referenced. */
    public static void freeBuffer(ByteBuffer buffer) {
        if (buffer != null) {
            buffer.clear();
        }
    }
}
