package com.taltato.algolib.notedetect;

import android.util.Log;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "noteDetect": a Robolectric shadow of the project's own JNI wrapper.
 * The video detector finds a page, the bright part of the frame (nativeDetectVerticesVideoNoteEngine); the
 * image detector finds no note: the quad is left as it is. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(NoteDetectUtil.class)
public class ShadowNoteDetectUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeCreateNoteEngine() {
        return nextHandle();
    }

    /**
     * Finds the page: the bright pixels (luma 160 and up) when they are at least a tenth of the frame; its
     * corners are the bright pixels furthest towards each corner of the frame (so a turned page keeps its
     * corners). With no page the quad is left as it is. Returns 0.
     */
    @Implementation
    protected static int nativeDetectVerticesVideoNoteEngine(long handle, ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
            int width, int height, int strideY, int strideUorV, boolean isMirror, NoteDetectUtil.ArcSoftNoteEngineQuadPackage quad) {
        long count = 0;
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}; // -x-y, x-y, x+y, y-x
        int[][] at = new int[4][2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((imgY.get(y * strideY + x) & 255) < 160) continue;
                count++;
                int[] score = {x + y, x - y, x + y, y - x};
                for (int i = 0; i < 4; i++) {
                    if (i == 0 ? score[i] < best[i] : score[i] > best[i]) {
                        best[i] = score[i];
                        at[i][0] = x;
                        at[i][1] = y;
                    }
                }
            }
        }
        if (count * 10 < (long) width * height) return 0;
        quad.ptTopLeftX = at[0][0];
        quad.ptTopLeftY = at[0][1];
        quad.ptTopRightX = at[1][0];
        quad.ptTopRightY = at[1][1];
        quad.ptBottomRightX = at[2][0];
        quad.ptBottomRightY = at[2][1];
        quad.ptBottomLeftX = at[3][0];
        quad.ptBottomLeftY = at[3][1];
        return 0;
    }
}
