/*
 * Drives a native YUV super-resolution library through one static handle, where -1 means no
 * instance. A caller picks a frame count with getSRImageNum and passes it to init. Frames then go
 * to setInputImg together with an SRMetaInfo built by generateMetaData, face rectangles and a
 * scale ratio can be supplied, and process writes into destination Y, U and V buffers before
 * unInit releases the instance. If the library fails to load, init leaves the handle at -1, every
 * handle-guarded call does nothing, and process returns -1.
 */
package com.taltato.algolib.superresolution;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Log;

import com.taltato.algolib.LogUtil;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

/**
 * A util class of algorithm SuperResolution.
 */
public class SuperResolutionUtil {

    private static final String TAG = "SuperResolutionUtil";

    /**
     * Default frame count for products without their own ISO rule; getSRImageNum chooses among the
     * four product-specific counts below.
     */
    public static final int IMG_NUM = 8;
    public static final int RAW_IMG_NUM = 10;
    private static final int IMG_NUM_TETRIS_IOS_ABOVE_560 = 8;
    private static final int IMG_NUM_TETRIS_IOS_UNDER_560 = 6;
    private static final int IMG_NUM_PACMANPRO_IOS_ABOVE_800 = 8;
    private static final int IMG_NUM_PACMANPRO_IOS_UNDER_800 = 6;
    /**
     * Stays false when loading fails, which makes init return before any native code is touched.
     */
    private static boolean loaded = false;

    static {
        // The link error is logged and swallowed, so the class still initializes on devices
        // without the library.
        try {
            System.loadLibrary("superResolution");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "static initializer: ", e);
        }

    }

    private static long sHandle;
    private static float sScaleRatio;

    static {
        // Runs after the loading block in textual order. The handle starts at -1 and the ratio at
        // 2.0 until setParam changes it.
        sHandle = -1;
        sScaleRatio = 2.0f;
    }

    public static int getSRImageNum(int iso) {
        int imageNum;
        // ISO thresholds differ by product: on P23114, ISO 600 gives 8 frames and ISO 500 gives 6.
        // On P23111Pro the cut is 800, so ISO 600 gives 6, and other products always get 8.
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
            imageNum = iso >= 560 ? IMG_NUM_TETRIS_IOS_ABOVE_560 : IMG_NUM_TETRIS_IOS_UNDER_560;
        } else if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111Pro)) {
            imageNum = iso >= 800 ? IMG_NUM_PACMANPRO_IOS_ABOVE_800 : IMG_NUM_PACMANPRO_IOS_UNDER_800;
        } else {
            imageNum = IMG_NUM;
        }
        Log.i(TAG, "getSRImageNum iso:" + iso + " num:" + imageNum);
        return imageNum;
    }

    public static SRMetaInfo generateMetaData(TotalCaptureResult result, final int index) {
        SRMetaInfo metaInfo = new SRMetaInfo();
        LogUtil.d(TAG, "SRDebug, generateMetaInfo, index :" + index);
        // Exposure values come straight from standard capture-result keys and are unboxed into
        // primitive fields. The lux, DRC and dark-boost values come from lookups in
        // SettingCharacteristics.
        metaInfo.isoValue = result.get(CaptureResult.SENSOR_SENSITIVITY);
        metaInfo.expoTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        metaInfo.evValue = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        metaInfo.luxValue = SettingCharacteristics.getLuxIndex(result);
        metaInfo.drcGain = SettingCharacteristics.getAdrcGain(result);
        metaInfo.darkBoostGain = SettingCharacteristics.getDarkBoostGain(result);

        // On the QCOM path, sensor gain is ISO divided by 100 and digital gain is total gain
        // divided by that, so ISO 400 with total gain 8 gives 4.0 and 2.0. On MTK both come from
        // getters, and on any other platform both stay 0.
        if (ProductConfig.isQCOM) {
            metaInfo.sensorGain = (float) result.get(CaptureResult.SENSOR_SENSITIVITY) / 100;
            metaInfo.digitalGain = SettingCharacteristics.getTotalGain(result) / metaInfo.sensorGain;
        } else if (ProductConfig.isMTK) {
            metaInfo.sensorGain = SettingCharacteristics.getSensorGain(result, 0);
            metaInfo.digitalGain = SettingCharacteristics.getIspGain(result);
        }
        // inSensorZoom is not set here, so it remains false unless the caller changes it before
        // setMetaInfo.
        metaInfo.metaIndex = index;

        return metaInfo;
    }

    public static synchronized void init(final int imageNum) {
        if (!loaded) {
            return;
        }

        // Releasing a live instance first means a second init, even with a different frame count,
        // replaces the earlier native state instead of adding to it.
        if (sHandle != -1) {
            unInit();
        }
        sHandle = native_init(imageNum);
    }

    public static synchronized void setFacesData(Face[] faces, final int n) {
        if (sHandle != -1) {
            // Each face becomes a four-int row of its bounds in left, top, right, bottom order,
            // and an empty array sends zero rows.
            int[][] rects = new int[faces.length][4];
            for (int i = 0; i < faces.length; i++) {
                int[] iArray = new int[]{
                        faces[i].getBounds().left, faces[i].getBounds().top, faces[i].getBounds().right,
                        faces[i].getBounds().bottom
                };
                rects[i] = iArray;
            }

            // The face count goes in as the native n argument, and the caller's n goes in as the
            // native face argument.
            native_setFace(sHandle, faces.length, rects, n);
        }
    }

    public static synchronized void setParam(float scaleRatio) {
        if (sHandle != -1) {
            // The ratio is stored only when a native instance exists, so a call made before init
            // keeps the 2.0 default.
            sScaleRatio = scaleRatio;
            native_setParam(sHandle, scaleRatio);
        }
    }

    public static synchronized void setInputImg(ByteBuffer b1,
                                                ByteBuffer b2, ByteBuffer b3,
                                                final int stride, final int width, final int height,
                                                final int uvStride, SRMetaInfo metaInfo) {
        if (sHandle != -1) {
            // Metadata is sent right after its frame, so the native side receives each image
            // followed by the SRMetaInfo the caller built for it, including its metaIndex.
            native_setInputImage(sHandle, b1, b2, b3, stride, width, height, uvStride);
            setMetaInfo(metaInfo);
        }
    }


    public static synchronized void setInputImg(byte[] data, final int stride,
                                                final int width, final int height, final int format, SRMetaInfo metaInfo) {
        if (sHandle != -1) {
            // Byte-array variant of the same step: it uses the native buffer entry with an
            // explicit format instead of three separate planes.
            native_setInputBuffer(sHandle, data, stride, width, height, format);
            setMetaInfo(metaInfo);
        }
    }


    public static synchronized int process(final int outIndex, final int width,
                                           final int height, final int yuvFormat, ByteBuffer dstYByteBuffer,
                                           ByteBuffer dstUByteBuffer, ByteBuffer dstVByteBuffer) {
        // Returns -1 without timing or tracking when there is no native instance; otherwise the
        // native result is returned unchanged.
        if (sHandle == -1) {
            return -1;
        }
        long start = System.currentTimeMillis();
        int result = native_process(sHandle, outIndex, width, height, yuvFormat, dstYByteBuffer,
                dstUByteBuffer, dstVByteBuffer);
        long end = System.currentTimeMillis();
        long processTime = (end - start);
        StringBuilder sb = new StringBuilder();
        // Tracked as "Algorithm:YUVSR;ProcessTime:<ms>", the same format the raw path uses with
        // RAWSR.
        sb.append("Algorithm:").append("YUVSR").append(";").append("ProcessTime:")
                .append((processTime));
        String algorithmTimeInfo = sb.toString();

        NTCameraDataTracking.getInstance()
                .trackingData("algorithm_time_info", algorithmTimeInfo);
        return result;
    }

    public static synchronized void unInit() {
        if (sHandle != -1) {
            native_unInit(sHandle);
            sHandle = -1;
        }
    }

    /**
     * Not synchronized itself; both setInputImg overloads call it while they already hold the
     * class lock.
     */
    public static void setMetaInfo(SRMetaInfo metaInfo) {
        if (sHandle != -1) {
            native_setMetaData(sHandle, metaInfo.isoValue, metaInfo.expoTime, metaInfo.evValue,
                    metaInfo.luxValue, metaInfo.drcGain, metaInfo.darkBoostGain, metaInfo.sensorGain,
                    metaInfo.digitalGain, metaInfo.metaIndex, metaInfo.inSensorZoom);
        }
    }


    public static class ImageResult {
        public byte[] data;
        public int width;
        public int height;
        public int format;
    }

    /**
     * Per-frame metadata whose fields go to native_setMetaData in declaration order, with
     * metaIndex as the idx argument and inSensorZoom as sensorZoom.
     */
    public static class SRMetaInfo {
        public int isoValue;
        public long expoTime;
        public float evValue;
        public float luxValue;
        public float drcGain;
        public float darkBoostGain;

        public float sensorGain;

        public float digitalGain;
        public int metaIndex;
        public boolean inSensorZoom;

    }

    /**
     * Takes the frame count chosen by the caller and returns the handle that init stores in
     * sHandle.
     */
    private static native long native_init(final int imageNum);

    private static native void native_setInputImage(long handle, ByteBuffer b1, ByteBuffer b2,
                                                    ByteBuffer b3,
                                                    final int stride, final int width, final int height, final int uvStride);

    private static native void native_setInputBuffer(long handle, byte[] data, final int stride,
                                                     final int width, final int height, final int format);


    private static native int native_process(long handle, final int outIndex, final int width,
                                             final int height, final int yuvFormat, ByteBuffer dstYByteBuffer,
                                             ByteBuffer dstUByteBuffer, ByteBuffer dstVByteBuffer);

    private static native void native_setFace(long handle, final int n, int[][] rects, final int face);

    private static native void native_setParam(long handle, float scaleRatio);


    private static native void native_unInit(long handle);

    private static native void native_setMetaData(long handle, int isoValue, long expoTime,
                                                  float evValue, float luxValue, float drcGain,
                                                  float darkBoostGain, float sensorGain, float
                                                          digitalGain, int idx, boolean sensorZoom);

}
