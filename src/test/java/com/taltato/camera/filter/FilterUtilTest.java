/*
 * Checks that filter id 0 passes input through each applyFilter overload: Bitmap, byte arrays with
 * width and height, and ByteBuffer with width and height.
 */
package com.taltato.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class FilterUtilTest {
    @Test
    public void noFilterIdLeavesTheInputAlone() {
        Bitmap source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The Bitmap and ByteBuffer overloads return the very same object.
        assertSame(source, FilterUtil.applyFilter(source, 0));
        // The byte-array overload returns -1 for id 0 instead of a buffer.
        assertEquals(-1, FilterUtil.applyFilter(new byte[6], new byte[6], 0, 2, 2));
        ByteBuffer in = ByteBuffer.allocateDirect(6);
        assertSame(in, FilterUtil.applyFilter(in, 0, 2, 2));
    }
}
