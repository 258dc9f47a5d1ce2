/*
 * Java entry points for a multi-frame low-light ("super night") pipeline that runs in native code,
 * with separate paths for the rear and front cameras. Native contexts come from init() or
 * initFront(). Frames are then fed in with addInputImage or addInputImageBuffer, optionally
 * corrected, and merged or encoded by the native process calls. When
 * PreInitializer.isPreInitEnable is set, contexts are obtained through two
 * PreInitializer.Initializer objects, which keep a handle-to-parameter map and free older handles
 * before making a new one. The public wrappers turn the caller's rotation by 90 degrees and choose
 * the front or rear native routine. Whole-image processing is timed and reported to analytics.
 */
package com.taltato.algolib.supernight;

import com.taltato.algolib.LogUtil;
import com.taltato.algolib.PreInitializer;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SuperNightUtil {
    private static final String TAG = "SuperNightUtil";
    /**
     * This array has eight entries. The first six are 0, and the last two are copied from config
     * constants when the class initializes. The front array below has the same layout.
     */
    public static final float EV_ARRAY[] = new float[]{0, 0, 0, 0, 0, 0,
            NTCameraConfigCenter.SUPERNIGHT_EV_MINUS,
            NTCameraConfigCenter.SUPERNIGHT_EV_MINUS_PLUS};
    public static final float EV_ARRAY_FRONT[] = new float[]{0, 0, 0, 0, 0, 0,
            NTCameraConfigCenter.FRONT_SUPERNIGHT_EV_MINUS,
            NTCameraConfigCenter.FRONT_SUPERNIGHT_EV_MINUS_PLUS};
    /**
     * The lite arrays have six entries: four zeros followed by the two dual-bokeh night constants
     * (rear) or single-bokeh night constants (front).
     */
    public static final float EV_ARRAY_LITE[] = new float[]{0, 0, 0, 0,
            NTCameraConfigCenter.DUAL_BOKEH_NIGHT_EV_MINUS,
            NTCameraConfigCenter.DUAL_BOKEH_NIGHT_EV_MINUS_PLUS};
    public static final float EV_ARRAY_LITE_FRONT[] = new float[]{0, 0, 0, 0,
            NTCameraConfigCenter.SINGLE_BOKEH_NIGHT_EV_MINUS,
            NTCameraConfigCenter.SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS};

    static {
        try {
            // Both native libraries load only when NCF_SWITCH is 0. Any load failure is caught and
            // printed, so the class still initializes and the failure shows up later, when a
            // native method is called.
            if (NTCameraConfigCenter.NCF_SWITCH == 0) {
                System.loadLibrary("superNight");
                System.loadLibrary("superPortraitNight");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Public dispatcher. After adjusting the rotation, it calls either the front native routine or
     * the same-named private native overload. Java tells the two processImage methods apart by
     * their parameter lists, because this one takes the extra isFront flag.
     */
    public static void processImage(ByteBuffer Y, int YStride, int UVStride, boolean isSupportFront,
                                    float[] evValues, int mSensorClip, boolean isFront, int width, int height, int itp_offset,
                                    int[][] ct_arr, int[] yuv_buff_len,int rotation) {
        // Shift the rotation by 90 degrees, wrapping 360 back to 0
        int tempRotation = rotation + 90;
        // Only exactly 360 wraps around. For example, 270 becomes 0, 0 becomes 90 and 180 becomes
        // 270.
        rotation = tempRotation == 360 ? 0 : tempRotation;
        if (isFront) {
            // The front path does not use isSupportFront or mSensorClip. Its time is reported with
            // the tag SNFront, and the rear path's time with the tag SN.
            long algoTime = System.currentTimeMillis();
            processImageForFront(Y, YStride, UVStride, evValues, width, height, itp_offset, ct_arr, yuv_buff_len,rotation);
            String analyticsData = "Algorithm:SNFront;ProcessTime:" + (System.currentTimeMillis() - algoTime);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", analyticsData);
        } else {
            long algoTime = System.currentTimeMillis();
            // This call resolves to the private native overload with twelve arguments, not back to
            // this method, so there is no recursion.
            processImage(Y, YStride, UVStride, isSupportFront, evValues, mSensorClip, width, height, itp_offset, ct_arr, yuv_buff_len, rotation);
            String analyticsData = "Algorithm:SN;ProcessTime:" + (System.currentTimeMillis() - algoTime);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", analyticsData);
        }
    }


    /**
     * Byte-array variant that forwards the capture metadata, gains and histogram arrays unchanged
     * to the front or rear native routine. It applies the same 90-degree rotation shift, but
     * unlike processImage it records no timing.
     */
    public static void processImageCorrectly(byte[] Y, int YStride, int UVStride, float[] evValues,
                                             boolean isFront, int width, int height, int itp_offset,
                                             int[][] ct_arr, int rotation, int exif, float expectEv, float[] rgbGain, float[] c,
                                             float exposureTime, float sensitivity, float useZoom, float exposureBias,
                                             float baseEV, long id, float firstOriginFrameEV,
                                             int expectLeastHistIndex,int expectMostHistIndex,float[][] savedRGBGain,ByteBuffer byteArray,
                                             int[] hist) {
        int tempRotation = rotation + 90;
        // For example, a rotation of 90 becomes 180 and 270 becomes 0. No other value wraps.
        rotation = tempRotation == 360 ? 0 : tempRotation;
        if (isFront) {
            processImageFrontCorrectlyNative(Y, YStride, UVStride, evValues,
                    width, height, itp_offset, ct_arr, rotation, exif, expectEv, rgbGain
                    , c, exposureTime, sensitivity, useZoom, exposureBias, baseEV, id,
            firstOriginFrameEV, expectLeastHistIndex, expectMostHistIndex, savedRGBGain, byteArray,hist);
        } else {
            processImageCorrectlyNative(Y, YStride, UVStride, evValues,
                    width, height, itp_offset, ct_arr, rotation, exif, expectEv, rgbGain
                    , c, exposureTime, sensitivity, useZoom, exposureBias, baseEV, id,
                    firstOriginFrameEV, expectLeastHistIndex, expectMostHistIndex, savedRGBGain, byteArray,hist);
        }
    }


    private static native void processImage(ByteBuffer Y, int YStride, int UVStride, boolean mIsSupportFront,
                                            float[] evValues, int mSensorClip, int width, int height, int itp_offset,
                                            int[][] ct_arr, int[] yuv_buff_len,int rotation);

    private static native void processImageCorrectlyNative(byte[] Y, int YStride, int UVStride, float[] evValues,
                                                          int width, int height, int itp_offset, int[][] ct_arr,
                                                          int rotation, int exif, float expectEv, float[] rgbGain, float[] c,
                                                          float exposureTime, float sensitivity, float useZoom,
                                                          float exposureBias, float baseEV, long id,
                                                          float firstOriginFrameEV,
                                                          int expectLeastHistIndex,int expectMostHistIndex,float[][] savedRGBGain,
                                                          ByteBuffer byteArray,int[] hist);


    /**
     * Creates a rear native context without any pre-initializer caching. init() wraps this call.
     */
    public static native long nativeInit(boolean isM, boolean isFront, int width, int height);

    /**
     * Pre-init factory for front contexts. Its map remembers which ParamFront produced each live
     * handle, so that the handle can be logged and freed later.
     */
    private static final PreInitializer.Initializer<ParamFront> InitializerFront
            = new PreInitializer.Initializer<ParamFront>() {
        private final Map<Long, ParamFront> sHandleParamMapFront = new HashMap<>();

        @Override
        public long init(ParamFront paramFront) {
            // Frees every handle still in the map before creating a new one. After init() returns,
            // the map holds only the new handle.
            Iterator it = sHandleParamMapFront.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Long h = (Long) entry.getKey();
                if (h != null) {
                    LogUtil.i(TAG, "InitializerFront: nativeUninitFront handle:" + h + ",param:" + entry.getValue());
                    nativeUninitFront(h);
                }
                // Entries are removed through the iterator because removing them from the map
                // during this loop would throw ConcurrentModificationException.
                it.remove(); // avoids a ConcurrentModificationException
            }

            // The new context depends only on width and height. The handle is stored together with
            // its parameters so that a later init() or unInit() can find and release it.
            long initHandle = nativeInitFront(paramFront.width, paramFront.height);
            LogUtil.i(TAG, "InitializerFront: nativeInitFront handle:" + initHandle + ",param:" + paramFront);
            sHandleParamMapFront.put(initHandle, paramFront);
            return initHandle;
        }

        @Override
        public void unInit(long handle) {
            // Frees the native context first and then removes the handle from the map. Removing a
            // handle that is not in the map does nothing.
            nativeUninitFront(handle);
            sHandleParamMapFront.remove(handle);
        }

        @Override
        public String key(ParamFront param) {
            // The cache key is the prefix followed by the parameter's toString(), so different
            // sizes give different keys. For example, width 4000 and height 3000 put "width=4000"
            // and "height=3000" into the key.
            return "SN-front" + param;
        }
    };

    /**
     * Pre-init factory for rear contexts. It follows the same free-all-then-create pattern as the
     * front factory, but builds its handle from all four Param fields.
     */
    private static final PreInitializer.Initializer<Param> Initializer
            = new PreInitializer.Initializer<Param>() {
        private final Map<Long, Param> sHandleParamMap = new HashMap<>();

        @Override
        public long init(Param paramFront) {
            Iterator it = sHandleParamMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Long h = (Long) entry.getKey();
                if (h != null) {
                    LogUtil.i(TAG, "Initializer: nativeUninit handle:" + h + ",param:" + entry.getValue());
                    nativeUninit(h);
                }
                it.remove();
            }

            // The parameter's hand, uw, width and height map in order onto nativeInit's isM,
            // isFront, width and height arguments.
            long initHandle = nativeInit(paramFront.hand, paramFront.uw, paramFront.width, paramFront.height);
            LogUtil.i(TAG, "Initializer: nativeInit handle:" + initHandle + ",param:" + paramFront);
            sHandleParamMap.put(initHandle, paramFront);
            return initHandle;
        }

        @Override
        public void unInit(long handle) {
            nativeUninit(handle);
            sHandleParamMap.remove(handle);
        }

        @Override
        public String key(Param param) {
            // The key includes hand and uw as well as the size, so a change to either flag
            // produces a different key from the same dimensions.
            return "SN" + param;
        }
    };

    /**
     * Immutable-in-practice bundle of the rear init arguments. Its toString() output is used both
     * in log lines and as part of the pre-init cache key.
     */
    private static class Param {
        boolean hand;
        boolean uw;
        int width;
        int height;

        public Param(boolean hand, boolean uw, int width, int height) {
            this.hand = hand;
            this.uw = uw;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Param{" +
                    "hand=" + hand +
                    ", uw=" + uw +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Bundle of the front init arguments. Because its toString() feeds the "SN-front" cache key,
     * changing that string changes how keys are formed.
     */
    private static class ParamFront {
        int width;
        int height;

        public ParamFront(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "ParamFront{" +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * With pre-init enabled, the handle comes from PreInitializer.getHandle with a Param built
     * from the arguments, and isM is stored as hand. Otherwise a fresh native context is created
     * on every call.
     */
    public static long init(boolean isM, boolean isUW, int width, int height) {
        if (PreInitializer.isPreInitEnable) {
            Param p = new Param(isM, isUW, width, height);
            return PreInitializer.getHandle(Initializer, p);
        }
        return nativeInit(isM, isUW, width, height);
    }

    public static native boolean nativeUninit(long handle);

    /**
     * When pre-init is enabled, this returns false and leaves the handle alone. In this class,
     * handles created by the pre-init factory are freed by the initializer's unInit or by its next
     * init call.
     */
    public static boolean uninit(long handle) {
        if (PreInitializer.isPreInitEnable) {
            return false;
        }
        return nativeUninit(handle);
    }

    /**
     * Front counterpart of init(). With pre-init enabled the ParamFront is keyed by size, and
     * otherwise nativeInitFront is called directly.
     */
    public static long initFront(int width, int height) {
        if (PreInitializer.isPreInitEnable) {
            ParamFront param = new ParamFront(width, height);
            return PreInitializer.getHandle(InitializerFront, param);
        }
        return nativeInitFront(width, height);
    }

    public static native long nativeInitFront(int width, int height);

    public static native boolean nativeUninitFront(long handle);

    /**
     * Follows the same rule as uninit(): with pre-init enabled it returns false and does not free
     * the handle.
     */
    public static boolean uninitFront(long handle) {
        if (PreInitializer.isPreInitEnable) {
            return false;
        }
        return nativeUninitFront(handle);
    }

    private static native void processImageFrontCorrectlyNative(byte[] Y, int YStride, int UVStride, float[] evValues, int width, int height, int itp_offset, int[][] ct_arr, int rotation, int exif, float expectEv, float[] rgbGain
            , float[] c, float exposureTime, float sensitivity, float useZoom, float exposureBias, float baseEV, long id,
                                                               float firstOriginFrameEV,
                                                               int expectLeastHistIndex,int expectMostHistIndex,float[][] savedRGBGain,ByteBuffer byteArray,int[] hist);

    private static native void processImageForFront(ByteBuffer Y, int YStride, int UVStride, float[] evValues,
                                                    int width, int height, int itp_offset, int[][] ct_arr, int[] yuv_buff_len,int rotation);

    /**
     * Stand-alone correction call on a byte array. It takes no handle and no height, only the
     * width.
     */
    public static native void correctImage(byte[] Y, int YStride, int UVStride, int exif, float expectEv, float[] rgbGain,
                                           float[] c, float exposureTime, float sensitivity, float useZoom,
                                           float exposureBias,
                                           float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex, float[][] savedRGBGain, int width);

    /**
     * Handle-based correction of a frame in a ByteBuffer. jump_correct is passed through to the
     * native side. The front variant below has no such flag.
     */
    public static native boolean nativeCorrectImage(long handle, ByteBuffer yuv_data,int YStride, int UVStride, int width,
                                                    int height, boolean jump_correct, int exif, float expectEv, float[] rgbGain,
                                                    float[] c, float exposureTime, float sensitivity, float useZoom,
                                                    float exposureBias,
                                                    float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                                    float[][] savedRGBGain);

    public static native boolean nativeCorrectImageFront(long handle, ByteBuffer yuv_data,int YStride, int UVStride, int width,
                                                         int height, int exif, float expectEv, float[] rgbGain,
                                                         float[] c, float exposureTime, float sensitivity, float useZoom,
                                                         float exposureBias,
                                                         float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                                         float[][] savedRGBGain);

    private static native void addInputImageForFront(byte[] Y, int YStride, int UVStride, int exif, float evValue,
                                                    float expectEv, float[] rgbGain, float[] c, float exposureTime, float sensitivity,
                                                    int fillLightLevel, float useZoom, float exposureBias, float baseEV, long id,
                                                    float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex, float[][] savedRGBGain,
                                                    int width, int height, int y_offset, int itp_offset, int[][] ct_arr, int rotation);
    private static native void addInputImage(byte[] Y, int YStride, int UVStride, int exif, float evValue,
                                            boolean isHand, boolean isUW, float expectEv, float[] rgbGain, float[] c,
                                            float exposureTime, float sensitivity, int fillLightLevel, float useZoom, float exposureBias,
                                            float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                            float[][] savedRGBGain, int width, int height, int y_offset, int itp_offset, int[][] ct_arr, int rotation);
    /**
     * Public dispatcher for adding one byte-array frame. It shifts the rotation as the other
     * wrappers do, and then calls the front routine (which takes no isHand or isUW) or the private
     * rear native overload of the same name.
     */
    public static void addInputImage(byte[] Y, int YStride, int UVStride, int exif, float evValue,
                                     boolean isHand, boolean isUW, float expectEv, float[] rgbGain, float[] c,
                                     float exposureTime, float sensitivity, int fillLightLevel, float useZoom, float exposureBias,
                                     float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                     float[][] savedRGBGain, boolean isFront, int width, int height, int y_offset, int itp_offset,
                                     int[][] ct_arr, int rotation) {
        int tempRotation = rotation + 90;
        // For example, 90 becomes 180 and 270 becomes 0, while 180 becomes 270.
        rotation = tempRotation == 360 ? 0 : tempRotation;
        if (isFront) {
            addInputImageForFront(Y, YStride, UVStride, exif, evValue, expectEv, rgbGain, c, exposureTime, sensitivity,
                    fillLightLevel, useZoom, exposureBias, baseEV, id, firstOriginFrameEV, expectLeastHistIndex,
                    expectMostHistIndex, savedRGBGain, width, height, y_offset, itp_offset, ct_arr, rotation);
        } else {
            // Resolves to the private native overload, which has no isFront parameter, so this
            // does not recurse.
            addInputImage(Y, YStride, UVStride, exif, evValue, isHand, isUW, expectEv, rgbGain, c, exposureTime, sensitivity,
                    fillLightLevel, useZoom, exposureBias, baseEV, id, firstOriginFrameEV, expectLeastHistIndex,
                    expectMostHistIndex, savedRGBGain, width, height, y_offset, itp_offset, ct_arr, rotation);
        }
    }
    /**
     * Buffer-based rear frame input that needs an existing handle. It forwards every argument in
     * the same order and passes null for the trailing yuv_len array. The boolean result comes
     * straight from the native call.
     */
    public static boolean addInputImageBuffer(long handle, ByteBuffer yuv_data,int YStride, int UVStride,int itp_offset, int width, int height,
                                              int y_offset, boolean isHand, boolean isUW, float evValue, float expectEv,
                                              float[] rgbGain, float[] c, float exposureTime, float sensitivity,
                                              int fillLightLevel, float useZoom, float exposureBias, float baseEV,
                                              long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                              float[][] savedRGBGain, int[][] ct_arr, int exif, int backReadyCount, int backDoneCount) {
        return nativeAddInputImage(handle,yuv_data,YStride,UVStride,itp_offset,width,height,y_offset,isHand,isUW,evValue,expectEv,rgbGain,c,
                exposureTime,sensitivity,fillLightLevel,useZoom,exposureBias,baseEV,id,firstOriginFrameEV,expectLeastHistIndex,expectMostHistIndex,
                savedRGBGain,ct_arr,exif,backReadyCount,backDoneCount,null);
    }

    /**
     * Final rear processing step for a handle. The caller supplies the output buffer, a jpegSize
     * array and a path, and the result is reported as a boolean.
     */
    public static native boolean nativeProcessImage(long handle, boolean isYUV,int w, int h, int yOffset,int u_offset,int v_offset,
                                                     boolean isUVNv21,int[][] ct_arr, int picW, int picH,
                                                     int exif, ByteBuffer outBuffer, int[] jpegSize,
                                                     String path,
                                                     ByteBuffer Y_Buff,ByteBuffer U_Buff,ByteBuffer V_Buff,
                                                     int yStride,int uvStride,int width);

    /**
     * Front counterpart of nativeProcessImage. It has no isYUV or isUVNv21 flags.
     */
    public static native boolean nativeProcessImageFront(long handle, int w, int h, int yOffset,int u_offset,int v_offset,
                                                          int[][] ct_arr, int picW, int picH, int exif,
                                                          ByteBuffer outBuffer, int[] jpegSize, String path,
                                                          ByteBuffer Y_Buff,ByteBuffer U_Buff,
                                                          ByteBuffer V_Buff,int yStride,int uvStride,int width);


    public static native boolean nativeAddInputImage(long handle, ByteBuffer yuv_data,int YStride, int UVStride,int itp_offset, int width, int height,
                                                     int y_offset, boolean isHand, boolean isUW, float evValue, float expectEv,
                                                     float[] rgbGain, float[] c, float exposureTime, float sensitivity,
                                                     int fillLightLevel, float useZoom, float exposureBias, float baseEV,
                                                     long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                                     float[][] savedRGBGain, int[][] ct_arr, int exif, int backReadyCount, int backDoneCount,int[] yuv_len);

    /**
     * Front buffer input. Compared with nativeAddInputImage it has no isHand or isUW, and no
     * wrapper in this class calls it, so callers invoke it directly with a handle from
     * initFront().
     */
    public static native boolean nativeAddInputImageFront(long handle, ByteBuffer yuv_data,int YStride, int UVStride,int itp_offset, int width, int height,
                                                          int y_offset, float evValue, float expectEv,
                                                          float[] rgbGain, float[] c, float exposureTime, float sensitivity,
                                                          int fillLightLevel, float useZoom, float exposureBias, float baseEV,
                                                          long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex,
                                                          float[][] savedRGBGain, int[][] ct_arr, int exif, int backReadyCount, int backDoneCount,int[] yuv_len);
}
