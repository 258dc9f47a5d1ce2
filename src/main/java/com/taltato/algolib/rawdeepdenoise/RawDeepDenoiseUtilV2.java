/*
 * Wraps a native raw denoising library behind one process-wide native instance whose handle is
 * kept in a static field. init creates that instance and first tears down any earlier one.
 * setInputImage and process pass frame data and per-call gains to it, and unInit releases it. All
 * four are static synchronized, so they serialize on the class lock and never see a half-replaced
 * handle. Before init has run, setInputImage silently returns and process returns -1. The same
 * static gamma table goes to both native_init and native_process.
 */
package com.taltato.algolib.rawdeepdenoise;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;

public class RawDeepDenoiseUtilV2 {
    /**
     * Read once, when the class initializes, from a system property that defaults to false when
     * unset; changes to the property after that are not seen.
     */
    public static final boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.motioncapture.dump",
            false);
    private static final String TAG = "RawDeepDenoiseUtil";

    private static final String dumpPath = "data/data/com.taltato.camera/cache/RDD";

    static {
        // Runs on first use of the class, before any native method can be bound; if the library
        // cannot be loaded, class initialization fails and every later use of the class throws.
        System.loadLibrary("RawDeepDenoiseV2");
    }

    /**
     * -1 means no native instance exists. init overwrites it with whatever native_init returns and
     * unInit puts -1 back. setInputImage and process check it before calling into native code, and
     * every access goes through methods holding the class lock.
     */
    private static long sHandle = -1;
    /**
     * Static lookup table handed unchanged to native_init and to every native_process call; no
     * Java code here writes to it, so both calls see the same contents.
     */
    private static float[] gammaValue = new float[]{0.0f, 0.0f, 0.0f, 0.0625f, 0.0625f, 0.0625f, 0.10546875f, 0.10546875f, 0.10546875f, 0.140625f, 0.140625f, 0.140625f, 0.171875f, 0.171875f, 0.171875f, 0.20019531f, 0.20019531f, 0.20019531f, 0.2265625f, 0.2265625f, 0.2265625f, 0.25195312f, 0.25195312f, 0.25195312f, 0.27539062f, 0.27539062f, 0.27539062f, 0.296875f, 0.296875f, 0.296875f, 0.31835938f, 0.31835938f, 0.31835938f, 0.3388672f, 0.3388672f, 0.3388672f, 0.35839844f, 0.35839844f, 0.35839844f, 0.37695312f, 0.37695312f, 0.37695312f, 0.3955078f, 0.3955078f, 0.3955078f, 0.41308594f, 0.41308594f, 0.41308594f, 0.43066406f, 0.43066406f, 0.43066406f, 0.44726562f, 0.44726562f, 0.44726562f, 0.4638672f, 0.4638672f, 0.4638672f, 0.4794922f, 0.4794922f, 0.4794922f, 0.4951172f, 0.4951172f, 0.4951172f, 0.5107422f, 0.5107422f, 0.5107422f, 0.5253906f, 0.5253906f, 0.5253906f, 0.54003906f, 0.54003906f, 0.54003906f, 0.5546875f, 0.5546875f, 0.5546875f, 0.56933594f, 0.56933594f, 0.56933594f, 0.5830078f, 0.5830078f, 0.5830078f, 0.5966797f, 0.5966797f, 0.5966797f, 0.61035156f, 0.61035156f, 0.61035156f, 0.6230469f, 0.6230469f, 0.6230469f, 0.6357422f, 0.6357422f, 0.6357422f, 0.64941406f, 0.64941406f, 0.64941406f, 0.6621094f, 0.6621094f, 0.6621094f, 0.6738281f, 0.6738281f, 0.6738281f, 0.68652344f, 0.68652344f, 0.68652344f, 0.6982422f, 0.6982422f, 0.6982422f, 0.7109375f, 0.7109375f, 0.7109375f, 0.72265625f, 0.72265625f, 0.72265625f, 0.734375f, 0.734375f, 0.734375f, 0.74609375f, 0.74609375f, 0.74609375f, 0.75683594f, 0.75683594f, 0.75683594f, 0.7685547f, 0.7685547f, 0.7685547f, 0.7792969f, 0.7792969f, 0.7792969f, 0.7910156f, 0.7910156f, 0.7910156f, 0.8017578f, 0.8017578f, 0.8017578f, 0.8125f, 0.8125f, 0.8125f, 0.8232422f, 0.8232422f, 0.8232422f, 0.8339844f, 0.8339844f, 0.8339844f, 0.84472656f, 0.84472656f, 0.84472656f, 0.8544922f, 0.8544922f, 0.8544922f, 0.8652344f, 0.8652344f, 0.8652344f, 0.875f, 0.875f, 0.875f, 0.8857422f, 0.8857422f, 0.8857422f, 0.8955078f, 0.8955078f, 0.8955078f, 0.90527344f, 0.90527344f, 0.90527344f, 0.91503906f, 0.91503906f, 0.91503906f, 0.9248047f, 0.9248047f, 0.9248047f, 0.9345703f, 0.9345703f, 0.9345703f, 0.94433594f, 0.94433594f, 0.94433594f, 0.95410156f, 0.95410156f, 0.95410156f, 0.9638672f, 0.9638672f, 0.9638672f, 0.97265625f, 0.97265625f, 0.97265625f, 0.9824219f, 0.9824219f, 0.9824219f, 0.99121094f, 0.99121094f, 0.99121094f, 0.99902344f, 0.99902344f, 0.99902344f};

    private float[] gammaR = {0.0f, 64.0f, 108.0f, 144.0f, 176.0f, 205.0f, 232.0f, 258.0f, 282.0f, 304.0f, 326.0f, 347.0f, 367.0f, 386.0f, 405.0f, 423.0f, 441.0f, 458.0f, 475.0f, 491.0f, 507.0f, 523.0f, 538.0f, 553.0f, 568.0f, 583.0f, 597.0f, 611.0f, 625.0f, 638.0f, 651.0f, 665.0f, 678.0f, 690.0f, 703.0f, 715.0f, 728.0f, 740.0f, 752.0f, 764.0f, 775.0f, 787.0f, 798.0f, 810.0f, 821.0f, 832.0f, 843.0f, 854.0f, 865.0f, 875.0f, 886.0f, 896.0f, 907.0f, 917.0f, 927.0f, 937.0f, 947.0f, 957.0f, 967.0f, 977.0f, 987.0f, 996.0f, 1006.0f, 1015.0f, 1023.0f};

    private float[] gammaG = {0.0f, 64.0f, 108.0f, 144.0f, 176.0f, 205.0f, 232.0f, 258.0f, 282.0f, 304.0f, 326.0f, 347.0f, 367.0f, 386.0f, 405.0f, 423.0f, 441.0f, 458.0f, 475.0f, 491.0f, 507.0f, 523.0f, 538.0f, 553.0f, 568.0f, 583.0f, 597.0f, 611.0f, 625.0f, 638.0f, 651.0f, 665.0f, 678.0f, 690.0f, 703.0f, 715.0f, 728.0f, 740.0f, 752.0f, 764.0f, 775.0f, 787.0f, 798.0f, 810.0f, 821.0f, 832.0f, 843.0f, 854.0f, 865.0f, 875.0f, 886.0f, 896.0f, 907.0f, 917.0f, 927.0f, 937.0f, 947.0f, 957.0f, 967.0f, 977.0f, 987.0f, 996.0f, 1006.0f, 1015.0f, 1023.0f};

    private float[] gammaB = {0.0f, 64.0f, 108.0f, 144.0f, 176.0f, 205.0f, 232.0f, 258.0f, 282.0f, 304.0f, 326.0f, 347.0f, 367.0f, 386.0f, 405.0f, 423.0f, 441.0f, 458.0f, 475.0f, 491.0f, 507.0f, 523.0f, 538.0f, 553.0f, 568.0f, 583.0f, 597.0f, 611.0f, 625.0f, 638.0f, 651.0f, 665.0f, 678.0f, 690.0f, 703.0f, 715.0f, 728.0f, 740.0f, 752.0f, 764.0f, 775.0f, 787.0f, 798.0f, 810.0f, 821.0f, 832.0f, 843.0f, 854.0f, 865.0f, 875.0f, 886.0f, 896.0f, 907.0f, 917.0f, 927.0f, 937.0f, 947.0f, 957.0f, 967.0f, 977.0f, 987.0f, 996.0f, 1006.0f, 1015.0f, 1023.0f};

    public static synchronized void init(int width, int height, int cropW, int cropH, String maker, String model,
                                         float[] gainR, float[] gainG, float[] gainB,
                                         float blackLevel, float whiteLevel, float k0, float k1, float k2) {
        // Calling init again without unInit releases the old native instance before its handle is
        // overwritten, so a second init does not leave the first instance behind; sHandle is not
        // reset here because the next step replaces it at once.
        if (sHandle != -1) {
            LogUtil.e(TAG, "native_unInit: +++" + sHandle);
            native_unInit(sHandle);
            LogUtil.e(TAG, "native_unInit: ---");
        }
        LogUtil.e(TAG, "native_init: +++");
        // The image and crop sizes, the initial per-channel gains and the levels configure the new
        // instance; the returned value becomes the handle that every later call uses.
        sHandle = native_init(width, height, cropW, cropH, maker, model, gainR, gainG, gainB, gammaValue, blackLevel, whiteLevel, k0, k1, k2);
        LogUtil.e(TAG, "native_init: ---" + sHandle);
    }

    public static synchronized void unInit() {
        if (sHandle != -1) {
            LogUtil.e(TAG, "native_unInit: +++" + sHandle);
            native_unInit(sHandle);
            LogUtil.e(TAG, "native_unInit: ---");
            // Reset after release so that a second unInit does nothing and later process calls
            // return -1 instead of passing a released handle.
            sHandle = -1;
        }
    }

    /**
     * Returns the native result, or -1 without touching buffer or outbuf when init has not run or
     * unInit has already run. The class lock is held for the whole native call, so an init or
     * unInit from another thread waits until processing finishes.
     */
    public static synchronized int process(ByteBuffer buffer, float[] gainR, float[] gainG, float[] gainB, byte[] outbuf, long aecSplit) {
        if (sHandle != -1) {
            long processStartTime = System.currentTimeMillis();
            int result = native_process(sHandle, buffer, gainR, gainG, gainB, gammaValue, outbuf, aecSplit);

            // Measures elapsed wall-clock milliseconds around the native call only; a call taking
            // 42 ms yields "Algorithm:MOTION;ProcessTime:42". It is reported whatever the native
            // result was.
            String trackingInfo = "Algorithm:MOTION;" + "ProcessTime:" + (System.currentTimeMillis() - processStartTime);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", trackingInfo);

            return result;
        }
        return -1;
    }

    public static synchronized void setInputImage(byte[] metaBuffer, int width, int height, int rawFormat, int whiteLevel, int blackLevel, long exposureTime, float iso, float gainR, float gainG, float gainB, float tgain, float nullificationRatio) {
        // Frames fed before init are dropped here with no error reaching the caller.
        if (sHandle == -1) return;
        native_setInputImage(sHandle, metaBuffer, width, height, rawFormat, whiteLevel, blackLevel, exposureTime, iso, gainR, gainG, gainB, tgain, nullificationRatio);
    }

    /**
     * Native entry points; each takes the handle from sHandle except native_init, which produces
     * it.
     */
    private static native long native_init(int width, int height, int cropW, int cropH, String maker, String model, float[] gainR, float[] gainG, float[] gainB, float[] gammaValue, float blackLevel, float whiteLevel, float k0, float k1, float k2);

    private static native void native_setInputImage(long handle, byte[] metaBuffer, int width, int height, int rawFormat, int whiteLevel, int blackLevel, long exposureTime, float iso, float gainR, float gainG, float gainB, float tgain, float nullificationRatio);

    private static native int native_process(long handle, ByteBuffer buffer, float[] gainR, float[] gainG, float[] gainB, float[] gamma, byte[] outputbuffer, long aecSplit);

    private static native void native_unInit(long handle);
}
