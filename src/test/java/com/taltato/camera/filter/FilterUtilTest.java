package com.taltato.camera.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class FilterUtilTest {
    @Test
    public void filterEngineRendersEveryInputForm() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        source.setPixel(1, 1, Color.RED);
        Bitmap filtered = FilterUtil.applyFilter(source, 2);
        assertNotSame(source, filtered);
        assertEquals(Color.RED, filtered.getPixel(1, 1));

        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] out = new byte[frame.length];
        assertEquals(0, FilterUtil.applyFilter(frame, out, 3, 4, 2));
        assertArrayEquals(frame, out);

        ByteBuffer in = ByteBuffer.allocateDirect(frame.length);
        in.put(frame);
        ByteBuffer result = FilterUtil.applyFilter(in, 1, 4, 2);
        byte[] got = new byte[frame.length];
        result.position(0);
        result.get(got);
        assertArrayEquals(frame, got);
    }

    @Test
    public void noFilterIdLeavesTheInputAlone() {
        Bitmap source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertSame(source, FilterUtil.applyFilter(source, 0));
        assertEquals(-1, FilterUtil.applyFilter(new byte[6], new byte[6], 0, 2, 2));
        ByteBuffer in = ByteBuffer.allocateDirect(6);
        assertSame(in, FilterUtil.applyFilter(in, 0, 2, 2));
    }
}
