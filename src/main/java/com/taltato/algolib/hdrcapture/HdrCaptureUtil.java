/*
 * Chooses the short and long exposure compensation values for HDR bursts from the camera type, the
 * face and motion flags, lux readings and ADRC gain, and wraps the native hdrcapture library. The
 * two EV helpers are pure lookups over constant thresholds and the preset pairs filled in the
 * static block. The native side keeps its own state: init creates it, setInputImage and the
 * process overloads use it, and unInit destroys it. Each process call times the native work and
 * reports it to the analytics tracker. dumpMetaInfo writes a text file that describes the capture
 * metadata and the face boxes.
 */
package com.taltato.algolib.hdrcapture;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HdrCaptureUtil {
    /**
     * Read once at class initialization from a system property, and false when the property is
     * unset.
     */
    public static final boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.hdr.dump", false);
    private static final String TAG = "HdrCaptureUtil";

    public static final String dumpPath = "data/data/com.taltato.camera/cache/hdr_ap";
    static {
        System.loadLibrary("hdrcapture");
    }

    /**
     * Gain, lux and motion-score thresholds used by the two EV helpers below.
     */
    private static final float evLongAdrcGainThreshold = 2.6f;
    private static final float normalAdrcGainThreshold = 3.5f;
    private static final float normalFaceAdrcGainThreshold = 2.4f;
    private static final int normalLuxindexMinThreshold = 70;
    private static final int normalLuxindexMaxThreshold = 100;
    private static final int rearMainEvLongUpThreshold = 1;
    private static final int uwEvLongUpThreshold = 2;
    private static final int normalMotionThreshold = 4;
    private static final int uwLuxThreshold = 245;
    private static final int uwNormalLuxThreshold = 320;
    private static final int rearMainLuxThreshold = 175;
    private static final int rearMainNormalLuxThreshold = 250;
    private static final int rearMotionEVShort = -24;
    private static final int rearMotionOurDoorEVShort = -18;


    /**
     * Each pair holds two presets filled in by the static block below; the helpers pick one of the
     * two by gain or lux.
     */
    private static final int[] uwNormalEvShort =  new int[2];
    private static final int[] uwFaceEvShort =  new int[2];
    private static final int[] uwEvLongBelowThreshold =  new int[2];
    private static final int[] rearMainNormalEvShort =  new int[2];
    private static final int[] rearMainFaceEvShort =  new int[2];
    private static final int[] rearRawMainNormalEvShort =  new int[2];
    private static final int[] rearRawMainFaceEvShort =  new int[2];
    private static final int[] rearMainEvLongUnderThreshold =  new int[2];
    private static final int[] frontEvValue = new int[2];


    static {
        uwNormalEvShort[0] = -28;uwNormalEvShort[1] = -30;
        uwFaceEvShort[0] = -29;uwFaceEvShort[1] = -31;
        uwEvLongBelowThreshold[0] = 2; uwEvLongBelowThreshold[1] = 4;
        rearMainNormalEvShort[0] = -21;rearMainNormalEvShort[1] = -24;
        rearMainFaceEvShort[0] = -25; rearMainFaceEvShort[1] = -27;
        rearRawMainNormalEvShort[0] = -30; rearRawMainNormalEvShort[1] = -33;
        rearRawMainFaceEvShort[0] = -27;rearRawMainFaceEvShort[1] = -30;
        rearMainEvLongUnderThreshold[0] = 1;rearMainEvLongUnderThreshold[1] = 3;
        frontEvValue[0] = -12; frontEvValue[1] = -21;
    }

    /**
     * 对EvShort的短曝值进行区分，依据运动分数、画面亮度和ADRC gain大小。
     */
    public static int getHdrEvShortValue(int cameraType, float gain, boolean isFaceScene, boolean isMotion,
                                         double orientScore, float maxLuxIndex, float luxIndex) {
        // The front camera ignores every other argument.
        if (cameraType == 1) {
            return frontEvValue[0]; // front default short ev is -12
        } else if (cameraType == 0) {
            // For the rear main camera, a motion score above 4 takes priority over the face and
            // lux checks; for example, score 5 with maxLuxIndex 120 gives -24, and score 5 with
            // maxLuxIndex 90 gives -18.
            if (orientScore > normalMotionThreshold){
                if (maxLuxIndex >  normalLuxindexMaxThreshold) {
                    return rearMotionEVShort;
                } else {
                    return rearMotionOurDoorEVShort;
                }
            }else if (isFaceScene) { // 人脸场景下
                // A bright maximum with a very dark current lux index gives -24 when gain is above
                // 2.4 and -21 otherwise.
                if (maxLuxIndex > 180.0f && luxIndex < 10.0f) {
                    if (gain > normalFaceAdrcGainThreshold){
                        return rearMainNormalEvShort[1];
                    }else{
                        return rearMainNormalEvShort[0];
                    }
                }else if (gain < normalFaceAdrcGainThreshold){
                    return isMotion? rearRawMainFaceEvShort[0]:rearMainFaceEvShort[0];
                }else {
                    return isMotion? rearRawMainFaceEvShort[1]:rearMainFaceEvShort[1];
                }
            }else{ // 非人脸场景下
                // A dark scene with high gain gets the strongest preset, -33; for example,
                // maxLuxIndex 60 with gain 4.0.
                if (maxLuxIndex < normalLuxindexMinThreshold && gain > normalAdrcGainThreshold) {
                    return rearRawMainNormalEvShort[1];
                }else if (maxLuxIndex > 170.0f && luxIndex < 10.0f) {
                    if (gain > normalAdrcGainThreshold) { //3.5
                        return rearMainNormalEvShort[1]; // -24
                    } else {
                        return rearMainNormalEvShort[0]; // -21
                    }
                }else {
                    // All remaining non-face cases share -27, which is taken from the face preset
                    // pair.
                    return rearRawMainFaceEvShort[0];
                }
            }
        } else if (cameraType == 2) {
            // Camera type 2 has no motion-score branch and uses higher lux cut-offs (270 and 260
            // for the dark-point test, 160 for the dark-scene test), but otherwise follows the
            // rear main logic.
            if (isFaceScene) { // 人脸场景下
                if (maxLuxIndex > 270.0f && luxIndex < 10.0f) {
                    if (gain > normalFaceAdrcGainThreshold) {
                        return rearMainNormalEvShort[1];
                    } else {
                        return rearMainNormalEvShort[0];
                    }
                } else if (gain < normalFaceAdrcGainThreshold) {
                    return isMotion ? rearRawMainFaceEvShort[0] : rearMainFaceEvShort[0];
                } else {
                    return isMotion ? rearRawMainFaceEvShort[1] : rearMainFaceEvShort[1];
                }
            } else { // 非人脸场景下
                if (maxLuxIndex < 160.0f && gain > normalAdrcGainThreshold) {
                    return rearRawMainNormalEvShort[1];
                } else if (maxLuxIndex > 260.0f && luxIndex < 10.0f) {
                    if (gain > normalAdrcGainThreshold) {
                        return rearMainNormalEvShort[1];
                    } else {
                        return rearMainNormalEvShort[0];
                    }
                } else {
                    return rearRawMainFaceEvShort[0];
                }
            }
        }

        // Any other camera type returns -30 when isMotion is set and -21 otherwise.
        return isMotion ? rearRawMainNormalEvShort[0] : rearMainNormalEvShort[0];
    }

    /**
     * 对EvLong长曝值进行区分：亮度低于阈值时有2档，高于阈值时只有一档。
     */
    public static int getHdrEvLongValue(int cameraType, float luxIndex, float gain) {
        // The front camera always returns -21.
        if (cameraType == 1) {
            return frontEvValue[1];
        } else if (cameraType == 0) {
            // Below lux 250, the result is 1 only when the lux index is above 175 and gain is
            // above 2.6; for example, lux 200 with gain 3.0 gives 1, while lux 200 with gain 2.0,
            // or lux 100, gives 3. At lux 250 and above, the result is 1.
            if (luxIndex < rearMainNormalLuxThreshold) { //250
                if (luxIndex > rearMainLuxThreshold && gain > evLongAdrcGainThreshold) {//175 , 2.6
                    return rearMainEvLongUnderThreshold[0];
                } else {
                    return rearMainEvLongUnderThreshold[1];
                }
            } else {
                return rearMainEvLongUpThreshold;
            }

        } else if (cameraType == 2) {
            // Same structure with cut-offs 320 and 245: lux 300 with gain 3.0 gives 2, lux 300
            // with gain 2.0 gives 4, and lux 320 or more gives 2.
            if (luxIndex < uwNormalLuxThreshold) {
                if (luxIndex > uwLuxThreshold && gain > evLongAdrcGainThreshold) {
                    return uwEvLongBelowThreshold[0];
                } else {
                    return uwEvLongBelowThreshold[1];
                }
            } else {
                return uwEvLongUpThreshold;
            }
        }
        // Other camera types fall back to -21, the first rear main short preset.
        return rearMainNormalEvShort[0];
    }

    /**
     * 初始化HDR C++对象。
     *
     * @return true：正常；false：异常
     */
    public static boolean init(int signature) {
        // Returns the native result directly; this class holds no handle, because the native state
        // is kept on the native side.
        return nativeInit(signature);
    }

    /**
     * 销毁HDR C++对象。
     */
    public static void unInit() {
        nativeUnInit();
    }

    public static boolean process(ByteBuffer inputData, int gdim_hal, int realWidth, int realHeight, int shooting_mode,
                                  String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients) {
        // Wall-clock time in milliseconds; the tracking entry is sent whether the native call
        // succeeds or fails, in the form Algorithm:YUVHDR;ProcessTime:<ms>.
        long start = System.currentTimeMillis();
        boolean ret = nativeProcess(inputData, gdim_hal, realWidth, realHeight, shooting_mode,
                track_type, video_stab_rotation, face_info, gray_gradients);
        String result = "Algorithm:YUVHDR;ProcessTime:" + (System.currentTimeMillis() - start);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", result);
        return ret;
    }

    /**
     * Works like the single-buffer overload, but hands an array of buffers to the native overload
     * that takes ByteBuffer[].
     */
    public static boolean process(ByteBuffer[] inputData, int gdim_hal, int realWidth, int realHeight, int shooting_mode,
                                  String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients) {
        long start = System.currentTimeMillis();
        boolean ret = nativeProcess(inputData, gdim_hal, realWidth, realHeight, shooting_mode,
                track_type, video_stab_rotation, face_info, gray_gradients);
        String result = "Algorithm:YUVHDR;ProcessTime:" + (System.currentTimeMillis() - start);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", result);
        return ret;
    }

    public static boolean process(Image image, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients) {
        long start = System.currentTimeMillis();
        Image.Plane[] planes = image.getPlanes();
        // Arguments are passed by position: the plane 0, 1 and 2 buffers, then the image width and
        // height, then the Y row stride and the plane-1 row stride.
        boolean ret = nativeProcessDirectly(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[1].getRowStride(),
                track_type, video_stab_rotation, face_info, gray_gradients);
        String result = "Algorithm:YUVHDR;ProcessTime:" + (System.currentTimeMillis() - start);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", result);
        return ret;
    }


    public static void setInputImage(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, ByteBuffer y_ev,
                                     int picWidth, int picHeight, int pictureFace, int yRowStride, int uvRowStride, int face_dimension, String track_type) {
        nativeSetInputImage(yBuffer, uBuffer, vBuffer, y_ev, picWidth, picHeight, pictureFace, yRowStride, uvRowStride, face_dimension, track_type);
    }

    public static void dumpMetaInfo(List<CaptureResult> result, int type, int degree, int width, int height, String filePrefix, int facesNumber, int[][] FacePaterRect, String path) {
        LogUtil.d(TAG, "dumpHDRMeta Start ：" + filePrefix);
        List<String> mDumpMetaInfo = new ArrayList<>();
        // The list needs at least one result, because ISO is read from the first frame; an empty
        // list throws at get(0).
        String iso = "iso=" + result.get(0).get(CaptureResult.SENSOR_SENSITIVITY);
        String cameraType = "";
        // Maps the camera type to its dump code: 1 becomes 512, 2 becomes 1280, 1536 stays 1536,
        // and anything else becomes 0.
        if (type == 1) {
            cameraType = "cameratype=512";
        } else if (type == 2) {
            cameraType = "cameratype=1280";
        } else if (type == 1536) {
            cameraType = "cameratype=1536";
        } else {
            cameraType = "cameratype=0";
        }
        String realWidth = "realWidth=" + width;
        String realHeight = "realHeight=" + height;
        String inputFrameNum = "inputFrameNum=" + result.size();
        mDumpMetaInfo.add("inputmode=0");
        mDumpMetaInfo.add(iso);
        mDumpMetaInfo.add(cameraType);
        mDumpMetaInfo.add(realWidth);
        mDumpMetaInfo.add(realHeight);
        mDumpMetaInfo.add(inputFrameNum);

        // Writes one exposure compensation line per frame, for example fEvCompVal_0=-6 for a first
        // frame at -6 steps.
        for (int i = 0; i < result.size(); i++) {
            mDumpMetaInfo.add("fEvCompVal_" + i + "=" + result.get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        }
        if (facesNumber > 0) {
            mDumpMetaInfo.add("[FACE_NUM]");
            mDumpMetaInfo.add("Face=" + facesNumber);
            // FacePaterRect must hold at least facesNumber rows of four values in left, top,
            // right, bottom order, or the indexing throws.
            for (int i = 0; i < facesNumber; ++i) {
                mDumpMetaInfo.add("[FACE" + i + "]");
                String left = "left=" + FacePaterRect[i][0];
                String top = "top=" + FacePaterRect[i][1];
                String right = "right=" + FacePaterRect[i][2];
                String bottom = "bottom=" + FacePaterRect[i][3];
                // Orientation code from degree: 90 gives 2, 270 gives 3, 180 gives 4 and anything
                // else gives 1, so the starting value of 3 is always reassigned.
                int front = 3;
                if (degree == 90) {
                    front = 2;
                } else if (degree == 270) {
                    front = 3;
                } else if (degree == 180) {
                    front = 4;
                } else {
                    front = 1;
                }
                mDumpMetaInfo.add(left);
                mDumpMetaInfo.add(top);
                mDumpMetaInfo.add(right);
                mDumpMetaInfo.add(bottom);
                mDumpMetaInfo.add("lfaceOrient=" + front);
            }
        }
        // The file is written under the given path, not dumpPath; for example, prefix a at
        // 4000x3000 produces hdr_a_0_4000x3000_metadata.txt.
        SubModeUtil.saveTextData(mDumpMetaInfo, path, "hdr_" + filePrefix + "_0" + "_" + width + "x" + height + "_metadata.txt");
        LogUtil.d(TAG, "dumpHDRMeta End");
    }

    private static native boolean nativeInit(int type);

    private static native void nativeSetInputImage(ByteBuffer srcAUV, ByteBuffer srcAU, ByteBuffer srcAV, ByteBuffer input_double_ev,
                                                   int realWidth, int realHeight, int orientation, int calibraStide, int caliUVlineSize, int zoomRealLong, String jsonFaces);
    private static native void nativeUnInit();
    private static native boolean nativeProcess(ByteBuffer srcAUV, int gdim_hal, int realWidth,
                                                                  int realHeight, int shooting_mode, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients);
    private static native boolean nativeProcess(ByteBuffer[] srcAUV, int gdim_hal, int realWidth,
                                                                  int realHeight, int shooting_mode, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients);
    private static native boolean nativeProcessDirectly(ByteBuffer srcAUV, ByteBuffer srcAU, ByteBuffer srcAV, int y_len, int uv_len,
                                                                      int stride, int scan_line, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients);
}
