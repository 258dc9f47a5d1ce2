/*
 * Runs native distortion correction through a single engine handle, sHandle, where -1 means none.
 * loadCalibration must run before init, because init reads the calibration bytes it stores; init
 * then creates the engine and sends those bytes if any exist. The process methods forward buffers
 * with that handle and return false when it is -1, and unInit frees it. dumpMetaInfo does not
 * touch the engine and writes capture metadata and face boxes to a text file.
 */
package com.taltato.algolib.distortioncorrection;

import android.content.Context;
import android.hardware.camera2.CaptureResult;

import com.taltato.algolib.R;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.FileUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DistortionCorrectionUtil {

    private static final String TAG = "DistortionCorrectionUtil";
    public static final int PDC_CALI_WIDTH  = 4080;
    public static final int PDC_CALI_HEIGHT = 3072;

    /**
     * Read once when the class loads, so changing the property afterwards has no effect until the
     * process restarts.
     */
    public static final boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.distortioncorrection.dump", false);

    private static byte[] calibrationData;
    private static final String dumpPath = "data/data/com.taltato.camera/cache/PDC";
    private static long sHandle = -1;

    static {
        // Without the product flag the library is never loaded, and any native call here would
        // then throw UnsatisfiedLinkError.
        if (ProductConfig.isSupportDistortionCorrection) {
            System.loadLibrary("distortionCorrection");
        }
    }

    private native static long nativeInit();
    private native static void nativeUnInit(long handle);
    private native static long nativeSetCaliData(long handle, int width, int height, byte[] calibrationData, int rgbState);
    private native static boolean nativeProcessByteBuffer(long handle, ByteBuffer insInBuffer, ByteBuffer insOutBuffer, int inWidth, int inHeight, int inStride, int inSize, int outWidth, int outHeight, int outStride, int outSize, long hal327Engine, int engineState, int[][] faceInfo, int grey_world_en);
    private native static boolean nativeProcessByte(long handle, byte[] insInBuffer, int inWidth, int inHeight, int paramDest, int deviceDegree, byte[] insOutBuffer, int outWidth, int outHeight, int outStride, int engineState, long hal327Engine, int rgbState, int[][] faceInfo, int grey_world_en);
    /**
     * Public, so it can be called with any handle and without the class lock that processDirectly
     * takes.
     */
    public native static boolean nativeProcessDirectly(long handle, ByteBuffer[] in_ybuffer_out_list, int width, int height, int[] in_out_stride, long hal327Engine, int grey_world_en, int[][] faceInfo, int faceNum);

    public static void init(int width, int height) {
        if (sHandle == -1) {
            sHandle = nativeInit();
            // calibrationData must already be set by loadCalibration; an empty array creates the
            // engine without calibration.
            if(calibrationData.length != 0){
                nativeSetCaliData(sHandle, width, height, calibrationData, 114);
            }
        }
    }

    public static void loadCalibration(Context context){
        // Reads the raw resource only while nothing usable is cached, so repeated calls are cheap
        // and a non-empty array is never replaced.
        if (calibrationData == null || calibrationData.length == 0){
            calibrationData = FileUtils.getRawFileContent(context, R.raw.uwdistoritioncorrectioncali);
        }
    }

    public static synchronized void unInit() {
        // Resetting to -1 lets a later init create a fresh engine.
        if (sHandle != -1) {
            DistortionCorrectionUtil.nativeUnInit(sHandle);
            sHandle = -1;
        }
    }

    public static void dumpMetaInfo(List<CaptureResult> resultArrayList, int camerType, int orientation,
                                    int width, int height, long callTimes, int fd_num, int fd_orientation[][]){
        LogUtil.d(TAG, "dumpPDCMeta Start");
        List<String> message = new ArrayList<>();

        Integer ev[] = new Integer[4];
        for(int i = 0; i < resultArrayList.size(); i++){
            CaptureResult result = resultArrayList.get(i);
            ev[i] = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        }

        // Only the first result supplies the logged values, so the list must be non-empty.
        CaptureResult result = resultArrayList.get(0);
        StringBuilder isoItem = new StringBuilder("iso=").append(result.get(CaptureResult.SENSOR_SENSITIVITY));
        float sensorGain = SettingCharacteristics.getSensorGain(result, camerType);
        // ISP gain is the total gain with the sensor part divided out: a total of 8 over a sensor
        // gain of 2 gives 4.
        float ispGain = SettingCharacteristics.getTotalGain(result) / sensorGain;
        StringBuilder ispGainItem = new StringBuilder("ispGain=").append(ispGain);
        StringBuilder drcGainItem = new StringBuilder("drcGain=").append(SettingCharacteristics.getAdrcGain(result));
        StringBuilder evItem = new StringBuilder("evstep=").append(6);
        StringBuilder cameratypeItem = new StringBuilder("cameratype=").append(camerType);
        StringBuilder imageOrientItem = new StringBuilder("imageorient=").append(orientation);
        StringBuilder faceNumItem = new StringBuilder("faceNum=").append(fd_num);
        StringBuilder faceOrientItem = new StringBuilder("faceOrient=").append(orientation);

        // Lines form an INI-like layout: a [0] section of key=value pairs, then one [face_j]
        // section per face.
        StringBuilder baseMetaInfoTitle = new StringBuilder("[0]");

        message.add(baseMetaInfoTitle.toString());
        message.add(isoItem.toString());
        message.add(ispGainItem.toString());
        message.add(drcGainItem.toString());
        message.add(evItem.toString());
        message.add(cameratypeItem.toString());
        message.add(imageOrientItem.toString());
        message.add(faceNumItem.toString());
        message.add(faceOrientItem.toString());

        StringBuilder faceTitle;
        if(fd_num > 0) {
            // Each face row holds left, top, right, bottom at indexes 0 to 3, so fd_orientation
            // needs fd_num rows of at least four ints.
            for (int j = 0; j < fd_num; j++) {
                faceTitle = new StringBuilder("[face_").append(j).append("]");
                StringBuilder leftItem = new StringBuilder("left=").append(fd_orientation[j][0]);
                StringBuilder tipItem = new StringBuilder("top=").append(fd_orientation[j][1]);
                StringBuilder rightItem = new StringBuilder("right=").append(fd_orientation[j][2]);
                StringBuilder bottomItem = new StringBuilder("bottom=").append(fd_orientation[j][3]);
                message.add(faceTitle.toString());
                message.add(leftItem.toString());
                message.add(tipItem.toString());
                message.add(rightItem.toString());
                message.add(bottomItem.toString());
            }
        }

        // With callTimes 3, a 4000x3000 frame and EV 0, the name is
        // ARC_PDC_3_0_4000x3000_ev_0_metadata.txt.
        String name = "ARC_PDC_" + callTimes + "_0_" + width + "x" + height + "_" + "ev_" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) + "_metadata.txt";
        SubModeUtil.saveTextData(message, dumpPath, name);
        LogUtil.d(TAG, "dumpPDCMeta End");
    }

    public static synchronized boolean processByteBuffer(ByteBuffer byteBuffer, ByteBuffer outByteBuffer, int width, int height, int stride, int bufferSize, long hal327Engine, int rgbState, int[][] fd_info, int grey_en){
        // Synchronized on the class, the same lock as unInit, so processing and release cannot
        // overlap.
        if (sHandle == -1) {
            return  false;
        }
        // Input and output share width, height, stride and size, so the output buffer must have
        // the same layout as the input; rgbState fills the native engineState slot.
        return nativeProcessByteBuffer(
                sHandle,
                byteBuffer,
                outByteBuffer,
                width,
                height,
                stride,
                bufferSize,
                width,
                height,
                stride,
                bufferSize,
                hal327Engine,
                rgbState,
                fd_info,
                grey_en);
    }

    public static synchronized boolean processByte(byte[] input, byte[] output, int width, int height, int paramDest, int rgbState, int deviceDegree, int bufferSize, long hal327Engine, int engineState, int[][] fd_info, int grey_en){
        if (sHandle == -1) {
            return  false;
        }
        // The output is declared with the input's width and height and a stride equal to width, so
        // it must be packed with no row padding.
        return  nativeProcessByte(
                sHandle,
                input,
                width,
                height,
                paramDest,
                deviceDegree,
                output,
                width,
                height,
                width,
                engineState,
                hal327Engine,
                rgbState,
                fd_info,
                grey_en);
    }

    /**
     * Synchronized on the class, like processByteBuffer and processByte. Returns false when no
     * handle exists.
     */
    public static synchronized boolean processDirectly(ByteBuffer[] byteBuffer, int width, int height, int[] stride, long hal327Engine, int grey_en, int[][] fd_info, int faceNum){
        if (sHandle == -1) {
            return false;
        }
        return nativeProcessDirectly(
                sHandle,
                byteBuffer, width, height, stride,
                hal327Engine, grey_en, fd_info, faceNum);
    }
}
