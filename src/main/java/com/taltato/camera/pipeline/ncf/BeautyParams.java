/*
 * Holds a list of beauty key/level pairs in two parallel int arrays and converts it to and from a
 * packed little-endian layout of 8 bytes per pair, key first and then level. The three
 * constructors fill the arrays, and toByteBuffer and toByteArray write the same layout back, so
 * pairs read from bytes come back out unchanged.
 */
package com.taltato.camera.pipeline.ncf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BeautyParams {

    String TAG = "BeautyParams";

    /**
     * 美颜kvs的长度
     */
    int mLength;
    /**
     * Keys and levels share an index: mKeys[i] belongs with mLevels[i].
     */
    int[] mKeys;
    int[] mLevels;

    /**
     * Bytes per pair: two 4-byte ints.
     */
    final int mValidSize = Integer.BYTES * 2 ;

    public BeautyParams(ByteBuffer buffer) {
        // Integer division drops a trailing partial pair, e.g. capacity 20 gives 2 pairs and
        // leaves 4 bytes unread. Reading uses relative gets, so it starts at the buffer's current
        // position, advances that position, and leaves the caller's buffer set to little-endian.
        mLength = buffer.capacity() / mValidSize;
        mKeys = new int[mLength];
        mLevels = new int[mLength];
        int key, level;

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < mLength; i++) {
            key = buffer.getInt();
            level = buffer.getInt();

            mKeys[i] = key;
            mLevels[i] = level;
        }
    }

    public BeautyParams(byte[] buffer) {
        mLength = buffer.length / mValidSize;

        mKeys = new int[mLength];
        mLevels = new int[mLength];

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < mLength; i++) {
            byte[] keyByteArray = new byte[Integer.BYTES];
            byte[] levelByteArray = new byte[Integer.BYTES];
            int offset = i * mValidSize;
            // Copies the 4 key bytes at this pair's offset (pair 1 starts at byte 8); bytes2Int
            // then reads them little-endian, so {1, 0, 0, 0} becomes 1.
            keyByteArray[0] = buffer[offset];
            keyByteArray[1] = buffer[offset + 1];
            keyByteArray[2] = buffer[offset + 2];
            keyByteArray[3] = buffer[offset + 3];

            levelByteArray[0] = buffer[offset + 4];
            levelByteArray[1] = buffer[offset + 5];
            levelByteArray[2] = buffer[offset + 6];
            levelByteArray[3] = buffer[offset + 7];

            mKeys[i] = bytes2Int(keyByteArray);
            mLevels[i] = bytes2Int(levelByteArray);

        }
    }

    public BeautyParams(int[] keys, int[] values) {
        if (keys.length != values.length) {
            return;
        }

        mLength = keys.length;
        mKeys = new int[mLength];
        mLevels = new int[mLength];

        for (int i = 0; i < mLength; i++) {
            mKeys[i] = keys[i];
            mLevels[i] = values[i];
        }
    }

    public int getBeautyKey(int id) {
        // An id at or past the end gives -1 instead of throwing.
        if (id < mKeys.length) {
            return mKeys[id];
        } else {
            return -1;
        }
    }

    public int getLevel(int id) {
        if (id < mLevels.length) {
            return mLevels[id];
        } else {
            return -1;
        }
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(mLength * mValidSize);
        int key = 0, level = 0;

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < mLength; i++) {
            key = mKeys[i];
            level = mLevels[i];

            buffer.putInt(key);
            buffer.putInt(level);
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    public byte[] toByteArray() {

        ByteBuffer buffer = ByteBuffer.allocate(mLength * mValidSize);
        int key = 0, level = 0;

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < mLength; i++) {
            key = mKeys[i];
            level = mLevels[i];

            buffer.putInt(key);
            buffer.putInt(level);
        }
        ((Buffer) buffer).flip();
        byte[] result = new byte[buffer.limit()];
        buffer.get(result);

        return result;
    }

    private int bytes2Int(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < mLength; i++) {
            // Each pair prints as "Key[0]: 3, value: 50, ", trailing separator included.
            String log = String.format("Key[%d]: %d, value: %d, ", i, mKeys[i], mLevels[i]);
            builder.append(log);
        }

        return builder.toString();
    }
}
