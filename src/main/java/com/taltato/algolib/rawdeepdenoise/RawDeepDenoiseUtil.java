/*
 * Wraps a native raw-image denoise library behind static, class-synchronized calls that share one
 * native handle. init creates the native instance from the size, CFA pattern, model strings, cache
 * path, shading coefficients, the fixed gammaValue table and tuning values, first releasing any
 * earlier instance; unInit releases it. setInputImage and process reach native code only while a
 * handle exists. process also times the native call and reports the duration to the analytics
 * tracker. The native library loads when the class is first initialized.
 */
package com.taltato.algolib.rawdeepdenoise;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;

public class RawDeepDenoiseUtil {

    private static final String TAG = "RawDeepDenoiseUtil";

    private static final String dumpPath = "data/data/com.taltato.camera/cache/RDD";
    /**
     * Read once, at class initialization, from a system property, defaulting to false.
     */
    public final static boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.motioncapture.dump",false);


    /**
     * Gamma curve handed to both native_init and native_process. It has 65 rows, each repeating
     * one value three times, for 195 floats in all. Row k equals entry k of gammaR divided by
     * 1024, for example 108 / 1024 = 0.10546875 and 1023 / 1024 = 0.99902344.
     */
    private static float[] gammaValue = {
            0.00000000f, 0.00000000f,0.00000000f,
            0.0625f, 0.0625f, 0.0625f,
            0.10546875f, 0.10546875f, 0.10546875f,
            0.140625f, 0.140625f, 0.140625f,
            0.171875f, 0.171875f, 0.171875f,
            0.20019531f, 0.20019531f, 0.20019531f,
            0.2265625f, 0.2265625f, 0.2265625f,
            0.25195312f, 0.25195312f, 0.25195312f,
            0.27539062f, 0.27539062f, 0.27539062f,
            0.296875f, 0.296875f, 0.296875f,
            0.31835938f, 0.31835938f, 0.31835938f,
            0.33886720f, 0.33886720f, 0.33886720f,
            0.35839844f, 0.35839844f, 0.35839844f,
            0.37695312f, 0.37695312f, 0.37695312f,
            0.39550780f, 0.39550780f, 0.39550780f,
            0.41308594f, 0.41308594f, 0.41308594f,
            0.43066406f, 0.43066406f, 0.43066406f,
            0.44726562f, 0.44726562f, 0.44726562f,
            0.46386720f, 0.46386720f, 0.46386720f,
            0.47949220f, 0.47949220f, 0.47949220f,
            0.49511720f, 0.49511720f, 0.49511720f,
            0.51074220f, 0.51074220f, 0.51074220f,
            0.52539060f, 0.52539060f, 0.52539060f,
            0.54003906f, 0.54003906f, 0.54003906f,
            0.55468750f, 0.55468750f, 0.55468750f,
            0.56933594f, 0.56933594f, 0.56933594f,
            0.58300780f, 0.58300780f, 0.58300780f,
            0.59667970f, 0.59667970f, 0.59667970f,
            0.61035156f, 0.61035156f, 0.61035156f,
            0.62304690f, 0.62304690f, 0.62304690f,
            0.63574220f, 0.63574220f, 0.63574220f,
            0.64941406f, 0.64941406f, 0.64941406f,
            0.66210940f, 0.66210940f, 0.66210940f,
            0.67382810f, 0.67382810f, 0.67382810f,
            0.68652344f, 0.68652344f, 0.68652344f,
            0.69824220f, 0.69824220f, 0.69824220f,
            0.71093750f, 0.71093750f, 0.71093750f,
            0.72265625f, 0.72265625f, 0.72265625f,
            0.73437500f, 0.73437500f, 0.73437500f,
            0.74609375f, 0.74609375f, 0.74609375f,
            0.75683594f, 0.75683594f, 0.75683594f,
            0.76855470f, 0.76855470f, 0.76855470f,
            0.77929690f, 0.77929690f, 0.77929690f,
            0.79101560f, 0.79101560f, 0.79101560f,
            0.80175780f, 0.80175780f, 0.80175780f,
            0.81250000f, 0.81250000f, 0.81250000f,
            0.82324220f, 0.82324220f, 0.82324220f,
            0.83398440f, 0.83398440f, 0.83398440f,
            0.84472656f, 0.84472656f, 0.84472656f,
            0.85449220f, 0.85449220f, 0.85449220f,
            0.86523440f, 0.86523440f, 0.86523440f,
            0.87500000f, 0.87500000f, 0.87500000f,
            0.88574220f, 0.88574220f, 0.88574220f,
            0.89550780f, 0.89550780f, 0.89550780f,
            0.90527344f, 0.90527344f, 0.90527344f,
            0.91503906f, 0.91503906f, 0.91503906f,
            0.92480470f, 0.92480470f, 0.92480470f,
            0.93457030f, 0.93457030f, 0.93457030f,
            0.94433594f, 0.94433594f, 0.94433594f,
            0.95410156f, 0.95410156f, 0.95410156f,
            0.96386720f, 0.96386720f, 0.96386720f,
            0.97265625f, 0.97265625f, 0.97265625f,
            0.98242190f, 0.98242190f, 0.98242190f,
            0.99121094f, 0.99121094f, 0.99121094f,
            0.99902344f, 0.99902344f, 0.99902344f,
    };

    /**
     * 65 increasing points from 0 to 1023. gammaG and gammaB hold the same values.
     */
    private float[] gammaR = {
            0.0f, 64.0f, 108.0f, 144.0f, 176.0f, 205.0f, 232.0f, 258.0f, 282.0f, 304.0f, 326.0f, 347.0f, 367.0f, 386.0f, 405.0f, 423.0f, 441.0f, 458.0f, 475.0f, 491.0f, 507.0f, 523.0f, 538.0f, 553.0f, 568.0f, 583.0f, 597.0f, 611.0f, 625.0f, 638.0f, 651.0f, 665.0f, 678.0f, 690.0f, 703.0f, 715.0f, 728.0f, 740.0f, 752.0f, 764.0f, 775.0f, 787.0f, 798.0f, 810.0f, 821.0f, 832.0f, 843.0f, 854.0f, 865.0f, 875.0f, 886.0f, 896.0f, 907.0f, 917.0f, 927.0f, 937.0f, 947.0f, 957.0f, 967.0f, 977.0f, 987.0f, 996.0f, 1006.0f, 1015.0f, 1023.0f};

    private float[] gammaG = {
            0.0f, 64.0f, 108.0f, 144.0f, 176.0f, 205.0f, 232.0f, 258.0f, 282.0f, 304.0f, 326.0f, 347.0f, 367.0f, 386.0f, 405.0f, 423.0f, 441.0f, 458.0f, 475.0f, 491.0f, 507.0f, 523.0f, 538.0f, 553.0f, 568.0f, 583.0f, 597.0f, 611.0f, 625.0f, 638.0f, 651.0f, 665.0f, 678.0f, 690.0f, 703.0f, 715.0f, 728.0f, 740.0f, 752.0f, 764.0f, 775.0f, 787.0f, 798.0f, 810.0f, 821.0f, 832.0f, 843.0f, 854.0f, 865.0f, 875.0f, 886.0f, 896.0f, 907.0f, 917.0f, 927.0f, 937.0f, 947.0f, 957.0f, 967.0f, 977.0f, 987.0f, 996.0f, 1006.0f, 1015.0f, 1023.0f
    };


    private float[] gammaB = {
            0.0f, 64.0f, 108.0f, 144.0f, 176.0f, 205.0f, 232.0f, 258.0f, 282.0f, 304.0f, 326.0f, 347.0f, 367.0f, 386.0f, 405.0f, 423.0f, 441.0f, 458.0f, 475.0f, 491.0f, 507.0f, 523.0f, 538.0f, 553.0f, 568.0f, 583.0f, 597.0f, 611.0f, 625.0f, 638.0f, 651.0f, 665.0f, 678.0f, 690.0f, 703.0f, 715.0f, 728.0f, 740.0f, 752.0f, 764.0f, 775.0f, 787.0f, 798.0f, 810.0f, 821.0f, 832.0f, 843.0f, 854.0f, 865.0f, 875.0f, 886.0f, 896.0f, 907.0f, 917.0f, 927.0f, 937.0f, 947.0f, 957.0f, 967.0f, 977.0f, 987.0f, 996.0f, 1006.0f, 1015.0f, 1023.0f
    };

    /**
     * Native instance handle, where -1 means none exists. It is static, so every caller shares one
     * instance, and every method that reads or writes it is synchronized on the class.
     */
    private static long sHandle = -1;


    static {
        // This runs at class initialization, so a library that fails to load surfaces as an
        // UnsatisfiedLinkError on first use of the class rather than at a later native call.
        System.loadLibrary("RawDeepDenoise");
    }

    /**
     * Replaces any live instance by releasing the old handle before native_init, so repeated calls
     * do not stack native instances. Callers do not pass a gamma curve, because the fixed
     * gammaValue table is always supplied.
     */
    public synchronized static void init(int width, int height, int cfaPattern, int bitDepth, int
            algType, String MT_DEEP_MODEL, String MODEL_NAME,String cahcePath, float[] shadingCoefR,
                                         float[] shadingCoefGR, float[] shadingCoefB, float tuning_noiseScale, float tuning_noise_offset,
                                         float tuning_sharpenSigma, float contrastThd, float toneLevel) {
        if (sHandle != -1) {
            native_unInit(sHandle);
        }
        sHandle = native_init(width, height, cfaPattern, bitDepth, algType, MT_DEEP_MODEL, MODEL_NAME,cahcePath,shadingCoefR, shadingCoefGR, shadingCoefB, gammaValue,
                tuning_noiseScale, tuning_noise_offset,
                tuning_sharpenSigma, contrastThd, toneLevel);
    }

    /**
     * Resetting to -1 makes a second call do nothing, turns later process and setInputImage calls
     * into no-ops, and lets init start fresh.
     */
    public static synchronized void unInit() {
        if (sHandle != -1) {
            native_unInit(sHandle);
            sHandle = -1;
        }
    }



    /**
     * Returns -1 without touching native code when no handle exists; otherwise it returns the
     * native result unchanged. The reported time is wall-clock milliseconds around the native call
     * alone. It is sent whatever the native result is, with the ProductConfig flag forwarded as
     * the last native argument.
     */
    public static synchronized int process(ByteBuffer input, float[] shadingCoefR, float[] shadingCoefGR, float[] shadingCoefB, byte[] metadata, long inputTimeStamp) {
        if(sHandle != -1) {
            long startTs = System.currentTimeMillis();
            int ret = native_process(sHandle, input, shadingCoefR, shadingCoefGR, shadingCoefB, gammaValue, metadata, inputTimeStamp,ProductConfig.isMTK);
            // The left operand is already a String, so each char is appended as text rather than
            // summed as a number. The elapsed time follows, so a 42 ms run ends in ProcessTime:42.
            String params = "Algorithm:" + 'M' + 'O' + 'T' + 'I' + 'O' + 'N' +
                    ";" + "ProcessTime:" + (System.currentTimeMillis() - startTs);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", params);
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Passes one input frame with its strides, format, timestamp, white-balance and gain values to
     * the native instance. Without a handle the call is silently dropped, so init must come first.
     */
    public static synchronized void setInputImage(byte[] data, int width, int height,
            int stride, int widthStride, int formatType, long timestamp,
            float WB_R, float WB_G, float WB_B,
                                                  float gainR, float gainG, float gainB) {
        if (sHandle != -1) {
            native_setInputImage(sHandle, data, width, height, stride, widthStride,
                    formatType, timestamp, WB_R, WB_G, WB_B,
                    gainR, gainG, gainB);
        }
    }


    /**
     * The returned handle is stored in sHandle as is, and the same gammaValue array is later
     * passed again to native_process.
     */
    private static native long native_init(int inWidth, int inHeight, int inCfaType, int bitDepth,
                                           int algType, String MT_DEEP_MODEL, String MODEL_NAME, String cachePath,float[] shadingCoefR,
                                           float[] shadingCoefGR, float[] shadingCoefB, float[] gammaValue,float tuning_noiseScale, float tuning_noise_offset,
                                           float tuning_sharpenSigma, float contrastThd, float toneLevel);

    private static native void native_unInit(long handle);

    private static native int native_process(long handle, ByteBuffer yuvInput, float[] shadingCoefR,
                                             float[] shadingCoefGR, float[] shadingCoefB,
                                             float[] gammaValue, byte[] metadata, long inputTimeStamp,boolean isMTK);

    private static native void native_setInputImage(long handle, byte[] base, int width, int
            height,
                                                    int stride, int widthStride, int formatType,
                                                    long timestamp,
                                                    float WB_R, float WB_G, float WB_B,
                                                    float gainR, float gainG, float gainB);
}
