package com.taltato.algolib.bokeh;

import android.graphics.Rect;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "dualCamBokeh": a Robolectric shadow of the project's own JNI
 * wrapper DualBokehJni. Bokeh is not rebuilt: processing copies the main input frame's buffers to
 * the output buffers. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(DualBokehJni.class)
public class ShadowDualBokehJni {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nInit(int logLevel) {
        return nextHandle();
    }

    @Implementation
    protected static int nProcess(long handle, ByteBuffer[] bufferArrayIn, int cameraId, int frameNum, int[] exifInfo, ByteBuffer[] bufferArrayOut, int width, int height, int[] resultInfo, int cameraWarpType, boolean needFusionProcess, int deviceDegree, int logLevel, int faceDir, Rect[] needLdc, int[] cameraWarpTypes, ByteBuffer[] maglDataArray, int cameraNum, int ITOLevel, int[] needGreyWorld, int[] fusionData) {
        for (int b = 0; b < bufferArrayIn.length && b < bufferArrayOut.length; b++) {
            if (bufferArrayIn[b] == null || bufferArrayOut[b] == null) {
                continue;
            }
            for (int i = 0; i < bufferArrayIn[b].capacity() && i < bufferArrayOut[b].capacity(); i++) {
                bufferArrayOut[b].put(i, bufferArrayIn[b].get(i));
            }
        }
        return 0;
    }
}
