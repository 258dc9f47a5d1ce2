/*
 * Runs a native dehaze step on caller buffers when the product supports it, returning the native
 * result, or -1 when the library is absent.
 */
package com.taltato.algolib.dehaze;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class DehazeUtil {

    private static final String TAG = "DehazeUtil";
    private static boolean loaded = false;

    static {
        // When the flag is off or loading fails, loaded stays false and process never reaches
        // native code.
        if (ProductConfig.isSupportDehaze) {
            try {
                System.loadLibrary("dehaze");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                LogUtil.e(TAG, "static initializer: ", e);
            }
        }
    }

    private static native long native_process_directly(ByteBuffer[] data8Array, int width, int height, int[] exifinfo, int type);

    public static long process(ByteBuffer[] data8Array, int width, int height, int[] exifinfo, int type) {
        LogUtil.d(TAG, "process: " + type);
        if (loaded) {
            return native_process_directly(data8Array, width, height, exifinfo, type);
        }
        return -1;
    }

}
