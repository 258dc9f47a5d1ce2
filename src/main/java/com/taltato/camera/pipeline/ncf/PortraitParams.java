/*
 * Holds three portrait ints (blur, shine threshold, shine level) and converts them to and from a
 * 12-byte little-endian layout, four bytes each in that order. Constructors build an instance from
 * plain values, a ByteBuffer or a byte array. toByteBuffer and toByteArray write the same layout.
 * fromByteArray logs and returns null on short input instead of throwing.
 */
package com.taltato.camera.pipeline.ncf;

import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PortraitParams {
    String TAG = "PortraitParams";
    int mBlur;
    int mShineThreshold;
    int mShineLevel;
    /**
     * Three 4-byte ints make 12 bytes; fromByteArray repeats this count as its own minimumSize.
     */
    final int mValidSize = 12;

    public PortraitParams(int blur, int shineThreshold, int shineLevel) {
        this.mBlur = blur;
        this.mShineThreshold = shineThreshold;
        this.mShineLevel = shineLevel;
    }

    /**
     * Switches the caller's buffer to little-endian and advances its position by 12. Fewer than 12
     * remaining bytes throws BufferUnderflowException.
     */
    public PortraitParams(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.mBlur = buffer.getInt();
        this.mShineThreshold = buffer.getInt();
        this.mShineLevel = buffer.getInt();
    }

    /**
     * Needs at least 12 bytes or the array indexing throws; bytes past index 11 are ignored. For
     * example, leading bytes 05 00 00 00 give blur 5.
     */
    public PortraitParams(byte[] bytes) {
        ByteBuffer packet = ByteBuffer.wrap(bytes);
        packet.order(ByteOrder.LITTLE_ENDIAN);

        byte[] blurByte = new byte[4];
        byte[] shineThresholdByte = new byte[4];
        byte[] shineLvByte = new byte[4];
        blurByte[0] = bytes[0];
        blurByte[1] = bytes[1];
        blurByte[2] = bytes[2];
        blurByte[3] = bytes[3];
        shineThresholdByte[0] = bytes[4];
        shineThresholdByte[1] = bytes[5];
        shineThresholdByte[2] = bytes[6];
        shineThresholdByte[3] = bytes[7];
        shineLvByte[0] = bytes[8];
        shineLvByte[1] = bytes[9];
        shineLvByte[2] = bytes[10];
        shineLvByte[3] = bytes[11];
        this.mBlur = bytes2Int(blurByte);
        this.mShineThreshold = bytes2Int(shineThresholdByte);
        this.mShineLevel = bytes2Int(shineLvByte);
    }

    public int getBlur() {
        return mBlur;
    }

    public int getShineThreshold() {
        return mShineThreshold;
    }

    public int getShineLevel() {
        return mShineLevel;
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer packet = ByteBuffer.allocate(mValidSize);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(mBlur);
        packet.putInt(mShineThreshold);
        packet.putInt(mShineLevel);
        // flip sets position 0 and limit 12, so the buffer is ready to be read from the start.
        packet.flip();
        return packet;
    }

    public void setBlur(int blur) {
        this.mBlur = blur;
    }

    public void setShineThreshold(int shineThreshold) {
        this.mShineThreshold = shineThreshold;
    }

    public void setShineLevel(int shineLevel) {
        this.mShineLevel = shineLevel;
    }

    public byte[] toByteArray() {
        ByteBuffer packet = ByteBuffer.allocate(mValidSize);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(mBlur);
        packet.putInt(mShineThreshold);
        packet.putInt(mShineLevel);
        packet.flip();

        // limit is 12 after the flip, so the array always has 12 bytes.
        byte[] result = new byte[packet.limit()];
        packet.get(result);
        return result;
    }

    /**
     * A null array or one shorter than 12 bytes logs an error and returns null rather than
     * throwing.
     */
    public static PortraitParams fromByteArray(byte[] bytes) {
        int minimumSize = 12;
        if (bytes != null && bytes.length >= minimumSize) {
            ByteBuffer packet = ByteBuffer.wrap(bytes);
            packet.order(ByteOrder.LITTLE_ENDIAN);
            int blur = packet.getInt();
            int shineThreshold = packet.getInt();
            int shineLevel = packet.getInt();
            return new PortraitParams(blur, shineThreshold, shineLevel);
        } else {
            LogUtil.e("PortraitParams", "fromByteArray,Invalid byte array");
            return null;
        }
    }

    private int bytes2Int(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt();
    }

    /**
     * For blur 5, threshold 10 and level 3 this gives "blur 5, shine 10, 3 ", with a trailing
     * space.
     */
    @Override
    public String toString() {
        String string = "";
        string += String.format("blur %d, shine %d, %d ", mBlur, mShineThreshold, mShineLevel);
        return string;
    }
}
