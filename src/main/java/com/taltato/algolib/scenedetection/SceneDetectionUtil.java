/*
 * Wraps a native scene detector whose handle, sHandler, is shared under sSyncObject and exists
 * only between initSceneDetection and release. The byte-array preview overload returns the raw
 * native result. The overload with portrait and backlight flags refines that result and debounces
 * it. The overload without flags runs detection on one call in six and returns the cached result
 * in between. The last two both read and write mResult and sceneCount, so mixing them in one
 * session changes each other's counting.
 */
package com.taltato.algolib.scenedetection;

import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class SceneDetectionUtil {

    private static final String TAG = "SceneDetectionUtil";
    /**
     * Serves as the number of repeats the debounced path needs and as the skip count in the
     * sampling path.
     */
    private static final int DETECT_FREQUENCY = 5;
    private static long sHandler = -1;
    /**
     * Passed as the threshold to every native detection call.
     */
    private static int sThreshold = 80;
    private static boolean loaded = false;
    private static int sceneCount = 0;
    public static final Object sSyncObject   = new Object();
    /**
     * The last scene that passed the debounce; the debounced overload returns it until a new scene
     * repeats enough times.
     */
    private static int mPreResult = AsdHelper.AsdSceneType.AUTO.getId();
    private static int mResult;

    public static void initSceneDetection() {
        // If the library failed to load, no handle is ever created, and every detection call
        // returns 0.
        if (!loaded) {
            return;
        }
        synchronized (sSyncObject) {
            if (sHandler == -1) {
                sHandler = init();
            }
            // Starting a session clears the debounce and sampling state, and the last session's
            // stable scene, which the camera no longer sees.
            mPreResult = AsdHelper.AsdSceneType.AUTO.getId();
            mResult = 0;
            sceneCount = 0;
        }
    }

    public static int getPreviewSceneResult(byte[] data, int width, int height, int stride,
                                            int format, int[] mType, int[] mRating){
        synchronized (sSyncObject){
            if (sHandler == -1){
                // A return of 0 means there is no active handle.
                return 0;
            }
            return getSceneDetectionResult(sHandler, data, width, height,
                    stride, format, sThreshold, mType, mRating);
        }
    }

    public static int getPreviewSceneResult(ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                            int width, int height, int yStride, int uStride, int vStride,
                                            int[] mType, int[] mRating, boolean isPortrait, boolean isBacklight){
        synchronized (sSyncObject){
            if (sHandler == -1){
                return 0;
            }
            int result = getSceneDetectionResultDirectly(sHandler, y, u, v, width, height,
                    yStride, uStride, vStride, sThreshold, mType, mRating);
            // Text maps to AUTO when document detection is off. This return skips the debounce, so
            // mResult and sceneCount stay unchanged.
            if (result == AsdHelper.AsdSceneType.TEXT.getId() && !ProductConfig.isSupportDetectDoc) {
                return AsdHelper.AsdSceneType.AUTO.getId();
            } else if (result == AsdHelper.AsdSceneType.SKY.getId()) {
                if (!isBacklight) {
                    result = isPortrait ? AsdHelper.AsdSceneType.SKY_ALONGLIGHT_WITH_PORTRAIT.getId()
                            : AsdHelper.AsdSceneType.SKY_ALONGLIGHT_WITHOUT_PORTRAIT.getId();
                } else {
                    result = isPortrait ? AsdHelper.AsdSceneType.OUTDOOR_BACKLIGHT_WITH_PORTRAIT.getId()
                            : AsdHelper.AsdSceneType.OUTDOOR_BACKLIGHT_WITHOUT_PORTRAIT.getId();
                }
            } else if (result == AsdHelper.AsdSceneType.INDOOR.getId()) {
                if (!isBacklight) {
                    result = isPortrait ? AsdHelper.AsdSceneType.INDOOR_ALONGLIGHT_WITH_PORTRAIT.getId()
                            : AsdHelper.AsdSceneType.INDOOR_ALONGLIGHT_WITHOUT_PORTRAIT.getId();
                } else {
                    result = isPortrait ? AsdHelper.AsdSceneType.INDOOR_BACKLIGHT_WITH_PORTRAIT.getId()
                            : AsdHelper.AsdSceneType.INDOOR_BACKLIGHT_WITHOUT_PORTRAIT.getId();
                }
            } else if (result == AsdHelper.AsdSceneType.AUTO.getId()) {
                if (isPortrait) {
                    result = AsdHelper.AsdSceneType.PORTRAIT.getId();
                }
            }
            // A new scene must appear on six calls in a row. Trace with mResult starting at 0: the
            // first X sets mResult to X and the count to 0, and AUTO is returned. The next five X
            // calls raise the count to 5; on the fifth of them the count reaches 5, mPreResult
            // becomes X and X is returned. Any different result in between resets the count.
            if(mResult== result){
                sceneCount++;
                if(sceneCount>= DETECT_FREQUENCY){
                    mPreResult = mResult;
                    return mResult;
                }
            }else if(mResult!= result){
                mResult = result;
                sceneCount = 0;
            }
            return mPreResult;
        }
    }

    public static int getPreviewSceneResult(ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                  int width, int height, int yStride, int uStride, int vStride,
                                                  int[] mType, int[] mRating){

        synchronized (sSyncObject){
            if (sHandler == -1){
                return 0;
            }
            // The count is post-incremented, so calls that see 0 through 4 return the cached
            // mResult, which is 0 right after init. The call that sees 5 runs detection and resets
            // the count to 0, so the detector runs once in every six calls.
            if(sceneCount++ < DETECT_FREQUENCY){
                return mResult;
            }
            sceneCount = 0;
            mResult = getSceneDetectionResultDirectly(sHandler, y, u, v, width, height,
                    yStride, uStride, vStride, sThreshold, mType, mRating);
            return mResult;
        }
    }

    public static void release(){
        synchronized (sSyncObject){
            if (sHandler != -1){
                // unInit runs only for a live handle, so calling release twice is harmless.
                unInit(sHandler);
                sHandler = -1;
            }
            // mPreResult is reset by the next init.
            mResult = 0;
            sceneCount = 0;
        }
    }

    /**
     * The new value takes effect on the next detection call; this write does not take sSyncObject.
     */
    public static void setThreshold(int threshold){
        sThreshold = threshold;
    }

    private native static long init();

    private native static int getSceneDetectionResult(long handler, byte[] data, int width,
                                                      int height, int stride, int color_format, int threshold, int[] sceneType, int[] sceneRating);

    private native static int getSceneDetectionResultDirectly(long handler, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                              int width, int height, int yStride, int uStride, int vStride, int threshold, int[] mType, int[] mRating);

    private native static void unInit(long handler);

    static {
        // The link error is caught so the class still loads; loaded stays false, and
        // initSceneDetection then does nothing.
        try {
            System.loadLibrary("scene_detection_util");
            loaded = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            LogUtil.i(TAG, "static initializer: ", e);
        }
    }

    /**
     * Holds up to three scene type and rating pairs, matching the array sizes below.
     */
    public static class SceneResult {
        int sceneNum;
        int[] sceneType = new int[3];
        int[] sceneRating = new int[3];
    }
}
