/*
 * Drives a native beauty filter from the "beautyShot" library for camera preview and still
 * pictures. Init creates a static preview handle. setParam and InitParams record levels in the
 * shared levels array and, when a handle exists, push them to the native preview engine, which
 * ProcessPreview then applies to each frame. The still-picture methods call native code without
 * the handle: the byte[] overload passes the stored levels, while the ByteBuffer overloads pass
 * plane buffers, strides, orientation and a gain map. Picture methods are synchronized on the
 * class, so only one runs at a time; preview and parameter calls take no lock.
 */
package com.taltato.algolib.beautyshot;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BeautyShotUtil {
    private static final String TAG = "BeautyShotUtil";

    public static final String KEY_GENDER_ESTIMATE = "pref_gender_estimate_key";
    public static final String KEY_FB_WHITENING = "pref_fb_whitening_key"; //全局美白
    public static final String KEY_FB_SMOOTHSKIN = "pref_fb_smoothskin_key"; //全局磨皮
    public static final String KEY_FB_ROSY = "pref_fb_rosy_key";  // 全局红润
    public static final String KEY_FB_THINFACE = "pref_fb_thinface_key";  // 全局瘦脸
    public static final String KEY_FB_BIGEYE = "pref_fb_bigeye_key";  //全局大眼

    private static long sHandle = -1;
    /**
     * InitParams scales the soft-skin value by the front or back factor, and setParam scales it by
     * sBeautyFactor.
     */
    public static float sFrontBeautyFactor = 0.3f;
    public static float sBackBeautyFactor = 0.5f;
    public static float sBeautyFactor = 0.3f;
    /**
     * Entries follow the same order as beautyKey: 0 brighten, 1 soften (already scaled), 2 eye
     * enlargement, 3 face shrink, 4 lip, 5 blemish, 6 pouch, 7 nose highlight. The byte[]
     * ProcessPicture sends this array unchanged.
     */
    public static int[] levels = new int[8];
    public static int[] beautyKey = new int[8];

    /**
     * This stays false when the library is missing, which makes Init do nothing and causes every
     * call that checks the handle to be skipped.
     */
    private static boolean loaded = false;

    //美容项目（简单）
    public static final int ABS_KEY_BASIC_SKIN_BRIGHTEN = 0x02010901;
    public static final int ABS_KEY_BASIC_SKIN_SOFTEN = 0x02010B01;
    public static final int ABS_KEY_BASIC_DE_BLEMISH = 0x02010101;
    public static final int ABS_KEY_BASIC_DE_POUCH = 0x02010501;
    //美容项目（化妆）
    public static final int ABS_KEY_MAKEUP_LIP_BEAUTY = 0x02020101;

    //美型项目
    public static final int ABS_KEY_SHAPE_EYE_ENLARGEMENT = 0x02040201;
    public static final int ABS_KEY_SHAPE_FACE_SHRINK = 0x02041501;
    public static final int ABS_KEY_SHAPE_NOSE_HIGHLIGHT = 0x02040603;



    static {
        try {
            System.loadLibrary("beautyShot");
            loaded = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            LogUtil.e(TAG, "static initializer: ", e);
        }
    }
    
    public static void Init() {
        if(!loaded) return;
        // Releasing any existing handle first means repeated Init calls hold only one native
        // instance.
        if (sHandle != -1) {
            unInit();
        }
        sHandle = native_init();
        LogUtil.d(TAG, "sHandle: " + sHandle);
    }
    
    public static void unInit() {
        if (sHandle != -1) {
            native_unInit(sHandle);
            sHandle = -1;
        }
        LogUtil.d(TAG, "sHandle: " + sHandle);
    }
    
    public static void ProcessPreview(ByteBuffer dataYBuffer, ByteBuffer dataUVBuffer, ByteBuffer dataOutYBuffer, ByteBuffer dateOutUVBuffer, boolean isFrontCamera, int width, int height, int strideY, int strideUV, int outStrideY, int outStrideUV) {
        // Without a handle the output buffers are left untouched and nothing is reported to the
        // caller.
        if (sHandle != -1) {
            native_ProcessPreview(sHandle, dataYBuffer, dataUVBuffer, dataOutYBuffer, dateOutUVBuffer, isFrontCamera, width, height, strideY, strideUV, outStrideY, outStrideUV);
        }
    }

    public static synchronized void ProcessPicture(byte[] dataBuffer, int width, int height, int stride, boolean isFrontCamera) {
        // This uses the levels last written by InitParams or setParam and does not check the
        // preview handle.
        native_ProcessPicture(dataBuffer, width, height, stride, levels, isFrontCamera);
    }

    public static synchronized void ProcessPictureWithLevels(byte[] dataBuffer, int width, int height, int stride, boolean isFrontCamera, int[] levels ) {
        native_ProcessPicture(dataBuffer, width, height, stride, levels, isFrontCamera);
    }

    public static synchronized void ProcessPicture(ByteBuffer dataBuffer[], int width, int height, int stride[], int[] offset, int format, int capOri, int[][] gainMap, boolean isFront) {
        LogUtil.d(TAG, "dataBuffer: " + Arrays.toString(dataBuffer) + "    stride: " + Arrays.toString(stride));
        long startTime = System.currentTimeMillis();
        // The plane count selects the native path. One buffer goes to the packed-buffer call. Two
        // are treated as Y plus interleaved chroma, with the second buffer passed for both chroma
        // planes. Three are treated as separate Y, U and V. Any other count skips processing but
        // is still timed and tracked.
        if(dataBuffer.length == 1) {
            native_ProcessPictureBuffer(dataBuffer[0], width, height, stride[0], format, offset, isFront);
        } else if(dataBuffer.length == 2) {
            native_ProcessPictureBufferDirectly(dataBuffer[0], dataBuffer[1], dataBuffer[1], width, height, stride[0], stride[1], format, offset, capOri, gainMap, isFront);
        } else if(dataBuffer.length == 3) {
            native_ProcessPictureBufferDirectly(dataBuffer[0], dataBuffer[1], dataBuffer[2], width, height, stride[0], stride[1], format, offset, capOri, gainMap, isFront);
        }
        long endTime = System.currentTimeMillis();
        // For example, a 42 ms run is reported as "Algorithm:BEAUTY;ProcessTime:42" under the
        // "algorithm_time_info" event.
        String deltaTime = "Algorithm:" + "BEAUTY;" + "ProcessTime:" + (endTime - startTime);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", deltaTime);
    }

    public static synchronized void ProcessPictureDirectly(ByteBuffer dataYBuffer, ByteBuffer dataUBuffer, ByteBuffer dataVBuffer, int width, int height, int strideY, int strideU, int strideV, int capOri, int[][] gainMap, boolean isFront, int[] offset) {
        native_ProcessPictureBufferDirectly(dataYBuffer, dataUBuffer, dataVBuffer, width, height, strideY, strideU, strideV, offset, capOri, gainMap, isFront);
    }

    public static synchronized void ProcessPictureDirectly(ByteBuffer dataBuffer, int width, int height, int stride, int format, int capOri, int[][] gainMap, boolean isFront, int[] offsetUV) {
        // clear resets the position to 0 and the limit to capacity, so the limits set below are
        // not bounded by the caller's earlier position or limit.
        dataBuffer.clear();
        // This assumes a contiguous layout where chroma is half the luma size: stride 4096 and
        // height 3000 give a 12,288,000-byte Y plane followed by 6,144,000 bytes of chroma.
        int sizeY = stride * height;
        int sizeUV = sizeY / 2;
        dataBuffer.position(0).limit(sizeY);
        // The slice shares content with dataBuffer, so native writes land in the caller's buffer.
        // dataBuffer is left with position sizeY and limit sizeY+sizeUV.
        ByteBuffer yPlane = dataBuffer.slice();
        dataBuffer.position(sizeY).limit(sizeY+sizeUV);
        ByteBuffer uvPlane = dataBuffer.slice();
        // The same chroma slice is passed as both the U and the V plane.
        native_ProcessPictureBufferDirectly(yPlane, uvPlane, uvPlane, width, height, stride, stride, format, offsetUV, capOri, gainMap, isFront);
    }

    public static void setParam(String key, int value) {
        // Without a handle the call returns before levels is updated, so a later byte[]
        // ProcessPicture does not see this value.
        if (sHandle == -1) return;
        switch (key) {
            case KEY_FB_WHITENING:
                levels[0] = value;
                native_setParamForPreview(sHandle,ABS_KEY_BASIC_SKIN_BRIGHTEN, value);
                break;
            case KEY_FB_SMOOTHSKIN:
                // Only softening is scaled here: with sBeautyFactor 0.3, a value of 50 stores and
                // sends 15, because the int cast truncates toward zero.
                levels[1] = (int)(value * sBeautyFactor);
                native_setParamForPreview(sHandle,ABS_KEY_BASIC_SKIN_SOFTEN, (int)(value * sBeautyFactor));
                break;
            case KEY_FB_BIGEYE:
                levels[2] = value;
                native_setParamForPreview(sHandle,ABS_KEY_SHAPE_EYE_ENLARGEMENT, value);
                break;
            case KEY_FB_THINFACE:
                levels[3] = value;
                native_setParamForPreview(sHandle,ABS_KEY_SHAPE_FACE_SHRINK, value);
                break;
            case KEY_FB_ROSY:
                levels[4] = value;
                native_setParamForPreview(sHandle,ABS_KEY_MAKEUP_LIP_BEAUTY, value);
                break;
            // Unknown keys are ignored.
            default:
                break;
        }
    }

    public static void InitParams(int whitening, int softSkin, int eyeEnlagement, int faceShink, int rose, boolean isFront) {
        // This keeps the stored blemish, pouch and nose levels, which are 0 until the
        // nine-argument overload sets them.
        InitParams(whitening, softSkin, eyeEnlagement, faceShink, rose, levels[5], levels[6], levels[7], isFront);
    }

    public static void InitParams(int whitening, int softSkin, int eyeEnlagement, int faceShink, int rose, int demole, int underEye, int nose, boolean isFront) {
        // With the default factors, softSkin 60 becomes 18 on the front camera (0.3) and 30 on the
        // back camera (0.5).
        int beautyLevel = (int) (isFront ? softSkin * sFrontBeautyFactor : softSkin * sBackBeautyFactor);
        levels[0] = whitening;
        levels[1] = beautyLevel;
        levels[2] = eyeEnlagement;
        levels[3] = faceShink;
        levels[4] = rose;
        levels[5] = demole;
        levels[6] = underEye;
        levels[7] = nose;
        beautyKey[0] = ABS_KEY_BASIC_SKIN_BRIGHTEN;
        beautyKey[1] = ABS_KEY_BASIC_SKIN_SOFTEN;
        beautyKey[2] = ABS_KEY_SHAPE_EYE_ENLARGEMENT;
        beautyKey[3] = ABS_KEY_SHAPE_FACE_SHRINK;
        beautyKey[4] = ABS_KEY_MAKEUP_LIP_BEAUTY;
        beautyKey[5] = ABS_KEY_BASIC_DE_BLEMISH;
        beautyKey[6] = ABS_KEY_BASIC_DE_POUCH;
        beautyKey[7] = ABS_KEY_SHAPE_NOSE_HIGHLIGHT;

        // levels and beautyKey are updated even without a handle. Only the first five items are
        // pushed to the preview engine, so blemish, pouch and nose reach native code only through
        // the levels array used by the byte[] ProcessPicture.
        if(sHandle != -1) {
            native_setParamForPreview(sHandle,ABS_KEY_BASIC_SKIN_BRIGHTEN, whitening);
            native_setParamForPreview(sHandle,ABS_KEY_BASIC_SKIN_SOFTEN, beautyLevel);
            native_setParamForPreview(sHandle,ABS_KEY_SHAPE_EYE_ENLARGEMENT, eyeEnlagement);
            native_setParamForPreview(sHandle,ABS_KEY_SHAPE_FACE_SHRINK, faceShink);
            native_setParamForPreview(sHandle,ABS_KEY_MAKEUP_LIP_BEAUTY, rose);
        }
    }

    private static native long native_init();

    private static native void native_unInit(long handle);

    private static native void native_ProcessPreview(long handle, ByteBuffer dataYBuffer, ByteBuffer datUVBuffer, ByteBuffer dataOutYBuffer , ByteBuffer dataOutUVBuffer, boolean isFront, int width, int height, int strideY, int strideUV, int outStrideY, int outStrideUV);

    private static native void native_ProcessPicture(byte[] dataBuffer, int width, int height, int stride, int[] levels, boolean isFrontCamera);

    private static native void native_ProcessPictureBuffer(ByteBuffer dataBuffer, int width, int height, int stride, int format, int[] offset, boolean isFrontCamera);
    private static native void native_ProcessPictureBufferDirectly(ByteBuffer dataYBuffer,ByteBuffer dataUBuffer, ByteBuffer dataVBuffer,  int width, int height, int strideY, int strideU,  int strideV, int[] offset, int capOri, int[][] gainMap, boolean isFrontCamera);
    private static native void native_setParamForPreview(long handle, int key, int value);

}
