/*
 * Selects and exposes a single camera bokeh implementation for the device's configured algorithm
 * version. Callers get it through getInstance(), then call init(), setParam(), processPreview() or
 * processPicture(), reset(), and finally unInit(). The nested LibLoader loads the matching native
 * library and creates the implementation.
 */
package com.taltato.algolib.singlecambokeh;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public interface ISingleCamBokeh {

    /**
     * Returns the one instance that LibLoader builds the first time it is touched. The result is
     * null when the configured version is neither 1 nor 2, so callers must check for null before
     * using it.
     */
    static ISingleCamBokeh getInstance() {
        return LibLoader.sISingleCamBokeh;
    }

    void init();
    void setParam(int bokenLevel);
    void process(byte[] image,int width, int height, int facing, int[][] faceRectArray, int zoom,int rotation);
    void processPicture(ByteBuffer[] yuv, int yStride, int uvStride, int[] yuvBuffLen,
                        int width, int height, int facing, int[][] faceRectArray,
                        int zoomLevel, int blurLevel, boolean incRotate);
    void processPreview(ByteBuffer yImage,ByteBuffer uImage,ByteBuffer vImage, ByteBuffer depth, boolean isEnableDplusDepth, int yStride,
                        int uvStride, int width, int height, int facing, int sensorOrientation, int[][] faceRectArray, int zoomLevel,
                        int blurLevel, boolean incRotate);

    void reset();

    void unInit();
    class LibLoader {
        public static ISingleCamBokeh sISingleCamBokeh;
        // Loads the native library matching the configured single-camera bokeh version
        static {
            // Runs once, when LibLoader is first used. A missing native library makes
            // System.loadLibrary throw UnsatisfiedLinkError, and nothing here catches it.
            LogUtil.d("ISingleCamBokeh", "SingleBokehVersion = " + ProductConfig.getSupportSingleBokehVersion);
            if (ProductConfig.getSupportSingleBokehVersion == 1) {
                System.loadLibrary("singlecamBokeh");
                sISingleCamBokeh = new SingleCamBokehUtil();
            } else if (ProductConfig.getSupportSingleBokehVersion == 2) {
                System.loadLibrary("singlecamBokehV2");
                sISingleCamBokeh = new SingleCamBokehUtilV2();
            } else {
                sISingleCamBokeh = null;
            }
        }
    }
}
