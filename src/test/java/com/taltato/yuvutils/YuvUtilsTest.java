package com.taltato.yuvutils;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.YuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class YuvUtilsTest {
    // 4x2 NV21: luma 0..7, one VU pair per 2x2 block
    private static final byte[] NV21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21};

    @Test
    public void nv21BuffersComeBackRotatedAndMirrored() {
        ByteBuffer[] planes = YuvUtils.getByteBufferFromNV21(NV21, 4, 2);
        planes[0].rewind();
        planes[1].rewind();
        YuvImage same = YuvUtils.getYuvImageFromNV21(planes, new int[]{4, 4}, 4, 2, 0, false);
        assertArrayEquals(NV21, same.getYuvData());

        planes[0].rewind();
        planes[1].rewind();
        YuvImage turned = YuvUtils.getYuvImageFromNV21(planes, new int[]{4, 4}, 4, 2, 90, false);
        // 90 degrees clockwise: 2x4, first row is the bottom-left then top-left pixel
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 20, 11, 21}, turned.getYuvData());

        planes[0].rewind();
        planes[1].rewind();
        YuvImage mirrored = YuvUtils.getYuvImageFromNV21(planes, new int[]{4, 4}, 4, 2, 0, true);
        assertArrayEquals(new byte[]{3, 2, 1, 0, 7, 6, 5, 4, 11, 21, 10, 20}, mirrored.getYuvData());
    }

    @Test
    public void packedNv21RotatesBy180() {
        YuvImage image = YuvUtils.getRotatedNV21(NV21, 4, 2, 180);
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 11, 21, 10, 20}, image.getYuvData());
    }

    @Test
    public void nv12BytesBecomeNv21InPlace() {
        byte[] nv12 = {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11};
        YuvImage image = YuvUtils.getYuvImageFromNV12Byte(nv12, 4, 4, new byte[12], 4, 2, 0, false, -1);
        assertArrayEquals(NV21, image.getYuvData());
    }
}
