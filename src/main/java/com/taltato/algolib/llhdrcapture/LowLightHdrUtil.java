/*
 * Drives a native low-light HDR merge through one static handle, with the class lock guarding the
 * handle and the frame index. init creates the handle and replaces any earlier one. setInputImage
 * feeds frames one at a time with a running index. A process overload then hands over the final
 * frame with orientation, camera type, frame id, per-frame EV values and face boxes, and resets
 * the index for the next burst. unInit frees the handle, and each entry point that needs the
 * handle returns early without it, while dumpMetaInfo writes capture metadata as key=value lines
 * to a text file in the app cache.
 */
package com.taltato.algolib.llhdrcapture;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Log;

import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LowLightHdrUtil {

    //四帧
    public static final int IMG_NUMS = 4;

    private final static String TAG = "LowLightHdrUtil";
    /**
     * Read once when the class loads, from a system property that defaults to false.
     */
    public static final boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.lowlighthdr.dump", false);

    private final static String dumpPath = "data/data/com.taltato.camera/cache/LLHDR";

    /**
     * Stays false when the library fails to load, which makes init a no-op, so sHandle stays -1
     * and every processing call returns early.
     */
    private static boolean loaded = false;

    static {
        try {
            System.loadLibrary("llhdrcapture");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "static initializer: ", e);
        }
    }

    private static long sHandle = -1;

    /**
     * A repeat call frees the old native instance before creating a new one, so the handle is not
     * leaked; index is not reset here, only by the process overloads.
     */
    public synchronized static void init() {
        if (!loaded) return;
        if (sHandle != -1) {
            native_unInit(sHandle);
        }
        sHandle = native_init();
    }

    /**
     * Position of the next frame sent to native_setInputImage: it counts 0, 1, 2, ... across
     * setInputImage calls and every process overload sets it back to 0.
     */
    private static int index = 0;

    private static native long native_init();

    private static native void native_reset(long el);

    private static native void native_setInputImage(long el, ByteBuffer y, ByteBuffer vu, ByteBuffer vup1, int width, int height, int stridey, int strideuv, int index);

    public static synchronized void setInputImage(ByteBuffer y, ByteBuffer vu, ByteBuffer vup1, int width, int height, int stridey, int strideuv) {
        if (sHandle == -1) return;
        // The index is passed before it is incremented, so with four frames the first goes in as 0
        // and the last as 3.
        native_setInputImage(sHandle, y, vu, vup1, width, height, stridey, strideuv, index);
        index++;
    }

    public synchronized static boolean process(Image image, long frameid, int imageorient,
                                               int cameratype, int face_num, int[][] faces_location, int facingInfo) {
        if (sHandle == -1) return false;
        // Resetting here makes the next setInputImage call start a new burst at index 0.
        index = 0;
        Image.Plane Y = image.getPlanes()[0];
        // Planes 1 and 2 go down as separate chroma buffers, but only plane 1's row stride is
        // passed, so both are read with that one stride.
        Image.Plane UV = image.getPlanes()[1];
        Image.Plane UVP1 = image.getPlanes()[2];
        ByteBuffer inYuv_Y = Y.getBuffer();
        ByteBuffer inYuv_UV = UV.getBuffer();
        ByteBuffer inYuv_UVP1 = UVP1.getBuffer();
        int image_width = image.getWidth();
        int image_height = image.getHeight();
        int image_stridey = Y.getRowStride();
        int image_strideuv = UV.getRowStride();
        // Camera type 2 picks EV_ARRAY ({0, -12, -18, 0}); any other value picks EV_ARRAY_UW ({0,
        // -12, -24, 0}).
        float[] evArray = cameratype == 2 ? EV_ARRAY : EV_ARRAY_UW;
        return nativeProcessDirectly(sHandle, inYuv_Y, inYuv_UV, inYuv_UVP1, image_width, image_height, image_stridey, image_strideuv, imageorient, cameratype, frameid, evArray, face_num, faces_location, facingInfo);
    }

    /**
     * One EV value per input frame, four entries each like IMG_NUMS; the two tables differ only in
     * the third frame, -18 against -24.
     */
    public static final float[] EV_ARRAY = {0.0f, -12.0f, -18.0f, 0.0f};
    public static final float[] EV_ARRAY_UW = {0.0f, -12.0f, -24.0f, 0.0f};
    public static final int[] ev_array_text = {-2,-3,0};
    public static final int[] ev_array_text_uw = {-2,-4,0};

    public synchronized static boolean process(ByteBuffer inYuv, int image_width, int image_height, int image_strideY, int format, long frameid, int imageorient,
                                               int cameratype, int face_num, int[][] faces_location, int num_stream) {
        if (sHandle == -1) return false;
        float[] evArry = null;
        index = 0;
        // In this overload camera type 2 sends EV_ARRAY_UW and any other value sends EV_ARRAY;
        // both branches make the same native call.
        if (cameratype == 2) {
            evArry = EV_ARRAY_UW;
            return native_process(sHandle, image_width, image_height, image_strideY, format, inYuv, imageorient, cameratype, frameid,
                    evArry, face_num, faces_location, num_stream);
        } else {
            evArry = EV_ARRAY;
            return native_process(sHandle, image_width, image_height, image_strideY, format, inYuv, imageorient, cameratype, frameid,
                    evArry, face_num, faces_location, num_stream);
        }
    }

    /**
     * Same as the overload above except that the caller supplies the EV table, so no camera-type
     * mapping is applied.
     */
    public synchronized static boolean process(ByteBuffer inYuv, int image_width, int image_height,
                                               int image_strideY, int format, long frameid, int imageorient, float[] ev_array,
                                               int cameratype, int face_num, int[][] faces_location, int num_stream) {
        if (sHandle == -1) return false;
        index = 0;
        return native_process(sHandle, image_width, image_height, image_strideY, format, inYuv, imageorient, cameratype, frameid,
                ev_array, face_num, faces_location, num_stream);
    }

    private static native boolean native_process(long el, int width, int height, int strideY, int format, ByteBuffer inYuv, int imageorient,
                                                 int cameratype, long frameid, float[] ev_Array_text,
                                                 int face_num, int[][] faces_location, int NumStream);

    public synchronized static void unInit() {
        if (sHandle != -1) {
            native_unInit(sHandle);
            sHandle = -1;
        }
    }

    private static native void native_unInit(long el);


    public static void dumpMetaInfo(List<CaptureResult> captureResults,
                                    int cameratype, int imageOrient,
                                    int imageWidth, int imageHeight,
                                    long frameNum, int face_num, int[][] faces_location) {
        LogUtil.d(TAG, "dumpLLHDRMeta Start");
        Integer[] mExptimeBias_array = new Integer[4];
        List<String> finalInfoArray = new ArrayList<>();
        for (int i = 0; i < captureResults.size(); i++) {
            mExptimeBias_array[i] = captureResults.get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        }
        // ISO, gains and the EV in the file name come from the first capture result only; an empty
        // list makes get(0) throw.
        CaptureResult result = captureResults.get(0);
        String isostring = "iso=" + result.get(CaptureResult.SENSOR_SENSITIVITY);
        float sensorGain = SettingCharacteristics.getSensorGain(result, cameratype);
        // ISP gain is total gain divided by sensor gain, e.g. a total of 8.0 over a sensor gain of
        // 2.0 logs ispGain=4.0.
        String ispgain = "ispGain=" + SettingCharacteristics.getTotalGain(result) / sensorGain;
        String drcgain = "drcGain=" + SettingCharacteristics.getAdrcGain(result);
        String evsStep = "evstep=" + 6;
        String cameraType = "cameratype=" + cameratype;
        String imageorient = "imageorient=" + imageOrient;
        String num = "inputFrameNum=" + captureResults.size();
        // The logged EV values are fixed at 0, -12, -18 and 0, the EV_ARRAY values, whatever the
        // camera type.
        String fevstring_0 = "fEvCompVal_0=" + 0;
        String fevstring_1 = "fEvCompVal_1=" + -12;
        String fevstring_2 = "fEvCompVal_2=" + -18;
        String fevstring_3 = "fEvCompVal_3=" + 0;
        String faceNum = "faceNum=" + face_num;
        finalInfoArray.add("[0]");
        finalInfoArray.add(isostring);
        finalInfoArray.add(ispgain);
        finalInfoArray.add(drcgain);
        finalInfoArray.add(evsStep);
        finalInfoArray.add(cameraType);
        finalInfoArray.add(imageorient);

        finalInfoArray.add(num);
        finalInfoArray.add(fevstring_0);
        finalInfoArray.add(fevstring_1);
        finalInfoArray.add(fevstring_2);
        finalInfoArray.add(fevstring_3);
        finalInfoArray.add(faceNum);
        // Each face adds a [face_i] header and its left, top, right and bottom from
        // faces_location[i][0..3], so faces_location needs at least face_num rows of four values;
        // one faceOrient line follows the last face.
        if (face_num > 0) {
            for (int i = 0; i < face_num; i++) {
                String face_key = "[face_" + i + "]";
                String left = "left=" + faces_location[i][0];
                String top = "top=" + faces_location[i][1];
                String right = "right=" + faces_location[i][2];
                String bot = "bottom=" + faces_location[i][3];
                finalInfoArray.add(face_key);
                finalInfoArray.add(left);
                finalInfoArray.add(top);
                finalInfoArray.add(right);
                finalInfoArray.add(bot);
            }
            String faceOri = "faceOrient=" + imageOrient;
            finalInfoArray.add(faceOri);
        }

        // The name joins frame number, image size and the first result's exposure compensation,
        // e.g. frame 12 at 4000x3000 with compensation 0 gives a name containing
        // 12_0_4000x3000_ev_0.
        String metaInfoFileName = "ARCLLHDR_" + frameNum + "_0_" + imageWidth + "x" + imageHeight +
                "_ev_" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) + "_metadata.txt";
        SubModeUtil.saveTextData(finalInfoArray, dumpPath, metaInfoFileName);
        LogUtil.d(TAG, "dumpLLHDRMeta End");
    }

    private native static boolean nativeProcessDirectly(long el, ByteBuffer inYuv_Y, ByteBuffer buffer_uv, ByteBuffer buffer_uvplane1,
                                                        int image_width, int image_height,
                                                        int image_stridey, int image_strideuv, int imageorient, int cameratype, long frameid, float[] ev_array,
                                                        int face_num, int[][] faces_location, int facingInfo);

}
