/*
 * Runs one native purple-fringe removal pass on a single image. The image comes either as
 * ByteBuffer planes with strides or as one byte array. Each process call reads the tuning file
 * from the vendor partition, plus segmentation data in AI mode. It then creates a fresh native
 * context, passes in faces, zoom and exposure, runs the pass and closes the context. No native
 * state carries over from one call to the next. The static block loads the library and sets the
 * working path once, before any process call.
 */
package com.taltato.algolib.removepurpleedge;

import android.graphics.Rect;
import android.util.Log;

import com.taltato.common.utils.ProductConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RemovePurpleEdgeUtil {
    private static final String TAG = "RemovePurpleEdge";
    private static final String WORKING_PATH = "/data/user/0/com.taltato.camera/cache/";
    private static final String AI_MODE_DATA_FILE = "/vendor/etc/camera/AI_Seg_v0.2.29.1_nothing.bin";
    private static final String UW_TUNING_DATA_FILE = "/vendor/etc/camera/CFR_para4_Nothing_23111_UW_v8200-4.bin";
    private static final String M_TUNING_DATA_FILE = "/vendor/etc/camera/CFR_para4_Nothing_23111_W_v8210-1.bin";
    private static final String M_Tetris_TUNING_DATA_FILE = "/vendor/etc/camera/CFR_para4_Nothing_23114_W_v8220.bin";

    public static boolean process(boolean isAiMode, boolean isUltraWideAngle,
                                  ByteBuffer[] inputs,
                                  int width, int height, int[] strides, long exposureTime, Rect[] faces,
                                  Rect activeArraySize) {
        // Images above 50,000,000 pixels count as high resolution. For example, 8192x6144 gives
        // 50,331,648, which is true, and 4000x3000 gives 12,000,000, which is false.
        boolean isHighResolution = (width * height) > 50000000;
        int nRet = -1;
        byte[] default_data = null;
        // Segmentation data is read only in AI mode; otherwise nativeInit gets null for
        // semanticData.
        if (isAiMode) {
            default_data = readBytes(AI_MODE_DATA_FILE);
        }
        byte[] tuning_data;
        // Only the main camera's tuning file depends on the product, with P23114 getting its own
        // file. The ultra-wide file is the same on every product.
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)){
            tuning_data = readBytes(isUltraWideAngle ? UW_TUNING_DATA_FILE: M_Tetris_TUNING_DATA_FILE);
        }else {
            tuning_data = readBytes(isUltraWideAngle ? UW_TUNING_DATA_FILE: M_TUNING_DATA_FILE);
        }
        // If a file could not be read, readBytes returns null, and that null goes straight into
        // nativeInit.
        long mContext = nativeInit(isAiMode, isHighResolution, width, height, tuning_data,
                default_data);

        // A context of 0 means init failed. Nothing runs, nRet stays -1, and the method
        // returns false.
        if (mContext != 0) {
            // Face rectangles are sent only when at least one exists, so a null or empty array
            // skips the call.
            if (null != faces && faces.length > 0) {
                nativeSetFaceInfo(mContext, faces);
            }
            if (null != activeArraySize) {
                nativeSetZoomInfo(mContext, activeArraySize, width, height);
            }
            // Exposure is set on every call, after the optional face and zoom info and before the
            // run.
            nativeSetExposureInfo(mContext, exposureTime);

            nRet = nativeRunBuffer(mContext, inputs, width, height, strides, tuning_data);
            // The context is closed right after the run, whatever the run returned.
            nativeClose(mContext);
        }
        // Only a native return code of 0 counts as success; any other code, or a failed init,
        // gives false.
        return nRet == 0;
    }

    private static native long nativeInit(boolean isAiMode, boolean isHighResolution, int width,
                                          int height, byte[] tuningData, byte[] semanticData);

    private static native int nativeRunBuffer(long mContext, ByteBuffer[] bufferYUV,
                                              int width, int height, int[] strides,
                                              byte[] tuningData);


    private static native int nativeSetFaceInfo(long mContext,  Rect[] faces);

    private static native int nativeSetExposureInfo(long mContext,long currentExposureTime);

    private static native int nativeClose(long mContext);

    private static native int nativeSetWorkingPath(String path);

    /**
     * Follows the same sequence as the ByteBuffer overload, but hands the whole image to nativeRun
     * as one byte array with no strides.
     */
    public static boolean process(boolean isAiMode, boolean isUltraWideAngle, byte[] yuvBytes, int width, int height,
                                  long frameExposureTime, Rect[] faces, Rect activeArraySize) {
        boolean isHighResolution = (width * height) > 50000000;
        int nRet = -1;
        byte[] default_data = null;
        if (isAiMode) {
            default_data = readBytes(AI_MODE_DATA_FILE);
        }
        byte[] tuningData;
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)){
            tuningData = readBytes(isUltraWideAngle ? UW_TUNING_DATA_FILE: M_Tetris_TUNING_DATA_FILE);
        }else {
            tuningData = readBytes(isUltraWideAngle ? UW_TUNING_DATA_FILE: M_TUNING_DATA_FILE);
        }
        long mContext = nativeInit(isAiMode, isHighResolution, width, height, tuningData,
                default_data);

        if (mContext != 0) {
            if (null != faces && faces.length > 0) {
                nativeSetFaceInfo(mContext, faces);
            }
            if (null != activeArraySize) {
                nativeSetZoomInfo(mContext, activeArraySize, width, height);
            }
            nativeSetExposureInfo(mContext, frameExposureTime);

            nRet = nativeRun(mContext, yuvBytes, width, height, tuningData);
            nativeClose(mContext);
        }
        return nRet == 0;
    }

    private static native int nativeRun(long mContext, byte[] yuvBytes, int width, int height,
                                        byte[] tuningData);

    private static native int nativeSetZoomInfo(long mContext, Rect activeArraySize, int width,
                                                int height);

    static {
        System.loadLibrary("remove_purple_edge");
        // This must come after loadLibrary because it is itself a native call.
        nativeSetWorkingPath(WORKING_PATH);
    }

    /**
     * Reads the whole file into memory in 2048-byte chunks. On any exception, such as a missing
     * file, it prints the stack trace and returns null, and the log then reports length 0.
     */
    private static byte[] readBytes(String srcPath) {
        FileInputStream fis = null;
        ByteArrayOutputStream os = null;
        byte[] rawDataBuf = null;
        try {
            fis = new FileInputStream(srcPath);
            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, len);
            }
            // This is reached only after read has returned -1, so the array holds the complete
            // file.
            rawDataBuf = os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.d(TAG,srcPath+ " readBytes: " + (rawDataBuf != null ? rawDataBuf.length : 0));
        return rawDataBuf;
    }
}
