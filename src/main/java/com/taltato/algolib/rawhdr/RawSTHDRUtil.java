/*
 * Declares only public static native entry points for a raw HDR pipeline, each in a pair with
 * identical parameter lists: init, release, frame input and two query calls. The class holds no
 * state. Callers keep the long returned by nativeInit or nativeFrontInit and pass it to unint or
 * UnintFront. Loading the class always loads one library and loads a second only when a product
 * flag allows it.
 */
package com.taltato.algolib.rawhdr;

import android.hardware.HardwareBuffer;

import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class RawSTHDRUtil {

    static {
        // Always loaded. The second library is added only when ProductConfig.isSupportStRawHDRV1
        // is true at class load, so any native implemented only there cannot be linked otherwise.
        System.loadLibrary("strawhdr");
        if (ProductConfig.isSupportStRawHDRV1) {
            System.loadLibrary("strawhdr_v1");
        }
    }
    private static final String TAG = "RawSTHDRUtil";

    /**
     * Returns a handle that the class does not keep. isFront is still a parameter here even though
     * a separate front init exists, so choosing the method and setting the flag are independent.
     */
    public static native long nativeInit(int cameraId, int maxFrameNum, int[] ltm, int HDR, boolean isLog, boolean isFront,int debugplayer);

    public static native long nativeFrontInit(int cameraId, int maxFrameNum, int[] ltm, int HDR, boolean isLog, boolean isFront,int debugplayer);

    /**
     * Takes a long handle; nothing here checks that it came from an init call or stops it from
     * being passed twice.
     */
    public static native void unint(long handle);

    public static native void UnintFront(long handle);

    /**
     * Takes no handle, so Java cannot aim a frame at a particular instance. Each frame carries two
     * HardwareBuffers, long and short raw-format arrays, three table buffers and per-frame
     * exposure, level and ROI values.
     */
    public static native void addInputImage(ByteBuffer metadataBuffer, HardwareBuffer hwb, HardwareBuffer hwbl, int planes, int width, int height, float gain, boolean isMono, boolean useIso16383, int numImage, int[][] orientations, float expRatio, float isoRatio, int range, long exposureTime, float iso, float ltmBlackLevel, float ltmWhiteLevel, float normalBlackLevel, float normalWhiteLevel, float ccm, float totalGain, int roiStartX, int roiStartY, int roiWidth, int roiHeight, float time_start, long timeStamp, int Rs_plus_Ir_limit, float[] Rr_shadings, float[] Br_shadings, float expo_diff_gain, int meta_height, int nextmetaSize, int curpattern, int nextpattern, int frameIndex, float gain_diff, int rs_plus_ir_max_long, int rs_plus_ir_max_short,  int bitModel, int pixelDepth, int[] rawFormat_long, int[] rawFormat_short,float tgain_curr, ByteBuffer lscTable, ByteBuffer ltmTable, ByteBuffer gammaTable, int bitModel_pixdepth,int highMtIIdx,int nonlinearindex,int slowMootion, String ApsData, long previewTimeStamp);

    public static native void addInputFrontImage(ByteBuffer metadataBuffer, HardwareBuffer hwb, HardwareBuffer hwbl, int planes, int width, int height, float gain, boolean isMono, boolean useIso16383, int numImage, int[][] orientations, float expRatio, float isoRatio, int range, long exposureTime, float iso, float ltmBlackLevel, float ltmWhiteLevel, float normalBlackLevel, float normalWhiteLevel, float ccm, float totalGain, int roiStartX, int roiStartY, int roiWidth, int roiHeight, float time_start, long timeStamp, int Rs_plus_Ir_limit, float[] Rr_shadings, float[] Br_shadings, float expo_diff_gain, int meta_height, int nextmetaSize, int curpattern, int nextpattern, int frameIndex, float gain_diff, int rs_plus_ir_max_long, int rs_plus_ir_max_short,  int bitModel, int pixelDepth, int[] rawFormat_long, int[] rawFormat_short,float tgain_curr, ByteBuffer lscTable, ByteBuffer ltmTable, ByteBuffer gammaTable, int bitModel_pixdepth,int highMtIIdx,int nonlinearindex,int slowMootion, String ApsData, long previewTimeStamp);

    /**
     * Returns void, so any exposure figures can come back only through the array arguments, which
     * the caller must allocate beforehand.
     */
    public static native void getSTExposuresInfo(int status, long[] long_expo, int[] short_frames_num, long[] total_expo, int[] long_frames_num, int[] exptime_nums, int[] expgain_nums, float[] short2long_ratio);

    public static native void getSTFrontExposuresInfo(int status, long[] long_expo, int[] short_frames_num, long[] total_expo, int[] long_frames_num, int[] exptime_nums, int[] expgain_nums, float[] short2long_ratio);

    /**
     * Also void: num and bitModel are the arrays able to carry results back, while the scalars
     * describe gain, ISO, exposure time and frame interval.
     */
    public static native void getSTNUM(float gain, int iso, long time, float curr_ISO_Ratio, float short2long_ratio, long rawFrameInterval, int Rs_plus_Ir_limit, float meta_height, float tmp_nextmetaSize, int[] num, boolean isFront, boolean isLowlight, int[] bitModel, int pixelDepth, int rawFormat_long, boolean first, int mode);

    public static native void getSTFrontNUM(float gain, int iso, long time, float curr_ISO_Ratio, float short2long_ratio, long rawFrameInterval, int Rs_plus_Ir_limit, float meta_height, float tmp_nextmetaSize, int[] num, boolean isFront, boolean isLowlight, int[] bitModel, int pixelDepth, int rawFormat_long, boolean first, int mode);

}
