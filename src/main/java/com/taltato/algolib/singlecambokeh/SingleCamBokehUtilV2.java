/*
 * Version 2 of the bokeh interface, also backed by a native context identified by a long handle.
 * Unlike version 1, the handle is held per instance. init() creates the context only when none
 * exists, and preview, picture and reset pass that handle to the native calls. unInit() frees the
 * context and marks it absent. Each native call here returns a long that this class ignores.
 * Picture processing is timed and reported to analytics under the tag SINGLEBOKEHV2.
 */
package com.taltato.algolib.singlecambokeh;

import com.taltato.common.analytics.NTCameraDataTracking;

import java.nio.ByteBuffer;

public class SingleCamBokehUtilV2 implements ISingleCamBokeh{
    private static final String TAG = "SingleCamBokehUtilV2";
    /**
     * Holds -1 when no native context exists for this instance.
     */
    long mHandle = -1;

    private static native long native_init();
    private static native long native_setParam(int bokehLevel);
    private static native long native_processPreview(long handle,ByteBuffer yImage, ByteBuffer uImage, ByteBuffer vImage,
                                                     ByteBuffer depth, boolean useDepth, int yStride, int uvStride, int width, int height,
                                                     int facing, int sensorOrientation, int[][] faceRects, int rotation, int orientation,boolean incRotate);
    private static native long native_processPicture(long handle,ByteBuffer[] yuv, ByteBuffer[] captureBuffer,
                                                     int yStride, int uvStride, int[] yuvBuffLen, int[] captureBuffLen,
                                                     int width, int height, int facing,
                                                     int[][] faceRects, int zoom, int blurLevel, boolean IncRotate);
    private static native long native_reset(long handle);
    private static native long native_unit(long handle);


    @Override
    public void init() {
        // Running init() a second time keeps the existing handle instead of replacing it, so the
        // context is created once per init/unInit cycle.
        if(mHandle == -1){
            mHandle = native_init();
        }
    }

    @Override
    public void setParam(int bokehLevel) {
        // Only the level is passed to native code; no handle accompanies it.
        native_setParam(bokehLevel);
    }

    @Override
    public void process(byte[] image, int width, int height, int facing, int[][] faceRectArray, int zoom,int rotation) {
    }

    @Override
    public void processPreview(ByteBuffer yImage, ByteBuffer uImage, ByteBuffer vImage, ByteBuffer depth, boolean isEnableDplusDepth, int yStride, int uvStride, int width, int height, int facing, int sensorOrientation, int[][] faceRectArray, int zoomLevel, int blurLevel, boolean incRotate) {
        // The preview path does not check mHandle, so whatever value it holds is passed on,
        // including -1 before init() has run.
        native_processPreview(mHandle,yImage, uImage, vImage, depth, isEnableDplusDepth, yStride, uvStride, width, height,
                facing, sensorOrientation, faceRectArray,zoomLevel, blurLevel, incRotate);
    }
    @Override
    public void processPicture(ByteBuffer[] yuv, int yStride, int uvStride, int[] yuvBuffLen, int width, int height, int facing, int[][] faceRectArray, int zoomLevel, int blurLevel, boolean incRotate) {
        // Times the native call. For example, 35 ms is reported as
        // "Algorithm:SINGLEBOKEHV2;ProcessTime:35". The capture buffers and their lengths are
        // passed as null.
        long algoTime = System.currentTimeMillis();
        native_processPicture(mHandle,yuv, null, yStride, uvStride, yuvBuffLen, null,
                width, height, facing, faceRectArray,zoomLevel, blurLevel, incRotate);
        String analyticsData = "Algorithm:SINGLEBOKEHV2;ProcessTime:" + (System.currentTimeMillis() - algoTime);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", analyticsData);
    }
    @Override
    public void reset() {
        native_reset(mHandle);
    }
    @Override
    public void unInit() {
        // The guard makes unInit() safe to call repeatedly. The context is freed once, and after
        // that the handle reads -1.
        if(mHandle != -1){
            native_unit(mHandle);
            mHandle = -1;
        }
    }
}
