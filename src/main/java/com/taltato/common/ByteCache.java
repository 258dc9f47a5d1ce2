/*
 * Buffers fixed-size byte records in one array of count slots, each eachSize bytes long. put
 * appends at offset and, when cycle is true and the data would overrun, restarts at 0; full
 * records that the end was reached, after which get copies out starting at offset and wrapping
 * round. putCycle instead keeps the newest slots by shifting the array down one slot. clear resets
 * position and full without erasing bytes.
 */
package com.taltato.common;

import com.taltato.common.utils.LogUtil;

public class ByteCache {

    private static final String TAG = "ByteCache";

    public int size;

    public int capacity;

    public boolean full;

    public int offset;

    public byte[] buffer;

    public boolean cycle;

    /**
     * Scratch array of capacity bytes, used only by putCycle to shift the slots.
     */
    public byte[] temp;

    /**
     * Defaults to cycle mode.
     */
    public ByteCache(int eachSize, int count) {
        this(eachSize, count, true);
    }

    public ByteCache(int eachSize, int count, boolean cycle) {
        size = eachSize;
        capacity = eachSize * count;
        offset = 0;
        buffer = new byte[capacity];
        this.cycle = cycle;
        full = false;
        temp = new byte[capacity];
    }

    public void put(byte[] data1, byte[] data2, byte[] data3, byte[] data4) {
        int size =
                data1.length + data2.length + data3.length + data4.length;

        // Only the non-cycle path writes here, and only when all four arrays fit together;
        // otherwise nothing is written and the cache is marked full.
        if (!cycle && (offset + size <= capacity)) {
            put(data1);
            put(data2);
            put(data3);
            put(data4);
        } else {
            if (!cycle) {
                LogUtil.w(TAG, "offset pos out of range, put ByteCache failed: " +
                        "cycle=" + cycle + ",offset=" + (offset + size) + ",cap=" + capacity);
            }
            full = true;
        }
    }

    /**
     * When the group would exceed capacity, the oldest slot is dropped by shifting the rest down
     * through temp. Example: eachSize 4 and count 3 give capacity 12; bytes 4..11 move to 0..7,
     * and writing resumes at 8.
     */
    public void putCycle(byte[] data1, byte[] data2, byte[] data3, byte[] data4) {
        int size =
                data1.length + data2.length + data3.length + data4.length;

        if (offset + size > capacity) {
            // discard the old data
            System.arraycopy(buffer, this.size, temp,
                    0, buffer.length - this.size);
            System.arraycopy(temp, 0, buffer,
                    0, buffer.length - this.size);
            offset = buffer.length - this.size;
        }

        put(data1);
        put(data2);
        put(data3);
        put(data4);
    }

    public void put(byte[] data) {
        if ((offset + data.length > capacity) && cycle) {
            offset = 0;
        }
        System.arraycopy(data, 0, buffer, offset, data.length);

        offset += data.length;
        if (offset >= capacity) {
            full = true;
        }
    }

    /**
     * The output needs room from its own offset for offset bytes, or for capacity bytes when full.
     * Example: with capacity 12, full set and offset 4, it copies bytes 4..11 and then 0..3. This
     * cache itself is left unchanged.
     */
    public void get(ByteCache output) {
        if (!full) {
            System.arraycopy(buffer, 0, output.buffer, output.offset, offset);
            output.offset += offset;
        } else {
            int byteCount = capacity - offset;
            System.arraycopy(buffer, offset, output.buffer, output.offset, byteCount);
            output.offset += byteCount;
            System.arraycopy(buffer, 0, output.buffer, output.offset, offset);
            output.offset += offset;
        }
    }

    /**
     * Counts whole slots by integer division: offset 10 with size 4 gives 2. A size of 0 makes
     * this throw ArithmeticException.
     */
    public int getCount() {
        return full ? (capacity / size) : (offset / size);
    }

    @Override
    public String toString() {
        return "ByteCache@{size: " + size + ", capacity: "
                + capacity + ", offset: " + offset + ", cycle: " + cycle
                + ", full: " + full + "} 0x" + Integer.toHexString(hashCode());
    }

    public void clear() {
        offset = 0;
        full = false;
    }

}
