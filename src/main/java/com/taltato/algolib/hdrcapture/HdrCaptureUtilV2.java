/*
 * Chooses exposure-compensation offsets for the short and long frames of an HDR capture, and wraps
 * a native HDR library that is loaded when the class initializes. getHdrEvShortValue and
 * getHdrEvLongValue are pure lookups over the constant tables below, keyed by camera type, lux
 * index, ADRC gain, motion and face presence. init, setInputImage and process forward to native
 * code; process also times the native call and reports the elapsed milliseconds to the analytics
 * tracker. dumpMetaInfo writes per-capture metadata and face boxes as key=value lines to a text
 * file.
 */
package com.taltato.algolib.hdrcapture;

import android.hardware.camera2.CaptureResult;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HdrCaptureUtilV2 {
    private static final String TAG = "HdrCaptureUtilV2";
    /**
     * Read once at class load from the system property, with false passed as the default.
     */
    public static final boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.hdr.dump", false);
    public static final String dumpPath = "data/data/com.taltato.camera/cache/hdr_ap";
    static {
        // Runs once during class initialization, before any native method below can be reached; an
        // UnsatisfiedLinkError is not caught here, so a missing library makes class initialization
        // fail.
        System.loadLibrary("hdrcaptureV2");
    }


    //common config params
    private static final float normalAdrcGainThreshold = 3.5f;
    private static final float normalFaceAdrcGainThreshold = 2.4f;
    private static final float evLongAdrcGainThreshold = 2.6f;
    private static final int rearMotionEVShort = -24;
    private static final int rearMainNormalLuxThreshold = 250;
    private static final int uwNormalLuxThreshold = 320;
    private static final int rearMotionOurDoorEVShort = -18;
    private static final int normalMotionThreshold = 4;
    private static final int normalLuxindexMinThreshold = 70;
    private static final int normalLuxindexMaxThreshold = 100;

    private static final int[] uwNormalEvShort = {-28, -30};
    private static final int[] uwFaceEvShort = {-29, -31};
    /**
     * In each short-EV pair, index 1 is the more negative value and is picked when ADRC gain is at
     * or above the branch's gain threshold.
     */
    private static final int[] rearMainNormalEvShort = {-21, -24};
    private static final int[] rearMainFaceEvShort = {-25, -27};
    private static final int[] rearRawMainNormalEvShort = {-30, -33};
    private static final int[] rearRawMainFaceEvShort = {-27, -30};
    private static final int uwLuxThreshold = 245;
    private static final int rearMainLuxThreshold = 175;
    private static final int[] uwEvLongBelowThreshold = {2, 4};
    private static final int uwEvLongUpThreshold = 2;
    private static final int[] rearMainEvLongUnderThreshold = {1, 3};
    private static final int rearMainEvLongUpThreshold = 1;
    /**
     * The front camera ignores every scene input and returns these fixed values.
     */
    private static final int[] frontEvValue = {-12, -21}; //{evShort, evLong}

    /**
     * Returns a negative EV offset for the short frame: front is fixed at -12, while rear main (0)
     * and ultra wide (2) branch on face presence, then lux and sEvDiff, then gain. Example, rear
     * main with no face, lux 200, sEvDiff 5, gain 4.0: not very dark (200 is not under 70), bright
     * (200 > 170 and 5 < 10), gain above 3.5, so the result is -24. With lux 150 instead, neither
     * test passes and the dark branch returns -27.
     */
    public static int getHdrEvShortValue(int cameraType, float adrcGain, boolean isFaceScene, boolean iscontainHighValueRaw,
                                         double motion, float luxIndex, float sEvDiff){
        // cameraType: 1 = front, 0 = rear main, 2 = ultra wide
        if(cameraType == 1){
            return frontEvValue[0];
        }else if(cameraType == 0){
            // Motion is tested before faces, so any rear-main scene with lux above 100 and motion
            // above 4 gets -24 regardless of faces or gain.
            if(luxIndex > normalLuxindexMaxThreshold && (motion > normalMotionThreshold)){
                return rearMotionEVShort;
            }
            if(isFaceScene){
                // The bright threshold for faces is 180 (175 + 5), and sEvDiff must also be under
                // 10; otherwise even a high-lux scene takes the dark branch.
                if(luxIndex > rearMainLuxThreshold + 5 && sEvDiff < 10){ //bright
                    if(adrcGain > normalFaceAdrcGainThreshold){
                        return rearMainNormalEvShort[1];
                    }else{
                        return rearMainNormalEvShort[0];
                    }
                }else{ //dark
                    // Strict less-than, so a gain of exactly 2.4 picks index 1: -27, or -30 when
                    // high-value raw is present.
                    if(adrcGain < normalFaceAdrcGainThreshold){
                        return iscontainHighValueRaw ? rearRawMainFaceEvShort[0] : rearMainFaceEvShort[0];
                    }else{
                        return iscontainHighValueRaw ? rearRawMainFaceEvShort[1] : rearMainFaceEvShort[1];
                    }
                }
            }else{
                // Very dark means lux under 70 with gain above 3.5, giving -33; it is checked
                // before the bright test.
                if(luxIndex < normalLuxindexMinThreshold && adrcGain > normalAdrcGainThreshold){ //very dark
                    return rearRawMainNormalEvShort[1];
                }else if(luxIndex > rearMainLuxThreshold - 5 && sEvDiff < 10){ //bright
                    if(adrcGain > normalAdrcGainThreshold){
                        return rearMainNormalEvShort[1];
                    }else{
                        return rearMainNormalEvShort[0];
                    }
                }else{ //dark
                    return rearRawMainFaceEvShort[0];
                }
            }
        }else if(cameraType == 2){
            // Ultra wide picks from the rear-main tables with its own lux thresholds: 270 (245 +
            // 25) for faces, 260 (245 + 15) for non-face bright scenes, and 160 for very dark.
            if(isFaceScene) {
                if (luxIndex > uwLuxThreshold + 25 && sEvDiff < 10) {
                    if (adrcGain > normalFaceAdrcGainThreshold) {
                        return rearMainNormalEvShort[1];
                    } else {
                        return rearMainNormalEvShort[0];
                    }
                } else {
                    if (adrcGain < normalFaceAdrcGainThreshold) {
                        return iscontainHighValueRaw ? rearRawMainFaceEvShort[0] : rearMainFaceEvShort[0];
                    } else {
                        return iscontainHighValueRaw ? rearRawMainFaceEvShort[1] : rearMainFaceEvShort[1];
                    }
                }
            }else{
                // 160 is a literal here, not one of the named constants; lux under it with gain
                // above 3.5 gives -33.
                if(luxIndex < 160 && adrcGain > normalAdrcGainThreshold){ //very dark
                    return rearRawMainNormalEvShort[1];
                }else if(luxIndex > uwLuxThreshold + 15 && sEvDiff < 10){ //bright
                    if(adrcGain > normalAdrcGainThreshold){
                        return rearMainNormalEvShort[1];
                    }else{
                        return rearMainNormalEvShort[0];
                    }
                }else{ //dark
                    return rearRawMainFaceEvShort[0];
                }
            }
        }
        // Reached only for a cameraType other than 0, 1 or 2, because every branch above returns;
        // yields -30 with high-value raw, else -21.
        return iscontainHighValueRaw ? rearRawMainNormalEvShort[0] : rearMainNormalEvShort[0];
    }

    /**
     * Long-frame offset: front is fixed at -21. Rear main below lux 250 returns 1 only when lux is
     * also above 175 and gain above 2.6, else 3; at 250 or more it returns 1. Ultra wide follows
     * the same shape with 320 and 245, returning 2 or 4 below 320 and 2 at or above it. Example:
     * rear main, lux 200, gain 3.0 gives 1; lux 100 gives 3.
     */
    public static int getHdrEvLongValue(int cameraType, float luxIndex, float adrcGain){
        if(cameraType == 1){
            return frontEvValue[1];
        }else if(cameraType == 0){
            if(luxIndex < rearMainNormalLuxThreshold){
                return luxIndex > rearMainLuxThreshold && adrcGain > evLongAdrcGainThreshold ?
                        rearMainEvLongUnderThreshold[0] : rearMainEvLongUnderThreshold[1];
            }else{
                return rearMainEvLongUpThreshold;
            }
        }else if(cameraType == 2){
            if(luxIndex < uwNormalLuxThreshold) {
                return luxIndex > uwLuxThreshold && adrcGain > evLongAdrcGainThreshold ?
                        uwEvLongBelowThreshold[0] : uwEvLongBelowThreshold[1];
            }else{
                return uwEvLongUpThreshold;
            }
        }
        return rearMainNormalEvShort[0];
    }

    /**
     * The returned flag comes straight from the native library.
     */
    public static boolean init(int inputformat) {
        return nativeInit(inputformat);
    }

    public static void unInit() {
        nativeUnInit();
    }

    /**
     * All buffers, geometry and the lux string pass to native code unchanged; no argument is
     * checked on the Java side.
     */
    public static void setInputImage(ByteBuffer y_buf, ByteBuffer cbcr_buf, ByteBuffer zz_buf, ByteBuffer zzz_buf,
                                     int in_width, int in_height, int m_stride, int raw_isp_enable, int tag, int si,
                                     String luxStr) {
        nativeSetInputImage(y_buf, cbcr_buf, zz_buf, zzz_buf, in_width, in_height,
                m_stride, raw_isp_enable, tag, si, luxStr);
    }

    /**
     * Builds key=value lines and saves them through SubModeUtil.saveTextData into dir as
     * hdr_<tag>_0_<width>x<height>_metadata.txt. ftrsResults must be non-empty, since ISO is read
     * from index 0, and mMFaceSave needs at least detected rows of four ints: left, top, right,
     * bottom.
     */
    public static void dumpMetaInfo(List<CaptureResult> ftrsResults,
                                           int cameraType, int orientation, int realWidth, int realHeight,
                                           String tag, int detected, int[][] mMFaceSave, String dir){
        LogUtil.d(TAG, "dumpHDRMeta Start ："+tag);
        List<String> infoList = new ArrayList<>();
        String isoStr = "iso=" + String.valueOf(ftrsResults.get(0).get(CaptureResult.SENSOR_SENSITIVITY));
        String cameraTypeStr;
        // The camera type is written as a code, not the 0/1/2 index: 1 becomes 512, 2 becomes
        // 1280, anything else 0.
        if (cameraType==1){
            cameraTypeStr = "cameraType=512";
        }else if (cameraType==2){
            cameraTypeStr = "cameraType=1280";
        }else{
            cameraTypeStr = "cameraType=0";
        }
        String realWidthStr = "realWidth=" + realWidth;
        String realHeightStr = "realHeight=" + realHeight;
        String inputFrameNumStr = "inputFrameNum=" + ftrsResults.size();

        infoList.add("inputmode=0");
        infoList.add(isoStr);
        infoList.add(cameraTypeStr);
        infoList.add(realWidthStr);
        infoList.add(realHeightStr);
        infoList.add(inputFrameNumStr);
        // One line per input frame, indexed from 0, such as fEvCompVal_0=…; a missing key prints
        // as null through String.valueOf.
        for (int i = 0; i < ftrsResults.size(); i++) {
            String strCompSen = "fEvCompVal_" + i + "="
                    + String.valueOf(ftrsResults.get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
            infoList.add(strCompSen);
        }
        //faceinfo
        if (detected > 0) {
            infoList.add("[FACE_NUM]");
            String strFaceNum = "Face=" + detected;
            infoList.add(strFaceNum);
            for (int i = 0; i < detected; i++) {
                String strFaceI = "[FACE" + i + "]";
                infoList.add(strFaceI);
                String strLeft = "left=" + mMFaceSave[i][0];
                String strTop = "top=" + mMFaceSave[i][1];
                String strRight = "right=" + mMFaceSave[i][2];
                String strDown = "bottom=" + mMFaceSave[i][3];
                infoList.add(strLeft);
                infoList.add(strTop);
                infoList.add(strRight);
                infoList.add(strDown);

                // Direction depends only on orientation, so every face gets the same value: 90
                // gives 2, 270 gives 3, 180 gives 4, and any other angle, including 0, gives 1.
                int direction;
                if (orientation == 90) {
                    direction = 2;
                } else if (orientation == 270) {
                    direction = 3;
                } else if (orientation == 180) {
                    direction = 4;
                } else {
                    direction = 1;
                }
                String STR_FACE_ORIENT = "lfaceOrient=" + direction;
                infoList.add(STR_FACE_ORIENT);
            }
        }
        SubModeUtil.saveTextData(infoList, dir, "hdr_" + tag + "_0_" + realWidth + "x" + realHeight + "_metadata.txt");
        LogUtil.d(TAG, "dumpHDRMeta End");
    }

    /**
     * Wall-clock milliseconds around nativeProcess are sent as algorithm_time_info before the
     * native result is returned, whether that result is true or false.
     */
    public static boolean process(ByteBuffer[] input, int w, int h, int stride, int format, String logPath,
                                  int detected, int[][] mMFaceSave, int face_ori) {
        long startTime = System.currentTimeMillis();
        boolean result = nativeProcess(input, w, h, stride, format, logPath, detected, mMFaceSave, face_ori);
        String metaValue = "Algorithm:YUVHDR;ProcessTime:" + (System.currentTimeMillis() - startTime);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", metaValue);
        return result;
    }

    private static native void nativeUnInit();

    private static native void nativeSetInputImage(ByteBuffer y_buf, ByteBuffer cbcr_buf, ByteBuffer zz_buf,
                                                   ByteBuffer zzz_buf, int in_width, int in_height, int m_stride,
                                                   int raw_isp_enable, int tag, int si, String luxStr);

    private static native boolean nativeInit(int inputformat);

    private static native boolean nativeProcess(ByteBuffer[] input, int w, int h, int m_stride, int raw_isp_enable,
                                                String str, int orientation, int[][] faceRect, int face_ori);
}
